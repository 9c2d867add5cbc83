/*
 * Computes a metric's change over the previous period: the current value read from the template's
 * metric library, minus the value bound to a date in the period before the one containing the
 * given date. For most interval kinds that date is the previous period's last day. The switch on
 * intervalEnum moves a calendar from the given date to that date, and a single getDataInBinding
 * lookup reads the earlier value. A missing value on one side counts as zero, and reset() is
 * called once the lookup finishes.
 */
package com.galtanor.managereport.rule.func;

import bof.managereport.util.WeekUtils;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;

/**
 * @ClassName INCREMENTVALUETOPREVIOUS
 * @Description 对比上期增量值
 * <p>
 * 返回指定日期相对于上一期的增量值（公式：本期数值-上期数值）
 */
public class INCREMENTVALUETOPREVIOUS extends BusinessFunc {
    @Override
    public double dowork(Date time, RuleExecutor ruleExecutor) {
        // Any Number type is accepted and widened to double; null or a non-numeric result becomes
        // NaN, which the final subtraction handles.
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
        // Each case moves cal to the date whose bound value counts as the previous period; an
        // interval with no case here leaves cal on the given date.
        switch (intervalEnum) {
            case DAY: {
                cal.add(Calendar.DAY_OF_MONTH, -1);
                break;
            }

            case FIVEDAYS: {
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Ceiling of day/5 gives the five-day block, from 1 for days 1–5 up to 7 for day
                // 31, and blocks 6 and 7 both fall to the default; e.g. day 12 gives 2 + 1 = 3, so
                // the previous block ends on day 10.
                int fiveDays = day / 5 + (day % 5 > 0 ? 1 : 0);
                switch (fiveDays) {
                    case 1:
                        // In the first block of a month the previous block is the end of the month
                        // before; the month moves first and its actual maximum is then taken, so
                        // March 3 gives February 28 or 29.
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
            }
            case TENDAYS: {
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Days 1–10, 11–20 and 21 onward map to thirds 1, 2 and 3, and day 31 also lands
                // in the default; e.g. day 20 gives 2, so the previous third ends on day 10.
                int tenDays = day / 10 + (day % 10 > 0 ? 1 : 0);
                switch (tenDays) {
                    case 1:
                        cal.add(Calendar.MONTH, -1);
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                    case 2:
                        cal.set(Calendar.DAY_OF_MONTH, 10);
                        break;
                    default:
                        cal.set(Calendar.DAY_OF_MONTH, 20);
                }
                break;
            }
            case MONTH: {
                // Example: 2024-03-31 becomes 2024-03-01, then 2024-02-01, and ends on 2024-02-29.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, -1);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            }
            case QUARTER:
                int month = cal.get(Calendar.MONTH) + 1;
                // Ceiling of month/3 gives the quarter; e.g. May (5) gives 1 + 1 = 2, whose
                // previous quarter ends on March 31, while quarter 1 goes back to December 31 of
                // the prior year.
                int quarter = month / 3 + (month % 3 > 0 ? 1 : 0);
                switch (quarter) {
                    case 1:
                        // Day 1 is set before the month so that a day such as 31 cannot overflow a
                        // shorter target month before the closing getActualMaximum.
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.add(Calendar.YEAR, -1);
                        cal.set(Calendar.MONTH, Calendar.DECEMBER);
                        break;
                    case 2:
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.MONTH, Calendar.MARCH);
                        break;
                    case 3:
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.MONTH, Calendar.JUNE);
                        break;
                    default:
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
                        break;
                }
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case HALFYEAR: {
                // Calendar months are zero-based, so January to June fall before JULY and go back
                // to December 31 of the prior year; July onward ends on June 30 of the same year.
                if (cal.get(Calendar.MONTH) < Calendar.JULY) {
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.add(Calendar.YEAR, -1);
                    cal.set(Calendar.MONTH, Calendar.DECEMBER);
                } else {
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.MONTH, Calendar.JUNE);
                }
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            }
            case YEAR: {
                cal.add(Calendar.YEAR, -1);
                cal.set(Calendar.MONTH, Calendar.DECEMBER);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            }
            case WEEK: {
                // From week 2 onward the date comes from WeekUtils for the prior week number in
                // the given date's calendar year; week 1 falls back to December 31 of the previous
                // year.
                int week = WeekUtils.dateToWeek(cal.getTime());
                if (week > 1) {
                    cal.setTime(WeekUtils.getDateByYearAndWeekcount(cal.get(Calendar.YEAR), week - 1));
                } else {
                    cal.add(Calendar.YEAR, -1);
                    cal.set(Calendar.MONTH, Calendar.DECEMBER);
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                break;
            }
        }
        try {
            // A result that is not a Double, including null, gives NaN without using the current
            // value.
            Object previousRaw = ruleExecutor.getTemplate().getMetricLibraryData().getDataInBinding(useOriginalData, currentMetric, currentAttribute, null, null, null, new java.sql.Date(cal.getTimeInMillis()));
            if (!(previousRaw instanceof Double)) {
                return Double.NaN;
            }
            double previous = (double) previousRaw;
            // Both sides missing gives NaN; otherwise a missing side counts as zero, e.g. current
            // 120 with previous NaN gives 120, and current NaN with previous 80 gives -80.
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
