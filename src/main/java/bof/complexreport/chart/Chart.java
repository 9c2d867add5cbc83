/*
 * Holds a chart's title, type, category labels and numeric series, reads and writes them as
 * template XML, and paints them as grouped bars or lines with a value axis, labels and a legend.
 * paint first clears the descriptor's hot areas. It then finds the value range and the plot box,
 * and records one hot area per drawn point, keyed by series name and category label. isOpaque is
 * the hook that ChartPainter overrides to fill a white background.
 */
package bof.complexreport.chart;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.Painter;
import bof.complexreport.base.Style;
import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.chart.core.ShapeKey;
import bof.complexreport.report.hyperlink.Hyperlink;
import bof.complexreport.report.io.xml.ReportXMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A plain chart read from the template: a title, category labels and named series of numbers,
 * painted as grouped bars (type "bar", the default) or lines (type "line"). Painting records the
 * hot area of every data point in the {@link ChartDescriptor}, with the hot hyperlink.
 * <p>
 * XML (inner content): {@code <Attributes title=".." type="bar|line"/>},
 * {@code <Categories><C>label</C>..</Categories>}, {@code <Series name=".."><V>1.5</V>..</Series>}
 * per series, and {@code <HotHyperlink><O t="XMLable" class="..">..</O></HotHyperlink>}.
 */
public class Chart implements Painter, XMLable, Cloneable {
	/**
	 * Series s takes PALETTE[s % 6], so colors repeat from the seventh series on; the legend uses
	 * the same index, so its swatches match the data.
	 */
	private static final Color[] PALETTE = { new Color(0x4F81BD), new Color(0xC0504D), new Color(0x9BBB59),
			new Color(0x8064A2), new Color(0x4BACC6), new Color(0xF79646) };

	private String title;
	private String type = "bar";
	private List<String> categories = new ArrayList<String>();
	private List<String> seriesNames = new ArrayList<String>();
	private List<double[]> seriesValues = new ArrayList<double[]>();
	private ChartDescriptor chartDescriptor = new ChartDescriptor();

	public Chart() {
	}

	public ChartDescriptor getChartDescriptor() {
		return chartDescriptor;
	}

	public void addSeries(String name, double[] values) {
		seriesNames.add(name);
		// The array is cloned, so later changes to the caller's array do not reach the chart; null
		// becomes an empty series.
		seriesValues.add(values == null ? new double[0] : values.clone());
	}

	/** Hook for a render mode: whether the background is painted opaque white first. */
	protected boolean isOpaque() {
		return false;
	}

	public void paint(Graphics2D g, double width, double height, Style style) {
		// Hot areas describe only the latest painting; if painting stops early below, none remain.
		chartDescriptor.clearShapes();
		// Drawing goes to a copy of the graphics, so the hints, colors, fonts and strokes set here
		// stay off the caller's graphics; the copy is disposed in finally.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (isOpaque()) {
				g2.setColor(Color.white);
				g2.fill(new Rectangle2D.Double(0, 0, width, height));
			}
			Font font = style != null && style.getFRFont() != null ? style.getFRFont() : new Font("Dialog", Font.PLAIN, 11);
			g2.setFont(font);
			FontMetrics fm = g2.getFontMetrics();
			int lineH = fm.getHeight();

			double top = 4;
			if (title != null && title.length() > 0) {
				g2.setColor(Color.black);
				g2.drawString(title, (float) Math.max(0, (width - fm.stringWidth(title)) / 2), (float) (top + fm.getAscent()));
				top += lineH + 4;
			}
			double legendH = seriesNames.isEmpty() ? 0 : lineH + 4;
			// The range starts at 0, so the zero line lies within the plot even when every value
			// has the same sign; NaN values are ignored.
			double max = 0;
			double min = 0;
			int points = categories.size();
			for (int s = 0; s < seriesValues.size(); s++) {
				double[] v = seriesValues.get(s);
				points = Math.max(points, v.length);
				for (int i = 0; i < v.length; i++) {
					if (!Double.isNaN(v[i])) {
						max = Math.max(max, v[i]);
						min = Math.min(min, v[i]);
					}
				}
			}
			// Avoids a zero span in the divisions below; with no data, or all values 0, the range
			// becomes 0 to 1.
			if (max == min) {
				max = min + 1;
			}
			String maxText = format(max);
			String minText = format(min);
			double left = 6 + Math.max(fm.stringWidth(maxText), fm.stringWidth(minText));
			double right = width - 8;
			// Room is kept below the plot for one line of category labels and, when there are
			// series, one legend line.
			double bottom = height - legendH - lineH - 4;
			if (right <= left || bottom <= top || points == 0) {
				return;
			}
			double plotH = bottom - top;
			// Maps the value 0 to a y pixel: with top 4, bottom 104, min -5 and max 15, plotH is
			// 100 and zeroY = 104 - 5 / 20 * 100 = 79.
			double zeroY = bottom - (0 - min) / (max - min) * plotH;

