/*
 * Drives BusinessTaskActionX, CheckSubmitAction, ApplyManager and ApproveManager against flows
 * built with the FlowTestBase helpers, then checks their answers and the FLOW_TASK rows they
 * change. Each test makes its own flow with flow() and start(). settings() uses the returned flow
 * number as the prefix k for every CODE_LIBRARY code it writes, and the manager tests read those
 * codes back. Task state is read straight from FLOW_TASK after each action, which is how the tests
 * observe whether a change was committed.
 */
package com.velvora.app.flow;

import com.velvora.app.flow.bizlets.CheckSubmitAction;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.biz.process.action.BusinessTaskActionX;
import com.velvora.biz.workflow.ApplyManager;
import com.velvora.biz.workflow.ApproveManager;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Business tasks of a process (their states and who commits), the submit check and the apply/approve page settings. */
class BusinessTaskActionTest extends FlowTestBase {

	/**
	 * The task id is left unset, so tests that close or open a task must call setBizProcessTaskID
	 * first.
	 */
	static BusinessTaskActionX action(String f, String o, String user) throws Exception {
		BusinessTaskActionX a = new BusinessTaskActionX();
		a.setProcessDefID(f);
		a.setBizProcessObjectID(inst(o));
		a.setUserID(user);
		return a;
	}

	/**
	 * get(0) throws IndexOutOfBoundsException when no task has this serial number.
	 */
	static String state(String taskNo) throws Exception {
		return rows("select TaskState from FLOW_TASK where SerialNo=?", taskNo).get(0);
	}

	@Test
	void unfinishedAndWithdrawTaskOfTheObject() throws Exception {
		String f = flow(), o = start(f), t = task(o, "0010");
		BusinessTaskActionX a = action(f, o, "u1");
		assertEquals(t, a.getUnfinishedBusinessTaskID());
		assertEquals(t, a.getWithdrawTaskID());
		// Once u1 submits, 0010 is no longer u1's open task, but u1 can still withdraw it; the new
		// 0020 task belongs to u2, who cannot withdraw.
		submit(f, o, "0010", "u2 Bob", "提交");
		assertEquals("", a.getUnfinishedBusinessTaskID(), "the submitted task is no longer open");
		assertEquals(t, a.getWithdrawTaskID());
		assertEquals(task(o, "0020"), action(f, o, "u2").getUnfinishedBusinessTaskID());
		assertEquals("", action(f, o, "u2").getWithdrawTaskID(), "only the starter may withdraw");
	}

	@Test
	void closeAndReopenStates() throws Exception {
		String f = flow(), o = start(f), t = task(o, "0010");
		BusinessTaskActionX a = action(f, o, "u1");
		a.setBizProcessTaskID(t);
		assertEquals("SUCCESS", a.closeProcess());
		// As read back here, 99 marks a closed task and 0 an open one.
		assertEquals("99", state(t));
		assertEquals("", a.getUnfinishedBusinessTaskID());
		assertEquals("false", a.isFinishedFlow());
		assertEquals("SUCCESS", a.openProcess());
		assertEquals("0", state(t));
		// Reopening a task already in state 0 must throw, as must closing an unknown task id
		// below.
		assertThrows(Exception.class, a::openProcess, "only a closed task reopens");
		a.setBizProcessTaskID("none");
		assertThrows(Exception.class, a::closeProcess);
		assertEquals("false", a.isFinishedFlow());
	}

	@Test
	void onlyTheCreatorOfTheTransactionCommits() throws Exception {
		String f = flow(), o = start(f), t = task(o, "0010");
		BusinessTaskActionX a = action(f, o, "u1");
		a.setBizProcessTaskID(t);
		// A transaction created here and handed in with setTx is not committed by closeProcess:
		// the read after it still sees 0, and rollback discards the change.
		JBOTransaction page = JBOFactory.createJBOTransaction();
		a.setTx(page);
		assertEquals("SUCCESS", a.closeProcess());
		assertEquals("0", state(t), "the page's transaction is left to the page");
		page.rollback();
		assertEquals("0", state(t));

		// Inside host the action gets the supplied Sqlca instead; after host returns, the state
		// reads 99, so this close was committed.
		host(s -> {
			BusinessTaskActionX b = action(f, o, "u1");
			b.setBizProcessTaskID(t);
			b.setSqlca(s);
			return b.closeProcess();
		});
		assertEquals("99", state(t), "committed by the page that owns Sqlca");
	}

	@Test
	void checkSubmitCountsTheOpenTasksOfTheSameSubmission() throws Exception {
		String f = flow(), o = toMeeting(f);
		String m = task(o, "0070");
		CheckSubmitAction c = new CheckSubmitAction();
		c.setAttribute("SerialNo", m);
		// run returns the count as text: 2 while both meeting tasks are open, 1 after
		// endMeetingTask ends one, and 0 once SerialNo is null.
		assertEquals("2", host(c::run));
		FlowAction fa = fa(f, o, m);
		page(fa, FlowAction::endMeetingTask);
		assertEquals("1", host(c::run));
		c.setAttribute("SerialNo", null);
		assertEquals("0", host(c::run));
	}

	/**
	 * Arguments map in order onto the listed columns; Attribute3 is never set.
	 */
	static void cl(String codeNo, String itemNo, String name, String describe, String attribute, String a1, String a2, String a4, String a5, String inUse, String sort) throws Exception {
		sql("insert into CODE_LIBRARY(CodeNo,ItemNo,ItemName,ItemDescribe,ItemAttribute,Attribute1,Attribute2,Attribute4,Attribute5,IsInUse,SortNo) values(?,?,?,?,?,?,?,?,?,?,?)",
				codeNo, itemNo, name, describe, attribute, a1, a2, a4, a5, inUse, sort);
	}

