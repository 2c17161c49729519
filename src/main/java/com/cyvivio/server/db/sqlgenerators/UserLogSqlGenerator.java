/*
 * Generates SQL for UserLog rows. The insert always sets IS_START to true, the update rewrites
 * every column of the row with a given id, the delete works by id, and getAll lists the rows
 * flagged IS_START in id order. Lookup by id, by name, or of children throws DisRuntimeException
 * for any input, so callers cannot use this generator for lookups.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.UserLog;
import com.cyvivio.server.db.DisRuntimeException;

/**
 * <code>UserLogSqlGenerator</code> : responsible for creating SQL code for
 * UserLog entry
 *
 */
public class UserLogSqlGenerator extends SqlGenerator< UserLog >
{
    /**
     * This single message is shared by all three throwing lookups.
     */
    private static final String NOT_IMPLEMENTED_MSG = "NOT IMPLEMENTED";

    /**
     * Only rows with IS_START = true are listed. getInsertSql below always sets that flag, but the
     * insert in UserLogDetailsSqlGenerator does not set IS_START, so whether its rows appear here
     * depends on the column's stored value.
     */
    private static final String GET_ALL_SQL = "select id, MESSAGE, LEVEL, server_logdatetime, OPERATION_ID, "
            + "TARGET_SITE, TARGET_HOST, TAG, USER_NAME, SOURCE_IP, VERSION, HOTFIX, REVISION from UserLog "
            + "where IS_START = true order by id";

    @Override
    public String getInsertSql(DisEntity disEntity)
    {
        UserLog userLog = (UserLog) disEntity;
        // The nine text columns are always quoted, so a null among them is stored as the text
        // 'null'. IS_START is the unquoted literal true. Version, hotfix and revision become SQL
        // NULL when they are missing. The date format comes from the static UserLog.getDateFormat.
        return String
                .format("INSERT INTO UserLog (LEVEL, MESSAGE, SERVER_LOGDATETIME, "
                        + "OPERATION_ID, TARGET_SITE, TARGET_HOST, TAG, USER_NAME, SOURCE_IP, "
                        + "IS_START, VERSION, HOTFIX, REVISION) VALUES ('%s', '%s', '%s', '%s', "
                        + "'%s', '%s', '%s', '%s', '%s', %s, %s, %s, %s)",
                        escapeQuotes(userLog.getLogLevel()), escapeQuotes(userLog.getMessage()),
                        UserLog.getDateFormat().format(userLog.getServerDate()),
                        escapeQuotes(userLog.getOperationID()), escapeQuotes(userLog.getTargetSite()),
                        escapeQuotes(userLog.getTargetHost()), escapeQuotes(userLog.getTag()),
                        escapeQuotes(userLog.getUserName()), escapeQuotes(userLog.getSourceIp()), true,
                        userLog.getVersion() == null ? null : "'" + escapeQuotes(userLog.getVersion()) + "'" ,
                        userLog.getHotfix() == null ? null : "'" + escapeQuotes(userLog.getHotfix()) + "'",
                        userLog.getRevision() == null ? null : "'" + escapeQuotes(userLog.getRevision()) + "'");
    }

    /**
     * Doubles single quotes, so it's becomes it''s. A null value stays null.
     */
    private static String escapeQuotes(Object value)
    {
        return value == null ? null : value.toString().replace("'", "''");
    }

    @Override
    public String getUpdateSql(DisEntity disEntity)
    {
        UserLog userLog = (UserLog) disEntity;
        // Applies the same per-column rules as the insert. IS_START is not in the SET list, so an
        // update keeps the row's existing flag.
        return String
                .format(
                        "UPDATE UserLog SET message = '%s', LEVEL = '%s', "
                                + "server_logdatetime = '%s', OPERATION_ID = '%s', "
                                + "TARGET_SITE = '%s', TARGET_HOST = '%s', TAG = '%s', "
                                + "USER_NAME = '%s', SOURCE_IP = '%s', VERSION = %s, HOTFIX = %s, REVISION = %s "
                                + "WHERE id = %s", escapeQuotes(userLog.getMessage()),
                        escapeQuotes(userLog.getLogLevel()), UserLog.getDateFormat().format(
                                userLog.getServerDate()),
                        escapeQuotes(userLog.getOperationID()), escapeQuotes(userLog.getTargetSite()),
                        escapeQuotes(userLog.getTargetHost()), escapeQuotes(userLog.getTag()),
                        escapeQuotes(userLog.getUserName()), escapeQuotes(userLog.getSourceIp()),
                        userLog.getVersion() == null ? null : "'" + escapeQuotes(userLog.getVersion()) + "'",
                        userLog.getHotfix() == null ? null : "'" + escapeQuotes(userLog.getHotfix()) + "'",
                        userLog.getRevision() == null ? null : "'" + escapeQuotes(userLog.getRevision()) + "'",
                        userLog.getId());
    }

    @Override
    public String getDeleteSql(DisEntity disEntity)
    {
        UserLog userLog = (UserLog) disEntity;
        return String.format("delete UserLog  WHERE id = %s", userLog.getId());
    }

    @Override
    public String getByIdSql(DisEntity disEntity)
    {
        // Throws for every input, without looking at the entity.
        throw new DisRuntimeException(NOT_IMPLEMENTED_MSG);
    }

    @Override
    public String getByNameSql(DisEntity disEntity)
    {
        throw new DisRuntimeException(NOT_IMPLEMENTED_MSG);
    }

    @Override
    public String getAllChildrenForParent(DisEntity disParentEntity,
            Class<?> childClass)
    {
        throw new DisRuntimeException(NOT_IMPLEMENTED_MSG);
    }

    /**
     * @return SQL code for getting all UserLog
     */
    public String getAll()
    {
        // Takes no parameters and returns the same constant query each time.
        return GET_ALL_SQL;
    }

}
