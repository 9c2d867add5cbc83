package bof.complexreport.report.io;

import bof.complexreport.report.Report;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.core.paint.PaintUtil;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Font;
import java.awt.Graphics2D;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes report pages as PDF (OpenPDF): one PDF page per ReportPage, sized page px * 72 / 96, the
 * page painted by the shared page painter. Text is written as PDF text in a font file of this
 * machine (embedded): the file of the font's own name when installed, else the first installed font
 * that has Latin and Chinese glyphs (so the text can be searched and copied, CJK included). While pages are
 * pulled, {@link #currentSessionID} holds the session id, which the page generator reads when it starts.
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
				Graphics2D g = cb.createGraphics(width, height, SystemFontMapper.INSTANCE);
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

	/**
	 * Maps AWT fonts to the font files of this machine (scanned once): by font or family name, else
	 * the fallback font that can show Latin and Chinese text (any font file when none can), else Helvetica.
	 */
	static final class SystemFontMapper implements FontMapper {
		static final SystemFontMapper INSTANCE = new SystemFontMapper();

		private final Map<String, String> files = new HashMap<String, String>();
		private final Map<String, BaseFont> fonts = new HashMap<String, BaseFont>();
		private String fallback;

		private SystemFontMapper() {
			List<String> paths = new ArrayList<String>();
			String home = System.getProperty("user.home");
			String[] dirs = { "/usr/share/fonts", "/usr/local/share/fonts", home + "/.fonts", home + "/.local/share/fonts",
					System.getProperty("java.home") + "/lib/fonts", "C:/Windows/Fonts" };
			for (int i = 0; i < dirs.length; i++) {
				collect(new File(dirs[i]), paths);
			}
			String anyFont = null;
			for (int i = 0; i < paths.size(); i++) {
				String path = paths.get(i);
				try {
					Object[] names = BaseFont.getAllFontNames(path, BaseFont.IDENTITY_H, null);
					String[][] fullNames = (String[][]) names[2];
					for (int k = 0; k < fullNames.length; k++) {
						putName(fullNames[k][3], path);
					}
					putName((String) names[0], path);
					if (anyFont == null) {
						anyFont = path;
					}
					if (fallback == null) {
						BaseFont font = BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED, false, null, null);
						if (font.charExists('\u4e2d') && font.charExists('A')) {
							fallback = path;
						}
					}
				} catch (Exception e) {
					// not a font OpenPDF can read
				}
			}
			if (fallback == null) {
				fallback = anyFont;
			}
		}

		private void putName(String name, String path) {
			String key = name.toLowerCase();
			if (!files.containsKey(key)) {
				files.put(key, path);
			}
		}

		private static void collect(File dir, List<String> paths) {
			File[] list = dir.listFiles();
			if (list == null) {
				return;
			}
			java.util.Arrays.sort(list);
			for (int i = 0; i < list.length; i++) {
				String name = list[i].getName().toLowerCase();
				if (list[i].isDirectory()) {
					collect(list[i], paths);
				} else if (name.endsWith(".ttf") || name.endsWith(".otf")) {
					paths.add(list[i].getPath());
				} else if (name.endsWith(".ttc")) {
					try {
						String[] faces = BaseFont.enumerateTTCNames(list[i].getPath());
						for (int k = 0; k < faces.length; k++) {
							paths.add(list[i].getPath() + "," + k);
						}
					} catch (Exception e) {
						// unreadable collection
					}
				}
			}
		}

		public synchronized BaseFont awtToPdf(Font font) {
			String path = files.get(font.getFontName().toLowerCase());
			if (path == null) {
				path = files.get(font.getFamily().toLowerCase());
			}
			if (path == null) {
				path = fallback;
			}
			String key = path == null ? BaseFont.HELVETICA : path;
			BaseFont baseFont = fonts.get(key);
			if (baseFont == null) {
				try {
					baseFont = path == null ? BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false)
							: BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
				} catch (Exception e) {
					throw new IllegalStateException("Cannot load font " + key, e);
				}
				fonts.put(key, baseFont);
			}
			return baseFont;
		}

		public Font pdfToAwt(BaseFont font, int size) {
			return new Font(font.getPostscriptFontName(), Font.PLAIN, size);
		}
	}
}
