package org.fenreto.update;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The updater's icon. There is no art: every size is a blank, transparent placeholder.
 */
public enum UpdaterIcon {
    updatericon;

    public Image image(int size) {
        return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    }
}
