/*
 * An install4j action that installs the program by fetching it from an update server and
 * uninstalls it by removing what that server delivered. On install it imports proxies from the
 * installer variable "proxylist" and carries a previous cfg/uid into the local application
 * resources. It then runs update check, package creation, download, extraction and installation,
 * first for the updater repo and then for the app repo, each through a fresh UpdateClient. All
 * those clients share one HttpClientImpl and the static proxy caches. Uninstall deletes files
 * listed in each repo's filelist.txt if unchanged, then known folders, while a polling thread
 * copies a ModuleProgress value into the installer's percent bar.
 */
package org.jalvirix.install4j.updatesys;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jalvirix.install4j.Helper;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.FileListWalker;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.ModuleProgress;
import org.jalvirix.updatesys.client.PackageCreateException;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.defaultimpl.UrlFactoryImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpBackend;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.ProxySelectorImpl;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.tracker.TrackConfig;
import org.jalvirix.updatesys.client.tracker.Tracker;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.TrackDataItem;
import org.jalvirix.updatesys.transport.exchange.TrackDataType;
import org.jalvirix.updatesys.transport.exchange.TrafficLog;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.formatter.SizeFormatter;
import org.jalvirix.utils.formatter.TimeFormatter;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogNoAnswerException;
import org.jalvirix.utils.swing.dialog.ProxyDialog;

public class Webinstaller extends AbstractInstallOrUninstallAction {
	/**
	 * Read from the system property "updatesys.server", with the given base as the default. It is
	 * the only server returned by createSetup, and the URL whose proxy is stored in the installer
	 * variable "proxy" after a successful install.
	 */
	private static final String HTTP_UPDATE_APPWORK_ORG_JCGI = System.getProperty("updatesys.server", "http://updates.example/jcgi/");
	private String appID;
	/**
	 * When this is empty or equal to appID, install skips the separate updater step.
	 */
	private String updaterID;
	/**
	 * Handed to every client through Setup.getPublicSignatureKey.
	 */
	private String publicKey;

	/**
	 * Client used during install: it forwards file and folder events to the installer's detail
	 * message and feeds a Tracker that is flushed after each download and update check.
	 */
	private class WebinstallerUpdateClient extends UpdateClient {
		private final InstallerContext context;
		private Tracker tracker;

		private WebinstallerUpdateClient(InstallerContext context, String repo, Setup setup, ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
			super(setup, builder);
			this.context = context;
			// The path builder from createBuilder uses "update/versioninfo/" as its storage base,
			// so the tracker config is stored under that folder for this repo.
			File storagePath = getPathBuilder().getRepoStorageResource(this, TrackConfig.class.getName());
			Util.logInfo(this, "Storage Path " + storagePath);
			tracker = new Tracker(this, JsonConfig.create(storagePath, TrackConfig.class));
		}

		/**
		 * Reports no installed revision, whatever is on disk in the target folder.
		 */
		public Revision readRevision() {
			return Revision.NO_REVISION;
		}

		@Override
		protected File download(DownloadMirror mirrorToUseFirst) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
			// The finally block makes the tracker run even when the download throws, so items
			// queued during a failed download are still handled.
			try {
				return super.download(mirrorToUseFirst);
			} finally {
				tracker.runTrack();
			}
		}

		@Override
		public void runUpdateCheck() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, ProxySelectorException {
			try {
				super.runUpdateCheck();
			} finally {
				tracker.runTrack();
			}
		}

		/**
		 * Queues an entry only when entry and status are non-null and tracking is enabled, and
		 * otherwise returns null. The returned id can be passed back as replaceID so that a later
		 * status of the same transfer reuses that id.
		 */
		protected Long writeTrafficLog(TrafficLog entry, TrafficLog.STATUS status, Long replaceID) {
			if (entry != null && status != null && tracker.isEnabled()) {
				// The entry is stamped with the status name and USER_AGENT before being wrapped as
				// a TRAFFIC_LOG item.
				TrackDataItem item = new TrackDataItem(entry.status(status.name()).clientRepo(USER_AGENT), TrackDataType.TRAFFIC_LOG);
				if (replaceID != null) {
					item.setId(replaceID);
				}
				tracker.putNextTrackDataItem(item);
				return item.getId();
			}
			return null;
		}

