package bof.complexreport.base.background;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * Two-colour pattern fill. The pattern index selects an 8x8 bit pattern (0 = solid background,
 * 1 = solid foreground, 2..7 = 12%/25%/50%/75% dots, horizontal, vertical, 8+ = diagonal lines);
 * Excel export uses only the two colours.
 */
public class PatternBackground extends Background {

    private static final long serialVersionUID = 1L;

    private final int patternIndex;
    private final Color foreground;
    private final Color background;

    public PatternBackground(int patternIndex, Color foreground, Color background) {
        this.patternIndex = patternIndex;
        this.foreground = foreground == null ? Color.black : foreground;
        this.background = background == null ? Color.white : background;
    }

    public int getPatternIndex() {
        return patternIndex;
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getBackground() {
        return background;
    }

    /** True when the pattern pixel (x,y) of the 8x8 tile takes the foreground colour. */
    private boolean isForeground(int x, int y) {
        switch (patternIndex) {
        case 0:
            return false;
        case 1:
            return true;
        case 2:
            return x % 4 == 0 && y % 4 == 0;
        case 3:
            return x % 2 == 0 && y % 4 == 0;
        case 4:
            return (x + y) % 2 == 0;
        case 5:
            return !(x % 2 == 0 && y % 4 == 0);
        case 6:
            return y % 4 == 0;
        case 7:
            return x % 4 == 0;
        default:
            return (x + y) % 4 == 0;
        }
    }

    public void paint(Graphics2D g2d, Shape shape) {
        BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                tile.setRGB(x, y, isForeground(x, y) ? foreground.getRGB() : background.getRGB());
            }
        }
        Paint old = g2d.getPaint();
        g2d.setPaint(new TexturePaint(tile, new Rectangle(0, 0, 8, 8)));
        g2d.fill(shape);
        g2d.setPaint(old);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PatternBackground)) {
            return false;
        }
        PatternBackground other = (PatternBackground) obj;
        return patternIndex == other.patternIndex && foreground.equals(other.foreground)
                && background.equals(other.background);
    }

    public int hashCode() {
        return patternIndex * 31 + foreground.hashCode() * 7 + background.hashCode();
    }
}
