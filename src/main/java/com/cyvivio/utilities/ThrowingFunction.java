/*
 * A one-method function type whose accept may throw E, SQLException or ParseException.
 */
package com.cyvivio.utilities;

import java.sql.SQLException;
import java.text.ParseException;

/**Adding Throw exception functionality to Function */
@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
    R accept(T t) throws E, SQLException, ParseException;
}
