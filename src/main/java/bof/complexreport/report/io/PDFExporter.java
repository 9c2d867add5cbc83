package bof.complexreport.report.io;

import bof.complexreport.report.Report;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.core.paint.PaintUtil;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Writes report pages as PDF (OpenPDF): one PDF page per ReportPage, sized page px * 72 / 96, the
 * page painted by the shared page painter through a Graphics2D that draws text as shapes (so any
 * installed font, CJK included, shows). While pages are pulled, {@link #currentSessionID} holds the
 * session id, which the page generator reads when it starts.
 */
public class PDFExporter extends AbstractExporter {
	/** Screen resolution of ReportPage values, px per inch. */
	public static final int RESOLUTION = 96;

	/** Session id of the export running on this thread (inherited by page-generating threads). */
	public static ThreadLocal<String> currentSessionID = new InheritableThreadLocal<String>();

	public PDFExporter(OutputStream outputStream) {
		super(outputStream);
	}

	public void exportReport(Report report, String sessionId) throws Exception {
		String old = currentSessionID.get();
		if (sessionId != null) {
			currentSessionID.set(sessionId);
		}
		try {
			writePages(getReportPages(report, sessionId));
		} finally {
			restore(old);
		}
	}

	public void exportReport(Iterator reportPages) throws Exception {
		writePages(reportPages);
	}

	public void exportReport(Iterator reportPages, String sessionId) throws Exception {
		String old = currentSessionID.get();
		currentSessionID.set(sessionId);
		try {
			writePages(reportPages);
		} finally {
			restore(old);
		}
	}

	private static void restore(String old) {
		if (old == null) {
			currentSessionID.remove();
		} else {
			currentSessionID.set(old);
		}
	}

	private void writePages(Iterator pages) throws Exception {
		Document document = null;
		PdfWriter writer = null;
		try {
			while (pages != null && pages.hasNext()) {
				Object next = pages.next();
				if (!(next instanceof ReportPage)) {
					continue;
				}
				ReportPage page = (ReportPage) next;
				float scale = 72f / RESOLUTION;
				float width = (float) Math.max(1, page.getWidth() * scale);
				float height = (float) Math.max(1, page.getHeight() * scale);
				Rectangle size = new Rectangle(width, height);
				if (document == null) {
					document = new Document(size, 0, 0, 0, 0);
					writer = PdfWriter.getInstance(document, getOutputStream());
					document.open();
				} else {
					document.setPageSize(size);
					writer.setPageEmpty(false);
					document.newPage();
				}
				PdfContentByte cb = writer.getDirectContent();
				Graphics2D g = cb.createGraphicsShapes(width, height);
				try {
					g.scale(scale, scale);
					PaintUtil.paintPage(g, page);
				} finally {
					g.dispose();
				}
			}
			if (document == null) {
				// no page at all: an empty A4 page keeps the PDF valid
				document = new Document(PageSize.A4);
				writer = PdfWriter.getInstance(document, getOutputStream());
				document.open();
				writer.setPageEmpty(false);
			}
		} finally {
			if (document != null && document.isOpen()) {
				document.close();
			}
		}
	}
}
