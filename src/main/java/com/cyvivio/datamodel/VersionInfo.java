/*
 * Database-backed version record (version, hotfix, revision, status, manual-fix number and last
 * status command) that also links a version to sites and hosts through the shared database
 * manager. Rows are read by the ResultSet constructor, which fills status and last operation only
 * when the query included the version_status column. Changes follow the created and changed flags:
 * the three-string constructor marks a new record, while setters and status commands mark it
 * changed. save() turns those flags into an insert or an update. The site and host save methods
 * call save() first and then record the relation and status for that site and host.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * @see VersionInfoBase
 */
public class VersionInfo extends VersionInfoBase implements DisEntity, Serializable, HostChild {
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

    private static final String FIELD_ID = "id";
    private static final String FIELD_VERSION = "version";
    private static final String FIELD_HOTFIX = "hotfix";
    private static final String FIELD_REVISION = "revision";
    private static final String FIELD_STATUS = "version_status";
    private static final String FIELD_MAX_MF_NO = "max_mf_no";
    private static final String FIELD_VERSION_LAST_OPERATION = "LAST_OPERATION_NAME";

    /**
     * Set by the three-string constructor; makes save() insert.
     */
    private boolean created = false;
    /**
     * Set by the version, hotfix and revision setters, by initStatus and by the status-command
     * methods, but not by setStatus; makes save() update.
     */
    private boolean changed = false;
    /**
     * When true, save(siteId, hostId) also records the site-version relation.
     */
    private boolean isNewOperation = false;

    public VersionInfo() {
    }

    public VersionInfo(ResultSet rs) throws SQLException {
        ResultSetMetaData resultSetMetaData = rs.getMetaData();

        this.id = rs.getLong(FIELD_ID);
        this.version = rs.getString(FIELD_VERSION);
        this.hotfix = rs.getString(FIELD_HOTFIX);
        this.revision = rs.getString(FIELD_REVISION);

        int columns = resultSetMetaData.getColumnCount();

        boolean isVersionOnHost = false;
        boolean mfPresent = false;

        // Column names are checked without regard to case because a row may or may not include the
        // host-status and manual-fix columns; the loop stops as soon as both have been seen.
        for (int x = 1; x <= columns; x++) {

            String column = resultSetMetaData.getColumnName(x);

            if (FIELD_MAX_MF_NO.equalsIgnoreCase(column)) {
                mfPresent = true;
                this.manualFix = rs.getString(FIELD_MAX_MF_NO);
                if (isVersionOnHost) break;
            }

            if (FIELD_STATUS.equalsIgnoreCase(column)) {
                isVersionOnHost = true;
                if (mfPresent) break;
            }
        }

        // Status and last operation are read only for rows that carry host status; otherwise both
        // stay null.
        if ( isVersionOnHost ) {
            String statusStr = rs.getString(FIELD_STATUS);
            this.status = (statusStr==null || statusStr.isEmpty()) ? null : VersionStatus.valueOf(statusStr);

            String lastCmd = rs.getString(FIELD_VERSION_LAST_OPERATION);
            // A null value or the literal text "null" maps to SCAN; any other text must be a
            // ChangeCommand name.
            this.lastOperationName = lastCmd==null || lastCmd.equals("null") ?
                    VersionStatus.ChangeCommand.SCAN:
                    VersionStatus.ChangeCommand.valueOf(lastCmd);
        }
    }

    /**
     * New record: id 0 and status CREATED until save() inserts it and takes the generated id.
     */
    public VersionInfo(String version, String hotfix, String revision) {
        this.id = 0;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.status = VersionStatus.CREATED;
        this.created = true;
    }

    public VersionInfo(long id, String version, String hotfix,
                       String revision) {
        this.id = id;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
    }

    public VersionInfo(long id, String version, String hotfix, String revision,
                       String statusStr, String lastCommandStr) {
        this.id = id;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        // Null or empty status text gives a null status; the command text is converted by its
        // name.
        this.status = statusStr == null || statusStr.isEmpty() ?
                null : VersionStatus.valueOf(statusStr);
        this.lastOperationName = VersionStatus.ChangeCommand.valueOf(lastCommandStr);
    }

    private VersionInfo(long id) {
        this.id = id;
    }

    public static VersionInfo load(long id) {
        return (VersionInfo) db.getById(new VersionInfo(id));
    }

    public static VersionInfo load(long id, Statement s) throws SQLException, ParseException {
        return (VersionInfo) db.getById(new VersionInfo(id), s);
    }

    public static List<VersionInfo> readAll() {
        return db.getAll(VersionInfo.class);
    }

    /**
     * Builds a temporary new-record instance solely as the search key for getByName; this instance
     * is not saved.
     */
    public static VersionInfo loadByName(String cyvivio_version,
                                         String cyvivio_hotfix, String cyvivio_revision) {
        return (VersionInfo) db
                .getByName(new VersionInfo(cyvivio_version, cyvivio_hotfix, cyvivio_revision));
    }

