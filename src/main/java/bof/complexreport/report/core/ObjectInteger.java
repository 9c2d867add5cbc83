package bof.complexreport.report.core;

/**
 * Mutable int holder; pages of one numbering run share one instance for the total page count.
 */
public class ObjectInteger {

	private int value;

	public ObjectInteger(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
