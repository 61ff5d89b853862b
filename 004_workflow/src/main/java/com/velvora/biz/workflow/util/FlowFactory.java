/*
 * Reads a flow's model from the data layer and turns it into the structures the diagram code
 * draws. createNodes loads each model row as a Node, settles its type, shifts its position by its
 * swimlane, and derives its outgoing Connections by passing the node's post script to
 * getNextPhases. getRunPath rebuilds the steps one business object actually took by pairing each
 * task with the tasks that name it as their relative serial number. getCanvasSize sizes the
 * picture from the largest model coordinates.
 */
package com.velvora.biz.workflow.util;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.awe.AWEException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工作流模型工厂类
 */
public class FlowFactory {
	/**
	 * 创建流程节点集合数据结构
	 */
	public static List createNodes(String flowNo, JBOTransaction tx)
			throws Exception {
		List result = new ArrayList();

		// 查模型节点
		List<BizObject> modelList = JBOFactory.getBizObjectManager("jbo.sys.FLOW_MODEL")
				.createQuery("Select * From O   Where FlowNo = :FlowNo")
				.setParameter("FlowNo", flowNo)
				.getResultList(false);
		
		for (BizObject modelBo : modelList) {
			
			Node node = new Node(modelBo.getAttribute("phaseno").getString(),
					modelBo.getAttribute("phasename").getString());
			
			//节点类型标志符
			String nodeType = modelBo.getAttribute("NodeType").getString();
			
			// A blank type defaults to TASK; any other type is upper-cased, so later checks such
			// as "END".equals match whatever case is stored.
			if (StringX.isSpace(nodeType)) {
				nodeType = "TASK";
			} else {
				nodeType = nodeType.toUpperCase();
			}
			
			// These phase numbers override any stored type: 1000 becomes END, 8000 ENDR and 3000
			// SUPPLY.
			if ("1000".equals(node.getName())) {//结束
				nodeType = "END";
			} else if ("8000".equals(node.getName())) {//重定义结束
				nodeType = "ENDR";
			} else if ("3000".equals(node.getName())) {//补录结束
				nodeType = "SUPPLY";
			}
			
			//查模型泳道
			int laneX = 0;
			// Any failure here, such as a missing attribute or a constraint that is not a number,
			// only logs a warning and leaves laneX at 0.
			try {
				String swimLane = modelBo.getAttribute("swimLane").getString();
				List<BizObject> laneList = JBOFactory.getBizObjectManager("jbo.sys.FLOW_SWIMLANE")
						.createQuery("Select * From O  Where LaneNo = :LaneNo")
						.setParameter("LaneNo", swimLane)
						.getResultList(false);
				for (BizObject lane : laneList) {
					// Only the first comma-separated value is used, and if several lanes match,
					// the last one wins; "200,0" gives 200.
					String laneConstraint = lane.getAttribute("laneConstraint").getString().split(",")[0];
					laneX = Integer.valueOf(laneConstraint);
				}
			} catch (Exception e) {
				ARE.getLog(FlowFactory.class).warn("泳道不存在！");
			}
			
			node.setType(nodeType);
			// For example, model x 100 in a lane with constraint "200,0" gives a left of 316 (100
			// + 16 + 200).
			node.setLeft(modelBo.getAttribute("xcoordinate").getInt() + 16 + laneX);
			node.setTop(modelBo.getAttribute("ycoordinate").getInt() + 86);
			node.setWidth(modelBo.getAttribute("width").getInt());
			node.setHeight(modelBo.getAttribute("height").getInt());
			node.setPostScript(modelBo.getAttribute("postscript").getString());
			List nextNodes = getNextPhases(node.getPostScript());
			// Each non-blank target becomes one connection from this node, with no label. Blank
			// entries do occur: "A;;B" splits into "A", "" and "B".
			for (int i = 0;i<nextNodes.size();i++) {
				if (StringX.isSpace(nextNodes.get(i).toString())) continue;
				Connection conn = new Connection();
				conn.setFromNodeName(node.getName());
				conn.setToNodeName(nextNodes.get(i).toString());
				node.getConnections().add(conn);
			}
			
			result.add(node);
		}
		return result;
	}

