/*
 * Checks the engine rules underneath FlowAction. It covers the row states each node type gives the
 * tasks it creates, how a fork numbers its branches and a join waits for them, how pool rows are
 * fetched, how meeting votes close, how FlowPhase evaluates its script language, and the error
 * codes for unknown tasks and phases. Most tests walk flow() objects through FlowTestBase, and the
 * script tests build a lone FlowPhase on a fresh transaction and feed it a case-insensitive map of
 * constants.
 */
package com.velvora.app.flow;

import com.velvora.are.jbo.JBOFactory;
import com.velvora.biz.workflow.FlowException;
import com.velvora.biz.workflow.FlowPhase;
import com.velvora.biz.workflow.FlowService;
import com.velvora.biz.workflow.FlowTask;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

/** The engine's rules under the jobs: node types on entering, fork and join, pools, meetings, scripts, errors. */
class FlowEngineTest extends FlowTestBase {

	@Test
	void forkGivesEachBranchItsForkNoAndTheJoinWaitsForEveryBranch() throws Exception {
		String f = flow(), o = start(f);
		submit(f, o, "0010", "u2 Bob", "提交");
		String fork = submit(f, o, "0020", "0040|u3 Cy,0050|u4 Di", "并行提交(甲,乙)");
		// Branch tasks get ForkNo fork-1 and fork-2 in action order, and both carry the full list
		// as AllForkNo.
		assertEquals(List.of("0040|u3|" + fork + "-1|" + fork + "-1," + fork + "-2", "0050|u4|" + fork + "-2|" + fork + "-1," + fork + "-2"),
				rows("select PhaseNo,UserID,ForkNo,AllForkNo from FLOW_TASK where RelativeSerialNo=? order by PhaseNo", fork));
		// While both branches are open, FLOW_OBJECT.PhaseNo holds both phases joined by a comma.
		assertEquals(List.of("0040,0050"), rows("select PhaseNo from FLOW_OBJECT where ObjectNo=?", o));
		submit(f, o, "0050", "u5 Ed", "同意");
		// The first branch to arrive creates the join row in WAIT, with * before the user ID and
		// the arriving branch's ForkNo.
		assertEquals(List.of("*u5|WAIT|" + fork + "-2"), rows("select UserID,ForkState,ForkNo from FLOW_TASK where ObjectNo=? and PhaseNo='0060'", o));
		assertEquals(List.of("0040"), rows("select PhaseNo from FLOW_OBJECT where ObjectNo=?", o));
		submit(f, o, "0040", "u5 Ed", "同意");
		// When the last branch arrives, the join row becomes a plain open task: the * is gone,
		// UserName is filled, ForkState is JOIN and ForkNo is cleared.
		assertEquals(List.of("u5|Ed|JOIN|null|null"), rows("select UserID,UserName,ForkState,ForkNo,EndTime from FLOW_TASK where ObjectNo=? and PhaseNo='0060'", o));
		assertEquals(List.of("0060"), rows("select PhaseNo from FLOW_OBJECT where ObjectNo=?", o));
	}

	@Test
	void nodeTypesGiveTheirStatesOnEntering() throws Exception {
		String f = flow(), o = toMeeting(f);
		// A MEETING phase gives each chosen user a row in state MEETING.
		assertEquals(List.of("u6|MEETING", "u7|MEETING"), rows("select UserID,FlowState from FLOW_TASK where ObjectNo=? and PhaseNo='0070' order by UserID", o));
		// u8 is an active member of role R8 and u7 an inactive one, so an @R8 entry should reach
		// only u8.
		sql("merge into USER_ROLE(UserID,RoleID,Status) key(UserID,RoleID) values('u8','R8','1'),('u7','R8','0')");
		sql("update FLOW_MODEL set InitScript='{\"@R8\",\"u9\"}' where FlowNo=? and PhaseNo='0080'", f);
		// With an empty action, the 0080 InitScript @R8 plus u9 decides the pool rows: u8 through
		// the role, and u9 by name.
		String meeting = submit(f, o, "0070", "", "通过");
		assertEquals(List.of("u8|INPOOL", "u9|INPOOL"), rows("select UserID,FlowState from FLOW_TASK where RelativeSerialNo=? order by UserID", meeting));
		// getPoolCount counts the pool rows of the phase held by the given user.
		assertEquals(1, new FlowService().getPoolCount(f, "0080", "u8"), "the role member's own pool row");
		// Submitting one vote ends both meeting rows.
		assertEquals(List.of("2"), rows("select count(1) from FLOW_TASK where ObjectNo=? and PhaseNo='0070' and EndTime is not null", o));
		String pool = submitTask(f, o, rows("select SerialNo from FLOW_TASK where RelativeSerialNo=? and UserID='u9'", meeting).get(0), "", "完成");
		// Submitting a pool row to the END phase 1000 leaves an ended task for system at 1000 with
		// a null FlowState.
		assertEquals(List.of("system|null|1000"), rows("select UserID,FlowState,PhaseNo from FLOW_TASK where RelativeSerialNo=? and EndTime is not null", pool));
		assertEquals(List.of(), rows("select SerialNo from FLOW_TASK where ObjectNo=? and EndTime is null", o));
	}

