/*
 * Holds the four page margins in inches as a mutable value object, each side starting at 0.5 when
 * the no-argument constructor is used.
 */
package bof.complexreport.report;

import java.io.Serializable;

/**
 * Page margins in inches (top, left, bottom, right). Pagination multiplies them by the
 * resolution of the ReportSettings; the Excel export passes them to HSSF as inches.
 */
public class Margin implements Cloneable, Serializable {

	private double top = 0.5;
	private double left = 0.5;
	private double bottom = 0.5;
	private double right = 0.5;

	public Margin() {
	}

	public Margin(double top, double left, double bottom, double right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	public double getBottom() {
		return bottom;
	}

	public void setBottom(double bottom) {
		this.bottom = bottom;
	}

	public double getRight() {
		return right;
	}

	public void setRight(double right) {
		this.right = right;
	}

	/**
	 * A shallow copy from Object.clone is a full copy here, because every field is a primitive
	 * double.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Margin)) {
			return false;
		}
		Margin m = (Margin) obj;
		// Compares the four sides exactly with ==, with no rounding tolerance.
		return m.top == top && m.left == left && m.bottom == bottom && m.right == right;
	}

	public int hashCode() {
		// Weights top, left, bottom and right by 1, 31, 961 and 29791 (powers of 31), so swapping
		// two sides usually changes the hash.
		long bits = Double.doubleToLongBits(top) + 31 * Double.doubleToLongBits(left)
				+ 961 * Double.doubleToLongBits(bottom) + 29791 * Double.doubleToLongBits(right);
		// Folds the 64-bit sum to an int by XOR-ing its high and low 32 bits.
		return (int) (bits ^ (bits >>> 32));
	}

	public String toString() {
		return "Margin[top=" + top + ",left=" + left + ",bottom=" + bottom + ",right=" + right + "]";
	}
}
