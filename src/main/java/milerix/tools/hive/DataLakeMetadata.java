/*
 * Builds a table's target_columns list in the metastore by pairing each stored column description
 * with the type Hive reports for a field of the same name. updateDataLakeSchemaInMetastore reads
 * the table document from the "tables" collection and collects Hive field names and type names
 * from a struct object inspector. It converts each stored column with convertMetadataColToHiveCol,
 * replaces its type with the Hive type, and writes the whole document back. Stored columns with no
 * matching Hive field are logged and left out.
 */
package milerix.tools.hive;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.dao.Column;
import milerix.tools.format.FormatUtils;
import milerix.tools.mongodb.store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLakeMetadata {
	private static final Logger log = LoggerFactory.getLogger(DataLakeMetadata.class);
	public static final String TARGET_COLUMNS = "target_columns";
	
	/**
	 * Updates the target_columns schema of the table object in the metastore using the types found in the hive schema.
	 */
	public static void updateDataLakeSchemaInMetastore(FormatUtils formatUtils,TypeInfo hiveSchema, ObjectId tableId){
		log.debug("Updating dataLake columns metadata with tableId {} and hiveSchema {}",tableId, hiveSchema);
		DBObject tableObject = store.getObjectById("tables", tableId);		
		BasicDBList columnsFromTable = (BasicDBList) tableObject.get("columns");
		SettableStructObjectInspector objectInspector = formatUtils.getSettableStructObjectInspector(hiveSchema);
		// Keys are field names exactly as the inspector reports them, while lookups below
		// lowercase the stored name, so a stored "CityName" matches a Hive field "cityname".
		Map<String,String> colNameToHiveTypeMap = new HashMap<String,String>();
		List<StructField> hiveFields = (List<StructField>) objectInspector.getAllStructFieldRefs();
		for(StructField hiveField : hiveFields) {
			String colNameInHive = hiveField.getFieldName();
			String colTypeInHive = hiveField.getFieldObjectInspector().getTypeName();
			colNameToHiveTypeMap.put(colNameInHive, colTypeInHive);
		}
		// Built fresh on every call, so target_columns is replaced rather than merged, and its
		// order follows the stored columns, not the Hive fields.
		BasicDBList hiveColList = new BasicDBList();
		for(Object o: columnsFromTable){
			DBObject colObject = (DBObject) o;
			DBObject hiveColObject = convertMetadataColToHiveCol(colObject);
			String hiveColNameInMongo = (String)colObject.get("name");
			if(colNameToHiveTypeMap.containsKey(StringUtils.lowerCase(hiveColNameInMongo))){
				log.info("Adding "+StringUtils.lowerCase(hiveColNameInMongo) + ":" + colNameToHiveTypeMap.get(StringUtils.lowerCase(hiveColNameInMongo))+ "to target_columns");
				// The Hive type name overwrites the type that convertMetadataColToHiveCol copied
				// from the stored column.
				hiveColObject.put("type",colNameToHiveTypeMap.get(StringUtils.lowerCase(hiveColNameInMongo)));
				hiveColList.add(hiveColObject);
			}else{
				log.warn(StringUtils.lowerCase(hiveColNameInMongo) + " not present in hive. Please check!!!");
			}
		}		
		tableObject.put(TARGET_COLUMNS, hiveColList);
		store.set("tables", tableObject, tableId);
	}
	
	
	/**
	 * Copies name and sizing fields through Column. When mappedSQLType is present it sets both
	 * sqlType and targetSqlType; for example, a mappedSQLType of 12 gives 12 for both, and an
	 * absent one gives column.getTargetSqlType() for both.
	 */
	private static DBObject convertMetadataColToHiveCol(DBObject metaStoreColObject){
		Column column = new Column(metaStoreColObject);
		BasicDBObject hiveColObject = new BasicDBObject();
		hiveColObject.put("sourceColumnName", column.getOrigName());
		hiveColObject.put("name", column.getName());
		Integer hiveSQLType = ((Integer)metaStoreColObject.get("mappedSQLType"));
		hiveColObject.put("sqlType",hiveSQLType == null ? column.getTargetSqlType(): hiveSQLType);
		hiveColObject.put("targetSqlType",hiveSQLType == null ? column.getTargetSqlType(): hiveSQLType);
		hiveColObject.put("type", column.getType());
		hiveColObject.put("scale", column.getScale());
		hiveColObject.put("precision", column.getPrecision());
		hiveColObject.put("decimalDigits", column.getDecimalDigits());
		hiveColObject.put("size", column.getSize());
		return hiveColObject;
	}
	
	

}
