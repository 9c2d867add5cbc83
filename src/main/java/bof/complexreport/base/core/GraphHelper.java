package bof.complexreport.base.core;

import bof.complexreport.base.Style;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.core.paint.PaintUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Graphics helpers: image loading/conversion, image layout painting, border line styles,
 * server-side printing of ReportPages (px at {@link #PAGE_RESOLUTION} per inch, painted by
 * PaintUtil.paintPage) and the list of system printers.
 */
public final class GraphHelper {

    /** Pixels per inch of ReportPage coordinates. */
    public static final double PAGE_RESOLUTION = 96.0;

    private GraphHelper() {
    }

    // ---------------------------------------------------------------- images

    /**
     * Waits (at most 10 s) until a toolkit image is fully loaded; BufferedImages return at once.
     */
    public static void waitForImage(Image image) {
        if (image == null || image instanceof BufferedImage) {
            return;
        }
        final Object lock = new Object();
        final int doneFlags = ImageObserver.ALLBITS | ImageObserver.FRAMEBITS
                | ImageObserver.ERROR | ImageObserver.ABORT;
        ImageObserver observer = new ImageObserver() {
            public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
                if ((flags & doneFlags) != 0) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                    return false;
                }
                return true;
            }
        };
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            int status = toolkit.checkImage(image, -1, -1, observer);
            if ((status & doneFlags) != 0) {
                return;
            }
            if ((status & ImageObserver.WIDTH) != 0 && (status & ImageObserver.HEIGHT) != 0
                    && (status & ImageObserver.SOMEBITS) != 0
                    && System.currentTimeMillis() > deadline) {
                return;
            }
            toolkit.prepareImage(image, -1, -1, observer);
            if (System.currentTimeMillis() > deadline) {
                return;
            }
            synchronized (lock) {
                try {
                    lock.wait(50);
                } catch (InterruptedException exp) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * A BufferedImage (ARGB) with the image's content; a BufferedImage is returned as is, null
     * gives null.
     */
    public static BufferedImage createBufferedImageFromImage(Image image) {
        if (image == null) {
            return null;
        }
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        waitForImage(image);
        int width = Math.max(1, image.getWidth(null));
        int height = Math.max(1, image.getHeight(null));
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.drawImage(image, 0, 0, null);
        g2d.dispose();
        return bufferedImage;
    }

    /** Fills the shape with the current paint. */
    public static void fill(Graphics2D g2d, Shape shape) {
        g2d.fill(shape);
    }

    /**
     * Paints an image in the box (0,0,width,height). layout: Style.IMAGE_LAYOUT_CENTER (centred,
     * natural size), IMAGE_LAYOUT_TILED (repeated), IMAGE_LAYOUT_EXTEND (stretched to the box),
     * IMAGE_LAYOUT_DEFAULT (natural size placed by the style's alignment, top-left without a
     * style). imageWidth / imageHeight &lt;= 0 mean the image's own size.
     */
    public static void paintImage(Graphics g, int width, int height, Image image, Style style,
            int layout, int imageWidth, int imageHeight) {
        if (image == null) {
            return;
        }
        waitForImage(image);
        int iw = imageWidth > 0 ? imageWidth : image.getWidth(null);
        int ih = imageHeight > 0 ? imageHeight : image.getHeight(null);
        if (iw <= 0 || ih <= 0) {
            return;
        }
        if (layout == Style.IMAGE_LAYOUT_EXTEND) {
            g.drawImage(image, 0, 0, width, height, null);
        } else if (layout == Style.IMAGE_LAYOUT_TILED) {
            for (int x = 0; x < width; x += iw) {
                for (int y = 0; y < height; y += ih) {
                    g.drawImage(image, x, y, iw, ih, null);
                }
            }
        } else if (layout == Style.IMAGE_LAYOUT_DEFAULT) {
            int x = 0;
            int y = 0;
            if (style != null) {
                int h = style.getHorizontalAlignment();
                if (h == Style.HORIZONTAL_CENTER) {
                    x = (width - iw) / 2;
                } else if (h == Style.HORIZONTAL_RIGHT) {
                    x = width - iw;
                }
                int v = style.getVerticalAlignment();
                if (v == Style.VERTICAL_MIDDLE) {
                    y = (height - ih) / 2;
                } else if (v == Style.VERTICAL_BOTTOM) {
                    y = height - ih;
                }
            }
            g.drawImage(image, x, y, iw, ih, null);
        } else {
            g.drawImage(image, (width - iw) / 2, (height - ih) / 2, iw, ih, null);
        }
    }

    // ---------------------------------------------------------------- lines

    /**
     * Number of lines of a border/underline line-style code: 0 none, 2 for double (6), else 1.
     */
    public static int getLineStyleSize(int lineStyle) {
        if (lineStyle <= 0) {
            return 0;
        }
        if (lineStyle == 6) {
            return 2;
        }
        return 1;
    }

    // ---------------------------------------------------------------- printing

    /** Names of the print services of this machine (empty when there is none). */
    public static List getSystemPrinterNameList() {
        List list = new ArrayList();
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (int i = 0; i < services.length; i++) {
            list.add(services[i].getName());
        }
        return list;
    }

    /** Prints the pages on the default printer. */
    public static void print(Iterator reportPages, boolean showDialog) throws PrinterException {
        print(reportPages, showDialog, null);
    }

    /**
     * Prints ReportPages on the named printer (default printer for null/empty); each page on a
     * sheet of its own size. Throws PrinterException when the printer is unknown or there is none.
     */
    public static void print(Iterator reportPages, boolean showDialog, String printerName)
            throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        if (printerName != null && printerName.length() > 0) {
            PrintService service = null;
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            for (int i = 0; i < services.length; i++) {
                if (services[i].getName().equalsIgnoreCase(printerName)) {
                    service = services[i];
                    break;
                }
            }
            if (service == null) {
                throw new PrinterException("Printer not found: " + printerName);
            }
            job.setPrintService(service);
        } else if (job.getPrintService() == null) {
            throw new PrinterException("No printer available");
        }

        Book book = new Book();
        final double scale = 72.0 / PAGE_RESOLUTION;
        while (reportPages != null && reportPages.hasNext()) {
            Object obj = reportPages.next();
            if (!(obj instanceof ReportPage)) {
                continue;
            }
            final ReportPage reportPage = (ReportPage) obj;
            PageFormat pageFormat = new PageFormat();
            Paper paper = new Paper();
            double w = reportPage.getWidth() * scale;
            double h = reportPage.getHeight() * scale;
            paper.setSize(w, h);
            paper.setImageableArea(0, 0, w, h);
            pageFormat.setPaper(paper);
            pageFormat.setOrientation(PageFormat.PORTRAIT);
            book.append(new Printable() {
                public int print(Graphics graphics, PageFormat pf, int pageIndex) {
                    Graphics2D g2d = (Graphics2D) graphics;
                    AffineTransform old = g2d.getTransform();
                    g2d.scale(scale, scale);
                    PaintUtil.paintPage(g2d, reportPage);
                    g2d.setTransform(old);
                    return Printable.PAGE_EXISTS;
                }
            }, pageFormat);
        }
        if (book.getNumberOfPages() == 0) {
            return;
        }
        job.setPageable(book);
        if (showDialog && !GraphicsEnvironment.isHeadless() && !job.printDialog()) {
            return;
        }
        job.print();
    }
}
