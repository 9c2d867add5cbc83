/*
 * Turns cell values into display text and paints report pages onto a Graphics2D. paintPage fills
 * the page white and draws the header, the content through paintContent, and the footer, each in a
 * box derived from the page margins and header/footer heights. paintContent positions the grid,
 * paints the page background, then every non-float PaintElement and afterwards all floats, so
 * floats lie on top. PaintElements call back into paintBackground, paintCellContent and
 * paintBorder; paintCellContent dispatches by value type to paintImage, a Painter, or valueToText
 * followed by paintText, which breaks lines with splitLines.
 */
package bof.complexreport.report.core.paint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import bof.complexreport.base.FRFont;
import bof.complexreport.base.Painter;
import bof.complexreport.base.Style;
import bof.complexreport.base.background.Background;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.UploadedImage;
import bof.complexreport.report.core.headerfooter.ReportHFPaintable;

/**
 * The one page painter of the engine (HTML images, PDF, SVG, server printing) and the display text of
 * cell values. Page geometry is in px: a page is painted at (0,0) with size page width x height.
 */
public class PaintUtil {

	/**
	 * Used for text when the style carries no FRFont.
	 */
	private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 12);
	/**
	 * Gap in px between a cell edge and its text, added to the indents left and right and used
	 * halved at the top and bottom.
	 */
	private static final int PAD = 2;

	private PaintUtil() {
	}

	// ------------------------------------------------------------------ text of values

	/**
	 * Display text of a value: null -> "", Formula -> text of its result, Number/Date through format
	 * when one is given, Strings unchanged, otherwise plain text (integral doubles without ".0", NaN as "").
	 */
	public static String valueToText(Object value, Format format) {
		// A scale of 1 leaves numbers unmultiplied.
		return valueToText(value, format, 1d);
	}

	/**
	 * Like {@link #valueToText(Object, Format)}, numbers first multiplied by scale.
	 */
	public static String valueToText(Object value, Format format, double scale) {
		// A Formula is shown by its result; a result that is itself a Formula shows as an empty
		// string.
		if (value instanceof Formula) {
			value = ((Formula) value).getResult();
			if (value instanceof Formula) {
				return "";
			}
		}
		if (value == null) {
			return "";
		}
		if (value instanceof Number) {
			Number n = (Number) value;
			double d = n.doubleValue();
			if (Double.isNaN(d)) {
				return "";
			}
			// The product goes through BigDecimal to avoid binary rounding, e.g. 1.1 with scale
			// 100 gives 110 rather than 110.00000000000001; infinite values and a NaN scale skip
			// scaling.
			if (scale != 1d && !Double.isInfinite(d) && !Double.isNaN(scale)) {
				n = Double.valueOf(BigDecimal.valueOf(d).multiply(BigDecimal.valueOf(scale)).doubleValue());
			}
			// When the format rejects the number with IllegalArgumentException, plain text from
			// numberToText is used instead.
			if (format != null) {
				try {
					return format.format(n);
				} catch (IllegalArgumentException e) {
					// fall through to plain text
				}
			}
			return numberToText(n);
		}
		if (value instanceof Date) {
			if (format != null) {
				try {
					return format.format(value);
				} catch (IllegalArgumentException e) {
					// fall through
				}
			}
			return dateToText((Date) value);
		}
		// Strings are returned unchanged, even when a format is set.
		if (value instanceof String) {
			return (String) value;
		}
		// Number and date formats are not applied to other value types; any other Format kind is
		// tried first.
		if (format != null && !(format instanceof NumberFormat) && !(format instanceof DateFormat)) {
			try {
				return format.format(value);
			} catch (IllegalArgumentException e) {
				// fall through
			}
		}
		return String.valueOf(value);
	}

	private static String numberToText(Number n) {
		// Integral Double/Float/BigDecimal values below 1e15 print without a fraction, so 3.0
		// gives "3"; others go through BigDecimal so 2.50 gives "2.5" and 1e-7 gives "0.0000001"
		// instead of an exponent form. Integer, Long and other Number types use their own
		// toString.
		if (n instanceof Double || n instanceof Float || n instanceof BigDecimal) {
			double d = n.doubleValue();
			// Infinite values print as "Infinity" or "-Infinity".
			if (Double.isInfinite(d)) {
				return String.valueOf(d);
			}
			if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
			return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		}
		return n.toString();
	}

	private static String dateToText(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// A date exactly at 00:00:00 in the default time zone shows only the date; any other time
		// adds the time, and milliseconds are ignored.
		boolean noTime = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
				&& c.get(Calendar.SECOND) == 0;
		return new SimpleDateFormat(noTime ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
	}

	// ------------------------------------------------------------------ page

	/**
	 * Paints one whole page at (0,0): white paper, header, page background, cells and floats (centred
	 * when the page says so), footer.
	 */
	public static void paintPage(Graphics2D g, ReportPage page) {
		if (page == null) {
			return;
		}
		Shape oldClip = g.getClip();
		AffineTransform oldTransform = g.getTransform();
		Object oldAA = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		try {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			double width = page.getWidth();
			double height = page.getHeight();
			double left = page.getMarginLeft();
			double top = page.getMarginTop();
			double right = page.getMarginRight();
			double bottom = page.getMarginBottom();
			double headerHeight = page.getHeaderHeight();
			double footerHeight = page.getFooterHeight();

			// The whole page is filled white first, so the header, content and footer are drawn
			// over paper.
			g.setPaint(Color.white);
			g.fill(new Rectangle2D.Double(0, 0, width, height));

			ReportHFPaintable header = page.getHeaderPaintable();
			// The header is drawn only with a positive height and a positive width left between
			// the margins; its box starts at the top margin.
			if (header != null && headerHeight > 0 && width - left - right > 0) {
				paintHF(g, header, new Rectangle2D.Double(left, top, width - left - right, headerHeight));
			}

			// The content box lies between header and footer inside the margins. Example: page
			// height 800, top and bottom margins 50, header and footer 30 give y 80 and height
			// 640.
			Rectangle2D content = new Rectangle2D.Double(left, top + headerHeight, width - left - right, height
					- top - bottom - headerHeight - footerHeight);
			paintContent(g, page, content);

			ReportHFPaintable footer = page.getFooterPaintable();
			if (footer != null && footerHeight > 0 && width - left - right > 0) {
				// The footer box ends at the bottom margin.
				paintHF(g, footer, new Rectangle2D.Double(left, height - bottom - footerHeight, width - left - right,
						footerHeight));
			}
		} finally {
			g.setTransform(oldTransform);
			g.setClip(oldClip);
			if (oldAA != null) {
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldAA);
			}
		}
	}

	/**
	 * Clips to the box and restores the clip afterwards, so the header/footer cannot paint past
	 * it.
	 */
	private static void paintHF(Graphics2D g, ReportHFPaintable hf, Rectangle2D rect) {
		Shape oldClip = g.getClip();
		try {
			g.clip(rect);
			hf.paint(g, rect);
		} finally {
			g.setClip(oldClip);
		}
	}

	/**
	 * Paints the page grid (cells, then floats on top) into the content rectangle.
	 */
	public static void paintContent(Graphics2D g, ReportPage page, Rectangle2D content) {
		// The grid size is the sum of column widths and row heights, independent of the content
		// box size.
		double contentWidth = sum(page.getColumnWidthArray());
		double contentHeight = sum(page.getRowHeightArray());
		double placeX = 0;
		double placeY = 0;
		if (page.isHorizontalCenterOnPage()) {
			// Centring offset; e.g. content width 600 with a 500 px grid gives 50. It turns
			// negative when the grid is larger, shifting the grid left or up.
			placeX = (content.getWidth() - contentWidth) / 2;
		}
		if (page.isVerticalCenterOnPage()) {
			placeY = (content.getHeight() - contentHeight) / 2;
		}
		AffineTransform oldTransform = g.getTransform();
		Shape oldClip = g.getClip();
		try {
			// After this translate the paint elements' rectangles are relative to the grid's
			// top-left corner.
			g.translate(content.getX() + placeX, content.getY() + placeY);
			Background bg = page.getBackground();
			// The page background covers only the grid's extent, not the whole content box.
			if (bg != null && contentWidth > 0 && contentHeight > 0) {
				bg.paint(g, new Rectangle2D.Double(0, 0, contentWidth, contentHeight));
			}
			int count = page.getPaintElementCount();
			// Floats are collected and painted after every cell so they lie on top; cells are
			// painted in list order and null elements are skipped.
			List<PaintElement> floats = new ArrayList<PaintElement>();
			for (int i = 0; i < count; i++) {
				PaintElement pe = page.getPaintElement(i);
				if (pe instanceof FloatPaintElement) {
					floats.add(pe);
				} else if (pe != null) {
					pe.paint(g);
				}
			}
			for (PaintElement pe : floats) {
				pe.paint(g);
			}
		} finally {
			g.setTransform(oldTransform);
			g.setClip(oldClip);
		}
	}

	/**
	 * A null array sums to 0.
	 */
	private static double sum(double[] values) {
		double s = 0;
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				s += values[i];
			}
		}
		return s;
	}

	// ------------------------------------------------------------------ cells

	/**
	 * The style used for cells and floats that have none.
	 */
	public static Style getDefaultStyle() {
		return Style.DEFAULT_STYLE;
	}

	/**
	 * Fills rect with the style's background (nothing when the style has none).
	 */
	public static void paintBackground(Graphics2D g, Style style, Rectangle2D rect) {
		// A missing style or rectangle paints nothing.
		if (style == null || rect == null) {
			return;
		}
		Background bg = style.getBackground();
		if (bg != null) {
			bg.paint(g, rect);
		}
	}

	/**
	 * Draws the four borders of the style along rect (line codes as in Excel: 0 none, 1 thin,
	 * 2 medium, 3 dashed, 4 hair, 5 thick, 6 double, 7 dotted, 8..13 dash variants).
	 */
	public static void paintBorder(Graphics2D g, Style style, Rectangle2D rect) {
		if (style == null || rect == null) {
			return;
		}
		double x1 = rect.getX();
		double y1 = rect.getY();
		double x2 = rect.getMaxX();
		double y2 = rect.getMaxY();
		// The last two arguments point into the rectangle (top down, bottom up, left right, right
		// left) and place the second line of a double border inside the cell.
		paintLine(g, style.getBorderTop(), style.getBorderTopColor(), x1, y1, x2, y1, 0, 1);
		paintLine(g, style.getBorderBottom(), style.getBorderBottomColor(), x1, y2, x2, y2, 0, -1);
		paintLine(g, style.getBorderLeft(), style.getBorderLeftColor(), x1, y1, x1, y2, 1, 0);
		paintLine(g, style.getBorderRight(), style.getBorderRightColor(), x2, y1, x2, y2, -1, 0);
	}

	private static void paintLine(Graphics2D g, int lineStyle, Color color, double x1, double y1, double x2,
			double y2, int dx, int dy) {
		// Code 0 means no border line.
		if (lineStyle == 0) {
			return;
		}
		Stroke oldStroke = g.getStroke();
		try {
			g.setPaint(color == null ? Color.black : color);
			if (lineStyle == 6) {
				g.setStroke(new BasicStroke(1f));
				g.draw(new Line2D.Double(x1, y1, x2, y2));
				g.draw(new Line2D.Double(x1 + 2 * dx, y1 + 2 * dy, x2 + 2 * dx, y2 + 2 * dy));
				return;
			}
			// Every other code gets its stroke from strokeOf, and the previous stroke is restored
			// in the finally block.
			g.setStroke(strokeOf(lineStyle));
			g.draw(new Line2D.Double(x1, y1, x2, y2));
		} finally {
			g.setStroke(oldStroke);
		}
	}

	/**
	 * Dash arrays give on/off lengths in px, e.g. code 3 draws 4 px dashes with 2 px gaps; codes
	 * not listed, such as 1, get a plain 1 px line.
	 */
	private static Stroke strokeOf(int lineStyle) {
		switch (lineStyle) {
		case 2:
			return new BasicStroke(2f);
		case 5:
			return new BasicStroke(3f);
		case 3:
			return new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 2f }, 0f);
		case 4:
		case 7:
			return new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 1f, 1f }, 0f);
		case 8:
			return new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 2f }, 0f);
		case 9:
		case 11:
			return new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
					new float[] { 4f, 2f, 1f, 2f }, 0f);
		case 10:
		case 12:
		case 13:
			return new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
					new float[] { 4f, 2f, 1f, 2f }, 0f);
		default:
			return new BasicStroke(1f);
		}
	}

	/**
	 * Draws a cell value into (0, 0, width, height): Image / UploadedImage (fitted), base.Painter,
	 * otherwise its text ({@link #valueToText}) with the style's font, colour, alignment, indents and
	 * wrapping (textStyle 0 = wrap).
	 */
	public static void paintCellContent(Graphics2D g, Object value, Style style, double width, double height) {
		if (value instanceof Formula) {
			value = ((Formula) value).getResult();
		}
		// Null values and boxes with zero or negative width or height draw nothing.
		if (value == null || width <= 0 || height <= 0) {
			return;
		}
		if (style == null) {
			style = getDefaultStyle();
		}
		// Uploaded bytes are decoded on first use; bytes that do not decode as an image draw
		// nothing.
		if (value instanceof UploadedImage) {
			value = ((UploadedImage) value).getImage();
			if (value == null) {
				return;
			}
		}
		if (value instanceof Image) {
			paintImage(g, (Image) value, width, height);
			return;
		}
		// A Painter draws itself into the whole box with the cell's style.
		if (value instanceof Painter) {
			((Painter) value).paint(g, width, height, style);
			return;
		}
		// style is never null at this point, so the format always comes from the style.
		String text = valueToText(value, style == null ? null : style.getFormat());
		paintText(g, text, style, width, height);
	}

	private static void paintImage(Graphics2D g, Image image, double width, double height) {
		int iw = image.getWidth(null);
		int ih = image.getHeight(null);
		// Image.getWidth/getHeight return -1 while the size is not yet known; such images and
		// empty ones are skipped.
		if (iw <= 0 || ih <= 0) {
			return;
		}
		// Images only shrink, never enlarge, keep their aspect ratio and are centred. Example: a
		// 200x100 image in a 100x100 box gives scale 0.5, drawn 100x50 at (0, 25).
		double scale = Math.min(1d, Math.min(width / iw, height / ih));
		double dw = iw * scale;
		double dh = ih * scale;
		int x = (int) Math.round((width - dw) / 2);
		int y = (int) Math.round((height - dh) / 2);
		g.drawImage(image, x, y, (int) Math.round(dw), (int) Math.round(dh), null);
	}

	/**
	 * Draws text into (0, 0, width, height) with the style's font and alignment.
	 */
	public static void paintText(Graphics2D g, String text, Style style, double width, double height) {
		if (text == null || text.length() == 0) {
			return;
		}
		FRFont frFont = style == null ? null : style.getFRFont();
		// FRFont is a Font subclass, so it is used directly; its foreground colour, or black,
		// gives the text colour.
		Font font = frFont != null ? frFont : DEFAULT_FONT;
		Color color = frFont != null && frFont.getForeground() != null ? frFont.getForeground() : Color.black;
		// Horizontal: 0 centre, 4 right, any other code left (2 without a style); vertical: 1 top,
		// 3 bottom, any other middle. These values match the SwingConstants codes.
		int horizontal = style == null ? 2 : style.getHorizontalAlignment();
		int vertical = style == null ? 0 : style.getVerticalAlignment();
		// textStyle 0 wraps lines; text with no style wraps too.
		boolean wrap = style == null || style.getTextStyle() == 0;
		double leftPad = PAD + (style == null ? 0 : Math.max(0, style.getLeftIndent()));
		double rightPad = PAD + (style == null ? 0 : Math.max(0, style.getRightIndent()));

		Font oldFont = g.getFont();
		try {
			g.setFont(font);
			g.setPaint(color);
			FontMetrics fm = g.getFontMetrics();
			// The width for text is never below 1 px, even when padding exceeds the cell width.
			double avail = Math.max(1, width - leftPad - rightPad);
			List<String> lines = splitLines(text, fm, avail, wrap);
			double lineHeight = fm.getHeight();
			double total = lineHeight * lines.size();
			double y;
			// Top and bottom alignment keep half of PAD (1 px) from the edge; text taller than the
			// box starts above 0 and is cut by the caller's clip.
			if (vertical == 1) {
				y = PAD / 2d;
			} else if (vertical == 3) {
				y = height - total - PAD / 2d;
			} else {
				y = (height - total) / 2;
			}
			for (String line : lines) {
				double lw = fm.stringWidth(line);
				double x;
				if (horizontal == 4) {
					x = width - rightPad - lw;
				} else if (horizontal == 0) {
					x = (width - lw) / 2;
				} else {
					x = leftPad;
				}
				float baseline = (float) (y + fm.getAscent());
				g.drawString(line, (float) x, baseline);
				if (frFont != null && frFont.getUnderline() != 0) {
					g.draw(new Line2D.Double(x, baseline + 1, x + lw, baseline + 1));
				}
				if (frFont != null && frFont.isStrikethrough()) {
					double sy = baseline - fm.getAscent() / 3d;
					g.draw(new Line2D.Double(x, sy, x + lw, sy));
				}
				y += lineHeight;
			}
		} finally {
			g.setFont(oldFont);
		}
	}

	private static List<String> splitLines(String text, FontMetrics fm, double avail, boolean wrap) {
		List<String> lines = new ArrayList<String>();
		// CRLF and lone CR become LF; the -1 limit keeps trailing empty strings, so "a\n" gives
		// two lines, the second empty.
		String[] paragraphs = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			String para = paragraphs[p];
			// Without wrapping, or when the paragraph fits, it stays one line even if it overflows
			// the cell.
			if (!wrap || fm.stringWidth(para) <= avail) {
				lines.add(para);
				continue;
			}
			StringBuilder line = new StringBuilder();
			int lastSpace = -1;
			for (int i = 0; i < para.length(); i++) {
				char c = para.charAt(i);
				line.append(c);
				if (c == ' ') {
					lastSpace = line.length() - 1;
				}
				// length > 1 keeps at least one character per line, so a single over-wide
				// character cannot loop. Example: when "ab cd" fits but "ab cde" does not, adding
				// 'e' emits "ab" and keeps "cde".
				if (line.length() > 1 && fm.stringWidth(line.toString()) > avail) {
					// A space at position 0 is not used as a break; when there is no usable space
					// or the overflowing character is a space, the last character is moved to the
					// next line, and an overflowing space is dropped.
					if (lastSpace > 0 && c != ' ') {
						lines.add(line.substring(0, lastSpace));
						String rest = line.substring(lastSpace + 1);
						line.setLength(0);
						line.append(rest);
					} else {
						line.setLength(line.length() - 1);
						lines.add(line.toString());
						line.setLength(0);
						if (c != ' ') {
							line.append(c);
						}
					}
					// The text carried to the new line lies after the last space, so no earlier
					// space position applies to it.
					lastSpace = -1;
				}
			}
			// The remainder of the paragraph becomes the last line, even when empty.
			lines.add(line.toString());
		}
		return lines;
	}
}
