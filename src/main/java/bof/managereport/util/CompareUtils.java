/*
 * Orders two values for report comparisons: null sorts before any value, two strings compare
 * case-insensitively once double quotes are stripped, and two SQL dates compare directly. A date
 * against a string turns the string into a date, borrowing the date's year. Any other pairing
 * returns -2 to mean "not comparable", so callers must test for -2 before reading the result as an
 * order.
 */
package bof.managereport.util;

import bof.util.StringUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CompareUtils {

	//字符串忽略大小写比较，-2表示类型不可比较
   public static int compare(Object obj1, Object obj2) {
        if (obj1 == null && obj2 != null)
            return -1;
        if (obj1 == null && obj2 == null)
            return 0;
        if (obj1 != null && obj2 == null)
            return 1;

        if(obj1 instanceof String && obj2 instanceof String) {
            String str1 = (String) obj1;
            String str2 = (String) obj2;
            str1= StringUtil.replace(str1, "\"", "");
            str2= StringUtil.replace(str2, "\"", "");
            // signum keeps string results to -1, 0 or 1, so they can never be mistaken for the -2
            // marker.
            return Integer.signum(str1.compareToIgnoreCase(str2));
        }
		if(obj1 instanceof Date && obj2 instanceof Date){
			Date d1 = (Date) obj1;
			return d1.compareTo((Date) obj2);
		}
		if(obj1 instanceof Date && obj2 instanceof String){
			Date d1 = (Date) obj1;
			String str2 = (String) obj2;
			str2= StringUtil.replace(str2, "\"", "");
			Date d2 = stringToDate(d1, str2);
			if(d2 != null){
				return d1.compareTo(d2);
			}else{
				// A string that cannot become a date ranks below the date.
				return 1;
			}
		}
		if(obj2 instanceof Date && obj1 instanceof String){
			Date d2 = (Date) obj2;
			String str1 = (String) obj1;
			str1= StringUtil.replace(str1, "\"", "");
			Date d1 = stringToDate(d2, str1);
			if(d1 != null){
				return d1.compareTo(d2);
			}else{
				// Mirror of the case above: the unparseable string still ranks below the date, so
				// the sign flips to -1.
				return -1;
			}
		}
        
        return -2;
   }
   
   /**
    * 把 参数字符串 转换成 时间值.<br>
    * 	1、如果是 MM 格式, 取原始日期年份中该月的最后一天<br>
    * 	2、如果是 MM-dd 格式, 取原始日期年份中的该日期, 日期超出该月天数时取该月最后一天<br>
    * 	3、如果是 yyyy-MM-dd 格式, 直接解析<br>
    *  
    * @param date 原始日期。要用到 其中的 年份信息
    * @param argString 要转换的日期参数
    * @return 转换后的日期, 无法转换时返回null
    */
	private static Date stringToDate(Date date, String argString){
		try {
			// The number of dash-separated parts picks the format: one part is a month, two are
			// month-day, three are a full date.
			List<String> strings =StringUtil.split(argString, "-");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date.getTime());
			if(strings.size() == 1){//只有月份
				// The day is set to 1 before the month changes so the lenient Calendar does not
				// roll over. For example, 31 January moved to month 2 would otherwise land in
				// March.
				calendar.set(Calendar.DATE, 1);
				// Example: a date of 2023-05-10 with "2" gives February 2023, and the next line
				// moves it to its last day, 2023-02-28.
				calendar.set(Calendar.MONTH, Integer.parseInt(strings.get(0)) - 1);
				calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
				return new Date(calendar.getTimeInMillis());
			}else if(strings.size() == 2){//月份和日期
				calendar.set(Calendar.DATE, 1);
				calendar.set(Calendar.MONTH, Integer.parseInt(strings.get(0)) - 1);
				int maxDay = calendar.getActualMaximum(Calendar.DATE);
				// Clamps the requested day to the month's length, so "2-30" against a 2023 date
				// gives 2023-02-28.
				maxDay = maxDay < Integer.parseInt(strings.get(1)) ? maxDay : Integer.parseInt(strings.get(1));
				calendar.set(Calendar.DATE, maxDay);
				return new Date(calendar.getTimeInMillis());
			}else if(strings.size() == 3){
				// The full form keeps its own year and ignores the reference date.
				java.util.Date dateTmp = new SimpleDateFormat("yyyy-MM-dd").parse(argString);
				return new Date(dateTmp.getTime());
			}else{
				return null;
			}
		} catch (Exception e) {
			// Any failure, such as a non-numeric part, is printed and turned into null, which
			// compare handles as an unparseable string.
			e.printStackTrace();
			return null;
		}
	}
}
