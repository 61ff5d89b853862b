/*
 * Sets up a four-phase flow F1 and the task history of object A1 in the "als" data source once,
 * then checks the flow jobs against them. The jobs checked are next-phase parsing of scripts, node
 * layout and connections, the run path and canvas size, the drawn PNG, and the editor's JSON
 * buffers with hover texts. The image tests sample a few pixel colours through line() and dark()
 * instead of comparing whole pictures. Some tests add their own rows for F9, A3 and DEMO01 on top
 * of F1.
 */
package com.velvora.biz.workflow.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.velvora.are.ARE;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.biz.workflow.display.FlowDisplayUtils;

/**
 * The flow-graph jobs on flow F1: 0010 (申请) → 0020 (审批) → IF → 0010, 1000 or 0030 (会签, in
 * lane L1) → 1000; object A1 went 0010 → 0020 → 0010 → 0020 → 1000.
 */
class FlowJobsTest {
	/**
	 * Choice script of 0020: a nested IF whose branches are option lists in braces;
	 * ${apply.amount} refers to the object named in CONTEXT.
	 */
	static final String CHOICE = "IF(#OrgLevel=\"1\",{\"会签\"},IF(${apply.amount}>100,{\"结束\"},{\"申请\",\"结束\"}))";
	/**
	 * Maps the chosen option #PhaseOpinion1 to a phase: 申请 to 0010, 结束 to 1000, any other option
	 * to 0030, so each option in CHOICE gives an edge out of 0020.
	 */
	static final String POST = "IF(#PhaseOpinion1=\"申请\",\"0010\",IF(#PhaseOpinion1=\"结束\",\"1000\",\"0030\"))";
	/**
	 * Names the business object "apply" of class jbo.app.APPLY, through which the amount test in
	 * CHOICE is shown with the column label 金额.
	 */
	static final String CONTEXT = "[{\"Name\":\"apply\",\"Type\":\"BizObject\",\"MainClass\":\"jbo.app.APPLY\",\"Query\":\"\"}]";

	@BeforeAll
	static void flow() throws Exception {
		// IF NOT EXISTS lets the setup run against a database that already has the table; the
		// column comment is the label hover texts use for apply.amount.
		sql("CREATE TABLE IF NOT EXISTS APPLY (SerialNo VARCHAR(32) PRIMARY KEY, Amount NUMBER(24,2))");
		sql("COMMENT ON COLUMN APPLY.Amount IS '金额'");
		// Only F1's rows are cleared so reruns do not duplicate phases or tasks; the lane is
		// merged on its key for the same reason.
		sql("DELETE FROM FLOW_MODEL WHERE FlowNo='F1'");
		sql("DELETE FROM FLOW_TASK WHERE FlowNo='F1'");
		sql("MERGE INTO FLOW_SWIMLANE (LaneNo, LaneConstraint) KEY (LaneNo) VALUES ('L1', '200,0')");
		String row = "INSERT INTO FLOW_MODEL (FlowNo, PhaseNo, PhaseName, NodeType, XCoordinate, YCoordinate, ChoiceScript, PostScript, SwimLane, FlowPhaseContext)"
				+ " VALUES ('F1', ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Stored coordinates are shifted by (16,86) in createNodes, e.g. 0010 at 100,100 comes out
		// at 116,186.
		sql(row, "0010", "申请", "START", "100", "100", "{\"审批\"}", "\"0020\"", null, null);
		sql(row, "0020", "审批", "TASK", "300", "100", CHOICE, POST, null, CONTEXT);
		// 0030 has no node type and lies in lane L1, whose constraint 200,0 moves it right by 200:
		// createNodes puts it at 516,386 instead of 316,386.
		sql(row, "0030", "会签", null, "300", "300", "{\"结束\"}", "'1000'", "L1", null);
		sql(row, "1000", "结束", "END", "550", "126", null, null, null, null);
		String task = "INSERT INTO FLOW_TASK (SerialNo, FlowNo, ObjectType, ObjectNo, PhaseNo, RelativeSerialNo, UserName) VALUES (?, 'F1', 'Apply', 'A1', ?, ?, 'U1')";
		// Each task points at the one before through RelativeSerialNo; the chain T1 to T5 is A1's
		// walk 0010, 0020, 0010, 0020, 1000.
		sql(task, "T1", "0010", null);
		sql(task, "T2", "0020", "T1");
		sql(task, "T3", "0010", "T2");
		sql(task, "T4", "0020", "T3");
		sql(task, "T5", "1000", "T4");
	}

