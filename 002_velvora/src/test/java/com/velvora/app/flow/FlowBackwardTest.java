/*
 * Covers the jobs that move a flow backwards: takeBack, backStep, returnTask with and without
 * recommit, returnSupply and the supply phase's way back. They run first on a three-phase flow
 * saved through the designer path, then on the fork/join, meeting and pool flow of flow(). tasks()
 * lists every FLOW_TASK row of an object in SerialNo order as
 * phase|user|open|AssignedTaskNo|FlowState, and phase() gives FLOW_OBJECT's current PhaseNo. Most
 * calls go through FlowAction via page(); a few call FlowService or FlowTask directly in their own
 * committed transaction to reach return texts and fork-level operations.
 */
package com.velvora.app.flow;

import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.biz.workflow.FlowException;
import com.velvora.biz.workflow.FlowService;
import com.velvora.biz.workflow.FlowTask;
import com.velvora.biz.workflow.ReturnMessage;
import com.velvora.context.ASUser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs that move a flow backwards, on a designer-drawn flow 0010 → 0020 → 0030 → 1000 with the
 * supply phase 3000 (an application submitted two phases forward), then their rules on the
 * fork/join, meeting and pool flow of FlowTestBase.
 */
class FlowBackwardTest extends FlowTestBase {

	/** A new application of a designed flow, at 0030 (u3) after 0010 (u1) and 0020 (u2); returns {flowNo, objectNo}. */
	private static String[] atThirdPhase() throws Exception {
		// Shapes n10, n20 and n30 chain through links c1, c2 and c3 to the end event e1, while the
		// 3000 shape has no outgoing link and is reached only by a supply return.
		String f = designed(task("n10", "0010", "申请", "UserTask", "c1"), link("c1", "SequenceFlow", "n20"),
				task("n20", "0020", "审查", "UserTask", "c2"), link("c2", "SequenceFlow", "n30"),
				task("n30", "0030", "复核", "UserTask", "c3"), link("c3", "SequenceFlow", "e1"), task("n99", "3000", "补充资料", "UserTask"));
		String o = start(f);
		// After these two submits, u1's 0010 task and u2's 0020 task are ended, and u3's 0030 task
		// is the only open one.
		submit(f, o, "0010", "u2", "审查");
		submit(f, o, "0020", "u3", "复核");
		return new String[]{f, o};
	}

	private static List<String> tasks(String o) throws Exception {
		// The expression "EndTime is null" prints as TRUE for an open task and FALSE for an ended
		// one.
		return rows("select PhaseNo,UserID,EndTime is null,AssignedTaskNo,FlowState from FLOW_TASK where ObjectNo=? order by SerialNo", o);
	}

	private static String phase(String o) throws Exception {
		// get(0) fails if the object has no FLOW_OBJECT row.
		return rows("select PhaseNo from FLOW_OBJECT where ObjectNo=?", o).get(0);
	}

	private static FlowAction user(String f, String o, String taskNo, String userID) {
		FlowAction fa = fa(f, o, taskNo);
		// takeBack finds the caller's own finished task through this user ID, so the task field
		// can stay null.
		fa.setUserID(userID);
		return fa;
	}

	/** Runs an operation on a FlowTask in its own committed transaction. */
	private static ReturnMessage onTask(String taskNo, TaskJob job) throws Exception {
		// The FlowTask is loaded on this transaction, and the commit after the job makes its
		// writes visible to the rows() queries that follow.
		JBOTransaction tx = JBOFactory.createJBOTransaction();
		ReturnMessage m = job.run(new FlowTask(taskNo, tx));
		tx.commit();
		return m;
	}

	/**
	 * Lets a lambda act on the loaded FlowTask and return its ReturnMessage.
	 */
	interface TaskJob {
		ReturnMessage run(FlowTask t) throws Exception;
	}

