/*
 * Drives FlowAction's page jobs the way a page host calls them. fa() fills a new FlowAction with
 * flow, object, type and task fields, and page() runs one method reference in its own transaction,
 * then commits it. Each test makes its own flow with flow() and walks a new object forward with
 * start/submit/toMeeting, so tests share only the database and the sequence counter. Results are
 * checked as the returned string, or by reading FLOW_OBJECT, FLOW_TASK and FLOW_OPINION rows back
 * as pipe-joined texts through rows().
 */
package com.velvora.app.flow;

import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.biz.workflow.FlowException;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** One test per job of FlowAction, called as the page host calls it: fields set, a transaction passed. */
class FlowActionTest extends FlowTestBase {

	@Test
	void initFlowStartsTheFlowAtItsInitialPhase() throws Exception {
		// flow() makes a fresh flow number, and start(f) begins a new object as u1 under apply
		// type "A"+f, which leaves one open task at the initial phase 0010.
		String f = flow(), o = start(f);
		// PhaseName comes from the 0010 model row and UserName from u1's USER_INFO row, which
		// users() wrote.
		assertEquals(List.of("CreditApply|" + f + "|0010|申请|Ann"), rows("select ObjectType,FlowNo,PhaseNo,PhaseName,UserName from FLOW_OBJECT where ObjectNo=?", o));
		// The starting task has no EndTime and no predecessor, so both print as the text null.
		assertEquals(List.of("u1|0010|null|null"), rows("select UserID,PhaseNo,EndTime,RelativeSerialNo from FLOW_TASK where ObjectNo=?", o));
		String f2 = flow();
		// Attribute2 of the apply type holds the comma-separated flow numbers started for it, so
		// listing f and f2 makes the next start open one flow object and one task per flow.
		sql("update CODE_LIBRARY set Attribute2=? where CodeNo='ApplyType' and ItemNo=?", f + "," + f2, "A" + f);
		o = start(f);
		// Ordering by length first puts F9 before F10, which plain text order would reverse, so
		// the expected order holds however high the counter has run.
		assertEquals(List.of(f + "|0010|0010|u1", f2 + "|0010|0010|u1"), rows("select O.FlowNo,O.PhaseNo,T.PhaseNo,T.UserID from FLOW_OBJECT O join FLOW_TASK T"
				+ " on T.ObjectNo=O.ObjectNo and T.FlowNo=O.FlowNo and T.EndTime is null where O.ObjectNo=? order by length(O.FlowNo),O.FlowNo", o), "an apply type with two flows starts both");
	}

	@Test
	void getCurPhaseNoIsThePhaseOfTheLatestOpenTask() throws Exception {
		String f = flow(), o = start(f);
		// Submitting 0010 to u2 leaves the latest open task at 0020, and getCurPhaseNo reports
		// that phase even though the task field is null.
		submit(f, o, "0010", "u2 Bob", "提交");
		assertEquals("0020", page(fa(f, o, null), FlowAction::getCurPhaseNo));
	}

	@Test
	void isCommitedAndIsSignOpinionAndDeleteSignOpinion() throws Exception {
		String f = flow(), o = start(f), t = task(o, "0010");
		FlowAction fa = fa(f, o, t);
		// Opinion number 1 is the OpinionNo that sign() writes, so isSignOpinion checks that row.
		fa.setOpinionNo("1");
		assertEquals("no", page(fa, FlowAction::isSignOpinion));
		sign(t);
		assertEquals("yes", page(fa, FlowAction::isSignOpinion));
		// deleteSignOpinion gets a transaction the test owns, and that transaction is then rolled
		// back; the opinion surviving shows the delete ran only inside the passed transaction.
		JBOTransaction tx = JBOFactory.createJBOTransaction();
		fa.deleteSignOpinion(tx);
		tx.rollback();
		assertEquals("yes", page(fa, FlowAction::isSignOpinion), "the delete is rolled back with the page's transaction");
		assertEquals("success", page(fa, FlowAction::deleteSignOpinion));
		assertEquals("no", page(fa, FlowAction::isSignOpinion));
		// isCommited stays "no" while the task is open and turns "yes" once submit has ended it.
		assertEquals("no", page(fa, FlowAction::isCommited));
		// submit() signs again first, because the opinion was deleted above and submit refuses an
		// unsigned task.
		submit(f, o, "0010", "u2 Bob", "提交");
		assertEquals("yes", page(fa, FlowAction::isCommited));
	}

	@Test
	void getUnfinishedTaskNoFindsTheUsersOpenTask() throws Exception {
		String f = flow(), o = start(f);
		FlowAction fa = fa(f, o, null);
		// getUnfinishedTaskNo matches on the phase and user fields, and answers an empty string,
		// not null, for a user with no open task there.
		fa.setPhaseNo("0010");
		fa.setUserID("u1");
		assertEquals(task(o, "0010"), page(fa, FlowAction::getUnfinishedTaskNo));
		fa.setUserID("u2");
		assertEquals("", page(fa, FlowAction::getUnfinishedTaskNo));
	}

