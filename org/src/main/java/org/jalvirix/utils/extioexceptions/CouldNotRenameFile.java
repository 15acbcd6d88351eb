/*
 * Exception for a failed file rename; arguments come as dest then src, and the default message
 * reads src to dest.
 */
package org.jalvirix.utils.extioexceptions;

import java.io.File;
import java.io.IOException;

import org.jalvirix.utils.ExtIOException;

public class CouldNotRenameFile extends ExtIOException {

    public CouldNotRenameFile(final String msg, final IOException cause, final File dest, final File src) {
        super(msg != null ? msg : "Could not rename file " + src + " to " + dest, cause);
    }
}
