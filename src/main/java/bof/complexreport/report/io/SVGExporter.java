package bof.complexreport.report.io;

import bof.complexreport.report.Report;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.core.paint.PaintUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the report pages as one SVG document (image/svg+xml): each page is painted by the shared
 * page painter into a PNG that is embedded as an {@code <image>}, the pages stacked top to bottom.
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
		List<int[]> sizes = new ArrayList<int[]>();
		List<String> images = new ArrayList<String>();
		int totalWidth = 1;
		int totalHeight = 0;
		while (pages != null && pages.hasNext()) {
			Object next = pages.next();
			if (!(next instanceof ReportPage)) {
				continue;
			}
			ReportPage page = (ReportPage) next;
			int w = (int) Math.ceil(Math.max(1, page.getWidth()));
			int h = (int) Math.ceil(Math.max(1, page.getHeight()));
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			try {
				g.setColor(Color.white);
				g.fillRect(0, 0, w, h);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				PaintUtil.paintPage(g, page);
			} finally {
				g.dispose();
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			images.add(Base64.getEncoder().encodeToString(png.toByteArray()));
			sizes.add(new int[] { w, h });
			totalWidth = Math.max(totalWidth, w);
			totalHeight += (sizes.size() > 1 ? GAP : 0) + h;
		}
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), "UTF-8"));
		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.println("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
				+ " version=\"1.1\" width=\"" + totalWidth + "\" height=\"" + Math.max(1, totalHeight) + "\">");
		int y = 0;
		for (int i = 0; i < images.size(); i++) {
			int[] size = sizes.get(i);
			writer.print("<image x=\"0\" y=\"" + y + "\" width=\"" + size[0] + "\" height=\"" + size[1]
					+ "\" xlink:href=\"data:image/png;base64,");
			writer.print(images.get(i));
			writer.println("\"/>");
			y += size[1] + GAP;
		}
		writer.println("</svg>");
		writer.flush();
	}
}