	@Test
	void nextPhaseAttrInfoActionsAndGenPhaseActionFollowTheChoice() throws Exception {
		String f = flow(), o = start(f);
		submit(f, o, "0010", "u2 Bob", "提交");
		// The task is the 0020 fork phase, and the next-phase methods read it together with the
		// opinion set below.
		FlowAction fa = fa(f, o, task(o, "0020"));
		// This choice makes the 0020 PostScript's IF yield "0040;0050", so both branches are the
		// next phases.
		fa.setPhaseOpinion("并行提交(甲,乙)");
		// Each next phase appears as number, name and node type joined by commas, and phases are
		// separated by @.
		assertEquals("0040,甲,TASK@0050,乙,TASK", page(fa, FlowAction::getNextPhaseAttr));
		assertEquals("下一阶段: 甲;乙;", page(fa, FlowAction::getNextPhaseInfo));
		// getActionList joins the 0020 ActionScript's phase|user entries with @, while
		// genPhaseAction groups the same entries by phase number into a JSON object of arrays.
		assertEquals("0040|u3 Cy@0050|u4 Di", page(fa, FlowAction::getActionList));
		assertEquals("{\"0040\":[\"0040|u3 Cy\"],\"0050\":[\"0050|u4 Di\"]}", page(fa, FlowAction::genPhaseAction));
		// The other choice takes the IF's first branch, which leads to the END phase 8000.
		fa.setPhaseOpinion("否决");
		assertEquals("8000,否决,END", page(fa, FlowAction::getNextPhaseAttr));
	}

	@Test
	void submitIsRefusedBeforeAnOpinionAndThenMovesTheFlow() throws Exception {
		String f = flow(), o = start(f), t = task(o, "0010");
		FlowAction fa = fa(f, o, t);
		// An action is "userID name", so the new 0020 task gets UserID u2 and UserName Bob, as
		// checked below.
		fa.setPhaseAction("u2 Bob");
		fa.setPhaseOpinion("提交");
		// With no opinion row for the task, submit throws a FlowException whose code contains
		// 1001, and page() rolls its transaction back.
		FlowException e = assertThrows(FlowException.class, () -> page(fa, FlowAction::submit));
		assertTrue(e.getErrorCode().contains("1001"), e.getErrorCode());
		sign(t);
		assertEquals("success", page(fa, FlowAction::submit));
		// The ended task keeps the chosen action and opinion text.
		assertEquals(List.of("u2 Bob|提交"), rows("select PhaseAction,PhaseOpinion1 from FLOW_TASK where SerialNo=? and EndTime is not null", t));
		// The new 0020 task names t as its predecessor in RelativeSerialNo.
		assertEquals(List.of("u2|Bob|" + t), rows("select UserID,UserName,RelativeSerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0020'", o));
		assertEquals(List.of("0020"), rows("select PhaseNo from FLOW_OBJECT where ObjectNo=?", o));
	}

	@Test
	void isJoinNodeGetJoinUserAndGetForkNum() throws Exception {
		String f = flow(), o = start(f);
		submit(f, o, "0010", "u2 Bob", "提交");
		FlowAction fa = fa(f, o, null);
		// getForkNum reads the phase field, not a task; for fork phase 0020 it gives 2, one for
		// each branch, 0040 and 0050.
		fa.setPhaseNo("0020");
		assertEquals("2", page(fa, FlowAction::getForkNum));
		// A fork action lists phase|user pairs separated by commas, one pair per branch.
		submit(f, o, "0020", "0040|u3 Cy,0050|u4 Di", "并行提交(甲,乙)");
		fa.setTaskNo(task(o, "0050"));
		fa.setPhaseOpinion("同意");
		fa.setPhaseAction("u5 Ed");
		// With branch task 0050 set, isJoinNode is "1" because that branch's next phase is the
		// JOIN 0060.
		assertEquals("1", page(fa, FlowAction::isJoinNode));
		// No branch has reached the join yet, so getJoinUser is empty.
		assertEquals("", page(fa, FlowAction::getJoinUser));
		submit(f, o, "0040", "u5 Ed", "同意");
		// Once branch 0040 reaches the join, getJoinUser gives u5, without the * that the waiting
		// join row carries in its UserID.
		assertEquals("u5", page(fa, FlowAction::getJoinUser));
		fa.setTaskNo(task(o, "0060"));
		fa.setPhaseOpinion("上会");
		// From the join task itself the next phase is the meeting 0070, so isJoinNode is "0".
		assertEquals("0", page(fa, FlowAction::isJoinNode));
	}