	/**
	 * Opens a new connection for each statement and binds args to the placeholders in order.
	 */
	static void sql(String sql, Object... args) throws Exception {
		try (java.sql.Connection c = ARE.getDBConnection("als"); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			ps.execute();
		}
	}

	@Test
	void getNextPhases() {
		// Targets come out in reverse of script order: the else branch 03 before 02.
		assertEquals(Arrays.asList("03", "02"), FlowFactory.getNextPhases("IF(#PhaseOpinion1=\"Y\",\"02\",\"03\")"));
		// A quoted list separated by semicolons keeps its order.
		assertEquals(Arrays.asList("3900", "4000"), FlowFactory.getNextPhases("\"3900;4000\""));
		// Script order 3900, 8000, 4000 reversed gives 4000, 8000, 3900.
		assertEquals(Arrays.asList("4000", "8000", "3900"), FlowFactory.getNextPhases(
				"IF([FinishedPhases]=\"2000\",\"3900\",IF([FinishedPhases]=\"3900\",\"8000\",\"4000\"))"));
		// Option lists in braces and a branch that is a call starting with ! yield no phase, so
		// the result is empty.
		assertEquals(Arrays.asList(), FlowFactory.getNextPhases("IF(#A=\"Y\",{\"x\"},!审批流程.发回阶段JBOQL(#ObjectNo,#SerialNo))"));
		// A null script gives a list with one empty string, not an empty list.
		assertEquals(Arrays.asList(""), FlowFactory.getNextPhases(null));
	}

