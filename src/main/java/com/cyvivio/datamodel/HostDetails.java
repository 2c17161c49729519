/*
 * Holds a snapshot of one host's status row. The constructor copies each column of the current
 * result-set row into public fields. Each status string is paired with the date it last changed,
 * alongside the OS name, the disk size and the free space.
 */
package com.cyvivio.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class HostDetails {
    /**
     * Column labels are looked up by name, so renaming a column in the query means changing the
     * matching constant.
     */
    private static final String FIELD_HOST_ID = "HOST_ID";
    private static final String FIELD_SITE_ID = "SITE_ID";
    private static final String FIELD_CREDENTIAL_STATUS = "CREDENTIAL_STATUS";
    private static final String FIELD_CREDENTIAL_STATUS_LAST_MODIFIED = "CREDENTIAL_STATUS_LAST_MODIFIED";
    private static final String FIELD_DALETSERVICE_STATUS = "DALETSERVICE_STATUS";
    private static final String FIELD_DALETSERVICE_STATUS_LAST_MODIFIED = "DALETSERVICE_STATUS_LAST_MODIFIED";
    private static final String FIELD_NAMESERVICE_STATUS = "NAMESERVICE_STATUS";
    private static final String FIELD_NAMESERVICE_STATUS_LAST_MODIFIED = "NAMESERVICE_STATUS_LAST_MODIFIED";
    private static final String FIELD_OS = "OS";
    private static final String FIELD_OS_STATUS = "OS_STATUS";
    private static final String FIELD_OS_STATUS_LAST_MODIFIED = "OS_STATUS_LAST_MODIFIED";
    private static final String FIELD_DISK_SIZE = "DISK_SIZE";
    private static final String FIELD_FREE_SPACE = "FREE_SPACE";
    private static final String FIELD_DISK_STATUS = "DISK_STATUS";
    private static final String FIELD_DISK_STATUS_LAST_MODIFIED = "DISK_STATUS_LAST_MODIFIED";

    /**
     * Fields are public and mutable, and nothing revalidates them after construction.
     */
    public long hostId;
    public long siteId;
    public String credentialStatus;
    public Date credentialStatusLastModified;
    public String daletserviceStatus;
    public Date daletserviceStatusLastModified;
    public String nameserviceStatus;
    public Date nameserviceStatusLastModified;
    public String os;
    public String osStatus;
    public Date osStatusLastModified;
    public long diskSize;
    public long freeSpace;
    public String diskStatus;
    public Date diskStatusLastModified;

    /**
     * Reads whatever row the caller's cursor is on, so the caller must position it first (for
     * example with next()); this constructor never moves the cursor.
     */
    public HostDetails(ResultSet rs) throws SQLException {
        // getLong returns 0 for SQL NULL, so a missing host or site id reads as 0 instead of
        // failing.
        hostId = rs.getLong(FIELD_HOST_ID);
        siteId = rs.getLong(FIELD_SITE_ID);
        credentialStatus = rs.getString(FIELD_CREDENTIAL_STATUS);
        // getDate yields a java.sql.Date, so only the date part is kept; a NULL column stays null.
        credentialStatusLastModified = rs.getDate(FIELD_CREDENTIAL_STATUS_LAST_MODIFIED);
        daletserviceStatus = rs.getString(FIELD_DALETSERVICE_STATUS);
        daletserviceStatusLastModified = rs.getDate(FIELD_DALETSERVICE_STATUS_LAST_MODIFIED);
        nameserviceStatus = rs.getString(FIELD_NAMESERVICE_STATUS);
        nameserviceStatusLastModified = rs.getDate(FIELD_NAMESERVICE_STATUS_LAST_MODIFIED);
        os = rs.getString(FIELD_OS);
        osStatus = rs.getString(FIELD_OS_STATUS);
        osStatusLastModified = rs.getDate(FIELD_OS_STATUS_LAST_MODIFIED);
        // Disk size and free space are also 0 when NULL, and no unit or relation between them is
        // checked here.
        diskSize = rs.getLong(FIELD_DISK_SIZE);
        freeSpace = rs.getLong(FIELD_FREE_SPACE);
        diskStatus = rs.getString(FIELD_DISK_STATUS);
        diskStatusLastModified = rs.getDate(FIELD_DISK_STATUS_LAST_MODIFIED);
    }
}
