/*
 * Storable record of a revision: a numeric id with an optional name and changelog. An id of zero
 * or less counts as invalid and is shown as "-". Revisions are ordered only by id.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

public class Revision implements Storable {
    public static final TypeRef<Revision> TYPE          = new TypeRef<Revision>(Revision.class) {
    };
    /**
     * Id -1, so _isValid is false and the display methods show "-".
     */
    public static final Revision          NO_REVISION   = new Revision(-1);

    private String                        changelog;
    private int                           id;

    private String                        name;

    public Revision() {

    }

    public Revision(final int id) {
        this.id = id;
    }

    public Revision(final int id, final String name) {
        this(id, name, null);

    }

    public Revision(final int id, final String name, final String changelog) {
        this.id = id;
        this.name = name;
        this.changelog = changelog;
    }

    public String getChangelog() {
        return this.changelog;
    }

    public void setChangelog(final String changelog) {
        this.changelog = changelog;
    }

    @Override
    public String toString() {
        // Each call logs a newly created exception to the default logger, then returns only the id
        // as text.
        LoggerFactory.getDefaultLogger().log(new Exception("FIX ME"));
        return String.valueOf(this.id);
    }

    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * For example, name "beta" gives "beta". With no name, id 0 gives "-" and id 7 gives "7".
     */
    public String _getNameOrID() {
        if (StringUtils.isNotEmpty(this.name)) {
            return this.name;
        } else if (this.id <= 0) {
            return "-";
        } else {
            return String.valueOf(this.id);
        }
    }

    public boolean _isNewerThan(final Revision revision) {
        // Strictly greater id. A null argument throws NullPointerException.
        return this.getId() > revision.getId();
    }

    public boolean _hasName() {
        return StringUtils.isNotEmpty(this.getName());
    }

    public boolean _isValid() {
        return this.id > 0;
    }

    /**
     * Ties keep the earlier candidate, starting with this. For example, this id 5 with arguments
     * 5, 8, 8 returns the first 8. A null element throws.
     */
    public Revision _getNewest(final Revision... revisions) {
        Revision ret = this;
        for (final Revision r : revisions) {
            if (r._isNewerThan(ret)) {
                ret = r;
            }
        }
        return ret;
    }

    public String _getNameAndID() {
        if (this._hasName()) {
            // Name "beta" with id 7 gives "beta(7)", and with id 0 gives "beta(-)".
            return this.getName() + "(" + (this.getId() <= 0 ? "-" : this.getId()) + ")";

        } else {
            return this.getId() <= 0 ? "-" : this.getId() + "";

        }
    }

}