	@Test
	void poolJobsIsPoolSubmitFetchTaskAndReturnTaskToPool() throws Exception {
		// toMeeting leaves two open meeting tasks at 0070, one for u6 and one for u7.
		String f = flow(), o = toMeeting(f);
		// This vote submission creates pool rows at 0080 for u8 and u9.
		submit(f, o, "0070", "u8 Hal,u9 Ivy", "通过");
		FlowAction fa = fa(f, o, null);
		fa.setPhaseNo("0080");
		// isPoolSubmit depends only on the phase: "yes" for the POOL phase 0080 and "no" for the
		// MEETING phase 0070.
		assertEquals("yes", page(fa, FlowAction::isPoolSubmit));
		fa.setPhaseNo("0070");
		assertEquals("no", page(fa, FlowAction::isPoolSubmit));
		fa.setPhaseNo("0080");
		fa.setUserID("u9");
		// fetchTask hands the pool to u9: u9's row becomes SELECT, the other row becomes
		// NOTSELECT, and the taken task's serial number is returned.
		String taken = page(fa, FlowAction::fetchTask);
		assertEquals(List.of("u8|NOTSELECT", "u9|SELECT"), rows("select UserID,FlowState from FLOW_TASK where ObjectNo=? and PhaseNo='0080' order by UserID", o));
		assertEquals(List.of("u9"), rows("select UserID from FLOW_TASK where SerialNo=?", taken));
		// returnTaskToPool puts every row of the phase back to INPOOL.
		assertEquals("success", page(fa, FlowAction::returnTaskToPool));
		assertEquals(List.of("u8|INPOOL", "u9|INPOOL"), rows("select UserID,FlowState from FLOW_TASK where ObjectNo=? and PhaseNo='0080' order by UserID", o));
	}

	@Test
	void meetingJobsIsMeetingEndMeetingTaskAndCoundContinue() throws Exception {
		String f = flow(), o = toMeeting(f);
		FlowAction fa = fa(f, o, null);
		fa.setPhaseNo("0070");
		assertEquals("yes", page(fa, FlowAction::isMeeting));
		List<String> votes = rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0070' order by UserID", o);
		// Votes are ordered by UserID, so index 0 is u6's task and index 1 is u7's.
		fa.setTaskNo(votes.get(0));
		// ratio 0.5: with nobody finished, 1 of 2 is not above it
		assertEquals("N", page(fa, FlowAction::coundContinue));
		// endMeetingTask marks only u6's vote VOTED; u7's vote stays MEETING.
		assertEquals("success", page(fa, FlowAction::endMeetingTask));
		assertEquals(List.of("VOTED", "MEETING"), rows("select FlowState from FLOW_TASK where ObjectNo=? and PhaseNo='0070' order by UserID", o));
		fa.setTaskNo(votes.get(1));
		// With u6 already voted, u7 finishing would make 2 of 2, and 1.0 is above 0.5, so it
		// answers Y.
		assertEquals("Y", page(fa, FlowAction::coundContinue));
	}

	@Test
	void coundContinueRunsAScriptCondition() throws Exception {
		String f = flow(), o = toMeeting(f);
		// A ContinueCondition starting with ! calls a class method in place of the vote ratio,
		// here passing the vote's UserID.
		sql("update FLOW_MODEL set ContinueCondition='!测试.主审(#UserID)' where FlowNo=? and PhaseNo='0070'", f);
		// The method is registered as a JBOQL query on USER_INFO that returns the user's Status,
		// with the merge keyed so reruns replace the row.
		sql("merge into CLASS_METHOD(ClassName,MethodName,MethodType,MethodArgs,ReturnType,MethodCode) key(ClassName,MethodName) "
				+ "values('测试','主审','JBOQL','String UserID','String','jbo.sys.USER_INFO select Status from O where UserID=:UserID')");
		sql("update USER_INFO set Status='Y' where UserID='u6'");
		List<String> votes = rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0070' order by UserID", o);
		// u6's Status is Y, so u6's vote continues; u7's Status was never set to Y, so u7's
		// answers N.
		assertEquals("Y", page(fa(f, o, votes.get(0)), FlowAction::coundContinue));
		assertEquals("N", page(fa(f, o, votes.get(1)), FlowAction::coundContinue));
	}

	@Test
	void deleteRemovesTheObjectsFlowRows() throws Exception {
		String f = flow(), o = start(f);
		// Signing first makes sure a FLOW_OPINION row exists for delete to remove.
		sign(task(o, "0010"));
		assertEquals("success", page(fa(f, o, null), FlowAction::delete));
		// All three counts come back in one row, so "0|0|0" means the object has no flow object,
		// task or opinion rows left.
		assertEquals(List.of("0|0|0"), rows("select (select count(1) from FLOW_OBJECT where ObjectNo=?),(select count(1) from FLOW_TASK where ObjectNo=?),"
				+ "(select count(1) from FLOW_OPINION where ObjectNo=?)", o, o, o));
	}
}
