/*
 * Swaps the file system handler inside the update manager's main and self-update clients for a
 * HotFixFileAccessHandler, writing the private fields through reflection.
 */
package org.fenreto.update.lastchance;

import java.lang.reflect.Field;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.launcher.SecondLevelLauncher;

public class FileAccessHotFix implements LastChanceInterface {

    @Override
    public void runInternal(Object... parameters) throws LastChanceFailedException {
        // replaces the file access handler of the update clients via reflection
        try {
            // Nothing is changed while the launcher has not set the update manager.
            Object updaterManagerInstance = SecondLevelLauncher.UPDATE_MANAGER;
            if (updaterManagerInstance != null) {

                // Each client is patched in its own try block, so a failure on one still lets the
                // other be replaced.
                String names[] = new String[] { "client", "selfUpdateClient" };

                for (String fieldname : names) {
                    try {
                        System.out.println("Try to replace: " + fieldname);

                        Field f = UpdateManager.class.getDeclaredField(fieldname);
                        f.setAccessible(true);
                        UpdateClient client = (UpdateClient) f.get(updaterManagerInstance);

                        Field m = UpdateClient.class.getDeclaredField("fileSystem");
                        m.setAccessible(true);

                        // The new handler is built from the same client it is installed into.
                        m.set(client, new HotFixFileAccessHandler(client));

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }

            }
        } catch (Throwable e) {
            // Every failure is printed and swallowed, so this never throws
            // LastChanceFailedException.
            e.printStackTrace();
        }
    }

}
