/*
 * Runs one flow built with designed() through direct submits and FlowAction queries, from phase
 * 0010 to end phase 1000. Between submits it checks what FlowAction reports at each kind of node:
 * next phase, parallel branches, join, meeting and pool. The final assertions compare the object's
 * phase and every task row, ordered by phase and user.
 */
package com.velvora.app.flow;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A flow drawn in the designer (0010 → 0020 → fork 0040/0050 → join 0060 → meeting 0070 → pool 0080 → 1000) run through FlowAction. */
class DesignedFlowTest extends FlowTestBase {

	@Test
	void aDesignedFlowRunsFromInitFlowToItsEnd() throws Exception {
		// Each task names its outgoing link, and each link names its targets; g1 splits into two
		// branches, g2 joins them, and c10 leads to e1.
		String f = designed(task("n10", "0010", "申请", "UserTask", "c1"), link("c1", "SequenceFlow", "n20"),
				task("n20", "0020", "审查", "UserTask", "c2"), link("c2", "SequenceFlow", "g1"), link("g1", "ParallelGateway", "c3", "c4"),
				link("c3", "SequenceFlow", "n40"), link("c4", "SequenceFlow", "n50"),
				task("n40", "0040", "甲", "UserTask", "c5"), task("n50", "0050", "乙", "UserTask", "c6"),
				link("c5", "SequenceFlow", "g2"), link("c6", "SequenceFlow", "g2"), link("g2", "ParallelGateway", "c7"), link("c7", "SequenceFlow", "n60"),
				task("n60", "0060", "汇合", "UserTask", "c8"), link("c8", "SequenceFlow", "n70"),
				task("n70", "0070", "会议", "UserTask", "c9"), link("c9", "SequenceFlow", "n80"),
				task("n80", "0080", "池", "UserTask", "c10"), link("c10", "SequenceFlow", "e1"));
		String o = start(f);
		FlowAction fa = fa(f, o, task(o, "0010"));
		// The next phases come back as JSON mapping each phase to its users.
		assertEquals("{\"0020\":[\"system\"]}", page(fa, FlowAction::genPhaseAction));
		submit(f, o, "0010", "u2", "审查");
		fa.setTaskNo(task(o, "0020"));
		fa.setPhaseOpinion("并行提交(甲,乙)");
		assertEquals("下一阶段: 甲;乙;", page(fa, FlowAction::getNextPhaseInfo));
		// Each "phase|user" pair gives one branch its own user.
		submit(f, o, "0020", "0040|u3,0050|u4", "并行提交(甲,乙)");
		submit(f, o, "0040", "u5", "汇合");
		fa.setTaskNo(task(o, "0050"));
		fa.setPhaseOpinion("汇合");
		// After 0040 went to u5, the 0050 task is a join node and getJoinUser returns that same
		// u5.
		assertEquals("1", page(fa, FlowAction::isJoinNode));
		assertEquals("u5", page(fa, FlowAction::getJoinUser));
		submit(f, o, "0050", "u5", "汇合");
		submit(f, o, "0060", "u6,u7", "会议");
		fa.setPhaseNo("0070");
		assertEquals("yes", page(fa, FlowAction::isMeeting));
		submit(f, o, "0070", "u8,u9", "池");
		fa.setPhaseNo("0080");
		fa.setUserID("u9");
		assertEquals("yes", page(fa, FlowAction::isPoolSubmit));
		// fetchTask, called as u9 in the pool phase, returns the task serial that is then
		// submitted to the end.
		submitTask(f, o, page(fa, FlowAction::fetchTask), "system", "结束");
		assertEquals(List.of("1000"), rows("select PhaseNo from FLOW_OBJECT where ObjectNo=?", o));
		// Meeting phase 0070 and pool phase 0080 each hold a row for both of their users.
		assertEquals(List.of("0010|u1", "0020|u2", "0040|u3", "0050|u4", "0060|u5", "0070|u6", "0070|u7", "0080|u8", "0080|u9", "1000|system"),
				rows("select PhaseNo,UserID from FLOW_TASK where ObjectNo=? order by PhaseNo,UserID", o));
	}
}
