/*
 * Tracks which extension IDs are installed and which are queued for installation or removal, and
 * persists those three sets through a JSON config. It applies queued changes by moving out files
 * whose server options no longer match. The request and mark methods lower-case IDs before storing
 * or comparing them. init must run first, because it creates the config that every write method
 * uses and loads the sets. runInstallation checks each new or removed options entry against the
 * current platform and the pending sets, then calls setRequestsDone to fold the queues into the
 * installed set.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.install.BackupFileWriterImpl;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.os.CrossSystem;

public class ExtensionManager {

    protected final UpdateClient                     updateClient;
    /**
     * This stays null until init creates it, and the write methods dereference it.
     */
    protected ExtensionsStorage                      settings       = null;
    /**
     * Copy-on-write sets let readers such as isInstalled and the unmodifiable views iterate
     * without locking, while the mark, request and setRequestsDone methods change them under the
     * object lock.
     */
    protected final Set<String>                      requestedInstalls  = new CopyOnWriteArraySet<String>();
    protected final Set<String>                      installed      = new CopyOnWriteArraySet<String>();
    protected final Set<String>                      requestedUninstalls = new CopyOnWriteArraySet<String>();

    protected final LogInterface                     logger;

    public ExtensionManager(final UpdateClient updateClient) {
        this.updateClient = updateClient;
        this.logger = this.updateClient.getLogger();

    }

    /**
     * Moves an ID from the requested installs to the installed set, writing each set to the config
     * only if it actually changed.
     */
    protected synchronized void markInstalled(String id) {
        id = this.toLowerCase(id);
        if (id != null) {
            if (this._getInstalled().add(id)) {
                this.writeInstalled();
            }
            if (this._getRequestedInstalls().remove(id)) {
                this.writeRequestedInstalls();
            }
        }
    }

    /**
     * Drops the ID from the installed set and from the requested uninstalls, but leaves any
     * pending install request for it untouched.
     */
    protected synchronized void markUninstalled(String id) {
        id = this.toLowerCase(id);
        if (id != null) {

            if (this._getInstalled().remove(id)) {
                this.writeInstalled();
            }
            if (this._getRequestedUninstalls().remove(id)) {
                this.writeRequestedUninstalls();
            }
        }
    }

    public void init() throws IOException {
        this.settings = JsonConfig.create(this.updateClient.getPathBuilder().getOptionalConfigPath(this.updateClient), ExtensionsStorage.class);
        // Saving at shutdown stays off until a write method turns it on after a change.
        this.settings._getStorageHandler().setSaveInShutdownHookEnabled(false);
        this.settings._getStorageHandler().setAllowWriteDefaultObjects(false);
        final String[] i = this.settings.getInstalled();
        final String[] ri = this.settings.getRequestedInstalls();
        final String[] rui = this.settings.getRequestedUninstalls();

        // Stored IDs are added as they are, without lower-casing. Installed IDs load first because
        // both request filters below consult this set, and installs load before uninstalls because
        // canUninstall also accepts a pending install.
        if (i != null) {
            for (final String s : i) {
                if (s != null) {
                    this._getInstalled().add(s);
                }
            }

        }
        this.logger.info("Installed Extensions: " + this._getInstalled());

        if (ri != null) {

            for (final String s : ri) {
                if (s != null) {
                    if (this.canInstall(s)) {
                        this._getRequestedInstalls().add(s);
                    }
                }
            }

        }
        this.logger.info("Requested Extension Installations: " + this._getRequestedInstalls());
        if (rui != null) {
            for (final String s : rui) {
                if (s != null) {
                    if (this.canUninstall(s)) {
                        this._getRequestedUninstalls().add(s);
                    }
                }
            }
        }
        this.logger.info("Requested Extension Uninstalls: " + this._getRequestedUninstalls());

    }

    /**
     * Rejects an ID that is already installed; a duplicate request is not rejected here but is
     * simply ignored by the set's add.
     */
    private synchronized boolean canInstall(final String s) {
        if (this._getInstalled().contains(s)) {
            this.logger.info("Ignored Install Request. ID is already installed: " + s);
            return false;
        }
        return true;
    }

    /**
     * An uninstall is accepted for an installed ID or for one still queued for install, so
     * setRequestsDone turns such a pending install into no install at all.
     */
    private synchronized boolean canUninstall(final String s) {
        if (this._getInstalled().contains(s) || this._getRequestedInstalls().contains(s)) {

            return true;
        } else {
            this.logger.info("Ignored Uninstall Request. ID is not installed: " + s);
            return false;
        }
    }

    /**
     * Unmarking first takes the ID out of the installed set, so it is queued anew even if it was
     * installed, whereas requestInstallation would reject it.
     */
    protected synchronized void requestFreshInstall(String id) {
        id = this.toLowerCase(id);
        if (id != null) {
            this.markUninstalled(id);
            if (this._getRequestedInstalls().add(id)) {
                this.writeRequestedInstalls();
            }
        }
    }

    /**
     * These return read-only views backed by the live sets, so later changes show through; the
     * underscore variants hand the mutable sets to subclasses.
     */
    public Set<String> getRequestedInstalls() {
        return Collections.unmodifiableSet(this.requestedInstalls);
    }

    protected Set<String> _getRequestedInstalls() {
        return this.requestedInstalls;
    }

    public Set<String> getRequestedUninstalls() {
        return Collections.unmodifiableSet(this.requestedUninstalls);
    }

    protected Set<String> _getRequestedUninstalls() {
        return this.requestedUninstalls;
    }

    public Set<String> getInstalled() {
        return Collections.unmodifiableSet(this.installed);
    }

    protected Set<String> _getInstalled() {
        return this.installed;
    }

    public boolean isInstalled(String id) {
        id = this.toLowerCase(id);
        return id != null && this._getInstalled().contains(id);
    }

    public synchronized void requestInstallation(String s) {
        s = this.toLowerCase(s);
        if (s != null) {
            if (this.canInstall(s)) {
                if (this._getRequestedInstalls().add(s)) {
                    this.writeRequestedInstalls();
                }
            }
        }
    }

    private final String toLowerCase(final String s) {
        if (s == null) {
            return null;
        }
        return s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Each write copies the whole set into the config's array and turns on saving at shutdown.
     */
    protected synchronized void writeRequestedInstalls() {
        this.settings.setRequestedInstalls(this._getRequestedInstalls().toArray(new String[] {}));
        this.settings._getStorageHandler().setSaveInShutdownHookEnabled(true);
    }

    protected synchronized void writeRequestedUninstalls() {
        this.settings.setRequestedUninstalls(this._getRequestedUninstalls().toArray(new String[] {}));
        this.settings._getStorageHandler().setSaveInShutdownHookEnabled(true);
    }

    protected synchronized void writeInstalled() {
        this.settings.setInstalled(this._getInstalled().toArray(new String[] {}));

        this.settings._getStorageHandler().setSaveInShutdownHookEnabled(true);
    }

    /**
     * Install requests are added before uninstall requests are removed, so an ID queued for both
     * ends up not installed: installed {a}, installs {b} and uninstalls {b} give {a}. All three
     * sets are then written back, with both queues now empty.
     */
    public synchronized void setRequestsDone() {
        this._getInstalled().addAll(this._getRequestedInstalls());
        this._getRequestedInstalls().clear();
        this._getInstalled().removeAll(this._getRequestedUninstalls());
        this._getRequestedUninstalls().clear();
        this.writeInstalled();
        this.writeRequestedInstalls();
        this.writeRequestedUninstalls();
    }

    public synchronized void requestUninstallation(String e) {
        e = this.toLowerCase(e);
        if (e != null) {
            if (this.canUninstall(e)) {
                if (this._getRequestedUninstalls().add(e)) {
                    this.writeRequestedUninstalls();
                }
            }
        }
    }

    /**
     * setRequestsDone runs only after every entry has been processed; any exception is wrapped in
     * an InstallException and leaves both queues pending.
     */
    public void runInstallation(final ServerOptionsManager serverOptionsManager, final File backupFile) throws InstallException {
        final CompiledServerOptions cso = serverOptionsManager.compile();
        this.logger.info(cso.toString());
        this.logger.info("New Entries: \r\n" + serverOptionsManager.getNewEntries());
        this.logger.info("Removed Entries: \r\n" + serverOptionsManager.getRemovedEntries());
        AbstractBackupFileWriter backup = null;
        try {

            // Each move made while processing entries is recorded through this writer before it
            // happens.
            backup = new BackupFileWriterImpl(this.updateClient, backupFile, true);

            this.logger.info(cso.toString());
            // New and removed entry keys go through the same check: the compiled options for that
            // path decide whether the file stays or is moved out.
            for (final Map.Entry<String, String> e : serverOptionsManager.getNewEntries().entrySet()) {
                this.installServerOptionUpdate(cso, backup, e.getKey());

            }
            for (final Map.Entry<String, String> e : serverOptionsManager.getRemovedEntries().entrySet()) {
                this.installServerOptionUpdate(cso, backup, e.getKey());

            }
            this.setRequestsDone();

        } catch (final Exception e) {
            throw InstallException.create(e);

        } finally {
            // Any Throwable from closing is swallowed, so it cannot replace the result or the
            // exception of the try block.
            try {
                backup.close();
            } catch (final Throwable e) {
            }
        }
    }

    /**
     * Returns false as soon as a tristate flag set to FALSE matches the running JVM bitness, the
     * operating system or the OS bitness, or as soon as a set arch differs, ignoring case, from
     * the current arch family name. Flags that are not FALSE never exclude.
     */
    public boolean validateServerOption(ServerOptions so) {
        boolean is64BitJvm = Application.is64BitJvm();
        if (so.getJvm32Bit() == ServerOptions.BooleanTristate.FALSE && is64BitJvm == false) {
            // not for 32 bit jvm
            return false;
        } else if (so.getJvm64Bit() == ServerOptions.BooleanTristate.FALSE && is64BitJvm) {
            // not for 64 bit jvm
            return false;
        }
        if (so.getLinux() == ServerOptions.BooleanTristate.FALSE && CrossSystem.isLinux()) {
            // excluded on Linux
            return false;
        } else if (so.getWindows() == ServerOptions.BooleanTristate.FALSE && CrossSystem.isWindows()) {
            // excluded on Windows
            return false;
        } else if (so.getMac() == ServerOptions.BooleanTristate.FALSE && CrossSystem.isMac()) {
            // excluded on OSX
            return false;
        } else if (so.getBsd() == ServerOptions.BooleanTristate.FALSE && CrossSystem.isBSD()) {
            // excluded on BSD
            return false;
        }
        boolean is64BitOS = CrossSystem.is64BitOperatingSystem();
        if (so.getOs32Bit() == ServerOptions.BooleanTristate.FALSE && is64BitOS == false) {
            // not for 32 bit os
            return false;
        } else if (so.getOs64Bit() == ServerOptions.BooleanTristate.FALSE && is64BitOS) {
            // not for 64 bit os
            return false;
        }
        String arch = so.getArch();
        if (arch != null && !arch.equalsIgnoreCase(CrossSystem.getARCHFamily().name())) {
            return false;
        }
        // With a parent list, at least one parent must be installed or queued for install and not
        // queued for removal. Parents ["Foo","bar"], with foo queued for uninstall and bar
        // installed, give true, and an empty list gives false. Pending queues count because this
        // runs before setRequestsDone.
        if (so.getParentIDList() != null) {
            for (String s : so.getParentIDList()) {
                s = this.toLowerCase(s);

                if (this._getRequestedUninstalls().contains(s)) {
                    // uninstall, so we check next parent
                    continue;
                }
                if (this._getRequestedInstalls().contains(s)) {
                    // install, so this option is true
                    return true;
                } else if (this._getInstalled().contains(s)) {
                    // is installed.
                    return true;
                }

            }
            // no parent was installed.
            return false;
        }
        return true;
    }

    /**
     * The post hook runs in finally, so it fires for every path that reached the pre hook,
     * including early returns and exceptions.
     */
    private void installServerOptionUpdate(final CompiledServerOptions cso, final AbstractBackupFileWriter backup, final String path) throws IOException, InstallException {
        this.updateClient.onPreServerOptionInstall(path, cso);

        try {
            // Nothing is done when no options resolve for the path or when the file is absent with
            // this exact case; only a failed validation leads to removal.
            final ServerOptions so = cso.getServerOption(path);
            if (so == null) {
                return;
            }
            final File file = this.updateClient.convertRelPath(path);
            if (CrossSystem.caseSensitiveFileExists(file) == false) {
                // File does not exist!
                return;
            }
            if (this.validateServerOption(so) == false) {

                this.uninstallFileOrFolder(cso, backup, path, file);

            }
        } finally {
            this.updateClient.onPostServerOptionInstall(path, cso);
        }

    }

    protected void uninstallFileOrFolder(final CompiledServerOptions cso, final AbstractBackupFileWriter backupFileWriter, final String path, final File file) throws IOException, InstallException, ExtIOException {
        // Each child, except earlier removal leftovers, is handled with its own resolved options
        // first, so a child that fails validation is moved out on its own before the directory
        // itself is moved.
        if (file.isDirectory()) {
            // Look for sub files

            for (final File f : file.listFiles()) {
                if (f.getName().endsWith(".updRemoved")) {
                    continue;
                }
                this.installServerOptionUpdate(cso, backupFileWriter, this.updateClient.convertToRelPath(f));

            }

        }

        // don't delete. Rename to a free *.updRemoved name!
        this.logger.info("Remove " + file);
        // Picks the first unused numbered name: if x.jar.0.updRemoved already exists,
        // x.jar.1.updRemoved is used.
        int i = 0;
        File removed = this.updateClient.convertRelPath(path + "." + (i++) + ".updRemoved");
        while (removed.exists()) {
            removed = this.updateClient.convertRelPath(path + "." + (i++) + ".updRemoved");
        }
        // The undo record, which pairs the new relative name with the original path, is written
        // before the move.
        if (backupFileWriter != null) {
            backupFileWriter.write(new DeleteFileOrFolderV2(this.updateClient.convertToRelPath(removed), path));
        }
        this.updateClient.getFileSystem().mkdirs(removed.getParentFile());
        this.updateClient.getFileSystem().moveFile(file, removed, false);

    }
}
