/*
 * Computes a metric's change since the start of the current period: the current value minus the
 * value bound to the start date of the period containing the given date. The switch on
 * intervalEnum moves a calendar to that start date, and a single getDataInBinding lookup reads the
 * opening value. If both values are missing the result is NaN; if only one is missing it counts as
 * zero. reset() is called after the lookup.
 */
package com.galtanor.managereport.rule.func;

import bof.managereport.util.WeekUtils;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;

/**
 * @ClassName INCREMENTVALUETOSTART
 * @Description 对比期初增量值
 * <p>
 * 属于对比当期周期开始统计时到当前日期的增量值
 * 返回指定日期相对于当前周期开始统计日期的增量值（公式：本期数值-期初统计数值）
 */
public class INCREMENTVALUETOSTART extends BusinessFunc {
    @Override
    public double dowork(Date time, RuleExecutor ruleExecutor) {
        // Any Number is widened to double; null or a non-numeric result becomes NaN, which the
        // final subtraction treats as zero unless the start value is also missing.
        Object currentRaw = ruleExecutor.getTemplate().getMetricLibraryData().getData(
                currentMetric, currentAttribute, useOriginalData);
        double current;
        if (currentRaw instanceof Number) {
            current = ((Number) currentRaw).doubleValue();
        } else {
            current = Double.NaN;
        }

        Calendar cal = Calendar.getInstance();
        long originalTime = time.getTime();
        cal.setTimeInMillis(originalTime);
        switch (intervalEnum) {
            // For a daily interval the start date is the given date itself, so the lookup reads
            // the value bound to that same day.
            case DAY: {
                break;
            }
            case FIVEDAYS: {
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Ceiling of day/5 picks the block, and each block starts on day 5 × (block − 1) +
                // 1; days 26 to 31 give block 6 or 7 and start on day 26. Example: day 14 gives
                // block 3, which starts on day 11.
                int fiveDays = day / 5 + (day % 5 > 0 ? 1 : 0);
                switch (fiveDays) {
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
            }
            case TENDAYS: {
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Days 1–10 start on day 1, days 11–20 on day 11, and day 21 onward, including day
                // 31, on day 21.
                int tenDays = day / 10 + (day % 10 > 0 ? 1 : 0);
                switch (tenDays) {
                    case 1:
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 2:
                        cal.set(Calendar.DAY_OF_MONTH, 11);
                        break;
                    default:
                        cal.set(Calendar.DAY_OF_MONTH, 21);
                }
                break;
            }
            case MONTH: {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                break;
            }
            case QUARTER:
                int month = cal.get(Calendar.MONTH) + 1;
                // Ceiling of month/3 gives the quarter, whose first month is set before day 1;
                // e.g. 2024-05-20 gives quarter 2 and the start date 2024-04-01.
                int quarter = month / 3 + (month % 3 > 0 ? 1 : 0);
                switch (quarter) {
                    case 1:
                        cal.set(Calendar.MONTH, Calendar.JANUARY);
                        break;
                    case 2:
                        cal.set(Calendar.MONTH, Calendar.APRIL);
                        break;
                    case 3:
                        cal.set(Calendar.MONTH, Calendar.JULY);
                        break;
                    default:
                        cal.set(Calendar.MONTH, Calendar.OCTOBER);
                        break;
                }
                cal.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case HALFYEAR: {
                // Zero-based months put everything before JULY in the first half, which starts on
                // January 1; July onward starts on July 1.
                if (cal.get(Calendar.MONTH) < Calendar.JULY) {
                    cal.set(Calendar.MONTH, Calendar.JANUARY);
                } else {
                    cal.set(Calendar.MONTH, Calendar.JULY);
                }
                cal.set(Calendar.DAY_OF_MONTH, 1);
                break;
            }
            case YEAR: {
                // Any date gives January 1 of its own year.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                break;
            }
            case WEEK: {
                // From week 2 onward the start is the day after the date WeekUtils gives for the
                // previous week number; week 1 starts on January 1 of the same year.
                int week = WeekUtils.dateToWeek(cal.getTime());
                if (week > 1) {
                    cal.setTime(WeekUtils.getDateByYearAndWeekcount(cal.get(Calendar.YEAR), week - 1));
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.MONTH, Calendar.JANUARY);
                }
                break;
            }
        }
        try {
            // The start date is passed as a java.sql.Date; a result that is not a Double,
            // including null, makes the function return NaN.
            Object previousRaw = ruleExecutor.getTemplate().getMetricLibraryData()
                    .getDataInBinding(useOriginalData, currentMetric, currentAttribute, null, null, null, new java.sql.Date(cal.getTimeInMillis()));
            if (!(previousRaw instanceof Double)) {
                return Double.NaN;
            }
            double previous = (double) previousRaw;
            // Both sides missing gives NaN; one missing side counts as zero, e.g. current 50 with
            // start 30 gives 20, and current 50 with start NaN gives 50.
            if (Double.isNaN(current) && Double.isNaN(previous)) {
                return Double.NaN;
            }
            return (Double.isNaN(current) ? 0 : current) - (Double.isNaN(previous) ? 0 : previous);
        } finally {
            // reset() runs whether the lookup returns a value, returns NaN or throws.
            reset();
        }
    }
}
