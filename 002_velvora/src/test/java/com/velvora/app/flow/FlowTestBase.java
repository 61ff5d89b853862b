/*
 * Shared setup and page-like drivers for the flow tests. sql() writes flows, apply types, users,
 * roles and model phases straight into the "als" database, numbering each flow and object from the
 * shared SEQ counter. designed() instead assembles designer JSON from task() and link() shapes and
 * saves it through FlowServiceExt. fa() fills a FlowAction, page() runs one of its jobs in a new
 * JBOTransaction and then commits or rolls back, and start(), submit(), toJoin() and toMeeting()
 * chain these into forward walks. rows() reads any query back as pipe-joined text, and host()/ps()
 * give the Sqlca-based process service the same commit-or-rollback wrapper.
 */
package com.velvora.app.flow;

import com.velvora.are.ARE;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.awe.util.Transaction;
import com.velvora.biz.process.ProcessService;
import com.velvora.biz.process.ProcessServiceFactory;
import com.velvora.biz.workflow.FlowTask;
import com.velvora.biz.workflow.util.FlowServiceExt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Flow models, users and opinions written straight into the test database, and a page-like driver. */
abstract class FlowTestBase {
	/**
	 * One counter serves the F, D and G flow prefixes and the B object prefix, so numbers made in
	 * one run never repeat.
	 */
	static final AtomicInteger SEQ = new AtomicInteger();
	/**
	 * Splits #PhaseAction on commas and keeps the first space-separated piece of each entry, so
	 * "u3 Cy,u4 Di" gives u3 and u4.
	 */
	static final String INIT = "toStringArray(\"#PhaseAction\",\",\",\" \",1)";

	/** A designer-style flow: 0010 → 0020 (fork) → 0040/0050 → 0060 JOIN → 0070 MEETING → 0080 POOL → 1000, plus 3000. */
	static String flow() throws Exception {
		String f = "F" + SEQ.incrementAndGet();
		sql("insert into FLOW_CATALOG(FlowNo,FlowName,InitPhase) values(?,?,?)", f, "审批流程" + f, "0010");
		// The apply type "A"+f maps to CreditApply and lists f in Attribute2 as the flow it
		// starts; merge lets reruns overwrite it.
		sql("merge into CODE_LIBRARY(CodeNo,ItemNo,ItemAttribute,Attribute2) key(CodeNo,ItemNo) values('ApplyType',?,'CreditApply',?)", "A" + f, f);
		users();
		// phase() arguments after the name are node type, then init, choice, action and post
		// scripts, then ContinueCondition.
		phase(f, "0010", "申请", "START", "{#UserID}", "{\"提交\"}", "{\"u2 Bob\"}", "\"0020\"", null);
		// The fork's PostScript sends the "否决" choice to END phase 8000, and any other choice to
		// both branches joined by ;.
		phase(f, "0020", "审查", "FORK", INIT, "{\"并行提交(甲,乙)\",\"否决\"}", "{\"0040|u3 Cy\",\"0050|u4 Di\"}",
				"IF(#PhaseOpinion1=\"否决\",\"8000\",\"0040;0050\")", null);
		phase(f, "0040", "甲", "TASK", INIT, "{\"同意\"}", "{\"u5 Ed\"}", "\"0060\"", null);
		phase(f, "0050", "乙", "TASK", INIT, "{\"同意\"}", "{\"u5 Ed\"}", "\"0060\"", null);
		phase(f, "0060", "汇合", "JOIN", INIT, "{\"上会\"}", "{\"u6 Flo\",\"u7 Gus\"}", "\"0070\"", null);
		// 0.5 is the meeting's ContinueCondition, the share of finished votes that must be
		// exceeded to continue.
		phase(f, "0070", "会议", "MEETING", INIT, "{\"通过\"}", "{\"u8 Hal\",\"u9 Ivy\"}", "\"0080\"", "0.5");
		phase(f, "0080", "放款池", "POOL", INIT, "{\"完成\"}", "{\"system\"}", "\"1000\"", null);
		// END phases get system as their handler and empty remaining scripts.
		phase(f, "1000", "结束", "END", "{\"system\"}", "", "", "", null);
		phase(f, "8000", "否决", "END", "{\"system\"}", "", "", "", null);
		// The SUPPLY scripts are ! calls of class methods: InitScript locates this flow's 0010
		// handler, and ActionScript and PostScript give the user and phase that sent the task
		// back.
		phase(f, "3000", "补充资料", "SUPPLY", "!审批流程.流程阶段承办人定位JBOQL(#ObjectType,#ObjectNo," + f + ",0010)",
				"{\"补充完全\"}", "!审批流程.发回人JBOQL(#ObjectNo,#SerialNo)", "!审批流程.发回阶段JBOQL(#ObjectNo,#SerialNo)", null);
		return f;
	}

