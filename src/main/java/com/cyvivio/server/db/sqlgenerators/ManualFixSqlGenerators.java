/*
 * Builds SQL for manual fixes in MANUALFIX, each identified by an mf number within a version. The
 * read queries join the fix to its VERSIONINFO row and to its installation files. They return one
 * row per file, with the fix id as mf_id and the file id as if_id, the same shape as the manual
 * fix query in HostSqlGenerators. Child listing throws DisRuntimeException.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.server.db.DisRuntimeException;

public class ManualFixSqlGenerators extends SqlGenerator<ManualFix> {
    @Override public String getInsertSql(DisEntity disEntity) {
        ManualFix manualFix = (ManualFix) disEntity;
        // mf_no and the version id are written unquoted, so both must print as numbers, and the
        // ManualFix must carry its VersionInfo.
        return String.format("INSERT INTO MANUALFIX (mf_no, version_id) VALUES (%s, %s)", manualFix.getMfNo(), manualFix.getVersionInfo().getId());
    }

    @Override public String getUpdateSql(DisEntity disEntity) {
        ManualFix manualFix = (ManualFix) disEntity;
        return String.format("UPDATE MANUALFIX SET mf_no = %s, version_id = %s WHERE id = %s",
                manualFix.getMfNo(), manualFix.getVersionInfo().getId(), manualFix.getId());
    }

    @Override public String getDeleteSql(DisEntity disEntity) {
        ManualFix manualFix = (ManualFix) disEntity;
        return String.format("DELETE FROM MANUALFIX WHERE id = %s", manualFix.getId());
    }

    @Override public String getByIdSql(DisEntity disEntity) {
        ManualFix manualFix = (ManualFix) disEntity;
        // The INNER JOIN drops a fix whose version row is missing. The LEFT JOIN keeps a fix with
        // no files as a single row with if_id null.
        return String.format("" +
                "SELECT mf.id as mf_id, mf.mf_no, mfi.id AS if_id, v.* " +
                "FROM MANUALFIX mf " +
                "INNER JOIN VERSIONINFO v ON mf.version_id = v.id " +
                "LEFT JOIN MFINSTALLATIONFILE mfi ON mf.id = mfi.mf_id " +
                "WHERE mf.id = %s", manualFix.getId());
    }

    @Override public String getByNameSql(DisEntity disEntity) {
        ManualFix manualFix = (ManualFix) disEntity;
        VersionInfo version = manualFix.getVersionInfo();
        // The fix is found by its version's text fields plus mf_no rather than by ids, so the
        // VersionInfo needs version and revision set, not an id.
        return String.format("SELECT " +
                "mf.id AS mf_id, mf.mf_no, mfi.id AS if_id, v.* " +
                "FROM MANUALFIX mf " +
                "INNER JOIN VERSIONINFO v ON mf.version_id = v.id " +
                "LEFT JOIN MFINSTALLATIONFILE mfi ON mf.id = mfi.mf_id " +
                "WHERE v.version = '%s' AND v.hotfix = '%s' AND v.revision = '%s' AND mf.mf_no = %s" ,
                escapeQuotes(version.getVersion()), (version.getHotfix() == null)? "": escapeQuotes(version.getHotfix()), escapeQuotes(version.getRevision()),
                manualFix.getMfNo());
    }

    @Override public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass) {
        throw new DisRuntimeException("NOT IMPLEMENTED");
    }

    private static String escapeQuotes(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }
}
