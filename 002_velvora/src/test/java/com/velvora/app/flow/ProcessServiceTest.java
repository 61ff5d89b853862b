/*
 * Drives the process service and the two business action classes through whole flows, checking
 * each result both in the returned objects and in the FLOW_TASK and FLOW_OBJECT rows read back
 * afterwards. Most tests start an instance, move it on with submit calls, and then assert the open
 * tasks (rows whose EndTime is null) and the current phase. An action object holds its definition,
 * instance, task, activity and user in setters, and its getters work from that state. Each getter
 * therefore needs its setters called first, and setting a new task or activity ID changes what
 * later getters return. The last test checks that the service commits only a transaction it opened
 * itself.
 */
package com.velvora.app.flow;

import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.awe.util.Transaction;
import com.velvora.biz.process.ProcessService;
import com.velvora.biz.process.action.BusinessActivityActionX;
import com.velvora.biz.process.action.BusinessTaskActionX;
import com.velvora.biz.process.data.ProcessObject;
import com.velvora.biz.process.impl.ALSProcessService;
import com.velvora.biz.process.impl.ALSProcessServiceX;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The process service through its factory and the two business action classes, as a page calls them. */
class ProcessServiceTest extends FlowTestBase {

	/**
	 * Builds an activity action for one task as a page would, always for user u1; the choice
	 * becomes the process action and the handler list is passed as the process opinion.
	 */
	static BusinessActivityActionX activity(String f, String o, String t, String choice, String handlers) throws Exception {
		BusinessActivityActionX a = new BusinessActivityActionX();
		a.setProcessDefID(f);
		a.setProcessInstID(inst(o));
		a.setProcessTaskID(t);
		a.setUserID("u1");
		a.setProcessAction(choice);
		a.setProcessOpinion(handlers);
		return a;
	}

	@Test
	void startProcessInstDescribesTheStartPhase() throws Exception {
		String f = flow();
		// The relative data pairs an object type with an object number. The first result describes
		// the start phase: the definition name is 审批流程 followed by the definition ID, with
		// activity 0010 (申请), milestone 1020 and the starter u1.
		ProcessObject po = host(s -> ps(s).startProcessInst(f, "u1", "CreditApply,B0")).get(0);
		assertEquals(f + "|审批流程" + f + "|0010|申请|1020|u1", String.join("|", po.getProcessDefID(), po.getProcessDefName(),
				po.getActivityID(), po.getActivityName(), po.getMilestone(), po.getUserID()));
		// With empty relative data the start fails, and the message names RelativeData.
		assertTrue(assertThrows(Exception.class, () -> host(s -> ps(s).startProcessInst(f, "u1", ""))).getMessage().contains("RelativeData"));
	}

	@Test
	void choicesUnfinishedTaskAndCommitOfAnInstance() throws Exception {
		// o is the object started under f, t is its open task at phase 0010, and i is its instance
		// ID.
		String f = flow(), o = start(f), t = task(o, "0010"), i = inst(o);
		BusinessTaskActionX a = new BusinessTaskActionX();
		a.setProcessInstID(i);
		a.setProcessDefID(f);
		a.setActivityID("0010");
		a.setUserID("u1");
		assertEquals(t, a.getUnfinishedPETaskID());
		// The overloads with and without relative data agree: the only choice at 0010 is 提交,
		// mapped to itself.
		assertEquals(Map.of("提交", "提交"), host(s -> a.getTaskActions(f, t, "u1", s)));
		assertEquals(Map.of("提交", "提交"), host(s -> a.getTaskActions(f, t, "u1", "CreditApply," + o, s)));
		assertEquals(List.of(), host(s -> ps(s).commitProcessInst(f, i, t, "提交", "u2 Bob", "")));
		assertEquals("", a.getUnfinishedPETaskID());
		assertEquals(List.of("0020|u2|" + i + "|0"), rows("select PhaseNo,UserID,ProcessInstNo,TaskState from FLOW_TASK where ObjectNo=? and EndTime is null", o));
	}

