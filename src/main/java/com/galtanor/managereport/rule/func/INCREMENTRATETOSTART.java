/*
 * Computes the growth of the current metric relative to the first day of the period that contains
 * the given time. The calendar is moved to that start date according to intervalEnum, the metric
 * is looked up there, and the change is divided by that value. DAY has no case, so its date stays
 * as given. A non-numeric current value or a non-Double lookup gives NaN, and reset() runs after
 * the lookup whether it returns or throws.
 */
package com.galtanor.managereport.rule.func;

import bof.managereport.util.WeekUtils;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;

/** 
 * <pre>
 * 较期初增长率
 * </pre>
 */
public class INCREMENTRATETOSTART extends BusinessFunc{
	/**
	 * Rate against the start of the current period: (current - start) / start. Start 0 yields
	 * ±Infinity or NaN.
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
		case WEEK:
			int weekCount = WeekUtils.dateToWeek(cal.getTime());
			// After week 1, the start is the day after the date WeekUtils gives for the previous
			// week number; in week 1 the start is 1 January.
			if(weekCount>1){
				Date newDate = WeekUtils.getDateByYearAndWeekcount(cal.get(Calendar.YEAR), weekCount-1);
				cal.setTime(newDate);
				cal.add(Calendar.DATE, 1);
			}else{
				cal.set(Calendar.DATE, 1);
				cal.set(Calendar.MONTH, 0);
			}
			break;
		case TENDAYS:
			int dayOfMonth = cal.get(Calendar.DATE);
			// The start days are 1, 11 and 21: day 15 gives 1+1=2, so the 11th.
			int et = dayOfMonth/10+(dayOfMonth%10>0?1:0);
			switch( et ){
			case 1:
				cal.set(Calendar.DATE, 1);
				break;
			case 2:
				cal.set(Calendar.DATE, 11);
				break;
			default:
				cal.set(Calendar.DATE, 21);
				break;
			}
			break;
		case FIVEDAYS:
			int date = cal.get(Calendar.DATE);
			// Five-day slots start on 1, 6, 11, 16, 21 or 26: day 12 gives 2+1=3, so the 11th.
			int ef = date/5+(date%5>0?1:0);
			switch( ef ){
			case 1:
				cal.set(Calendar.DATE, 1);
				break;
			case 2:
				cal.set(Calendar.DATE, 6);
				break;
			case 3:
				cal.set(Calendar.DATE, 11);
				break;
			case 4:
				cal.set(Calendar.DATE, 16);
				break;
			case 5:
				cal.set(Calendar.DATE, 21);
				break;
			default:
				cal.set(Calendar.DATE, 26);
				break;
			}
			break;
		case MONTH:
			cal.set(Calendar.DATE, 1);
			break;
		case QUARTER:
			int quarter = cal.get(Calendar.MONTH)+1;
			// The quarter's first month index is 0, 3, 6 or 9: August is 8, and 8/3+1=3, so 1
			// July.
			int eq = quarter/3+(quarter%3>0?1:0);
			switch( eq ){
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
			cal.set(Calendar.DATE, 1);
			break;
		case HALFYEAR:
			if( cal.get(Calendar.MONTH)<6 ){
				cal.set(Calendar.MONTH, 0);
			} else {
				cal.set(Calendar.MONTH, 6);
			}
			cal.set(Calendar.DATE, 1);
			break;
		case YEAR:
			cal.set(Calendar.DATE, 1);
			cal.set(Calendar.MONTH, 0);
		}
		try {
			Object returnValue = ruleExecutor.getTemplate().getMetricLibraryData().getDataInBinding(useOriginalData, 
					currentMetric, currentAttribute, null, null, null, new java.sql.Date(cal.getTimeInMillis()));
			//存在非数字类型的指标因子
			if(!(returnValue instanceof Double)){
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
