package com.velvora.biz.workflow.util;

import com.velvora.are.jbo.JBOTransaction;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * 生成流程图图片，包括节点、节点间的连接线及运行路径
 */
public class ImageCreator {
	
	private String flowNo;
	private String objectType;
	private String objectNo;
	private JBOTransaction tx;
	private String baseImagePath;

	// 是否显示所有连接线
	private boolean isShowAllConnctions = true;
	
	public ImageCreator(String flowNo,String objectType,String objectNo,
	                             JBOTransaction tx,String baseImagePath){
		this.flowNo = flowNo;
		this.objectNo = objectNo;
		this.objectType = objectType;
		this.tx = tx;
		this.baseImagePath = baseImagePath;
	}

	public boolean isShowAllConnctions() {
		return isShowAllConnctions;
	}

	public void setShowAllConnctions(boolean isShowAllConnctions) {
		this.isShowAllConnctions = isShowAllConnctions;
	}
	
	//获取节点UI列表
	private List getUINodes() throws Exception {
		List result = new ArrayList();
		
		List nodeModels = FlowFactory.createNodes(flowNo,tx);
		
		for (int i=0; i<nodeModels.size(); i++){
			Node nodeModel = (Node) nodeModels.get(i);
			UINode uinode = new UINode(baseImagePath);
			uinode.setNodeName(nodeModel.getName());
			uinode.setNodeType(nodeModel.getType());
			uinode.setLabel(nodeModel.getLabel());
			//适配
			uinode.setX(nodeModel.getLeft()+17);
			uinode.setY(nodeModel.getTop()-12);
			uinode.setWidth(nodeModel.getWidth());
			uinode.setHeight(nodeModel.getHeight());

			List connectionModels = nodeModel.getConnections();
			for (int j=0;j<connectionModels.size();j++) {
				Connection connectionModel = (Connection) connectionModels.get(j);
				// Each edge is kept as {target name, label}; run looks the target up by name.
				String[] array = new String[2];
				array[0] = connectionModel.getToNodeName();
				array[1] = connectionModel.getLabel();
				uinode.getOutNodes().add(array);
			}
			result.add(uinode);
		}
		
		return result;
	}
	
	private void drawRunPath(List nodes,Graphics2D graphic) throws Exception {
		// Holds the target of every drawn step in drawing order; a node's position in this list
		// gives its step number.
		List indexNodes = new ArrayList();
		
		List<Set<String>> runpath = FlowFactory.getRunPath(flowNo,objectType,objectNo,tx);

		//连接线
		for (Set<String> set:runpath){
			// Within one set the order follows HashSet iteration, so the numbering among steps
			// from the same task is not fixed.
			for (String s:set){
				String[] prePostPhases = s.split("@@");
				// A step from or to a phase that is not among the drawn nodes is not drawn.
				UINode preNode = UINode.findNodeByName(prePostPhases[0], nodes);
				UINode nextNode = UINode.findNodeByName(prePostPhases[1], nodes);
				if (preNode==null || nextNode==null) continue;
				UIArrow arrow = new UIArrow(preNode,nextNode);
				arrow.setColor(Color.red);
				arrow.draw(graphic);
				
				indexNodes.add(nextNode);
			}
		}
		
		//序号
		for (int i=0;i<indexNodes.size();i++){
			UINode tempNode = (UINode)indexNodes.get(i);
			//左上角符号
			graphic.drawString((i+1)+"", tempNode.getX()-16 + 12*(tempNode.getConnetedCount()+1), tempNode.getY()-16);
			tempNode.setConnetedCount(tempNode.getConnetedCount()+1);
			
			//终点旗子
			if (i==indexNodes.size()-1){
				BufferedImage img = null;
				if (baseImagePath.startsWith("http://") || baseImagePath.startsWith("https://")){
					img = ImageIO.read(new URL(baseImagePath+"/flag.png"));
				}else{
					img = ImageIO.read(new File(baseImagePath+"/flag.png"));
				}
				graphic.drawImage(img, tempNode.getX()-16, tempNode.getY()-32-20, null);
			}
		}
	}
	
	/**
	 * 绘制节点与连接线，再标出运行路径，以jpg格式输出
	 */
	public void run(OutputStream outputStream) throws Exception{
		int[] size = FlowFactory.getCanvasSize(flowNo, tx);
		// A new TYPE_INT_RGB image starts black; the clearRect below, using the white background,
		// paints the whole canvas white.
		BufferedImage bi=new BufferedImage(size[0],size[1],BufferedImage.TYPE_INT_RGB);
	    Graphics2D graphic=bi.createGraphics();
	    graphic.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
	    graphic.setBackground(Color.WHITE);
	    graphic.setFont(new Font("宋体",Font.PLAIN,12));
		
	    graphic.clearRect(0, 0, size[0], size[1]);
		
		List nodes = getUINodes();
		for(int i=0;i<nodes.size();i++){
			UINode uinode = (UINode)nodes.get(i);
			uinode.draw(graphic);
			//绘制出边
			List toNodeNameAndLabels = uinode.getOutNodes();
			for (int j=0;j<toNodeNameAndLabels.size();j++) {
				String[] toNodeNameAndLabel = (String[]) toNodeNameAndLabels.get(j);
				UINode nextNode = UINode.findNodeByName(toNodeNameAndLabel[0], nodes);
				// Edges to names that are not among the drawn nodes are skipped.
				if (nextNode==null) continue;
				//不显示所有连接线时，终点及跳转节点以小图标代替连接线
				String nextNodeType = nextNode.getNodeType();
				if (("END".equals(nextNodeType) 
						|| "ENDR".equals(nextNodeType)  
						|| "SUPPLY".equals(nextNodeType))&&!isShowAllConnctions) {
		              // Like the flag in drawRunPath, the icon is read from a web address or a local file.
		              BufferedImage img = null;
		              if (baseImagePath.startsWith("http://") || baseImagePath.startsWith("https://")){
		            	  img = ImageIO.read(new URL(baseImagePath+"/"+nextNodeType+"-SMALL.png"));
		              }else{
		            	  img = ImageIO.read(new File(baseImagePath+"/"+nextNodeType+"-SMALL.png"));
		              }
		              int tempX = uinode.getX()+20;
		              int tempY = uinode.getY()+15;
		              
		              // END, ENDR and SUPPLY icons sit 20, 36 and 52 pixels right, so a node with
		              // all three shows them side by side.
		              if ("ENDR".equals(nextNodeType)){
		            	  tempX = uinode.getX()+36;
		              }else if ("SUPPLY".equals(nextNodeType)){
		            	  tempX = uinode.getX()+52;
		              }
		              graphic.drawImage(img, tempX, tempY, null);
		        } else {
					UIArrow uiarrow = new UIArrow(uinode,nextNode);
					uiarrow.draw(graphic);
				}
			}
		}
		
		//绘制运行路径及节点运行序号
		drawRunPath(nodes,graphic);
		
		graphic.dispose();
		ImageIO.write(bi,"jpg",outputStream);
	}

}