	@Test
	void takeBackReopensTheUsersTaskAndDeletesItsOpenSuccessor() throws Exception {
		String[] a = atThirdPhase();
		// review is u2's finished 0020 task.
		String f = a[0], o = a[1], review = rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0020'", o).get(0);
		// u2's takeBack deletes u3's unsigned 0030 successor and reopens u2's own 0020 row rather
		// than adding a new one, as tasks() shows just two rows.
		assertEquals("success", page(user(f, o, null, "u2"), FlowAction::takeBack));
		assertEquals(List.of("0010|u1|FALSE|null|null", "0020|u2|TRUE|null|null"), tasks(o));
		// The reopened task has its action and opinion cleared.
		assertEquals(List.of("null|null"), rows("select PhaseAction,PhaseOpinion1 from FLOW_TASK where SerialNo=?", review));
		assertEquals("0020", phase(o));
		submit(f, o, "0020", "u3", "复核");
		sign(task(o, "0030"));
		// Once the new 0030 task has a signed opinion, takeBack refuses with a FlowException whose
		// code contains 1009.
		FlowException e = assertThrows(FlowException.class, () -> page(user(f, o, null, "u2"), FlowAction::takeBack));
		assertTrue(e.getErrorCode().contains("1009"), e.getErrorCode());
	}

	@Test
	void backStepEndsTheTaskAndGivesThePreviousPhaseToItsHandler() throws Exception {
		String[] a = atThirdPhase();
		String f = a[0], o = a[1], check = task(o, "0030");
		// Unlike takeBack, backStep leaves earlier rows ended and adds a fresh 0020 task for u2,
		// the handler of the previous phase.
		assertEquals("success", page(fa(f, o, check), FlowAction::backStep));
		assertEquals(List.of("0010|u1|FALSE|null|null", "0020|u2|FALSE|null|null", "0030|u3|FALSE|null|null", "0020|u2|TRUE|null|null"), tasks(o));
		// The new 0020 task names the 0030 task it was stepped back from as its predecessor.
		assertEquals(List.of(check), rows("select RelativeSerialNo from FLOW_TASK where SerialNo=?", task(o, "0020")));
		assertEquals("0020", phase(o));
		// A second backStep on the already ended task answers "error" instead of throwing.
		assertEquals("error", page(fa(f, o, check), FlowAction::backStep));
	}

	@Test
	void returnTaskWithoutRecommitStartsThePhaseAgainForItsLastHandler() throws Exception {
		String[] a = atThirdPhase();
		String f = a[0], o = a[1];
		FlowAction fa = fa(f, o, task(o, "0030"));
		// returnPoint names the phase to send the object back to.
		fa.setReturnPoint("0010");
		assertEquals("退回成功", page(fa, FlowAction::returnTask));
		// The new 0010 task goes to u1, who last handled that phase, and without recommit it has
		// no AssignedTaskNo.
		assertEquals(List.of("0010|u1|TRUE|null|null"), rows("select PhaseNo,UserID,EndTime is null,AssignedTaskNo,FlowState from FLOW_TASK where SerialNo=?", task(o, "0010")));
		assertEquals("0010", phase(o));
		// Only the new task is open, because the 0030 task was ended by the return.
		assertEquals(1, rows("select 1 from FLOW_TASK where ObjectNo=? and EndTime is null", o).size());
		fa.setTaskNo(task(o, "0010"));
		// Without recommit the task is not a recommit task, so its submit follows the normal 0010
		// PostScript to 0020.
		assertEquals("no", page(fa, FlowAction::isReCommitBackTask));
		submit(f, o, "0010", "u2", "审查");
		assertEquals("0020", phase(o));
	}

	@Test
	void returnTaskWithRecommitGoesStraightBackToTheSender() throws Exception {
		String[] a = atThirdPhase();
		String f = a[0], o = a[1], check = task(o, "0030");
		FlowAction fa = fa(f, o, check);
		fa.setReturnPoint("0010");
		// With recommit set, submitting the returned task goes straight back to the phase that
		// sent it.
		fa.setRecommit("y");
		page(fa, FlowAction::returnTask);
		String back = task(o, "0010");
		// The returned task records the sender's task in AssignedTaskNo, and that link is what the
		// recommit route uses.
		assertEquals(List.of(check), rows("select AssignedTaskNo from FLOW_TASK where SerialNo=?", back));
		fa.setTaskNo(back);
		assertEquals("yes", page(fa, FlowAction::isReCommitBackTask));
		// The action u2 and the 0010 PostScript are bypassed: the next task opens at 0030 for u3,
		// the sender.
		submitTask(f, o, back, "u2", "审查");
		assertEquals(List.of("0030|u3|TRUE|null|null"), rows("select PhaseNo,UserID,EndTime is null,AssignedTaskNo,FlowState from FLOW_TASK where RelativeSerialNo=?", back));
		assertEquals("0030", phase(o));
	}

