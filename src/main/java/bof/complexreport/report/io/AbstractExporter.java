package bof.complexreport.report.io;

import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.core.ReportUtils;
import bof.complexreport.web.core.SessionIDInfor;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the exporters: holds the output stream. Pages handed in as an iterator are joined back
 * into one report (ReportUtils.createReportFromReportPages) unless the subclass handles pages itself.
 */
public abstract class AbstractExporter implements Exporter {
	private final OutputStream outputStream;

	public AbstractExporter(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public abstract void exportReport(Report report, String sessionId) throws Exception;

	public void exportReport(Iterator reportPages) throws Exception {
		exportReport(reportPages, (String) null);
	}

	public void exportReport(Iterator reportPages, String sessionId) throws Exception {
		exportReport(ReportUtils.createReportFromReportPages(reportPages), sessionId);
	}

	/**
	 * The executed form of a report: the session's executed report when the session is known, else
	 * the report itself; a report that still holds design sheets is executed on a clone.
	 */
	protected static Report getExecutedReport(Report report, String sessionId) throws Exception {
		Report result = report;
		SessionIDInfor info = getSessionIDInfor(sessionId);
		if (info != null && info.getExecutedReport() != null) {
			result = info.getExecutedReport();
		}
		if (needsExecution(result)) {
			result = ((Report) result.clone()).execute();
		}
		return result;
	}

	/** The session of that id, or null. */
	protected static SessionIDInfor getSessionIDInfor(String sessionId) {
		if (sessionId == null) {
			return null;
		}
		Map map = FRCoreContext.getFRCoreContext().getSessionIDMap();
		Object info = map.get(sessionId);
		return info instanceof SessionIDInfor ? (SessionIDInfor) info : null;
	}

	private static boolean needsExecution(Report report) {
		if (report instanceof WorkSheet) {
			return true;
		}
		if (report instanceof WorkBook) {
			WorkBook book = (WorkBook) report;
			for (int i = 0; i < book.getReportCount(); i++) {
				if (needsExecution(book.getReport(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The sheets of a report in order (a WorkBook is flattened, nested books too). */
	protected static List<Report> getSheets(Report report) {
		List<Report> sheets = new ArrayList<Report>();
		if (report instanceof WorkBook) {
			WorkBook book = (WorkBook) report;
			for (int i = 0; i < book.getReportCount(); i++) {
				sheets.addAll(getSheets(book.getReport(i)));
			}
		} else if (report != null) {
			sheets.add(report);
		}
		return sheets;
	}

	/**
	 * The pages of a report for painting: the session's pages when the session is known, else the
	 * pages of an executed copy.
	 */
	protected static Iterator getReportPages(Report report, String sessionId) throws Exception {
		SessionIDInfor info = getSessionIDInfor(sessionId);
		if (info != null) {
			return info.toReportPageIterator();
		}
		Report executed = getExecutedReport(report, null);
		if (executed == report) {
			executed = (Report) report.clone();
		}
		return executed.generateReportPageIterator();
	}
}
