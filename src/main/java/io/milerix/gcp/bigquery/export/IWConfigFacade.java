package io.milerix.gcp.bigquery.export;

import milerix.tools.config.IngestionConfig;
import milerix.tools.mongodb.store;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class IWConfigFacade {

    /**
     * Reads the table's "bq_column_name_overrides" entity config ("srcCol:hiveCol,...") from the job
     * document, keyed by the source column name.
     */
    public static Map<String, String> fetchColNameOverrides(String jobId, String tableId) {
        Map<String, String> overrides = new HashMap<>();
        String value = IngestionConfig.getStringFromTable(store.getObjectById("jobs", jobId), tableId,
                "bq_column_name_overrides", "");
        for (String pair : StringUtils.split(value, ',')) {
            String[] names = pair.split(":", 2);
            overrides.put(names[0].trim(), names[1].trim());
        }
        return overrides;
    }
}