	@Test
	void returnSupplySendsTheApplicantToPhase3000AndSupplyReturnsToTheSender() throws Exception {
		String[] a = atThirdPhase();
		String f = a[0], o = a[1], check = task(o, "0030");
		// returnSupply from u3's 0030 task sends the object to the supply phase.
		page(fa(f, o, check), FlowAction::returnSupply);
		String supply = task(o, "3000");
		// The supply task goes to u1, the 0010 handler, in state SUPPLY, and names the sender's
		// task as its predecessor.
		assertEquals(List.of("u1|SUPPLY|" + check), rows("select UserID,FlowState,RelativeSerialNo from FLOW_TASK where SerialNo=?", supply));
		// The supply task is the object's only open task.
		assertEquals(List.of(supply), rows("select SerialNo from FLOW_TASK where ObjectNo=? and EndTime is null", o));
		assertEquals("3000", phase(o));
		FlowAction fa = fa(f, o, supply);
		fa.setPhaseOpinion("补充完全");
		// For a supply task, getActionList starts with u3, the sender; splitting on a space keeps
		// only the user ID.
		assertEquals("u3", page(fa, FlowAction::getActionList).split(" ")[0]);
		submitTask(f, o, supply, "u3", "补充完全");
		// Submitting the supply reopens phase 0030 for u3, with the supply task as predecessor.
		assertEquals(List.of("0030|u3|TRUE|null|null"), rows("select PhaseNo,UserID,EndTime is null,AssignedTaskNo,FlowState from FLOW_TASK where RelativeSerialNo=?", supply));
		assertEquals("0030", phase(o));
	}

	@Test
	void backStepFromJoinReopensTheChosenBranchAndTheJoinWaitsForIt() throws Exception {
		String f = flow(), o = start(f);
		submit(f, o, "0010", "u2 Bob", "提交");
		// submit returns the task it ended, so fork is the 0020 task serial, and the branch
		// ForkNos are fork-1 and fork-2.
		String fork = submit(f, o, "0020", "0040|u3 Cy,0050|u4 Di", "并行提交(甲,乙)");
		// a and b are the ended branch tasks, and join is the open 0060 task made when both
		// arrived.
		String a = submit(f, o, "0040", "u5 Ed", "同意"), b = submit(f, o, "0050", "u5 Ed", "同意"), join = task(o, "0060");
		FlowService fs = new FlowService();
		// backStepFromJoin answers -1 for the fork task, which is not a branch of the join, and 0
		// when it reopens branch b.
		assertEquals("-1", page(fa(f, o, null), (x, tx) -> fs.backStepFromJoin(join, fork, tx)));
		assertEquals("0", page(fa(f, o, null), (x, tx) -> fs.backStepFromJoin(join, b, tx)));
		// The join goes back to waiting: UserID gets a leading *, ForkState becomes WAIT, and
		// ForkNo holds fork-1, the branch still counted, while the row stays open.
		assertEquals(List.of("*u5|WAIT|" + fork + "-1|null"), rows("select UserID,ForkState,ForkNo,EndTime from FLOW_TASK where SerialNo=?", join));
		// Branch b comes back as a new open 0050 task for u4 with ForkNo fork-2 and the join as
		// predecessor.
		assertEquals(List.of("u4|" + fork + "-2|" + join), rows("select UserID,ForkNo,RelativeSerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0050' and EndTime is null", o));
		assertEquals("0050", phase(o));
		submit(f, o, "0050", "u5 Ed", "同意");
		// When the reopened branch arrives, the * is dropped and the join becomes JOIN again.
		assertEquals(List.of("u5|JOIN|null"), rows("select UserID,ForkState,EndTime from FLOW_TASK where SerialNo=?", join));
		assertEquals("0060", phase(o));
		// backStep from the completed join reopens the 0040 branch as a new task, not a's row, for
		// u3 with ForkNo fork-1.
		assertEquals("success", page(fa(f, o, join), FlowAction::backStep));
		assertEquals(List.of("u3|" + fork + "-1"), rows("select UserID,ForkNo from FLOW_TASK where ObjectNo=? and PhaseNo='0040' and EndTime is null", o));
		assertNotEquals(a, task(o, "0040"));
	}

