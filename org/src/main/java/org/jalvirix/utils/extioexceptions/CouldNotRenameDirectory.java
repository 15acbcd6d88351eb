/*
 * Exception for a failed directory rename; the constructor takes dest before src, while the
 * default message names src first, then dest.
 */
package org.jalvirix.utils.extioexceptions;

import java.io.File;
import java.io.IOException;

import org.jalvirix.utils.ExtIOException;

public class CouldNotRenameDirectory extends ExtIOException {

    public CouldNotRenameDirectory(final String msg, final IOException cause, final File dest, final File src) {
        super(msg != null ? msg : "Could not rename directory " + src + " to " + dest, cause);
    }
}
