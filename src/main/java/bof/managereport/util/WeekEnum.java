package bof.managereport.util;

import java.util.Calendar;

/**
 * Last day of a week period, as configured in the system setting WEEK_INTERVAL_LAST_DAY (the
 * setting holds the constant name, e.g. "FRIDAY"). getDayOfWeek gives the java.util.Calendar day
 * constant.
 */
public enum WeekEnum {
	/**
	 * WEEK_INTERVAL_LAST_DAY stores these constant names, so renaming one breaks existing
	 * settings.
	 */
	SUNDAY(Calendar.SUNDAY),
	MONDAY(Calendar.MONDAY),
	TUESDAY(Calendar.TUESDAY),
	WEDNESDAY(Calendar.WEDNESDAY),
	THURSDAY(Calendar.THURSDAY),
	FRIDAY(Calendar.FRIDAY),
	SATURDAY(Calendar.SATURDAY);

	private final int dayOfWeek;

	private WeekEnum(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	/**
	 * The Calendar.DAY_OF_WEEK value (SUNDAY = 1 ... SATURDAY = 7).
	 */
	public int getDayOfWeek() {
		return dayOfWeek;
	}
}
