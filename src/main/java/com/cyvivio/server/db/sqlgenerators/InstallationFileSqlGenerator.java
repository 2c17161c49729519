/*
 * Builds SQL for installation file records in INSTALLATIONFILE, each a path tied to a version id.
 * Paths are uppercased on insert, update and getByPath, so lookups match regardless of the case
 * the caller used, as long as rows are written through this class. Lookup by name throws
 * DisRuntimeException. The child query lists the manual fix files that belong to the same version.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.InstallationFile;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.server.db.DisRuntimeException;

public class InstallationFileSqlGenerator extends SqlGenerator<InstallationFile> {
    @Override
    public String getInsertSql(DisEntity disEntity) {
        InstallationFile iFile = (InstallationFile) disEntity;
        // The path and the linked VersionInfo must be non-null. For example, C:\setup.exe with
        // version id 7 is stored as C:\SETUP.EXE, 7.
        return String.format("INSERT INTO INSTALLATIONFILE (PATH, VERSION_ID) VALUES ('%s', %s)", escapeQuotes(iFile.getFullPath().toUpperCase()), iFile.getVersionInfo().getId());
    }

    @Override
    public String getUpdateSql(DisEntity disEntity) {
        InstallationFile iFile = (InstallationFile) disEntity;
        return String.format("UPDATE INSTALLATIONFILE SET PATH = '%s', VERSION_ID = %s WHERE ID = %s", escapeQuotes(iFile.getFullPath().toUpperCase()), iFile.getVersionInfo().getId(), iFile.getId());
    }

    @Override
    public String getDeleteSql(DisEntity disEntity) {
        InstallationFile iFile = (InstallationFile) disEntity;
        return String.format("DELETE FROM INSTALLATIONFILE WHERE ID = %s", iFile.getId());
    }

    @Override
    public String getByIdSql(DisEntity disEntity) {
        InstallationFile iFile = (InstallationFile) disEntity;
        return String.format("SELECT ID, PATH, VERSION_ID FROM INSTALLATIONFILE WHERE ID = %s", iFile.getId());
    }

    @Override
    public String getByNameSql(DisEntity disEntity) {
        throw new DisRuntimeException("NOT IMPLEMENTED");
    }

    @Override
    public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass) {
        InstallationFile iFile = (InstallationFile) disParentEntity;
        // Handles MfInstallationFile or its supertypes and returns null for any other class. The
        // link runs through the version, so every manual fix file whose fix has this file's
        // VERSION_ID is listed, not only files tied to this file.
        if (childClass.isAssignableFrom(MfInstallationFile.class)) {
            return String.format("SELECT mfi.ID, mfi.PATH, mfi.MF_ID "
                    + "FROM MFINSTALLATIONFILE mfi "
                    + "INNER JOIN MANUALFIX mf ON mfi.MF_ID = mf.ID "
                    + "INNER JOIN INSTALLATIONFILE i ON mf.VERSION_ID = i.VERSION_ID "
                    + "WHERE i.ID=%s", iFile.getId());
        } else {
            return null;
        }
    }

    /**
     * @param file installation file path
     * @return the query to get {@link InstallationFile} by path
     */
    public String getByPath(String file) {
        // Uppercasing here mirrors insert and update; without it, a mixed-case search would miss
        // the rows stored in uppercase.
        return String.format("SELECT ID, PATH, VERSION_ID FROM INSTALLATIONFILE WHERE PATH = '%s'", escapeQuotes(file.toUpperCase()));
    }

    /**
     * @return query to get all {@link InstallationFile}
     */
    public String getAll() {
        // The table name is passed in as a format argument. The result is a fixed query over all
        // rows, with the same columns as getByIdSql.
        return String.format("SELECT ID, PATH, VERSION_ID FROM %s", "INSTALLATIONFILE");
    }

    private static String escapeQuotes(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }
}
