/*
 * Lays out and draws the header or footer of one page. paint saves the caller's clip, font, colour
 * and text antialiasing hint, clips to the bounds and calls paintList for the left, center and
 * right lists in that order, then restores that state. paintList groups a list's elements into
 * lines of text runs, turning each placeholder into text through toDisplayText, measures every
 * line with the current graphics' font metrics, then draws the lines top to bottom with the
 * requested alignment. The page count is taken from the ObjectInteger at paint time, not at
 * construction, so its value can be set after this object is built.
 */
package bof.complexreport.report.core.headerfooter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import bof.complexreport.base.FRFont;
import bof.complexreport.report.ReportHF;
import bof.complexreport.report.core.ObjectInteger;

/**
 * Paints a ReportHF for one page: the left, center and right element lists are laid out as text
 * lines (NewLineHFElement breaks a line; date, time, page number and page count placeholders
 * are replaced by their values), left-, center- and right-aligned inside the bounds and centered
 * vertically. The page count is read from the shared ObjectInteger when painting.
 */
public class ReportHFPaintable {

	private ReportHF reportHF;
	private double width;
	private double height;
	private int pageNumber;
	/**
	 * Shared page-count holder; its value is only read when a NumberOfPageHFElement is painted.
	 */
	private ObjectInteger totalPageNumber;

	public ReportHFPaintable(ReportHF reportHF, double width, double height, int pageNumber,
			ObjectInteger totalPageNumber) {
		this.reportHF = reportHF;
		this.width = width;
		this.height = height;
		this.pageNumber = pageNumber;
		this.totalPageNumber = totalPageNumber;
	}

	/** Paints the header/footer into bounds (null bounds = (0,0,width,height)). */
	public void paint(Graphics2D g, Rectangle2D bounds) {
		// Without a header/footer or a graphics context nothing is painted and the graphics state
		// is untouched.
		if (reportHF == null || g == null) {
			return;
		}
		if (bounds == null) {
			bounds = new Rectangle2D.Double(0, 0, width, height);
		}
		// The caller's state is saved here and restored in the finally block; the antialiasing
		// hint is put back only when the caller had one.
		Shape oldClip = g.getClip();
		Font oldFont = g.getFont();
		Color oldColor = g.getColor();
		Object oldAA = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		// clip intersects with the caller's clip, so the lists can draw neither outside the bounds
		// nor outside the existing clip.
		g.clip(bounds);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		try {
			// The last argument is the alignment code paintList reads: 0 left, 1 center, 2 right.
			paintList(g, reportHF.getLeftList(), bounds, 0);
			paintList(g, reportHF.getCenterList(), bounds, 1);
			paintList(g, reportHF.getRightList(), bounds, 2);
		} finally {
			g.setClip(oldClip);
			g.setFont(oldFont);
			g.setColor(oldColor);
			if (oldAA != null) {
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldAA);
			}
		}
	}

	/** align: 0 left, 1 center, 2 right. */
	private void paintList(Graphics2D g, List list, Rectangle2D bounds, int align) {
		if (list == null || list.isEmpty()) {
			return;
		}
		// The first line exists before the loop so elements before any break have a line; a list
		// that starts with a NewLineHFElement therefore begins with an empty line.
		List<List<Run>> lines = new ArrayList<List<Run>>();
		List<Run> line = new ArrayList<Run>();
		lines.add(line);
		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			// NewLineHFElement is tested before TextHFElement because it extends it; the other
			// order would treat the break as empty text and skip it.
			if (obj instanceof NewLineHFElement) {
				line = new ArrayList<Run>();
				lines.add(line);
			} else if (obj instanceof TextHFElement) {
				TextHFElement te = (TextHFElement) obj;
				String text = toDisplayText(te);
				// Empty display text adds no run; objects that are not TextHFElements are ignored.
				if (text != null && text.length() > 0) {
					FRFont font = te.getFRFont() == null ? FRFont.getInstance() : te.getFRFont();
					line.add(new Run(text, font));
				}
			}
		}

		double[] lineWidths = new double[lines.size()];
		double[] lineAscents = new double[lines.size()];
		double[] lineHeights = new double[lines.size()];
		double totalHeight = 0;
		for (int l = 0; l < lines.size(); l++) {
			double w = 0;
			double ascent = 0;
			double h = 0;
			for (Run run : lines.get(l)) {
				FontMetrics fm = g.getFontMetrics(run.font);
				w += fm.stringWidth(run.text);
				ascent = Math.max(ascent, fm.getAscent());
				h = Math.max(h, fm.getHeight());
			}
			// A line with no runs still takes the default font's height, so two breaks in a row
			// leave a blank line.
			if (h == 0) {
				FontMetrics fm = g.getFontMetrics(FRFont.getInstance());
				h = fm.getHeight();
				ascent = fm.getAscent();
			}
			lineWidths[l] = w;
			lineAscents[l] = ascent;
			lineHeights[l] = h;
			totalHeight += h;
		}

		// The block of lines is centred vertically; when it is taller than the bounds it starts at
		// the top and the overflow is clipped. Example: bounds height 40 and two lines of 15 give
		// a start 5 below the top.
		double y = bounds.getY() + Math.max(0, (bounds.getHeight() - totalHeight) / 2);
		for (int l = 0; l < lines.size(); l++) {
			double x;
			if (align == 1) {
				x = bounds.getX() + (bounds.getWidth() - lineWidths[l]) / 2;
			} else if (align == 2) {
				// Right-aligned lines keep a 2 px gap from the right edge, matching the 2 px left
				// gap below.
				x = bounds.getX() + bounds.getWidth() - lineWidths[l] - 2;
			} else {
				x = bounds.getX() + 2;
			}
			// The baseline uses the largest ascent in the line, so runs in different fonts share
			// one baseline.
			float baseline = (float) (y + lineAscents[l]);
			for (Run run : lines.get(l)) {
				g.setFont(run.font);
				g.setColor(run.font.getForeground() == null ? Color.black : run.font.getForeground());
				g.drawString(run.text, (float) x, baseline);
				// x advances by each run's width so the runs of a line follow each other.
				x += g.getFontMetrics(run.font).stringWidth(run.text);
			}
			y += lineHeights[l];
		}
	}

	private String toDisplayText(TextHFElement te) {
		if (te instanceof PageNumberHFElement) {
			return String.valueOf(pageNumber);
		}
		if (te instanceof NumberOfPageHFElement) {
			return totalPageNumber == null ? "" : String.valueOf(totalPageNumber.getValue());
		}
		// Date and time elements use their text as a SimpleDateFormat pattern; an empty pattern
		// falls back to the type's default.
		if (te instanceof DateHFElement || te instanceof TimeHFElement) {
			String pattern = te.getText();
			if (pattern == null || pattern.length() == 0) {
				pattern = te instanceof DateHFElement ? "yyyy-MM-dd" : "HH:mm:ss";
			}
			try {
				return new SimpleDateFormat(pattern).format(new Date());
			} catch (IllegalArgumentException exp) {
				return new SimpleDateFormat(te instanceof DateHFElement ? "yyyy-MM-dd" : "HH:mm:ss").format(new Date());
			}
		}
		// Plain text elements show their own text unchanged.
		return te.getText();
	}

	/**
	 * One piece of text together with the font it is measured and drawn in.
	 */
	private static class Run {
		final String text;
		final FRFont font;

		Run(String text, FRFont font) {
			this.text = text;
			this.font = font;
		}
	}
}
