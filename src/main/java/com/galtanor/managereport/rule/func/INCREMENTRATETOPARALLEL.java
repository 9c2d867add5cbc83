/*
 * Computes the year-over-year growth rate of the current metric. It reads the metric's value at
 * the given time, moves a calendar back one year to the end of the matching period chosen by
 * intervalEnum, and looks the metric up at that date. It returns the change relative to that
 * earlier value, and reset() runs after the second lookup whether it returns or throws.
 */
package com.galtanor.managereport.rule.func;

import bof.managereport.util.WeekUtils;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** 
 * <pre>
 * 同比增长率
 * </pre>
 */
public class INCREMENTRATETOPARALLEL extends BusinessFunc{

	/**
	 * Rate is (current - prior) / prior, dividing by the prior value: current 120 and prior
	 * 100 give 20/100 = 0.2. Prior 0 yields ±Infinity, or NaN if current is also 0.
	 */
	@Override
	public double dowork(Date time, RuleExecutor ruleExecutor) {
		Object ret = ruleExecutor.getTemplate().getMetricLibraryData().getData(currentMetric, currentAttribute, useOriginalData);
		double curval = Double.NaN;

		if (ret instanceof Number) {
			Number num = (Number)ret;
			curval = num.doubleValue();
		}

		//前期时间
		GregorianCalendar cal = new GregorianCalendar();
		long orignalTime = time.getTime();
		cal.setTimeInMillis(orignalTime);

		switch (intervalEnum) {
		case DAY:
			// 闰年的2月29号不算
			if (cal.isLeapYear(cal.get(Calendar.YEAR)) && cal.get(Calendar.MONTH) == Calendar.FEBRUARY
					&& cal.get(Calendar.DAY_OF_MONTH) == 29) {
				// 29 February has no counterpart a year earlier, so no comparison is made;
				// isLeapYear is the reason the calendar is built directly as a GregorianCalendar.
				return Double.NaN;
			}
			cal.add(Calendar.YEAR, -1);
			break;
		case WEEK:
			int weekCount = WeekUtils.dateToWeek(cal.getTime());
			cal.add(Calendar.YEAR, -1);
			int oldYear = cal.get(Calendar.YEAR);
			Date newDate = WeekUtils.getDateByYearAndWeekcount(cal.get(Calendar.YEAR), weekCount);
			cal.setTime(newDate);
			int newYear = cal.get(Calendar.YEAR);
			// If the date for that week number lies in a different year than the shifted date, the
			// periods do not match and the result is NaN.
			if(oldYear != newYear){
				return Double.NaN;
			}
			break;
		case TENDAYS:
			cal.add(Calendar.YEAR, -1);
			int tenDate = cal.get(Calendar.DATE);
			// The ceiling of day/10 picks the ten-day slot, and the slot's last day is used: day
			// 15 gives 1+1=2, so the 20th, while days 21 to 31 take the month's last day.
			int et = tenDate/10+(tenDate%10>0?1:0);
			switch( et ){
			case 1:
				cal.set(Calendar.DATE, 10);
				break;
			case 2:
				cal.set(Calendar.DATE, 20);
				break;
			default:
				cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
				break;
			}
				
			break;
		case FIVEDAYS:
			cal.add(Calendar.YEAR, -1);
			int fiveDate = cal.get(Calendar.DATE);
			// Five-day slots work the same way: day 12 gives 2+1=3, so the 15th, while days 26 to
			// 31 give 6 or 7 and take the month's last day.
			int em = fiveDate/5+(fiveDate%5>0?1:0);
			switch( em ){
			case 1:
				cal.set(Calendar.DATE, 5);
				break;
			case 2:
				cal.set(Calendar.DATE, 10);
				break;
			case 3:
				cal.set(Calendar.DATE, 15);
				break;
			case 4:
				cal.set(Calendar.DATE, 20);
				break;
			case 5:
				cal.set(Calendar.DATE, 25);
				break;
			default:
				cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
				break;
			}
			
			break;
		case MONTH:
			cal.add(Calendar.YEAR, -1);
			// 取当月最大日期
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			break;
		case QUARTER:
			cal.add(Calendar.YEAR, -1);
			// Day 1 is set first so that setting the month cannot roll a day like 31 into the
			// following month.
			cal.set(Calendar.DATE, 1);
			int quarter = cal.get(Calendar.MONTH)+1;
			// The ceiling of month/3 gives the quarter, which ends in month index 2, 5, 8 or 11:
			// May is 5, and 5/3+1=2, so 30 June.
			int eq = quarter/3+(quarter%3>0?1:0);
			switch( eq ){
			case 1:
				cal.set(Calendar.MONTH, 2);
				break;
			case 2:
				cal.set(Calendar.MONTH, 5);
				break;
			case 3:
				cal.set(Calendar.MONTH, 8);
				break;
			default:
				cal.set(Calendar.MONTH, 11);
				break;
			}
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			break;
		case HALFYEAR:
			cal.add(Calendar.YEAR, -1);
			cal.set(Calendar.DATE, 1);
			if( cal.get(Calendar.MONTH)<6 ){
				cal.set(Calendar.MONTH, 5);
			} else {
				cal.set(Calendar.MONTH, 11);
			}
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			break;
		case YEAR:
			cal.add(Calendar.YEAR, -1);
			// 取年末最大日期
			cal.set(Calendar.MONTH, 11);
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		}
		try {

			Object returnValue = ruleExecutor.getTemplate().getMetricLibraryData().getDataInBinding(useOriginalData, 
					currentMetric, currentAttribute, null, null,null, new java.sql.Date(cal.getTimeInMillis()));
			//存在非数字类型的指标因子
			if(!(returnValue instanceof Double)){
				// Any type other than Double, including null, gives NaN.
				return Double.NaN;
			}
			double data = (Double) returnValue;

			if (Double.isNaN(curval) || Double.isNaN(data)) {
				return Double.NaN;
			} else {
				double denominator = data;
				double numerator = curval - data;
				return numerator / denominator;
			}
		} finally {
			reset();
		}

	}

}
