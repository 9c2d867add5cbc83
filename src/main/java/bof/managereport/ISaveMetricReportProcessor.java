package bof.managereport;

/**
 * 保存内置指标表样时的业务执行 
 *
 */
public interface ISaveMetricReportProcessor {
	/**
	 * 在保存内置指标之前执行
	 */
	void doBeforeSave(String reportName,String data);
	/**
	 * 在保存内置指标表样之后执行。
	 */
	void doAfterSave(String reportName,String data);
}
