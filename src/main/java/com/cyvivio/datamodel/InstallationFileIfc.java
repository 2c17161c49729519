/*
 * Shared contract for installation file records: stored path and database deletion.
 */
package com.cyvivio.datamodel;

import java.sql.SQLException;

public interface InstallationFileIfc extends DisEntity {
    String getFullPath();
    void deleteFromDb() throws SQLException;
}
