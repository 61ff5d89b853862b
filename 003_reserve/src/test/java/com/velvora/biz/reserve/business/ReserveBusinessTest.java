/*
 * Checks the reserve business helpers one at a time: account-month and date arithmetic, base
 * dates, cash-flow discounting, import conversions, and lookups of totals, exchange rates and
 * customer parameters. The rows they read are inserted once into rps before all tests, and the
 * test methods only read them. The @BeforeAll method also sets srcDataBase and desDataBase on ARE
 * globally.
 */
package com.velvora.biz.reserve.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvora.are.ARE;
import com.velvora.are.util.StringFunction;

class ReserveBusinessTest {

	@BeforeAll
	static void data() throws Exception {
		ARE.setProperty("srcDataBase", "als");
		ARE.setProperty("desDataBase", "rps");
		String due = StringFunction.getRelativeDate(StringFunction.getToday(), -45);
		String future = StringFunction.getRelativeDate(StringFunction.getToday(), 10);
		try (Connection c = ARE.getDBConnection("rps"); Statement st = c.createStatement()) {
			for (String s : new String[] { "insert into BUSINESS_DUEBILL (SERIALNO,ACTUALMATURITY) values ('U1','" + due + "')",
					"insert into BUSINESS_DUEBILL (SERIALNO,ACTUALMATURITY) values ('U2','" + future + "')",
					"insert into BUSINESS_CONTRACT values ('U1','UC1',100,null)", "insert into BUSINESS_CONTRACT values ('U2','UC1',50,' ')",
					"insert into BUSINESS_CONTRACT values ('U3','UC1',7,'2024/01/01')",
					"insert into RESERVE_TOTAL (ACCOUNTMONTH,DUEBILLNO,ISEVERDEVALUE,RESERVESUM) values ('2019/03','U1','1',50)",
					"insert into RESERVE_TOTAL (ACCOUNTMONTH,DUEBILLNO,ISEVERDEVALUE,RESERVESUM) values ('2019/06','U1','2',60)",
					"insert into RESERVE_ERATE values ('2019/06','USD','2019/06/01',7.1)",
					"insert into RESERVE_ERATE values ('2019/06','EUR','2019/07/01',8)",
					"insert into RESERVE_ENTPARA (ACCOUNTMONTH,ASSETSTYPE,RATEOFLOSS) values ('2019/06','01',1.5)" })
				st.execute(s);
		}
	}

	@Test
	void accountMonthsAndDates() throws Exception {
		// The account month is the end of the period containing the date: quarterly for 2024/05/20
		// gives 2024/06, yearly gives 2024/12, and monthly keeps 2024/05.
		assertEquals("2024/06", DateTools.getAccountMonth("2024/05/20", 3));
		assertEquals("2024/12", DateTools.getAccountMonth("2024/05", 12));
		assertEquals("2024/05", DateTools.getAccountMonth("2024/05/20", 1));
		assertEquals("2024/06", DateTools.getAccountMonth("2024/05/20", 6));
		// An unpadded month gives null, and a frequency of 0 throws.
		assertNull(DateTools.getAccountMonth("2024/5/20", 1));
		assertThrows(Exception.class, () -> DateTools.getAccountMonth("2024/05/20", 0));
		String yesterday = StringFunction.getRelativeDate(StringFunction.getToday(), -1);
		// The literal pattern yyyy/MM/dd stands for yesterday.
		assertEquals(DateTools.getAccountMonth(yesterday, 1), DateTools.getAccountMonth("yyyy/MM/dd", 1));

		// Both full dates and year/month forms pass; an impossible day, an unpadded month or null
		// fail.
		assertTrue(DateTools.checkDateFormat("2024/02/29"));
		assertTrue(DateTools.checkDateFormat("2024/06"));
		assertFalse(DateTools.checkDateFormat("2000/02/30"));
		assertFalse(DateTools.checkDateFormat("2000/8/01"));
		assertFalse(DateTools.checkDateFormat(null));

		// Gives the end of the previous period: 2024/05 half-yearly gives 2023/12, and 2024/01
		// monthly crosses back into 2023.
		assertEquals("2024/03", DateTools.getLastAccountMonth("2024/06", 3));
		assertEquals("2023/12", DateTools.getLastAccountMonth("2024/05", 6));
		assertEquals("2023/12", DateTools.getLastAccountMonth("2024/01", 1));
		assertEquals("2024/12", DateTools.getFinishAccountMonth("2024/11/30", 3));
		// Later minus earlier in months, so the result is negative when the second month comes
		// first.
		assertEquals(5, DateTools.getMonthDifference("2024/01", "2024/06"));
		assertEquals(-6, DateTools.getMonthDifference("2024/06", "2023/12"));
		// From 2024/05/17 to 2024/07/01 is 14 + 30 + 1 = 45 days.
		assertEquals(45, DateTools.getDateDistance("2024/05/17", "2024/07/01"));
		assertEquals("2024/02/29", DateTools.getYesterday("2024/03/01"));
		// An unparseable date gives null rather than an exception.
		assertNull(DateTools.getYesterday("bad"));
		assertEquals("2024/02/29", DateTools.getMonthLastDay("2024/02"));
		assertEquals("2023/02/28", DateTools.getMonthLastDay("2023/02/10"));
	}

