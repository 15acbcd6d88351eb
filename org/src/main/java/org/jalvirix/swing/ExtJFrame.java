package org.jalvirix.swing;

import javax.swing.JFrame;

/**
 * Base frame of the application windows.
 */
public class ExtJFrame extends JFrame {

    public ExtJFrame(String title) {
        super(title);
    }

}
