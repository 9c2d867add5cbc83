/*
 * Kinds of summary calculation: sum, average, maximum, minimum, and UNDO.
 */
package com.galtanor.managereport.summary;

public enum SummaryInfoType {
	SUM,
	AVG,
	MAX,
	MIN,
	UNDO
}
