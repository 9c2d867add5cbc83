/*
 * Steps a date back cycle times by the configured interval, each step landing on the last day of
 * the period before the one the date is in. It then reads the current metric and attribute for
 * that date from the template's metric library data, returning NaN unless the result is a Double.
 */
package com.galtanor.managereport.rule.func;

import bof.managereport.util.WeekUtils;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;

public class PREVIOUSVALUE extends BusinessFunc {

	@Override
	public double dowork(Date time, RuleExecutor ruleExecutor) {
		Calendar cal = Calendar.getInstance();
		long originalTime = time.getTime();
		cal.setTimeInMillis(originalTime);

		// Each pass starts from the previous result, so cycle 2 with MONTH turns 15 May into 30
		// April, then 31 March; a cycle of 0 or less leaves the input date unchanged.
		for (int i = 0; i < this.cycle; i++) {
			switch (this.intervalEnum) {
			case DAY:
				cal.add(Calendar.DATE, -1);
				break;
			case FIVEDAYS:
				int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
				// period is the ceiling of day/5: day 12 gives 3 and moves to the 10th, days 1 to
				// 5 go to the previous month's last day, and days 26 to 31 (period 6 or 7) fall to
				// the default 25th.
				int period = (dayOfMonth / 5) + (dayOfMonth % 5 > 0 ? 1 : 0);
				switch (period) {
				case 1:
					cal.add(Calendar.MONTH, -1);
					cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
					break;
				case 2:
					cal.set(Calendar.DAY_OF_MONTH, 5);
					break;
				case 3:
					cal.set(Calendar.DAY_OF_MONTH, 10);
					break;
				case 4:
					cal.set(Calendar.DAY_OF_MONTH, 15);
					break;
				case 5:
					cal.set(Calendar.DAY_OF_MONTH, 20);
					break;
				default:
					cal.set(Calendar.DAY_OF_MONTH, 25);
					break;
				}
				break;
			case TENDAYS:
				dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
				// Days 1 to 10 go to the previous month's end, 11 to 20 to the 10th, and 21 to 31
				// (period 3 or 4) to the 20th.
				period = (dayOfMonth / 10) + (dayOfMonth % 10 > 0 ? 1 : 0);
				switch (period) {
				case 1:
					cal.add(Calendar.MONTH, -1);
					cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
					break;
				case 2:
					cal.set(Calendar.DAY_OF_MONTH, 10);
					break;
				default:
					cal.set(Calendar.DAY_OF_MONTH, 20);
					break;
				}
				break;
			case MONTH:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.MONTH, -1);
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
			case QUARTER:
				int month = cal.get(Calendar.MONTH) + 1;
				// May (5) gives quarter 2 and lands on 31 March; setting day 1 before the month
				// keeps a day like 31 from rolling June into July.
				int quarter = (month / 3) + (month % 3 > 0 ? 1 : 0);
				switch (quarter) {
				case 1:
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.add(Calendar.YEAR, -1);
					cal.set(Calendar.MONTH, 11);
					break;
				case 2:
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.MONTH, 2);
					break;
				case 3:
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.MONTH, 5);
					break;
				default:
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.MONTH, 8);
					break;
				}
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
			case HALFYEAR:
				if (cal.get(Calendar.MONTH) < 6) {
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.add(Calendar.YEAR, -1);
					cal.set(Calendar.MONTH, 11);
				} else {
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.MONTH, 5);
				}
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
			case YEAR:
				cal.add(Calendar.YEAR, -1);
				cal.set(Calendar.MONTH, 11);
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
			case WEEK:
				// From week 2 on, the date becomes the WeekUtils date for the same year's
				// preceding week; week 1 or less drops to 31 December of the prior year.
				int week = WeekUtils.dateToWeek(cal.getTime());
				if (week > 1) {
					cal.setTime(WeekUtils.getDateByYearAndWeekcount(cal.get(Calendar.YEAR), week - 1));
				} else {
					cal.add(Calendar.YEAR, -1);
					cal.set(Calendar.MONTH, 11);
					cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				}
				break;
			}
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
