/*
 * Runs the reserve batch end to end, then its pooled-reserve step and its page recalculation,
 * against the rps database; rows are set up with plain SQL and single values are read back. The
 * batch test checks what each stage writes for one month. The failure test checks that run stops
 * with status 2 at the first failing stage. Tests share ARE's global properties, and run itself
 * sets those from the global stage, so the pooled test sets accountMonth and dataBaseName on its
 * own.
 */
package com.velvora.biz.reserve.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.Record;
import com.velvora.are.dpx.recordset.RecordSetException;
import com.velvora.are.util.StringFunction;

class ReserveBatchTest {

	/**
	 * Runs the statements in order on one connection, which is closed afterwards.
	 */
	static void sql(String... statements) throws Exception {
		try (Connection c = ARE.getDBConnection("rps"); Statement st = c.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when there is no row.
	 */
	static String value(String query) throws Exception {
		try (Connection c = ARE.getDBConnection("rps"); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Loads the same properties file as the batch's main method and applies no key=value
	 * arguments, only the account month for the init stage.
	 */
	static Properties task(String month) throws Exception {
		Properties p = new Properties();
		try (java.io.Reader r = new java.io.InputStreamReader(ReserveBatch.class.getResourceAsStream("/reserve-batch.properties"), "UTF-8")) {
			p.load(r);
		}
		p.setProperty("init.accountMonth", month);
		return p;
	}

	@Test
	void batchImportsAndCalculatesEachKindOfLoan() throws Exception {
		String due45 = StringFunction.getRelativeDate(StringFunction.getToday(), -45);
		// B1's currency is lower-case usd but gets the USD rate 7.1. The 9 rate effective from
		// 2024/07/01 is not used for 2024/06.
		sql("insert into BUSINESS_DUEBILL values ('B1','BC1','01','','usd',0.005,5000,1000,200,'" + due45 + "')",
				"insert into BUSINESS_DUEBILL values ('B2','BC2','01','02','CNY',0.004,10000,0,0,'" + due45 + "')",
				"insert into BUSINESS_DUEBILL values ('B3','BC3','03','01','CNY',0.004,10000,0,0,'" + due45 + "')",
				"insert into BUSINESS_DUEBILL values ('B4','BC1','01',null,'CNY',0.004,100,0,200,'" + due45 + "')",
				"insert into BUSINESS_CONTRACT values ('K1','BC1',6000000,null)",
				"insert into BUSINESS_CONTRACT values ('K2','BC2',100000,null)",
				"insert into BUSINESS_CONTRACT values ('K3','BC3',10000,'2020/01/01')",
				"insert into RESERVE_TOTAL (ACCOUNTMONTH,DUEBILLNO,ISEVERDEVALUE,RESERVESUM) values ('2024/03','B1','2',50)",
				"insert into RESERVE_ENTPARA values ('2024/03','01',0.01,0.02,0.25,0.5,1,1.5,1.0)",
				"insert into RESERVE_INDPARA values ('2024/06','03',0.01,0.02,0.03,0.1,0.5,1,2,0.5)",
				"insert into RESERVE_ERATE values ('2024/06','USD','2024/06/01',7.1)",
				"insert into RESERVE_ERATE values ('2024/06','USD','2024/07/01',9)");
		Properties task = task("2024/06");
		// A monthly contract rate: B1's 0.005 becomes the audit rate 0.06, which is 0.005 × 12.
		task.setProperty("import.contractRate", "月");

		assertEquals(1, ReserveBatch.run(task));

		// The roll-forward carries the 2024/03 enterprise row into 2024/06, since 2024/06 has no
		// row of its own.
		assertEquals("1.5", value("select RATEOFLOSS from RESERVE_ENTPARA where ACCOUNTMONTH='2024/06'"));
		String row = "select CALCULATEFLAG||' '||RESERVESUM from RESERVE_TOTAL where ACCOUNTMONTH='2024/06' and DUEBILLNO=";
		assertEquals("20 850.0", value(row + "'B1'"), "material: surplus - discount + previous reserve");
		assertEquals("10 300.0", value(row + "'B2'"), "pooled enterprise, class 02");
		assertEquals("10 300.0", value(row + "'B3'"), "pooled individual, 45 days overdue");
		assertEquals("10 1.5", value(row + "'B4'"), "individual reserve 0 moves to pooled, class 01");
		// The regex strips trailing zeros before each space, so the check holds whatever scale the
		// database prints; for example "0.0600 " becomes "0.06 ", and a leftover "7. " would
		// become "7 ".
		assertEquals("7.1 45 0.06 01 1", value("select EXCHANGERATE||' '||OVERDUESTATE||' '||AUDITRATE||' '||FIVECLASSIFY||' '||ISMAXTOTAL"
				+ " from RESERVE_TOTAL where ACCOUNTMONTH='2024/06' and DUEBILLNO='B1'").replaceAll("0+ ", " ").replace(". ", " "));
	}

	@Test
	void batchStopsAtFirstFailedStage() throws Exception {
		// Account flag 0 means a daily frequency, so the init stage refuses it and run returns 2.
		Properties noFlag = task("2023/06");
		noFlag.setProperty("init.accountFlag", "0");
		assertEquals(2, ReserveBatch.run(noFlag), "a daily frequency is refused");

		// With no parameters for the month or the month before, the para stage fails, and the
		// import writes nothing.
		assertEquals(2, ReserveBatch.run(task("2022/06")), "no parameters for the month or the one before");
		assertEquals("0", value("select count(*) from RESERVE_TOTAL where ACCOUNTMONTH='2022/06'"));

		Properties misspelt = task("2022/06");
		// The file's key is spelt asssetType. Replacing it with the assetType spelling still ends
		// in status 2.
		misspelt.remove("para.asssetType");
		misspelt.setProperty("para.assetType", "01|03");
		assertEquals(2, ReserveBatch.run(misspelt));
	}

	@Test
	void pooledReserveByClassOverdueBandAndType() throws Exception {
		sql("insert into RESERVE_ENTPARA values ('2021/09','01',0.1,0.2,0.3,0.4,0.5,1,1)",
				"insert into RESERVE_INDPARA values ('2021/09','03',0.1,0.2,0.3,0.4,0.5,0.6,1,1)");
		ARE.setProperty("accountMonth", "2021/09");
		ARE.setProperty("dataBaseName", "rps");
		// Each case is customer type, five-class result, overdue days and the expected reserve on
		// a balance of 100. Enterprise type 01 follows the class rates (05 → 0.5 → 50, null counts
		// as 01 → 10). Individual type 03 follows the overdue bands: 0, 1–30, 31–180, 181–360 and
		// above 360 days give 10, 20, 30, 40 and 50; 361 gives 60. Type 02 gives 0.
		String[][] cases = { { "01", "05", "0", "50" }, { "01", null, "0", "10" }, { "03", "01", "0", "10" }, { "03", "01", "30", "20" },
				{ "03", "01", "31", "30" }, { "03", "01", "180", "40" }, { "03", "01", "360", "50" }, { "03", "01", "361", "60" }, { "02", "01", "0", "0" } };
		for (String[] c : cases)
			assertEquals(Double.parseDouble(c[3]), new ActualAssetsGroup().assetsGroupSplit(loan(c[0], c[1], c[2])), 1e-9, String.join(",", c));

		// There are no parameters for 2021/06, so both customer types throw RecordSetException.
		ARE.setProperty("accountMonth", "2021/06");
		assertThrows(RecordSetException.class, () -> new ActualAssetsGroup().assetsGroupSplit(loan("01", "01", "0")));
		assertThrows(RecordSetException.class, () -> new ActualAssetsGroup().assetsGroupSplit(loan("03", "01", "0")));
	}

	/**
	 * Only these five fields exist; BALANCE is 100 and SURPLUSCOST stays unset.
	 */
	private static Record loan(String customerType, String fiveClassify, String overdueDays) {
		Record r = new Record();
		for (String f : new String[] { "CUSTOMERTYPE", "FIVECLASSIFY", "OVERDUESTATE", "BALANCE", "SURPLUSCOST" })
			r.addField(f);
		r.getField("CUSTOMERTYPE").setValue(customerType);
		r.getField("FIVECLASSIFY").setValue(fiveClassify);
		r.getField("OVERDUESTATE").setValue(overdueDays);
		r.getField("BALANCE").setValue(100.0);
		return r;
	}

	@Test
	void pageRecalculatesTheApplication() throws Exception {
		sql("insert into RESERVE_TOTAL (ACCOUNTMONTH,DUEBILLNO,CALCULATEFLAG,SURPLUSCOST,PRDDISCOUNT,RESERVESUM) values ('2024/09','P1','20',1000,200,50)",
				"insert into RESERVE_TOTAL (ACCOUNTMONTH,DUEBILLNO,CALCULATEFLAG,SURPLUSCOST,BALANCE,PRDDISCOUNT) values ('2024/09','P2','20',0,100,200)",
				"insert into RESERVE_TOTAL (ACCOUNTMONTH,DUEBILLNO,CALCULATEFLAG) values ('2024/09','P3','10')",
				"insert into RESERVE_APPLY values ('2024/09','P1',null,null)", "insert into RESERVE_APPLY values ('2024/09','P2',null,null)",
				"insert into RESERVE_APPLY values ('2024/09','P3',9,null)");
		try (Connection c = ARE.getDBConnection("rps")) {
			// P1 is material, so its reserve is 1000 − 200 + 50 = 850 with flag 20. P2 has a
			// surplus cost of 0 and comes out at 0.0 with flag 10.
			RCUnitForPage.calculateSingleReserve("2024/09", "P1", c, true);
			RCUnitForPage.calculateSingleReserve("2024/09", "P2", c, true);
			RCUnitForPage.calculateSingleReserve("2024/09", "P3", c, false);
			// P9 has no total row, and no apply row is created for it.
			RCUnitForPage.calculateSingleReserve("2024/09", "P9", c, true);
		}
		String row = "select RESERVESUM||' '||CALCULATEFLAG from RESERVE_APPLY where ACCOUNTMONTH='2024/09' and DUEBILLNO=";
		assertEquals("850.0 20", value(row + "'P1'"));
		assertEquals("0.0 10", value(row + "'P2'"));
		assertEquals("0.0 20", value(row + "'P3'"));
		assertEquals("0", value("select count(*) from RESERVE_APPLY where DUEBILLNO='P9'"));
	}
}
