/*
 * Builds SQL for manual fix installation files in MFINSTALLATIONFILE, each a path tied to a manual
 * fix id. It mirrors InstallationFileSqlGenerator, with MF_ID in place of VERSION_ID. Paths are
 * uppercased whenever they are written or searched, so getByPath finds rows regardless of input
 * case. Lookup by name and child listing throw DisRuntimeException.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.server.db.DisRuntimeException;

public class MfInstallationFileSqlGenerator extends SqlGenerator<MfInstallationFile> {

    @Override public String getInsertSql(DisEntity disEntity) {
        MfInstallationFile mfiFile = (MfInstallationFile) disEntity;
        // The owning ManualFix must be set, since its id goes into MF_ID. The path must be
        // non-null before it is uppercased.
        return String.format("INSERT INTO MFINSTALLATIONFILE (PATH, MF_ID) VALUES ('%s', %s)",
                escapeQuotes(mfiFile.getFullPath().toUpperCase()), mfiFile.getManualFix().getId());
    }

    @Override public String getUpdateSql(DisEntity disEntity) {
        MfInstallationFile mfiFile = (MfInstallationFile) disEntity;
        // Both the path and the owning fix can change, matched by ID, with the same non-null
        // requirements as the insert.
        return String.format("UPDATE MFINSTALLATIONFILE SET PATH = '%s', MF_ID = %s WHERE ID = %s",
                escapeQuotes(mfiFile.getFullPath().toUpperCase()), mfiFile.getManualFix().getId(), mfiFile.getId());
    }

    @Override public String getDeleteSql(DisEntity disEntity) {
        MfInstallationFile mfiFile = (MfInstallationFile) disEntity;
        return String.format("DELETE FROM MFINSTALLATIONFILE WHERE ID = %s", mfiFile.getId());
    }

    @Override public String getByIdSql(DisEntity disEntity) {
        MfInstallationFile mfiFile = (MfInstallationFile) disEntity;
        return String.format("SELECT ID, PATH, MF_ID FROM MFINSTALLATIONFILE WHERE ID = %s", mfiFile.getId());
    }

    @Override public String getByNameSql(DisEntity disEntity) {
        throw new DisRuntimeException("NOT IMPLEMENTED");
    }

    @Override public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass) {
        throw new DisRuntimeException("NOT IMPLEMENTED");
    }

    /**
     * @param file installation file path
     * @return the query to get {@link MfInstallationFile} by path
     */
    public String getByPath(String file) {
        // The filter is on PATH alone, so a path stored for several fixes returns one row per
        // stored file.
        return String.format("SELECT ID, PATH, MF_ID FROM MFINSTALLATIONFILE WHERE PATH = '%s'", escapeQuotes(file.toUpperCase()));
    }

    /**
     * @return query to get all {@link MfInstallationFile}
     */
    public String getAll() {
        // Returns every row with the same three columns as getByIdSql, so all results can be read
        // the same way.
        return String.format("SELECT ID, PATH, MF_ID FROM %s", "MFINSTALLATIONFILE");
    }

    private static String escapeQuotes(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }
}
