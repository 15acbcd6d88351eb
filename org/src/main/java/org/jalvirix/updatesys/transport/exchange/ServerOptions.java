/*
 * Describes the platforms an item applies to, as tristate OS and JVM flags, an architecture
 * string, and a set of parent ids. Setters normalise their input: null flags become NOTSET, an
 * empty arch becomes null, and parent ids are lowercased. set copies from another instance, either
 * forcing every field or taking only the fields that are set. merge overlays a child's set fields
 * on a copy of the parent.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.HashSet;
import java.util.Locale;

import org.jalvirix.storage.Storable;
import org.jalvirix.utils.StringUtils;

public class ServerOptions implements Storable {

    /**
     * NOTSET means no constraint, which keeps "not specified" apart from FALSE and lets merging
     * skip unset values.
     */
    static public enum BooleanTristate {
        TRUE, FALSE, NOTSET;

        public static BooleanTristate convert(BooleanTristate state) {
            if (state == null) return NOTSET;
            return state;
        }

        public static BooleanTristate get(Boolean state) {
            if (state == null) return NOTSET;
            return state ? BooleanTristate.TRUE : BooleanTristate.FALSE;
        }

        /**
         * Treats null and NOTSET the same as TRUE, so a missing option never excludes.
         */
        public static boolean isTrueOrNull(BooleanTristate state) {
            return state == null || state == BooleanTristate.NOTSET || state == BooleanTristate.TRUE;
        }
    }

    protected BooleanTristate windows  = BooleanTristate.NOTSET;
    protected BooleanTristate os64Bit  = BooleanTristate.NOTSET;
    protected BooleanTristate os32Bit  = BooleanTristate.NOTSET;
    protected BooleanTristate jvm64Bit = BooleanTristate.NOTSET;
    protected BooleanTristate jvm32Bit = BooleanTristate.NOTSET;
    protected BooleanTristate linux    = BooleanTristate.NOTSET;
    protected HashSet<String> parentIDList;
    protected BooleanTristate mac      = BooleanTristate.NOTSET;
    protected BooleanTristate bsd      = BooleanTristate.NOTSET;
    protected String          arch     = null;

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        // Empty arch is stored as null, so set and merge see only one "unset" form.
        if (StringUtils.isEmpty(arch)) {
            this.arch = null;
        } else {
            this.arch = arch;
        }
    }

    public BooleanTristate getBsd() {
        return bsd;
    }

    public void setBsd(BooleanTristate bsd) {
        this.bsd = BooleanTristate.convert(bsd);
    }

    public BooleanTristate getJvm32Bit() {
        return jvm32Bit;
    }

    public BooleanTristate getJvm64Bit() {
        return jvm64Bit;
    }

    public BooleanTristate getLinux() {
        return linux;
    }

    public BooleanTristate getMac() {
        return mac;
    }

    public BooleanTristate getOs32Bit() {
        return os32Bit;
    }

    public BooleanTristate getOs64Bit() {
        return os64Bit;
    }

    /**
     * Returns the stored set itself, so changes through it change this object.
     */
    public HashSet<String> getParentIDList() {
        return parentIDList;
    }

    public BooleanTristate getWindows() {
        return this.windows;
    }

    public void setJvm32Bit(BooleanTristate jvm32Bit) {
        this.jvm32Bit = BooleanTristate.convert(jvm32Bit);
    }

    public void setJvm64Bit(BooleanTristate jvm64Bit) {
        this.jvm64Bit = BooleanTristate.convert(jvm64Bit);
    }

    public void setLinux(BooleanTristate linux) {
        this.linux = BooleanTristate.convert(linux);
    }

    public void setMac(BooleanTristate mac) {
        this.mac = BooleanTristate.convert(mac);
    }

    public void setOs32Bit(BooleanTristate os32Bit) {
        this.os32Bit = BooleanTristate.convert(os32Bit);
    }

    public void setOs64Bit(BooleanTristate os64Bit) {
        this.os64Bit = BooleanTristate.convert(os64Bit);
    }

    @Override
    public ServerOptions clone() {
        ServerOptions ret = new ServerOptions();
        ret.set(this);
        return ret;
    }

    public void set(ServerOptions source) {
        this.set(source, false);
    }

    /**
     * When setOnlyIfSet is false, every flag and arch is overwritten, NOTSET and null included.
     * When true, only values that are set replace this object's values.
     */
    public void set(ServerOptions source, final boolean setOnlyIfSet) {
        if (source == null) return;
        final boolean forceSet = !setOnlyIfSet;
        {
            final BooleanTristate is32BitJvm = BooleanTristate.convert(source.getJvm32Bit());
            // convert guards against a subclass getter returning null, so the comparison and the
            // setter always see a real state.
            if (forceSet || BooleanTristate.NOTSET != is32BitJvm) {
                this.setJvm32Bit(is32BitJvm);
            }
        }
        {
            final BooleanTristate is64BitJvm = BooleanTristate.convert(source.getJvm64Bit());
            if (forceSet || BooleanTristate.NOTSET != is64BitJvm) {
                this.setJvm64Bit(is64BitJvm);
            }
        }
        {
            final BooleanTristate isLinux = BooleanTristate.convert(source.getLinux());
            if (forceSet || BooleanTristate.NOTSET != isLinux) {
                this.setLinux(isLinux);
            }
        }
        {
            final BooleanTristate isMac = BooleanTristate.convert(source.getMac());
            if (forceSet || BooleanTristate.NOTSET != isMac) {
                this.setMac(isMac);
            }
        }
        {
            final BooleanTristate isWindows = BooleanTristate.convert(source.getWindows());
            if (forceSet || BooleanTristate.NOTSET != isWindows) {
                this.setWindows(isWindows);
            }
        }
        {
            final BooleanTristate isBsd = BooleanTristate.convert(source.getBsd());
            if (forceSet || BooleanTristate.NOTSET != isBsd) {
                this.setBsd(isBsd);
            }
        }
        {
            final BooleanTristate is32BitOS = BooleanTristate.convert(source.getOs32Bit());
            if (forceSet || BooleanTristate.NOTSET != is32BitOS) {
                this.setOs32Bit(is32BitOS);
            }
        }
        {
            final BooleanTristate is64BitOS = BooleanTristate.convert(source.getOs64Bit());
            if (forceSet || BooleanTristate.NOTSET != is64BitOS) {
                this.setOs64Bit(is64BitOS);
            }
        }
        {
            String arch = source.getArch();
            if (StringUtils.isEmpty(arch)) arch = null;
            if (forceSet || arch != null) {
                this.setArch(arch);
            }
        }
        {
            // The list is replaced only when either side is null. When both exist, the source ids
            // are lowercased and added to the current set, even when forcing. With source {B} and
            // current {a} the result is {a, b}.
            HashSet<String> parentIDs = source.getParentIDList();
            if (forceSet || parentIDs != null) {
                HashSet<String> list = this.getParentIDList();
                if (list == null || parentIDs == null) {
                    this.setParentIDList(parentIDs);
                } else {
                    for (String id : parentIDs) {
                        if (id == null) continue;
                        list.add(id.toLowerCase(Locale.ENGLISH));
                    }
                }
            }
        }
    }

    public static ServerOptions merge(ServerOptions child, ServerOptions parent) {
        // Returns the other argument itself, not a copy, when one side is null.
        if (child == null) return parent;
        if (parent == null) return child;
        // The parent is cloned so that it is not changed. For example, parent windows TRUE and
        // linux FALSE with child windows FALSE and linux NOTSET gives windows FALSE and linux
        // FALSE.
        ServerOptions ret = parent.clone();
        ret.set(child, true);
        return ret;
    }

    /**
     * Null or empty input clears the list. Otherwise a new set holds the lowercased, non-null ids,
     * so the caller's set is not kept.
     */
    public void setParentIDList(HashSet<String> parentIDList) {
        if (parentIDList == null || parentIDList.size() == 0) {
            this.parentIDList = null;
            return;
        }
        HashSet<String> ret = new HashSet<String>();
        for (String id : parentIDList) {
            if (id == null) continue;
            ret.add(id.toLowerCase(Locale.ENGLISH));
        }
        this.parentIDList = ret;
    }

    public void setWindows(BooleanTristate windows) {
        this.windows = BooleanTristate.convert(windows);
    }

}
