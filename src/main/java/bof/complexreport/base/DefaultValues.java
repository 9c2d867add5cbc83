package bof.complexreport.base;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * Process-wide default formats and style. The formats are new instances on every call
 * (SimpleDateFormat is not thread-safe).
 */
public class DefaultValues {

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Date format, "yyyy-MM-dd". */
    public DateFormat getDateFormat() {
        // A new instance on every call, so callers may change or use it without sharing.
        return new SimpleDateFormat(DATE_PATTERN);
    }

    /** Date-time format, "yyyy-MM-dd HH:mm:ss". */
    public Format getDataTimeFormat() {
        return new SimpleDateFormat(DATE_TIME_PATTERN);
    }

    /** The default cell style (shared, do not modify). */
    public Style getStyle() {
        // Returns the shared instance itself; clone it before changing anything.
        return Style.DEFAULT_STYLE;
    }
}
