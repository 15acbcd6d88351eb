/*
 * Drives one update cycle for the working directory and holds its state between calls.
 * runUpdateCheck and createPackage ask the server through askStatus, which fills waitResponse or
 * packageResponse. runPackageDownload and download then fetch that package, runPackageExtraction
 * unpacks it, runPackageInstallation verifies its signatures and moves files in, and
 * writeRevisionFile records the installed revision. The calls must come in that order, since each
 * reads fields an earlier one set. Progress goes to one shared ModuleProgress, with step volumes
 * 0.5, 0.2, 0.25 and 0.05 that add up to 1.0.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.install.BackupFileWriterImpl;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.Status;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.RemovedFile;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.RunType;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.updatesys.transport.exchange.TrafficLog;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.updatesys.transport.exchange.WaitResponse;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;

/**
 * Brings the working directory to the newest revision of one repository: runUpdateCheck,
 * createPackage, runPackageDownload, runPackageExtraction, runPackageInstallation,
 * writeRevisionFile.
 */
public class UpdateClient {
    public static final TypeRef<ServerOptions> TYPE_SERVEROPTIONS = new TypeRef<ServerOptions>(ServerOptions.class) {
    };

    /**
     * Step ids set on the progress while a stage runs; installation sets none, so the EXTRACTION
     * id stays during it.
     */
    public static enum Module {
        DOWNLOAD,
        EXTRACTION,
        CLEANUP
    }

    /**
     * Suffix of the signature file next to each installable file or folder in an extracted
     * package.
     */
    private static final String        UPDATE_SIGNATURE = ".updateSignature";
    /**
     * Suffix of the signature file that marks a path for removal; its name without the suffix is
     * that path.
     */
    private static final String        REMOVE_SIGNATURE = ".removeSignature";
    private final Setup                setup;
    private final LogInterface         logger;
    private final PathBuilder          pathBuilder;
    private final UrlFactoryInterface  urlFactory;
    /**
     * Null when the setup has no key; runPackageInstallation then refuses to install.
     */
    private final PublicKey            publicKey;
    // set by reflection from last-chance fixes, so read at each use
    private FileAccessHandler          fileSystem;
    private HttpClientInterface        httpClient;
    private ModuleProgress             progress         = new ModuleProgress();
    /**
     * Set while the server still builds the package; createPackage polls as long as it is set and
     * no packageResponse exists.
     */
    private volatile WaitResponse      waitResponse;
    /**
     * Set once the server answered URL; download, extraction and installation read it.
     */
    private volatile PackageResponse   packageResponse;
    private volatile boolean           updateAvailable  = false;
    /**
     * -1 until runPackageInstallation succeeds; writeRevisionFile refuses to write while it is
     * negative.
     */
    private volatile int               installedRevision = -1;
    /**
     * Both -1 outside a download; the progress callback in download updates them and
     * runPackageDownload resets them.
     */
    private volatile long              downloadSpeed    = -1;
    private volatile long              downloadETA      = -1;

