package bof.complexreport.report;

import java.io.Serializable;

/**
 * Paper width and height in inches, with the usual predefined sizes. Two sizes are equal when
 * width and height agree to 1/100 inch (the Excel export and the page setup dialog compare
 * sizes with equals).
 */
public class PaperSize implements Cloneable, Serializable {

	public static final PaperSize PAPERSIZE_LETTER = new PaperSize(8.5, 11);
	public static final PaperSize PAPERSIZE_HALFLETTER = new PaperSize(5.5, 8.5);
	public static final PaperSize PAPERSIZE_TABLOID = new PaperSize(11, 17);
	/**
	 * Ledger is Tabloid turned sideways. equals compares width with width and height with height,
	 * so the two are not equal.
	 */
	public static final PaperSize PAPERSIZE_LEDGER = new PaperSize(17, 11);
	public static final PaperSize PAPERSIZE_LEGAL = new PaperSize(8.5, 14);
	public static final PaperSize PAPERSIZE_A3 = new PaperSize(11.69, 16.54);
	public static final PaperSize PAPERSIZE_A4 = new PaperSize(8.27, 11.69);
	public static final PaperSize PAPERSIZE_A5 = new PaperSize(5.83, 8.27);
	public static final PaperSize PAPERSIZE_A6 = new PaperSize(4.13, 5.83);
	/** JIS B4, 257 x 364 mm. */
	public static final PaperSize PAPERSIZE_B4 = new PaperSize(10.12, 14.33);
	/** JIS B5, 182 x 257 mm. */
	public static final PaperSize PAPERSIZE_B5 = new PaperSize(7.17, 10.12);
	/** Note paper, 8.5 x 11 inches (the same size as Letter). */
	public static final PaperSize PAPERSIZE_NOTE = new PaperSize(8.5, 11);

	private double width;
	private double height;

	public PaperSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof PaperSize)) {
			return false;
		}
		PaperSize p = (PaperSize) obj;
		// Both sides are rounded to hundredths of an inch. 8.268 and 8.27 both give 827 and
		// compare equal, while 8.26 gives 826.
		return Math.round(p.width * 100) == Math.round(width * 100)
				&& Math.round(p.height * 100) == Math.round(height * 100);
	}

	public int hashCode() {
		// Built from the same rounded hundredths as equals, so sizes that are equal always hash
		// alike.
		return (int) (Math.round(width * 100) * 31 + Math.round(height * 100));
	}

	public String toString() {
		return "PaperSize[" + width + "x" + height + "]";
	}
}
