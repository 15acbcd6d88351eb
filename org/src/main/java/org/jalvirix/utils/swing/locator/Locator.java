package org.jalvirix.utils.swing.locator;

import java.awt.Point;
import java.awt.Window;

/**
 * Decides where a window opens and learns where it was when it closes.
 */
public interface Locator {

    Point getLocationOnScreen(Window window);

    void onClose(Window window);

}
