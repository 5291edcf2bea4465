package milerix.sentry.migration.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeProcessor.class.getName());

    /**
     * Returns an empty list when the file has no properties.
     */
    public static List<String> getChanges(String path){
        Properties prop = PropertiesReader.read(path);
        List<String> queries = new ArrayList<>();
        buildRegexQueries(prop,queries);
        LOGGER.debug("Queries built successfully...");
        return queries;
    }

    // Each property maps a URI regex (key) to its replacement (value).
    private static void buildRegexQueries(Properties prop, List<String> queries) {
        for(Map.Entry<Object, Object> e:prop.entrySet()){
            // Each statement rewrites every row. Properties has no defined order, so overlapping
            // patterns may apply in any sequence.
            queries.add("UPDATE SENTRY_DB_PRIVILEGE SET URI = REGEXP_REPLACE(URI, '"+escapeLiteral((String) e.getKey())+"', '"+escapeLiteral((String) e.getValue())+"');");
        }
    }

    // Doubles single quotes so the text stays inside the SQL string literal.
    private static String escapeLiteral(String text) {
        // For example, O'Brien becomes O''Brien.
        return text == null ? null : text.replace("'", "''");
    }
}
