/*
 * Computes the period-over-period growth rate of the current metric. It reads the metric's value
 * at the given time, moves a calendar to the last day of the preceding period chosen by
 * intervalEnum, and looks the metric up there. It returns the change relative to that value, and
 * reset() runs after the lookup whether it returns or throws.
 */
package com.galtanor.managereport.rule.func;

import bof.managereport.util.WeekUtils;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;

/** 
 * <pre>
 * 环比增长率
 * </pre>
 */
public class INCREMENTRATETOPREVIOUS extends BusinessFunc{

	/**
	 * Rate is (current - previous) / previous, dividing by the previous value: current 80 and
	 * previous 100 give -0.2. Previous 0 yields ±Infinity or NaN.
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
		Calendar cal = Calendar.getInstance();
		long orignalTime = time.getTime();
		cal.setTimeInMillis(orignalTime);

		switch (intervalEnum) {
		case DAY:
			cal.add(Calendar.DATE, -1);
			break;
		case WEEK:
			int weekCount = WeekUtils.dateToWeek(cal.getTime());
			// Week 1 has no earlier week in the same year, so the previous period ends on 31
			// December of the prior year.
			if(weekCount>1){
				Date newDate = WeekUtils.getDateByYearAndWeekcount(cal.get(Calendar.YEAR), weekCount-1);
				cal.setTime(newDate);
			}else{
				cal.add(Calendar.YEAR, -1);
				cal.set(Calendar.MONTH, 11);
				cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			}
			break;
		case TENDAYS:
			int dayOfMonth = cal.get(Calendar.DATE);
			// Days 1 to 10 go to the previous month's last day, 11 to 20 go to the 10th, and 21
			// onward go to the 20th: day 15 gives 1+1=2, so the 10th.
			int et = dayOfMonth/10+(dayOfMonth%10>0?1:0);
			switch( et ){
			case 1:
				cal.add(Calendar.MONTH, -1);
				cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
				break;
			case 2:
				cal.set(Calendar.DATE, 10);
				break;
			default:
				cal.set(Calendar.DATE, 20);
			break;
			}
			break;
		case FIVEDAYS:
			int fiveDate = cal.get(Calendar.DATE);
			// Five-day slots step back one slot: day 12 gives 3, so the 10th, and day 27 gives 6,
			// so the 25th, while days 1 to 5 take the previous month's last day.
			int ed = fiveDate/5+(fiveDate%5>0?1:0);
			switch( ed ){
			case 1:
				cal.add(Calendar.MONTH, -1);
				cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
				break;
			case 2:
				cal.set(Calendar.DATE, 5);
				break;
			case 3:
				cal.set(Calendar.DATE, 10);
				break;
			case 4:
				cal.set(Calendar.DATE, 15);
				break;
			case 5:
				cal.set(Calendar.DATE, 20);
				break;
			default:
				cal.set(Calendar.DATE, 25);
				break;
			}
			break;
		case MONTH:
			// The result is the prior month's last day, so 31 March becomes 28 or 29 February.
			cal.set(Calendar.DATE, 1);
			cal.add(Calendar.MONTH, -1);
			// 取当月最大日期
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			break;
		case QUARTER:
			int quarter = cal.get(Calendar.MONTH)+1;
			// The previous quarter's last month is picked, and the first quarter goes back to
			// December of the prior year. Day 1 is set before each month change so that a day like
			// 31 cannot roll over.
			int eq = quarter/3+(quarter%3>0?1:0);
			switch( eq ){
			case 1:
				cal.set(Calendar.DATE, 1);
				cal.add(Calendar.YEAR, -1);
				cal.set(Calendar.MONTH, 11);
				break;
			case 2:
				cal.set(Calendar.DATE, 1);
				cal.set(Calendar.MONTH, 2);
				break;
			case 3:
				cal.set(Calendar.DATE, 1);
				cal.set(Calendar.MONTH, 5);
				break;
			default:
				cal.set(Calendar.DATE, 1);
				cal.set(Calendar.MONTH, 8);
				break;
			}
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			break;
		case HALFYEAR:
			// The first half compares with 31 December of the prior year, and the second half with
			// 30 June.
			if( cal.get(Calendar.MONTH)<6 ){
				cal.set(Calendar.DATE, 1);
				cal.add(Calendar.YEAR, -1);
				cal.set(Calendar.MONTH, 11);
			} else {
				cal.set(Calendar.DATE, 1);
				cal.set(Calendar.MONTH, 5);
			}
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			break;
		case YEAR:
			cal.add(Calendar.YEAR, -1);
			cal.set(Calendar.MONTH, 11);
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			break;
		}
		try {
			Object returnValue = ruleExecutor.getTemplate().getMetricLibraryData().getDataInBinding(useOriginalData, 
					currentMetric, currentAttribute, null, null, null, new java.sql.Date(cal.getTimeInMillis()));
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
