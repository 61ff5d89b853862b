package com.velvora.biz.workflow.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.json.Json;

class FlowDesignerTest extends FlowTestBase {
	static final String DEMO = file("DEMO01", task("0010", "申请", 100, "c1"), flow("c1", "s0020"),
			shape("s0020", "UserTask", "'overrideid':'0020','name':'审批','nodetype':'TASK','flowbuttons':{'undoButtons':"
					+ "[{'name':'save','maker':'保存'},{'name':'submit','maker':'提交'}],'doneButtons':[{'name':'view','maker':'查看'}]}", 300, "c2"),
			flow("c2", "s0030"), task("0030", "复核", 400, "c3"), flow("c3", "g1"), gate("g1", "ExclusiveGateway", "c4", "c5"),
			flow("c4", "s1000"), flow("c5", "s0020"), end("1000", "EndNoneEvent", "结束"));
	static final String NEW_FLOW = "{\"flowNo\":\"DEMO01\",\"flowName\":\"Demo\",\"baseFlowNo\":\"DEMO01\",\"version\":\"3\",\"initPhase\":\"0010\",\"buttonSet\":\"BTN01\"}";

	@Test
	void createSaveRebuildCopyAndButtonsOfOwnModel() throws Exception {
		sql("insert into CODE_LIBRARY(CodeNo,ItemNo,ItemName,IsInUse,SortNo) values ('BTN01','view','查看','1','3'),"
				+ "('BTN01','save','保存','1','1'),('BTN01','submit','提交','1','2'),('BTN01','old','旧','2','0'),('BTN99','other','别','1','1')",
				"insert into CODE_LIBRARY(CodeNo,ItemNo,Attribute2,Attribute5) values ('ApplyType','A','DEMO02','BTN99'),('ApproveType','B','XF01,DEMO02','BTN01')");
		assertTrue(FlowEditAction.newFlowModel(NEW_FLOW).contains("\"status\":true"));
		assertTrue(FlowEditAction.newFlowModel(NEW_FLOW).contains("流程已经存在"));
		File json = new File(DIR, "DEMO01.json"), svg = new File(DIR, "DEMO01.svg");
		FlowEditAction.putModel("DEMO01", json, svg, DEMO, "<svg/>");
		assertEquals("<svg/>", read(svg));
		assertEquals("{\"status\":\"ok\"}", FlowEditAction.saveToFlowModel("DEMO01", json, "Full"));
		List<String> rows = rows("jbo.sys.FLOW_MODEL", "DEMO01", "phaseNo", "nodeType", "phaseType", "choiceScript", "postScript", "attribute1", "attribute2", "version");
		assertEquals(List.of("0010|START|1010|{\"审批\"}|\"0020\"|null|null|3", "0020|TASK|1020|{\"复核\"}|\"0030\"|save,submit|view|3",
				"0030|TASK|1020|{\"结束\",\"审批\"}|IF(#PhaseOpinion1=\"结束\",\"1000\",\"0020\")|null|null|3", "1000|END|1040|null|null|null|null|3"), rows);
		assertEquals(DEMO, FlowEditAction.getModel(json, "DEMO01"));

		assertTrue(json.delete());
		String rebuilt = FlowEditAction.getModel(json, "DEMO01");
		Json shapes = model(rebuilt).getJson("childShapes");
		assertEquals(8, shapes.size(), "4 phases and 4 edges");
		for (String edge : new String[] { "0010_DEMO01-0020", "0020_DEMO01-0030", "0030_DEMO01-1000", "0030_DEMO01-0020" })
			assertTrue(rebuilt.contains("\"DEMO01-" + edge + "\""), edge);
		for (int i = 0; i < shapes.size(); i++)
			if ("0020".equals(shapes.getJson(i).getJson("properties").getString("overrideid")))
				assertEquals(List.of("save", "submit"), each(shapes.getJson(i).getJson("properties").getJson("flowbuttons").getString("undoButtons"), "name"));

		FlowEditAction.putModel("DEMO01", json, svg, rebuilt, "<svg/>");
		FlowActionExt ext = new FlowActionExt();
		ext.setOldFlowNo("DEMO01");
		ext.setFlowNo("DEMO02");
		ext.setFlowName("Copy");
		ext.setVersion("1");
		ext.setBaseFlowNo("DEMO01");
		ext.setInitPhase("0010");
		JBOTransaction tx = JBOFactory.createJBOTransaction();
		assertEquals("success", ext.copyFlow(tx));
		tx.commit();
		assertEquals(rows, rows("jbo.sys.FLOW_MODEL", "DEMO02", "phaseNo", "nodeType", "phaseType", "choiceScript", "postScript", "attribute1", "attribute2", "version"));
		assertEquals(List.of("2"), rows("jbo.sys.FLOW_CATALOG", "DEMO02", "isInUse"));
		assertEquals("DEMO02", model(read(new File(DIR, "DEMO02.json"))).getJson("properties").getString("process_id"));

		assertEquals(List.of("save", "submit", "view"), each(FlowEditAction.getFlowButtons("DEMO02"), "name"));
		assertEquals("[]", FlowEditAction.getFlowButtons("DEMO01"));
		assertEquals("", FlowEditAction.getFlowButtons("NONE"));
	}

