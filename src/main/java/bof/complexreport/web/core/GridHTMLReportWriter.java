/*
 * Renders an executed report as plain HTML tables for the JSP body tag, one table per sheet of a
 * WorkBook. writeReport walks the sheets, writeSheet lays each cell on a row by column grid and
 * marks the positions its spans cover, and writeCell writes each td with its colspan and rowspan,
 * its hyperlink and its value. Every style met is added to one list that all sheets share, and its
 * position in that list names the CSS class .gN. createStyleCSS runs only after all sheets are
 * written, so the CSS it returns defines every class index used in the HTML.
 */
package bof.complexreport.web.core;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.Painter;
import bof.complexreport.base.Style;
import bof.complexreport.base.background.Background;
import bof.complexreport.base.background.ColorBackground;
import bof.complexreport.base.core.GraphHelper;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.core.UploadedImage;
import bof.complexreport.report.core.paint.PaintUtil;
import bof.complexreport.report.hyperlink.Hyperlink;
import bof.complexreport.report.io.core.IOHelper;
import bof.complexreport.util.Utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Writes an executed report as plain, un-paginated HTML tables (one per sheet of a WorkBook),
 * used by the JSP body tag (body="REPORT"). Cell styles become CSS classes .gN whose definitions
 * are returned (to be written in a &lt;style&gt; block); images and painted values are embedded as
 * PNG data URIs.
 */
public final class GridHTMLReportWriter {

    private GridHTMLReportWriter() {
    }

    /**
     * Writes the report's tables to out and returns the CSS of the style classes they use.
     */
    public static StringBuffer writeReport(Report report, HttpServletRequest req, PrintWriter out) {
        // One list serves all sheets, so two sheets with equal styles use the same class and the
        // indices never clash.
        List styleList = new ArrayList();
        if (report instanceof WorkBook) {
            WorkBook workBook = (WorkBook) report;
            for (int i = 0; i < workBook.getReportCount(); i++) {
                Report sheet = workBook.getReport(i);
                if (sheet == null) {
                    continue;
                }
                // The div id uses the sheet index, so a skipped null sheet leaves a gap in the
                // ids.
                out.println("<div class=\"fr-sheet\" id=\"fr-sheet-" + i + "\">");
                writeSheet(sheet, req, out, styleList);
                out.println("</div>");
            }
        } else if (report != null) {
            out.println("<div class=\"fr-sheet\" id=\"fr-sheet-0\">");
            writeSheet(report, req, out, styleList);
            out.println("</div>");
        }
        out.flush();
        return createStyleCSS(styleList);
    }

    private static void writeSheet(Report report, HttpServletRequest req, PrintWriter out,
            List styleList) {
        // A sheet with no cells has a last row or column below 0, and then only its empty div is
        // written.
        int lastColumn = report.getLastColumn();
        int lastRow = report.getLastRow();
        if (lastColumn < 0 || lastRow < 0) {
            return;
        }
        int columnCount = lastColumn + 1;
        int rowCount = lastRow + 1;
        double[] widths = new double[columnCount];
        double[] heights = new double[rowCount];
        double totalWidth = 0;
        for (int c = 0; c < columnCount; c++) {
            // Negative sizes count as 0, so they neither shrink the table width nor reach the col
            // styles.
            widths[c] = Math.max(0, report.getColumnWidth(c));
            totalWidth += widths[c];
        }
        for (int r = 0; r < rowCount; r++) {
            heights[r] = Math.max(0, report.getRowHeight(r));
        }

        // grid of the cells by their top-left position, and which positions spans cover
        CellElement[][] grid = new CellElement[rowCount][columnCount];
        // Marks every position inside a span except the span's own top-left corner.
        boolean[][] covered = new boolean[rowCount][columnCount];
        int cellCount = report.getCellElementCount();
        for (int i = 0; i < cellCount; i++) {
            CellElement cell = report.getCellElement(i);
            if (cell == null) {
                continue;
            }
            int c = cell.getColumn();
            int r = cell.getRow();
            // A cell that lies outside the grid or starts on an already covered position is
            // dropped, so when spans overlap, the cell met first in the report's order wins.
            if (c < 0 || r < 0 || c >= columnCount || r >= rowCount || covered[r][c]) {
                continue;
            }
            grid[r][c] = cell;
            int rs = Math.max(1, cell.getRowSpan());
            int cs = Math.max(1, cell.getColumnSpan());
            // Spans are clipped to the grid; for example, a cell at row 1, column 2 with row span
            // 2 and column span 3 in a 4-column sheet covers rows 1 to 2 and columns 2 to 3 only.
            for (int rr = r; rr < Math.min(rowCount, r + rs); rr++) {
                for (int cc = c; cc < Math.min(columnCount, c + cs); cc++) {
                    if (rr != r || cc != c) {
                        covered[rr][cc] = true;
                    }
                }
            }
        }

        out.print("<table class=\"fr-grid\" cellspacing=\"0\" cellpadding=\"0\" style=\"");
        // The widths are cut to whole pixels, so the sum of the col widths can fall short of the
        // table width.
        out.print("table-layout:fixed;border-collapse:collapse;width:" + (int) totalWidth + "px;\">");
        out.print("<colgroup>");
        for (int c = 0; c < columnCount; c++) {
            out.print("<col style=\"width:" + (int) widths[c] + "px\">");
        }
        out.println("</colgroup><tbody>");
        for (int r = 0; r < rowCount; r++) {
            out.print("<tr style=\"height:" + (int) heights[r] + "px;");
            // A row of height 0 stays in the markup, so that row spans keep their count, but is
            // hidden.
            if (heights[r] <= 0) {
                out.print("display:none;");
            }
            out.print("\">");
            for (int c = 0; c < columnCount; c++) {
                // A covered position gets no td, because the spanning td above or to its left
                // already takes its place.
                if (covered[r][c]) {
                    continue;
                }
                CellElement cell = grid[r][c];
                if (cell == null) {
                    out.print("<td></td>");
                    continue;
                }
                writeCell(cell, widths, heights, req, out, styleList);
            }
            out.println("</tr>");
        }
        out.println("</tbody></table>");
    }

