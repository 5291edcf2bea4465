/*
 * Runs as a Spark partition function that deletes one MapR-DB JSON document per incoming row,
 * using the string value of the idField column as the document id. Each call opens the table by
 * name, deletes every row in its partition, then flushes and closes the table in finally blocks.
 */
package milerix.discovery.export.rdbms.destination.maprdb;

import com.mapr.db.MapRDB;
import com.mapr.db.Table;
import com.mapr.db.exceptions.DBException;

import java.util.Iterator;

import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.sql.Row;

public class RowLevelDeleter implements VoidFunction<Iterator<Row>> {
    /**
     * Only the table name and the field name are kept, so the function can be sent to executors
     * without holding an open table.
     */
    String tableName;
    String idField;

    public RowLevelDeleter(String tableName, String idField) {
        this.tableName = tableName;
        this.idField = idField;
    }

    @Override
    public void call(Iterator<Row> rows) {
        Table table = null;
        boolean completed = false;
        try {
            table = MapRDB.getTable(this.tableName);
            while (rows.hasNext()) {
                Row row = rows.next();
                // The id column must hold strings; MapRDBJsonDestination casts non-string keys
                // before this runs.
                table.delete((String) row.getAs(this.idField));
            }
            completed = true;
        } catch (DBException e) {
            String exception = String.format(" Dbexception while accessing the table %s / table does not exist ", this.tableName);
            throw new RuntimeException(exception, e);
        } finally {
            if (table != null) {
                try {
                    table.flush();
                } catch (DBException e) {
                    // A flush error is raised only if every delete succeeded, so a flush failure
                    // does not hide the first error.
                    if (completed) {
                        String exception = String.format(" Dbexception while accessing the table %s / table does not exist ", this.tableName);
                        throw new RuntimeException(exception, e);
                    }
                } finally {
                    // The table is closed in the inner finally, so it is closed even when the
                    // flush throws.
                    table.close();
                }
            }
        }
    }
}
