/*
 * Exception for a file that was not found; a null msg becomes "File not found: " followed by the
 * file's path.
 */
package org.jalvirix.utils.extioexceptions;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

public class FileNotFoundExtIOException extends ExtIOException {

    public FileNotFoundExtIOException(final String msg, final Throwable cause, final File file) {
        super(msg != null ? msg : "File not found: " + file, cause);
    }
}
