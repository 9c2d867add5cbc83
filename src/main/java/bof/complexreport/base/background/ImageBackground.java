package bof.complexreport.base.background;

import bof.complexreport.base.core.GraphHelper;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Image fill. The layout is one of the Style.IMAGE_LAYOUT_* values; the image is
 * drawn inside the shape's bounds, clipped to the shape. Two image backgrounds are equal when they
 * hold the same Image object and layout.
 */
public class ImageBackground extends Background {

    private static final long serialVersionUID = 1L;

    private final transient Image image;
    private final int layout;

    public ImageBackground(Image image, int layout) {
        this.image = image;
        this.layout = layout;
    }

    public Image getImage() {
        return image;
    }

    public int getLayout() {
        return layout;
    }

    public void paint(Graphics2D g2d, Shape shape) {
        if (image == null) {
            return;
        }
        Rectangle2D bounds = shape.getBounds2D();
        Shape oldClip = g2d.getClip();
        g2d.clip(shape);
        g2d.translate(bounds.getX(), bounds.getY());
        GraphHelper.paintImage(g2d, (int) Math.ceil(bounds.getWidth()),
                (int) Math.ceil(bounds.getHeight()), image, null, layout, -1, -1);
        g2d.translate(-bounds.getX(), -bounds.getY());
        g2d.setClip(oldClip);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ImageBackground)) {
            return false;
        }
        ImageBackground other = (ImageBackground) obj;
        return image == other.image && layout == other.layout;
    }

    public int hashCode() {
        return (image == null ? 0 : System.identityHashCode(image)) * 31 + layout;
    }
}
