/*
 * Builds only the INSERT for UserLog rows from a UserLogDetail; every other operation returns
 * null. For each optional value it chooses between a quoted literal and a bare null, so missing
 * values can reach the table as SQL NULL instead of the text 'null'.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.UserLogDetail;

public class UserLogDetailsSqlGenerator extends
        SqlGenerator<UserLogDetail>
{
    @Override
    public String getInsertSql(DisEntity disEntity)
    {
        UserLogDetail userLogDetail = (UserLogDetail) disEntity;
        // Rules per column: the server date is always quoted and formatted with the entity's own
        // date format. A missing agent date, host, version or revision becomes unquoted null,
        // which is SQL NULL. A missing message or hotfix becomes an empty string ''. operation_id,
        // level and target_site are always wrapped in quotes, so a null there is stored as the
        // text 'null'. For example, a null hotfix gives '' and a null version gives NULL.
        return String
                .format("INSERT INTO UserLog (server_logdatetime, agent_logdatetime, operation_id, level, target_site, target_host, message, version, hotfix, revision) VALUES ('%s', %s, '%s', '%s', '%s', %s, %s, %s, %s, %s)",
                        userLogDetail.getDateFormat().format(
                                userLogDetail.getServerDate()),
                        userLogDetail.getAgentDate() == null ? null : "'" + userLogDetail.getDateFormat().format(
                                userLogDetail.getAgentDate()) + "'", escapeQuotes(userLogDetail.getOperationId()),
                        escapeQuotes(userLogDetail.getLevel()), escapeQuotes(userLogDetail.getSite()),
                        userLogDetail.getHost() == null ? null : "'" + escapeQuotes(userLogDetail.getHost()) + "'",
                        userLogDetail.getMessage() == null ? "''" : "'" + userLogDetail.getMessage().replace("'", "''") + "'",
                        userLogDetail.getVersion() == null ? null : "'" + escapeQuotes(userLogDetail.getVersion()) + "'",
                        userLogDetail.getHotfix() == null ? "''" : "'" + escapeQuotes(userLogDetail.getHotfix()) + "'",
                        userLogDetail.getRevision() == null ? null : "'" + escapeQuotes(userLogDetail.getRevision()) + "'");
    }

    /**
     * Doubles single quotes and leaves null as null. The inline replace used for the message does
     * the same job.
     */
    private static String escapeQuotes(Object value)
    {
        return value == null ? null : value.toString().replace("'", "''");
    }

    @Override
    public String getUpdateSql(DisEntity disEntity)
    {
        return null;
    }

    @Override
    public String getDeleteSql(DisEntity disEntity)
    {
        return null;
    }

    @Override
    public String getByIdSql(DisEntity disEntity)
    {
        return null;
    }

    @Override
    public String getByNameSql(DisEntity disEntity)
    {
        return null;
    }

    @Override
    public String getAllChildrenForParent(DisEntity disParentEntity,
            Class<?> childClass)
    {
        return null;
    }

}
