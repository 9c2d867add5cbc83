/*
 * Moves the given date to the first day of the interval period that contains it. It then reads the
 * current metric and attribute for that date from the template's metric library data, returning
 * NaN unless the result is a Double.
 */
package com.galtanor.managereport.rule.func;

import bof.managereport.util.WeekUtils;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;

public class STARTVALUE extends BusinessFunc {

	@Override
	public double dowork(Date time, RuleExecutor ruleExecutor) {
		Calendar cal = Calendar.getInstance();
		long originalTime = time.getTime();
		cal.setTimeInMillis(originalTime);

		switch (this.intervalEnum) {
		case FIVEDAYS:
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			// The ceiling of day/5 picks the period: day 12 gives 3 and moves to the 11th, and
			// days 26 to 31 (period 6 or 7) share the default start on the 26th.
			int period = (dayOfMonth / 5) + (dayOfMonth % 5 > 0 ? 1 : 0);
			switch (period) {
			case 1:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 2:
				cal.set(Calendar.DAY_OF_MONTH, 6);
				break;
			case 3:
				cal.set(Calendar.DAY_OF_MONTH, 11);
				break;
			case 4:
				cal.set(Calendar.DAY_OF_MONTH, 16);
				break;
			case 5:
				cal.set(Calendar.DAY_OF_MONTH, 21);
				break;
			default:
				cal.set(Calendar.DAY_OF_MONTH, 26);
				break;
			}
			break;
		case TENDAYS:
			dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			// Days 1 to 10 start on the 1st, 11 to 20 on the 11th, and 21 to 31 on the 21st.
			period = (dayOfMonth / 10) + (dayOfMonth % 10 > 0 ? 1 : 0);
			switch (period) {
			case 1:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 2:
				cal.set(Calendar.DAY_OF_MONTH, 11);
				break;
			default:
				cal.set(Calendar.DAY_OF_MONTH, 21);
				break;
			}
			break;
		case MONTH:
			cal.set(Calendar.DAY_OF_MONTH, 1);
			break;
		case QUARTER:
			int month = cal.get(Calendar.MONTH) + 1;
			// The ceiling of month/3, with MONTH zero-based: August (8) gives quarter 3 and moves
			// to 1 July.
			int quarter = (month / 3) + (month % 3 > 0 ? 1 : 0);
			switch (quarter) {
			case 1:
				cal.set(Calendar.MONTH, 0);
				break;
			case 2:
				cal.set(Calendar.MONTH, 3);
				break;
			case 3:
				cal.set(Calendar.MONTH, 6);
				break;
			default:
				cal.set(Calendar.MONTH, 9);
				break;
			}
			cal.set(Calendar.DAY_OF_MONTH, 1);
			break;
		case HALFYEAR:
			if (cal.get(Calendar.MONTH) < 6) {
				cal.set(Calendar.MONTH, 0);
			} else {
				cal.set(Calendar.MONTH, 6);
			}
			cal.set(Calendar.DAY_OF_MONTH, 1);
			break;
		case YEAR:
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, 0);
			break;
		case WEEK:
			// From week 2 on, the date is the WeekUtils date for the same year's preceding week
			// plus one day; week 1 or less goes to 1 January.
			int week = WeekUtils.dateToWeek(cal.getTime());
			if (week > 1) {
				cal.setTime(WeekUtils.getDateByYearAndWeekcount(cal.get(Calendar.YEAR), week - 1));
				cal.add(Calendar.DATE, 1);
			} else {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, 0);
			}
			break;
		}
		try {
			Object returnValue = ruleExecutor.getTemplate().getMetricLibraryData().getDataInBinding(useOriginalData, this.currentMetric, this.currentAttribute,
					null, null, null, new java.sql.Date(cal.getTimeInMillis()));
			// A null or non-Double result gives NaN; reset runs in finally whether the lookup
			// returns or throws.
			if (!(returnValue instanceof Double)) {
				return Double.NaN;
			}
			return (Double) returnValue;
		} finally {
			this.reset();
		}
	}

}
