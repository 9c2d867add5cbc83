/*
 * Converts between dates and week numbers, where a week ends on a weekday set in system config. It
 * also finds the end date of the period (day, week, five days, ten days, month, quarter, half year
 * or year) that contains a yyyy-MM-dd string. Both week methods read the config again on every
 * call, so a config change takes effect at once. getDateByIntervalAndOldDate chains dateToWeek
 * into getDateByYearAndWeekcount for weekly periods.
 */
package bof.managereport.util;

import bof.config.ISystemConfig;
import bof.managereport.ManageReportModule;

import com.galtanor.managereport.metric.IntervalEnum;
import com.galtanor.util.SysParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>Title:星期工具类</p>
 */
public class WeekUtils {
	/**
	 * <p>根据年份和星期数返回指定日期</p>
	 * @param year 年份
	 * @param week 第几周
	 * @return 那周的对应的一周最后一天的时间
	 */
	public static Date getDateByYearAndWeekcount(int year, int week)
	{
		// The value is used as a Calendar DAY_OF_WEEK, where 1 is Calendar.SUNDAY.
		int day_of_week=getWeekIntervalLastDAY();		
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.DATE,1);
		cal.set(Calendar.YEAR,year);		
		cal.set(Calendar.WEEK_OF_YEAR,week);		
		cal.set(Calendar.DAY_OF_WEEK,day_of_week);	
		// When week 1 resolves into the previous December, the result is moved one week later.
		if (year>cal.get(Calendar.YEAR))
	    {
				cal.add(Calendar.DATE,7);		
	    }
		else
		{
			Calendar c2=Calendar.getInstance();
			c2.set(Calendar.YEAR,year);
			c2.set(Calendar.MONTH,0);
			c2.set(Calendar.DAY_OF_MONTH,1);
			int dayOfWeek=c2.get(Calendar.DAY_OF_WEEK);
			// When 1 January falls later in the week than the end weekday, the week Calendar picks
			// ends too early, so it moves on seven days. dateToWeek applies the matching seven-day
			// step back.
			if(dayOfWeek>day_of_week) cal.add(Calendar.DATE,7);				
		}
		
