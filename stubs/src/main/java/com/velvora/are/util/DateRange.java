package com.velvora.are.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Stand-in for the platform's date span: from one date ("yyyy/MM/dd" or "yyyy/MM") to another;
 * intervals are the second date minus the first.
 */
public class DateRange {
	private final LocalDate from;
	private final LocalDate to;

	public DateRange(String from, String to) {
		this.from = parse(from);
		this.to = parse(to);
	}

	public DateRange(Date from, Date to) {
		this.from = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		this.to = to.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static LocalDate parse(String s) {
		String[] p = s.split("/");
		return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p.length > 2 ? Integer.parseInt(p[2]) : 1);
	}

	public int intervalDays() {
		return (int) ChronoUnit.DAYS.between(from, to);
	}

	/** Whole months between the two ends, the days left out; signed. */
	public int intervalMonths(boolean flag) {
		return (to.getYear() * 12 + to.getMonthValue()) - (from.getYear() * 12 + from.getMonthValue());
	}
}