	@Test
	void pool2IsOneRowFetchedByRoleAndMultiGivesARowPerUser() throws Exception {
		String f = flow(), o = start(f);
		// As POOL2 with a role-only InitScript, the phase creates a single row with no user.
		sql("update FLOW_MODEL set NodeType='POOL2', InitScript='{\"@R2\"}' where FlowNo=? and PhaseNo='0020'", f);
		String first = submit(f, o, "0010", "", "提交");
		assertEquals(List.of("null|POOL2"), rows("select UserID,FlowState from FLOW_TASK where RelativeSerialNo=?", first));
		// Adding u3 to R2 lets u3 fetch that row.
		sql("merge into USER_ROLE(UserID,RoleID,Status) key(UserID,RoleID) values('u3','R2','1')");
		FlowAction fa = fa(f, o, null);
		fa.setPhaseNo("0020");
		fa.setUserID("u3");
		String taken = page(fa, FlowAction::fetchTask);
		// The fetched POOL2 row gets u3 and keeps state POOL2.
		assertEquals(List.of("u3|POOL2"), rows("select UserID,FlowState from FLOW_TASK where SerialNo=?", taken));
		sql("update FLOW_MODEL set NodeType='MULTI' where FlowNo=? and PhaseNo='0040'", f);
		submitTask(f, o, taken, "0040|u3,0040|u5,0050|u4", "并行提交(甲,乙)");
		// The MULTI phase 0040 gives one MULTI row per listed user, while the TASK phase 0050
		// leaves FlowState null.
		assertEquals(List.of("0040|u3|MULTI", "0040|u5|MULTI", "0050|u4|null"), rows("select PhaseNo,UserID,FlowState from FLOW_TASK where RelativeSerialNo=? order by PhaseNo,UserID", taken));
	}

	@Test
	void scriptsIfComparisonsArraysPlusAndToStringArray() throws Exception {
		String f = flow();
		// In order these are the init, choice, action and post scripts: array concatenation with
		// +, string concatenation with a constant, toStringArray, and nested IF.
		phase(f, "0100", "脚本", "TASK", "{\"a\",\"b\"}+{#UserID}+\"c\"", "\"#UserID-\"+#PhaseNo",
				"toStringArray(#PhaseAction,\",\",\" \",2)", "IF(#Amount>=100,\"big\",IF(#Amount<>50,\"mid\",\"fifty\"))", null);
		FlowPhase p = new FlowPhase(f, "0100", JBOFactory.createJBOTransaction());
		// Constant names are matched without regard to case, so the scripts' #UserID finds
		// "UserID" whatever its case.
		Map<String, String> c = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		c.put("UserID", "u1");
		c.put("PhaseNo", "0100");
		c.put("PhaseAction", "u1 Ann,u2 Bob");
		assertArrayEquals(new String[]{"a", "b", "u1", "c"}, p.executeScriptArray("InitScript", c));
		assertEquals("u1-0100", p.executeScript("ChoiceScript", c));
		// toStringArray splits on commas, then splits each part on spaces and keeps piece 2, so
		// "u1 Ann,u2 Bob" gives Ann and Bob.
		assertArrayEquals(new String[]{"Ann", "Bob"}, (String[]) p.executeScript("ActionScript", c));
		// Taking each amount in turn: 150 and 100 pass >=100, 70 passes <>50 in the inner IF, and
		// 50 falls to its else.
		for (String[] amount : new String[][]{{"150", "big"}, {"100", "big"}, {"70", "mid"}, {"50", "fifty"}}) {
			c.put("Amount", amount[0]);
			assertEquals(amount[1], p.executeScript("PostScript", c));
		}
		// PreScript was left unset for this phase and evaluates to an empty string.
		assertEquals("", p.executeScript("PreScript", c));
	}

