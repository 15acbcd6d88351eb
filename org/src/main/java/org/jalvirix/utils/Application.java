/*
 * Static helpers for the running application: its name, which getHome uses to find the home
 * folder, and the Java version as one number. It also reports whether the JVM is 64-bit and finds
 * resources by class path or by path relative to the home folder.
 */
package org.jalvirix.utils;

import java.io.File;
import java.net.URL;

/**
 * Home resolution: the system property ROOT when set, else "awuhome.&lt;application&gt;" (leading
 * dots of the application name dropped), else &lt;user.home&gt;/&lt;application&gt;.
 */
public class Application {
    /**
     * Volatile so that a name set by setApplication is seen by other threads. The default starts
     * with a dot, so the default home is a dot-named folder under user.home.
     */
    private static volatile String APPLICATION = ".updatesys";

    public static String getApplication() {
        return APPLICATION;
    }

    public static void setApplication(final String application) {
        APPLICATION = application;
    }

    /**
     * major * 1000000 + minor * 1000 + patch, e.g. 17.0.2 gives 17000002.
     */
    public static long getJavaVersion() {
        final Runtime.Version v = Runtime.version();
        return v.feature() * 1000000L + v.interim() * 1000L + v.update();
    }

    public static URL getRessourceURL(final String name) {
        return Application.class.getClassLoader().getResource(name);
    }

    public static boolean is64BitJvm() {
        // sun.arch.data.model is checked first; os.arch decides only when it is unset, and a
        // missing os.arch counts as not 64-bit.
        final String model = System.getProperty("sun.arch.data.model");
        if (model != null) {
            return model.contains("64");
        }
        return System.getProperty("os.arch", "").contains("64");
    }

    public static String getHome() {
        String home = System.getProperty("ROOT");
        if (StringUtils.isNotEmpty(home)) {
            return home;
        }
        final String app = getApplication();
        // replaceFirst drops the whole run of leading dots, so the default name ".updatesys" gives
        // the key awuhome.updatesys.
        home = System.getProperty("awuhome." + app.replaceFirst("^\\.+", ""));
        if (StringUtils.isNotEmpty(home)) {
            return home;
        }
        // Falls back to a folder named exactly like the application, dots included, under
        // user.home.
        return new File(System.getProperty("user.home"), app).getAbsolutePath();
    }

    public static File getResource(final String relPath) {
        // Resolved against getHome on each call, so a later setApplication or property change
        // moves the result.
        return new File(getHome(), relPath);
    }
}
