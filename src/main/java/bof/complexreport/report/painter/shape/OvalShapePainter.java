package bof.complexreport.report.painter.shape;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * Oval float shape, filled with the style background and outlined in the font colour.
 */
public class OvalShapePainter extends ShapePainter {

	protected Shape createShape(double width, double height) {
		// The box is shrunk by 1 as for the rectangle, so the 1px outline stays inside it.
		return new Ellipse2D.Double(0, 0, Math.max(0, width - 1), Math.max(0, height - 1));
	}
}
