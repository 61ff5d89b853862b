package com.velvora.biz.reserve.batch;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.RecordSet;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.Target;
import com.velvora.task.Task;

/**
 * Start of the reserve batch: the batch host's part. Reads the task (reserve-batch.properties,
 * overridden by key=value arguments), then runs its stages in order, stopping at the first status
 * other than 1: base data, parameter roll-forward, import of the live duebills into RESERVE_TOTAL,
 * and the reserve calculation of the month's RESERVE_TOTAL rows.
 */
public class ReserveBatch {

	public static void main(String[] args) throws Exception {
		Properties task = new Properties();
		// The properties file must be on the classpath and is read as UTF-8.
		try (Reader r = new InputStreamReader(ReserveBatch.class.getResourceAsStream("/reserve-batch.properties"), StandardCharsets.UTF_8)) {
			task.load(r);
		}
		// An argument is split at its first '=', so the value may itself contain '='. An argument
		// without '=' throws. Arguments override the file, and later arguments override earlier
		// ones.
		for (String a : args)
			task.setProperty(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		// The exit code is 0 only when the last stage run returned 1.
		System.exit(run(task) == 1 ? 0 : 1);
	}

	/** Runs the stages of the task; returns the status of the last stage run. */
	public static int run(Properties properties) {
		// Global keys go into ARE before any stage, because the import and the calculation read
		// srcDataBase and desDataBase from there.
		for (Map.Entry<String, String> p : stage(properties, "global").entrySet())
			ARE.setProperty(p.getKey(), p.getValue());
		Task task = new Task();
		int status = unit("init", new InitBaseDataUnit(), properties, task);
		if (status == 1)
			status = unit("para", new ReserveParaUnit(), properties, task);
		if (status == 1) {
			RecordSet rs = new RecordSet(ARE.getProperty("srcDataBase"), properties.getProperty("import.source"), new Object[0],
					ARE.getProperty("desDataBase"), "RESERVE_TOTAL", "ACCOUNTMONTH,DUEBILLNO");
			status = report("import", rs.run(bean(new ReservedDataImportProvider(), properties, "import")));
		}
		if (status == 1) {
			// accountMonth is read from the shared Task, which the init stage fills. The
			// calculation therefore only makes sense after init.
			RecordSet rs = new RecordSet(ARE.getProperty("desDataBase"), "select * from RESERVE_TOTAL where ACCOUNTMONTH = ?",
					new Object[] { task.getProperty("accountMonth") }, ARE.getProperty("desDataBase"), "RESERVE_TOTAL", "ACCOUNTMONTH,DUEBILLNO");
			status = report("calc", rs.run(new ReserveCalculateProvider(), bean(new SingleCalculateHandler(), properties, "calc"),
					bean(new CompCalculateHandler(), properties, "calc")));
		}
		return status;
	}

	private static int unit(String name, ExecuteUnit unit, Properties properties, Task task) {
		// Every unit targets the same Task, so values set by one stage are visible to the later
		// ones.
		unit.setTarget(new Target(task));
		for (Map.Entry<String, String> p : stage(properties, name).entrySet())
			unit.setProperty(p.getKey(), p.getValue());
		return report(name, unit.execute());
	}

	private static <T> T bean(T bean, Properties properties, String name) {
		ExecuteUnit.transferProperties(stage(properties, name), bean);
		return bean;
	}

	/** The properties of one stage, without the stage's prefix. */
	private static Map<String, String> stage(Properties properties, String name) {
		// The stage prefix and its dot are stripped, so "import.source" becomes "source".
		Map<String, String> map = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames())
			if (key.startsWith(name + "."))
				map.put(key.substring(name.length() + 1), properties.getProperty(key));
		return map;
	}

	private static int report(String stage, int status) {
		System.out.println("stage " + stage + ": " + status);
		return status;
	}
}