	/** A designer shape of a phase with its outgoing links. */
	static String task(String id, String no, String name, String type, String... out) {
		StringBuilder o = new StringBuilder();
		// Each target becomes a {"resourceId":...} entry, with commas only between entries.
		for (String t : out) o.append(o.length() > 0 ? "," : "").append("{\"resourceId\":\"").append(t).append("\"}");
		// nodetype is None for 0010, MEETING or POOL when the name is exactly "会议" or "池", and
		// TASK otherwise; bounds are fixed.
		return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + type + "\"},\"properties\":{\"overrideid\":\"" + no + "\",\"name\":\"" + name
				+ "\",\"nodetype\":\"" + (no.equals("0010") ? "None" : name.equals("会议") ? "MEETING" : name.equals("池") ? "POOL" : "TASK")
				+ "\"},\"bounds\":{\"upperLeft\":{\"x\":100,\"y\":100},\"lowerRight\":{\"x\":200,\"y\":180}},\"outgoing\":[" + o + "]}";
	}

	/**
	 * Builds a connecting shape whose overrideid is empty, so it carries no phase number.
	 */
	static String link(String id, String type, String... to) {
		StringBuilder o = new StringBuilder();
		for (String t : to) o.append(o.length() > 0 ? "," : "").append("{\"resourceId\":\"").append(t).append("\"}");
		return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + type + "\"},\"properties\":{\"overrideid\":\"\"},"
				+ "\"bounds\":{\"upperLeft\":{\"x\":1,\"y\":1},\"lowerRight\":{\"x\":2,\"y\":2}},\"outgoing\":[" + o + "]}";
	}

	/**
	 * A flow drawn in the designer from these shapes plus the end event e1 (1000), saved with
	 * FlowServiceExt.genFlowModel, with its catalog row, apply type "A"+flowNo and the users.
	 */
	static String designed(String... shapes) throws Exception {
		String f = "D" + SEQ.incrementAndGet();
		// The end event e1 is appended with overrideid 1000, so a link to e1 ends the flow at
		// phase 1000.
		String model = "{\"resourceId\":\"canvas\",\"properties\":{\"process_id\":\"" + f + "\",\"name\":\"设计\"},\"childShapes\":["
				+ String.join(",", shapes) + ",{\"resourceId\":\"e1\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{\"overrideid\":\"1000\",\"name\":\"结束\"},"
				+ "\"bounds\":{\"upperLeft\":{\"x\":5,\"y\":5},\"lowerRight\":{\"x\":6,\"y\":6}}}]}";
		sql("insert into FLOW_CATALOG(FlowNo,FlowName,InitPhase,Version) values(?,'设计','0010','1')", f);
		sql("merge into CODE_LIBRARY(CodeNo,ItemNo,ItemAttribute,Attribute2) key(CodeNo,ItemNo) values('ApplyType',?,'CreditApply',?)", "A" + f, f);
		// The catalog row and apply type are written before the model is generated from the
		// decoded JSON.
		new FlowServiceExt().genFlowModel(f, JsonDecoder.decode(model), FlowServiceExt.SaveType_Full);
		users();
		return f;
	}

	static void users() throws Exception {
		// merge keyed on UserID lets every flow builder call this again without duplicating rows.
		for (String[] u : new String[][]{{"u1", "Ann"}, {"u2", "Bob"}, {"u3", "Cy"}, {"u4", "Di"}, {"u5", "Ed"}, {"u6", "Flo"}, {"u7", "Gus"}, {"u8", "Hal"}, {"u9", "Ivy"}})
			sql("merge into USER_INFO(UserID,UserName,BelongOrg) key(UserID) values(?,?,'O1')", u[0], u[1]);
	}

