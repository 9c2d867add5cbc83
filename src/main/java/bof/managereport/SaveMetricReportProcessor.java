/*
 * Singleton save hook for metric reports whose two methods only write a fixed info message to the
 * log, one before a save and one after.
 */
package bof.managereport;

import org.apache.log4j.Logger;

/**
 * 保存模式报表
 */
public class SaveMetricReportProcessor implements
		ISaveMetricReportProcessor {
	private Logger log = Logger.getLogger(SaveMetricReportProcessor.class);
	private static SaveMetricReportProcessor processor = new  SaveMetricReportProcessor();
	
	private SaveMetricReportProcessor() {
		
	}
	/**
	 * Returns the single instance built when the class loads; the constructor is private.
	 */
	public static SaveMetricReportProcessor getInstance(){
		return processor;
	}

	public void doAfterSave(String clientId, String reportName) {
		log.info("do action after save!");

	}

	public void doBeforeSave(String clientId, String reportName) {
		log.info("do action before save!");
	}

}
