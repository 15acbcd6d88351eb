package org.jalvirix.utils.swing.locator;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.JsonConfig;

/**
 * Remembers the screen position of a window under an id and places the window there next time.
 * Without a stored position the window is centred on the screen.
 */
public class RememberAbsoluteLocator implements Locator {

    public static interface LocationStorage extends ConfigInterface {
        boolean isValid();

        void setValid(boolean valid);

        int getX();

        void setX(int x);

        int getY();

        void setY(int y);
    }

    private final String          id;

    private final LocationStorage storage;

    public RememberAbsoluteLocator(String id) {
        this.id = id;
        storage = JsonConfig.create("cfg/" + LocationStorage.class.getName() + "." + id + ".json", LocationStorage.class);
    }

    @Override
    public Point getLocationOnScreen(Window window) {
        if (storage.isValid()) {
            return new Point(storage.getX(), storage.getY());
        }
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Before pack() the size may still be 0; the preferred size is the better guess then.
        Dimension size = window.getWidth() > 0 ? window.getSize() : window.getPreferredSize();
        return new Point(screen.x + (screen.width - size.width) / 2, screen.y + (screen.height - size.height) / 2);
    }

    @Override
    public void onClose(Window window) {
        // Only a window on screen has a position worth keeping.
        if (window.isShowing()) {
            Point p = window.getLocationOnScreen();
            storage.setX(p.x);
            storage.setY(p.y);
            storage.setValid(true);
        }
    }

    @Override
    public String toString() {
        return "RememberAbsoluteLocator(" + id + ")";
    }

}
