/*
 * Builds SQL that stores and reads domain controller records (address, user name, password) in
 * DOMAINCONTROLLER. Insert is an upsert keyed on ADDRESS, while update, delete and lookup go by
 * ID. Lookup by name and child listing throw DisRuntimeException. getAllControllers lists every
 * row with the password column blanked.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.DomainController;
import com.cyvivio.server.db.DisRuntimeException;

public class DomainControllerSqlGenerator extends SqlGenerator<DomainController> {
    @Override
    public String getInsertSql(DisEntity disEntity) {
        DomainController controller = (DomainController) disEntity;
        // MERGE with KEY(ADDRESS) replaces the row whose ADDRESS matches instead of adding a
        // second one, so saving the same address twice overwrites the user name and password. The
        // password is escaped inline rather than through escapeQuotes, so a null password throws
        // NullPointerException here.
        return String.format("MERGE INTO DOMAINCONTROLLER (ADDRESS, USERNAME, PASSWORD) KEY(ADDRESS)VALUES ('%s', '%s', '%s')", escapeQuotes(controller.getAddress()),
                escapeQuotes(controller.getUserName()),
                controller.getPassword().replace("'", "''"));
    }

    @Override
    public String getUpdateSql(DisEntity disEntity) {
        DomainController controller = (DomainController) disEntity;
        // The password must be non-null for the same reason as in the insert. The id is written
        // unquoted after WHERE ID=.
        return String.format("UPDATE DOMAINCONTROLLER SET ADDRESS='%s', USERNAME='%s', PASSWORD='%s' WHERE ID=%s", escapeQuotes(controller.getAddress()),
                escapeQuotes(controller.getUserName()),
                controller.getPassword().replace("'", "''"),
                controller.getId());
    }

    @Override
    public String getDeleteSql(DisEntity disEntity) {
        DomainController controller = (DomainController) disEntity;
        return String.format("DELETE FROM DOMAINCONTROLLER WHERE ID = %s", controller.getId());
    }

    @Override
    public String getByIdSql(DisEntity disEntity) {
        DomainController controller = (DomainController) disEntity;
        // Unlike delete, this puts the id in quotes, which leaves the comparison of ID with a
        // string literal to the database.
        return String.format("SELECT  ID, ADDRESS, USERNAME, PASSWORD FROM DOMAINCONTROLLER WHERE ID = '%s'", controller.getId());
    }

    @Override
    public String getByNameSql(DisEntity disEntity) {
        throw new DisRuntimeException("NOT IMPLEMENTED");
    }

    @Override
    public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass) {
        throw new DisRuntimeException("NOT IMPLEMENTED");
    }

    /**
     * @return query string for retrieve all {@link DomainController} ignored password string
     */
    public String getAllControllers() {
        // Selecting '' AS PASSWORD keeps the same four columns as getByIdSql, so rows can be read
        // the same way while no stored password is returned.
        return "SELECT ID, ADDRESS, USERNAME, '' AS PASSWORD FROM DOMAINCONTROLLER";
    }

    private static String escapeQuotes(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }
}
