package milerix.tools.metadata.parser;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.IOException;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Fills a metadata model from a Mongo document: the document as extended JSON (ObjectIds as
 * {"$oid": ...}), snake_case keys to camelCase fields, unknown keys ignored.
 */
public class Parser {
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .build();
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    public static <T> T parse(DBObject object, Class<T> type) throws IOException {
        return MAPPER.readValue(new BasicDBObject(object.toMap()).toJson(JSON), type);
    }
}
