package bof.complexreport.report.io;

import bof.complexreport.report.Report;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.core.paint.PaintUtil;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;

/**
 * Writes the report pages as one SVG document (image/svg+xml): each page is painted by the shared
 * page painter onto Batik's SVGGraphics2D (vector shapes, text as {@code <text>} elements), the
 * pages stacked top to bottom with a gap between them.
 */
public class SVGExporter extends AbstractExporter {
	private static final int GAP = 10;

	public SVGExporter(OutputStream outputStream) {
		super(outputStream);
	}

	public void exportReport(Report report, String sessionId) throws Exception {
		String old = PDFExporter.currentSessionID.get();
		if (sessionId != null) {
			PDFExporter.currentSessionID.set(sessionId);
		}
		try {
			writePages(getReportPages(report, sessionId));
		} finally {
			if (old == null) {
				PDFExporter.currentSessionID.remove();
			} else {
				PDFExporter.currentSessionID.set(old);
			}
		}
	}

	public void exportReport(Iterator reportPages) throws Exception {
		writePages(reportPages);
	}

	public void exportReport(Iterator reportPages, String sessionId) throws Exception {
		writePages(reportPages);
	}

	private void writePages(Iterator pages) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation()
				.createDocument("http://www.w3.org/2000/svg", "svg", null);
		SVGGeneratorContext context = SVGGeneratorContext.createDefault(document);
		context.setComment(null);
		SVGGraphics2D svg = new SVGGraphics2D(context, false);
		double width = 1;
		double y = 0;
		int count = 0;
		while (pages != null && pages.hasNext()) {
			Object next = pages.next();
			if (!(next instanceof ReportPage)) {
				continue;
			}
			ReportPage page = (ReportPage) next;
			if (count++ > 0) {
				y += GAP;
			}
			Graphics2D g = (Graphics2D) svg.create();
			try {
				g.translate(0, y);
				g.clip(new Rectangle2D.Double(0, 0, page.getWidth(), page.getHeight()));
				PaintUtil.paintPage(g, page);
			} finally {
				g.dispose();
			}
			width = Math.max(width, page.getWidth());
			y += page.getHeight();
		}
		svg.setSVGCanvasSize(new Dimension((int) Math.ceil(width), (int) Math.ceil(Math.max(1, y))));
		Writer writer = new OutputStreamWriter(getOutputStream(), "UTF-8");
		svg.stream(writer, false);
		writer.flush();
	}
}