	@Test
	void scriptsReadContextAttributes() throws Exception {
		String f = flow();
		// ${user.BelongOrg} reads an attribute of the context object named user.
		phase(f, "0100", "脚本", "TASK", null, null, null, "IF(${user.BelongOrg}=\"O1\",\"inside\",\"outside\")", null);
		// The context declares user as a BizObject loaded from USER_INFO by the current #UserID.
		sql("update FLOW_MODEL set FlowPhaseContext=? where FlowNo=? and PhaseNo='0100'",
				"[{\"Name\":\"user\",\"Type\":\"BizObject\",\"MainClass\":\"jbo.sys.USER_INFO\",\"Query\":\"UserID=#UserID\"}]", f);
		FlowPhase p = new FlowPhase(f, "0100", JBOFactory.createJBOTransaction());
		Map<String, String> c = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		c.put("UserID", "u1");
		assertEquals("inside", p.executeScript("PostScript", c));
		// A UserID with no USER_INFO row makes the comparison false, giving "outside" rather than
		// an error.
		c.put("UserID", "nobody");
		assertEquals("outside", p.executeScript("PostScript", c));
	}

	@Test
	void supplyPhaseCallsTheShippedClassMethods() throws Exception {
		String f = flow(), o = start(f);
		submit(f, o, "0010", "u2 Bob", "提交");
		String review = task(o, "0020");
		// A SUPPLY task at 3000 is inserted by hand, naming the review task as its predecessor.
		sql("insert into FLOW_TASK(SerialNo,ObjectType,ObjectNo,FlowNo,PhaseNo,UserID,RelativeSerialNo,FlowState) values(?,'CreditApply',?,?,'3000','u1',?,'SUPPLY')",
				review + "S", o, f, review);
		FlowTask supply = ft(review + "S");
		// The 3000 ActionScript method finds u2, the handler of the predecessor task, and the
		// PostScript method gives that task's phase, 0020.
		assertArrayEquals(new String[]{"u2"}, supply.getActionList("补充完全"));
		assertEquals("0020", supply.getNextFlowPhase("u2", "补充完全")[0].PhaseNo);
		// The 3000 InitScript method locates u1, the handler of 0010 for this object.
		assertArrayEquals(new String[]{"u1"}, supply.RelativeFlowPhase.executeScriptArray("InitScript", supply.getConstantList()));
		assertArrayEquals(new String[]{"补充完全"}, supply.getChoiceList());
	}

	@Test
	void errorsForAnUnknownTaskAndAnUnknownPhase() throws Exception {
		String f = flow(), o = start(f);
		// Loading a FlowTask by an unknown serial throws a FlowException whose code ends in 4.
		FlowException task = assertThrows(FlowException.class, () -> ft("no-such-task"));
		assertTrue(task.getErrorCode().endsWith("4"), task.getErrorCode());
		// The PostScript now names 0099, which has no FLOW_MODEL row, so getNextPhaseInfo throws
		// with a code ending in 3.
		sql("update FLOW_MODEL set PostScript='\"0099\"' where FlowNo=? and PhaseNo='0010'", f);
		FlowAction fa = fa(f, o, task(o, "0010"));
		fa.setPhaseOpinion("提交");
		FlowException phase = assertThrows(FlowException.class, () -> page(fa, FlowAction::getNextPhaseInfo));
		assertTrue(phase.getErrorCode().endsWith("3"), phase.getErrorCode());
	}
}
