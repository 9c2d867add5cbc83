/*
 * Maps report parameter type codes to the localised labels the parameter dialog shows, and fixes
 * the order in which that dialog's type combo offers them.
 */
package bof.complexreport.design.gui2.core;

import bof.complexreport.base.Inter;
import bof.complexreport.report.parameter.Parameter;

/**
 * Designer display helpers.
 */
public final class DesignUtils {

    /** Parameter type codes (Parameter.TYPE_*). */
    public static final int PARAMETER_TYPE_STRING = Parameter.TYPE_STRING;
    public static final int PARAMETER_TYPE_INTEGER = Parameter.TYPE_INTEGER;
    public static final int PARAMETER_TYPE_DOUBLE = Parameter.TYPE_DOUBLE;
    public static final int PARAMETER_TYPE_DATE = Parameter.TYPE_DATE;
    public static final int PARAMETER_TYPE_BOOLEAN = Parameter.TYPE_BOOLEAN;

    /** Type codes in the order offered by the parameter dialog. */
    public static final int[] PARAMETER_TYPES = { PARAMETER_TYPE_STRING, PARAMETER_TYPE_INTEGER,
            PARAMETER_TYPE_DOUBLE, PARAMETER_TYPE_DATE, PARAMETER_TYPE_BOOLEAN };

    private DesignUtils() {
    }

    /** Localised name of a parameter type code. */
    public static String parameterTypeToString(int type) {
        // Because these constants serve as case labels, Parameter.TYPE_* must be compile-time
        // constants. An unknown code falls back to its decimal text, so 42 becomes "42".
        switch (type) {
        case PARAMETER_TYPE_STRING:
            return Inter.getLocText("String");
        case PARAMETER_TYPE_INTEGER:
            return Inter.getLocText("Integer");
        case PARAMETER_TYPE_DOUBLE:
            return Inter.getLocText("Double");
        case PARAMETER_TYPE_DATE:
            return Inter.getLocText("Date");
        case PARAMETER_TYPE_BOOLEAN:
            return Inter.getLocText("Boolean");
        default:
            return String.valueOf(type);
        }
    }
}