	public static List<Set<String>> getRunPath(String flowNo, String objectType, String objectNo, JBOTransaction tx)
			throws Exception {
		List result = new ArrayList();
		
		//查流程实例
		BizObjectManager ftManager = JBOFactory.getBizObjectManager("jbo.sys.FLOW_TASK");
		List<BizObject> ftBoList = ftManager.createQuery("select serialno,phaseno from O where flowNo =:flowNo and objectType=:objectType and objectNo=:objectNo order by serialno")
		       .setParameter("flowNo", flowNo)
		       .setParameter("objectType", objectType)
		       .setParameter("objectNo", objectNo)
		       .getResultList(false);
		
		for (BizObject bo : ftBoList){
			String preSerialno = bo.getAttribute("serialno").getString();
			String prePhaseno = bo.getAttribute("phaseno").getString();
			List<BizObject> nextList = ftManager.createQuery("select serialno,phaseno from O where  relativeSerialNo=:serialno and objectType=:objectType and objectNo=:objectNo order by serialno")
			.setParameter("serialno", preSerialno)
		    .setParameter("objectType", objectType)
		    .setParameter("objectNo", objectNo)
		    .getResultList(false);
			Set<String> set = new HashSet();
			for (BizObject nextBo : nextList){
				set.add(prePhaseno+"@@"+nextBo.getAttribute("phaseno").getString());
			}
			if (set.size()>0){
				result.add(set);
			}
		}
		return result;
	}
	
	/**
	 * Walks the parsed script with a stack rather than recursion. For an IF node, only operands 1
	 * and 2 are pushed, and operand 2 is popped first, which sets the result order. Constants
	 * become target names; other kinds of node are skipped.
	 */
	public static List<String> getNextPhases(String postScript) {
		List<String> result = new ArrayList<String>();
		
		ASExpr post = ASExpr.parse(postScript);
		Stack<ASExpr> stack = new Stack<ASExpr>();
		stack.push(post);
		while (!stack.isEmpty()) {
			ASExpr tmp = stack.pop();
			if (tmp == null) continue;
			if (tmp.isIf()) {
				ASExpr operand1 = tmp.getOperand(1);
				ASExpr operand2 = tmp.getOperand(2);
				stack.push(operand1);
				stack.push(operand2);
			} else if (tmp.isConst()) {
				String value = null;
				try {
					value = tmp.asAnything().stringValue().trim();
				} catch (AWEException e) {
					ARE.getLog(FlowFactory.class).error(e);
					continue;
				}
				// A ";"-separated value yields every piece, untrimmed. Any other value keeps only
				// its first whitespace-delimited word, so "3900 next" gives "3900".
				if (value.contains(";")) {
					result.addAll(Arrays.asList(value.split(";")));
				} else {
					result.add(value.split("\\s+")[0]);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 解析后设脚本的各个节点序列
	 * 例如 IF([FinishedPhases]="2000","3900",IF([FinishedPhases]="3900","8000","4000"))
	 */
	private static void parsePostScript(String postScript,Node node) {
		if (postScript==null) return ;
		if (postScript.startsWith("'")) {
			Connection conn = new Connection();
			conn.setFromNodeName(node.getName());
			conn.setLabel("");
			conn.setToNodeName(postScript.substring(1, postScript.length()-1));
			node.getConnections().add(conn);
		} else if (postScript.toUpperCase(Locale.getDefault()).startsWith("IF")) {
			Pattern p = Pattern.compile("IF\\([\\w\\W]+\\)",Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(postScript);
			if (m.find()) {
				String v = m.group(0);
				Connection conn = new Connection();
				int iDot0 = v.indexOf(",",0);
				int iDot1 = v.indexOf(",",iDot0+1);
				if (iDot0<0||iDot1<0) {
					return;
				}
				conn.setFromNodeName(node.getName());
				conn.setLabel(v.substring(3,iDot0));
				String sNodeName = v.substring(iDot0+1,iDot1).trim();
				
				if (sNodeName.startsWith("'")) {
					sNodeName = sNodeName.substring(1);
				}
				if (sNodeName.endsWith("'")) {
					sNodeName = sNodeName.substring(0,sNodeName.length()-1);
				}
				sNodeName = sNodeName.trim();
				conn.setToNodeName(sNodeName);
				
				node.getConnections().add(conn);
				
				parsePostScript(v.substring(iDot1+1,v.length()-1),node);
			} else {
				return;
			}
		}
	}

	/**
	 * The 800 by 600 default stays only when no row comes back. Otherwise the largest coordinates
	 * are padded, so max x 600 and max y 400 give a 1600 by 900 canvas.
	 */
	public static int[] getCanvasSize(String flowNo, JBOTransaction tx)
			throws Exception {
		//默认
		int[] result= {800,600};
		
		String sql = "select max(xcoordinate) as v.maxX,max(ycoordinate) as v.maxY from O where flowno = :FlowNo";
		BizObject bo = JBOFactory.getBizObjectManager("jbo.sys.FLOW_MODEL")
			.createQuery(sql)
			.setParameter("FlowNo", flowNo)
			.getSingleResult(false);
		if (bo != null ) {
			result[0] = bo.getAttribute("maxX").getInt()+1000;
			result[1] = bo.getAttribute("maxY").getInt()+500;
			
			ARE.getLog(FlowFactory.class).debug("流程图大小："+result[0]+"×"+result[1]);
		}
		
		return result ;
	}
}
