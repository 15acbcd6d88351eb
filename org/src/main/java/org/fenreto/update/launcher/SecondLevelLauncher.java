package org.fenreto.update.launcher;

import java.io.File;

import org.fenreto.update.UpdateManager;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.Setup;

/**
 * Starts the updater: SecondLevelLauncher &lt;setup.json&gt;. The running manager is kept in
 * UPDATE_MANAGER, where the last-chance fixes find it.
 */
public class SecondLevelLauncher {

    public static UpdateManager UPDATE_MANAGER;

    public static void main(String[] args) throws Exception {
        Setup setup = JsonConfig.create(new File(args[0]), Setup.class);
        UPDATE_MANAGER = new UpdateManager(setup);
        UPDATE_MANAGER.run();
    }

}