	@Test
	void deleteFlowRemovesRowsAndFiles() throws Exception {
		sql("insert into FLOW_CATALOG(FlowNo) values ('F1'),('F2')", "insert into FLOW_MODEL(FlowNo,PhaseNo) values ('F1','0010'),('F1','1000'),('F2','0010')");
		File json = new File(DIR, "F1.json"), svg = new File(DIR, "F1.svg");
		FlowEditAction.putModel("F1", json, svg, "{}", "<svg/>");
		assertEquals("{\"message\":\"操作成功\",\"status\":true}", FlowEditAction.delFlowModel("F1", json, svg));
		assertFalse(json.exists() || svg.exists());
		assertEquals(List.of(), rows("jbo.sys.FLOW_MODEL", "F1", "phaseNo"));
		assertEquals(List.of("0010"), rows("jbo.sys.FLOW_MODEL", "F2", "phaseNo"));
		assertEquals(List.of("F2"), each(FlowEditAction.getAllFlows(), "flowNo"));
	}

	@Test
	void missingFlowGivesEmptyCanvas() throws Exception {
		Json m = model(FlowEditAction.getModel(new File(DIR, "NONE.json"), "NONE"));
		assertEquals("", m.getJson("properties").getString("process_id"));
		assertNull(m.getJson("childShapes"));
	}

	@Test
	void pickLists() throws Exception {
		sql("insert into CODE_CATALOG(CodeNo,CodeName,CodeTypeTwo) values ('BTN01','审批按钮','按钮组'),('X','其他','other')",
				"insert into CODE_LIBRARY(CodeNo,ItemNo,ItemName,IsInUse) values ('OrgLevel','1','总行','1'),('OrgLevel','2','分行','1'),('OrgLevel','3','支行','2')",
				"insert into ROLE_INFO(RoleID,RoleName) values ('r1','Clerk')",
				"insert into CLASS_METHOD(ClassName,MethodName,MethodArgs,MethodDescribe) values ('审批流程','commit','String ObjectNo, String flowno','提交'),"
						+ "('WorkFlowEngine','x','bad','jbo.y'),('Other','y',null,null)");
		assertEquals(List.of("审批按钮"), each(FlowEditAction.getButtonSets(), "codeName"));
		assertEquals(List.of("1", "2"), each(FlowEditAction.getOrgLevels(), "id"));
		assertEquals("[{\"ticked\":false,\"name\":\"Clerk\",\"id\":\"r1\"}]", FlowEditAction.getAllRoles());
		assertEquals(List.of("流程目录", "代码库"), each(FlowEditAction.getAllJBOs(), "label"));
		String methods = FlowEditAction.getJboOrClsMethods("flow@jbo.sys.FLOW_CATALOG");
		assertEquals("\"${flow.FLOWNO}\"", each(methods, "name").get(0));
		assertEquals("\"${flow.FLOWNO}\"--流程目录.FLOWNO", each(methods, "label").get(0));
		assertEquals(Set.of("!审批流程.commit(#ObjectNo,#FlowNo)", "!WorkFlowEngine.x(bad)"), Set.copyOf(each(FlowEditAction.getJboOrClsMethods(""), "name")));
		assertEquals(Set.of("提交", "!WorkFlowEngine.x(bad)"), Set.copyOf(each(FlowEditAction.getJboOrClsMethods(null), "label")));
	}

	@Test
	void flowPictureData() throws Exception {
		new FlowServiceExt().genFlowModel("F1", model(file("F1", task("0010", "申请", 100, "c1"), flow("c1", "s0020"), task("0020", "审批", 300, "c2"),
				flow("c2", "g1"), gate("g1", "ExclusiveGateway", "c3", "c4"), flow("c3", "s1000"), flow("c4", "s0010"), end("1000", "EndNoneEvent", "结束"))), "Full");
		sql("insert into FLOW_TASK(SerialNo,FlowNo,ObjectType,ObjectNo,PhaseNo,RelativeSerialNo,UserName) values ('T1','F1','A','1','0010',null,'Ann'),"
				+ "('T2','F1','A','1','0020','T1','Bob'),('T3','F1','A','1','0010','T2','Ann'),('T4','F1','A','1','0020','T3','Bob'),('T5','F1','A','2','1000','T4','Bob')");
		List<String> bufs = FlowEditAction.getFlowImgBufs("F1", "A", "1");
		assertEquals("[\"0020-0010-默认\",\"0010-0020-默认\",\"0020-1000-默认\"]", bufs.get(1));
		assertEquals("[\"0010-0020-默认\",\"0020-0010-默认\",\"0010-0020-默认\"]", bufs.get(2));
		assertEquals("0020", bufs.get(3));
		Json nodes = com.velvora.are.lang.json.JsonDecoder.decode(bufs.get(0));
		assertEquals("[\"Bob,null,null\",\"Bob,null,null\"]", nodes.getJson("0020").getString("tips"));
		assertEquals("START|300", nodes.getJson("0010").getString("nodeType") + "|" + nodes.getJson("0020").getString("x"));
		assertEquals("", FlowEditAction.getFlowImgBufs("F1", "A", "none").get(3));
	}

	static void write(String name, String text) throws Exception {
		Files.write(new File(DIR, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
