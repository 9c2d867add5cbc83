package bof.complexreport.report.io;

import bof.complexreport.report.Report;

import java.util.Iterator;

/**
 * Writes one report, or a sequence of ReportPages, to the stream given at construction.
 */
public interface Exporter {

	void exportReport(Report report, String sessionId) throws Exception;

	void exportReport(Iterator reportPages) throws Exception;
}
