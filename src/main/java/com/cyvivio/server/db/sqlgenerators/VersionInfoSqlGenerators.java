/*
 * Builds SQL for rows of the VERSIONINFO table from VersionInfo entities, addressed by id or found
 * by version, hotfix and revision. Insert and update pass hotfix through the base class's
 * getNullable before escaping it and placing it in quotes. The name lookup handles a null hotfix
 * itself, replacing it with an empty string.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.server.db.DisRuntimeException;

public class VersionInfoSqlGenerators extends SqlGenerator<VersionInfo>{

    @Override
    public String getInsertSql(DisEntity disEntity)
    {
        VersionInfo versionInfo = (VersionInfo) disEntity;

        // Version and revision are escaped and quoted directly, so a null in either is stored as
        // the text 'null'.
        return String.format("INSERT INTO VERSIONINFO (version, hotfix, revision) VALUES ('%s', '%s', '%s')",
                escapeQuotes(versionInfo.getVersion()), escapeQuotes(getNullable(versionInfo.getHotfix())), escapeQuotes(versionInfo.getRevision()));
    }

    private static String escapeQuotes(Object value)
    {
        return value == null ? null : value.toString().replace("'", "''");
    }

    @Override
    public String getUpdateSql(DisEntity disEntity)
    {
        VersionInfo version = (VersionInfo) disEntity;

        // Applies the same value rules as the insert and matches the row by its unquoted id.
        return String.format("UPDATE VERSIONINFO SET version = '%s', hotfix = '%s', revision = '%s' WHERE id = %s",
                escapeQuotes(version.getVersion()), escapeQuotes(getNullable(version.getHotfix())), escapeQuotes(version.getRevision()), version.getId());
    }

    @Override
    public String getDeleteSql(DisEntity disEntity)
    {

        VersionInfo versionInfo = (VersionInfo) disEntity;

        // Removes exactly the row whose id is given.
        return String.format("DELETE FROM VERSIONINFO WHERE id = %s", versionInfo.getId());
    }

    @Override
    public String getByIdSql(DisEntity disEntity)
    {
        VersionInfo versionInfo = (VersionInfo) disEntity;

        // Returns at most one row, selected by the numeric id.
        return String.format("SELECT * FROM VERSIONINFO WHERE id = %s", versionInfo.getId());
    }

    @Override
    public String getByNameSql(DisEntity disEntity)
    {
        VersionInfo version = (VersionInfo) disEntity;

        // A null hotfix becomes '', so the query matches a row whose stored hotfix is an empty
        // string.
        return String.format("SELECT * FROM VERSIONINFO WHERE version = '%s' AND hotfix = '%s' AND revision = '%s'",
                escapeQuotes(version.getVersion()), version.getHotfix() == null ? "" : escapeQuotes(version.getHotfix()) , escapeQuotes(version.getRevision()));
    }

    @Override
    public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass)
    {
        // Throws DisRuntimeException for every call.
        throw new DisRuntimeException("NOT IMPLEMENTED");
    }

}