		@Override
		protected void onFileWritten(File local, File backup, String relPath, AbstractBackupFileWriter backuplist) throws Exception {
			super.onFileWritten(local, backup, relPath, backuplist);
			// The detail message shows the folder of the written file relative to the content
			// directory, not the file itself.
			context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_install_file", new Object[] { Files.getRelativePath(context.getContentDirectory(), local.getParentFile()) }));
		}

		@Override
		protected void onFolderCreated(File relFile, String relPath) throws Exception {
			super.onFolderCreated(relFile, relPath);
			context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_install_folder", new Object[] { Files.getRelativePath(context.getContentDirectory(), relFile) }));
		}
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getUpdaterID() {
		return updaterID;
	}

	/**
	 * true if cfg/uid of a previous installation was found in the target
	 * folder; reported to the update server.
	 */
	private boolean reinstall = false;
	/**
	 * Created lazily by createHTTPClient and then reused by every client of this action. install
	 * reads it afterwards to find the proxy that was used.
	 */
	protected HttpClientImpl httpClient;
	private List<HTTPProxyStorable> proxylist;
	/**
	 * Gates both addProxyVoleList and initProxyVoleSelector in the proxy selector; while false,
	 * both do nothing.
	 */
	private boolean proxyVoleEnabled = false;

	public boolean isProxyVoleEnabled() {
		return proxyVoleEnabled;
	}

