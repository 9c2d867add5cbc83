/*
 * Holds every visual setting of a cell and turns it to and from XML. writeXML always emits the
 * alignment, indent and layout attributes plus the FRFont and Border children, and emits
 * Background and Format only when they are set. readStyle starts from a fresh default Style and
 * overwrites fields from whatever attributes and children it finds. Apart from setScale and
 * setBackground, fields are filled only by readStyle and copied by clone. equals and hashCode
 * cover the same fields, so equal styles collapse into one map key.
 */
package bof.complexreport.base;

import bof.complexreport.base.background.Background;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.cellElement.TextFormat;
import bof.complexreport.util.Utils;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cell style: display format (+ scale factor for numbers), font, background, four borders
 * (line-style code 0 = none, 1..13 = Excel border codes, and colour), alignment (horizontal 0 =
 * center, 2 = left, 4 = right, 6 = distributed; vertical 0 = middle, 1 = top, 3 = bottom), text
 * style (0 = wrap, other = single line), rotation (degrees), image layout (IMAGE_LAYOUT_*), left /
 * right indent (px) and left pad text. Mutable, with value equals/hashCode (used as map key).
 * {@link #DEFAULT_STYLE} is shared: never modify it, clone it first.
 * <p>
 * XML: {@link #writeXML(PrintWriter, int)} / {@link #readStyle(Element)}.
 */
public class Style implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values for imageLayout; a new Style uses IMAGE_LAYOUT_CENTER.
     */
    public static final int IMAGE_LAYOUT_CENTER = 0;
    public static final int IMAGE_LAYOUT_TILED = 1;
    public static final int IMAGE_LAYOUT_EXTEND = 2;
    public static final int IMAGE_LAYOUT_DEFAULT = 3;

    /**
     * Horizontal and vertical codes live in separate fields, so HORIZONTAL_CENTER and
     * VERTICAL_MIDDLE can both be 0.
     */
    public static final int HORIZONTAL_CENTER = 0;
    public static final int HORIZONTAL_LEFT = 2;
    public static final int HORIZONTAL_RIGHT = 4;
    public static final int HORIZONTAL_DISTRIBUTED = 6;
    public static final int VERTICAL_MIDDLE = 0;
    public static final int VERTICAL_TOP = 1;
    public static final int VERTICAL_BOTTOM = 3;

    public static final int TEXTSTYLE_WRAPTEXT = 0;

    /** The default style (no format, default font, no background, no borders, left/middle, wrap). */
    public static final Style DEFAULT_STYLE = new Style();

    /**
     * Null means no display format; writeXML then writes no Format child.
     */
    private Format format = null;
    /**
     * 1 means unscaled; writeXML omits the scale attribute when it is exactly 1.
     */
    private double scale = 1;
    private FRFont frFont = FRFont.getInstance();
    private Background background = null;

    /**
     * Border codes start at 0 (no line) and colours at black, which is also what colorAttr returns
     * for a missing or black colour.
     */
    private int borderTop = 0;
    private int borderLeft = 0;
    private int borderBottom = 0;
    private int borderRight = 0;
    private Color borderTopColor = Color.black;
    private Color borderLeftColor = Color.black;
    private Color borderBottomColor = Color.black;
    private Color borderRightColor = Color.black;

    private int horizontalAlignment = HORIZONTAL_LEFT;
    private int verticalAlignment = VERTICAL_MIDDLE;
    private int textStyle = TEXTSTYLE_WRAPTEXT;
    private int rotation = 0;
    private int imageLayout = IMAGE_LAYOUT_CENTER;
    private int leftIndent = 0;
    private int rightIndent = 0;
    /**
     * Null when unset; writeXML omits the attribute, and readStyle gets null back when it is
     * absent.
     */
    private String leftPad = null;

    public Style() {
    }

    public Format getFormat() {
        return format;
    }

    /**
     * Factor numbers are multiplied by for display, as plain decimal text ("1" = none, "0.01");
     * always parsable by Double.valueOf.
     */
    public String getScale() {
        // The same text is written as the scale attribute on both the Style and the Format
        // element.
        return Utils.doubleToString(scale);
    }

    /** The scale factor as a number. */
    public double getScaleValue() {
        return scale;
    }

    public void setScale(double scale) {
        // NaN and infinities become 1, e.g. setScale(Double.NaN) leaves scale at 1; zero and
        // negative factors are kept as given.
        this.scale = Double.isNaN(scale) || Double.isInfinite(scale) ? 1 : scale;
    }

    public FRFont getFRFont() {
        return frFont;
    }

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public int getBorderTop() {
        return borderTop;
    }

    public int getBorderLeft() {
        return borderLeft;
    }

    public int getBorderBottom() {
        return borderBottom;
    }

    public int getBorderRight() {
        return borderRight;
    }

    public Color getBorderTopColor() {
        return borderTopColor;
    }

    public Color getBorderLeftColor() {
        return borderLeftColor;
    }

    public Color getBorderBottomColor() {
        return borderBottomColor;
    }

    public Color getBorderRightColor() {
        return borderRightColor;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public int getRotation() {
        return rotation;
    }

    public int getImageLayout() {
        return imageLayout;
    }

    public int getLeftIndent() {
        return leftIndent;
    }

    public int getRightIndent() {
        return rightIndent;
    }

    public String getLeftPad() {
        return leftPad;
    }

    /**
     * Copy of this style; the format is cloned (except the shared TextFormat instance), font and
     * background are immutable and shared.
     */
    public Object clone() {
        try {
            // The shallow copy shares font, background, colours and leftPad; only the format needs
            // its own copy because Format objects are mutable.
            Style style = (Style) super.clone();
            // TextFormat is left shared because readFormat maps it to one singleton compared by
            // identity, which a clone would break.
            if (format != null && !(format instanceof TextFormat)) {
                style.format = (Format) format.clone();
            }
            return style;
        } catch (CloneNotSupportedException exp) {
            // Not reachable, since Style implements Cloneable.
            throw new InternalError(exp.getMessage());
        }
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Style)) {
            return false;
        }
        Style s = (Style) obj;
        // Double.compare tells 0.0 from -0.0, matching the doubleToLongBits value hashed in
        // hashCode.
        return eq(format, s.format) && Double.compare(scale, s.scale) == 0 && eq(frFont, s.frFont)
                && eq(background, s.background)
                && borderTop == s.borderTop && borderLeft == s.borderLeft
                && borderBottom == s.borderBottom && borderRight == s.borderRight
                && eq(borderTopColor, s.borderTopColor) && eq(borderLeftColor, s.borderLeftColor)
                && eq(borderBottomColor, s.borderBottomColor)
                && eq(borderRightColor, s.borderRightColor)
                && horizontalAlignment == s.horizontalAlignment
                && verticalAlignment == s.verticalAlignment && textStyle == s.textStyle
                && rotation == s.rotation && imageLayout == s.imageLayout
                && leftIndent == s.leftIndent && rightIndent == s.rightIndent
                && eq(leftPad, s.leftPad);
    }

    /**
     * Null-safe equality: two nulls are equal, null and non-null are not.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int hash(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    public int hashCode() {
        // Folds in exactly the fields equals compares, so equal styles give equal hashes.
        int result = hash(format);
        long bits = Double.doubleToLongBits(scale);
        // Folds the 64-bit pattern of scale into 32 bits the way Double.hashCode does.
        result = result * 31 + (int) (bits ^ (bits >>> 32));
        result = result * 31 + hash(frFont);
        result = result * 31 + hash(background);
        result = result * 31 + borderTop;
        result = result * 31 + borderLeft;
        result = result * 31 + borderBottom;
        result = result * 31 + borderRight;
        result = result * 31 + hash(borderTopColor);
        result = result * 31 + hash(borderLeftColor);
        result = result * 31 + hash(borderBottomColor);
        result = result * 31 + hash(borderRightColor);
        result = result * 31 + horizontalAlignment;
        // Two fields share one step, so e.g. vertical 1 with textStyle 0 and vertical 0 with
        // textStyle 7 add the same amount; equals still keeps them apart.
        result = result * 31 + verticalAlignment * 7 + textStyle;
        result = result * 31 + rotation;
        result = result * 31 + imageLayout;
        result = result * 31 + leftIndent * 7 + rightIndent;
        result = result * 31 + hash(leftPad);
        return result;
    }

    // ------------------------------------------------------------------ XML

    /**
     * Writes one complete &lt;Style&gt; element; the &lt;Format&gt; child (if any) carries
     * s="index" (the index of this style in its StyleList) and scale.
     */
    public void writeXML(PrintWriter writer, int index) {
        // Every int attribute is written even when it holds its default value.
        writer.print("<Style horizontalAlignment=\"" + horizontalAlignment + "\"");
        writer.print(" verticalAlignment=\"" + verticalAlignment + "\"");
        writer.print(" textStyle=\"" + textStyle + "\"");
        writer.print(" rotation=\"" + rotation + "\"");
        writer.print(" imageLayout=\"" + imageLayout + "\"");
        writer.print(" leftIndent=\"" + leftIndent + "\"");
        writer.print(" rightIndent=\"" + rightIndent + "\"");
        if (leftPad != null) {
            writer.print(" leftPad=\"" + BaseXMLUtils.xmlAttrEncode(leftPad) + "\"");
        }
        // scale is written here and again on Format; readStyle reads this one first and lets the
        // Format copy override it.
        if (scale != 1) {
            writer.print(" scale=\"" + getScale() + "\"");
        }
        writer.println(">");

        // The font is always written, the default font included.
        frFont.writeXML(writer);

        // All four borders and their colours are always written, even code 0 with black.
        writer.print("<Border top=\"" + borderTop + "\" topColor=\""
                + BaseXMLUtils.colorToString(borderTopColor) + "\"");
        writer.print(" left=\"" + borderLeft + "\" leftColor=\""
                + BaseXMLUtils.colorToString(borderLeftColor) + "\"");
        writer.print(" bottom=\"" + borderBottom + "\" bottomColor=\""
                + BaseXMLUtils.colorToString(borderBottomColor) + "\"");
        writer.println(" right=\"" + borderRight + "\" rightColor=\""
                + BaseXMLUtils.colorToString(borderRightColor) + "\"/>");

        if (background != null) {
            BaseXMLUtils.writeBackground(writer, background);
        }

        if (format != null) {
            // The class attribute carries the runtime class name that readFormat later
            // instantiates by reflection.
            writer.print("<Format class=\"" + format.getClass().getName() + "\" s=\"" + index + "\"");
            if (scale != 1) {
                writer.print(" scale=\"" + getScale() + "\"");
            }
            writer.print(">");
            // Only DecimalFormat and SimpleDateFormat have a pattern; any other format writes an
            // empty Format element and is rebuilt from its class alone.
            String pattern = formatPattern(format);
            if (pattern != null) {
                writer.print(BaseXMLUtils.xmlAttrEncode(pattern));
            }
            writer.println("</Format>");
        }
        writer.println("</Style>");
    }

    /**
     * Returns null for any format that is neither DecimalFormat nor SimpleDateFormat; toString
     * uses it too.
     */
    private static String formatPattern(Format format) {
        if (format instanceof DecimalFormat) {
            return ((DecimalFormat) format).toPattern();
        } else if (format instanceof SimpleDateFormat) {
            return ((SimpleDateFormat) format).toPattern();
        }
        return null;
    }

    /**
     * Reads a &lt;Style&gt; element written by {@link #writeXML(PrintWriter, int)}. Missing
     * attributes and children keep the defaults.
     */
    public static Style readStyle(Element element) {
        // Starting from a new Style is what lets missing attributes and children keep their
        // defaults.
        Style style = new Style();
        style.horizontalAlignment = intAttr(element, "horizontalAlignment", style.horizontalAlignment);
        style.verticalAlignment = intAttr(element, "verticalAlignment", style.verticalAlignment);
        style.textStyle = intAttr(element, "textStyle", style.textStyle);
        style.rotation = intAttr(element, "rotation", style.rotation);
        style.imageLayout = intAttr(element, "imageLayout", style.imageLayout);
        style.leftIndent = intAttr(element, "leftIndent", style.leftIndent);
        style.rightIndent = intAttr(element, "rightIndent", style.rightIndent);
        style.leftPad = BaseUtils.getAttrValue(element, "leftPad");
        // Without a scale attribute the fallback 1 is used, and setScale still turns NaN or
        // infinity into 1.
        style.setScale(BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(element, "scale"), 1));

        // Children are handled in document order, so a repeated child overwrites the fields set by
        // an earlier one.
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Skips whitespace text, comments and other non-element nodes between the children.
            if (!(node instanceof Element)) {
                continue;
            }
            Element child = (Element) node;
            String name = child.getTagName();
            if ("FRFont".equals(name)) {
                style.frFont = FRFont.readFRFont(child);
            } else if ("Border".equals(name)) {
                // A missing border attribute gives 0, no line, rather than the style's current
                // value.
                style.borderTop = intAttr(child, "top", 0);
                style.borderLeft = intAttr(child, "left", 0);
                style.borderBottom = intAttr(child, "bottom", 0);
                style.borderRight = intAttr(child, "right", 0);
                // equal colours share one Color object (HTMLWriterUtils compares them with ==)
                style.borderTopColor = colorAttr(child, "topColor", null);
                // Passing the top colour lets equal colours reuse its object: topColor="#ff0000"
                // and leftColor="#ff0000" give left the very same Color instance as top.
                style.borderLeftColor = colorAttr(child, "leftColor", style.borderTopColor);
                style.borderBottomColor = colorAttr(child, "bottomColor", style.borderTopColor);
                style.borderRightColor = colorAttr(child, "rightColor", style.borderTopColor);
            } else if ("Background".equals(name)) {
                style.background = BaseXMLUtils.readBackground(child);
            } else if ("Format".equals(name)) {
                // A Format that cannot be built becomes null, so the style simply has no display
                // format.
                style.format = readFormat(child);
                String scaleValue = BaseUtils.getAttrValue(child, "scale");
                if (scaleValue != null) {
                    // The Format's own scale overrides the one read from the Style element, with
                    // the current scale as the fallback.
                    style.setScale(BaseXMLUtils.parseDouble(scaleValue, style.scale));
                }
            }
        }
        return style;
    }

    /**
     * Reads an int attribute through BaseXMLUtils.parseInt, handing it def as the fallback.
     */
    private static int intAttr(Element element, String name, int def) {
        return BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, name), def);
    }

    private static Color colorAttr(Element element, String name, Color same) {
        Color color = BaseXMLUtils.stringToColor(BaseUtils.getAttrValue(element, name));
        // Missing, unreadable and black colours all map to the shared Color.black constant, so
        // every black border points to one object.
        if (color == null || Color.black.equals(color)) {
            return Color.black;
        }
        // Color.equals compares RGB and alpha, so a colour equal to the top colour is swapped for
        // that object.
        if (same != null && same.equals(color)) {
            return same;
        }
        return color;
    }

    /**
     * Creates the Format named by the class attribute (reflection, public no-arg constructor) and
     * applies the element text as pattern for decimal and date formats.
     */
    private static Format readFormat(Element element) {
        String className = BaseUtils.getAttrValue(element, "class");
        String pattern = BaseUtils.getElementValue(element);
        // A Format without a class attribute is read as DecimalFormat.
        if (className == null || className.length() == 0) {
            className = DecimalFormat.class.getName();
        }
        try {
            // newInstance needs an accessible no-arg constructor; any failure here lands in the
            // catch block below.
            Object obj = FRCoreContext.classForNameWithClasses(className).newInstance();
            if (obj instanceof TextFormat) {
                // the text format is a singleton compared by identity
                obj = TextFormat.getInstance();
            } else if (obj instanceof DecimalFormat) {
                // An empty or missing pattern keeps the format's default pattern.
                if (pattern != null && pattern.length() > 0) {
                    ((DecimalFormat) obj).applyPattern(pattern);
                }
            } else if (obj instanceof SimpleDateFormat) {
                if (pattern != null && pattern.length() > 0) {
                    ((SimpleDateFormat) obj).applyPattern(pattern);
                }
            } else if (obj instanceof DateFormat && pattern != null && pattern.length() > 0) {
                obj = new SimpleDateFormat(pattern);
            }
            // A class that is not a Format yields null.
            return obj instanceof Format ? (Format) obj : null;
        } catch (Exception exp) {
            // As a fallback the element text is tried as a decimal pattern; an invalid pattern or
            // no pattern at all gives null.
            FRContext.getFRContext().getLogger().log(Level.WARNING,
                    "Cannot create format " + className + ": " + exp.getMessage());
            if (pattern != null && pattern.length() > 0) {
                try {
                    return new DecimalFormat(pattern);
                } catch (IllegalArgumentException iae) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Lists only the format pattern, font, background and alignments; borders, indents and scale
     * are left out.
     */
    public String toString() {
        return "Style[format=" + (format == null ? null : formatPattern(format)) + ",font=" + frFont
                + ",background=" + background + ",h=" + horizontalAlignment + ",v="
                + verticalAlignment + "]";
    }
}
