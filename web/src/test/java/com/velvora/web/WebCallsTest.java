/*
 * Drives the pages' calls end to end through MockMvc and checks each effect both in the JSON
 * answer and directly in the database reached over the "als" connection. call wraps the members in
 * a message, posts it and folds the answer into one string, so a refusal arrives as text starting
 * "failed: " rather than as an exception; run and save build the page-host and data-window bodies
 * on top of it. designFlow, model and shape build a three-phase flow that the application test
 * then starts, submits and inspects. Rows stay in the shared database between calls, and the tests
 * use distinct flow numbers and keys.
 */
package com.velvora.web;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import com.velvora.are.ARE;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonEncoder;

/** The pages' calls through MockMvc: the flow designer, the page host and the data window. */
@WebMvcTest
class WebCallsTest {
	@Autowired
	MockMvc mvc;

	/** Posts a message whose body has the given members; answers its body, or "failed: " and its message. */
	String call(String url, Object... members) throws Exception {
		// Members alternate name and value and keep their argument order; an odd count throws
		// ArrayIndexOutOfBoundsException when the last name has no value.
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		for (int i = 0; i < members.length; i += 2)
			body.put((String) members[i], members[i + 1]);
		// The answer is read as UTF-8 so that non-ASCII messages compare intact in the assertions.
		String r = mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(JsonEncoder.encode(Map.of("body", body))))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		Json j = JsonDecoder.decode(r);
		// A refused save whose handler gives errors "X" therefore comes back as "failed: X".
		return "success".equals(j.getString("status")) ? j.getString("body") : "failed: " + j.getString("message");
	}

	String run(String cls, String method, Object... args) throws Exception {
		// Args travels as a nested JSON object; the controller turns each value into text, so
		// numbers reach the method as strings.
		return call("/Page/run.serv", "ClassName", cls, "MethodName", method, "Args", map(args));
	}

	String save(String cls, Map<String, Object> key, String handler, Object... values) throws Exception {
		// The duplicate tests pass an empty Key together with the key attribute in Values for the
		// insert case.
		return call("/Page/save.serv", "ClassName", cls, "Key", key, "Values", map(values), "Handler", handler);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Runs any SQL with positional parameters; merge and insert statements give no result set, so
	 * they get an empty list and this doubles as the update helper.
	 */
	static List<String> rows(String sql, Object... args) throws Exception {
		List<String> list = new ArrayList<String>();
		// Try-with-resources closes the statement and connection even when an assertion caller
		// gets an exception.
		try (Connection c = ARE.getDBConnection("als"); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			if (!ps.execute())
				return list;
			ResultSet rs = ps.getResultSet();
			// Each row becomes its columns joined by "|", for example "0010|START"; a null column
			// appears as "null" because a null String is appended that way.
			while (rs.next()) {
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(i > 1 ? "|" : "").append(rs.getString(i));
				list.add(b.toString());
			}
		}
		return list;
	}

	/**
	 * Builds one designer shape in single-quoted JSON and then swaps every quote to a double
	 * quote, so the text needs no escaping. The box is 80 wide and 60 high at y 100, and outgoing
	 * lists the ids of the next shapes. For example, shape("c1","SequenceFlow","","",0,"s0020")
	 * spans x 0 to 80 and points at s0020.
	 */
	static String shape(String id, String stencil, String no, String name, int x, String... out) {
		StringBuilder o = new StringBuilder();
		for (String s : out)
			o.append(o.length() > 0 ? "," : "").append("{'resourceId':'").append(s).append("'}");
		return ("{'resourceId':'" + id + "','stencil':{'id':'" + stencil + "'},'properties':{'overrideid':'" + no + "','name':'" + name
				+ "','nodetype':'None'},'bounds':{'upperLeft':{'x':" + x + ",'y':100},'lowerRight':{'x':" + (x + 80) + ",'y':160}},'outgoing':[" + o + "]}").replace('\'', '"');
	}

	/** A designer file: 0010 申请 → 0020 审批 → 1000 结束. */
	static String model(String id) {
		// process_id and modelId both carry the flow number. The first test compares getModel's
		// answer with this exact text, so any change here moves that expectation too.
		return "{\"name\":\"Web\",\"modelId\":\"" + id + "\",\"model\":{\"resourceId\":\"canvas\",\"properties\":{\"process_id\":\"" + id
				+ "\",\"name\":\"Web\"},\"childShapes\":[" + String.join(",", shape("s0010", "UserTask", "0010", "申请", 100, "c1"),
						shape("c1", "SequenceFlow", "", "", 0, "s0020"), shape("s0020", "UserTask", "0020", "审批", 300, "c2"),
						shape("c2", "SequenceFlow", "", "", 0, "s1000"), shape("s1000", "EndNoneEvent", "1000", "结束", 500)) + "]}}";
	}

	/** Creates, draws and saves a flow through the designer calls. */
	void designFlow(String flowNo) throws Exception {
		// The create call answers a JSON object as its body, so only its status member is checked.
		// BTN01 is the button set whose items the application test seeds later.
		assertTrue(call("/FlowDesigner/newFlow.serv", "flowNo", flowNo, "flowName", "Web", "baseFlowNo", flowNo, "version", "1", "initPhase", "0010",
				"buttonSet", "BTN01").contains("\"status\":true"));
		// The drawing is put first; saveModel then stores it, after which its phases are expected
		// in FLOW_MODEL.
		assertEquals("SUCCESS", call("/FlowDesigner/putModel.serv", "ModelId", flowNo, "Json", model(flowNo), "SvgXml", "<svg/>"));
		assertEquals("{\"status\":\"ok\"}", call("/FlowDesigner/saveModel.serv", "ModelId", flowNo, "SaveType", "Full"));
	}

	@Test
	void designerCreatesGetsListsAndDeletesAFlow() throws Exception {
		designFlow("W1");
		// The phase numbers come from each shape's overrideid. The first user task is stored as
		// START and the end event as END.
		assertEquals(List.of("0010|START", "0020|TASK", "1000|END"), rows("select PhaseNo,NodeType from FLOW_MODEL where FlowNo='W1' order by PhaseNo"));
		assertEquals(model("W1"), call("/FlowDesigner/getModel.serv", "ModelId", "W1"));
		// Creating an existing flow number again is refused with a message rather than replacing
		// the flow.
		assertTrue(call("/FlowDesigner/newFlow.serv", "flowNo", "W1", "flowName", "x", "baseFlowNo", "W1", "version", "1", "initPhase", "0010",
				"buttonSet", "").contains("流程已经存在"));
		assertTrue(call("/FlowDesigner/flows.serv").contains("\"flowNo\":\"W1\""), "listed");
		assertEquals("{\"message\":\"操作成功\",\"status\":true}", call("/FlowDesigner/deleteFlow.serv", "ModelId", "W1"));
		assertEquals(List.of(), rows("select PhaseNo from FLOW_MODEL where FlowNo='W1'"));
		// Deleting also removes the model file kept under target/flow.
		assertFalse(new File("target/flow/W1.json").exists());
		// An id with a path segment is answered as failed before any model is read.
		assertTrue(call("/FlowDesigner/getModel.serv", "ModelId", "../W1").startsWith("failed: invalid model id"));
		String ext = "com.velvora.biz.workflow.util.FlowActionExt";
		assertEquals("SUCCESS", call("/FlowDesigner/upload.serv", "FlowName", "up", "Json", model("W9")));
		// compareFile answers NO while the uploaded file differs from the tables. After
		// coverTheFile writes W9 into the catalog and model tables, uploading the same model again
		// makes it answer YES.
		assertEquals("NO", run(ext, "compareFile", "FlowName", "up"));
		assertEquals("SUCCESS", run(ext, "coverTheFile", "FlowName", "up"));
		assertEquals(List.of("W9|0010|START", "W9|0020|TASK", "W9|1000|END"), rows("select C.FlowNo,PhaseNo,NodeType from FLOW_CATALOG C join FLOW_MODEL M on M.FlowNo=C.FlowNo where C.FlowNo='W9' order by PhaseNo"));
		call("/FlowDesigner/upload.serv", "FlowName", "up", "Json", model("W9"));
		assertEquals("YES", run(ext, "compareFile", "FlowName", "up"));
	}

	@Test
	void designerPickListsAndButtons() throws Exception {
		// The merge ... key statements make the seed rows repeatable; rows answers an empty list
		// for them.
		rows("merge into CODE_CATALOG(CodeNo,CodeName,CodeTypeTwo) key(CodeNo) values('BTN07','审批按钮','按钮组')");
		rows("merge into CODE_LIBRARY(CodeNo,ItemNo,ItemName,IsInUse,SortNo,Attribute2,Attribute5) key(CodeNo,ItemNo) values('OrgLevel','1','总行','1',null,null,null),"
				+ "('BTN07','save','保存','1','1',null,null),('ApproveType','BW7',null,null,null,'W7','BTN07')");
		rows("merge into FLOW_CATALOG(FlowNo) key(FlowNo) values('W7')");
		rows("merge into ROLE_INFO(RoleID,RoleName) key(RoleID) values('r7','Clerk')");
		rows("merge into CLASS_METHOD(ClassName,MethodName,MethodArgs,MethodDescribe) key(ClassName,MethodName) values('审批流程','commit','String ObjectNo','提交')");
		assertTrue(call("/FlowDesigner/buttonSets.serv").contains("审批按钮"));
		// The ApproveType row links flow W7 (Attribute2) to button set BTN07 (Attribute5), which
		// is where the expected "save" item comes from.
		assertTrue(call("/FlowDesigner/flowButtons.serv", "ModelId", "W7").contains("\"name\":\"save\""));
		assertTrue(call("/FlowDesigner/orgLevels.serv").contains("总行"));
		assertTrue(call("/FlowDesigner/roles.serv").contains("{\"ticked\":false,\"name\":\"Clerk\",\"id\":\"r7\"}"));
		assertTrue(call("/FlowDesigner/jbos.serv").contains("jbo.sys.FLOW_CATALOG"));
		// The CLASS_METHOD row is listed as "!class.method(#arg)" built from its class, method and
		// argument name.
		assertTrue(call("/FlowDesigner/methods.serv", "ProcessContextParam", "").contains("!审批流程.commit(#ObjectNo)"));
	}

	@Test
	void anApplicationRunsThroughPageCallsAndItsFlowImageIsAJpeg() throws Exception {
		designFlow("W2");
		rows("merge into USER_INFO(UserID,UserName,BelongOrg) key(UserID) values('u1','Ann','O1'),('u2','Bob','O1')");
		// The Key pair CodeNo and ItemNo selects the row. The item registers apply type AW2 for
		// flow W2 with button set BTN01, which initFlow and getFlowNo rely on below.
		assertEquals("success", save("jbo.sys.CODE_LIBRARY", map("CodeNo", "ApplyType", "ItemNo", "AW2"), null, "ItemAttribute", "CreditApply", "Attribute2", "W2", "ItemDescribe", "ApplyTree", "Attribute5", "BTN01"));
		String fa = "com.velvora.app.flow.FlowAction";
		Object[] app = { "FlowNo", "W2", "ObjectType", "CreditApply", "ObjectNo", "AP1" };
		assertEquals("success", run(fa, "initFlow", "ApplyType", "AW2", "ObjectNo", "AP1", "UserID", "u1"));
		String task = run(fa, "getUnfinishedTaskNo", "FlowNo", "W2", "ObjectType", "CreditApply", "ObjectNo", "AP1", "PhaseNo", "0010", "UserID", "u1");
		// A submit is refused with FLOW-1001 until an opinion exists. The opinion saved next is
		// keyed by the task's number with OpinionNo 1, and the same submit then succeeds.
		assertTrue(run(fa, "submit", "TaskNo", task, "PhaseAction", "u2", "PhaseOpinion", "审批").startsWith("failed: FLOW-1001"), "no opinion yet");
		assertEquals("success", save("jbo.sys.FLOW_OPINION", map("SerialNo", task, "OpinionNo", "1"), null, "ObjectType", "CreditApply", "ObjectNo", "AP1",
				"PhaseOpinion", "同意", "InputUser", "u1"));
		assertEquals("yes", run(fa, "isSignOpinion", "TaskNo", task, "OpinionNo", "1"));
		assertEquals("success", run(fa, "submit", "TaskNo", task, "PhaseAction", "u2", "PhaseOpinion", "审批"));
		// Passing the Object[] alone makes it the varargs array itself, so its pairs become the
		// arguments.
		assertEquals("0020", run(fa, "getCurPhaseNo", app));
		String review = rows("select SerialNo from FLOW_TASK where ObjectNo='AP1' and PhaseNo='0020'").get(0);
		assertEquals("1", run("com.velvora.app.flow.bizlets.CheckSubmitAction", "run", "serialNo", review));
		String bt = "com.velvora.biz.process.action.BusinessTaskActionX", ba = "com.velvora.biz.process.action.BusinessActivityActionX";
		// pr is a flat name/value list: pr[3] is the instance serial from FLOW_OBJECT, and the
		// pairs are spread element by element into each call below.
		Object[] pr = { "processDefID", "W2", "processInstID", rows("select SerialNo from FLOW_OBJECT where ObjectNo='AP1'").get(0), "userID", "u2" };
		assertEquals(review, run(bt, "getUnfinishedBusinessTaskID", "BizProcessObjectID", pr[3], pr[0], pr[1], pr[4], pr[5]));
		assertEquals("{\"结束\":\"结束\"}", run(bt, "getTaskActions", "ProcessTaskID", review, pr[0], pr[1], pr[2], pr[3], pr[4], pr[5]));
		assertEquals("下一阶段: 结束;", run(ba, "getNextActivityInfo", "ProcessTaskID", review, "ProcessAction", "结束", pr[0], pr[1], pr[2], pr[3], pr[4], pr[5]));
		assertEquals("Task", run(ba, "getCurrentState", "ActivityID", "0020", pr[0], pr[1], pr[2], pr[3], pr[4], pr[5]));
		// matches() must cover the whole answer, hence the .* around the expected members. The
		// objects value is a type and number pair.
		assertTrue(run("com.velvora.biz.process.impl.ALSProcessServiceX", "startProcessInst", pr[0], pr[1], pr[4], pr[5], "objects", "CreditApply,AP2")
				.matches("\\[\\{.*\"activityID\":\"0010\".*\"processDefID\":\"W2\".*\\}\\]"), "the process objects' fields");
		assertEquals("W2", run("com.velvora.biz.workflow.ApplyManager", "getFlowNo", "applyType", "AW2"));
		assertTrue(run("com.velvora.biz.workflow.ApplyManager", "getFlowNo", "applyType", "none").startsWith("failed: 没有找到相应的申请类型定义"));
		// The tree item 1010 lists "01,02", which selects BTN01 items 01 and 02. The expected
		// answer shows name from ItemName, caption from ItemDescribe and action from RelativeCode,
		// in that order.
		rows("merge into CODE_LIBRARY(CodeNo,ItemNo,ItemName,ItemDescribe,Attribute1,Attribute2,Attribute4,RelativeCode,IsInUse,SortNo) key(CodeNo,ItemNo) values"
				+ "('ApplyTree','1010',null,'01,02','1=1','1=1','ApplyInfo',null,null,null),('BTN01','01','提交','提交申请',null,null,null,'submit()','1','1'),"
				+ "('BTN01','02','删除','删除申请',null,null,null,'del()','1','2')");
		assertEquals("[{\"action\":\"submit()\",\"caption\":\"提交申请\",\"name\":\"提交\"},{\"action\":\"del()\",\"caption\":\"删除申请\",\"name\":\"删除\"}]",
				run("com.velvora.biz.workflow.ApplyManager", "getButtonItems", "applyType", "AW2", "phaseType", "1010", "curUser", "u1"), "each button's name, caption and action");

		assertTrue(call("/FlowDesigner/imgBufs.serv", "FlowNo", "W2", "ObjectType", "CreditApply", "ObjectNo", "AP1").contains("0020"));
		byte[] jpeg = mvc.perform(get("/FlowDesigner/image.serv").param("FlowNo", "W2").param("ObjectType", "CreditApply").param("ObjectNo", "AP1"))
				.andReturn().getResponse().getContentAsByteArray();
		// The mask 0xFF undoes the sign of each byte, so bytes 0xFF and 0xD8 combine as (0xFF <<
		// 8) | 0xD8 = 0xFFD8.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF, "JPEG start of image");
	}

	@Test
	void flowActionExtAnswersAndAFailedMethodIsRolledBack() throws Exception {
		rows("insert into FLOW_CATALOG(FlowNo,IsInUse) values('W3','2')");
		String ext = "com.velvora.biz.workflow.util.FlowActionExt";
		// The first call enables the flow stored with IsInUse 2; the second finds nothing to
		// change and answers "error".
		assertEquals("success", run(ext, "enableFlowCatalog", "FlowNo", "W3"));
		assertEquals("error", run(ext, "enableFlowCatalog", "FlowNo", "W3"));
		// An unknown method is answered as failed, with class.method leading the message.
		assertTrue(run(ext, "noSuchMethod").startsWith("failed: " + ext + ".noSuchMethod"));
		rows("insert into FLOW_OBJECT(ObjectType,ObjectNo,FlowNo,PhaseNo) values('CreditApply','AP9','W3','0010')");
		assertTrue(run("com.velvora.app.flow.FlowAction", "submit", "TaskNo", "none", "PhaseAction", "", "PhaseOpinion", "").startsWith("failed: FLOW-0004"));
		// The failed submit leaves the earlier enable in place, so IsInUse stays 1.
		assertEquals(List.of("1"), rows("select IsInUse from FLOW_CATALOG where FlowNo='W3'"));
		rows("insert into RESERVE_TOTAL(AccountMonth,DuebillNo,CalculateFlag,SurplusCost,PrdDiscount,ReserveSum) values('2025/09','L8','20',1000,200,50)");
		rows("insert into RESERVE_APPLY(AccountMonth,DuebillNo) values('2025/09','L8')");
		// The method's answer is ignored; only the apply row it rewrites is checked below.
		run("com.velvora.biz.reserve.batch.RCUnitForPage", "calculateSingleReserve", "accountMonth", "2025/09", "duebillNo", "L8", "changeFlag", "true");
		assertEquals(List.of("850.0|20"), rows("select ReserveSum,CalculateFlag from RESERVE_APPLY where DuebillNo='L8'"));
	}

	@Test
	void catalogHandlerRefusesADuplicateDocIdOnInsertAndUpdate() throws Exception {
		String h = "com.velvora.app.awe.config.formatdoc.dwhandler.V1FDCatalogInfoHandler", c = "jbo.app.FORMATDOC_CATALOG";
		assertEquals("success", save(c, map("DocId", "C1"), h, "DocName", "one"));
		assertEquals("success", save(c, map("DocId", "C2"), h, "DocName", "two"));
		// An empty Key with DocId C1 in Values is an insert of an existing id and is refused.
		assertEquals("failed: 文档类型编号重复", save(c, map(), h, "DocId", "C1", "DocName", "again"));
		// Saving C1 under its own key is allowed; only another row's id counts as a duplicate.
		assertEquals("success", save(c, map("DocId", "C1"), h, "DocName", "renamed"));
		// Renaming C2's id to C1 is refused, and the final select shows C2 still named "two".
		assertEquals("failed: 文档类型编号重复", save(c, map("DocId", "C2"), h, "DocId", "C1"));
		assertEquals(List.of("C1|renamed", "C2|two"), rows("select DocId,DocName from FORMATDOC_CATALOG where DocId in ('C1','C2') order by DocId"));
	}

	@Test
	void paraHandlerRefusesADuplicateOrgAndDocOnInsertAndUpdate() throws Exception {
		String h = "com.velvora.app.awe.config.formatdoc.dwhandler.V1FDParaInfoHandler", c = "jbo.app.FORMATDOC_PARA";
		assertEquals("success", save(c, map("SerialNo", "P1"), h, "OrgId", "O1", "DocId", "D1"));
		// Uniqueness is on the OrgId and DocId pair, so P2 with O1 and D1 is refused while P2 with
		// O2 and D1 passes.
		assertEquals("failed: 报告模型参数中配置的机构号重复", save(c, map(), h, "SerialNo", "P2", "OrgId", "O1", "DocId", "D1"));
		assertEquals("success", save(c, map("SerialNo", "P2"), h, "OrgId", "O2", "DocId", "D1"));
		// Saving P1 unchanged passes because a row never collides with itself.
		assertEquals("success", save(c, map("SerialNo", "P1"), h, "OrgId", "O1", "DocId", "D1"));
		assertEquals("failed: 报告模型参数中配置的机构号重复", save(c, map("SerialNo", "P2"), h, "OrgId", "O1"));
		assertEquals("success", save(c, map("SerialNo", "P3"), h, "OrgId", "O2", "DocId", "D3"));
		// D1 is refused for P3 because P2 already holds O2 with D1. The final select shows that
		// none of the refused saves changed a row.
		assertEquals("failed: 报告模型参数中配置的机构号重复", save(c, map("SerialNo", "P3"), h, "DocId", "D1"));
		assertEquals(List.of("P1|O1|D1", "P2|O2|D1", "P3|O2|D3"), rows("select SerialNo,OrgId,DocId from FORMATDOC_PARA order by SerialNo"));
	}
}
