/*
 * Turns a COBOL copybook layout into an ordered map from field name to column data type.
 * detectTypes looks up the table configuration and reads the layout path and font from its
 * source_file_properties. It parses the layout through CopybookIOUtils, orders the fields by start
 * position with sortFields, and maps each field to a Datatype. A mappings file under the IW home
 * conf directory is also loaded and checked by createMap along the way, and any failure in the
 * chain surfaces as an IWException.
 */
package milerix.tools.filecrawler.generic.parser.copybook;

import co.cask.hydrator.plugin.batch.CopybookIOUtils;

import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.utils.IWPathUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.JRecord.Common.IFieldDetail;
import net.sf.JRecord.Details.LayoutDetail;
import net.sf.JRecord.External.ExternalRecord;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopybookUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CopybookUtils.class);

    /**
     * Returns a LinkedHashMap, so callers see columns in record order. Every exception, including
     * IWExceptions already thrown by the getters or by createMap, is wrapped again under one
     * generic metacrawl message.
     */
    public static Map<String, Datatype> detectTypes(DBObject tableObjFromJob) {

        Map<String, Datatype> typeMap = new LinkedHashMap<>();

        try {
            // get complete metacrawl object
            DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);

            String copybookLayoutPath = getPathToLayoutFile(tableConf);
            String fontOfLayoutFile = getFileFont(tableConf);

            // Reads the whole layout into memory with the platform default charset; the bytes
            // handed to the parser come from getBytes with that same default charset.
            String copybook = FileUtils.readFileToString(new File(copybookLayoutPath));

            InputStream inputStream = new ByteArrayInputStream(copybook.getBytes());
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

            ExternalRecord rec = CopybookIOUtils.getExternalRecord(bufferedInputStream, fontOfLayoutFile);

            LayoutDetail layout = CopybookIOUtils.getLayoutDetail(rec);

            Map<String, IFieldDetail> fields = layout.getFieldNameMap();

            Map<String, IFieldDetail> sortedFields = sortFields(fields);

            // The mappings file is loaded on every call, so a missing file, a malformed line or a
            // duplicate key aborts the whole detection.
            HashMap<String, String> copybookMappings = createMap(IWPathUtil.getIWHome() + "conf/mappings/copybookMappings");
            typeMap = formTableColsMap(sortedFields, tableObjFromJob, copybookMappings);

            return typeMap;
        } catch (Exception e) {
            throw new IWException("Error while doing metacrawl", e);
        }
    }

    /**
     * Collections.sort is stable, so fields with equal getPos values keep the order in which the
     * input map iterated them. The result is a new LinkedHashMap that iterates in ascending
     * position; for example, positions 11, 1, 5 come out as 1, 5, 11.
     */
    public static Map<String, IFieldDetail> sortFields(Map<String, IFieldDetail> fields) {
        List<Map.Entry<String, IFieldDetail>> list = new LinkedList<>(fields.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, IFieldDetail>>() {
            public int compare(Map.Entry<String, IFieldDetail> o1,
                               Map.Entry<String, IFieldDetail> o2) {
                if(o1.getValue().getPos() < o2.getValue().getPos())
                    return -1;
                else if (o1.getValue().getPos() > o2.getValue().getPos())
                    return 1;
                else
                    return 0;
            }
        });

        HashMap<String, IFieldDetail> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<String, IFieldDetail> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    private static Map<String, Datatype> formTableColsMap(
            Map<String, IFieldDetail> fields,
            DBObject tableObj, HashMap<String, String> copybookmappings) {

        Map<String, Datatype> nameToTypeMap = new LinkedHashMap<>();

        for (Map.Entry e : fields.entrySet()) {
            IFieldDetail val = (IFieldDetail) (e.getValue());
            prepareColumnObject(val, copybookmappings, nameToTypeMap);
        }
        return nameToTypeMap;
    }

    /**
     * Picks the column type from the JRecord field. Type code 0 becomes varchar; any other type
     * with decimal places becomes DECIMAL with precision 38 and that scale, so getDecimal 2 gives
     * DECIMAL(38,2); everything else becomes double. A later field with the same name overwrites
     * the earlier entry.
     */
    private static void prepareColumnObject(IFieldDetail val,
                                                             HashMap<String, String> copybookMappings, Map<String, Datatype> nameToTypeMap) {

         String fieldName = val.getName();
         int decimal = val.getDecimal();
         int type = val.getType();
         Datatype  datatypeWithProps ;

        if (type == 0) {
            datatypeWithProps = Datatype.getVarchar();
        } else if (decimal > 0) {
            datatypeWithProps = Datatype.getDecimal(38, decimal);
        } else {
            datatypeWithProps = Datatype.getDouble();
        }
        nameToTypeMap.put(fieldName,datatypeWithProps);
    }


    /**
     * Parses a key=value file into a map. Lines are trimmed, and blank lines and lines starting
     * with # are skipped. A line without = fails at once, while duplicate keys are all collected
     * and reported together in one exception after the whole file is read.
     */
    public static HashMap<String, String> createMap(String input) {
        List<String> lines = new ArrayList<>();
        StringBuilder errorBuilder = new StringBuilder();
        HashMap<String, String> copybookMappings = new HashMap<>();
        try {
            lines = FileUtils.readLines(
                    new File(input));
        } catch (IOException e) {
            e.printStackTrace();
            throw new IWException("Error while reading copybookMappings");
        }

        errorBuilder.setLength(0);
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            } else if (!line.contains("=")) {
                throw new IWException("Format is not proper at " + line);
            } else {
                // The -1 limit keeps trailing empty parts, so "key=" maps key to an empty string;
                // for "a=b=c" only the text between the first two = signs, "b", is kept.
                String[] splits = line.split("=", -1);
                if (copybookMappings.containsKey(splits[0])) {
                    errorBuilder
                            .append(splits[0]
                                    + " is specified more than once \n");
                }
                // This runs even for a duplicate key, with the later value replacing the earlier
                // one, but in that case the map is never returned because of the check after the
                // loop.
                copybookMappings.put(splits[0], splits[1]);
            }

        }
        if (errorBuilder.length() > 0) {
            throw new IWException(errorBuilder.toString());
        }
        return copybookMappings;
    }

    /* additional getters */
    public static String getPathToLayoutFile(DBObject tableConf){
        // Throws unless source_file_properties exists and contains the key; a key that is present
        // with a null value is returned as null.
        DBObject source_file_properties = (DBObject) CrawlHelper.get(tableConf,"source_file_properties");
        if(source_file_properties!=null && source_file_properties.containsField("path_to_copybook_layout")){
            return (String)source_file_properties.get("path_to_copybook_layout");
        }else{
            throw new IWException("Layout File Path cannot be empty");
        }
    }

    public static String getFileFont(DBObject tableConf){
        // Same lookup rule as getPathToLayoutFile, applied to the font_of_layout key.
        DBObject source_file_properties = (DBObject) CrawlHelper.get(tableConf,"source_file_properties");
        if(source_file_properties!=null && source_file_properties.containsField("font_of_layout")){
            return (String)source_file_properties.get("font_of_layout");
        }else{
            throw new IWException("Layout File Font cannot be empty");
        }
    }
}
