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

import bof.complexreport.report.core.ToolbarIconNameImage;

/**
 * Web attributes of a report (or of the server, as the default): toolbar title, position
 * (1 north, 2 west, 3 south, 4 east), text/icon visibility, which buttons are shown, the button
 * icons (a resource path String or a ToolbarIconNameImage), mail settings and the printers.
 * readXML reads the children of a {@code <ReportWebAttr>} element; writeXML writes only that inner
 * content ({@code <Attr/>, <Mail/>, <Icon/>*, <Printers/>, <PrinterGroupNames/>}).
 */
public class ReportWebAttr implements Cloneable, Serializable {

	private static final String[] ICON_KEYS = { "first", "previous", "next", "last", "pageSetup", "pdfPrint", "pdf",
			"excel", "serverPrint", "export", "email", "showAll", "showPage" };

	private String title;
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

	public void setTitle(String title) {
		this.title = title;
	}

	public int getToolbarPosition() {
		return toolbarPosition;
	}

	public void setToolbarPosition(int toolbarPosition) {
		this.toolbarPosition = toolbarPosition;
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

	public void setIconVisible(boolean iconVisible) {
		this.iconVisible = iconVisible;
	}

	public boolean isShowPrint() {
		return showPrint;
	}

	public void setShowPrint(boolean showPrint) {
		this.showPrint = showPrint;
	}

	public boolean isShowPDF() {
		return showPDF;
	}

	public void setShowPDF(boolean showPDF) {
		this.showPDF = showPDF;
	}

	public boolean isShowPDFPrint() {
		return showPDFPrint;
	}

	public void setShowPDFPrint(boolean showPDFPrint) {
		this.showPDFPrint = showPDFPrint;
	}

	public boolean isShowExcel() {
		return showExcel;
	}

	public void setShowExcel(boolean showExcel) {
		this.showExcel = showExcel;
	}

	public boolean isShowExport() {
		return showExport;
	}

	public void setShowExport(boolean showExport) {
		this.showExport = showExport;
	}

	public boolean isShowEmail() {
		return showEmail;
	}

	public void setShowEmail(boolean showEmail) {
		this.showEmail = showEmail;
	}

	public boolean isShowPageSetup() {
		return showPageSetup;
	}

	public void setShowPageSetup(boolean showPageSetup) {
		this.showPageSetup = showPageSetup;
	}

	/** Icon object of a toolbar button (key e.g. "first", "pdf"); never null. */
	public Object getIconObject(String key) {
		Object icon = iconMap.get(key);
		return icon == null ? new ToolbarIconNameImage(key) : icon;
	}

	/** Sets a button icon: a resource path String or a ToolbarIconNameImage. */
	public void setIconObject(String key, Object icon) {
		iconMap.put(key, icon);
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

	public void setMailHost(String mailHost) {
		this.mailHost = mailHost;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(String fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public String[] getPrinters() {
		return printers;
	}

	public void setPrinters(String[] printers) {
		this.printers = printers;
	}

	public String[] getPrinterGroups() {
		return printerGroups;
	}

	public void setPrinterGroups(String[] printerGroups) {
		this.printerGroups = printerGroups;
	}

	/**
	 * The image of a named toolbar icon: the classpath resource
	 * /bof/complexreport/web/images/toolbar/&lt;name&gt;.png (or .gif) when present, otherwise a
	 * drawn 16x16 glyph.
	 */
	public Image getToolbarIconImage(String name) {
		String[] exts = { ".png", ".gif" };
		for (int i = 0; i < exts.length; i++) {
			InputStream in = ReportWebAttr.class.getResourceAsStream("/bof/complexreport/web/images/toolbar/" + name + exts[i]);
			if (in != null) {
				try {
					Image image = ImageIO.read(in);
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
		return drawIcon(name == null ? "" : name);
	}

	private static Image drawIcon(String name) {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0x2F5597));
		g.setStroke(new BasicStroke(1.5f));
		String key = name.toLowerCase();
		if (key.equals("first") || key.equals("last")) {
			boolean left = key.equals("first");
			g.fill(triangle(left ? 12 : 4, left ? 4 : 12));
			g.fillRect(left ? 2 : 12, 3, 2, 10);
		} else if (key.equals("previous") || key.equals("next")) {
			boolean left = key.equals("previous");
			g.fill(triangle(left ? 11 : 5, left ? 5 : 11));
		} else {
			g.drawRoundRect(1, 1, 13, 13, 4, 4);
			String letter = key.length() == 0 ? "?" : key.substring(0, 1).toUpperCase();
			g.setFont(g.getFont().deriveFont(java.awt.Font.BOLD, 10f));
			int w = g.getFontMetrics().stringWidth(letter);
			g.drawString(letter, 8 - w / 2f, 12f);
		}
		g.dispose();
		return image;
	}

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
		Element attr = ModelXML.child(element, "Attr");
		if (attr != null) {
			title = ModelXML.attr(attr, "title");
			toolbarPosition = ModelXML.intAttr(attr, "toolbarPosition", toolbarPosition);
			specifiedToolbar = ModelXML.boolAttr(attr, "specifiedToolbar", specifiedToolbar);
			textVisible = ModelXML.boolAttr(attr, "textVisible", textVisible);
			iconVisible = ModelXML.boolAttr(attr, "iconVisible", iconVisible);
			showPrint = ModelXML.boolAttr(attr, "showPrint", showPrint);
			showPDF = ModelXML.boolAttr(attr, "showPDF", showPDF);
			showPDFPrint = ModelXML.boolAttr(attr, "showPDFPrint", showPDFPrint);
			showExcel = ModelXML.boolAttr(attr, "showExcel", showExcel);
			showExport = ModelXML.boolAttr(attr, "showExport", showExport);
			showEmail = ModelXML.boolAttr(attr, "showEmail", showEmail);
			showPageSetup = ModelXML.boolAttr(attr, "showPageSetup", showPageSetup);
		}
		Element mail = ModelXML.child(element, "Mail");
		if (mail != null) {
			mailHost = ModelXML.attr(mail, "host");
			user = ModelXML.attr(mail, "user");
			password = ModelXML.attr(mail, "password");
			fromEmailAddress = ModelXML.attr(mail, "from");
		}
		for (Element icon : ModelXML.children(element, "Icon")) {
			String key = ModelXML.attr(icon, "key");
			if (key == null) {
				continue;
			}
			String path = ModelXML.attr(icon, "path");
			if (path != null) {
				iconMap.put(key, path);
			} else {
				iconMap.put(key, new ToolbarIconNameImage(ModelXML.attr(icon, "name", key)));
			}
		}
		Element printersElement = ModelXML.child(element, "Printers");
		if (printersElement != null) {
			printers = readNames(printersElement);
		}
		Element groupsElement = ModelXML.child(element, "PrinterGroupNames");
		if (groupsElement != null) {
			printerGroups = readNames(groupsElement);
		}
	}

	private static String[] readNames(Element parent) {
		List<String> names = new ArrayList<String>();
		for (Element e : ModelXML.children(parent, "Printer")) {
			String text = ModelXML.text(e);
			if (text != null && text.trim().length() > 0) {
				names.add(text.trim());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** Writes the inner content of a {@code <ReportWebAttr>} element. */
	public void writeXML(PrintWriter writer) {
		writer.print("<Attr");
		ModelXML.printAttr(writer, "title", title);
		writer.println(" toolbarPosition=\"" + toolbarPosition + "\" specifiedToolbar=\"" + specifiedToolbar
				+ "\" textVisible=\"" + textVisible + "\" iconVisible=\"" + iconVisible + "\" showPrint=\"" + showPrint
				+ "\" showPDF=\"" + showPDF + "\" showPDFPrint=\"" + showPDFPrint + "\" showExcel=\"" + showExcel
				+ "\" showExport=\"" + showExport + "\" showEmail=\"" + showEmail + "\" showPageSetup=\""
				+ showPageSetup + "\"/>");
		if (mailHost != null || user != null || password != null || fromEmailAddress != null) {
			writer.print("<Mail");
			ModelXML.printAttr(writer, "host", mailHost);
			ModelXML.printAttr(writer, "user", user);
			ModelXML.printAttr(writer, "password", password);
			ModelXML.printAttr(writer, "from", fromEmailAddress);
			writer.println("/>");
		}
		for (Map.Entry<String, Object> entry : iconMap.entrySet()) {
			Object icon = entry.getValue();
			if (icon == null || new ToolbarIconNameImage(entry.getKey()).equals(icon)) {
				continue; // default icons are not written
			}
			writer.print("<Icon");
			ModelXML.printAttr(writer, "key", entry.getKey());
			if (icon instanceof ToolbarIconNameImage) {
				ModelXML.printAttr(writer, "name", ((ToolbarIconNameImage) icon).getIconName());
			} else {
				ModelXML.printAttr(writer, "path", icon.toString());
			}
			writer.println("/>");
		}
		writeNames(writer, "Printers", printers);
		writeNames(writer, "PrinterGroupNames", printerGroups);
	}

	private static void writeNames(PrintWriter writer, String tag, String[] names) {
		if (names == null) {
			return;
		}
		writer.println("<" + tag + ">");
		for (int i = 0; i < names.length; i++) {
			writer.println("<Printer>" + ModelXML.cdata(names[i]) + "</Printer>");
		}
		writer.println("</" + tag + ">");
	}

	public Object clone() throws CloneNotSupportedException {
		ReportWebAttr attr = (ReportWebAttr) super.clone();
		attr.iconMap = new LinkedHashMap<String, Object>(iconMap);
		return attr;
	}
}
