package bof.complexreport.base.background;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;

/**
 * Solid colour fill.
 */
public class ColorBackground extends Background {

    private static final long serialVersionUID = 1L;

    private final Color color;

    public ColorBackground(Color color) {
        this.color = color == null ? Color.white : color;
    }

    public Color getColor() {
        return color;
    }

    public void paint(Graphics2D g2d, Shape shape) {
        Paint old = g2d.getPaint();
        g2d.setPaint(color);
        g2d.fill(shape);
        g2d.setPaint(old);
    }

    public boolean equals(Object obj) {
        return obj instanceof ColorBackground && ((ColorBackground) obj).color.equals(color);
    }

    public int hashCode() {
        return color.hashCode();
    }

    public String toString() {
        return "ColorBackground[" + color + "]";
    }
}
