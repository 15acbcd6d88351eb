package example;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;

/**
 * The client library's calls that neither program makes: extensions with server options, the jar
 * delta merge and a hard link.
 * <p>
 * Usage: LibraryExample &lt;workingFolder&gt; &lt;local.jar&gt; &lt;delta.jar&gt; [file ...]; the files are
 * named relative to the working folder. The extension "extra" is requested; local.jar needs it and
 * stays, every further file needs the absent extension "missing" and is moved aside. Then
 * delta.jar is merged into local.jar as merged.jar, which gets the hard link merged-link.jar.
 */
public class LibraryExample {

    public static void main(final String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: LibraryExample <workingFolder> <local.jar> <delta.jar> [file ...]");
            System.exit(2);
        }
        final File wd = new File(args[0]).getAbsoluteFile();
        // the client's home (cfg/...) is the working folder, as the web installer sets it
        System.setProperty("ROOT", wd.getPath());
        // the Setup is a JSON file, as the updater reads its own
        final File setup = new File(wd, "setup.json");
        Files.write(setup.toPath(), JSonStorage.serializeToJson(Map.of("workingDirectory", wd.getPath(), "applicationIdentifier", "example")).getBytes("UTF-8"));
        final UpdateClient client = new UpdateClient(JsonConfig.create(setup, Setup.class), new DefaultImplBuilder());

        final ExtensionManager extensions = new ExtensionManager(client);
        extensions.init();
        extensions.requestInstallation("extra");
        System.out.println("Requested installs: " + extensions.getRequestedInstalls());

        final Map<String, String> options = new HashMap<String, String>();
        options.put(args[1], "{\"parentIDList\":[\"extra\"]}");
        for (int i = 3; i < args.length; i++) {
            options.put(args[i], "{\"parentIDList\":[\"missing\"]}");
        }
        final ServerOptionsManager serverOptions = new ServerOptionsManager(client, options);
        extensions.runInstallation(serverOptions, client.getPathBuilder().getBackupFile(client));
        serverOptions.save();
        System.out.println("Installed: " + extensions.getInstalled() + ", requests left: " + extensions.getRequestedInstalls());
        for (final String path : options.keySet()) {
            System.out.println(path + (new File(wd, path).exists() ? " stays" : " moved aside"));
        }
        System.out.println("Revert list:\n" + new String(Files.readAllBytes(client.getPathBuilder().getBackupFile(client).toPath()), "UTF-8"));

        final File delta = new File(wd, args[2]);
        final File merged = new File(wd, "merged.jar");
        new JarDeltaMerge(delta, new File(wd, args[1]), merged).mergeJarDelta(client);
        final ZipFile zip = new ZipFile(merged);
        try {
            for (final Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                System.out.println("merged.jar: " + e.nextElement().getName());
            }
        } finally {
            zip.close();
        }
        System.out.println(args[2] + (delta.exists() ? " still there" : " deleted"));

        final File link = new File(wd, "merged-link.jar");
        client.getFileSystem().deleteFileIfExists(link);
        client.getFileSystem().createHardlink(merged, link);
        System.out.println("Hard link merged-link.jar: same file as merged.jar = " + Files.isSameFile(link.toPath(), merged.toPath()));
    }
}