	@Test
	void participantsRolesAndNextActivityOfAChoice() throws Exception {
		String f = poolFlow(), o = start(f), t = task(o, "0010");
		// In the pool flow, the handler list holds one user entry carrying role text and one role
		// entry, @R2.
		BusinessActivityActionX a = activity(f, o, t, "提交", "u2 Bob R1 审查员,@R2");
		// The participant list from the engine is the handler list split at commas, with each
		// entry unchanged.
		assertArrayEquals(new String[]{"u2 Bob R1 审查员", "@R2"}, host(s -> a.getTaskParticipantsFromPE(f, "提交", t, "u1", s)));
		assertArrayEquals(new String[]{"u2 Bob R1 审查员", "@R2"}, host(s -> a.getTaskParticipants(f, "提交", t, "u1", s)), "an entry without a user row stays as given");
		// The no-argument getter returns only u2, with organisation O1 and its name in place of
		// the role text; the @R2 entry does not appear.
		assertEquals("[\"u2 Bob O1 总行\"]", host(a::getTaskParticipants));
		// Gathers R1 from the user entry and R2 from the @ entry, in that order.
		assertEquals("R1,R2", a.getNextTaskRole());
		// The label ends with a semicolon after the phase name, and the info getter on the next
		// line gives the same string.
		assertEquals("下一阶段: 审查池;", host(a::getNextActivityName));
		assertEquals("下一阶段: 审查池;", host(a::getNextActivityInfo));
		assertEquals("Task", host(a::getNextState));
	}

	@Test
	void nextStateNamesTheKindOfTheNextPhase() throws Exception {
		String f = flow(), o = toJoin(f), i = inst(o);
		// t20 is the first task row at phase 0020 of an instance already driven to the join.
		String t20 = rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0020'", o).get(0);
		// The next state names the kind of the target phase: the parallel choice leads to a fork,
		// the veto to the end, and 上会 from the join task at 0060 to a countersign.
		assertEquals("Fork", host(s -> ps(s).getNextState(f, i, t20, "并行提交(甲,乙)", "")));
		assertEquals("End", host(s -> ps(s).getNextState(f, i, t20, "否决", "")));
		assertEquals("CounterSign", host(activity(f, o, task(o, "0060"), "上会", "u6 Flo,u7 Gus")::getNextState));
	}

