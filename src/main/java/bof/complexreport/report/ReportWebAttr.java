/*
 * Holds a report's web toolbar, mail and printer settings and moves them to and from the inner XML
 * of a ReportWebAttr element. The constructor seeds one default ToolbarIconNameImage per known
 * key. readXML overwrites settings that are present, and writeXML skips icons still equal to their
 * default, so only overrides are stored. getIconObject returns the configured icon for a key.
 * getToolbarIconImage turns a name into a real image, loading a classpath PNG or GIF and otherwise
 * drawing a small glyph. clone gives the copy its own icon map, while the printer arrays stay
 * shared references.
 */
package bof.complexreport.report;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.core.ToolbarIconNameImage;
import bof.complexreport.report.io.xml.ReportXMLUtils;

/**
 * Web attributes of a report (or of the server, as the default): toolbar title, position
 * (1 north, 2 west, 3 south, 4 east), text/icon visibility, which buttons are shown, the button
 * icons (a resource path String or a ToolbarIconNameImage), mail settings and the printers.
 * readXML reads the children of a {@code <ReportWebAttr>} element; writeXML writes only that inner
 * content ({@code <Attr/>, <Mail/>, <Icon/>*, <Printers/>, <PrinterGroupNames/>}).
 */
public class ReportWebAttr implements Cloneable, Serializable {

	/**
	 * The order of these keys is the LinkedHashMap insertion order, so it also fixes the order in
	 * which writeXML emits Icon elements.
	 */
	private static final String[] ICON_KEYS = { "first", "previous", "next", "last", "pageSetup", "pdfPrint", "pdf",
			"excel", "serverPrint", "export", "email", "showAll", "showPage" };

	private String title;
	/**
	 * Passed to parseInt as the fallback in readXML, so 1 remains when the attribute is absent or
	 * cannot be used.
	 */
	private int toolbarPosition = 1;
	private boolean specifiedToolbar = false;
	private boolean textVisible = true;
	private boolean iconVisible = true;

	private boolean showPrint = true;
	private boolean showPDF = true;
	private boolean showPDFPrint = true;
	private boolean showExcel = true;
	private boolean showExport = true;
	private boolean showEmail = true;
	private boolean showPageSetup = true;

	/**
	 * Each value is either a String resource path read from an Icon "path" attribute or a
	 * ToolbarIconNameImage, and writeXML tells them apart by type.
	 */
	private Map<String, Object> iconMap = new LinkedHashMap<String, Object>();

	private String mailHost;
	private String user;
	private String password;
	private String fromEmailAddress;

	private String[] printers;
	private String[] printerGroups;

	public ReportWebAttr() {
		for (int i = 0; i < ICON_KEYS.length; i++) {
			iconMap.put(ICON_KEYS[i], new ToolbarIconNameImage(ICON_KEYS[i]));
		}
	}

	public String getTitle() {
		return title;
	}

	public int getToolbarPosition() {
		return toolbarPosition;
	}

	public boolean isSpecifiedToolbar() {
		return specifiedToolbar;
	}

	public void setSpecifiedToolbar(boolean specifiedToolbar) {
		this.specifiedToolbar = specifiedToolbar;
	}

	public boolean isTextVisible() {
		return textVisible;
	}

	public void setTextVisible(boolean textVisible) {
		this.textVisible = textVisible;
	}

	public boolean isIconVisible() {
		return iconVisible;
	}

	public boolean isShowPrint() {
		return showPrint;
	}

	public boolean isShowPDF() {
		return showPDF;
	}

	public boolean isShowPDFPrint() {
		return showPDFPrint;
	}

	public boolean isShowExcel() {
		return showExcel;
	}

	public boolean isShowExport() {
		return showExport;
	}

	public boolean isShowEmail() {
		return showEmail;
	}

	public boolean isShowPageSetup() {
		return showPageSetup;
	}

	/** Icon object of a toolbar button (key e.g. "first", "pdf"); never null. */
	public Object getIconObject(String key) {
		Object icon = iconMap.get(key);
		// A key that is not in the map gets a fresh default on every call; it is not stored, so
		// the map does not grow.
		return icon == null ? new ToolbarIconNameImage(key) : icon;
	}

	public Object getFirstIconObject() {
		return getIconObject("first");
	}

	public Object getPreviousIconObject() {
		return getIconObject("previous");
	}

	public Object getNextIconObject() {
		return getIconObject("next");
	}

	public Object getLastIconObject() {
		return getIconObject("last");
	}

	public Object getPageSetupIconObject() {
		return getIconObject("pageSetup");
	}

	public Object getPdfPrintIconObject() {
		return getIconObject("pdfPrint");
	}

	public Object getPdfIconObject() {
		return getIconObject("pdf");
	}

	public Object getExcelIconObject() {
		return getIconObject("excel");
	}

	public Object getServerPrintIconObject() {
		return getIconObject("serverPrint");
	}

	public Object getExportIconObject() {
		return getIconObject("export");
	}

	public Object getEmailIconObject() {
		return getIconObject("email");
	}