			// axes and scale labels
			g2.setColor(Color.gray);
			g2.setStroke(new BasicStroke(1f));
			g2.draw(new Line2D.Double(left, top, left, bottom));
			g2.draw(new Line2D.Double(left, zeroY, right, zeroY));
			g2.setColor(Color.black);
			g2.drawString(maxText, (float) (left - 3 - fm.stringWidth(maxText)), (float) (top + fm.getAscent() / 2.0));
			g2.drawString(minText, (float) (left - 3 - fm.stringWidth(minText)), (float) (bottom + fm.getAscent() / 2.0));

			// Each category gets an equal slot of the plot width; points is the larger of the
			// category count and the longest series.
			double slot = (right - left) / points;
			for (int i = 0; i < points; i++) {
				String label = i < categories.size() ? categories.get(i) : String.valueOf(i + 1);
				float lx = (float) (left + slot * i + (slot - fm.stringWidth(label)) / 2);
				g2.drawString(label, lx, (float) (bottom + fm.getAscent() + 2));
			}

			int count = Math.max(1, seriesValues.size());
			boolean line = "line".equalsIgnoreCase(type);
			for (int s = 0; s < seriesValues.size(); s++) {
				double[] v = seriesValues.get(s);
				Color color = PALETTE[s % PALETTE.length];
				double prevX = Double.NaN;
				double prevY = Double.NaN;
				for (int i = 0; i < v.length; i++) {
					// A NaN value is not drawn and resets prevX, so a line breaks there instead of
					// joining its neighbours.
					if (Double.isNaN(v[i])) {
						prevX = Double.NaN;
						continue;
					}
					// Uses the same mapping as zeroY: with the numbers above, the value 15 maps to
					// y 4, the top of the plot.
					double y = bottom - (v[i] - min) / (max - min) * plotH;
					String label = i < categories.size() ? categories.get(i) : String.valueOf(i + 1);
					ShapeKey key = new ShapeKey(seriesNames.get(s), label);
					g2.setColor(color);
					if (line) {
						double x = left + slot * i + slot / 2;
						if (!Double.isNaN(prevX)) {
							g2.setStroke(new BasicStroke(2f));
							g2.draw(new Line2D.Double(prevX, prevY, x, y));
						}
						g2.fill(new Rectangle2D.Double(x - 3, y - 3, 6, 6));
						// Type 0 records a circle hot area: the rounded center and a 4 px radius.
						chartDescriptor.addShape(key, new double[] { 0, Math.round(x), Math.round(y), 4 });
						prevX = x;
						prevY = y;
					} else {
						// Bars fill 80% of the slot, split among the series and starting 10% in:
						// with slot 50 and two series, each bar is 20 wide and series 1 starts at
						// left + 5 + 20.
						double barW = slot * 0.8 / count;
						double x = left + slot * i + slot * 0.1 + barW * s;
						double y1 = Math.min(y, zeroY);
						double h = Math.abs(zeroY - y);
						g2.fill(new Rectangle2D.Double(x, y1, barW, h));
						// Type 1 records a rectangle hot area as rounded left, top, right and
						// bottom.
						chartDescriptor.addShape(key, new double[] { 1, Math.round(x), Math.round(y1), Math.round(x + barW),
								Math.round(y1 + h) });
					}
				}
			}

