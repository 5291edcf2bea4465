// Stands in for MapR-DB's com.mapr.db.MapRDB (MapR client, not on Maven Central). A table is a local
// folder at the table path holding its documents as JSON lines (see Table).
package com.mapr.db;

import com.mapr.db.exceptions.DBException;

public class MapRDB {

    public static boolean tableExists(String tablePath) {
        return Table.isTable(new java.io.File(tablePath));
    }

    public static Table getTable(String tablePath) {
        if (!tableExists(tablePath)) {
            throw new DBException("Table not found: " + tablePath);
        }
        return new Table(tablePath);
    }

    public static Admin newAdmin() {
        return new Admin();
    }
}
