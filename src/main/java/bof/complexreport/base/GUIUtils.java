package bof.complexreport.base;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Small Swing window helpers.
 */
public final class GUIUtils {

    private GUIUtils() {
    }

    /**
     * Centers the window on its owner when the owner is showing, otherwise on the screen.
     */
    public static void centerWindow(Window window) {
        Dimension size = window.getSize();
        Rectangle bounds;
        Window owner = window.getOwner();
        // A hidden owner has no useful bounds on screen, so the screen is used then.
        if (owner != null && owner.isShowing()) {
            bounds = owner.getBounds();
        } else {
            // The screen rectangle starts at 0,0, that is the primary screen.
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            bounds = new Rectangle(0, 0, screen.width, screen.height);
        }
        int x = bounds.x + (bounds.width - size.width) / 2;
        int y = bounds.y + (bounds.height - size.height) / 2;
        // Clamped at 0 so a window larger than the owner or screen keeps its top-left corner, and
        // so its title bar, on screen.
        window.setLocation(Math.max(0, x), Math.max(0, y));
    }
}
