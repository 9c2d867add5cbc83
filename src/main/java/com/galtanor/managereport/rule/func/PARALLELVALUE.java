/*
 * Looks up a metric's value for the same period one year earlier. The switch on intervalEnum moves
 * the given date back a year and then to a date in that period, for most kinds its last day, and a
 * single getDataInBinding lookup then reads last year's bound value. February 29, and week numbers
 * that do not map back into last year, return NaN without a lookup. A lookup result that is not a
 * Double also gives NaN.
 */
package com.galtanor.managereport.rule.func;

import bof.managereport.util.WeekUtils;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * @ClassName PARALLELVALUE
  * @Description   返回同比数值，去年
  * <p>
 * 同比：指和去年同期比较。
 * 返回指定日期上年同期的数值（日为去年当天，周为上一年对应周次……以此类推）
 */
public class PARALLELVALUE extends BusinessFunc {

    @Override
    public double dowork(Date time, RuleExecutor ruleExecutor) {
        // GregorianCalendar is used directly because the daily case needs isLeapYear.
        GregorianCalendar cal = new GregorianCalendar();
        long originalTime = time.getTime();
        cal.setTimeInMillis(originalTime);
        switch (intervalEnum) {
            case DAY: {
                // February 29 has no same day a year earlier, so it returns NaN instead of letting
                // the year step land on February 28; otherwise, e.g., 2024-03-15 goes to
                // 2023-03-15.
                if (cal.isLeapYear(cal.get(Calendar.YEAR))) {
                    if (cal.get(Calendar.MONTH) == Calendar.FEBRUARY && cal.get(Calendar.DAY_OF_MONTH) == 29) {
                        return Double.NaN;
                    }
                }
                cal.add(Calendar.YEAR, -1);
                break;
            }
            case FIVEDAYS: {
                // The block is found on last year's date, and cal moves to that block's last day.
                // Day 12 gives block 3 and day 15, while days 26 to 31 (blocks 6 and 7) go to the
                // month's actual last day.
                cal.add(Calendar.YEAR, -1);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int fiveDays = day / 5 + (day % 5 > 0 ? 1 : 0);
                switch (fiveDays) {
                    case 1:
                        cal.set(Calendar.DAY_OF_MONTH, 5);
                        break;
                    case 2:
                        cal.set(Calendar.DAY_OF_MONTH, 10);
                        break;
                    case 3:
                        cal.set(Calendar.DAY_OF_MONTH, 15);
                        break;
                    case 4:
                        cal.set(Calendar.DAY_OF_MONTH, 20);
                        break;
                    case 5:
                        cal.set(Calendar.DAY_OF_MONTH, 25);
                        break;
                    default:
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                }
                break;
            }
            case TENDAYS: {
                cal.add(Calendar.YEAR, -1);
                // Days 1–10 end on day 10, days 11–20 on day 20, and day 21 onward on the month's
                // last day, e.g. last year's February 25 gives February 28 or 29.
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int tenDays = day / 10 + (day % 10 > 0 ? 1 : 0);
                switch (tenDays) {
                    case 1:
                        cal.set(Calendar.DAY_OF_MONTH, 10);
                        break;
                    case 2:
                        cal.set(Calendar.DAY_OF_MONTH, 20);
                        break;
                    default:
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                break;
            }
            case MONTH: {
                // Ends on the last day of the same month last year, e.g. 2024-02-10 gives
                // 2023-02-28.
                cal.add(Calendar.YEAR, -1);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            }
            case QUARTER: {
                cal.add(Calendar.YEAR, -1);
                // The quarter of last year's month picks its closing month; e.g. 2024-05-20
                // becomes 2023-05-01, then 2023-06-01, and ends on 2023-06-30.
                int month = cal.get(Calendar.MONTH) + 1;
                int quarter = month / 3 + (month % 3 > 0 ? 1 : 0);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                switch (quarter) {
                    case 1:
                        cal.set(Calendar.MONTH, Calendar.MARCH);
                        break;
                    case 2:
                        cal.set(Calendar.MONTH, Calendar.JUNE);
                        break;
                    case 3:
                        cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
                        break;
                    default:
                        cal.set(Calendar.MONTH, Calendar.DECEMBER);
                        break;
                }
                // The day is reset to 1 before the month is set, so clamping to the actual maximum
                // stays within the target month.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            }
            case HALFYEAR: {
                // Day 1 is set before the month moves so that a day such as 31 cannot spill over;
                // January to June end on June 30 and July onward on December 31 of last year.
                cal.add(Calendar.YEAR, -1);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                if (cal.get(Calendar.MONTH) < Calendar.JULY) {
                    cal.set(Calendar.MONTH, Calendar.JUNE);
                } else {
                    cal.set(Calendar.MONTH, Calendar.DECEMBER);
                }
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            }
            case YEAR: {
                // Any date maps to December 31 of the year before.
                cal.add(Calendar.YEAR, -1);
                cal.set(Calendar.MONTH, Calendar.DECEMBER);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            }
            case WEEK: {
                // The week number comes from the given date before the year shift. WeekUtils' date
                // for that week in last year is used only if it lies in last year; otherwise NaN
                // is returned without a lookup.
                int week = WeekUtils.dateToWeek(cal.getTime());
                cal.add(Calendar.YEAR, -1);
                int oldYear = cal.get(Calendar.YEAR);
                cal.setTime(WeekUtils.getDateByYearAndWeekcount(cal.get(Calendar.YEAR), week));
                if (oldYear != cal.get(Calendar.YEAR)) {//如果不是同一年度
                    return Double.NaN;
                }
                break;
            }
        }
        try {
            // A result that is not a Double, including null, gives NaN; otherwise last year's
            // bound value is returned as is.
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
