package bof.complexreport.base;

import java.awt.Graphics2D;

/**
 * Something that paints itself into a box of the given size (origin 0,0) with a cell style,
 * e.g. charts, shapes and diagonal header texts.
 */
public interface Painter {

    /**
     * The caller positions the graphics so that 0,0 is the box's top-left corner.
     */
    void paint(Graphics2D g2d, double width, double height, Style style);
}
