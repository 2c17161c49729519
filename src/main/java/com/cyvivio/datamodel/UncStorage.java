/*
 * Maps an old storage path to a new one for a site, with an optional ignore flag, and is loaded
 * from a ResultSet by upper-case column labels. Writes go through update and updateIgnore on the
 * shared database manager. Identity is the site plus both paths. getId always returns 0, so the
 * entity id cannot tell two instances apart.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

@JsonSerialize
public class UncStorage implements DisEntity {
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

    private static final String FIELD_SITE_ID = "SITE_ID";
    private static final String FIELD_OLD_PATH = "OLD_PATH";
    private static final String FIELD_NEW_PATH = "NEW_PATH";
    private static final String FIELD_IGNORE = "ignore";

    /**
     * Boxed so a constructed instance may hold null. Rows read from a ResultSet get false instead,
     * because getBoolean maps SQL NULL to false.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Boolean ignore;
    private long siteId;
    private String oldPath;
    private String newPath;

    public UncStorage() {
    }

    public UncStorage(long siteId, String oldPath, String newPath, Boolean ignore) {
        this.siteId = siteId;
        this.oldPath = oldPath;
        this.newPath = newPath;
        this.ignore = ignore;
    }

    public UncStorage(ResultSet rs) throws SQLException {
        this(rs.getLong(FIELD_SITE_ID),
                rs.getString(FIELD_OLD_PATH),
                rs.getString(FIELD_NEW_PATH),
                rs.getBoolean(FIELD_IGNORE));

    }

    public static String getFieldOldPath() {
        return FIELD_OLD_PATH;
    }

    public long getSiteId() {
        return siteId;
    }

    public static String getFieldIgnore() {
        return FIELD_IGNORE;
    }

    /**
     * These setters change fields that equals and hashCode use, so an instance should not be
     * mutated while it sits in a hash-based collection.
     */
    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public String getOldPath() {
        return oldPath;
    }

    public void setOldPath(String oldPath) {
        this.oldPath = oldPath;
    }

    public String getNewPath() {
        return newPath;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }

    public Boolean getIgnore() {
        return ignore;
    }

    public void update() throws SQLException {
        db.update(this);
    }

    public void updateIgnore() throws SQLException {
        db.updateIgnoreMapping(this);
    }

    @Override
    public long getId() {
        return 0;
    }

    /**
     * Compares siteId and both paths but not ignore, so two mappings that differ only in the
     * ignore flag are equal and hash alike. hashCode uses the same three fields to stay
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UncStorage that = (UncStorage) o;
        return siteId == that.siteId &&
                Objects.equals(oldPath, that.oldPath) &&
                Objects.equals(newPath, that.newPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteId, oldPath, newPath);
    }
}
