/*
 * Contract for objects that persist themselves through save(), which may throw SQLException.
 */
package com.cyvivio.datamodel;

import java.sql.SQLException;

public interface ILog {
    void save() throws SQLException;
}
