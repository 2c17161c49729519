/*
 * Produces UPDATE statements for TRANSFER_SESSIONS_MAPPING rows, each matched by both site id and
 * row id. The other SqlGenerator operations return null. getUpdateSql writes new_params and
 * is_mapped together, while updateIgnoreMapping changes only the ignore column.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.TransferSession;

public class TransferSessionSqlGenerator extends SqlGenerator<TransferSession> {
    @Override
    public String getInsertSql(DisEntity disEntity)
    {
        return null;
    }

    @Override
    public String getUpdateSql(DisEntity disEntity) {
        TransferSession transferSession = (TransferSession) disEntity;
        // replace is called directly on getNewParams, so a null value throws NullPointerException
        // before any SQL is built. The boolean is_mapped is written unquoted, as true or false.
        return String.format("UPDATE TRANSFER_SESSIONS_MAPPING SET " +
                "new_params = '%s', is_mapped = %s WHERE site_id = %s AND id = %s",
                transferSession.getNewParams().replace("'", "''"),
                transferSession.isMapped(),
                transferSession.getSiteId(),
                transferSession.getId());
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
    public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass)
    {
        return null;
    }

    public String updateIgnoreMapping(DisEntity disEntity) {
        TransferSession transferSession = (TransferSession) disEntity;
        // The ignore value is written unquoted. If it is null, %s prints null, which the SQL reads
        // as NULL.
        return String.format("UPDATE TRANSFER_SESSIONS_MAPPING SET " +
                "ignore = %s WHERE site_id = %s AND id = %s",
                transferSession.getIgnore(),
                transferSession.getSiteId(),
                transferSession.getId());
    }
}