			// legend
			double lx = left;
			// The legend sits in the strip reserved by legendH at the bottom, one swatch and name
			// per series in a single row.
			double ly = height - legendH + 2;
			for (int s = 0; s < seriesNames.size(); s++) {
				String name = seriesNames.get(s) == null ? "" : seriesNames.get(s);
				g2.setColor(PALETTE[s % PALETTE.length]);
				g2.fill(new Rectangle2D.Double(lx, ly + (lineH - 8) / 2.0, 8, 8));
				g2.setColor(Color.black);
				g2.drawString(name, (float) (lx + 11), (float) (ly + fm.getAscent()));
				lx += 11 + fm.stringWidth(name) + 10;
			}
		} finally {
			g2.dispose();
		}
	}

	private static String format(double d) {
		// Whole numbers below 1e15 print without a decimal point, e.g. 3.0 as "3"; other values
		// are rounded to two decimals, e.g. 1.234 as 1.23.
		if (d == Math.rint(d) && Math.abs(d) < 1e15) {
			return Long.toString((long) d);
		}
		return String.valueOf(Math.round(d * 100) / 100.0);
	}

	public void readXML(Element element) {
		Element attrs = ReportXMLUtils.getChildElement(element, "Attributes");
		if (attrs != null) {
			title = BaseUtils.getAttrValue(attrs, "title");
			String t = BaseUtils.getAttrValue(attrs, "type");
			// A missing type falls back to bar; if the Attributes element is absent, title and
			// type keep their current values.
			type = t == null ? "bar" : t;
		}
		categories = new ArrayList<String>();
		Element cats = ReportXMLUtils.getChildElement(element, "Categories");
		List<Element> cs = ReportXMLUtils.getChildElements(cats, "C");
		for (int i = 0; i < cs.size(); i++) {
			categories.add(ReportXMLUtils.getText(cs.get(i)));
		}
		seriesNames = new ArrayList<String>();
		seriesValues = new ArrayList<double[]>();
		List<Element> series = ReportXMLUtils.getChildElements(element, "Series");
		for (int s = 0; s < series.size(); s++) {
			List<Element> vs = ReportXMLUtils.getChildElements(series.get(s), "V");
			double[] values = new double[vs.size()];
			for (int i = 0; i < vs.size(); i++) {
				try {
					values[i] = Double.parseDouble(ReportXMLUtils.getText(vs.get(i)).trim());
				} catch (NumberFormatException e) {
					// An unparsable value is stored as NaN, which paint skips.
					values[i] = Double.NaN;
				}
			}
			addSeries(BaseUtils.getAttrValue(series.get(s), "name"), values);
		}
		// A fresh descriptor drops the hot areas and any hyperlink held before reading.
		chartDescriptor = new ChartDescriptor();
		Element hot = ReportXMLUtils.getChildElement(element, "HotHyperlink");
		if (hot != null) {
			Object link = ReportXMLUtils.readObject(ReportXMLUtils.getChildElement(hot, "O"));
			if (link instanceof Hyperlink) {
				chartDescriptor.setHotHyperlink((Hyperlink) link);
			}
		}
	}

	public void writeXML(PrintWriter writer) {
		writer.print("<Attributes type=\"" + BaseXMLUtils.xmlAttrEncode(type) + "\"");
		if (title != null) {
			writer.print(" title=\"" + BaseXMLUtils.xmlAttrEncode(title) + "\"");
		}
		writer.println("/>");
		writer.println("<Categories>");
		for (int i = 0; i < categories.size(); i++) {
			writer.println("<C>" + BaseXMLUtils.xmlAttrEncode(categories.get(i)) + "</C>");
		}
		writer.println("</Categories>");
		for (int s = 0; s < seriesNames.size(); s++) {
			String name = seriesNames.get(s);
			writer.println(name == null ? "<Series>" : "<Series name=\"" + BaseXMLUtils.xmlAttrEncode(name) + "\">");
			double[] v = seriesValues.get(s);
			for (int i = 0; i < v.length; i++) {
				// A NaN value is written as "NaN", which Double.parseDouble in readXML reads back
				// as NaN.
				writer.println("<V>" + v[i] + "</V>");
			}
			writer.println("</Series>");
		}
		if (chartDescriptor.getHotHyperlink() != null) {
			writer.println("<HotHyperlink>");
			ReportXMLUtils.writeObject(writer, chartDescriptor.getHotHyperlink());
			writer.println("</HotHyperlink>");
		}
	}

	public Object clone() throws CloneNotSupportedException {
		Chart copy = (Chart) super.clone();
		copy.categories = new ArrayList<String>(categories);
		copy.seriesNames = new ArrayList<String>(seriesNames);
		copy.seriesValues = new ArrayList<double[]>();
		for (int i = 0; i < seriesValues.size(); i++) {
			copy.seriesValues.add(seriesValues.get(i).clone());
		}
		// The copy gets its own descriptor, so painting it leaves this chart's hot areas alone;
		// only the hyperlink is carried over, as a clone.
		copy.chartDescriptor = new ChartDescriptor();
		if (chartDescriptor.getHotHyperlink() != null) {
			copy.chartDescriptor.setHotHyperlink((Hyperlink) chartDescriptor.getHotHyperlink().clone());
		}
		return copy;
	}
}