    private static void writeCell(CellElement cell, double[] widths, double[] heights,
            HttpServletRequest req, PrintWriter out, List styleList) {
        int c = cell.getColumn();
        int r = cell.getRow();
        // Spans are clipped the same way as in writeSheet, so colspan never runs past the last
        // column; for example, column 3 of 4 with a span of 3 gives cs = min(3, 1) = 1.
        int cs = Math.max(1, Math.min(cell.getColumnSpan(), widths.length - c));
        int rs = Math.max(1, Math.min(cell.getRowSpan(), heights.length - r));
        double width = 0;
        double height = 0;
        for (int i = c; i < c + cs; i++) {
            width += widths[i];
        }
        for (int i = r; i < r + rs; i++) {
            height += heights[i];
        }
        Style style = cell._getStyleWithoutClone();
        if (style == null) {
            style = Style.DEFAULT_STYLE;
        }
        // indexOf matches by equals, so cells with equal styles share one class index.
        int styleIndex = styleList.indexOf(style);
        if (styleIndex < 0) {
            styleList.add(style);
            styleIndex = styleList.size() - 1;
        }

        out.print("<td id=\"" + new bof.complexreport.base.ColumnRow(c, r) + "\"");
        if (cs > 1) {
            out.print(" colspan=\"" + cs + "\"");
        }
        if (rs > 1) {
            out.print(" rowspan=\"" + rs + "\"");
        }
        out.print(" class=\"g" + styleIndex + "\"");
        Background background = style.getBackground();
        // A colour background goes into the class CSS instead; any other background is painted
        // into an image the size of the whole span. Spans under one pixel are skipped, because
        // BufferedImage rejects a zero width or height.
        if (background != null && !(background instanceof ColorBackground) && width >= 1
                && height >= 1) {
            BufferedImage image = new BufferedImage((int) width, (int) height,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            background.paint(g2d, new Rectangle2D.Double(0, 0, width, height));
            g2d.dispose();
            String uri = toDataURI(image);
            if (uri != null) {
                out.print(" style=\"background-image:url(" + uri + ");\"");
            }
        }
        out.print(">");

        Hyperlink hyperlink = cell.getHyperlink();
        if (hyperlink != null) {
            String target = hyperlink.getTargetFrame();
            String features = hyperlink.getFeatures();
            // The link goes through a JavaScript doHyperlink call, with the URL, the target frame
            // and the window features each passed through hrefArg; a null target or null features
            // are passed as empty text.
            out.print("<a href=\"javascript:doHyperlink('"
                    + HTMLWriterUtils.hrefArg(hyperlink.createURL(req)) + "','"
                    + HTMLWriterUtils.hrefArg(target == null ? "" : target) + "','"
                    + HTMLWriterUtils.hrefArg(features == null ? "" : features) + "');\">");
        }

        Object value = cell.getValue();
        // Images and painters are drawn as pictures, and an UploadedImage with no image writes
        // nothing; any other value is formatted by the style, prefixed with the left pad, has its
        // line breaks normalised and is then HTML-encoded.
        if (value instanceof Image || value instanceof Painter) {
            writePaintedValue(value, style, width, height, out);
        } else if (value instanceof UploadedImage) {
            Image image = ((UploadedImage) value).getImage();
            if (image != null) {
                writePaintedValue(image, style, width, height, out);
            }
        } else if (value != null) {
            String text = PaintUtil.valueToText(value, style.getFormat(), style.getScaleValue());
            if (text != null) {
                if (style.getLeftPad() != null && style.getLeftPad().length() > 0) {
                    text = style.getLeftPad() + text;
                }
                out.print(HTMLWriterUtils.htmlEncode(Utils.replaceNewLineChar(text)));
            }
        }

        if (hyperlink != null) {
            out.print("</a>");
        }
        out.print("</td>");
    }

    private static void writePaintedValue(Object value, Style style, double width, double height,
            PrintWriter out) {
        // Sizes are at least 1 pixel, so a zero-width or zero-height cell still gets a valid
        // image.
        int w = Math.max(1, (int) width);
        int h = Math.max(1, (int) height);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        // Painters that set no colour draw in black, not in the transparent default.
        g2d.setColor(Color.black);
        if (value instanceof Painter) {
            ((Painter) value).paint(g2d, w, h, style);
        } else {
            GraphHelper.paintImage(g2d, w, h, (Image) value, style, style.getImageLayout(), -1, -1);
        }
        g2d.dispose();
        String uri = toDataURI(image);
        if (uri != null) {
            out.print("<img src=\"" + uri + "\" width=\"" + w + "\" height=\"" + h
                    + "\" border=\"0\" alt=\"\">");
        }
    }

    /**
     * Returns null when the PNG cannot be written, and each caller then leaves out its background
     * or img tag instead of failing the page.
     */
    private static String toDataURI(BufferedImage image) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            BaseUtils.writeImage(image, "png", bytes);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (Exception exp) {
            return null;
        }
    }

