/*
 * Reloads the table record by id and builds a CREATE TABLE statement with one line per source
 * column, in list order. It writes the statement to the path from getDDLFilePath, which
 * EngineScriptGenerator also calls for the script's DESCRIPTION. A write failure is rethrown as
 * IWException.
 */
package milerix.discovery.sqdata;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the DB2 CREATE TABLE statement of a table, from its source columns, to the SQData DDL
 * folder of the source, where the engine script's DESCRIPTION points.
 */
public class GenerateDDL {
	private static final Logger LOGGER = LoggerFactory.getLogger(GenerateDDL.class.getName());
	private final DBObject tableObj;
	private final String sourceId;

	public GenerateDDL(DBObject tableObj, String sourceId) {
		this.tableObj = tableObj;
		this.sourceId = sourceId;
	}

	public static String getDDLFilePath(DBObject tableObj, String sourceId) {
		// Path is the source's SQData DDL directory, plus the table field, plus ".ddl".
		return IWPathUtil.getSqdataDDLPath(sourceId) + tableObj.get("table") + ".ddl";
	}

	public void runDDLQueryAndSave() {
		// Uses the stored record's source_columns and original names, not fields of the object
		// passed in.
		DBObject origTable = store.getObjectById("tables", (ObjectId) tableObj.get("_id"));
		StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(origTable.get("origSchemaName")).append('.')
				.append(origTable.get("origTableName")).append(" (\n");
		BasicDBList columns = (BasicDBList) origTable.get("source_columns");
		for (int i = 0; i < columns.size(); i++) {
			DBObject col = (DBObject) columns.get(i);
			// Leading-comma style: the first column is indented with two spaces, and each later
			// one starts with " ,".
			ddl.append(i == 0 ? "  " : " ,").append(col.get("origName")).append(' ').append(col.get("type"));
			Object size = col.get("size");
			String type = String.valueOf(col.get("type")).toUpperCase();
			// The type check is case-insensitive, but the type is written as stored. Examples:
			// VARCHAR with size 20 gives VARCHAR(20); DECIMAL with size 10 and scale 2 gives
			// DECIMAL(10,2); CHAR types never get a scale, and other types get no size.
			if (size != null && (type.contains("CHAR") || type.equals("DECIMAL") || type.equals("NUMERIC"))) {
				ddl.append('(').append(size);
				if (col.get("scale") != null && !type.contains("CHAR")) {
					ddl.append(',').append(col.get("scale"));
				}
				ddl.append(')');
			}
			ddl.append('\n');
		}
		ddl.append(");\n");
		String path = getDDLFilePath(tableObj, sourceId);
		try {
			FileUtils.writeStringToFile(new File(path), ddl.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Wraps the checked IOException so callers get the unchecked IWException with the
			// path.
			throw new IWException("Error writing DDL to " + path, e);
		}
		LOGGER.info("DDL written to " + path);
	}
}
