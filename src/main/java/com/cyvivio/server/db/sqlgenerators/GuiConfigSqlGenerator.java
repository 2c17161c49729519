/*
 * Builds SQL that saves, removes and loads named GUI configuration records in GUICONFIG, each with
 * a NAME and a CONFIG value. Update, delete and id lookup go by ID, and lookup by name matches
 * NAME exactly. Child listing throws DisRuntimeException.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.GuiConfig;
import com.cyvivio.server.db.DisRuntimeException;

public class GuiConfigSqlGenerator extends SqlGenerator<GuiConfig> {
    @Override public String getInsertSql(DisEntity disEntity) {
        GuiConfig config = (GuiConfig) disEntity;
        // The CONFIG slot has no quotes in the template. Its whole SQL value comes from the
        // inherited quotedStringOrNull, while NAME is quoted by the template itself.
        return String.format("INSERT INTO GUICONFIG (NAME, CONFIG) VALUES ('%s', %s)",
                escapeQuotes(config.getName()), quotedStringOrNull(config.getConfig()));
    }

    @Override public String getUpdateSql(DisEntity disEntity) {
        GuiConfig config = (GuiConfig) disEntity;
        // NAME is set together with CONFIG, matched by ID, so this update also renames a
        // configuration.
        return String.format("UPDATE GUICONFIG SET NAME='%s', CONFIG=%s WHERE ID=%s",
                escapeQuotes(config.getName()), quotedStringOrNull(config.getConfig()), config.getId());
    }

    @Override public String getDeleteSql(DisEntity disEntity) {
        GuiConfig config = (GuiConfig) disEntity;
        return String.format("DELETE FROM GUICONFIG WHERE ID = %s", config.getId());
    }

    @Override public String getByIdSql(DisEntity disEntity) {
        GuiConfig config = (GuiConfig) disEntity;
        return String.format("SELECT * FROM GUICONFIG WHERE ID = '%s'", config.getId());
    }

    @Override public String getByNameSql(DisEntity disEntity) {
        GuiConfig config = (GuiConfig) disEntity;
        // The lookup compares NAME with the quote-doubled name as an exact literal.
        return String.format("SELECT * FROM GUICONFIG WHERE NAME = '%s'", escapeQuotes(config.getName()));
    }

    @Override public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass) {
        throw new DisRuntimeException("NOT IMPLEMENTED");
    }

    private static String escapeQuotes(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }
}
