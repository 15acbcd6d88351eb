package org.fenreto.update.gui;

import org.jalvirix.storage.config.ConfigInterface;

/**
 * Settings of the update window. It keeps no values of its own.
 */
public interface UpdFrameSettings extends ConfigInterface {

}
