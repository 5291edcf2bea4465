package milerix.tools.mongodb;

import com.mongodb.DBObject;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks string values read from metadata for statements chained after a ';' or a quoted
 * always-true condition, the forms a value spliced into SQL would be abused with.
 */
public class SqlInjectionValidationUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlInjectionValidationUtils.class);

    private static final Pattern INJECTION = Pattern.compile(
            ";\\s*(drop|delete|truncate|alter|insert|update|create|grant|revoke|exec|execute|shutdown)\\b"
                    + "|'\\s*or\\s+'?(\\w+)'?\\s*=\\s*'?\\2\\b",
            Pattern.CASE_INSENSITIVE);

    public static boolean validate(DBObject doc, String prefix) {
        if (doc == null) {
            return true;
        }
        for (String key : doc.keySet()) {
            Object value = doc.get(key);
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            if (value instanceof DBObject) {
                if (!validate((DBObject) value, path)) {
                    return false;
                }
            } else if (value instanceof String && INJECTION.matcher((String) value).find()) {
                LOGGER.error("Possible sql injection in field " + path);
                return false;
            }
        }
        return true;
    }
}
