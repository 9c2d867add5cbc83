package bof.complexreport.report.core;

/**
 * Sparse list of doubles (column widths or row heights in px) with a default value for every index
 * that was never set.
 */
public class DynamicValueList {

	private double defaultValue;
	private double[] values = new double[0];
	/**
	 * The highest index set so far; indexes above it read as the default.
	 */
	private int lastIndex = -1;

	public DynamicValueList(double defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * The value at index, or the default value when not set (also for a negative index).
	 */
	public double get(int index) {
		if (index < 0 || index > lastIndex) {
			return defaultValue;
		}
		return values[index];
	}

	public void set(int index, double value) {
		if (index < 0) {
			return;
		}
		if (index >= values.length) {
			// Grows to at least twice the old size plus 8, so the first set(3) allocates 8 slots.
			double[] newValues = new double[Math.max(index + 1, values.length * 2 + 8)];
			System.arraycopy(values, 0, newValues, 0, values.length);
			values = newValues;
		}
		// Gap slots are filled with the default because new slots start at 0.0, and get reads them
		// once lastIndex passes them.
		for (int i = lastIndex + 1; i < index; i++) {
			values[i] = defaultValue;
		}
		values[index] = value;
		if (index > lastIndex) {
			lastIndex = index;
		}
	}

	/**
	 * The last index that was explicitly set, -1 when none.
	 */
	public int getLastIndex() {
		return lastIndex;
	}

	/**
	 * Sum of the values of [from, to); 0 when from == to, the negated sum of [to, from) when to &lt; from.
	 */
	public double getRangeValue(int from, int to) {
		// With default 10 and set(1, 20), getRangeValue(0, 3) is 40 and getRangeValue(3, 0) is
		// -40.
		if (from == to) {
			return 0;
		}
		if (to < from) {
			return -getRangeValue(to, from);
		}
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += get(i);
		}
		return sum;
	}
}