	public Object getShowAllIconObject() {
		return getIconObject("showAll");
	}

	public Object getShowPageIconObject() {
		return getIconObject("showPage");
	}

	public String getMailHost() {
		return mailHost;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getFromEmailAddress() {
		return fromEmailAddress;
	}

	public String[] getPrinters() {
		return printers;
	}

	public String[] getPrinterGroups() {
		return printerGroups;
	}

	/**
	 * The image of a named toolbar icon: the classpath resource
	 * /bof/complexreport/web/images/toolbar/&lt;name&gt;.png (or .gif) when present, otherwise a
	 * drawn 16x16 glyph.
	 */
	public Image getToolbarIconImage(String name) {
		// PNG is tried before GIF, and the first readable image wins.
		String[] exts = { ".png", ".gif" };
		for (int i = 0; i < exts.length; i++) {
			InputStream in = ReportWebAttr.class.getResourceAsStream("/bof/complexreport/web/images/toolbar/" + name + exts[i]);
			if (in != null) {
				try {
					Image image = ImageIO.read(in);
					// ImageIO.read returns null when no installed reader accepts the stream; the
					// loop then tries the next extension instead of returning null.
					if (image != null) {
						return image;
					}
				} catch (Exception exp) {
					// fall through to the drawn icon
				} finally {
					try {
						in.close();
					} catch (Exception exp) {
					}
				}
			}
		}
		// A null name becomes "", which drawIcon renders as a rounded box containing "?".
		return drawIcon(name == null ? "" : name);
	}

	private static Image drawIcon(String name) {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0x2F5597));
		g.setStroke(new BasicStroke(1.5f));
		// Matching ignores case here, so "First" draws the first glyph, although the resource
		// lookup above used the name exactly as given.
		String key = name.toLowerCase();
		if (key.equals("first") || key.equals("last")) {
			boolean left = key.equals("first");
			// For "first", triangle(12, 4) has its base at x=12 and its tip at x=4, so it points
			// left, and the bar fills x 2 to 4. For "last", triangle(4, 12) points right, and the
			// bar fills x 12 to 14.
			g.fill(triangle(left ? 12 : 4, left ? 4 : 12));
			g.fillRect(left ? 2 : 12, 3, 2, 10);
		} else if (key.equals("previous") || key.equals("next")) {
			boolean left = key.equals("previous");
			// Same shape without a bar; "previous" has its base at 11 and its tip at 5, pointing
			// left.
			g.fill(triangle(left ? 11 : 5, left ? 5 : 11));
		} else {
			g.drawRoundRect(1, 1, 13, 13, 4, 4);
			// Any other key shows its first letter in upper case; for example "pdf" becomes "P".
			String letter = key.length() == 0 ? "?" : key.substring(0, 1).toUpperCase();
			g.setFont(g.getFont().deriveFont(java.awt.Font.BOLD, 10f));
			int w = g.getFontMetrics().stringWidth(letter);
			// Half the text width is subtracted to centre the letter on x=8; the baseline sits at
			// y=12 inside the 16-pixel box.
			g.drawString(letter, 8 - w / 2f, 12f);
		}
		g.dispose();
		return image;
	}

	/**
	 * The vertical base runs from y=3 to y=13 at baseX, and the tip is at the mid-height y=8, so
	 * the triangle points toward the side of tipX.
	 */
	private static GeneralPath triangle(float baseX, float tipX) {
		GeneralPath path = new GeneralPath();
		path.moveTo(baseX, 3);
		path.lineTo(baseX, 13);
		path.lineTo(tipX, 8);
		path.closePath();
		return path;
	}

	/** Reads the children of a {@code <ReportWebAttr>} element. */
	public void readXML(Element element) {
		// Each numeric and boolean attribute falls back to the field's current value, so a missing
		// attribute keeps the previous setting. The title is assigned directly with no such
		// fallback.
		Element attr = ReportXMLUtils.getChildElement(element, "Attr");
		if (attr != null) {
			title = BaseUtils.getAttrValue(attr, "title");
			toolbarPosition = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(attr, "toolbarPosition"), toolbarPosition);
			specifiedToolbar = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(attr, "specifiedToolbar"),
					specifiedToolbar);
			textVisible = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(attr, "textVisible"), textVisible);
			iconVisible = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(attr, "iconVisible"), iconVisible);
			showPrint = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(attr, "showPrint"), showPrint);
			showPDF = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(attr, "showPDF"), showPDF);
			showPDFPrint = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(attr, "showPDFPrint"), showPDFPrint);
			showExcel = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(attr, "showExcel"), showExcel);
			showExport = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(attr, "showExport"), showExport);
			showEmail = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(attr, "showEmail"), showEmail);
			showPageSetup = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(attr, "showPageSetup"), showPageSetup);
		}
		// The four mail fields are assigned directly from getAttrValue, with no fallback, whenever
		// a Mail element exists.
		Element mail = ReportXMLUtils.getChildElement(element, "Mail");
		if (mail != null) {
			mailHost = BaseUtils.getAttrValue(mail, "host");
			user = BaseUtils.getAttrValue(mail, "user");
			password = BaseUtils.getAttrValue(mail, "password");
			fromEmailAddress = BaseUtils.getAttrValue(mail, "from");
		}
		// Icon elements only add or replace entries; they never remove the defaults set by the
		// constructor.
		for (Element icon : ReportXMLUtils.getChildElements(element, "Icon")) {
			String key = BaseUtils.getAttrValue(icon, "key");
			if (key == null) {
				continue;
			}
			// When both attributes are present, "path" takes precedence over "name". A missing
			// name falls back to the key itself.
			String path = BaseUtils.getAttrValue(icon, "path");
			if (path != null) {
				iconMap.put(key, path);
			} else {
				String name = BaseUtils.getAttrValue(icon, "name");
				iconMap.put(key, new ToolbarIconNameImage(name == null ? key : name));
			}
		}
		// Without a Printers element the previous array, which may be null, is kept. An element
		// with no usable entries yields an empty array.
		Element printersElement = ReportXMLUtils.getChildElement(element, "Printers");
		if (printersElement != null) {
			printers = readNames(printersElement);
		}
		Element groupsElement = ReportXMLUtils.getChildElement(element, "PrinterGroupNames");
		if (groupsElement != null) {
			printerGroups = readNames(groupsElement);
		}
	}

	private static String[] readNames(Element parent) {
		List<String> names = new ArrayList<String>();
		for (Element e : ReportXMLUtils.getChildElements(parent, "Printer")) {
			String text = ReportXMLUtils.getText(e);
			// Entries are trimmed, and blank or text-less Printer elements are dropped.
			if (text != null && text.trim().length() > 0) {
				names.add(text.trim());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** Writes the inner content of a {@code <ReportWebAttr>} element. */
	public void writeXML(PrintWriter writer) {
		writer.print("<Attr");
		ReportXMLUtils.writeAttr(writer, "title", title);
		// The booleans are written as "true" or "false" and the position as a decimal number,
		// matching what readXML parses back.
		writer.println(" toolbarPosition=\"" + toolbarPosition + "\" specifiedToolbar=\"" + specifiedToolbar
				+ "\" textVisible=\"" + textVisible + "\" iconVisible=\"" + iconVisible + "\" showPrint=\"" + showPrint
				+ "\" showPDF=\"" + showPDF + "\" showPDFPrint=\"" + showPDFPrint + "\" showExcel=\"" + showExcel
				+ "\" showExport=\"" + showExport + "\" showEmail=\"" + showEmail + "\" showPageSetup=\""
				+ showPageSetup + "\"/>");
		// The Mail element is written only when at least one mail field is non-null.
		if (mailHost != null || user != null || password != null || fromEmailAddress != null) {
			writer.print("<Mail");
			ReportXMLUtils.writeAttr(writer, "host", mailHost);
			ReportXMLUtils.writeAttr(writer, "user", user);
			ReportXMLUtils.writeAttr(writer, "password", password);
			ReportXMLUtils.writeAttr(writer, "from", fromEmailAddress);
			writer.println("/>");
		}
		for (Map.Entry<String, Object> entry : iconMap.entrySet()) {
			Object icon = entry.getValue();
			// An entry counts as a default when it equals a new ToolbarIconNameImage for its own
			// key. This comparison relies on that class's equals, and a String path never matches
			// it.
			if (icon == null || new ToolbarIconNameImage(entry.getKey()).equals(icon)) {
				continue; // default icons are not written
			}
			writer.print("<Icon");
			ReportXMLUtils.writeAttr(writer, "key", entry.getKey());
			if (icon instanceof ToolbarIconNameImage) {
				ReportXMLUtils.writeAttr(writer, "name", ((ToolbarIconNameImage) icon).getIconName());
			} else {
				// Path values are written through toString, which for a String is the path itself.
				ReportXMLUtils.writeAttr(writer, "path", icon.toString());
			}
			writer.println("/>");
		}
		writeNames(writer, "Printers", printers);
		writeNames(writer, "PrinterGroupNames", printerGroups);
	}

	private static void writeNames(PrintWriter writer, String tag, String[] names) {
		// A null array writes no element, so reading that output back leaves the array unchanged.
		// An empty array writes an empty wrapper, which reads back as an empty array.
		if (names == null) {
			return;
		}
		writer.println("<" + tag + ">");
		for (int i = 0; i < names.length; i++) {
			writer.print("<Printer>");
			ReportXMLUtils.writeCDATA(writer, names[i]);
			writer.println("</Printer>");
		}
		writer.println("</" + tag + ">");
	}

	public Object clone() {
		try {
			ReportWebAttr attr = (ReportWebAttr) super.clone();
			// The copy gets its own map, so a later readXML on either object does not change the
			// other's icons. The icon objects inside the map are shared.
			attr.iconMap = new LinkedHashMap<String, Object>(iconMap);
			return attr;
		} catch (CloneNotSupportedException e) {
			// Not reachable in practice: the class implements Cloneable and extends Object
			// directly, so super.clone does not throw this exception.
			throw new IllegalStateException(e);
		}
	}
}