	@Test
	void baseDateByModelAndScope() throws Exception {
		// Model 10 gives the day before the last day of the period: 08/31 gives 08/30, the quarter
		// end 09/30 gives 09/29, and 12/31 gives 12/30. Scope 0 gives the day before the given
		// date.
		assertEquals("2024/08/30", new BaseDateManager("10", 1, "2024/08/15").getBaseDate());
		assertEquals("2024/09/29", new BaseDateManager("10", 3, "2024/08/15").getBaseDate());
		assertEquals("2024/12/30", new BaseDateManager("10", 6, "2024/08/15").getBaseDate());
		assertEquals("2024/08/14", new BaseDateManager("10", 0, "2024/08/15").getBaseDate());
		// Model 20 ignores the date and scope and gives yesterday. Model 30 and scope 2 throw.
		assertEquals(StringFunction.getRelativeDate(StringFunction.getToday(), -1), new BaseDateManager("20", 3, "2024/08/15").getBaseDate());
		assertThrows(Exception.class, () -> new BaseDateManager("30", 1, "2024/08/15").getBaseDate());
		assertThrows(Exception.class, () -> new BaseDateManager("10", 2, "2024/08/15").getBaseDate());
	}

	@Test
	void cashFlowsAreDiscountedToTheBaseDate() throws Exception {
		// 110 / (1 + 0.1)^1 = 100.
		assertEquals(100, CashFlowDiscountFormula.getCashFlow(0.1, 110, 1), 1e-9);
		CashFlowDiscountFormula monthly = new CashFlowDiscountFormula("10", 1, "2024/08/15");
		// A one-month factor of 1.1, which is 1.2 over 12 months: a flow a month after the base
		// date 2024/08/30 discounts 110 to 100. A flow a month before it compounds 110 to 121.
		assertEquals(100, monthly.getCashFlow(1.2, new double[] { 110 }, new String[] { "2024/09/29" }), 1e-9);
		assertEquals(121, monthly.getCashFlow(1.2, new double[] { 110 }, new String[] { "2024/07/31" }), 1e-9);
		// At a zero rate the flows are simply summed.
		assertEquals(2000, monthly.getCashFlow(0, new double[] { 1000, 1000 }, new String[] { "2024/09/29", "2024/10/29" }));
		assertThrows(Exception.class, () -> new CashFlowDiscountFormula("10", 2, "2024/08/15").getCashFlow(1.2, new double[] { 1 }, new String[] { "2024/09/29" }));
	}

