package bof.complexreport.report.io;

import bof.complexreport.report.Report;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Writes a report as template XML (UTF-8): the XML declaration, then the report's own
 * writeXML, which writes its complete root element. The exact inverse of {@link TemplateImporter}.
 */
public class TemplateExporter extends AbstractExporter {

	public TemplateExporter(OutputStream outputStream) {
		super(outputStream);
	}

	public void exportReport(Report report, String sessionId) throws Exception {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), "UTF-8"));
		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		report.writeXML(writer);
		writer.flush();
	}
}
