package milerix.discovery.export.filesystem;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IngestionConfig;
import milerix.tools.hive.HiveUtils;

import io.milerix.metadata.iwmeta.column.Column;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to build the list of hive statements for the file export and assign values to the config object
 */
class HiveStatementBuilder {

    private static final Logger log = LoggerFactory.getLogger(HiveStatementBuilder.class);
    private static final String IW_PARTITION_SUFFIX = "_iwpart";
    private FileExportHiveConfig config;
    private Map<String, String> sourceTypeInfo;
    private static Joiner joiner = Joiner.on(",");


    HiveStatementBuilder(FileExportHiveConfig config) {
        this.config = config;
    }

    /**
     * generates the full list of statements to run
     * @return all file export related hive statements
     */
    List<String> buildSQL(){

        List<String> statements = Lists.newArrayList();

        statements.addAll(getPrerequisites());
        statements.add(buildDropStatement());
        statements.add(buildCreateStatement());
        statements.add(buildInsertStatement());
        statements.add(buildDropStatement());

        return statements;
    }

    /**
     * This should be executed before other statements and returns the dynamic partitioning settings
     */
    private List<String> getPrerequisites() {

        List<String> stmts = new ArrayList<>();

        stmts.add("SET hive.exec.dynamic.partition.mode=nonstrict");
        stmts.add("SET hive.merge.tezfiles=true");

        String partitionDefaultValue = config.getPartitionDefaultValue();
        if (partitionDefaultValue == null || partitionDefaultValue.isEmpty()) {
            log.warn("got null or empty default partition name, falling back to default - __HIVE_DEFAULT_PARTITION__");
            partitionDefaultValue = "__HIVE_DEFAULT_PARTITION__";
        }

        // remove trailing and leading spaces
        partitionDefaultValue = partitionDefaultValue.trim();

        // strip semicolons to avoid sql-injection
        partitionDefaultValue = partitionDefaultValue.replace(";", "");

        stmts.add("SET hive.exec.default.partition.name=" + partitionDefaultValue);

        return stmts;

    }


    /**
     * Drops the intermediate table and deletes all data within it
     * @return Drop table statement
     */
    private String buildDropStatement(){

        return "DROP TABLE IF EXISTS `" + config.getSchema() + "`.`" + config.getTempTable() + "`";

    }


    /**
     * Creates the export table within the staging directory
     * @return Create table statement
     */
    private String buildCreateStatement(){

        List<String> columnList = getColumnsList(true);
        List<String> partitionColumns = getPartitionColumnsList(true , false);
        
        StringBuilder columns = new StringBuilder();
        String separator = StringEscapeUtils.unescapeJava(config.getFieldSeparator());
        
        for(Column column : config.getColumns()) {
        	
        		if (IngestionConfig.getBooleanFromTable(config.getJobObject(),config.getTableId(),"append_header_quotes_hive",false)) {
        			
        			columns.append("\"").append(column.getName()).append("\"").append(separator);
        			
        		}else {
        			
        			columns.append(column.getName()).append(separator);

        		}
        }
        
		config.setRowHeader(columns.substring(0, columns.length() - separator.length()));

		StringBuilder sb = new StringBuilder();
        sb.append(String.format("CREATE EXTERNAL TABLE `%s`.`%s` (%s) ", config.getSchema(), config.getTempTable() ,
                joiner.join(columnList)));
        if(config.getIsPartitioned() && partitionColumns != null ) {
        	if(!partitionColumns.isEmpty()) {
	                sb.append(String.format("PARTITIONED BY (%s) ", joiner.join(partitionColumns)
	                ));
        	}
        }

        sb.append(String.format("ROW FORMAT DELIMITED " +
                        "FIELDS TERMINATED BY '%s' " +
                        "ESCAPED BY '%s' " +
                        "COLLECTION ITEMS TERMINATED BY '%s' " +
                        "MAP KEYS TERMINATED BY '%s' " +
                        "NULL DEFINED AS '%s' STORED AS TEXTFILE LOCATION '%s' ",
                quoteLiteral(config.getFieldSeparator()),
                quoteLiteral(config.getEscapeCharacter()),
                quoteLiteral(config.getCollectionItemSeparator()),
                quoteLiteral(config.getMapKeyTerminator()),
                quoteLiteral(config.getNullValue()),
                quoteLiteral(config.getStagingPath())
        ));

        return sb.toString();
    }

