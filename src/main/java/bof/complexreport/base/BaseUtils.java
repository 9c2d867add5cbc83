package bof.complexreport.base;

import bof.complexreport.base.core.GraphHelper;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers for DOM reading, images, classpath resources and cell names.
 */
public final class BaseUtils {

    /**
     * Only static methods; never instantiated.
     */
    private BaseUtils() {
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    public static String getAttrValue(Element element, String name) {
        // A null element or name gives null rather than an exception, so callers can pass optional
        // elements straight through.
        if (element == null || name == null) {
            return null;
        }
        Attr attr = element.getAttributeNode(name);
        return attr == null ? null : attr.getValue();
    }

    /**
     * The element's text: all direct text and CDATA children joined; null when it has none.
     */
    public static String getElementValue(Element element) {
        if (element == null) {
            return null;
        }
        // Only direct children are read; text inside nested child elements is ignored.
        NodeList children = element.getChildNodes();
        // Created lazily so that "no text children" (null) stays distinct from a text child with
        // empty data ("").
        StringBuffer buf = null;
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.TEXT_NODE
                    || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (buf == null) {
                    buf = new StringBuffer();
                }
                buf.append(((CharacterData) node).getData());
            }
        }
        return buf == null ? null : buf.toString();
    }

    /**
     * Writes the image in the given format ("png", "gif", "jpg"...). Images that are not
     * BufferedImages (toolkit images, filtered images) are loaded and drawn into one first; jpeg
     * gets an opaque white-backed image.
     */
    public static void writeImage(Image image, String format, OutputStream output)
            throws IOException {
        if (image == null) {
            throw new IOException("No image to write");
        }
        if (format == null || format.length() == 0) {
            format = "png";
        }
        String lower = format.toLowerCase();
        // JPEG and BMP are written without alpha, so even a BufferedImage is redrawn for them into
        // an opaque RGB image.
        boolean opaque = lower.equals("jpg") || lower.equals("jpeg") || lower.equals("bmp");
        BufferedImage bufferedImage;
        if (image instanceof BufferedImage && !opaque) {
            bufferedImage = (BufferedImage) image;
        } else {
            GraphHelper.waitForImage(image);
            // getWidth/getHeight return -1 while the size is unknown, and a BufferedImage needs
            // sizes of at least 1.
            int width = Math.max(1, image.getWidth(null));
            int height = Math.max(1, image.getHeight(null));
            bufferedImage = new BufferedImage(width, height, opaque ? BufferedImage.TYPE_INT_RGB
                    : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = bufferedImage.createGraphics();
            // A new TYPE_INT_RGB image starts all black, so transparent pixels would come out
            // black without the white fill.
            if (opaque) {
                g2d.setColor(java.awt.Color.white);
                g2d.fillRect(0, 0, width, height);
            }
            g2d.drawImage(image, 0, 0, null);
            g2d.dispose();
        }
        // The format is lower-cased for the writer lookup; the error message keeps the caller's
        // spelling.
        if (!ImageIO.write(bufferedImage, lower, output)) {
            // no writer for that format (or the image type): fall back to PNG
            if (!ImageIO.write(bufferedImage, "png", output)) {
                throw new IOException("Cannot write image as " + format);
            }
        }
    }

    /**
     * Decodes an image; null for a null stream or undecodable data.
     */
    public static Image readImage(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        // The stream is closed in every case, even when decoding fails or throws; ImageIO.read
        // gives null when no reader fits.
        try {
            return ImageIO.read(input);
        } finally {
            input.close();
        }
    }

    /**
     * Opens a classpath resource ("/a/b.png"); null when absent.
     */
    public static InputStream readResource(String path) {
        if (path == null) {
            return null;
        }
        // Backslashes become slashes so Windows-style paths ("img\\a.png") also resolve.
        String name = path.replace('\\', '/');
        // ClassLoader names take no leading slash, while Class.getResourceAsStream needs one to
        // stay absolute instead of package-relative.
        String relative = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream input = null;
        if (loader != null) {
            input = loader.getResourceAsStream(relative);
        }
        // Falls back to this class's loader when there is no context loader or it lacks the
        // resource. The caller must close the stream.
        if (input == null) {
            input = BaseUtils.class.getResourceAsStream("/" + relative);
        }
        return input;
    }

    /**
     * An icon from a classpath image; null when the resource is absent.
     */
    public static Icon readIcon(String path) {
        // Forced absolute so the path is not resolved relative to this class's package.
        String relative = path.startsWith("/") ? path : "/" + path;
        URL url = BaseUtils.class.getResource(relative);
        if (url == null) {
            return null;
        }
        return new ImageIcon(url);
    }

    /**
     * Parses an Excel-style cell name ("B3", "$B$3", "ab12") into a ColumnRow (column 1, row 2);
     * an invalid name gives column and row -1.
     */
    public static ColumnRow convertCellStringToColumnRow(String cellString) {
        if (cellString == null) {
            return new ColumnRow(-1, -1);
        }
        // Surrounding whitespace and lower case are accepted: " ab12 " parses like "AB12".
        String s = cellString.trim().toUpperCase();
        int i = 0;
        int len = s.length();
        // An optional '$' may come before the letters and before the digits ("$B$3", "B$3").
        if (i < len && s.charAt(i) == '$') {
            i++;
        }
        int column = 0;
        int letters = 0;
        while (i < len && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
            // Bijective base 26: "AB" gives 1 * 26 + 2 = 28, so column index 27.
            column = column * 26 + (s.charAt(i) - 'A' + 1);
            i++;
            letters++;
        }
        if (i < len && s.charAt(i) == '$') {
            i++;
        }
        int digitStart = i;
        while (i < len && Character.isDigit(s.charAt(i))) {
            i++;
        }
        // At most 6 letters keeps the column within int ("ZZZZZZ" = 321272406; 7 letters would
        // overflow). Letters and digits are both required, and nothing may follow the digits.
        if (letters == 0 || letters > 6 || digitStart == i || i != len) {
            return new ColumnRow(-1, -1);
        }
        int row;
        try {
            row = Integer.parseInt(s.substring(digitStart, i));
        } catch (NumberFormatException exp) {
            return new ColumnRow(-1, -1);
        }
        // Rows are 1-based in the name, so "A0" is invalid.
        if (row <= 0) {
            return new ColumnRow(-1, -1);
        }
        // Converted to 0-based: "AB12" gives column 27, row 11.
        return new ColumnRow(column - 1, row - 1);
    }
}
