/*
 * For a column map whose sqlType is java.sql.Types.DATE, overwrites mappedSQLType and
 * targetSqlType with TIMESTAMP when the config manager reports Impala support enabled; a missing
 * sqlType fails Validate.notNull with NullPointerException.
 */
package milerix.tools.metadata;

import milerix.tools.config.IWConfigManager;

import java.sql.Types;
import java.util.HashMap;

import org.apache.commons.lang3.Validate;

public class MetadataUpdater {

    public static <T extends HashMap> void updateMetadataIfRequired(T colObj) {
        Integer sqlType = (Integer) colObj.get("sqlType");
        Validate.notNull(sqlType, "SQL type cannot be null");

        // Impala has no DATE type, so date columns are mapped to timestamps
        if ((sqlType == Types.DATE)
                && IWConfigManager.isClouderaImpalaSupportEnabled()) {
            colObj.put("mappedSQLType", Types.TIMESTAMP);
            colObj.put("targetSqlType", Types.TIMESTAMP);
        }
    }
}
