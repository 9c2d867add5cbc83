/*
 * Holds a mutable width and height as doubles for Java2D code that works with Dimension2D.
 */
package bof.complexreport.cell.core;

import java.awt.geom.Dimension2D;

/**
 * A Dimension2D with double width and height.
 */
public class DoubleDimension2D extends Dimension2D implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private double width;
	private double height;

	public DoubleDimension2D(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public boolean equals(Object o) {
		// Any Dimension2D with the same width and height is equal, whatever its class.
		if (!(o instanceof Dimension2D)) {
			return false;
		}
		Dimension2D d = (Dimension2D) o;
		return d.getWidth() == width && d.getHeight() == height;
	}

	public int hashCode() {
		// Folds a 64-bit mix of the raw bits of both values into an int by xoring its halves.
		long bits = Double.doubleToLongBits(width) * 31 + Double.doubleToLongBits(height);
		return (int) (bits ^ (bits >>> 32));
	}

	public String toString() {
		return "DoubleDimension2D[" + width + "," + height + "]";
	}
}
