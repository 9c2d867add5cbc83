/* Stand-in for the platform's value type enum (bof.util.ValueType, not part of this product). */
package bof.util;

/**
 * Types of parameter, cell and column values. ASCII is long text (CLOB) and appears only in DDL.
 */
public enum ValueType {
	STRING, INTEGER, DOUBLE, DATE, DATETIME, TIME, ASCII
}
