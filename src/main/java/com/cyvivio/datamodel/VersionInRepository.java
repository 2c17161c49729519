/*
 * Stores a version, hotfix and revision triple through the database manager taken once from
 * H2XaDatabaseManager. Objects come either from a ResultSet row, which carries an id and counts as
 * already stored, or from the public three-string constructor, which marks them as new. On the
 * next save() a new object is inserted and takes the returned id. Setters raise a change flag that
 * makes save() issue an update, and load and readAll read rows back through the same manager.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class VersionInRepository implements DisEntity, Serializable {
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

    private static final String FIELD_ID = "id";
    private static final String FIELD_VERSION = "version";
    private static final String FIELD_HOTFIX = "hotfix";
    private static final String FIELD_REVISION = "revision";
    /**
     * Set only by the public constructor, and only when version and revision are non-null; tells
     * save() to insert.
     */
    private boolean isCreated = false;
    private long id;
    private String version;
    private String hotfix;
    private String revision;
    /**
     * Set by every setter; tells save() to update.
     */
    private boolean isChanged = false;

    public VersionInRepository(ResultSet rs) throws SQLException {
        this(rs.getLong(FIELD_ID), rs.getString(FIELD_VERSION),
                rs.getString(FIELD_HOTFIX), rs.getString(FIELD_REVISION));
    }

    public VersionInRepository(String version, String hotfix, String revision) {
        // A null version or revision leaves every field at its default and isCreated false, so
        // save() does nothing for such an object until a setter is called.
        if (version == null || revision == null) return;
        this.id = 0;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        isCreated = true;
    }

    private VersionInRepository(long id, String version, String hotfix,
                                String revision) {
        this.id = id;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
    }

    /**
     * Id-only instance, used as the lookup key in load.
     */
    private VersionInRepository(long id) {
        this.id = id;
    }

    public static VersionInRepository load(long id) {
        return (VersionInRepository) db.getById(new VersionInRepository(id));
    }

    public static List<VersionInRepository> readAll() {
        return db.getAll(VersionInRepository.class);
    }

    /**
     * Insert and update never both run in one call: after an insert both flags are cleared, so
     * setter changes made before the first save go in with the insert. If insert throws, the flags
     * stay set and a later save tries again.
     */
    public void save() throws SQLException {
        if (isCreated) {
            insert();
            isChanged = false;
            isCreated = false;
        }
        if (isChanged) {
            update();
            isChanged = false;
            isCreated = false;
        }
    }

    private void insert() throws SQLException {
        // The id returned by the manager replaces the initial 0.
        id = db.insert(this);
    }

    private void update() throws SQLException {
        db.update(this);
    }

    @Override
    public long getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String str) {
        version = str;
        isChanged = true;
    }

    public String getHotfix() {
        return hotfix;
    }

    public void setHotfix(String str) {
        hotfix = str;
        isChanged = true;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String str) {
        revision = str;
        isChanged = true;
    }
}