    private static StringBuffer createStyleCSS(List styleList) {
        StringBuffer css = new StringBuffer();
        // The shared td rule comes first, so each .gN rule after it overrides its padding where an
        // indent is set.
        css.append(".fr-grid td {overflow:hidden;padding:0px 2px;}\n");
        for (int i = 0; i < styleList.size(); i++) {
            Style style = (Style) styleList.get(i);
            // The class index i is the same index writeCell took from styleList, which ties each
            // td to its rule.
            css.append(".g").append(i).append(" {");
            css.append(border(1, style.getBorderTop(), style.getBorderTopColor()));
            css.append(border(2, style.getBorderLeft(), style.getBorderLeftColor()));
            css.append(border(3, style.getBorderBottom(), style.getBorderBottomColor()));
            css.append(border(4, style.getBorderRight(), style.getBorderRightColor()));
            Background background = style.getBackground();
            // Only colour backgrounds become CSS; other backgrounds were already painted inline by
            // writeCell.
            if (background instanceof ColorBackground) {
                css.append("background-color:")
                        .append(Utils.javaColorToCSSColor(((ColorBackground) background).getColor()))
                        .append(";");
            }
            css.append(IOHelper.createCSSFont(style.getFRFont()));
            int horizontal = style.getHorizontalAlignment();
            if (horizontal == Style.HORIZONTAL_CENTER) {
                css.append("text-align:center;");
            } else if (horizontal == Style.HORIZONTAL_RIGHT) {
                css.append("text-align:right;");
            } else if (horizontal == Style.HORIZONTAL_DISTRIBUTED) {
                css.append("text-align:justify;");
            } else {
                css.append("text-align:left;");
            }
            int vertical = style.getVerticalAlignment();
            if (vertical == Style.VERTICAL_TOP) {
                css.append("vertical-align:top;");
            } else if (vertical == Style.VERTICAL_BOTTOM) {
                css.append("vertical-align:bottom;");
            } else {
                css.append("vertical-align:middle;");
            }
            if (style.getTextStyle() == Style.TEXTSTYLE_WRAPTEXT) {
                css.append("word-wrap:break-word;");
            } else {
                css.append("white-space:nowrap;");
            }
            if (style.getLeftIndent() > 0) {
                css.append("padding-left:").append(style.getLeftIndent()).append("px;");
            }
            if (style.getRightIndent() > 0) {
                css.append("padding-right:").append(style.getRightIndent()).append("px;");
            }
            css.append("}\n");
        }
        return css;
    }

    /** CSS of one border side; no border gives a zero-width grey line. */
    private static String border(int side, int lineStyle, Color color) {
        // A line style of 0 writes a zero-width grey border.
        if (lineStyle == 0) {
            return IOHelper.createCSSBorder(side, 0, "#C0C0C0");
        }
        return IOHelper.createCSSBorder(side, lineStyle, color);
    }
}