	static void phase(String f, String no, String name, String node, String init, String choice, String action, String post, String cont) throws Exception {
		// PhaseType is always written as "1020".
		sql("insert into FLOW_MODEL(FlowNo,PhaseNo,PhaseName,PhaseType,NodeType,InitScript,ChoiceScript,ActionScript,PostScript,ContinueCondition) values(?,?,?,?,?,?,?,?,?,?)",
				f, no, name, "1020", node, init, choice, action, post, cont);
	}

	static int sql(String sql, Object... args) throws Exception {
		// Each call opens and closes its own connection, separate from any JBOTransaction a test
		// holds.
		try (Connection c = ARE.getDBConnection("als"); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			return ps.executeUpdate();
		}
	}

	/** Rows of a query as "a|b|c" texts. */
	static List<String> rows(String sql, Object... args) throws Exception {
		List<String> list = new ArrayList<String>();
		try (Connection c = ARE.getDBConnection("als"); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				// A null column prints as "null", because StringBuilder.append of a null String
				// writes that text.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				list.add(sb.toString());
			}
		}
		return list;
	}

	/** The open task of the object at a phase (the latest one). */
	static String task(String objectNo, String phaseNo) throws Exception {
		// Descending SerialNo picks the latest open task at the phase; null comes back when there
		// is none.
		List<String> r = rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo=? and EndTime is null order by SerialNo desc", objectNo, phaseNo);
		return r.isEmpty() ? null : r.get(0);
	}

	static void sign(String taskNo) throws Exception {
		// The merge keys on (SerialNo, OpinionNo), so signing a task twice keeps one opinion row,
		// number 1.
		sql("merge into FLOW_OPINION(SerialNo,OpinionNo,ObjectType,ObjectNo) key(SerialNo,OpinionNo) values(?,'1','CreditApply',(select ObjectNo from FLOW_TASK where SerialNo=?))", taskNo, taskNo);
	}

	interface Job {
		/**
		 * Matches FlowAction methods that take a transaction and return a string, so
		 * FlowAction::submit fits directly.
		 */
		String run(FlowAction fa, JBOTransaction tx) throws Exception;
	}

	/** Runs one page job through FlowAction in its own transaction, committed afterwards. */
	static String page(FlowAction fa, Job job) throws Exception {
		JBOTransaction tx = JBOFactory.createJBOTransaction();
		try {
			String r = job.run(fa, tx);
			tx.commit();
			return r;
		} catch (Exception e) {
			// The rollback undoes the failed job's writes before the exception reaches the test.
			tx.rollback();
			throw e;
		}
	}

	static FlowAction fa(String flowNo, String objectNo, String taskNo) {
		FlowAction fa = new FlowAction();
		fa.setFlowNo(flowNo);
		fa.setObjectNo(objectNo);
		// ObjectType is always CreditApply, matching the apply types the builders create.
		fa.setObjectType("CreditApply");
		fa.setTaskNo(taskNo);
		return fa;
	}

	/** Starts the flow for a new object by u1 and returns the object number. */
	static String start(String flowNo) throws Exception {
		String objectNo = "B" + SEQ.incrementAndGet();
		FlowAction fa = fa(flowNo, objectNo, null);
		// initFlow finds the flows to start through this apply type's Attribute2.
		fa.setApplyType("A" + flowNo);
		fa.setUserID("u1");
		page(fa, FlowAction::initFlow);
		return objectNo;
	}

	/** Signs and submits the object's open task at a phase; returns that task. */
	static String submit(String flowNo, String objectNo, String phaseNo, String action, String opinion) throws Exception {
		// The task is looked up first, so the latest open task at the phase is the one submitted.
		return submitTask(flowNo, objectNo, task(objectNo, phaseNo), action, opinion);
	}

	static String submitTask(String flowNo, String objectNo, String t, String action, String opinion) throws Exception {
		// Signing comes first because submit refuses an unsigned task with code 1001.
		sign(t);
		FlowAction fa = fa(flowNo, objectNo, t);
		fa.setPhaseAction(action);
		fa.setPhaseOpinion(opinion);
		page(fa, FlowAction::submit);
		// Returns the now ended task, which callers use as a predecessor or as the fork key of
		// branch ForkNos.
		return t;
	}

	/** A flow() object with the branches done, at the JOIN phase 0060. */
	static String toJoin(String f) throws Exception {
		String o = start(f);
		submit(f, o, "0010", "u2 Bob", "提交");
		submit(f, o, "0020", "0040|u3 Cy,0050|u4 Di", "并行提交(甲,乙)");
		submit(f, o, "0040", "u5 Ed", "同意");
		// Both branches are submitted, so the join row at 0060 is now an open JOIN task for u5.
		submit(f, o, "0050", "u5 Ed", "同意");
		return o;
	}

	/** Walks a new object to the meeting phase 0070 (u6, u7). */
	static String toMeeting(String f) throws Exception {
		String o = toJoin(f);
		submit(f, o, "0060", "u6 Flo,u7 Gus", "上会");
		return o;
	}

	static FlowTask ft(String serialNo) throws Exception {
		// The new transaction is never committed, so these FlowTasks are meant only for reads.
		return new FlowTask(serialNo, JBOFactory.createJBOTransaction());
	}

	/** 0010 → 0020 pool (user u2 and role R2) → 1000; u2 holds role R1, u3 role R2 (u4's R2 is inactive). */
	static String poolFlow() throws Exception {
		String f = "G" + SEQ.incrementAndGet();
		sql("insert into FLOW_CATALOG(FlowNo,FlowName,InitPhase) values(?,?,?)", f, "池流程" + f, "0010");
		sql("merge into CODE_LIBRARY(CodeNo,ItemNo,ItemAttribute,Attribute2) key(CodeNo,ItemNo) values('ApplyType',?,'CreditApply',?)", "A" + f, f);
		users();
		sql("merge into ORG_INFO(OrgID,OrgName) key(OrgID) values('O1','总行')");
		// The cast hands each String[] over as the whole varargs array, giving three parameters.
		for (String[] r : new String[][]{{"u2", "R1", "1"}, {"u3", "R2", "1"}, {"u4", "R2", "0"}})
			sql("merge into USER_ROLE(UserID,RoleID,Status) key(UserID,RoleID) values(?,?,?)", (Object[]) r);
		sql("merge into ROLE_INFO(RoleID,RoleName) key(RoleID) values('R1','审查员')");
		// An action entry may carry a role after the user, and "@R2" adds the members of role R2.
		phase(f, "0010", "申请", "START", "{#UserID}", "{\"提交\"}", "{\"u2 Bob R1 审查员\",\"@R2\"}", "\"0020\"", null);
		phase(f, "0020", "审查池", "POOL", INIT, "{\"完成\"}", "{\"system\"}", "\"1000\"", null);
		phase(f, "1000", "结束", "END", "{\"system\"}", "", "", "", null);
		return f;
	}

	interface Host<T> {
		T run(Transaction sqlca) throws Exception;
	}

	/** Runs a page's work on its own Sqlca, committed afterwards (rolled back on failure). */
	static <T> T host(Host<T> h) throws Exception {
		// A Sqlca on the "als" database, the same one that sql() and rows() use.
		Transaction s = new Transaction("als");
		try {
			T r = h.run(s);
			s.commit();
			return r;
		} catch (Exception e) {
			s.rollback();
			throw e;
		}
	}

	/** The process service as a page gets it, with its Sqlca. */
	static ProcessService ps(Transaction sqlca) throws Exception {
		ProcessService ps = ProcessServiceFactory.getService();
		// The service does its database work through the Sqlca set here, so it belongs to the
		// host's commit or rollback.
		ps.set("Sqlca", sqlca);
		return ps;
	}

	/** The object's process instance (its FLOW_OBJECT SerialNo). */
	static String inst(String objectNo) throws Exception {
		// The FLOW_OBJECT SerialNo serves as the process instance ID, and get(0) fails if the
		// object has no flow row.
		return rows("select SerialNo from FLOW_OBJECT where ObjectNo=?", objectNo).get(0);
	}
}
