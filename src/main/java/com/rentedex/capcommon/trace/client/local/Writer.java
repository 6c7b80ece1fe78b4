/*
 * Supplies database connections to WriteHandler, which closes those it obtains.
 */
package com.rentedex.capcommon.trace.client.local;

import java.sql.Connection;
import java.sql.SQLException;

public interface Writer {
    Connection getManualConnection() throws SQLException;
}
