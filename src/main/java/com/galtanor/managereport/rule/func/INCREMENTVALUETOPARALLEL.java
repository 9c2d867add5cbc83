/*
 * Computes the year-over-year increment of the current metric as a plain difference. It picks its
 * prior-year comparison date by the same intervalEnum rules as the year-over-year growth rate,
 * looks the metric up there and subtracts. Unlike the rate, one missing side counts as zero, and
 * reset() runs after the lookup whether it returns or throws.
 */
package com.galtanor.managereport.rule.func;

import bof.managereport.util.WeekUtils;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** 
 * <pre>
 * 同比增量
 * </pre>
 */
public class INCREMENTVALUETOPARALLEL extends BusinessFunc{

	/**
	 * Returns the current value minus the prior-year value, so current 120 and prior 100 give 20.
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
				// 29 February in a leap year has no prior-year match, so the result is NaN.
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
			// A week number whose date lands in a different year than the shifted date has no
			// comparison, so the result is NaN.
			if(oldYear != newYear){
				return Double.NaN;
			}
			break;
		case TENDAYS:
			cal.add(Calendar.YEAR, -1);
			int tenDate = cal.get(Calendar.DATE);
			// The ten-day slot's end is used: day 15 gives 2, so the 20th, and days 21 onward take
			// the month's last day.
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
			// The five-day slot's end is used: day 12 gives 3, so the 15th, and days 26 onward
			// take the month's last day.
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
			// Day 1 is set first so that changing the month cannot roll a day like 31 forward.
			cal.set(Calendar.DATE, 1);
			int quarter = cal.get(Calendar.MONTH)+1;
			// The quarter end comes from the ceiling of month/3: May gives 2, so 30 June.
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
					currentMetric, currentAttribute, null, null, null, new java.sql.Date(cal.getTimeInMillis()));
			//存在非数字类型的指标因子
			if(!(returnValue instanceof Double)){
				// A non-Double lookup, including null, gives NaN even when the current value
				// exists.
				return Double.NaN;
			}
			double data = (Double) returnValue;
			// NaN results here only when both values are missing; one missing side counts as 0, so
			// current NaN and prior 50 give -50.
			if (Double.isNaN(curval) && Double.isNaN(data)) {
				return Double.NaN;
			} else {
				return (Double.isNaN(curval) ? 0 : curval)
						- (Double.isNaN(data) ? 0 : data);
			}
		} finally {
			reset();
		}
	}

}
