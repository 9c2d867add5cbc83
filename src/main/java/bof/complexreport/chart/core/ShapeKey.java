package bof.complexreport.chart.core;

/**
 * Key of one chart hot area: the series and the category (x label) of the data point it shows.
 */
public class ShapeKey {
	private final Object series;
	private final Object xLabel;

	public ShapeKey(Object series, Object xLabel) {
		this.series = series;
		this.xLabel = xLabel;
	}

	public Object getSeries() {
		return series;
	}

	public Object getXLabel() {
		return xLabel;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ShapeKey)) {
			return false;
		}
		ShapeKey k = (ShapeKey) o;
		// Null-safe on both parts, matching hashCode.
		return eq(series, k.series) && eq(xLabel, k.xLabel);
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		return (series == null ? 0 : series.hashCode()) * 31 + (xLabel == null ? 0 : xLabel.hashCode());
	}

	/** "series, xLabel" (the tooltip of the hot area). */
	public String toString() {
		// Null parts print as empty: ("Sales", null) gives "Sales, ".
		return (series == null ? "" : series.toString()) + ", " + (xLabel == null ? "" : xLabel.toString());
	}
}