	@Test
	void previousActivityForkPropertyAndCurrentPhases() throws Exception {
		String f = flow(), o = toJoin(f);
		// The action points at the 0020 task, whose only predecessor is 0010.
		BusinessActivityActionX a = activity(f, o, rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0020'", o).get(0), "", "");
		assertEquals("0010", a.getPreActivityID());
		a.setProcessTaskID(task(o, "0060"));
		assertThrows(Exception.class, a::getPreActivityID, "a join has several previous phases");
		a.setProcessTaskID(rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0010'", o).get(0));
		// The start task has no predecessor, so the result is null rather than an exception.
		assertNull(a.getPreActivityID());
		// The fork flag and the current state follow the activity ID set just before: 0020 gives
		// TRUE, 0040 gives FALSE and Task, and CounterSign1 reports CounterSign.
		a.setActivityID("0020");
		assertEquals("TRUE", a.isFork());
		// The property name picks which phase column to return; PhaseName for 0020 is 审查.
		a.setProperty("PhaseName");
		assertEquals("审查", a.getPhaseProperty());
		a.setActivityID("0040");
		assertEquals("FALSE", a.isFork());
		assertEquals("Task", a.getCurrentState());
		a.setActivityID("CounterSign1");
		assertEquals("CounterSign", a.getCurrentState());

		String b = start(f);
		submit(f, b, "0010", "u2 Bob", "提交");
		// Handler entries in phase|user form split the instance into open tasks at 0040 and 0050.
		submit(f, b, "0020", "0040|u3 Cy,0050|u4 Di", "并行提交(甲,乙)");
		a.setBizProcessObjectID(inst(b));
		a.setActivityID("0050");
		// Gives SUCCESS for 0050, which instance b has reached, and FAILURE for 0020, which it has
		// passed.
		assertEquals("SUCCESS", a.checkActivityID());
		a.setActivityID("0020");
		assertEquals("FAILURE", a.checkActivityID());
	}

	@Test
	void poolTaskCandidatesAndRestoreOfAnEndedInstance() throws Exception {
		String f = poolFlow(), o = start(f), i = inst(o);
		submit(f, o, "0010", "u2 Bob R1 审查员,@R2", "提交");
		// Takes u2's task at the pooled phase 0020.
		String t = rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0020' and UserID='u2'", o).get(0);
		BusinessActivityActionX a = activity(f, o, t, "", "");
		a.setBizProcessTaskID(t);
		// Gives TRUE for the pooled 0020 task and FALSE for the 0010 task, as upper-case strings,
		// not booleans.
		assertEquals("TRUE", a.isTaskPool());
		// Each pool candidate comes back as its own bracketed array, and the arrays are joined by
		// a comma.
		assertEquals("[\"u2 Bob O1 总行\"],[\"u3 Cy O1 总行\"]", host(a::getCurTaskParticipants));
		a.setBizProcessTaskID(rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='0010'", o).get(0));
		assertEquals("FALSE", a.isTaskPool());

		// Completing t with 完成 as system ends the instance, and phase 1000 then holds its end
		// task.
		submitTask(f, o, t, "system", "完成");
		BusinessTaskActionX b = new BusinessTaskActionX();
		b.setProcessDefID(f);
		b.setProcessInstID(i);
		b.setBizProcessTaskID(rows("select SerialNo from FLOW_TASK where ObjectNo=? and PhaseNo='1000'", o).get(0));
		// Unlike isTaskPool, this returns lower-case "true".
		assertEquals("true", b.isFinishedFlow());
		assertEquals("SUCCESS", b.restoreEndTask());
		assertEquals(List.of(t + "|0"), rows("select SerialNo,TaskState from FLOW_TASK where ObjectNo=? and EndTime is null", o));
		assertEquals(List.of("0020"), rows("select PhaseNo from FLOW_OBJECT where ObjectNo=?", o));
		assertThrows(Exception.class, b::restoreEndTask, "the instance has not ended");
	}

	@Test
	void deleteProcessInstRemovesTheObjectAndItsTasks() throws Exception {
		String f = flow(), o = start(f);
		submit(f, o, "0010", "u2 Bob", "提交");
		// Deleting by instance ID removes every row of the object in both tables, as the two zero
		// counts confirm.
		assertEquals("SUCCESS", host(s -> ps(s).deleteProcessInst(inst(o))));
		assertEquals(List.of("0"), rows("select count(*) from FLOW_TASK where ObjectNo=?", o));
		assertEquals(List.of("0"), rows("select count(*) from FLOW_OBJECT where ObjectNo=?", o));
	}

	/**
	 * Puts the task ID, activity ID, activity name, user and instance of the first result into one
	 * string, so a withdrawal or takeback result can be compared in one assertion.
	 */
	static String describe(List<ProcessObject> l) {
		ProcessObject po = l.get(0);
		return String.join("|", po.getTaskID(), po.getActivityID(), po.getActivityName(), po.getUserID(), po.getProcessInstID());
	}

	@Test
	void withdrawReopensTheStartersTaskAndTakebackReturnsToThePredecessor() throws Exception {
		String f = flow(), o = start(f), i = inst(o);
		submit(f, o, "0010", "u2 Bob", "提交");
		BusinessTaskActionX starter = new BusinessTaskActionX();
		starter.setProcessDefID(f);
		starter.setBizProcessObjectID(i);
		starter.setUserID("u1");
		// For the starter, the withdraw task is t, the starter's own 0010 task, which has just
		// been submitted.
		String t = starter.getWithdrawTaskID();
		// Withdrawing reopens t as the only open task, and the starter's unfinished task is then t
		// again.
		assertEquals(t + "|0010|申请|u1|" + i, describe(host(s -> ps(s).withdraw(f, i, t, "", "", "", "u1"))));
		assertEquals(List.of(t + "|0"), rows("select SerialNo,TaskState from FLOW_TASK where ObjectNo=? and EndTime is null", o));
		assertEquals(t, starter.getUnfinishedBusinessTaskID());

		submit(f, o, "0010", "u2 Bob", "提交");
		String t20 = task(o, "0020");
		// The 0020 handler u2 sends the flow back to its predecessor: the same task t reopens, and
		// FLOW_OBJECT returns to 0010.
		assertEquals(t + "|0010|申请|u1|" + i, describe(host(s -> ps(s).takeback(f, i, t20, "", "", "", "u2"))));
		assertEquals(List.of(t), rows("select SerialNo from FLOW_TASK where ObjectNo=? and EndTime is null", o));
		assertEquals(List.of("0010"), rows("select PhaseNo from FLOW_OBJECT where ObjectNo=?", o));
	}

	@Test
	void withdrawIsRefusedOnceTheNextHandlerSignedAndLeavesTheFlow() throws Exception {
		String f = flow(), o = start(f), i = inst(o);
		// submit returns the task just submitted, here the 0010 task.
		String t = submit(f, o, "0010", "u2 Bob", "提交");
		sign(task(o, "0020"));
		// Once the 0020 handler has signed, the withdrawal is refused with a message containing
		// 收回流程出错.
		Exception e = assertThrows(Exception.class, () -> host(s -> ps(s).withdraw(f, i, t, "", "", "", "u1")));
		assertTrue(e.getMessage().contains("收回流程出错"), e.getMessage());
		assertThrows(Exception.class, () -> host(s -> ps(s).takeback(f, i, task(o, "0020"), "", "", "", "u3")), "only the handler sends back");
		ALSProcessService als = new ALSProcessService();
		// ALSProcessService needs setSqlca before use, and it refuses the same takeback by u3, who
		// is not the handler.
		assertThrows(Exception.class, () -> host(s -> { als.setSqlca(s); return als.takeback(f, i, task(o, "0020"), "", "", "", "u3"); }), "in either service");
		// After the three refusals the flow is still open only at 0020.
		assertEquals(List.of("0020"), rows("select PhaseNo from FLOW_TASK where ObjectNo=? and EndTime is null", o));
	}

	@Test
	void theServiceCommitsOnlyATransactionItOpened() throws Exception {
		String f = flow(), o = start(f), i = inst(o);
		String t = submit(f, o, "0010", "u2 Bob", "提交");
		JBOTransaction page = JBOFactory.createJBOTransaction();
		host(s -> {
			ProcessService ps = ps(s);
			ps.set("LocalTransaction", page);
			return ps.withdraw(f, i, t, "", "", "", "u1");
		});
		page.rollback();
		assertEquals(List.of("0020"), rows("select PhaseNo from FLOW_TASK where ObjectNo=? and EndTime is null", o), "the page rolled its transaction back");

		BusinessTaskActionX a = new BusinessTaskActionX();
		a.setProcessDefID(f);
		a.setProcessTaskID(t);
		// With only the definition and task set, restoreTask commits its own change and brings the
		// flow back to 0010.
		assertEquals("SUCCESS", a.restoreTask());
		assertEquals(List.of("0010"), rows("select PhaseNo from FLOW_TASK where ObjectNo=? and EndTime is null", o), "restoreTask committed its own");
		assertThrows(Exception.class, a::restoreTask, "an open task has nothing to restore");

		// Resubmits so that the flow is at 0020 again for the failing-commit case.
		submitTask(f, o, t, "u2 Bob", "提交");
		JBOTransaction own = JBOFactory.createJBOTransaction();
		// Passes joins through to a real transaction; commit rolls that transaction back and then
		// throws, so nothing is written and the failure shows.
		JBOTransaction failing = new JBOTransaction() {
			public void join(BizObjectManager m) throws JBOException { own.join(m); }
			public void join(Transaction sqlca) throws JBOException { own.join(sqlca); }
			public void commit() throws JBOException { own.rollback(); throw new JBOException("commit failed"); }
			public void rollback() throws JBOException { own.rollback(); }
		};
		assertThrows(Exception.class, () -> host(s -> {
			ALSProcessServiceX ps = (ALSProcessServiceX) ps(s);
			// Marked as a new transaction, it is committed by the service itself; the commit
			// throws, withdraw must throw too, and the flow stays at 0020.
			ps.setTx(failing);
			ps.setNewTX(true);
			return ps.withdraw(f, i, t, "", "", "", "u1");
		}), "a failed commit of its own transaction is not a withdrawal");
		assertEquals(List.of("0020"), rows("select PhaseNo from FLOW_TASK where ObjectNo=? and EndTime is null", o));
	}
}
