/*
 * Enumerates report operations: save, archive, audit, their rollbacks, write-back and verify. Each
 * carries a display message. getMsg falls back to the constant name when the message is null, and
 * getDetail joins the name and message with a colon.
 */
package bof.managereport.util;

/**
 * 
 *         <pre>
 *   报表操作枚举类型
 * </pre>
 */
public enum MetricReportOperationType {
	/** 指定枚举列表：保存报表 */
	REPORT_STATE_SAVE("保存报表"),
	/** 指定枚举列表：将保存报表归档 */
	REPORT_STATE_ARCHIVE("归档报表"),
	/** 指定枚举列表：将归档报表审核 */
	REPORT_STATE_AUDIT("审核报表"),
	/** 指定枚举列表：将归档报表撤回保存状态 */
	REPORT_STATE_ARCHIVE_BACK("报表归档回退"),
	/** 指定枚举列表：将审核报表撤回归档状态 */
	REPORT_STATE_AUDIT_BACK("报表审核回退"),
	/** 指定枚举列表：回写报表数据 */
	REPORT_REWRITE("回写报表数据"),
	/** 指定枚举列表：校验报表数据 */
	REPORT_VERIFY("校验报表数据");

	private final String msg;

	/**
	 * Leaves msg null, which switches on the name fallback in both getters.
	 */
	private MetricReportOperationType() {
		msg = null;
	}

	private MetricReportOperationType(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return (msg == null) ? name() : msg;
	}

	public String getDetail() {
		return name() + ((msg == null) ? "" : (":" + msg));
	}
}
