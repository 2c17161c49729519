/*
 * Base class for the per-entity SQL generators. It declares the statements each generator must
 * render as plain strings and provides helpers for quoting values and building SET-clause pieces.
 * The constructor records the entity class from the concrete subclass's type argument.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;

import java.lang.reflect.ParameterizedType;

import org.apache.commons.lang3.time.FastDateFormat;

public abstract class SqlGenerator<T extends DisEntity> {

    private Class<T> entityType;

    /**
     * Used by generators to transform date.
     */
    FastDateFormat dateFormatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * This works only when the runtime class directly extends SqlGenerator with a concrete type,
     * as SiteSqlGenerators does with Site. Otherwise, the cast of getGenericSuperclass() to
     * ParameterizedType fails.
     */
    public SqlGenerator() {
        entityType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    public abstract String getInsertSql(DisEntity disEntity);
    public abstract String getUpdateSql(DisEntity disEntity);
    public abstract String getDeleteSql(DisEntity disEntity);
    public abstract String getByIdSql(DisEntity disEntity);
    public abstract String getByNameSql(DisEntity disEntity);
    public abstract String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass);

    static String getNullable(Object s) {
        return s == null ? "" : s.toString();
    }

    /**
     * Doubles embedded quotes, so O'Brien becomes 'O''Brien'. Null gives the unquoted keyword
     * NULL.
     */
    public static String quotedStringOrNull(String s) {
        return s == null ? "NULL" : String.format("'%s'", s.replace("'", "''"));
    }

    static String updateStringIgnoreNull(String fieldName, Object value) {
        return updateStringIgnoreNull(fieldName, value, false, false);
    }

    static String updateStringIgnoreNull(String fieldName, Object value, boolean first) {
        return updateStringIgnoreNull(fieldName, value, first, false);
    }

    /**
     * Null values produce an empty string, so the field is left out. With first=false the piece
     * gets a comma prefix: ("PORT", 1433) gives ", PORT=1433". Strings are quoted with their
     * quotes doubled, and with ignoreEmptyString an empty string is also left out.
     */
    static String updateStringIgnoreNull(String fieldName, Object value, boolean first, boolean ignoreEmptyString) {
        if (value == null) {
            return "";
        }
        String comma = first ? "" : ", ";
        if (value instanceof String) {
            String stringValue = (String) value;
            return (ignoreEmptyString && stringValue.isEmpty()) ? "" : String.format("%s%s='%s'", comma, fieldName, stringValue.replace("'", "''"));
        }
        return String.format("%s%s=%s", comma, fieldName, value);
    }

    Class<T> getEntityType() {
        return entityType;
    }
}
