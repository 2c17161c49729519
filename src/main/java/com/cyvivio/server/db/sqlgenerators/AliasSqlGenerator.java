/*
 * Builds SQL text for reading the aliases of a site. The insert, update, delete and child-listing
 * methods return null, so only the two read queries produce SQL. Both reads join each alias to its
 * host mapping and to the host row, so every result row carries HOST_ID and HOST_NAME next to the
 * alias columns.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.DisEntity;

public class AliasSqlGenerator extends SqlGenerator<Alias> {

    @Override public String getInsertSql(DisEntity disEntity) {
        return null;
    }

    @Override public String getUpdateSql(DisEntity disEntity) {
        return null;
    }

    @Override public String getDeleteSql(DisEntity disEntity) {
        return null;
    }

    @Override public String getByIdSql(DisEntity disEntity) {
        Alias alias = (Alias) disEntity;
        // The left joins keep an alias that has no host mapping, with HOST_ID and HOST_NAME null.
        // An alias mapped to several hosts yields one row per host. %d needs getSiteId and
        // getAliasId to return integer types.
        return String.format("SELECT a.*, am.HOST_ID, h.NAME as HOST_NAME " +
                "FROM ALIAS AS a " +
                "LEFT JOIN ALIAS_TO_HOST_MAPPING AS am ON a.SITE_ID = am.SITE_ID AND a.ALIAS_ID = am.ALIAS_ID " +
                "LEFT JOIN HOST AS h ON am.HOST_ID = h.ID " +
                "WHERE a.SITE_ID=%d AND a.ALIAS_ID=%d",
                alias.getSiteId(), alias.getAliasId());
    }

    @Override public String getByNameSql(DisEntity disEntity) {
        Alias alias = (Alias) disEntity;
        // ALIAS_NAME is matched exactly against the quote-doubled name, within the given site
        // only.
        return String.format("SELECT a.*, am.HOST_ID, h.NAME as HOST_NAME " +
                "FROM ALIAS AS a " +
                "LEFT JOIN ALIAS_TO_HOST_MAPPING AS am ON a.SITE_ID = am.SITE_ID AND a.ALIAS_ID = am.ALIAS_ID " +
                "LEFT JOIN HOST AS h ON am.HOST_ID = h.ID " +
                "WHERE a.SITE_ID=%d AND ALIAS_NAME='%s'",
                alias.getSiteId(), escapeQuotes(alias.getName()));
    }

    /**
     * Doubles each single quote so the value stays inside a '...' literal; for example O'Neil
     * becomes O''Neil. Null stays null, and String.format then prints the word null.
     */
    private static String escapeQuotes(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }

    @Override public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass) {
        return null;
    }
}
