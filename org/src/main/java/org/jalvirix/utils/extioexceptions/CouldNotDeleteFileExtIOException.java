/*
 * Exception for a file that could not be deleted; a null msg becomes a default one naming the
 * file, and the IOException cause is kept.
 */
package org.jalvirix.utils.extioexceptions;

import java.io.File;
import java.io.IOException;

import org.jalvirix.utils.ExtIOException;

public class CouldNotDeleteFileExtIOException extends ExtIOException {

    public CouldNotDeleteFileExtIOException(final String msg, final IOException cause, final File file) {
        super(msg != null ? msg : "Could not delete " + file, cause);
    }
}