	@Test
	void takeBackAtAJoinMakesTheJoinForgetTheBranch() throws Exception {
		String f = flow(), o = start(f);
		submit(f, o, "0010", "u2 Bob", "提交");
		String fork = submit(f, o, "0020", "0040|u3 Cy,0050|u4 Di", "并行提交(甲,乙)");
		// Only branch 0050 has arrived, so the join row is still waiting on it alone.
		String b = submit(f, o, "0050", "u5 Ed", "同意");
		// u4 takes back the only branch at the join, so the 0060 row is deleted and both branch
		// phases become current again.
		assertEquals("success", page(user(f, o, null, "u4"), FlowAction::takeBack));
		assertEquals(List.of(), rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0060'", o));
		assertEquals("0040,0050", phase(o));
		// This time 0050 arrives first and 0040 second, which completes the join.
		submit(f, o, "0050", "u5 Ed", "同意");
		submit(f, o, "0040", "u5 Ed", "同意");
		String join = task(o, "0060");
		// u3 arrived second: the join row names u4's task as its predecessor, not u3's
		assertEquals("success", page(user(f, o, null, "u3"), FlowAction::takeBack));
		// The join waits again holding fork-2, the branch that stays in, and the object's phase is
		// back at 0040.
		assertEquals(List.of("*u5|WAIT|" + fork + "-2"), rows("select UserID,ForkState,ForkNo from FLOW_TASK where SerialNo=?", join));
		assertEquals("0040", phase(o));
		submit(f, o, "0040", "u5 Ed", "同意");
		sign(join);
		// With the join task signed, u3's takeBack answers with this text rather than throwing.
		assertEquals("后续任务已签署意见", page(user(f, o, null, "u3"), FlowAction::takeBack));
		// u4's takeBack of the same join throws with code 1009 instead.
		assertTrue(assertThrows(FlowException.class, () -> page(user(f, o, null, "u4"), FlowAction::takeBack)).getErrorCode().contains("1009"));
		// Through all of this the join keeps b, u4's original task, as its predecessor.
		assertEquals(List.of(b), rows("select RelativeSerialNo from FLOW_TASK where SerialNo=?", join));
	}

	@Test
	void withdrawAndCancelAnswerTheTextsTheProcessServiceWaitsFor() throws Exception {
		String f = flow(), o = toMeeting(f);
		// join is the ended 0060 task, and vote is the latest open 0070 task.
		String join = rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0060'", o).get(0), vote = task(o, "0070");
		// FlowTask.takeBack and cancel compare the user with the task's handler, and answer with a
		// message text, not an exception, when they differ.
		assertEquals("不是任务承办人，不能收回", onTask(join, t -> t.takeBack(ASUser.getUser("u6"))).getReturnMessage());
		assertEquals("不是任务承办人，不能退回", onTask(vote, t -> t.cancel(ASUser.getUser("u1"))).getReturnMessage());
		String voter = rows("select UserID from FLOW_TASK where SerialNo=?", vote).get(0);
		// The voter's own cancel returns code 0 and its done text.
		ReturnMessage m = onTask(vote, t -> t.cancel(ASUser.getUser(voter)));
		assertEquals(0, m.getReturnCode());
		assertEquals("退回完成", m.getReturnMessage());
		// The cancel reopens the join task for u5, deletes every 0070 task and moves the object
		// back to 0060.
		assertEquals(List.of("u5|TRUE"), rows("select UserID,EndTime is null from FLOW_TASK where SerialNo=?", join));
		assertEquals(List.of(), rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0070'", o));
		assertEquals("0060", phase(o));
		submit(f, o, "0060", "u6 Flo,u7 Gus", "上会");
		// After the meeting is entered again, u5's takeBack of the join answers its done text.
		assertEquals("收回完成", onTask(join, t -> t.takeBack(ASUser.getUser("u5"))).getReturnMessage());
		// With a null user, cancel of the long-ended 0050 branch task answers with its
		// already-submitted text.
		assertEquals("任务已提交，不能退回", onTask(rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0050'", o).get(0),
				t -> t.cancel(null)).getReturnMessage());
	}

	@Test
	void backStepInsideABranchKeepsTheForkAndTheOtherBranch() throws Exception {
		String f = flow(), o = start(f);
		// Adds phase 0045 inside branch 0040, handled by u9 and leading to the join.
		phase(f, "0045", "甲复核", "TASK", INIT, "{\"同意\"}", "{\"u9 Ivy\"}", "\"0060\"", null);
		// Re-points 0040's PostScript so that branch runs 0040, then 0045, then 0060.
		sql("update FLOW_MODEL set PostScript='\"0045\"' where FlowNo=? and PhaseNo='0040'", f);
		submit(f, o, "0010", "u2 Bob", "提交");
		String fork = submit(f, o, "0020", "0040|u3 Cy,0050|u4 Di", "并行提交(甲,乙)");
		submit(f, o, "0050", "u5 Ed", "同意");
		// 0050 has already reached the join, which waits, and 0040 moves on to 0045 inside the
		// same branch.
		submit(f, o, "0040", "u9 Ivy", "同意");
		assertEquals("success", page(fa(f, o, task(o, "0045")), FlowAction::backStep));
		// backStep from 0045 reopens 0040 for u3 with its ForkNo and AllForkNo kept, and the
		// waiting join row is untouched.
		assertEquals(List.of("0040|u3|" + fork + "-1|" + fork + "-1," + fork + "-2", "0060|*u5|" + fork + "-2|" + fork + "-1," + fork + "-2"),
				rows("select PhaseNo,UserID,ForkNo,AllForkNo from FLOW_TASK where ObjectNo=? and EndTime is null order by PhaseNo", o));
		assertEquals("0040", phase(o));
		submit(f, o, "0040", "u9 Ivy", "同意");
		submit(f, o, "0045", "u5 Ed", "同意");
		// Finishing 0045 completes the branch, so the join becomes an ordinary open task for u5 in
		// state JOIN.
		assertEquals(List.of("0060|u5|JOIN"), rows("select PhaseNo,UserID,ForkState from FLOW_TASK where ObjectNo=? and EndTime is null", o));
	}

	@Test
	void returningPastTheForkEndsEveryBranchAndLeavesTheForkBehind() throws Exception {
		String f = flow(), o = start(f);
		submit(f, o, "0010", "u2 Bob", "提交");
		submit(f, o, "0020", "0040|u3 Cy,0050|u4 Di", "并行提交(甲,乙)");
		submit(f, o, "0050", "u5 Ed", "同意");
		// Stepping back from a first branch phase leaves the fork: both branches end, the waiting
		// join row is deleted, and u2's 0020 task opens again without a ForkNo.
		assertEquals("success", page(fa(f, o, task(o, "0040")), FlowAction::backStep));
		assertEquals(List.of("0020|u2|null"), rows("select PhaseNo,UserID,ForkNo from FLOW_TASK where ObjectNo=? and EndTime is null", o));
		assertEquals(List.of(), rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0060'", o));
		submit(f, o, "0020", "0040|u3 Cy,0050|u4 Di", "并行提交(甲,乙)");
		submit(f, o, "0040", "u5 Ed", "同意");
		submit(f, o, "0050", "u5 Ed", "同意");
		submit(f, o, "0060", "u6 Flo,u7 Gus", "上会");
		JBOTransaction tx = JBOFactory.createJBOTransaction();
		// The meeting task is sent straight to branch phase 0040 for u9, outside any fork, so the
		// new task has no ForkNo or AllForkNo.
		new FlowService().returnTaskAndSetUser(task(o, "0070"), "0040", "", "u9", tx);
		tx.commit();
		assertEquals(List.of("0040|u9|null|null"), rows("select PhaseNo,UserID,ForkNo,AllForkNo from FLOW_TASK where ObjectNo=? and EndTime is null", o));
		submit(f, o, "0040", "u5 Ed", "同意");
		// Without fork numbers the branch reaches 0060 as an ordinary task with a null ForkState,
		// not a waiting join.
		assertEquals(List.of("0060|u5|null"), rows("select PhaseNo,UserID,ForkState from FLOW_TASK where ObjectNo=? and EndTime is null", o));
		assertEquals("0060", phase(o));
	}

	@Test
	void takeBackIsRefusedOnceTheFlowHasEnded() throws Exception {
		String f = flow(), o = toMeeting(f);
		submit(f, o, "0070", "u8 Hal,u9 Ivy", "通过");
		FlowAction fa = user(f, o, null, "u9");
		fa.setPhaseNo("0080");
		// u9 fetches the pool row and submits it to 1000, which ends the flow.
		submitTask(f, o, page(fa, FlowAction::fetchTask), "system", "完成");
		// takeBack after the end answers with a message instead of throwing, and the object stays
		// at 1000.
		assertEquals("后续任务已处理", page(fa, FlowAction::takeBack));
		assertEquals(List.of("1000"), rows("select PhaseNo from FLOW_OBJECT where ObjectNo=?", o));
	}
}
