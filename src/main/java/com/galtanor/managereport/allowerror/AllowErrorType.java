package com.galtanor.managereport.allowerror;

/**
 * Scope of an allowed verification error: GLOBAL applies to every report, REPORT to one report.
 */
public enum AllowErrorType {
	GLOBAL, REPORT
}
