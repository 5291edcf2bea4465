// Stands in for MapR-DB's com.mapr.db.Admin (MapR client, not on Maven Central): lists and deletes
// the local-folder tables of the MapRDB stand-in.
package com.mapr.db;

import com.mapr.db.exceptions.DBException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.Path;

public class Admin implements AutoCloseable {

    // Tables directly under the folder, in name order.
    public List<Path> listTables(String parentFolder) {
        File[] children = new File(parentFolder).listFiles();
        if (children == null) {
            throw new DBException("Folder not found: " + parentFolder);
        }
        Arrays.sort(children);
        List<Path> tables = new ArrayList<>();
        for (File child : children) {
            if (Table.isTable(child)) {
                tables.add(new Path(child.getAbsolutePath()));
            }
        }
        return tables;
    }

    public boolean tableExists(String tablePath) {
        return MapRDB.tableExists(tablePath);
    }

    public void deleteTable(String tablePath) {
        try {
            FileUtils.deleteDirectory(new File(tablePath));
        } catch (IOException e) {
            throw new DBException("Could not delete table " + tablePath, e);
        }
    }

    @Override
    public void close() {
    }
}
