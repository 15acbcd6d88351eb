/*
 * Reports missing disk space during an install, either as one file and a byte count or as a map of
 * space changes per file. The map form sets the file to null and the byte count to -1.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.util.HashMap;

import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;

public class DiskSpaceException extends InstallException {
    private final long               requiredBytes;
    private final File               file;
    private final HashMap<File, DiskSpaceChanges>       map;

    /**
     * Null when the single-file constructor was used.
     */
    public HashMap<File, DiskSpaceChanges> getMap() {
        return map;
    }

    public DiskSpaceException(final File file, final long needed) {
        super("Not enough space on " + file + ", " + needed + " bytes required!");
          this.map =null;
        this.requiredBytes = needed;
        this.file = file;

    }
     /**
      * Used when several locations are short at once; callers must read the map, as getFile
      * returns null and getRequiredBytes returns -1.
      */
     public DiskSpaceException(HashMap<File, DiskSpaceChanges> badMap) {
        super("Additional Space required: " + badMap);
        this.map = badMap;
        this.file=null;
        requiredBytes=-1;

    }
    public long getRequiredBytes() {
        return this.requiredBytes;
    }

    public File getFile() {
        return this.file;
    }

 

}
