package bof.complexreport.base.core;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.FRContext;
import bof.complexreport.base.background.Background;
import bof.complexreport.base.background.ColorBackground;
import bof.complexreport.base.background.ImageBackground;
import bof.complexreport.base.background.PatternBackground;

import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

/**
 * XML writing helpers: attribute escaping, colours ("#rrggbb" / "#aarrggbb") and backgrounds
 * (&lt;Background class="FQN" .../&gt;; ColorBackground color=, PatternBackground pattern=
 * foreground= background=, ImageBackground layout= with the image as base64 PNG text).
 */
public final class BaseXMLUtils {

    private BaseXMLUtils() {
    }

    /**
     * Escapes &amp; &lt; &gt; " ' and CR, LF, tab for use in an attribute or element text; null
     * gives "".
     */
    public static String xmlAttrEncode(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
            case '&':
                buf.append("&amp;");
                break;
            case '<':
                buf.append("&lt;");
                break;
            case '>':
                buf.append("&gt;");
                break;
            case '"':
                buf.append("&quot;");
                break;
            case '\'':
                buf.append("&apos;");
                break;
            case '\r':
                buf.append("&#13;");
                break;
            case '\n':
                buf.append("&#10;");
                break;
            case '\t':
                buf.append("&#9;");
                break;
            default:
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    /** "#rrggbb", or "#aarrggbb" for a translucent colour; null gives "". */
    public static String colorToString(Color color) {
        if (color == null) {
            return "";
        }
        if (color.getAlpha() == 255) {
            String hex = Integer.toHexString(color.getRGB() & 0xFFFFFF);
            return "#" + "000000".substring(hex.length()) + hex;
        }
        String hex = Integer.toHexString(color.getRGB());
        return "#" + "00000000".substring(hex.length()) + hex;
    }

    /** Parses "#rrggbb", "#aarrggbb" or a decimal RGB int; null for null/empty/invalid. */
    public static Color stringToColor(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return null;
        }
        try {
            if (s.startsWith("#")) {
                String hex = s.substring(1);
                if (hex.length() == 8) {
                    return new Color((int) Long.parseLong(hex, 16), true);
                }
                return new Color(Integer.parseInt(hex, 16));
            }
            return new Color(Integer.parseInt(s), false);
        } catch (NumberFormatException exp) {
            return null;
        }
    }

    public static int parseInt(String text, int def) {
        if (text == null || text.trim().length() == 0) {
            return def;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException exp) {
            try {
                return (int) Double.parseDouble(text.trim());
            } catch (NumberFormatException exp2) {
                return def;
            }
        }
    }

    /** "true" (any case) or "1" is true; def for null/empty text. */
    public static boolean parseBoolean(String text, boolean def) {
        if (text == null || text.trim().length() == 0) {
            return def;
        }
        return "true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim());
    }

    public static double parseDouble(String text, double def) {
        if (text == null || text.trim().length() == 0) {
            return def;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException exp) {
            return def;
        }
    }

    /**
     * Writes one &lt;Background class=".."/&gt; element (nothing for null).
     */
    public static void writeBackground(PrintWriter writer, Background background) {
        if (background == null) {
            return;
        }
        writer.print("<Background class=\"" + background.getClass().getName() + "\"");
        if (background instanceof ColorBackground) {
            writer.println(" color=\"" + colorToString(((ColorBackground) background).getColor())
                    + "\"/>");
        } else if (background instanceof PatternBackground) {
            PatternBackground pb = (PatternBackground) background;
            writer.println(" pattern=\"" + pb.getPatternIndex() + "\" foreground=\""
                    + colorToString(pb.getForeground()) + "\" background=\""
                    + colorToString(pb.getBackground()) + "\"/>");
        } else if (background instanceof ImageBackground) {
            ImageBackground ib = (ImageBackground) background;
            writer.print(" layout=\"" + ib.getLayout() + "\">");
            Image image = ib.getImage();
            if (image != null) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    BaseUtils.writeImage(image, "png", out);
                    writer.print(Base64.getEncoder().encodeToString(out.toByteArray()));
                } catch (Exception exp) {
                    FRContext.getFRContext().getLogger().log(Level.WARNING,
                            "Cannot write background image: " + exp.getMessage());
                }
            }
            writer.println("</Background>");
        } else {
            writer.println("/>");
        }
    }

    /**
     * Reads a &lt;Background&gt; element written by {@link #writeBackground}; null when it cannot be
     * read.
     */
    public static Background readBackground(Element element) {
        String className = BaseUtils.getAttrValue(element, "class");
        if (className == null) {
            return null;
        }
        if (className.equals(ColorBackground.class.getName())) {
            Color color = stringToColor(BaseUtils.getAttrValue(element, "color"));
            return new ColorBackground(color == null ? Color.white : color);
        } else if (className.equals(PatternBackground.class.getName())) {
            return new PatternBackground(parseInt(BaseUtils.getAttrValue(element, "pattern"), 0),
                    stringToColor(BaseUtils.getAttrValue(element, "foreground")),
                    stringToColor(BaseUtils.getAttrValue(element, "background")));
        } else if (className.equals(ImageBackground.class.getName())) {
            int layout = parseInt(BaseUtils.getAttrValue(element, "layout"),
                    bof.complexreport.base.Style.IMAGE_LAYOUT_TILED);
            String text = BaseUtils.getElementValue(element);
            Image image = null;
            if (text != null && text.trim().length() > 0) {
                try {
                    image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(
                            text.trim())));
                } catch (Exception exp) {
                    FRContext.getFRContext().getLogger().log(Level.WARNING,
                            "Cannot read background image: " + exp.getMessage());
                }
            }
            return image == null ? null : new ImageBackground(image, layout);
        }
        try {
            Object obj = FRCoreContext.classForNameWithClasses(className).newInstance();
            return obj instanceof Background ? (Background) obj : null;
        } catch (Exception exp) {
            FRContext.getFRContext().getLogger().log(Level.WARNING,
                    "Unknown background " + className + ": " + exp.getMessage());
            return null;
        }
    }
}