	public void setProxyVoleEnabled(boolean proxyVoleEnabled) {
		this.proxyVoleEnabled = proxyVoleEnabled;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setUpdaterID(String updaterID) {
		this.updaterID = updaterID;
	}

	/**
	 * These three are assigned in the static initializer after the application has been set up.
	 * Every proxy selector returns them from its create*Cache methods, so proxy results persist
	 * across clients. The all-success set is also seeded from the installer variable in install.
	 */
	public static final HashSet<HTTPProxy> PROXY_ALL_SUCCESS_CACHE;
	public static final HashMap<String, Set<HTTPProxy>> PROXY_SUCCESS_CACHE;
	public static final HashMap<String, List<HTTPProxy>> PROXY_CACHE;

	@Override
	public boolean install(final InstallerContext context) throws UserCanceledException {

		// The user agent is set globally before any client or HTTP backend is built.
		HttpBackend.setGlobalUserAgent(USER_AGENT);
		Helper.silent(context);
		// Top-level progress for the whole install; each override only calls super. Each repo is
		// one step of it, and the polling thread turns its value into a percentage.
		final ModuleProgress md = new ModuleProgress() {
			@Override
			public void setStepValue(double value) {
				super.setStepValue(value);
			}

			@Override
			public void setStepValue(long value, long total) {
				super.setStepValue(value, total);
			}

			@Override
			public void setStepVolume(double stepVolume) {
				super.setStepVolume(stepVolume);
			}

			@Override
			public void setStepVolumeLocked(boolean locked) {
				super.setStepVolumeLocked(locked);
			}

			@Override
			public void setStepID(Object stepIdentifier) {
				super.setStepID(stepIdentifier);
			}

		};
		// Polls every 500 ms and stops only when interrupted, which the finally block of install
		// does. Example: md value 0.456 becomes (int) 45.6 = 45 percent.
		final Thread progressUpdater = new Thread() {
			public void run() {
				while (true) {
					try {
						sleep(500);
					} catch (final InterruptedException e) {
						return;
					}
					context.getProgressInterface().setPercentCompleted((int) (md.getValue() * 100.0));
				}
			}
		};
		try {

			// proxy import
			try {
				// Any failure here is printed and ignored, so the install proceeds without
				// imported proxies. A null variable makes the for-each loop throw, and so does a
				// type name that HTTPProxy.TYPE.valueOf rejects.
				System.out.println("Import proxyList");
				proxylist = (List<HTTPProxyStorable>) context.getVariable("proxylist");
				System.out.println(JSonStorage.toString(proxylist));
				for (final HTTPProxyStorable p : proxylist) {
					PROXY_ALL_SUCCESS_CACHE.add(new HTTPProxy(HTTPProxy.TYPE.valueOf(p.getType()), p.getHost(), p.getPort(), p.getUser(), p.getPass()));
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}

			// A uid from an earlier installation marks this run as a reinstall, which is sent as
			// reinstall=1 in server URLs. It is copied into the application resources for the
			// clients to use, and copied back to the target after installing.
			final File uid = new File(context.getContentDirectory(), "cfg/uid");
			if (uid.exists()) {
				reinstall = true;
				Application.getResource("cfg/uid").delete();
				Application.getResource("cfg").mkdirs();
				IO.copyFile(uid, Application.getResource("cfg/uid"));
			} else {
				// Without a previous uid, the target's cfg folder is created so the uid can be
				// copied back into it at the end.
				uid.getParentFile().mkdirs();
			}
			progressUpdater.start();
			// The updater repo runs as a step of volume 0.1 before the app repo's step of volume
			// 1. It is skipped when updaterID is empty or equal to appID, so the same repo is
			// never installed twice.
			if (StringUtils.isNotEmpty(getUpdaterID()) && !getUpdaterID().equals(getAppID())) {
				md.setStepVolume(0.1);
				installByID(context, getUpdaterID(), md);
				md.fillStep();
			}
			md.setStepVolume(1);
			installByID(context, getAppID(), md);
			md.fillStep();
			// Relies on httpClient having been created by createHTTPClient during installByID. The
			// first proxy chosen for the server URL is stored as a storable in the installer
			// variable "proxy".
			context.setVariable("proxy", HTTPProxy.getStorable(httpClient.getProxySelector().getProxies(new URL(HTTP_UPDATE_APPWORK_ORG_JCGI)).get(0)));
			// The target's uid is replaced by whatever uid the application resources hold after
			// installing, if any.
			uid.delete();

			if (Application.getResource("cfg/uid").exists()) {
				uid.getParentFile().mkdirs();
				IO.copyFile(Application.getResource("cfg/uid"), uid);
			}

		} catch (final Exception e) {
			// Any failure is logged and passed to handleCriticalException, and the action reports
			// false. The finally block stops the progress thread on both paths.
			LoggerFactory.getDefaultLogger().log(e);

			context.handleCriticalException(e);
			return false;
		} finally {
			progressUpdater.interrupt();
		}
		return true;
	}

	/**
	 * Runs one full update cycle for the repo id into the content directory. Before it, the
	 * target's versioninfo for the repo (minus "rev") seeds a fresh local copy. After it, the
	 * revision folder written by the client replaces the target's versioninfo folder for that repo
	 * and is then deleted locally.
	 */
	public void installByID(final InstallerContext context, String id, final ModuleProgress md) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, InstallException, URISyntaxException, ProxySelectorException {
		UpdateClient client;
		client = createClient(context, id, md);

		File vi = new File(context.getContentDirectory(), "update/versioninfo/" + id);

		// The target's "rev" file is removed before copying, so the seeded local state never
		// carries the old revision file.
		new File(vi, "rev").delete();
		File localVi = Application.getResource("update/versioninfo/" + id);
		if (localVi.exists()) {
			Files.deleteRecursiv(localVi);
		}
		localVi.mkdirs();
		if (vi.exists()) {
			IO.copyFolderRecursive(vi, localVi, true);
		}
		try {
			// The steps must run in this order, since each one feeds the next: the package file is
			// extracted, and the extraction result is what gets installed.
			context.getProgressInterface().setStatusMessage(context.getMessage("run_webinstaller"));
			context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_download_rev"));
			client.runUpdateCheck();
			context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_create_package"));

			client.createPackage();
			context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_download_package"));
			File packageFile = client.runPackageDownload();

			context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_extract_package"));
			final File awf = client.runPackageExtraction(packageFile);
			context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_install_package"));
			client.runPackageInstallation(awf, true);

			client.writeRevisionFile();
			// This is the same folder that seeded the local copy, now rebuilt from the client's
			// revision folder.
			File destRev = new File(context.getContentDirectory(), "update/versioninfo/" + id);
			if (destRev.exists()) {
				Files.deleteRecursiv(destRev);
			}
			destRev.mkdirs();
			IO.copyFolderRecursive(client.getRevisionFile().getParentFile(), destRev, true);
			Files.deleteRecursiv(client.getRevisionFile().getParentFile());
		} catch (ServerLockedException e) {
			context.getProgressInterface().setStatusMessage(context.getMessage("webinstaller_busy"));
			context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_please_wait"));
			// Counts down 30 seconds, showing the remaining seconds, e.g. 30 on the first pass and
			// 1 on the last, then tries this repo again.
			for (int i = 0; i < 30; i++) {
				Thread.sleep(1000);
				context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_please_wait_sec", new Object[] { "" + (30 - i) }));
			}
			installByID(context, id, md);
		}
	}

	/**
	 * Builds a WebinstallerUpdateClient for one repo. Its ModuleProgress forwards indeterminate
	 * state and overall value into md, shows step-specific detail messages, and shows speed and
	 * ETA while downloading.
	 */
	public UpdateClient createClient(final InstallerContext context, String repo, final ModuleProgress md) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
		final UpdateClient client = new WebinstallerUpdateClient(context, repo, createSetup(repo, context.getContentDirectory()), createBuilder());
		client.setModuleProgress(new ModuleProgress() {
			@Override
			public void setIndeterminated(boolean indeterminated) {
				super.setIndeterminated(indeterminated);
				// Keeps the installer bar's indeterminate state and md's state in line with the
				// client's.
				context.getProgressInterface().setIndeterminateProgress(isIndeterminated());
				md.setIndeterminated(indeterminated);
			}

			@Override
			public void fillStep() {
				super.fillStep();
			}

			@Override
			public void reset() {
				super.reset();
			}

			@Override
			public void setStepValue(long value, long total) {
				super.setStepValue(value, total);
			}

			@Override
			public void setStepVolume(double stepVolume) {
				super.setStepVolume(stepVolume);
			}

			@Override
			public void setStepVolumeLocked(boolean locked) {
				super.setStepVolumeLocked(locked);
			}

			@Override
			public void setStepID(Object stepIdentifier) {
				super.setStepID(stepIdentifier);
				System.out.println("StepID: " + stepIdentifier);
				// Only the EXTRACTION and CLEANUP steps change the detail message here. Download
				// messages are set from setStepValue.
				if (UpdateClient.Module.EXTRACTION == getStepID()) {
					context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_extracting_package"));
				} else if (UpdateClient.Module.CLEANUP == getStepID()) {
					context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_finishing"));
				}
			}

			@Override
			public void setStepValue(double value) {

				super.setStepValue(value);
				// The client's overall value becomes the value inside md's current step, which is
				// how each repo fills its share of the installer bar.
				md.setStepValue(getValue());
				if (UpdateClient.Module.DOWNLOAD == getStepID()) {

					// Speed and ETA are shown only once a positive speed is known. The ETA is
					// multiplied by 1000 for a millisecond formatter, so an ETA of 90 is formatted
					// from 90000.
					if (client.getDownloadSpeedBps() > 0) {
						context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_eta", new Object[] { SizeFormatter.formatBytes(client.getDownloadSpeedBps()), TimeFormatter.formatMilliSeconds(client.getDownloadETA() * 1000, 0) }));
					}
				}
			}
		});
		return client;
	}

	/**
	 * Supplies the parts every client is built from: a path builder rooted at
	 * "update/versioninfo/", the shared HTTP client with its proxy selector, and a URL factory
	 * that adds the webinstaller and reinstall parameters.
	 */
	private ImplBuilder createBuilder() {
		return new DefaultImplBuilder() {
			@Override
			public PathBuilder createPathbuilder(final UpdateClient updateClient) {

				return new DefaultPathBuilder() {
					public static final String BASE = "update/versioninfo/";

					@Override
					protected String getStorageBase() {
						return BASE;
					}

				};
			}

			@Override
			public HttpClientInterface createHTTPClient(final UpdateClient client) {
				// Only the first client creates the HTTP client. Later clients (the second repo,
				// retries, uninstall) reuse it and keep its proxy selector.
				if (Webinstaller.this.httpClient != null) {
					return Webinstaller.this.httpClient;
				}
				Webinstaller.this.httpClient = new HttpClientImpl(client.getLogger());
				Webinstaller.this.httpClient.setProxySelector(new ProxySelectorImpl(Webinstaller.this.httpClient.getLogger()) {
					{
						// The instance initializer enables asking the user for a proxy, which
						// brings up the two dialogs built below.
						this.setAskUserForProxyEnabled(true);
					}

					@Override
					protected ProxyDialog createDialogForNoConnection(URL url, HTTPProxy used) {
						ProxyDialog pd = new ProxyDialog(used, _getTranslationProxyDialogNoConnection(url));
						pd.setTitle(_getTranslationProxyDialogTitleNoConnection(url));
						return pd;
					}

					@Override
					protected ProxyDialog createDialogForProxyAuthMissing(HTTPProxy usedProxy, URL url) {
						ProxyDialog pd = new ProxyDialog(usedProxy, _getTranslationProxyDialogAuthRequired(url));
						pd.setTitle(_getTranslationProxyDialogTitleAuthRequired(url));
						return pd;
					}

					@Override
					protected HashMap<String, List<HTTPProxy>> createCache() {
						// These return the shared static maps rather than new ones, so proxies
						// that worked before are used again by every selector.
						return PROXY_CACHE;
					}

					@Override
					protected HashSet<HTTPProxy> createAllSuccessCache() {
						return PROXY_ALL_SUCCESS_CACHE;
					}

					@Override
					protected HashMap<String, Set<HTTPProxy>> createSuccessCache() {
						return PROXY_SUCCESS_CACHE;
					}

					@Override
					protected void addProxyVoleList(URL url, Set<HTTPProxy> resultSet) {
						if (Webinstaller.this.isProxyVoleEnabled()) {
							super.addProxyVoleList(url, resultSet);
						}
					}

					@Override
					protected void initProxyVoleSelector() {
						if (Webinstaller.this.isProxyVoleEnabled()) {
							super.initProxyVoleSelector();
						}
					}

				});
				return Webinstaller.this.httpClient;
			}

			@Override
			public UrlFactoryInterface createUrlBuilder(final UpdateClient client) {
				return new UrlFactoryImpl(client) {
					protected void append(StringBuilder sb) {
						// Example: after finding an old cfg/uid this appends
						// "&webinstaller=1&reinstall=1"; otherwise the suffix ends in
						// "reinstall=0".
						sb.append("&webinstaller=1&reinstall=" + (Webinstaller.this.reinstall ? 1 : 0));
					};
				};
			}
		};
	}

	/**
	 * Fixed client settings for one repo: the content directory as working directory, the single
	 * configured server, the action's public key, a 1000 poll interval and 3 download retries per
	 * mirror. The storage handler and updater identifier are null.
	 */
	private Setup createSetup(final String appid, final File wd) {
		return new Setup() {
			@Override
			public StorageHandler<?> _getStorageHandler() {

				return null;
			}

			@Override
			public String getWorkingDirectory() {
				return wd.getAbsolutePath();
			}

			@Override
			public String getUpdaterIdentifier() {

				return null;
			}

			@Override
			public String[] getUpdateServers() {
				return new String[] { HTTP_UPDATE_APPWORK_ORG_JCGI };
			}

			@Override
			public String getTheme() {
				return "standard";

			}

			@Override
			public String getPublicSignatureKey() {
				return Webinstaller.this.getPublicKey();
			}

			@Override
			public long getPackagePollInterval() {
				return 1000;
			}

			@Override
			public int getMaxDownloadRetriesPerMirror() {
				return 3;
			}

			@Override
			public String getApplicationIdentifier() {
				return appid;
			}
		};
	}

	/**
	 * Sent through setGlobalUserAgent for all HTTP traffic, and attached to each tracked traffic
	 * log entry.
	 */
	private static final String USER_AGENT = "JDownloaderSetup/20170725";
	static {
		// Installer data is placed under the system temp folder, in "FenreToSetup", when the
		// property is set. Otherwise the temp folder is located through createTempFile and
		// "_jdinstall" is used as home.
		final String temp = System.getProperty("java.io.tmpdir");
		if (temp != null) {
			File tmpFile = new File(new File(temp), "FenreToSetup");
			tmpFile.mkdirs();
			if (tmpFile.isDirectory()) {

				// ROOT is set only if the folder exists as a directory after mkdirs.
				System.setProperty("ROOT", tmpFile.getAbsolutePath());
			}
			Application.setApplication(".jdinstall");
		} else {
			Application.setApplication(".jdinstall");
			try {
				final File home = new File(File.createTempFile("setuptmp", "").getParentFile(), "_jdinstall");
				home.mkdirs();
				// Home for the install data when no temp folder property is available, found from
				// the parent of a freshly created temp file.
				System.setProperty("awuhome.jdinstall", home.getAbsolutePath());
			} catch (final IOException e) {
				Util.log(e);
			}
		}
		// the proxy caches are created after the application has been set up
		PROXY_ALL_SUCCESS_CACHE = new AllSuccessCache();
		PROXY_SUCCESS_CACHE = new SuccessCache();
		PROXY_CACHE = new ProxyCache();
	}

	private boolean askTOKeepSettingsOnUninstall = true;

	public boolean isAskTOKeepSettingsOnUninstall() {
		return askTOKeepSettingsOnUninstall;
	}

	public void setAskTOKeepSettingsOnUninstall(boolean askTOKeepSettingsOnUninstall) {
		this.askTOKeepSettingsOnUninstall = askTOKeepSettingsOnUninstall;
	}

	@Override
	public boolean uninstall(final UninstallerContext context) throws UserCanceledException {
		// Nothing to remove when the content directory is already gone, so this counts as success.
		if (!context.getContentDirectory().exists()) {

			return true;
		}

		final ModuleProgress md = new ModuleProgress();
		final Thread progressUpdater = new Thread() {
			public void run() {
				while (true) {
					try {
						sleep(500);
					} catch (final InterruptedException e) {
						return;
					}
					context.getProgressInterface().setPercentCompleted((int) (md.getValue() * 100.0));
				}
			}
		};
		try {
			progressUpdater.start();
			// The updater repo counts as a step of volume 0.2 and the app repo as a step of volume
			// 1.
			md.setStepVolume(0.2);
			uninstallByID(context, getUpdaterID(), md);
			md.fillStep();
			md.setStepVolume(1);
			uninstallByID(context, getAppID(), md);
			md.fillStep();

			uninstallFolder(new File(context.getContentDirectory(), "logs"));
			uninstallFolder(new File(context.getContentDirectory(), "captchas"));
			uninstallFolder(new File(context.getContentDirectory(), "themes"));

			// When asking, cfg is deleted only if the confirm dialog throws
			// DialogNoAnswerException; a normal return keeps cfg. When not asking, cfg is always
			// deleted.
			if (isAskTOKeepSettingsOnUninstall()) {

				try {
					Dialog.getInstance().showConfirmDialog(256, getMessage(context, "keep_settings_title", "Keep Settings?"), getMessage(context, "keep_settings_message", "Do you want to keep your settings and Linklists?"), null, getMessage(context, "ButtonYes", "Yes"), getMessage(context, "ButtonNo", "No"));
				} catch (DialogNoAnswerException e) {
					uninstallFolder(new File(context.getContentDirectory(), "cfg"));
				}
			} else {
				uninstallFolder(new File(context.getContentDirectory(), "cfg"));

			}
			uninstallFolder(new File(context.getContentDirectory(), "update"));
			uninstallFolder(new File(context.getContentDirectory(), "tmp"));
			new File(context.getContentDirectory(), "src.dat").delete();
			// Removes JVM crash logs (hs_err_pid*) and install4j error files left in the content
			// directory's top level.
			for (File f : context.getContentDirectory().listFiles()) {
				if (f.getName().startsWith("hs_err_pid")) {
					f.delete();
				}
				if (f.getName().startsWith("install4jError")) {
					f.delete();
				}
			}

		} catch (final Exception e) {
			LoggerFactory.getDefaultLogger().log(e);

			context.handleCriticalException(e);
			return false;
		} finally {
			progressUpdater.interrupt();
		}
		return true;
	}

	/**
	 * Falls back to defValue when the lookup throws or gives null or an empty string. Example: an
	 * unknown "keep_settings_title" yields "Keep Settings?".
	 */
	private String getMessage(Context context, String key, String defValue) {
		String ret = null;
		try {
			ret = context.getMessage(key);
		} catch (Exception e) {

		}
		if (StringUtils.isEmpty(ret)) {
			ret = defValue;
		}
		return ret;
	}

	/**
	 * Files still present after the recursive delete are deleted in reverse walk order, or marked
	 * for deletion at JVM exit. Then the folder itself is handled the same way.
	 */
	private void uninstallFolder(File file) throws IOException {

		if (file.exists()) {
			Files.deleteRecursiv(file, false);
			Files.walkThroughStructureReverse(new Files.AbstractHandler<IOException>() {

				@Override
				public void onFile(File f) throws IOException {

					f.deleteOnExit();
					f.delete();

				}

			}, file);
			file.delete();
			file.deleteOnExit();
		}

	}

	/**
	 * The client here only provides the logger, the file-list parsing and progress forwarding; no
	 * download takes place. Files recorded in the repo's filelist.txt are removed only if they
	 * match the recorded state, and then the listed folders are removed.
	 */
	private void uninstallByID(final UninstallerContext context, String id, final ModuleProgress md) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
		UpdateClient client;
		client = new UpdateClient(createSetup(id, context.getContentDirectory()), createBuilder()) {

			@Override
			public Revision readRevision() {
				return Revision.NO_REVISION;
			}

			@Override
			protected void onFolderCreated(File relFile, String relPath) throws Exception {
				super.onFolderCreated(relFile, relPath);
				context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_install_folder", new Object[] { relFile.getAbsolutePath() }));
			}

		};
		client.setModuleProgress(new ModuleProgress() {

			@Override
			public void setStepValue(double value) {
				super.setStepValue(value);
				md.setStepValue(getValue());
				if (UpdateClient.Module.DOWNLOAD == getStepID()) {

					if (client.getDownloadSpeedBps() > 0) {
						context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_eta", new Object[] { SizeFormatter.formatBytes(client.getDownloadSpeedBps()), TimeFormatter.formatMilliSeconds(client.getDownloadETA() * 1000, 0) }));
					}
				}
			}

		});
		final File file = new File(context.getContentDirectory(), "update/versioninfo/" + id + "/filelist.txt");

		// Without a filelist.txt for this repo, nothing is deleted for it.
		if (file.exists()) {
			final FileList fl = new FileList(client, file, client.getLogger());
			final ArrayList<File> folders = new ArrayList<File>();
			fl.walk(new FileListWalker() {

				@Override
				public void fileStep(String hash, String path, long timestamp, double percent) {
					final File file = new File(context.getContentDirectory(), path);
					System.out.println(percent);
					if (!file.exists()) {
						return;
					}
					// A file is deleted only if its SHA-256 equals the listed hash, or, when the
					// list has no hashes, if its timestamp equals the listed one. Files changed
					// since installing stay in place.
					if (fl.isHashSupportEnabled()) {
						if (Hash.getSHA256(file).equals(hash)) {

							file.delete();
							System.out.println("Delete " + file);
						}
					} else {
						if (file.lastModified() == timestamp) {

							file.delete();
							System.out.println("Delete " + file);
						}
					}

				}

				@Override
				public void folderStep(String path) {
					final File file = new File(context.getContentDirectory(), path);
					// Folders are only collected here and removed after the walk, because
					// File.delete fails on a non-empty folder.
					folders.add(file);

				}

			});
			// delete all folders
			while (true) {
				// Passes repeat until one removes nothing, because a parent can only go after its
				// children. Example: folders [a, a/b]: pass 1 fails on a and deletes a/b, pass 2
				// deletes a, pass 3 removes nothing and ends the loop.
				boolean removedAtLeastOne = false;
				for (File f : folders) {
					if (f.exists()) {
						if (f.delete()) {
							removedAtLeastOne = true;
							System.out.println("Delete " + f);
						}
					}
				}
				if (!removedAtLeastOne) {
					break;
				}
			}

		}
		System.out.println("DONE");
	}

}
