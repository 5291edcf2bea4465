/*
 * Mutable holder for one MapR-DB table being crawled: its path, id column, Hive schema and table
 * names, sample row count, and the ids of its table document and source. The constructor and
 * setHiveTableName both pass the name through HiveUtils.cleanHiveTableName, so getHiveTableName
 * returns the cleaned form.
 */
package milerix.discovery.dbcrawler.nosql.maprdb;

import milerix.tools.hive.HiveUtils;

import org.bson.types.ObjectId;

public class MaprDbTable {
	private String tablePath;
	private String idCol;
	private String hiveTableName;
	private String hiveSchemaName;
	/**
	 * Number of rows passed to the DDL and type detection calls.
	 */
	private int sampleRows;
	/**
	 * Null until the table document exists. upsert inserts in that case and then calls setId.
	 */
	private ObjectId id;
	private ObjectId sourceId;
	public MaprDbTable(String tablePath, String idCol, String hiveTableName, String hiveSchemaName, int sampleRows, ObjectId id, ObjectId sourceId) {
		this.tablePath = tablePath;
		this.idCol = idCol;
		this.hiveTableName = HiveUtils.cleanHiveTableName(hiveTableName);
		this.hiveSchemaName = hiveSchemaName;
		this.sampleRows = sampleRows;
		this.id = id;
		this.sourceId = sourceId;
	}

	public ObjectId getSourceId() {
		return sourceId;
	}

	public void setSourceId(ObjectId sourceId) {
		this.sourceId = sourceId;
	}

	public String getTablePath() {
		return tablePath;
	}
	public void setTablePath(String tablePath) {
		this.tablePath = tablePath;
	}
	public String getIdCol() {
		return idCol;
	}
	public void setIdCol(String idCol) {
		this.idCol = idCol;
	}
	public String getHiveTableName() {
		return hiveTableName;
	}
	public void setHiveTableName(String hiveTableName) {
		this.hiveTableName = HiveUtils.cleanHiveTableName(hiveTableName);
	}
	public String getHiveSchemaName() {
		return hiveSchemaName;
	}
	public void setHiveSchemaName(String hiveSchemaName) {
		this.hiveSchemaName = hiveSchemaName;
	}
	public int getSampleRows() {
		return sampleRows;
	}
	public void setSampleRows(int sampleRows) {
		this.sampleRows = sampleRows;
	}
	public ObjectId getId() {
		return id;
	}
	public void setId(ObjectId id) {
		this.id = id;
	}
	/**
	 * sourceId is left out of this text.
	 */
	@Override
	public String toString() {
		return "MaprDbTable [tablePath=" + tablePath + ", idCol=" + idCol + ", hiveTableName=" + hiveTableName + ", hiveSchemaName=" + hiveSchemaName + ", sampleRows=" + sampleRows
				+ ", id=" + id + "]";
	}
	
	
}