	@Test
	void importConversions() throws Exception {
		ReserveDataConvert rdc = new ReserveDataConvert();
		// The bands are: up to 0 days gives 0, 1–30 gives 10, 31–90 gives 20, 91–180 gives 30,
		// 181–360 gives 40, and above 360 gives 60.
		int[] days = { -5, 0, 1, 30, 31, 90, 91, 180, 181, 360, 361 };
		String[] signs = { "0", "0", "10", "10", "20", "20", "30", "30", "40", "40", "60" };
		for (int i = 0; i < days.length; i++)
			assertEquals(signs[i], rdc.getOverDueSign(days[i]), "days " + days[i]);
		assertEquals(45, rdc.getOverDays("U1"));
		assertEquals(0, rdc.getOverDays("U2"));

		// The month's own row is read first. Otherwise the flag comes from the row one period
		// back, so 2019/04 monthly reads 2019/03. With no row the flag is "2" and the reserve sum
		// is 0.
		assertEquals("2", rdc.isEverValue("2019/06", "U1", 3), "this month's row first");
		assertEquals(60, rdc.getNewestReserveSum("2019/06", "U1", 3));
		assertEquals("1", rdc.isEverValue("2019/03", "U1", 3));
		assertEquals("1", rdc.isEverValue("2019/04", "U1", 1), "one period back");
		assertEquals("2", rdc.isEverValue("2018/06", "U1", 3));
		assertEquals(0, rdc.getNewestReserveSum("2018/06", "U1", 3));

		// 100 × 7.1 = 710.
		assertEquals(710, rdc.getRMBBalance(100, 7.1), 1e-9);
		assertEquals(150, rdc.getContractBalance("UC1"));
		assertEquals("1", rdc.isEntMaxTotal("UC1"), "an unset limit makes every customer material");
		// With the enterprise limit equal to the balance of 150, UC1 still counts as material
		// ("1"). The individual limit of 151 is above the balance, so the individual result is
		// "2".
		rdc.setEntLimitBalance(150);
		rdc.setIndLimitBalance(151);
		assertEquals("1", rdc.isEntMaxTotal("UC1"));
		assertEquals("2", rdc.isIndMaxTotal("UC1"));

		// Flag 20 when either material flag is "1" or the class is 03; otherwise, including nulls,
		// flag 10.
		assertEquals("10", rdc.getCalculateFlag("2", "2", "02"));
		assertEquals("20", rdc.getCalculateFlag("1", "2", "01"));
		assertEquals("20", rdc.getCalculateFlag("2", "1", "01"));
		assertEquals("20", rdc.getCalculateFlag("2", "2", "03"));
		assertEquals("10", rdc.getCalculateFlag(null, null, null));
		assertEquals("20", rdc.getCalculateFlag("05"));
		assertEquals("20", rdc.getCalculateFlag("1", "01"));

		// Monthly 0.005 × 12 = 0.06 annual, and a yearly 0.036 / 360 = 0.0001 daily. A null source
		// unit or an unknown target unit gives 0.
		assertEquals(0.06, rdc.transferContractRateToAuditRate("月", 0.005, "年"), 1e-12);
		assertEquals(0.005, rdc.transferContractRateToAuditRate("月", 0.005, "月"), 1e-12);
		assertEquals(0.0001, rdc.transferContractRateToAuditRate("年", 0.036, "日"), 1e-12);
		assertEquals(0, rdc.transferContractRateToAuditRate(null, 0.07, "年"));
		assertEquals(0, rdc.transferContractRateToAuditRate("年", 0.06, "X"));

		// A null class defaults to 01.
		assertEquals("01", rdc.getClassifyResult(null));
		assertEquals("04", rdc.getClassifyResult("04"));
	}

	@Test
	void totalsRatesAndParameters() throws Exception {
		ReserveTotal total = new ReserveTotal("rps");
		// A total is found by month and duebill number. An unknown duebill or a month written with
		// a dash gives null.
		assertEquals(60, total.getCurrentReserveTotal("2019/06", "U1").getField("RESERVESUM").getDouble());
		assertNull(total.getCurrentReserveTotal("2019/06", "U9"));
		assertNull(total.getCurrentReserveTotal("2019-06", "U1"));
		// Three months back from 2019/06 is the 2019/03 row, whose reserve is 50; the field is
		// found under mixed-case ReserveSum.
		assertEquals(50, total.getLastReserveTotal("2019/06", "U1", 3).getField("ReserveSum").getDouble());

		ReserveErate rate = new ReserveErate(true);
		// The currency match ignores case. A rate that takes effect next month is left out, so EUR
		// gives 0, and 2019/06 has a single record.
		assertEquals(7.1, rate.getExchangeRate("2019/06", "usd"));
		assertEquals(0, rate.getExchangeRate("2019/06", "EUR"), "a rate effective next month is left out");
		assertEquals(1, rate.getRateRecords("2019/06").size());
		assertEquals(0, rate.getExchangeRate("2019-06", "USD"), "an invalid month has no rate");
		assertEquals(0, rate.getExchangeRate("2019-06", "USD"), "nor has it once cached");

		ReserveCustomerPara para = new ReserveCustomerPara("rps", "RESERVE_ENTPARA", true);
		// A parameter row is found by month and asset type, and a missing type gives null, again
		// on a repeat lookup.
		assertEquals(1.5, para.getReservePara("2019/06", "01").getField("RATEOFLOSS").getDouble());
		assertNull(para.getReservePara("2019/06", "03"));
		assertNull(para.getReservePara("2019/06", "03"), "a miss is cached");
	}
}