	/** Apply tree T1 (phase type 1020), approve tree T2 (N/Y) and button set BS: 01 and 02 listed, 03 disabled, 04 unlisted. */
	static String settings() throws Exception {
		String f = flow(), k = f + "_";
		// Apply type A names tree T1 in ItemDescribe, the flow in Attribute2 and button set BS in
		// Attribute5.
		cl("ApplyType", k + "A", null, k + "T1", "CreditApply", null, f, null, k + "BS", null, null);
		// Attribute1 and Attribute2 are clause templates with #UserID, #ApplyType and #PhaseType;
		// "ApplyInfo@x" comes back from getDono as ApplyInfo.
		cl(k + "T1", "1020", null, "01,03,04x", null, "UserID='#UserID' and ApplyType='#ApplyType'", "PhaseType='#PhaseType'", "ApplyInfo@x", null, null, null);
		cl(k + "T1", "1030", null, null, null, "UserID='#UserID'", null, "ApplyInfo", null, null, null);
		cl("ApproveType", k + "P", null, k + "T2", "CreditApply", null, null, null, k + "BS", null, null);
		cl(k + "T2", "N", null, null, null, "FlowNo='#FlowNo' and PhaseNo='#PhaseNo'", "UserID='#UserID'", "ApproveInfo", null, null, null);
		cl(k + "T2", "Y", null, null, null, "FlowNo='#FlowNo'", null, "ApproveDone", null, null, null);
		// IsInUse is 1 for 01, 02 and 04 and 0 for 03; SortNo fixes the order in which the buttons
		// come back.
		cl(k + "BS", "01", "提交", "提交申请", null, "submit()", null, null, null, "1", "1");
		cl(k + "BS", "02", "删除", null, null, "del()", "Link", null, null, "1", "2");
		cl(k + "BS", "03", "打印", null, null, "print()", null, null, null, "0", "3");
		cl(k + "BS", "04", "退回", null, null, "back()", null, null, null, "1", "4");
		// Phase 0020 of this flow lists buttons 01 and 02, which is exactly what the approve test
		// expects for that phase.
		sql("update FLOW_MODEL set Attribute1='01,02',Attribute2='02' where FlowNo=? and PhaseNo='0020'", f);
		return f;
	}

	/**
	 * Joins the first five entries of each button as "a,b,c,d,e;", so
	 * {"true","submit()","Button","提交","提交申请"} gives "true,submit(),Button,提交,提交申请;".
	 */
	static String buttons(String[][] arr) {
		StringBuilder sb = new StringBuilder();
		for (String[] b : arr) sb.append(String.join(",", b[0], b[1], b[2], b[3], b[4])).append(";");
		return sb.toString();
	}

	@Test
	void applyManagerGivesFlowTemplateWhereClauseAndButtons() throws Exception {
		String f = settings(), k = f + "_";
		ApplyManager m = new ApplyManager(k + "A", "1020", "u1");
		assertEquals("CreditApply|" + f + "|0010|ApplyInfo", String.join("|", m.getObjectType(), m.getFlowNo(), m.getInitPhase(), m.getDono()));
		// Both templates are filled in and joined with a space, and a space is added at each end.
		assertEquals(" UserID='u1' and ApplyType='" + k + "A' PhaseType='1020'", m.getWhereClause());
		// 03 drops out because it is not in use and 02 because it is not listed; 04 shows its name
		// again as the description because its ItemDescribe is null.
		assertEquals("true,submit(),Button,提交,提交申请;true,back(),Button,退回,退回;", buttons(m.getButtonArr()), "listed and in use; 04 matches inside 04x");
		assertEquals(2, m.getButtonItems().length);
		ApplyManager plain = new ApplyManager(k + "A", "1030", "u1");
		assertEquals(" UserID='u1' ", plain.getWhereClause());
		assertEquals(0, plain.getButtonArr().length, "an item without a button list or second clause shows no button");
		// With no phase type, the button array is null and the clause is just the two padding
		// spaces.
		ApplyManager bare = new ApplyManager(k + "A");
		assertNull(bare.getButtonArr());
		assertEquals("  ", bare.getWhereClause());
		assertThrows(Exception.class, () -> new ApplyManager(k + "X"));
	}

	@Test
	void approveManagerGivesTemplateWhereClauseAndButtonsPerFinishFlag() throws Exception {
		String f = settings(), k = f + "_";
		ApproveManager m = new ApproveManager(k + "P", f, "0020", "N", "u2");
		assertEquals("CreditApply|ApproveInfo", m.getObjectType() + "|" + m.getDono());
		assertEquals(" FlowNo='" + f + "' and PhaseNo='0020' UserID='u2'", m.getWhereClause());
		assertEquals("true,submit(),Button,提交,提交申请;true,del(),Link,删除,删除;", buttons(m.getButtonArr()));
		assertEquals(2, m.getButtonItems().length);
		// With finish flag Y and no user, #FlowNo stays unreplaced; with user u2 below, it is
		// filled in.
		ApproveManager done = new ApproveManager(k + "P", f, "0020", "Y", (String) null);
		assertEquals(" FlowNo='#FlowNo' ", done.getWhereClause(), "an empty clause is empty text, not null");
		assertNull(done.getButtonArr());
		assertEquals(" FlowNo='" + f + "' ", new ApproveManager(k + "P", f, "0020", "Y", "u2").getWhereClause(), "so with a user too");
	}

	@Test
	void typesOfADefinitionWithoutConfigurationAreEmpty() {
		// A bare action with no process data answers "" for a definition that has no configured
		// types.
		BusinessTaskActionX a = new BusinessTaskActionX();
		assertEquals("", a.getBizProcessApplyTypes("none"));
		assertEquals("", a.getBizProcessApproveTypes("none"));
	}
}
