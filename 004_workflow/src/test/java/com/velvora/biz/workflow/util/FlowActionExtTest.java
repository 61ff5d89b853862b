/*
 * Drives FlowActionExt against the test database and the directory DIR, checking results as rows
 * read back. Actions that take a transaction run through run, each in one of its own that is
 * committed, so later checks see the writes. The tests cover catalog enabling, uploaded model
 * files, assist relations, delegation and its reversal, and FLOW_MODEL rows generated in three
 * save modes.
 */
package com.velvora.biz.workflow.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;

class FlowActionExtTest extends FlowTestBase {
	/**
	 * Smallest model used for uploads: task 0010 joined by flow c1 to end phase 1000.
	 */
	static final String SMALL = file("UP01", task("0010", "申请", 100, "c1"), flow("c1", "s1000"), end("1000", "EndNoneEvent", "结束"));

	static void write(String name, String text) throws Exception {
		Files.write(new File(DIR, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Lets actions that take the transaction, such as FlowActionExt::enableFlowCatalog, be passed
	 * as method references.
	 */
	interface Job {
		String run(FlowActionExt ext, JBOTransaction tx) throws Exception;
	}

	/** Runs one job in a transaction of its own, as the host does, and commits it. */
	static String run(FlowActionExt ext, Job job) throws Exception {
		JBOTransaction tx = JBOFactory.createJBOTransaction();
		String result = job.run(ext, tx);
		tx.commit();
		return result;
	}

	@Test
	void enableAndDisable() throws Exception {
		// IsInUse 2 marks the flow as off; enabling sets it to 1, and a second enable answers
		// error.
		sql("insert into FLOW_CATALOG(FlowNo,FlowName,BaseFlowNo,Version,IsInUse) values ('F1','One','F1','1','2')");
		assertEquals("[{\"flowNo\":\"F1\",\"flowName\":\"One\",\"baseFlowNo\":\"F1\",\"version\":\"1\",\"isInUse\":\"2\"}]", FlowEditAction.getAllFlows());
		FlowActionExt ext = new FlowActionExt();
		ext.setFlowNo("F1");
		assertEquals("success", run(ext, FlowActionExt::enableFlowCatalog));
		assertEquals("error", run(ext, FlowActionExt::enableFlowCatalog));
		assertEquals(List.of("1"), rows("jbo.sys.FLOW_CATALOG", "F1", "isInUse"));
		assertEquals("success", run(ext, FlowActionExt::disableFlowCatalog));
		ext.setFlowNo("F9");
		assertEquals("error", run(ext, FlowActionExt::disableFlowCatalog));
	}

	@Test
	void uploadedModelIsComparedCoveredOrDeleted() throws Exception {
		FlowActionExt ext = new FlowActionExt();
		ext.setFlowName("up");
		write("up.temp", SMALL);
		// Before UP01 has been covered, this answers NO; after covering, a changed upload answers
		// YES and text that is not JSON answers ERROR.
		assertEquals("NO", ext.compareFile());
		assertEquals("SUCCESS", run(ext, FlowActionExt::coverTheFile));
		// The postscript of 0010 is the quoted next phase, and the end phase has none. The catalog
		// entry is named Demo rather than the upload name, and starts at IsInUse 2.
		assertEquals(List.of("0010|\"1000\"", "1000|null"), rows("jbo.sys.FLOW_MODEL", "UP01", "phaseNo", "postScript"));
		assertEquals(List.of("Demo|2"), rows("jbo.sys.FLOW_CATALOG", "UP01", "flowName", "isInUse"));
		ext.setFlowNo("UP01");
		assertEquals("Y", ext.isFlowJsonExists());
		assertFalse(new File(DIR, "up.temp").exists());

		write("up.temp", SMALL.replace("申请", "申报"));
		assertEquals("YES", ext.compareFile());
		// With update set to yes, the second cover rewrites both the rows and UP01.json with the
		// renamed phase.
		ext.setUpdateModel("yes");
		assertEquals("SUCCESS", run(ext, FlowActionExt::coverTheFile));
		assertEquals(List.of("申报", "结束"), rows("jbo.sys.FLOW_MODEL", "UP01", "phaseName"));
		assertTrue(read(new File(DIR, "UP01.json")).contains("申报"));

		write("up.temp", "not json");
		assertEquals("ERROR", ext.compareFile());
		run(ext, (e, tx) -> {
			e.deleteFile(tx);
			return null;
		});
		assertFalse(new File(DIR, "up.temp").exists());
		ext.setFlowName("../escape");
		assertThrows(java.io.IOException.class, ext::compareFile);
	}

	@Test
	void taskAssistAndItsStatus() throws Exception {
		sql("insert into FLOW_TASK(SerialNo,ObjectType,ObjectNo,FlowNo,UserID) values ('T1','A','1','F1','u1')");
		FlowActionExt ext = new FlowActionExt();
		ext.setTaskNo("T1");
		ext.setUserID("u3");
		// Assist adds an ASSIST relation for u3 on T1 that carries the task's object number; the
		// status update then sets it to 0.
		assertEquals("success", run(ext, FlowActionExt::taskAssist));
		ext.setStatus("0");
		assertEquals("success", run(ext, FlowActionExt::updateFlowUserRelaStatus));
		assertEquals(List.of("T1|u3|ASSIST|0|1"), rows("jbo.sys.FLOW_USER_RELA", "F1", "taskID", "userID", "relaType", "status", "objectNo"));
		// Assisting the same user again adds no row and puts the status back to 1.
		assertEquals("success", run(ext, FlowActionExt::taskAssist));
		assertEquals(List.of("1"), rows("jbo.sys.FLOW_USER_RELA", "F1", "status"));
		ext.setTaskNo("T9");
		// An unknown task still answers success but adds nothing, as the total count of 1 shows.
		assertEquals("success", run(ext, FlowActionExt::taskAssist));
		assertEquals(1, JBOFactory.createBizObjectQuery("jbo.sys.FLOW_USER_RELA", "1=1").getTotalCount());
	}

	@Test
	void delegateAndDelegateBack() throws Exception {
		sql("insert into ORG_INFO(OrgID,OrgName) values ('10','Head'),('11','Branch')",
				"insert into USER_INFO(UserID,UserName,BelongOrg) values ('u1','Ann','10'),('u2','Bob','11')",
				"insert into FLOW_TASK(SerialNo,FlowNo,UserID,UserName,OrgID) values ('T1','F1','u1','Ann','10'),('T2','F1','*u1',null,null)",
				"insert into FLOW_TASK(SerialNo,FlowNo,UserID,FlowState) values ('T3','F1','u1','INPOOL')");
		FlowActionExt ext = new FlowActionExt();
		ext.setTaskNo("T1");
		ext.setUserID("u1");
		// Delegating to the task's own handler is refused with a message instead of success.
		assertEquals("选择的委托代理人与任务的处理人相同", run(ext, FlowActionExt::taskDelegate));
		ext.setUserID("u2");
		assertEquals("success", run(ext, FlowActionExt::taskDelegate));
		// Delegation moves u1 into owner and fills the user, name, organisation and organisation
		// name from USER_INFO and ORG_INFO; subList keeps only T1's row.
		assertEquals(List.of("u1|u2|Bob|11|Branch"), rows("jbo.sys.FLOW_TASK", "F1", "owner", "userID", "userName", "orgID", "orgName").subList(0, 1));
		assertEquals("没找到在途任务", run(ext, FlowActionExt::taskDelegate));
		assertEquals("success", run(ext, FlowActionExt::taskDelegateBack));
		// Delegating back clears owner and restores u1's details, so a second delegate-back is
		// refused.
		assertEquals(List.of("null|u1|Ann|10|Head"), rows("jbo.sys.FLOW_TASK", "F1", "owner", "userID", "userName", "orgID", "orgName").subList(0, 1));
		assertEquals("当前任务没有进行委托代理", run(ext, FlowActionExt::taskDelegateBack));
		// T2, whose handler starts with *, and T3, in the INPOOL state, are each refused with a
		// message of their own.
		ext.setTaskNo("T2");
		assertEquals("当前任务用于流程汇聚时的控制", run(ext, FlowActionExt::taskDelegate));
		ext.setTaskNo("T3");
		assertEquals("当前任务是任务池中的待认领任务", run(ext, FlowActionExt::taskDelegate));
		ext.setTaskNo("T9");
		assertEquals("没找到在途任务", run(ext, FlowActionExt::taskDelegateBack));
	}

	@Test
	void genFlowModelWithExclusiveAndParallelGateways() throws Exception {
		String both = file("P1", task("0010", "申请", 100, "c1"), flow("c1", "s0020"), task("0020", "审批", 200, "c2"), flow("c2", "x"),
				gate("x", "ExclusiveGateway", "c3", "c4"), flow("c3", "s0030"), flow("c4", "s8000"), end("8000", "EndCancelEvent", "否决"),
				task("0030", "分发", 300, "c5"), flow("c5", "p"), gate("p", "ParallelGateway", "c6", "c7"), flow("c6", "s0040"), flow("c7", "s0050"),
				task("0040", "甲", 400, "c8"), flow("c8", "j"), task("0050", "乙", 400, "c9"), flow("c9", "j"), gate("j", "ParallelGateway", "c10"),
				flow("c10", "s0060"), task("0060", "汇总", 500, "c11"), flow("c11", "s1000"), end("1000", "EndNoneEvent", "结束"));
		FlowActionExt ext = new FlowActionExt();
		ext.genFlowModel("P1", model(both), "Full");
		// Worked case: the exclusive gateway after 0020 turns its two targets into a choice list
		// and an IF on PhaseOpinion1 that picks 0030 for the first choice and 8000 otherwise. The
		// parallel gateway makes 0030 a FORK whose postscript joins 0040 and 0050 with ;, and the
		// closing gateway makes 0060 a JOIN.
		assertEquals(List.of("0010|START|{\"审批\"}|\"0020\"", "0020|TASK|{\"分发\",\"否决\"}|IF(#PhaseOpinion1=\"分发\",\"0030\",\"8000\")",
				"0030|FORK|{\"并行提交(甲,乙)\"}|\"0040;0050\"", "0040|TASK|{\"汇总\"}|\"0060\"", "0050|TASK|{\"汇总\"}|\"0060\"",
				"0060|JOIN|{\"结束\"}|\"1000\"", "1000|END|null|null", "8000|END|null|null"),
				rows("jbo.sys.FLOW_MODEL", "P1", "phaseNo", "nodeType", "choiceScript", "postScript"));
		// The end phase 8000, reached as EndCancelEvent, gets phase type 1050.
		assertEquals("1050", rows("jbo.sys.FLOW_MODEL", "P1", "phaseType").get(7));

		// Sets columns the designer model does not carry, to show which modes keep them.
		sql("update FLOW_MODEL set Attribute1='keep', SwimLane='L1' where FlowNo='P1' and PhaseNo='0020'");
		String small = file("P1", task("0010", "申请", 100, "c1"), flow("c1", "s0020"), task("0020", "复审", 250, "c2"), flow("c2", "s1000"),
				end("1000", "EndNoneEvent", "结束"), shape("s0070", "UserTask", "'name':'补充','nodetype':'None','phasetype':'1060'", 600));
		String[] columns = { "phaseNo", "phaseName", "phaseType", "postScript", "swimLane", "attribute1", "xCoordinate" };
		String old0020 = "0020|审批|1020|IF(#PhaseOpinion1=\"分发\",\"0030\",\"8000\")|L1|keep|";
		// OnlyNewNode deletes nothing and leaves 0020 untouched, while the new shape s0070 is
		// added under its resource id.
		ext.genFlowModel("P1", model(small), "OnlyNewNode");
		List<String> merged = rows("jbo.sys.FLOW_MODEL", "P1", columns);
		assertEquals(9, merged.size(), "no phase deleted");
		assertEquals(old0020 + "200", merged.get(1), "an existing phase kept as it was");
		assertEquals("s0070|补充|1060|null|null|null|600", merged.get(8), "a new phase, numbered by its resource id, with its phase type");
		// OnlyNamePosition changes only the name and x coordinate of 0020, keeping its type,
		// postscript, lane and attribute.
		ext.genFlowModel("P1", model(small), "OnlyNamePosition");
		assertEquals(old0020.replace("审批", "复审") + "250", rows("jbo.sys.FLOW_MODEL", "P1", columns).get(1), "only name and position saved");
		// A flow to the unknown target nowhere makes Full throw, and the rows stay as they were.
		assertThrows(StringIndexOutOfBoundsException.class,
				() -> ext.genFlowModel("P1", model(file("P1", task("0010", "申请", 100, "c1"), flow("c1", "nowhere"))), "Full"));
		assertEquals(9, rows("jbo.sys.FLOW_MODEL", "P1", "phaseNo").size(), "a failed save leaves the rows as they were");
	}
}
