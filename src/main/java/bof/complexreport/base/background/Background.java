package bof.complexreport.base.background;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.io.Serializable;

/**
 * Fill of a cell, float element or report page. Subclasses are immutable values with
 * equals/hashCode (styles are compared and used as map keys). XML is handled by
 * BaseXMLUtils.writeBackground / readBackground.
 */
public abstract class Background implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Paints the background into the shape.
     */
    public abstract void paint(Graphics2D g2d, Shape shape);

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
