/*
 * Builds SQL for the user table: insert, update, delete, and select by id or by name. The name and
 * ppk values are escaped through escapeQuotes, and the password is escaped inline. A missing ppk
 * is stored as an empty string rather than as 'null'. getAllChildrenForParent throws
 * DisRuntimeException.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.User;
import com.cyvivio.server.db.DisRuntimeException;

public class UserSqlGenerators  extends SqlGenerator< User >
{
    @Override
    public String getInsertSql(DisEntity disEntity)
    {
        User user = (User) disEntity;
        // replace is called directly on getPassword, so a null password throws
        // NullPointerException before any SQL exists. A null ppk becomes '', while a null name
        // becomes the text 'null'.
        return String
                .format("INSERT INTO user (name, password, ppk) VALUES ('%s', '%s', '%s')",
                        escapeQuotes(user.getName()), user.getPassword().replace("'", "''"), user.getPpk() == null ? "" : escapeQuotes(user.getPpk()));
    }

    private static String escapeQuotes(Object value)
    {
        return value == null ? null : value.toString().replace("'", "''");
    }

    @Override
    public String getUpdateSql(DisEntity disEntity)
    {
        User user = (User) disEntity;
        // Uses the same value rules as the insert. The row is matched by an unquoted numeric id.
        return String.format(
                "UPDATE user SET name = '%s', password = '%s', ppk = '%s'  WHERE id = %s",
                escapeQuotes(user.getName()), user.getPassword().replace("'", "''"), user.getPpk() == null ? "" : escapeQuotes(user.getPpk()), user.getId());
    }

    @Override
    public String getDeleteSql(DisEntity disEntity)
    {
        User user = (User) disEntity;
        return String.format("DELETE FROM user WHERE id = %s", user.getId());
    }

    @Override
    public String getByIdSql(DisEntity disEntity)
    {
        User user = (User) disEntity;
        return String.format("SELECT * FROM user WHERE id = %s", user.getId());
    }

    @Override
    public String getByNameSql(DisEntity disEntity)
    {
        User user = (User) disEntity;
        // Requires an exact match on the name after single quotes have been doubled.
        return String.format("SELECT * FROM user WHERE name = '%s'",
                escapeQuotes(user.getName()));
    }

    @Override
    public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass)
    {
        // Throws for every call, whatever the arguments.
        throw new DisRuntimeException("NOT IMPLEMENTED");
    }
}