    private String buildInsertStatement() {

        List<String> columnsList = getColumnsList(false);
        List<String> partitionColumns = getPartitionColumnsList(false, false);
        
        List<String> partitionOrderedColumns = new ArrayList<>();
        partitionOrderedColumns.addAll(columnsList);
        partitionOrderedColumns.addAll(getPartitionColumnsList(false,true));

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("INSERT OVERWRITE TABLE `%s`.`%s` ",config.getSchema(),config.getTempTable()));

        if(config.getIsPartitioned() && partitionColumns != null) {
        		if(!partitionColumns.isEmpty()) {
	                sb.append(String.format("partition(%s) ", joiner.join(partitionColumns)));
        		}
        }
        sb.append(String.format("SELECT %s FROM `%s`.`%s`", joiner.join(partitionOrderedColumns), config.getSchema(), config.getTable()));
        if (config.isIncremental) {
            sb.append(String.format(" WHERE unix_timestamp(`%s` , 'yyyy-MM-dd HH:mm:ss') > unix_timestamp('%s' , 'yyyy-MM-dd HH:mm:ss')",
                    String.valueOf(config.getIncrementalColumn()).replace("`", "``"),
                    quoteLiteral(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(config.getLowWatermark()))));
        }
        return sb.toString();

    }

    /**
     * escapes a value for use inside a single-quoted hive string literal,
     * keeping existing backslash escape sequences as they are
     */
    private static String quoteLiteral(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                sb.append(c).append(text.charAt(++i));
            } else if (c == '\\' || c == '\'') {
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * generates list of columns that need to be exported
     * @param withType used for creation of the temp table
     * @return column list
     */
    public List<String> getColumnsList(Boolean withType){

        List<String> columns = new ArrayList<>();

        for(Column column : config.getColumns()) {

        	if (withType) {
        		columns.add(String.format("`%s` %s", column.getName(), getColumnType(column)));
        	} else {
        		columns.add(String.format("`%s`", column.getName()));
        	}
        }
        return columns;
    }

    /**
     * generates list of partition columns that need to be exported
     * @param includeType used for the creation of the temp table
     * @param includeAlias used for the insertion in the temp table (TYPE1 TYPE2 AS TYPE1 ...)
     * @return partition columns
     */
	private List<String> getPartitionColumnsList(Boolean includeType , Boolean includeAlias ) {

        List<String> partitionColumns = config.getPartitionColumns();
        List<String> partitionColumnsWithType = new ArrayList<>();

        log.debug("getPartitionColumnsList got part column list: " + partitionColumns);
        log.debug("getPartitionColumnsList get includeType: " + includeType + "; includeAlias: " + includeAlias);

        
        for(String partitionColumn : partitionColumns) {
        	//Tricky fix to read col in right case
        		for(Column column : config.getColumns()) {
        		
        			log.debug("getPartitionColumnsList column: " + column);
        			if(column.getName().equalsIgnoreCase(partitionColumn)) {
		    	        String columnName = column.getName();
		    	        //here we rename the partition column as mandated by hive and iw
		    	        String partitionColumnName = columnName + IW_PARTITION_SUFFIX;
		    	        if (includeType) {
		    	            partitionColumnsWithType.add(String.format("`%s` %s", partitionColumnName, getColumnType(column)));
		    	        } else if (includeAlias) {
		    	            partitionColumnsWithType.add(String.format("`%s` as `%s`", columnName, partitionColumnName)); //used for the insertion
		    	        } else {
		    	            partitionColumnsWithType.add(String.format("`%s`", partitionColumnName)); //used for the partition clause
		    	        }
        			}
          	}
        }

        return partitionColumnsWithType;
    }



    /**
     * helper to get the column type from the source if needed
     */
    private String getColumnType(Column column) {
        return getColumnTypeFromSource(column);
    }

    /**
     * extract column type from the existing table
     */
    private String getColumnTypeFromSource(Column column) {
    	
        if (sourceTypeInfo == null) {
            try {
                sourceTypeInfo = HiveUtils.getColumnTypeMap(config.getSchema(), config.getTable(), config.getJobId(), config.getJobType());
                log.debug("Got source type info: ");
                log.debug(sourceTypeInfo.toString());
            } catch (SQLException e) {
                throw new IWException("Error when trying fetch source table schema", e);
            }
        }
        if (sourceTypeInfo.containsKey(column.getName().toLowerCase())) {
            return sourceTypeInfo.get(column.getName().toLowerCase());
        } else {
            throw new IWException("Error determining type for column " + column.getName());
        }
    }

}