	@Test
	void createNodes() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object o : FlowFactory.createNodes("F1", null)) {
			Node n = (Node) o;
			sb.append(n.getName()).append(' ').append(n.getType()).append(' ').append(n.getLeft()).append(',').append(n.getTop());
			for (Connection c : n.getConnections()) sb.append(' ').append(c.getToNodeName());
			sb.append(';');
		}
		// 0020's targets 0030, 1000, 0010 are POST's targets in reverse order, as in
		// getNextPhases.
		assertEquals("0010 START 116,186 0020;0020 TASK 316,186 0030 1000 0010;0030 TASK 516,386 1000;1000 END 566,212;", sb.toString());
	}

	@Test
	void getRunPathAndCanvasSize() throws Exception {
		List<Set<String>> path = FlowFactory.getRunPath("F1", "Apply", "A1", null);
		// One set of from@@to pairs per step of the task chain.
		assertEquals("[[0010@@0020], [0020@@0010], [0010@@0020], [0020@@1000]]", path.toString());
		// Width is the largest x plus 1000 and height the largest y plus 500: 550+1000=1550,
		// 300+500=800.
		assertArrayEquals(new int[] {1550, 800}, FlowFactory.getCanvasSize("F1", null));
		// Compared as text, 95 would beat 1400.5 and 900; as numbers, x 1400.5 gives
		// 1400+1000=2400 and y 900 gives 1400.
		sql("INSERT INTO FLOW_MODEL (FlowNo, PhaseNo, XCoordinate, YCoordinate) VALUES ('F9', '0010', 95, 95), ('F9', '0020', 1200, 900), ('F9', '0030', 1400.5, 900)");
		assertArrayEquals(new int[] {2400, 1400}, FlowFactory.getCanvasSize("F9", null), "numbers, not texts, compared");
	}

	@Test
	void imageShowsNodesArrowsAndRunPath() throws Exception {
		ImageCreator creator = new ImageCreator("F1", "Apply", "A1", null, "src/main/resources/images/flow");
		creator.setShowAllConnctions(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		creator.run(out);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		// The PNG has the size getCanvasSize gives for F1.
		assertEquals(1550, img.getWidth());
		assertEquals(800, img.getHeight());
		// node centres: 0010 (133,174), 0020 (333,174), 0030 (533,374), 1000 (583,200)
		assertEquals("red", line(img, 233, 174)); // walked 0010 → 0020
		assertEquals("grey", line(img, 433, 274)); // 0020 → 0030, not walked
		assertEquals("none", line(img, 558, 287)); // 0030 → 1000: a small END icon instead of a line
		assertEquals("red", line(img, 458, 187)); // walked 0020 → 1000, drawn over the hidden line
		// Both boxes start 4 pixels left of and 28 above the node centre, so 0020 and 0030 are
		// tested at the same relative place.
		assertTrue(dark(img, 329, 146, 24, 10)); // run-order numbers "1 3" above 0020
		assertFalse(dark(img, 529, 346, 24, 10)); // none above 0030
	}

	@Test
	void imageWithIconsFromAWebAddressAndAStepOutsideTheDrawing() throws Exception {
		// Port 0 lets the system choose a free port; the handler serves the files of the local
		// icon directory under the request path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] png = Files.readAllBytes(Path.of("src/main/resources/images/flow" + x.getRequestURI().getPath()));
			x.sendResponseHeaders(200, png.length);
			x.getResponseBody().write(png);
			x.close();
		});
		server.start();
		ByteArrayOutputStream web = new ByteArrayOutputStream(), local = new ByteArrayOutputStream();
		try {
			ImageCreator creator = new ImageCreator("F1", "Apply", "A1", null, "http://127.0.0.1:" + server.getAddress().getPort());
			creator.setShowAllConnctions(false);
			creator.run(web);
		} finally {
			// Stopped in finally so a failed render does not leave the server running.
			server.stop(0);
		}
		ImageCreator creator = new ImageCreator("F1", "Apply", "A1", null, "src/main/resources/images/flow");
		creator.setShowAllConnctions(false);
		creator.run(local);
		// Icons fetched over HTTP must give the very same PNG bytes as icons read from disk.
		assertArrayEquals(local.toByteArray(), web.toByteArray());

		// A3 went 0010 → 0040 → 0020, and 0040 is no longer in the flow
		sql("INSERT INTO FLOW_TASK (SerialNo, FlowNo, ObjectType, ObjectNo, PhaseNo, RelativeSerialNo) VALUES ('R1', 'F1', 'Apply', 'A3', '0010', null), "
				+ "('R2', 'F1', 'Apply', 'A3', '0040', 'R1'), ('R3', 'F1', 'Apply', 'A3', '0020', 'R2')");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A3 walks through 0040, which F1's model lacks; the drawing must still be made, and the
		// 0010 to 0020 line stays grey since no step went directly between them.
		new ImageCreator("F1", "Apply", "A3", null, "src/main/resources/images/flow").run(out);
		assertEquals("grey", line(ImageIO.read(new ByteArrayInputStream(out.toByteArray())), 233, 174)); // 0010 → 0020, not walked
		// Entries 2 and 3 are the walked edges and the last phase: no edge is listed for A3, yet
		// the last phase is still 0020.
		assertEquals(Arrays.asList("[]", "0020"), FlowEditAction.getFlowImgBufs("F1", "Apply", "A3").subList(2, 4));
	}

	@Test
	void designerSavedFlow() throws Exception {
		// Saves a designer model: 0010, 0020, an exclusive gateway, then 1000 or back to 0010.
		new FlowServiceExt().genFlowModel("DEMO01", FlowTestBase.model(FlowTestBase.file("DEMO01", FlowTestBase.task("0010", "申请", 100, "c1"),
				FlowTestBase.flow("c1", "s0020"), FlowTestBase.task("0020", "审批", 300, "c2"), FlowTestBase.flow("c2", "g1"),
				FlowTestBase.gate("g1", "ExclusiveGateway", "c3", "c4"), FlowTestBase.flow("c3", "s1000"), FlowTestBase.flow("c4", "s0010"),
				FlowTestBase.end("1000", "EndNoneEvent", "结束"))), "Full");
		String task = "INSERT INTO FLOW_TASK (SerialNo, FlowNo, ObjectType, ObjectNo, PhaseNo, RelativeSerialNo) VALUES (?, 'DEMO01', 'Apply', 'A2', ?, ?)";
		sql(task, "D1", "0010", null);
		sql(task, "D2", "0020", "D1");
		sql(task, "D3", "1000", "D2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ImageCreator("DEMO01", "Apply", "A2", null, "src/main/resources/images/flow").run(out);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("red", line(img, 233, 174)); // 0010 (133,174) → 0020 (333,174)
		assertEquals("red", line(img, 458, 174)); // 0020 → 1000 (583,174)
		List<String> bufs = FlowEditAction.getFlowImgBufs("DEMO01", "Apply", "A2");
		// Edges from plain sequence flows all carry the hover text 默认.
		assertEquals(new HashSet<>(Arrays.asList("0010-0020-默认", "0020-0010-默认", "0020-1000-默认")), new HashSet<>(strings(bufs.get(1))));
		// Walked edges follow the task order D1 to D3, unlike the unordered set of all edges.
		assertEquals(Arrays.asList("0010-0020-默认", "0020-1000-默认"), strings(bufs.get(2)));
		assertEquals("1000", bufs.get(3));
	}

	/** The kind of line crossing column x near y: red, grey or none. */
	static String line(BufferedImage img, int x, int y) {
		// Stays "none" unless a pixel in the window is grey; one red pixel returns "red" at once.
		String kind = "none";
		// Five pixels in the column are read so a thin line slightly off y is still found.
		for (int dy = -2; dy <= 2; dy++) {
			int rgb = img.getRGB(x, y + dy), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
			// Red: the red channel beats green by more than 60. Grey: all channels within 20 of
			// each other and red below 220, so white (255,255,255) is none and (128,128,128) is
			// grey.
			if (r - g > 60) return "red";
			if (r < 220 && Math.abs(r - g) < 20 && Math.abs(g - b) < 20) kind = "grey";
		}
		return kind;
	}

	/**
	 * True as soon as one pixel in the w-by-h box at (x,y) has blue below 100; only blue is
	 * tested, so a red pixel also counts as dark.
	 */
	static boolean dark(BufferedImage img, int x, int y, int w, int h) {
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if ((img.getRGB(i, j) & 255) < 100) return true;
		return false;
	}

	@Test
	void flowImgBufsWithHoverTexts() throws Exception {
		List<String> bufs = FlowEditAction.getFlowImgBufs("F1", "Apply", "A1");
		// Entry 0 maps each phase to its node data; 0030's x of 500 is its stored 300 plus the
		// lane's 200.
		assertEquals("START", JsonDecoder.decode(bufs.get(0)).getJson("0010").getString("nodeType"));
		assertEquals(500, ((Number) JsonDecoder.decode(bufs.get(0)).getJson("0030").getValue("x")).intValue());
		// 1000 is reached two ways in CHOICE: not OrgLevel 1 and amount above 100 gives {结束}, not
		// OrgLevel 1 and not above 100 gives {申请,结束}, so both conditions are joined by 或者.
		String no = "不满足#OrgLevel=\"1\"", toEnd = "0020-1000-" + no + " 且 满足 金额>100或者" + no + " 且 不满足 金额>100";
		assertEquals(new HashSet<>(Arrays.asList("0010-0020-默认", "0020-0010-" + no + " 且 不满足 金额>100",
				"0020-0030-满足#OrgLevel=\"1\"", toEnd, "0030-1000-默认")), new HashSet<>(strings(bufs.get(1))));
		// Walked edges in task order, each with the same hover text as in the full set.
		assertEquals(Arrays.asList("0010-0020-默认", "0020-0010-" + no + " 且 不满足 金额>100", "0010-0020-默认", toEnd), strings(bufs.get(2)));
		assertEquals("1000", bufs.get(3));
	}

	@Test
	void hoverTextsOfNestedIfsInBothBranches() throws Exception {
		String choice = "IF(#A=\"1\",IF(#B=\"1\",{\"甲\"},{\"乙\"}),IF(#C=\"1\",IF(#D=\"1\",{\"丙\"},{\"丁\"}),{\"戊\"}))";
		String post = "IF(#PhaseOpinion1=\"甲\",\"0030\",IF(#PhaseOpinion1=\"乙\",\"0040\",IF(#PhaseOpinion1=\"丙\",\"0050\",IF(#PhaseOpinion1=\"丁\",\"0060\",\"0070\"))))";
		// 丙 maps to 0050 through the post script; it sits in the else part of #A and the then
		// parts of #C and #D, and only that path is described.
		assertEquals("不满足#A=\"1\" 且 满足 #C=\"1\" 且 满足 #D=\"1\"", FlowDisplayUtils.getCoonsHover("0020", "0050", choice, post, null));
	}

	static List<String> strings(String jsonArray) throws Exception {
		// Each element is cast to String, so the array must hold texts only.
		Json json = JsonDecoder.decode(jsonArray);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < json.size(); i++) list.add((String) json.getValue(i));
		return list;
	}
}