    /**
     * Unlike setStatus, marks the record changed so the next save() writes the status.
     */
    public void initStatus(VersionStatus status) {
        changed = true;
        this.status = status;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Saves the record first, then stores its status for the given host only.
     */
    public void saveStatusOnly(long siteId, long hostId) throws SQLException {
        save();
        db.setVersionStatusForHostOnly(siteId, hostId, this);
    }

    /**
     * save() runs first so that a new record has been inserted and carries its id before the
     * relation and status calls receive it.
     */
    public void save(long siteId, long hostId) throws SQLException {
        this.save();
        if (isNewOperation) db.setSiteVersionRelation(siteId, this);
        db.setVersionStatus(siteId, hostId, this);
    }

    public void delete(long siteId) throws SQLException {
        db.removeSiteVersionRelation(siteId, this);
    }

    /**
     * An insert clears changed, so no update follows in the same call; if insert or update throws,
     * the flags stay set.
     */
    public void save() throws SQLException {
        if (created) {
            insert();
            created = false;
            changed = false;
        }
        if (changed) {
            update();
            created = false;
            changed = false;
        }
    }

    public void saveConsistencyReport(String siteName, String hostName, VersionConsistencyReport report) {
        db.saveVersionConsistencyReport(siteName, hostName, this, report);
    }

    private void insert() throws SQLException {
        this.id = db.insert(this);
    }

    private void update() throws SQLException {
        db.update(this);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String cyvivio_version) {
        this.version = cyvivio_version;
        changed = true;
    }

    @Override
    public String getHotfix() {
        return hotfix;
    }

    @Override
    public void setHotfix(String cyvivio_hotfix) {
        this.hotfix = cyvivio_hotfix;
        changed = true;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    @Override
    public void setRevision(String cyvivio_revision) {
        this.revision = cyvivio_revision;
        changed = true;
    }

    @Override
    public VersionStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(VersionStatus status) {
        this.status = status;
    }

    /**
     * With a null status the command is ignored entirely, lastOperationName included; otherwise
     * the next status comes from the current status's changeState.
     */
    public void setStatusFromVersionStatusChangeCommand(
            VersionStatus.ChangeCommand statusChangeCommand) {
        if (this.status != null) {
            this.changed = true;
            this.lastOperationName = statusChangeCommand;
            this.status = this.status.changeState(statusChangeCommand);
        }
    }

    /**
     * Performs the same steps as setStatusFromVersionStatusChangeCommand.
     */
    public void setStatusByCommand(VersionStatus.ChangeCommand statusChangeCommand) {
        if (this.status != null) {
            this.changed = true;
            this.lastOperationName = statusChangeCommand;
            this.status = this.status.changeState(statusChangeCommand);
        }
    }

    /**
     * Compares only version, hotfix and revision; a null hotfix and the text "null" count as
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VersionInfo vi = (VersionInfo) obj;
        return (version.equals(vi.getVersion())) &&
                ((hotfix == null ? "null" : hotfix)
                        .equals(vi.getHotfix() == null ? "null" : vi.getHotfix()))
                &&
                (revision.equals(vi.getRevision()));
    }

    /**
     * Returns false if any argument is null, so a record with a null hotfix never matches here,
     * unlike in equals(Object).
     */
    public boolean equals(String cyvivio_version, String cyvivio_hotfix,
                          String cyvivio_revision) {

        if (cyvivio_version == null || cyvivio_hotfix == null
                || cyvivio_revision == null)
            return false;

        return (cyvivio_version.equals(this.getVersion())) &&
                (cyvivio_hotfix.equals(this.getHotfix())) &&
                (cyvivio_revision.equals(this.getRevision()));
    }

    /**
     * Hashes a null hotfix as the string "null" to stay consistent with equals, so hotfix null and
     * hotfix "null" give the same hash.
     */
    @Override
    public int hashCode() {

        int result = version != null ? version.hashCode() : 0;

        result = 31 * result + (hotfix != null ? hotfix : "null").hashCode();

        result = 31 * result + (revision != null ? revision.hashCode() : 0);

        return result;
    }

    /**
     * Version 5.1, hotfix 3 and revision 1234 give 5.1.3_1234; with a null or "null" hotfix the
     * result is 5.1_1234.
     */
    @Override
    public String toString() {
        return String.format("%s%s_%s",
                version,
                hotfix != null && !hotfix.equals("null") ? "." + hotfix : "",
                revision);
    }

    public Date getStatusLastModified(String cyvivio_site, String cyvivio_host) {
        return db.getLastModifiedDate(cyvivio_site, cyvivio_host, this);
    }

    /**
     * Passes the three parts as strings rather than this object.
     */
    public void updateLastModifiedDate(String cyvivio_site, String cyvivio_host) throws SQLException {
        db.updateLastModifiedDate(cyvivio_site, cyvivio_host, version, hotfix, revision);
    }

    public void setNewOperation(boolean newOperation) {
        isNewOperation = newOperation;
    }
}
