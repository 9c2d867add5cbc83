package com.galtanor.managereport.util;

/**
 * Operations on reports opened from the designer that are written to the operation log.
 */
public enum DesignerReportOperationType {
	/** 打开指标报表 */
	OPEN_METRIC_REPORT("打开指标报表"),
	/** 打开复杂报表 */
	OPEN_COMPLEX_REPORT("打开复杂报表");

	private final String msg;

	private DesignerReportOperationType(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		// Falls back to the constant's name when the message is null; every constant declared
		// above passes one.
		return (msg == null) ? name() : msg;
	}
}
