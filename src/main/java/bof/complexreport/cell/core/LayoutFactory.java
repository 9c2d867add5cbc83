package bof.complexreport.cell.core;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

/**
 * Layout managers for the designer dialogs.
 */
public final class LayoutFactory {

	/**
	 * Static factory only.
	 */
	private LayoutFactory() {
	}

	public static LayoutManager createBorderLayout() {
		return new BorderLayout();
	}
}
