// Stands in for MapR-DB's com.mapr.db.exceptions.DBException (MapR client, not on Maven Central).
package com.mapr.db.exceptions;

public class DBException extends RuntimeException {

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
