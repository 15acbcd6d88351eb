package org.jalvirix.updatesys.client.install;

import org.jalvirix.storage.Storable;

/**
 * One revert list entry: the file or folder at originalRelPath was renamed to renamedRelPath
 * (e.g. "lib/a.jar.0.updRemoved") instead of being deleted.
 */
public class DeleteFileOrFolderV2 implements Storable {
    private String renamedRelPath;
    private String originalRelPath;

    public DeleteFileOrFolderV2() {
    }

    public DeleteFileOrFolderV2(final String renamedRelPath, final String originalRelPath) {
        this.renamedRelPath = renamedRelPath;
        this.originalRelPath = originalRelPath;
    }

    public String getRenamedRelPath() {
        return this.renamedRelPath;
    }

    public void setRenamedRelPath(final String renamedRelPath) {
        this.renamedRelPath = renamedRelPath;
    }

    public String getOriginalRelPath() {
        return this.originalRelPath;
    }

    public void setOriginalRelPath(final String originalRelPath) {
        this.originalRelPath = originalRelPath;
    }
}
