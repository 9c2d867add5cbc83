package bof.complexreport.base;

import bof.complexreport.base.core.BaseXMLUtils;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Font of a cell or text element: a java.awt.Font (name, style, size in px) plus a foreground
 * colour, an underline line-style code (0 = none, otherwise a border code, see
 * GraphHelper.getLineStyleSize) and a strike-through flag. Immutable; equals/hashCode cover all
 * fields. XML: &lt;FRFont name=".." style=".." size=".." foreground="#rrggbb" underline=".."
 * strikethrough="true"/&gt;.
 */
public class FRFont extends Font {

    private static final long serialVersionUID = 1L;

    /** Default font name ("SimSun", 宋体). */
    public static final String DEFAULT_NAME = "SimSun";

    /** Default size in px (9pt). */
    public static final int DEFAULT_SIZE = 12;

    /**
     * Shared default instance; safe to share because FRFont is immutable.
     */
    private static final FRFont DEFAULT_FONT = new FRFont(DEFAULT_NAME, Font.PLAIN, DEFAULT_SIZE,
            Color.black, 0, false);

    private final Color foreground;
    private final int underline;
    private final boolean strikethrough;

    public FRFont(String name, int style, int size, Color foreground, int underline,
            boolean strikethrough) {
        super(name, style, size);
        // A null colour becomes black, so equals, hashCode and writeXML never see a null
        // foreground.
        this.foreground = foreground == null ? Color.black : foreground;
        this.underline = underline;
        this.strikethrough = strikethrough;
    }

    /**
     * The default font: SimSun, plain, 12px, black.
     */
    public static FRFont getInstance() {
        return DEFAULT_FONT;
    }

    public Color getForeground() {
        return foreground;
    }

    public int getUnderline() {
        return underline;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals compares the java.awt.Font attributes (name, style, size); the fields added
        // here are compared below.
        if (!(obj instanceof FRFont) || !super.equals(obj)) {
            return false;
        }
        FRFont other = (FRFont) obj;
        return underline == other.underline && strikethrough == other.strikethrough
                && foreground.equals(other.foreground);
    }

    public int hashCode() {
        // Built from the same fields as equals, so equal fonts hash alike.
        return super.hashCode() * 31 + foreground.hashCode() * 7 + underline * 3
                + (strikethrough ? 1 : 0);
    }

    /**
     * Writes one &lt;FRFont .../&gt; element.
     */
    public void writeXML(PrintWriter writer) {
        writer.print("<FRFont name=\"" + BaseXMLUtils.xmlAttrEncode(getName()) + "\"");
        writer.print(" style=\"" + getStyle() + "\"");
        writer.print(" size=\"" + getSize() + "\"");
        writer.print(" foreground=\"" + BaseXMLUtils.colorToString(foreground) + "\"");
        // underline and strikethrough are written only when not default; readFRFont restores 0 and
        // false when they are absent, so the round trip holds.
        if (underline != 0) {
            writer.print(" underline=\"" + underline + "\"");
        }
        if (strikethrough) {
            writer.print(" strikethrough=\"true\"");
        }
        writer.println("/>");
    }

    /**
     * Reads an &lt;FRFont&gt; element written by {@link #writeXML(PrintWriter)}; missing attributes
     * take the default font's values.
     */
    public static FRFont readFRFont(Element element) {
        FRFont def = getInstance();
        String name = BaseUtils.getAttrValue(element, "name");
        // An empty name is treated like a missing one and gives the default name.
        if (name == null || name.length() == 0) {
            name = def.getName();
        }
        // The default font's style and size are passed as the fallback values.
        int style = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "style"), def.getStyle());
        int size = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "size"), def.getSize());
        Color fg = BaseXMLUtils.stringToColor(BaseUtils.getAttrValue(element, "foreground"));
        int underline = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "underline"), 0);
        boolean strike = "true".equalsIgnoreCase(BaseUtils.getAttrValue(element, "strikethrough"));
        // A missing or unreadable foreground reads as black.
        return new FRFont(name, style, size, fg == null ? Color.black : fg, underline, strike);
    }

    public String toString() {
        return "FRFont[" + getName() + "," + getStyle() + "," + getSize() + ","
                + BaseXMLUtils.colorToString(foreground) + "," + underline + "," + strikethrough + "]";
    }
}
