/*
 * Shared setup and helpers for flow tests: before each test it empties the flow, code, user,
 * organisation, role and class-method tables and the directory target/flow-models. shape() writes
 * one designer shape as JSON text, task, flow, gate and end call it with fixed stencils and x
 * positions, file() wraps the shapes in a canvas and model() returns its "model" member. rows()
 * and each() read table rows and JSON members back as lists of text for assertions.
 */
package com.velvora.biz.workflow.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;

/** Empty tables, a model directory, designer models built from a few shapes, and row look-ups. */
abstract class FlowTestBase {
	static final File DIR = new File("target/flow-models");

	@BeforeEach
	void clean() throws Exception {
		sql("delete from FLOW_CATALOG", "delete from FLOW_MODEL", "delete from FLOW_TASK", "delete from FLOW_USER_RELA",
				"delete from CODE_LIBRARY", "delete from CODE_CATALOG", "delete from USER_INFO", "delete from ORG_INFO",
				"delete from ROLE_INFO", "delete from CLASS_METHOD");
		// listFiles gives null for a missing directory, so it is created first.
		DIR.mkdirs();
		for (File f : DIR.listFiles())
			f.delete();
	}

	/**
	 * Statements run in the given order on one connection; the first that fails throws and the
	 * rest are skipped.
	 */
	static void sql(String... statements) throws Exception {
		try (Connection c = ARE.getDBConnection("als"); Statement st = c.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/**
	 * Single quotes are turned into double quotes at the end, so no text passed in may hold an
	 * apostrophe; every shape sits at y 100 and out lists the resource ids it points to.
	 */
	static String shape(String id, String stencil, String props, int x, String... out) {
		List<String> o = new ArrayList<String>();
		for (String s : out)
			o.add("{'resourceId':'" + s + "'}");
		return ("{'resourceId':'" + id + "','stencil':{'id':'" + stencil + "'},'properties':{" + props
				+ "},'bounds':{'upperLeft':{'x':" + x + ",'y':100}},'outgoing':[" + String.join(",", o) + "]}").replace('\'', '"');
	}

	static String task(String no, String name, int x, String out) {
		// The resource id is s plus the phase number, the id flow targets use, e.g. flow("c1",
		// "s0020") points at task 0020.
		return shape("s" + no, "UserTask", "'overrideid':'" + no + "','name':'" + name + "','nodetype':'None'", x, out);
	}

	static String flow(String id, String target) {
		// Sequence flows have x 0 and an empty overrideid.
		return shape(id, "SequenceFlow", "'overrideid':''", 0, target);
	}

	static String gate(String id, String stencil, String... out) {
		// Gateways always sit at x 450.
		return shape(id, stencil, "'overrideid':''", 450, out);
	}

	static String end(String no, String stencil, String name) {
		// End shapes have no outgoing ids and sit at x 550.
		return shape("s" + no, stencil, "'overrideid':'" + no + "','name':'" + name + "'", 550);
	}

	static String file(String id, String... shapes) {
		return "{\"name\":\"Demo\",\"modelId\":\"" + id + "\",\"model\":{\"resourceId\":\"canvas\",\"properties\":{\"process_id\":\""
				+ id + "\",\"name\":\"Demo\"},\"childShapes\":[" + String.join(",", shapes) + "]}}";
	}

	static Json model(String file) {
		return JsonDecoder.decode(file).getJson("model");
	}

	/** The rows of a table for a flow, one text per row: the given columns joined by "|", by phase. */
	static List<String> rows(String cls, String flowNo, String... columns) throws Exception {
		List<String> list = new ArrayList<String>();
		// Only classes whose name ends in MODEL are ordered by phaseNo; other rows keep the
		// query's order.
		for (BizObject o : JBOFactory.createBizObjectQuery(cls, "flowNo=:f" + (cls.endsWith("MODEL") ? " order by phaseNo" : "")).setParameter("f", flowNo).getResultList(false)) {
			List<String> values = new ArrayList<String>();
			for (String c : columns)
				values.add(o.getString(c));
			list.add(String.join("|", values));
		}
		return list;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The values of one member in each object of a JSON array. */
	static List<String> each(String jsonArray, String key) {
		Json a = JsonDecoder.decode(jsonArray);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < a.size(); i++)
			list.add(a.getJson(i).getString(key));
		return list;
	}
}
