/*
 * Stores a manual fix: a fix number tied to a VersionInfo, plus an optional IF_ID.
 * parseSetupFileName matches a setup file name against each prefix with a trunk or a hotfix
 * pattern. It then looks the fix up by version, hotfix, revision and number, and falls back to a
 * new unsaved object. save() only inserts new objects, after first resolving the version to a
 * stored one or saving it; a fix that already exists is never updated here.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManualFix implements DisEntity {
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

    /**
     * Trunk names: prefix, version digit.digit, revision, fix number; e.g. prefix +
     * ".5.2.123_MF_4.msi" gives version 5.2, revision 123, fix 4.
     */
    private static final String TRUNK_NAME_PATTERN = "\\.(\\d\\.\\d)\\.(\\d+)_MF_(\\d+)\\.(msi|zip)";
    /**
     * Hotfix names add a hotfix number before the revision; e.g. prefix + ".5.2.7.123_MF_4.zip"
     * gives hotfix 7, revision 123, fix 4.
     */
    private static final String HOTFIX_NAME_PATTERN = "\\.(\\d\\.\\d)\\.(\\d+)\\.(\\d+)_MF_(\\d+)\\.(msi|zip)";
    private static final String FIELD_ID = "MF_ID";
    private static final String FIELD_MF_NO = "MF_NO";
    private static final String FIELD_IF_ID = "IF_ID";

    private long id;
    private int mfNo;
    /**
     * -1 means no IF_ID; it is replaced only when the column holds a non-empty string.
     */
    private long ifId = -1;
    private VersionInfo versionInfo;
    private boolean created = false;

    public ManualFix() {
    }

    public ManualFix(ResultSet rs) throws SQLException {
        this(rs.getLong(FIELD_ID), rs.getInt(FIELD_MF_NO),
                rs.getString(FIELD_IF_ID),
                new VersionInfo(rs));
    }

    public ManualFix(long id, int mfNo, String ifIdStr, VersionInfo versionInfo) {
        this.id = id;
        this.mfNo = mfNo;
        if (ifIdStr != null && !ifIdStr.isEmpty()) {
            // Long.parseLong throws NumberFormatException for a non-numeric IF_ID string.
            ifId = Long.parseLong(ifIdStr);
        }
        this.versionInfo = versionInfo;
    }

    /**
     * Starts with id 0 and created set, so save() inserts it; the VersionInfo here is newly built
     * and not yet stored.
     */
    public ManualFix(String version, String hotfix, String revision, int mfNo) {
        this.id = 0;
        this.mfNo = mfNo;
        this.versionInfo = new VersionInfo(version, hotfix, revision);
        this.created = true;
    }

    /**
     * Id-only probe for the load methods.
     */
    private ManualFix(long id) {
        this.id = id;
    }

    public static ManualFix load(long id) {
        return db.getById(new ManualFix(id));
    }

    public static ManualFix load(long id, Statement s) throws SQLException, ParseException {
        return db.getById(new ManualFix(id), s);
    }

    /**
     * The created instance serves only as a lookup probe and is not saved here.
     */
    public static ManualFix loadByName(String version, String hotfix, String revision, int mfNo) {
        return db.getByName(new ManualFix(version, hotfix, revision, mfNo));
    }

    public void save() throws SQLException {
        if (created) {
            // A version id of 0 means the version is not stored yet. A stored version with the
            // same name is reused if the manager finds one; otherwise this one is saved.
            if (versionInfo.getId() == 0) {
                VersionInfo loaded = db.getByName(versionInfo);
                if (loaded == null) {
                    versionInfo.save();
                } else {
                    versionInfo = loaded;
                }
            }
            // Objects that are not new skip this block, so save() never updates an existing fix.
            id = db.insert(this);
            created = false;
        }
    }

    public long getIfId() {
        return ifId;
    }

    public static ManualFix parseSetupFileName(File setupFile, List<String> prefixes) throws ParseException {
        String name = setupFile.getName();
        // Prefixes are tried in order, the trunk pattern before the hotfix pattern, and the first
        // full match wins. Each prefix is used as regex text, so any metacharacters in it act as
        // pattern syntax.
        for (String prefix : prefixes) {
            Matcher matcher;
            String version;
            String revision;
            // For trunk names hotfix stays an empty string and is passed on that way.
            String hotfix = "";
            int mfNo;
            if ((matcher = Pattern.compile(prefix + TRUNK_NAME_PATTERN, Pattern.CASE_INSENSITIVE).
                    matcher(name)).matches()) {
                version = matcher.group(1);
                revision = matcher.group(2);
                // parseInt throws NumberFormatException if the fix number does not fit in an int.
                mfNo = Integer.parseInt(matcher.group(3));
            } else if ((matcher = Pattern.compile(prefix + HOTFIX_NAME_PATTERN, Pattern.CASE_INSENSITIVE).
                    matcher(name)).matches()) {
                version = matcher.group(1);
                hotfix = matcher.group(2);
                revision = matcher.group(3);
                mfNo = Integer.parseInt(matcher.group(4));
            } else {
                continue;
            }
            ManualFix result = loadByName(version, hotfix, revision, mfNo);
            if (result == null) {
                result = new ManualFix(version, hotfix, revision, mfNo);
            }
            return result;
        }
        // Reached only when no prefix matches; an empty prefix list comes straight here.
        throw new ParseException("cant parse name: " + name, 0);
    }

    @Override
    public long getId() {
        return id;
    }

    public int getMfNo() {
        return mfNo;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * Only the fix number and the version are compared, and hashCode uses the same two fields, so
     * equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ManualFix)) return false;
        ManualFix manualFix = (ManualFix) o;
        return mfNo == manualFix.mfNo &&
                versionInfo.equals(manualFix.versionInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mfNo, versionInfo);
    }
}
