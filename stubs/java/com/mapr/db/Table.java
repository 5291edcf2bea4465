// Stands in for MapR-DB's com.mapr.db.Table (MapR client, not on Maven Central). The table is the
// local folder at its path; each file in it not starting with '.' or '_' holds documents, one OJAI
// JSON object per line (plain numbers read as doubles, {"$numberLong": 1} and the like keep their
// types). Deletes by _id are buffered and written out on flush()/close().
package com.mapr.db;

import com.mapr.db.exceptions.DBException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.json.Json;

public class Table {

    private final File dir;

    private final Set<String> deletedIds = new HashSet<>();

    Table(String tablePath) {
        this.dir = new File(tablePath);
    }

    static boolean isTable(File dir) {
        return dir.isDirectory() && dataFiles(dir).length > 0;
    }

    private static File[] dataFiles(File dir) {
        File[] files = dir.listFiles(f -> f.isFile() && !f.getName().startsWith(".") && !f.getName().startsWith("_"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    public String getName() {
        return dir.getName();
    }

    public Path getPath() {
        return new Path(dir.getAbsolutePath());
    }

    // Every document of the table, file by file.
    public DocumentStream find() {
        List<InputStream> ins = new ArrayList<>();
        try {
            for (File f : dataFiles(dir)) {
                ins.add(new FileInputStream(f));
            }
        } catch (IOException e) {
            throw new DBException("Could not read table " + dir, e);
        }
        return Json.newDocumentStream(new SequenceInputStream(Collections.enumeration(ins)));
    }

    public void delete(String id) {
        deletedIds.add(id);
    }

    // Rewrites the data files without the deleted documents; one writer at a time in this JVM.
    public void flush() {
        if (deletedIds.isEmpty()) {
            return;
        }
        synchronized (Table.class) {
            try {
                for (File f : dataFiles(dir)) {
                    List<String> kept = new ArrayList<>();
                    for (String line : FileUtils.readLines(f, StandardCharsets.UTF_8)) {
                        if (line.trim().isEmpty()) {
                            continue;
                        }
                        Document doc = Json.newDocument(line);
                        Value id = doc.getId();
                        if (id == null || !deletedIds.contains(String.valueOf(id.getObject()))) {
                            kept.add(line);
                        }
                    }
                    FileUtils.writeLines(f, StandardCharsets.UTF_8.name(), kept, "\n");
                    // Hadoop's checksum file for a Spark-written part no longer matches.
                    new File(dir, "." + f.getName() + ".crc").delete();
                }
            } catch (IOException e) {
                throw new DBException("Could not write table " + dir, e);
            }
        }
        deletedIds.clear();
    }

    public void close() {
        flush();
    }
}