    public UpdateClient(final Setup setup, final ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        this.setup = setup;
        this.logger = builder.createLogger(this);
        this.pathBuilder = builder.createPathbuilder(this);
        this.httpClient = builder.createHTTPClient(this);
        this.urlFactory = builder.createUrlBuilder(this);
        final String key = setup.getPublicSignatureKey();
        // The key text is trimmed, Base64-decoded and read as an X.509 RSA public key; a malformed
        // key makes the constructor throw.
        this.publicKey = key == null ? null : KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key.trim())));
        this.fileSystem = new DefaultFileAccessNIOHandler(this);
    }

    public LogInterface getLogger() {
        return logger;
    }

    public Setup getSetup() {
        return setup;
    }

    public PathBuilder getPathBuilder() {
        return pathBuilder;
    }

    public FileAccessHandler getFileSystem() {
        return fileSystem;
    }

    public HttpClientInterface getHttpClientInterface() {
        return httpClient;
    }

    public Iterable<ReplaceEntry> getClientReplacer() {
        return Collections.emptyList();
    }

    public File getWorkingDirectory() {
        return new File(setup.getWorkingDirectory());
    }

    public String getUpdateServer() {
        // Only the first configured server is used; an empty array throws
        // ArrayIndexOutOfBoundsException.
        return setup.getUpdateServers()[0];
    }

    /**
     * The content of cfg/ping, or null.
     */
    public String getPing() {
        final File file = pathBuilder.getPingFile(this);
        try {
            // A read error is logged and gives null, the same as a missing file.
            return file.isFile() ? IO.readFileToTrimmedString(file) : null;
        } catch (final IOException e) {
            logger.log(e);
            return null;
        }
    }

    /**
     * The id of this installation, kept in cfg/uid; made at random the first time.
     */
    public synchronized String getUID() {
        // Synchronized so two threads cannot both find the file missing and write different ids.
        final File file = pathBuilder.getUIDFile(this);
        try {
            if (file.isFile()) {
                return IO.readFileToTrimmedString(file);
            }
            // A random UUID without dashes, 32 hex characters.
            final String uid = UUID.randomUUID().toString().replace("-", "");
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), uid.getBytes(StandardCharsets.UTF_8));
            return uid;
        } catch (final IOException e) {
            logger.log(e);
            // On an I/O error null is returned and nothing is kept, so the next call tries again.
            return null;
        }
    }

    public long getCorrectedTimeStamp() {
        return System.currentTimeMillis();
    }

    public RunType getRunType() {
        return RunType.NORMAL;
    }

    public File convertRelPath(final String relPath) {
        return pathBuilder.fromRelPath(this, relPath);
    }

    public String convertToRelPath(final File file) {
        return pathBuilder.toRelPath(this, file);
    }

    public void onPreServerOptionInstall(final String path, final CompiledServerOptions cso) {
        logger.info("Check server options of " + path);
    }

    public void onPostServerOptionInstall(final String path, final CompiledServerOptions cso) {
        logger.info("Checked server options of " + path);
    }

    public void setModuleProgress(final ModuleProgress progress) {
        // Null installs a fresh progress, so later calls never need a null check.
        this.progress = progress == null ? new ModuleProgress() : progress;
    }

    /**
     * bytes/s of the running download; 0 or less while unknown.
     */
    public long getDownloadSpeedBps() {
        return downloadSpeed;
    }

    /**
     * seconds the running download still needs; -1 while unknown.
     */
    public long getDownloadETA() {
        return downloadETA;
    }

    /**
     * True after runUpdateCheck found a revision newer than readRevision().
     */
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * The installed revision from the rev file, else Revision.NO_REVISION.
     */
    public Revision readRevision() {
        final File file = getRevisionFile();
        try {
            if (file.isFile()) {
                // The file holds a plain decimal number; a non-number or a read error is logged
                // and counts as no revision.
                return new Revision(Integer.parseInt(IO.readFileToTrimmedString(file)));
            }
        } catch (final Exception e) {
            logger.log(e);
        }
        return Revision.NO_REVISION;
    }

    public File getRevisionFile() {
        return pathBuilder.getRevisionFile(this);
    }

    /**
     * Writes the revision the last runPackageInstallation installed.
     */
    public void writeRevisionFile() throws InstallException, ExtIOException {
        // Blocks writing until an installation in this instance has succeeded.
        if (installedRevision < 0) {
            throw new InstallException("No package installed");
        }
        final File file = getRevisionFile();
        getFileSystem().mkdirs(file.getParentFile());
        // Writes the number as decimal UTF-8 text, the form readRevision parses.
        getFileSystem().writeToFile(file, String.valueOf(installedRevision).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the exchange and returns the answer's body. The body is loaded into a temp file by the
     * HTTP client, like any other download.
     */
    public String request(final DataExchange<?> exchange) throws TransportException, InterruptedException, ProxySelectorException, ExtIOException {
        // Each exchange gets its own temp file, so parallel requests do not collide; it is deleted
        // in finally whether or not the download worked.
        final File folder = pathBuilder.getTmpFolder(this);
        File tmp = null;
        try {
            folder.mkdirs();
            tmp = File.createTempFile("exchange", ".tmp", folder);
            getHttpClientInterface().download(urlFactory.createUrl(exchange), tmp, null);
            return new String(java.nio.file.Files.readAllBytes(tmp.toPath()), StandardCharsets.UTF_8);
        } catch (final TransportException e) {
            throw e;
        } catch (final IOException e) {
            throw new ExtIOException(e);
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    /**
     * Asks the server once for the newest revision. OK: nothing newer; WAIT: the package is being
     * built (createPackage waits for it); URL: the package is ready.
     */
    public void runUpdateCheck() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, ProxySelectorException {
        // Clears the previous answer so a stale package or wait state never survives a new check.
        waitResponse = null;
        packageResponse = null;
        updateAvailable = false;
        // The answer has no known size, so progress is indeterminate until askStatus returns or
        // throws.
        progress.setIndeterminated(true);
        try {
            askStatus();
        } finally {
            progress.setIndeterminated(false);
        }
    }

    /**
     * Polls the server until the package the check announced is built. Does nothing if the check
     * already got it or found nothing newer.
     */
    public void createPackage() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, ProxySelectorException {
        progress.setIndeterminated(true);
        try {
            // Ends when a URL answer arrived, or when an OK answer cleared waitResponse; ERROR,
            // lock and last-chance answers leave by exception.
            while (packageResponse == null && waitResponse != null) {
                // Waits the longer of the server's interval and the configured one, e.g. 2000 ms
                // from the server and 5000 ms configured gives 5000 ms; an interrupt ends the wait
                // with InterruptedException.
                Thread.sleep(Math.max(waitResponse.getCheckInterval(), setup.getPackagePollInterval()));
                askStatus();
            }
        } finally {
            progress.setIndeterminated(false);
        }
    }

    private void askStatus() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, ProxySelectorException {
        // The local revision is sent to the server and also compared with the revision the answer
        // announces.
        final Revision local = readRevision();
        final String body;
        try {
            body = request(new Status(local.getId()));
        } catch (final TransportException e) {
            final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
            // HTTP 423 becomes ServerLockedException; any other transport error passes on
            // unchanged.
            if (irc != null && irc.getConnection() != null && irc.getConnection().getResponseCode() == 423) {
                throw new ServerLockedException("Repository is locked: " + setup.getApplicationIdentifier(), e);
            }
            throw e;
        }
        final String[] lines = Regex.getLines(body);
        try {
            // The first line names the status; an unknown name makes valueOf throw
            // IllegalArgumentException, caught below as a bad answer.
            switch (ResponseStatus.valueOf(lines[0].trim())) {
            case OK:
                waitResponse = null;
                return;
            case WAIT:
                waitResponse = new WaitResponse(lines);
                // A WAIT or URL answer counts as an update only if its revision is newer than the
                // local one.
                updateAvailable = waitResponse._getRevision()._isNewerThan(local);
                return;
            case URL:
                waitResponse = null;
                packageResponse = new PackageResponse(lines);
                updateAvailable = packageResponse._getRevision()._isNewerThan(local);
                return;
            case ERROR:
                throw new PackageCreateException(body);
            case LASTCHANCE:
                // The second line holds the class name of the fix; when it runs without error,
                // LastChanceException still follows so the caller checks again.
                runLastChance(lines[1].trim());
                throw new LastChanceException("Last chance fix done: " + lines[1]);
            default:
                throw new TransportException("Unexpected answer: " + body);
            }
        } catch (final MalformedURLException e) {
            throw new TransportException("Bad answer: " + body, e);
        } catch (final RuntimeException e) {
            throw new TransportException("Bad answer: " + body, e);
        }
    }

    /**
     * Resolves the class with Class.forName and its no-argument constructor; any failure,
     * including one thrown by the fix itself, becomes LastChanceException.
     */
    private void runLastChance(final String className) throws LastChanceException {
        logger.info("Run last chance fix " + className);
        try {
            ((LastChanceInterface) Class.forName(className).getDeclaredConstructor().newInstance()).runInternal(this);
        } catch (final Exception e) {
            throw new LastChanceException("Last chance fix failed: " + className, e);
        }
    }

    /**
     * Loads the package the server announced, trying the mirrors in order, each up to
     * Setup.getMaxDownloadRetriesPerMirror() times.
     */
    public File runPackageDownload() throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        final PackageResponse pkg = packageResponse;
        if (pkg == null) {
            throw new InstallException("No update package available");
        }
        // The download takes half of the total progress.
        progress.setStepVolume(0.5);
        progress.setStepID(Module.DOWNLOAD);
        Exception last = null;
        try {
            for (final DownloadMirror mirror : pkg.getUrls()) {
                // At least one attempt per mirror even if the setting is 0 or negative; e.g. a
                // setting of 3 with two mirrors gives up to 6 attempts, each failure logged before
                // the next.
                for (int i = 0; i < Math.max(1, setup.getMaxDownloadRetriesPerMirror()); i++) {
                    try {
                        final File ret = download(mirror);
                        // Completes the download step, so the next stage starts from 0.5.
                        progress.fillStep();
                        return ret;
                    } catch (final IOException e) {
                        last = e;
                    } catch (final InstallException e) {
                        last = e;
                    }
                    logger.warning("Download failed: " + mirror + ": " + last);
                }
            }
        } finally {
            // Runs on success and on failure, so the speed and ETA getters never show values from
            // a finished download.
            downloadSpeed = -1;
            downloadETA = -1;
        }
        // Reached only when every attempt failed; last is null if the package listed no mirrors.
        throw new InstallException("Download failed", last);
    }

    private File getPackageFile(final int revision) {
        // The package lives at tmp/<appId>/<revision>.zip and stays between attempts, so a later
        // attempt resumes it.
        return new File(pathBuilder.getTmpFolder(this), setup.getApplicationIdentifier() + "/" + revision + ".zip");
    }

    /**
     * Loads the package from one mirror, resuming a partial file, and checks its size and SHA-256.
     */
    protected File download(final DownloadMirror mirrorToUseFirst) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        final PackageResponse pkg = packageResponse;
        final File file = getPackageFile(pkg.getDestRevision());
        file.getParentFile().mkdirs();
        // A file longer than the package cannot be a prefix of it, so it is deleted and the
        // download starts over.
        if (file.length() > pkg.getSize()) {
            getFileSystem().deleteFileIfExists(file);
        }
        final TrafficLog log = new TrafficLog(mirrorToUseFirst.getUrl().toExternalForm());
        log.setExpectedBytes(pkg.getSize());
        log.setResumeFrom(file.length());
        final Long id = writeTrafficLog(log, TrafficLog.STATUS.CONNECTING, null);
        final long started = System.currentTimeMillis();
        // Bytes already on disk, read after the possible delete; the speed counts only bytes
        // fetched in this attempt.
        final long resumeFrom = file.length();
        // Stays INCOMPLETE unless the attempt reaches the hash check, so the final log entry shows
        // how far it got.
        TrafficLog.STATUS status = TrafficLog.STATUS.INCOMPLETE;
        try {
            final String hash = getHttpClientInterface().download(mirrorToUseFirst.getUrl(), file, new ProgressCallback() {
                private long total = pkg.getSize();

                @Override
                public void updateTotalBytes(final long bytes) {
                    total = bytes;
                }

                @Override
                public void updateLoadedBytes(final long loaded) {
                    final long ms = System.currentTimeMillis() - started;
                    if (ms > 0 && loaded > resumeFrom) {
                        // Example: resumeFrom 1000 and loaded 6000 after 2000 ms give
                        // (6000-1000)*1000/2000 = 2500 bytes/s; with total 16000 the ETA is
                        // 10000/2500 = 4 s.
                        downloadSpeed = (loaded - resumeFrom) * 1000 / ms;
                        downloadETA = downloadSpeed > 0 ? Math.max(0, total - loaded) / downloadSpeed : -1;
                    }
                    // Uses the total the HTTP client reported, starting from the package size.
                    progress.setStepValue(loaded, total);
                }
            });
            // The size is checked first; a short file is kept so the next attempt resumes it.
            if (file.length() != pkg.getSize()) {
                throw new InstallException("Incomplete download: " + file.length() + "/" + pkg.getSize() + " bytes");
            }
            // The hash comes from the download call; a mismatch deletes the file so no retry
            // resumes corrupt data.
            if (!pkg.getHash().equalsIgnoreCase(hash)) {
                status = TrafficLog.STATUS.HASH;
                getFileSystem().deleteFileIfExists(file);
                throw new InstallException("Hash mismatch: " + hash + "!=" + pkg.getHash());
            }
            status = TrafficLog.STATUS.OK;
            return file;
        } finally {
            log.setDuration(System.currentTimeMillis() - started);
            log.setBytes(file.length());
            // The second log call passes the id from the CONNECTING call, so a subclass can
            // replace that entry.
            writeTrafficLog(log, status, id);
        }
    }

    /**
     * Hook around each download; a subclass may queue it as tracking data.
     *
     * @return the id a later call passes as replaceID, or null
     */
    protected Long writeTrafficLog(final TrafficLog entry, final TrafficLog.STATUS status, final Long replaceID) {
        // The default keeps no log and returns null.
        return null;
    }

    /**
     * Unpacks the package into tmp/update/&lt;appId&gt;/&lt;revision&gt;/.
     */
    public File runPackageExtraction(final File packageFile) throws IOException, InterruptedException, InstallException {
        // Needs a package announced by the check; the folder is named by the revision, which
        // runPackageInstallation parses back.
        final int revision = packageResponse.getDestRevision();
        final File folder = new File(pathBuilder.getTmpFolder(this), setup.getApplicationIdentifier() + "/" + revision);
        if (folder.exists()) {
            // An earlier extraction of the same revision is removed so no leftover file gets
            // installed.
            Files.deleteRecursiv(folder);
        }
        folder.mkdirs();
        // Extraction takes 0.2 of the total progress.
        progress.setStepVolume(0.2);
        progress.setStepID(Module.EXTRACTION);
        final ZipFile zip = new ZipFile(packageFile);
        try {
            final int count = zip.size();
            int i = 0;
            for (final Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
                // Checked per entry so an interrupt cancels a long extraction; Thread.interrupted
                // clears the flag before throwing.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                final ZipEntry entry = en.nextElement();
                final File dest = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    dest.mkdirs();
                } else {
                    dest.getParentFile().mkdirs();
                    final InputStream is = zip.getInputStream(entry);
                    try {
                        java.nio.file.Files.copy(is, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        is.close();
                    }
                }
                // Example: entry 3 of 12 gives a step value of 0.25.
                progress.setStepValue(++i, count);
            }
        } finally {
            zip.close();
        }
        progress.fillStep();
        return folder;
    }

    /**
     * Installs an extracted package. Every signature is verified before anything is moved; then
     * folders are created, existing targets are moved aside (recorded in revertlistV2.txt), the new
     * files are moved in, signed removals are moved aside, and filelist.txt is written. With
     * cleanup, the extracted folder, the package and the backups are deleted afterwards.
     */
    public void runPackageInstallation(final File extracted, final boolean cleanup) throws InstallException, IOException, InterruptedException {
        // The folder name must be the revision number, as runPackageExtraction names it; anything
        // else throws NumberFormatException.
        final int revision = Integer.parseInt(extracted.getName());
        if (publicKey == null) {
            throw new InstallException("No public key to verify the package with");
        }
        final List<String> folders = new ArrayList<String>();
        final List<String> files = new ArrayList<String>();
        final List<String> removals = new ArrayList<String>();
        collect(extracted, "", folders, files, removals);
        try {
            // Every signature is checked before the first move, so a package with one bad
            // signature changes nothing on disk.
            for (final String rel : folders) {
                new UpdateSignature(new File(extracted, rel), revision, rel).verify(publicKey);
            }
            for (final String rel : files) {
                new UpdateSignature(new File(extracted, rel), revision, rel).verify(publicKey);
            }
            for (final String rel : removals) {
                new RemovedFile(new File(extracted, rel + REMOVE_SIGNATURE)).verify(revision, rel, publicKey);
            }
        } catch (final InterruptedException e) {
            // Interruption passes through unwrapped so callers can tell cancellation from a bad
            // package.
            throw e;
        } catch (final Exception e) {
            throw new InstallException("Invalid package signature: " + e.getMessage(), e);
        }
        // Installation takes 0.25 of the total progress.
        progress.setStepVolume(0.25);
        final List<File> backups = new ArrayList<File>();
        final Map<String, File> filelist = new LinkedHashMap<String, File>();
        final AbstractBackupFileWriter backupWriter;
        try {
            backupWriter = new BackupFileWriterImpl(this, pathBuilder.getBackupFile(this), true);
        } catch (final Exception e) {
            throw InstallException.create(e);
        }
        try {
            int done = 0;
            // Example: 2 folders, 5 files and 1 removal give 8 steps; after the fourth the step
            // value is 0.5.
            final int count = folders.size() + files.size() + removals.size();
            for (final String rel : folders) {
                final File folder = convertRelPath(rel);
                // An existing folder is kept as is; a file at that path is moved aside first so
                // the folder can be made.
                if (!folder.isDirectory()) {
                    moveAside(folder, rel, backupWriter, backups);
                    getFileSystem().mkdirs(folder);
                    onFolderCreated(folder, rel);
                }
                filelist.put(rel, folder);
                progress.setStepValue(++done, count);
            }
            for (final String rel : files) {
                final File local = convertRelPath(rel);
                // An existing file is moved aside first, which lets moveFile run with deleteDest
                // false.
                final File backup = moveAside(local, rel, backupWriter, backups);
                getFileSystem().moveFile(new File(extracted, rel), local, false);
                onFileWritten(local, backup, rel, backupWriter);
                filelist.put(rel, local);
                progress.setStepValue(++done, count);
            }
            for (final String rel : removals) {
                // Signed removals are not deleted but moved aside and recorded like replaced
                // files.
                moveAside(convertRelPath(rel), rel, backupWriter, backups);
                progress.setStepValue(++done, count);
            }
        } catch (final InterruptedException e) {
            throw e;
        } catch (final Exception e) {
            throw InstallException.create(e);
        } finally {
            try {
                // The backup list is closed even on failure so the entries written so far are
                // kept; a close error is logged, not thrown.
                backupWriter.close();
            } catch (final Throwable e) {
                logger.log(e);
            }
        }
        final File filelistFile = pathBuilder.getFilelist(this);
        getFileSystem().mkdirs(filelistFile.getParentFile());
        // The list holds folders and files in install order; removals are not in it.
        FileList.write(filelistFile, filelist);
        // Set only after all moves and the filelist succeeded, so writeRevisionFile cannot record
        // a half-installed package.
        installedRevision = revision;
        progress.fillStep();
        if (cleanup) {
            progress.setStepVolume(0.05);
            progress.setStepID(Module.CLEANUP);
            // Errors are logged inside delete, so a failed removal does not fail an installation
            // already done.
            delete(extracted);
            delete(getPackageFile(revision));
            for (final File backup : backups) {
                delete(backup);
            }
            progress.fillStep();
        }
    }

    /**
     * Sorts the entries of the extracted package into folders, files and removals (relative paths,
     * parents first).
     */
    private void collect(final File dir, final String prefix, final List<String> folders, final List<String> files, final List<String> removals) {
        // Sorted by path and each folder is added before recursing into it, so parents come before
        // their children.
        final File[] children = dir.listFiles();
        Arrays.sort(children);
        for (final File f : children) {
            final String rel = prefix + f.getName();
            if (f.isDirectory()) {
                // a folder that only holds removals has no signature and is not installed
                if (new File(f.getPath() + UPDATE_SIGNATURE).exists()) {
                    folders.add(rel);
                }
                collect(f, rel + "/", folders, files, removals);
            } else if (rel.endsWith(REMOVE_SIGNATURE)) {
                // Example: "lib/old.jar.removeSignature" adds the removal "lib/old.jar".
                removals.add(rel.substring(0, rel.length() - REMOVE_SIGNATURE.length()));
            } else if (!rel.endsWith(UPDATE_SIGNATURE)) {
                // Signature files themselves are never installed.
                files.add(rel);
            }
        }
    }

    /**
     * Moves an existing file or folder to a free "relPath.N.updRemoved" and records it.
     *
     * @return the backup, or null if there was nothing to move
     */
    private File moveAside(final File file, final String rel, final AbstractBackupFileWriter backupWriter, final List<File> backups) throws Exception {
        if (!file.exists()) {
            return null;
        }
        int i = 0;
        // Example: if "a.txt.0.updRemoved" exists, "a.txt.1.updRemoved" is tried next; the first
        // free index is used.
        File backup = convertRelPath(rel + "." + (i++) + ".updRemoved");
        while (backup.exists()) {
            backup = convertRelPath(rel + "." + (i++) + ".updRemoved");
        }
        // Records the backup before moving, pairing the backup's relative path with the original
        // one.
        backupWriter.write(new DeleteFileOrFolderV2(convertToRelPath(backup), rel));
        getFileSystem().moveFile(file, backup, false);
        backups.add(backup);
        return backup;
    }

    /**
     * Any error is logged and dropped; folders go through Files.deleteRecursiv, other paths
     * through the locked deleteFileIfExists.
     */
    private void delete(final File file) {
        try {
            if (file.isDirectory()) {
                Files.deleteRecursiv(file);
            } else {
                getFileSystem().deleteFileIfExists(file);
            }
        } catch (final Exception e) {
            logger.log(e);
        }
    }

    /**
     * Called after a new file was moved to local; backup is the earlier file moved aside, or null.
     */
    protected void onFileWritten(final File local, final File backup, final String relPath, final AbstractBackupFileWriter backuplist) throws Exception {
    }

    /**
     * Hook after a new folder is made; the default does nothing, and an exception from it aborts
     * the installation as InstallException.
     */
    protected void onFolderCreated(final File folder, final String relPath) throws Exception {
    }
}
