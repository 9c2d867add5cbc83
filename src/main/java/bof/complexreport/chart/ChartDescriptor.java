package bof.complexreport.chart;

import bof.complexreport.chart.core.ShapeKey;
import bof.complexreport.report.hyperlink.Hyperlink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the web layer needs to know of a painted chart: the hyperlink of its hot areas and the hot
 * areas of the last painting, ShapeKey to a list of double[] where [0] is the shape type (1 rect,
 * 2/3 poly, other circle) and the rest the image-map coordinates in px.
 */
public class ChartDescriptor {
	private Hyperlink hotHyperlink;
	/**
	 * Insertion order keeps hot areas in painting order.
	 */
	private final Map<ShapeKey, List<double[]>> shapeMap = new LinkedHashMap<ShapeKey, List<double[]>>();

	public Hyperlink getHotHyperlink() {
		return hotHyperlink;
	}

	public void setHotHyperlink(Hyperlink hotHyperlink) {
		this.hotHyperlink = hotHyperlink;
	}

	/**
	 * Returns the live map; changes to it change this descriptor.
	 */
	public Map getShapeMap() {
		return shapeMap;
	}

	/** Adds one hot area of a data point. */
	public void addShape(ShapeKey key, double[] shape) {
		// Keys may repeat, e.g. two categories with the same label in one series, so each key
		// holds a list of shapes.
		List<double[]> list = shapeMap.get(key);
		if (list == null) {
			list = new ArrayList<double[]>();
			shapeMap.put(key, list);
		}
		list.add(shape);
	}

	public void clearShapes() {
		shapeMap.clear();
	}
}
