/*
 * Looks up a metric's value for the period just before the same period one year earlier, for
 * example the day before last year's same day. The switch on intervalEnum moves the given date
 * back a year and then to a date in the previous period, for most kinds its last day. February 29,
 * and week numbers that do not map back into last year, return NaN before any lookup. Otherwise a
 * single getDataInBinding lookup returns the bound value, or NaN when it is not a Double.
 */
package com.galtanor.managereport.rule.func;

import bof.managereport.util.WeekUtils;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * @ClassName PARALLELPREVIOUSVALUE
 * @Description  同比上期数值
 * <p>
 * 同比：指和去年同期比较。
 * 返回指定日期上一年同期的上一期数值（日为上一天，周为上一周……以此类推）
 */
public class PARALLELPREVIOUSVALUE extends BusinessFunc {
    @Override
    public double dowork(Date time, RuleExecutor ruleExecutor) {
        // GregorianCalendar is used directly because the daily case needs isLeapYear.
        GregorianCalendar cal = new GregorianCalendar();
        long originalTime = time.getTime();
        cal.setTimeInMillis(originalTime);
        switch (intervalEnum) {
            case DAY: {
                // February 29 has no same day in the prior year, so it returns NaN. Otherwise a
                // year and then a day are subtracted, e.g. 2024-03-01 goes to 2023-03-01 and then
                // 2023-02-28.
                if (cal.isLeapYear(cal.get(Calendar.YEAR))) {
                    if (cal.get(Calendar.MONTH) == Calendar.FEBRUARY && cal.get(Calendar.DAY_OF_MONTH) == 29) {
                        return Double.NaN;
                    }
                }
                cal.add(Calendar.YEAR, -1);
                cal.add(Calendar.DAY_OF_MONTH, -1);
                break;
            }
            case FIVEDAYS: {
                // The year moves first, so the block is computed on last year's date. Day 12 gives
                // block 3 and ends on day 10, day 26 or later ends on day 25, and days 1–5 go to
                // the last day of the month before.
                cal.add(Calendar.YEAR, -1);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int fiveDays = day / 5 + (day % 5 > 0 ? 1 : 0);
                switch (fiveDays) {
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
            }
            case TENDAYS: {
                // Days 1–10 go to the end of the previous month a year back, days 11–20 to day 10,
                // and day 21 onward to day 20.
                cal.add(Calendar.YEAR, -1);
                int day = cal.get(Calendar.DAY_OF_MONTH);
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
                // Example: 2024-03-15 becomes 2023-03-15, then 2023-03-01, then 2023-02-01, and
                // ends on 2023-02-28.
                cal.add(Calendar.YEAR, -1);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, -1);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            }
            case QUARTER: {
                cal.add(Calendar.YEAR, -1);
                // The quarter is taken from last year's month, and quarter 1 steps back one more
                // year. For example, 2024-02-10 becomes 2023-02-10 and then 2022-12-31, while
                // 2024-08-10 (quarter 3) ends on 2023-06-30.
                int month = cal.get(Calendar.MONTH) + 1;
                int quarter = month / 3 + (month % 3 > 0 ? 1 : 0);
                // Day 1 is set before the month changes so that a day such as 31 cannot spill into
                // the next month before getActualMaximum picks the target month's last day.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                switch (quarter) {
                    case 1:
                        cal.add(Calendar.YEAR, -1);
                        cal.set(Calendar.MONTH, Calendar.DECEMBER);
                        break;
                    case 2:
                        cal.set(Calendar.MONTH, Calendar.MARCH);
                        break;
                    case 3:
                        cal.set(Calendar.MONTH, Calendar.JUNE);
                        break;
                    default:
                        cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
                        break;
                }
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            }
            case HALFYEAR: {
                // January to June of last year go back to December 31 two years before the given
                // year; July onward goes to June 30 of last year.
                cal.add(Calendar.YEAR, -1);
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
                // The previous year of last year is wanted, so e.g. any date in 2024 gives
                // 2022-12-31.
                cal.add(Calendar.YEAR, -2);
                cal.set(Calendar.MONTH, Calendar.DECEMBER);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            }
            case WEEK: {
                // The week number is taken from the given date before the year shift. If WeekUtils
                // maps that week in last year to a date outside last year, there is no matching
                // week and NaN is returned.
                int week = WeekUtils.dateToWeek(cal.getTime());
                cal.add(Calendar.YEAR, -1);
                int oldYear = cal.get(Calendar.YEAR);
                cal.setTime(WeekUtils.getDateByYearAndWeekcount(cal.get(Calendar.YEAR), week));
                if (oldYear != cal.get(Calendar.YEAR)) {//如果不是同一年度
                    return Double.NaN;
                }
                // With a match, week 2 onward uses WeekUtils' date for the previous week of last
                // year, and week 1 falls back to December 31 two years before the given year.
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
            // A result that is not a Double, including null, gives NaN; otherwise the bound value
            // is returned unchanged.
            Object returnValue = ruleExecutor.getTemplate().getMetricLibraryData().getDataInBinding(useOriginalData, currentMetric, currentAttribute, null, null, null, new java.sql.Date(cal.getTimeInMillis()));
            if (!(returnValue instanceof Double)) {
                return Double.NaN;
            }
            return (double) returnValue;
        } finally {
            // reset() runs whether the lookup returns a value, returns NaN or throws.
            reset();
        }
    }
}
