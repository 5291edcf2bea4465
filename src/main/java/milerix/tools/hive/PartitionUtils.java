/*
 * Builds a Hive "ALTER TABLE ... ADD IF NOT EXISTS PARTITION (...) LOCATION '...'" statement from
 * parallel lists of partition columns and values. Each value may be decoded, URL-decoded when the
 * configured source type is BIGQUERY, escaped, and quoted according to a per-column string flag.
 * When there are no partition columns it returns an empty string.
 */
package milerix.tools.hive;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.utils.IWUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionUtils {
	private static final Logger log = LoggerFactory.getLogger(PartitionUtils.class);
	public static final Object hive_default_partition = "__HIVE_DEFAULT_PARTITION__";

	
	/**
	 * Columns and values are matched by index. For example, columns [year, city], values
	 * ["2020","NY"] and the map {year:false, city:true} give PARTITION (`year`=2020, `city`='NY').
	 * Column names are lowercased.
	 */
	public static String getPartitionAlterStatements(String schemaName, String tableName, String partitionLoc, List<String> partitionCols, List<String> primaryPartitionNames, Boolean isEncodedPartition,Map<String, Boolean> isPartitionColStringMap){
		StringBuilder sb = new StringBuilder();
		if (partitionCols.size() > 0) {
			StringBuilder partitionString = new StringBuilder();
			if (!StringUtils.isEmpty(schemaName)){
				sb.append("ALTER TABLE ").append("`").append(schemaName).append("`.`").append(tableName).append("`");
			}else{
				sb.append("ALTER TABLE ").append("`").append(tableName).append("`");
			}			
			sb.append(" ADD ");
			sb.append("IF NOT EXISTS ");
			sb.append("PARTITION (`");
			// When the last column is ziw_sec_p, that column's value is not decoded and the
			// default-partition quoting below is turned off.
			boolean isImpala = partitionCols.get(partitionCols.size() - 1).equals("ziw_sec_p");
			for (int i = 0; i < partitionCols.size(); i++) {
				String partitionField = partitionCols.get(i);
				String quote = "";
                // An empty map leaves every value unquoted; a column missing from a non-empty map
                // makes the unboxing throw NullPointerException.
                if(!isPartitionColStringMap.isEmpty()){
                    quote = isPartitionColStringMap.get(partitionField) ? "'" : "";
                }
				String partitionName = primaryPartitionNames.get(i);
				if(isEncodedPartition){
					if(!isImpala || !partitionField.equals("ziw_sec_p")) {
						partitionName = IWHelper.decodePrimaryPartition(partitionName);
					}
				}
				partitionName = extractPartitionName(partitionName);
				if (partitionString.length() != 0) {
					partitionString.append(", `");
				}
				partitionString.append(partitionField.toLowerCase()).append("`=");
				boolean isHiveDefaultPartition = partitionName.equals(hive_default_partition) && !isImpala;
				if (isHiveDefaultPartition || !quote.isEmpty()) {
					partitionName = escapeStringLiteral(partitionName);
				}
				// A default-partition value is quoted even when the map marks its column as
				// non-string.
				partitionString.append(isHiveDefaultPartition ? "'" : quote);
				partitionString.append(partitionName).append(isHiveDefaultPartition ?  "'" : quote);
			}
			sb.append(partitionString);
			sb.append(") LOCATION '").append(escapeStringLiteral(partitionLoc)).append("'");
		}
		return sb.toString();
	}

	private static String escapeStringLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * The result depends on the global IngestionGlobalParams.sourceObj; a decoding failure is
	 * rethrown as IWException that carries the value.
	 */
	private static String extractPartitionName(String partitionVal) {
		String sourceType = IWUtil.getDatabaseType(IngestionGlobalParams.sourceObj);
		if ("BIGQUERY".equalsIgnoreCase(sourceType) ){
			try {
				return URLDecoder.decode(partitionVal, StandardCharsets.UTF_8.name()); 
			} catch (Exception e) {
				throw new IWException("Could not decode value :" + partitionVal, e);
			}
		}
		return partitionVal;
	}
}
