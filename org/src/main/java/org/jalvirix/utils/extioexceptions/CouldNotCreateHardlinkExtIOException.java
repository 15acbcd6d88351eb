/*
 * Exception for a hardlink that could not be created; a null msg is replaced by one naming the
 * link dest and its target src.
 */
package org.jalvirix.utils.extioexceptions;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

public class CouldNotCreateHardlinkExtIOException extends ExtIOException {

    public CouldNotCreateHardlinkExtIOException(final String msg, final Throwable cause, final File src, final File dest) {
        super(msg != null ? msg : "Could not create hardlink " + dest + " to " + src, cause);
    }
}