		// A final week that spills into early January of the next year is pulled back to 31
		// December of the requested year. For example, a week ending 2024-01-03 for year 2023
		// becomes 2023-12-31.
		if (year<cal.get(Calendar.YEAR) && (cal.get(Calendar.MONTH)==0) && (cal.get(Calendar.DAY_OF_MONTH)<7))
		{
			cal.add(Calendar.MONTH, -1);
			cal.set(Calendar.DAY_OF_MONTH,cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		return cal.getTime();
	}

	/**
	 * <p>根据日期返回当前日期在该年的第几周数</p>
	 * @param date 日期值
	 * @return 星期数 - 当前日期在该年的第几周数
	 */
    public static int dateToWeek(java.util.Date date)
    {
    	//读取周期结束日期
    	int day_of_week=getWeekIntervalLastDAY();		
		Calendar cal=Calendar.getInstance();
		cal.setTime(date);
		int year=cal.get(Calendar.YEAR);
		Calendar c2=Calendar.getInstance();
		c2.set(Calendar.YEAR,year);
		c2.set(Calendar.MONTH,0);
		c2.set(Calendar.DAY_OF_MONTH,1);
		int dayOfWeek=c2.get(Calendar.DAY_OF_WEEK);
		// Days on or before the end weekday, in a year whose 1 January falls after that weekday,
		// are moved back a week. This mirrors the forward shift in getDateByYearAndWeekcount.
		if (dayOfWeek>day_of_week && cal.get(Calendar.DAY_OF_WEEK)<=day_of_week)
		{
			cal.add(Calendar.DATE,-7);
		}
		// Late-December dates that Calendar calls week 1 of the next year are stepped back a week
		// and given that week's number plus one. This way they count as the year's last week
		// instead of week 1.
		if (cal.get(Calendar.MONTH)==11 && cal.get(Calendar.WEEK_OF_YEAR)==1) 
		{
			cal.add(Calendar.DATE,-7);
			return cal.get(Calendar.WEEK_OF_YEAR)+1;
		}
		return cal.get(Calendar.WEEK_OF_YEAR);
    }

	public static int getWeekIntervalLastDAY()
	{
		int day_of_week;
		ISystemConfig sysconfig=
				ManageReportModule.getInstance().getSystemConfigService()
				.getSystemConfig(SysParams.WEEK_INTERVAL_LAST_DAY.name());
		// With no config entry the week ends on Sunday (1). A value that is not a WeekEnum name
		// makes valueOf throw IllegalArgumentException.
		if (sysconfig == null)
			day_of_week = 1;
		else
		{
		    WeekEnum weekEnum = WeekEnum.valueOf(sysconfig.getValue());
			day_of_week = weekEnum.getDayOfWeek();
		}
		return day_of_week;
	}
	  /**
	   * 根据当前日期和周期计算指定周期的的日期下的结束日期
	   * @param interval 周期
	   * @param oldDateStr 日期(yyyy-MM-dd)
	   * @return 结束日期(yyyy-MM-dd)
	   */
	  public static String getDateByIntervalAndOldDate(String interval,String oldDateStr) {
		// A bad date string or an unknown interval name returns the literal "error" instead of a
		// date.
		Date oldDate = null;
		IntervalEnum intervalEnum = null;
		try {
		    oldDate = new SimpleDateFormat("yyyy-MM-dd").parse(oldDateStr);
		    intervalEnum = IntervalEnum.valueOf(interval);
		} catch (Exception e) {
		    return "error";
		}
		String newDate = oldDateStr;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(oldDate.getTime());
		switch (intervalEnum) {
		    case DAY:
				// DAY returns the input string untouched, without reformatting it.
				return newDate;
		    case WEEK:
		    	int week = dateToWeek(cal.getTime());
		    	cal.setTime(getDateByYearAndWeekcount(cal.get(Calendar.YEAR), week));
		    	break;
		    case FIVEDAYS:
				int date5 = cal.get(Calendar.DATE);
				// ed is the day divided by 5, rounded up. Day 12 gives 3 and ends on the 15th,
				// while days 26 to 31 give 6 or 7 and fall to the month's last day.
				int ed = date5 / 5 + ((date5 % 5 > 0 ? 1 : 0));
				switch (ed) {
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
				}
				break;
		    case TENDAYS:
				int date = cal.get(Calendar.DATE);
				// Same rounding in tens: day 20 gives 2 and ends on the 20th, while day 21 gives 3
				// and ends at month end.
				int et = date / 10 + ((date % 10 > 0 ? 1 : 0));
				switch (et) {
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
		    case MONTH:
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
		    case QUARTER:
				int month = cal.get(Calendar.MONTH) + 1;
				// Month 5 gives eq 2, so the period ends in June.
				int eq = month / 3 + ((month % 3 > 0 ? 1 : 0));
				switch (eq) {
				    case 1:
						// The day is reset to 1 before the month changes so a date like 31 May
						// does not roll past the target month.
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.MONTH, 2);
						break;
				    case 2:
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.MONTH, 5);
						break;
				    case 3:
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.MONTH, 8);
						break;
				    default:
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.MONTH, 11);
				}
				// Only after the quarter's last month is fixed can its real length be read.
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
		    case HALFYEAR:
				// MONTH is zero-based, so values below 6 are January to June.
				if (cal.get(Calendar.MONTH) < 6) {
				    cal.set(Calendar.DAY_OF_MONTH, 1);
				    cal.set(Calendar.MONTH, 5);
				} else {
				    cal.set(Calendar.DAY_OF_MONTH, 1);
				    cal.set(Calendar.MONTH, 11);
				}
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
		    case YEAR:
				cal.set(Calendar.MONTH, 11);
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
		    default:
				break;
		}
		// Every branch except DAY and the error case leaves through here, formatted as yyyy-MM-dd.
		newDate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		return newDate;
	  }	  	
}
