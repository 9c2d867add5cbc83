package bof.complexreport.chart.core;

import bof.complexreport.chart.Chart;

/**
 * Chart painter with a render mode: model 0 paints for the screen (transparent background),
 * model 1 for an exported document such as Excel (opaque white background).
 */
public class ChartPainter extends Chart {
	public static final int MODEL_SCREEN = 0;
	public static final int MODEL_EXPORT = 1;

	/**
	 * Any value other than MODEL_EXPORT paints a transparent background.
	 */
	private int model = MODEL_SCREEN;

	public void setModel(int model) {
		this.model = model;
	}

	protected boolean isOpaque() {
		return model == MODEL_EXPORT;
	}
}
