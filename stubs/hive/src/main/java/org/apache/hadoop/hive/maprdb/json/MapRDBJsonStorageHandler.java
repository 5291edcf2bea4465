// Stands in for MapR's Hive storage handler over MapR-DB JSON tables (MapR's Hive build, not on Maven Central):
// reads the MapR-DB stand-in's tables (stubs/java/com/mapr/db: a folder of JSON-lines files) as text through
// Hive's JsonSerDe, typed values ({"$numberLong": 1}, {"$date": "..."}, ...) unwrapped to their plain value first.
// The table's location is set to the folder named by maprdb.table.name; $date values are ISO-8601 timestamps.
package org.apache.hadoop.hive.maprdb.json;

import org.apache.hadoop.hive.metastore.HiveMetaHook;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.metadata.DefaultStorageHandler;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.JsonSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.TextInputFormat;

import java.util.regex.Pattern;

public class MapRDBJsonStorageHandler extends DefaultStorageHandler implements HiveMetaHook {

    @Override
    public Class<? extends InputFormat> getInputFormatClass() {
        return TextInputFormat.class;
    }

    @Override
    public Class<? extends AbstractSerDe> getSerDeClass() {
        return TypedJsonSerDe.class;
    }

    public static class TypedJsonSerDe extends JsonSerDe {
        private static final Pattern TYPED = Pattern.compile("\\{\\s*\"\\$\\w+\"\\s*:\\s*(\"[^\"]*\"|[^\\s{}\\[\\],\"]+)\\s*}");

        @Override
        public Object deserialize(Writable blob) throws SerDeException {
            return super.deserialize(new Text(TYPED.matcher(blob.toString()).replaceAll("$1")));
        }
    }

    @Override
    public HiveMetaHook getMetaHook() {
        return this;
    }

    @Override
    public void preCreateTable(Table table) {
        table.getSd().setLocation(table.getParameters().get("maprdb.table.name"));
        table.getSd().getSerdeInfo().getParameters().putIfAbsent(serdeConstants.TIMESTAMP_FORMATS, "iso8601");
    }

    @Override
    public void rollbackCreateTable(Table table) {
    }

    @Override
    public void commitCreateTable(Table table) {
    }

    @Override
    public void preDropTable(Table table) {
    }

    @Override
    public void rollbackDropTable(Table table) {
    }

    @Override
    public void commitDropTable(Table table, boolean deleteData) {
    }
}
