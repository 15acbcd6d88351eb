/*
 * Classifies the running OS and CPU architecture once, in static initialisers, from the os.name
 * and os.arch properties. Boolean helpers build on that stored result. It also decides whether the
 * OS is 64-bit, using Windows environment variables where they apply. A separate helper checks
 * whether a file exists with its exact name case.
 */
package org.jalvirix.utils.os;

import java.io.File;
import java.util.Locale;

/**
 * The running system, detected once from the os.name and os.arch system properties.
 */
public class CrossSystem {
    public static enum OSFamily {
        WINDOWS,
        LINUX,
        MAC,
        BSD,
        OTHERS;

        /**
         * Returns the constant itself, so the is... helpers compare OS through it.
         */
        public OSFamily getFamily() {
            return this;
        }
    }

    public static enum ARCHFamily {
        X86,
        ARM,
        PPC,
        SPARC,
        NA
    }

    /**
     * The empty defaults let a missing property fall through to OTHERS or NA instead of failing in
     * toLowerCase.
     */
    public static final OSFamily        OS   = detectOS(System.getProperty("os.name", ""));
    public static final ARCHFamily      ARCH = detectArch(System.getProperty("os.arch", ""));

    private static OSFamily detectOS(String name) {
        // A fixed locale avoids locale-specific case rules, such as Turkish dotless i, that could
        // stop "WINDOWS" from matching "windows".
        name = name.toLowerCase(Locale.ENGLISH);
        if (name.startsWith("windows")) {
            return OSFamily.WINDOWS;
        } else if (name.startsWith("linux")) {
            return OSFamily.LINUX;
        } else if (name.startsWith("mac") || name.startsWith("darwin")) {
            return OSFamily.MAC;
        } else if (name.endsWith("bsd")) {
            return OSFamily.BSD;
        }
        return OSFamily.OTHERS;
    }

    private static ARCHFamily detectArch(String arch) {
        arch = arch.toLowerCase(Locale.ENGLISH);
        // matches needs the whole string to fit, e.g. "amd64", "i386" and "x86_64" give X86, while
        // "i786" gives NA.
        if (arch.matches("x86.*|i[3-6]86|amd64|ia32.*")) {
            return ARCHFamily.X86;
        } else if (arch.startsWith("arm") || arch.startsWith("aarch")) {
            return ARCHFamily.ARM;
        } else if (arch.startsWith("ppc") || arch.startsWith("powerpc")) {
            return ARCHFamily.PPC;
        } else if (arch.startsWith("sparc")) {
            return ARCHFamily.SPARC;
        }
        return ARCHFamily.NA;
    }

    public static ARCHFamily getARCHFamily() {
        return ARCH;
    }

    public static boolean isWindows() {
        return OS.getFamily() == OSFamily.WINDOWS;
    }

    public static boolean isLinux() {
        return OS.getFamily() == OSFamily.LINUX;
    }

    public static boolean isMac() {
        return OS.getFamily() == OSFamily.MAC;
    }

    public static boolean isBSD() {
        return OS.getFamily() == OSFamily.BSD;
    }

    /**
     * On Windows a 32 bit JVM on a 64 bit system is told by PROCESSOR_ARCHITEW6432; elsewhere
     * os.arch decides.
     */
    public static boolean is64BitOperatingSystem() {
        if (isWindows()) {
            final String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            final String wow64 = System.getenv("PROCESSOR_ARCHITEW6432");
            // && binds tighter than ||; e.g. a 32-bit JVM on 64-bit Windows sees "x86" and "AMD64"
            // and gets true.
            return arch != null && arch.endsWith("64") || wow64 != null && wow64.endsWith("64");
        }
        // Outside Windows this reflects the JVM's own os.arch, e.g. "amd64" or "aarch64" give
        // true.
        return System.getProperty("os.arch", "").contains("64");
    }

    /**
     * True only if the file exists with exactly this name case, as listed in its parent folder.
     */
    public static boolean caseSensitiveFileExists(final File file) {
        if (!file.exists()) {
            return false;
        }
        // The absolute form gives relative names like "a.txt" a parent to list.
        final File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) {
            // A file system root has no parent, so existence alone decides.
            return true;
        }
        // list() returns null on an I/O error, which gives false; exact equals rejects
        // "Readme.TXT" when the folder lists "README.txt".
        final String[] names = parent.list();
        if (names != null) {
            for (final String name : names) {
                if (name.equals(file.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
