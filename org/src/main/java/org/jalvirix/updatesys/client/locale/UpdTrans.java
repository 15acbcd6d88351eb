/*
 * Singleton that hands out fixed English error texts through I(); the texts that take files embed
 * them in their toString form.
 */
package org.jalvirix.updatesys.client.locale;

import java.io.File;

/**
 * English texts of the update client's error messages.
 */
public class UpdTrans {
    /**
     * Created once when the class loads, so I() never returns null and needs no locking.
     */
    private static final UpdTrans INSTANCE = new UpdTrans();

    public static UpdTrans I() {
        return INSTANCE;
    }

    public String getErrorCannotMoveNonExistingFile() {
        return "Cannot move a file that does not exist";
    }

    public String getErrorCouldNotMoveFILEAtoFILEB(final File a, final File b) {
        return "Could not move " + a + " to " + b;
    }

    public String getErrorCouldNotDeleteFILE(final File f) {
        return "Could not delete " + f;
    }
}
