/*
 * Generates SQL for rows of the version table built from VersionInRepository entities. Rows are
 * addressed by id, or found by the combination of version, hotfix and revision. All three values
 * are escaped and quoted in every statement, so a null value is written as the text 'null' both
 * when inserting and when searching. As a result, an entity with a null field still finds the row
 * it inserted.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.VersionInRepository;
import com.cyvivio.server.db.DisRuntimeException;

public class VersionInRepositoryGenerator extends SqlGenerator<VersionInRepository>  {

    @Override
    public String getInsertSql(DisEntity disEntity) {
        VersionInRepository version = (VersionInRepository) disEntity;

        // For example, version 2.1, hotfix 3 and revision 7 give VALUES ('2.1', '3', '7').
        return String.format("INSERT INTO versioninfo (version, hotfix, revision) VALUES ('%s', '%s', '%s')",
                                escapeQuotes(version.getVersion()), escapeQuotes(version.getHotfix()), escapeQuotes(version.getRevision())
                            );
    }

    private static String escapeQuotes(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }

    @Override
    public String getUpdateSql(DisEntity disEntity) {
        VersionInRepository version = (VersionInRepository) disEntity;

        // The three values are quoted and escaped as in the insert, and the row is chosen by its
        // unquoted id.
        return String.format("UPDATE versioninfo SET version = '%s', hotfix = '%s', revision = '%s' WHERE id = %s",
                                escapeQuotes(version.getVersion()), escapeQuotes(version.getHotfix()), escapeQuotes(version.getRevision()), version.getId());
    }

    @Override
    public String getDeleteSql(DisEntity disEntity) {
        VersionInRepository version = (VersionInRepository) disEntity;

        return String.format("DELETE FROM VERSIONINFO WHERE id = %s", version.getId());
    }

    @Override
    public String getByIdSql(DisEntity disEntity) {
        VersionInRepository version = (VersionInRepository) disEntity;

        return String.format("SELECT * FROM VERSIONINFO WHERE id = %s", version.getId());
    }

    @Override
    public String getByNameSql(DisEntity disEntity) {
        VersionInRepository version = (VersionInRepository) disEntity;

        // A row matches only when all three columns are equal to the given values. A null field is
        // compared with the stored text 'null'.
        return String.format("SELECT * FROM VERSIONINFO WHERE version = '%s' AND hotfix = '%s' AND revision = '%s'",
                                escapeQuotes(version.getVersion()), escapeQuotes(version.getHotfix()), escapeQuotes(version.getRevision())
                            );
    }

    @Override
    public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass) {
        // Throws DisRuntimeException for every call.
        throw new DisRuntimeException("NOT IMPLEMENTED");
    }
}
