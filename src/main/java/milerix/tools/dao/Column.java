/*
 * Holds the schema description of one column as read from a MongoDB document. The constructor
 * copies each known key into a field and leaves Java defaults (0, false, null) for keys that are
 * absent; the getters and setters then expose those values. Nested structure is built recursively,
 * since array element types and struct members are themselves documents turned into Column
 * objects. Filename-extraction settings are checked during construction, so an incomplete document
 * fails with IWException before any Column exists. The derived-column predicates combine several
 * string fields to report how a column's values are produced.
 */
package milerix.tools.dao;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Instances implement Serializable, so serializing a Column also serializes its nested struct and
 * array element Columns, and every field's runtime type must be serializable for that to succeed.
 */
public class Column implements Serializable {


    /**
     * Numeric attributes stay 0 when the source document lacks their key, so a missing value
     * cannot be told apart from a stored 0.
     */
    private int scale;
    private int precision;
    private int sqlType;
    private int decimalDigits;
    private String javaType;
    private String name;
    private String origName;
    private String type;
    private boolean isDateTime;
    private int size;
    private String categoricalType;
    private int numCategories;
    private String categories;
    private String categoryFrequencies;
    private String format;
    /**
     * Stays null unless the document has struct_columns; an empty list under that key yields an
     * empty, non-null list.
     */
    private List<Column> structColumns;
    private Column arrayElementType;
    /**
     * These boxed Booleans are always assigned by the constructor, which falls back to false when
     * the key is missing or its value is null.
     */
    private Boolean isMixedElementTextContent;
    private Boolean isRecursiveDataTextContent;

    /**
     * Parsed from json_schema_node_key; 0 when that key is absent.
     */
    private long key;
    private boolean fromFileName;
    private boolean isFileName;
    private BasicDBObject extractionFromFilenameRegex;
    private String fileNameRegex, fileNameRegexExtractFormat;
    private boolean isAuditCol;
    private boolean isDerivedColumn;
    private int orginalSqlType;
    private String parentCol;

    private boolean isEpoch;

    private String deriveRegex, deriveExtractor;
    private String deriveFunction;
    /**
     * Field initializers run before the constructor body, so these stay false when their keys are
     * missing. No setter exists, so unboxing in their getters never meets null.
     */
    private Boolean isSplitByDerived = false;
    private Boolean isPartitionByDerived = false;
    /**
     * The constructor fills these from their own keys or else from scale, precision and sqlType;
     * with neither key present they stay 0.
     */
    private int targetScale, targetPrecision, targetSqlType;

    /**
     * Each key is read only if present, so key order in the document does not matter. A plain
     * (int) or (boolean) cast on an Object first casts to Integer or Boolean. A value stored as
     * another type, such as a Long, therefore throws ClassCastException, and a stored null throws
     * NullPointerException on unboxing.
     */
    public Column(DBObject colObject) {

        if (colObject.containsField("scale")) {
            this.scale = (int) colObject.get("scale");
        }

        if (colObject.containsField("precision")) {
            this.precision = (int) colObject.get("precision");
        }

        // target values fall back to the source values when not given
        if (colObject.containsField("targetScale"))
            this.targetScale = Integer.parseInt(String.valueOf(colObject.get("targetScale")));
        else if (colObject.containsField("scale"))
            this.targetScale = (int) colObject.get("scale");

        // Parsing through String.valueOf accepts a number or its text, so 12 and "12" both give
        // 12. The fallback to precision instead needs an Integer.
        if (colObject.containsField("targetPrecision"))
            this.targetPrecision = Integer.parseInt(String.valueOf(colObject.get("targetPrecision")))
            ;
        else if (colObject.containsField("precision"))
            this.targetPrecision = (int) colObject.get("precision");


        if (colObject.containsField("sqlType")) {
            this.sqlType = (int) colObject.get("sqlType");
        }

        // With targetSqlType absent and sqlType present, both fields end up equal after
        // construction.
        if (colObject.containsField("targetSqlType")) {
            this.targetSqlType = (int) colObject.get("targetSqlType");
        } else if (colObject.containsField("sqlType"))
            this.targetSqlType = (int) colObject.get("sqlType");

        if (colObject.containsField("format")) {
            this.format = (String) colObject.get("format");
        }

        if (colObject.containsField("decimalDigits")) {
            this.decimalDigits = (int) colObject.get("decimalDigits");
        }

        if (colObject.containsField("javaType")) {
            this.javaType = (String) colObject.get("javaType");
        }

        if (colObject.containsField("name")) {
            this.name = (String) colObject.get("name");
        }
        if (colObject.containsField("origName")) {
            this.origName = (String) colObject.get("origName");
        }

        if (colObject.containsField("TYPE")) {
            this.type = (String) colObject.get("TYPE");
        }

        if (colObject.containsField("isDateTime")) {
            this.isDateTime = (boolean) colObject.get("isDateTime");
        }

        if (colObject.containsField("size")) {
            this.size = (int) colObject.get("size");
        }

        if (colObject.containsField("categoricalType")) {
            this.categoricalType = (String) colObject.get("categoricalType");
        }

        if (colObject.containsField("numCategories")) {
            this.numCategories = (int) colObject.get("numCategories");
        }

        if (colObject.containsField("categories")) {
            this.categories = (String) colObject.get("categories");
        }

        if (colObject.containsField("categoryFrequencies")) {
            this.categoryFrequencies = (String) colObject.get("categoryFrequencies");
        }

        // The element document is parsed by this same constructor, so arrays of arrays or of
        // structs nest to whatever depth the document has.
        if (colObject.containsField("array_element_type")) {
            this.arrayElementType = new Column((DBObject) colObject.get("array_element_type"));
        }


        if (colObject.containsField("struct_columns")) {
            this.structColumns = new ArrayList<>();
            // Each list entry must be a DBObject, and the entries keep their list order in
            // structColumns.
            BasicDBList colList = ((BasicDBList) colObject.get("struct_columns"));
            for (Object object : colList) {
                DBObject col = (DBObject) object;

                this.structColumns.add(new Column(col));
            }


        }

        if (colObject.containsField("json_schema_node_key")) {
            // Calling toString before Long.valueOf lets the key be stored as any number or as
            // text, so Integer 42 and "42" both give 42L. Text that is not a whole number throws
            // NumberFormatException.
            this.key = Long.valueOf(colObject.get("json_schema_node_key").toString());
        }

        if (colObject.containsField("isExtractedFromFilename")) {
            this.fromFileName = (boolean) colObject.get("isExtractedFromFilename");
            // Only a true flag triggers the regex lookup; false leaves fileNameRegex and
            // fileNameRegexExtractFormat null.
            if (fromFileName)
                this.assignExtractionFromFilenameRegex(colObject);
        }

        if (colObject.containsField("isFilename")) {
            this.isFileName = (boolean) colObject.get("isFilename");
        }
        if (colObject.containsField("isAuditColumn")) {
            setAuditCol((boolean) colObject.get("isAuditColumn"));
        }

        // The same key also sets isPartitionByDerived further down, so both flags hold the same
        // value once construction completes.
        if (colObject.containsField("partition_key_derive_column")) {
            setDerivedColumn((boolean) colObject.get("partition_key_derive_column"));
        }

        if (colObject.containsField("is_epoch")) {
            setEpoch((boolean) colObject.get("is_epoch"));
        }


        if (colObject.containsField("origSqlType")) {
            this.orginalSqlType = (int) colObject.get("origSqlType");
        }

        if (colObject.containsField("parent_col")) {
            this.parentCol = (String) colObject.get("parent_col");
        }

        if (colObject.containsField("derive_regex")) {
            this.deriveRegex = (String) colObject.get("derive_regex");
        }

        if (colObject.containsField("derive_extractor")) {
            this.deriveExtractor = (String) colObject.get("derive_extractor");
        }

        if (colObject.containsField("derive_function")) {
            this.deriveFunction = (String) colObject.get("derive_function");
        }

        if (colObject.containsField("split_by_key_derive_column")) {
            this.isSplitByDerived = colObject.get("split_by_key_derive_column") == null ? false : (boolean) colObject.get("split_by_key_derive_column");
        }

        if (colObject.containsField("partition_key_derive_column")) {
            this.isPartitionByDerived = colObject.get("partition_key_derive_column") == null ? false : (boolean) colObject.get("partition_key_derive_column");
        }

        if(colObject.containsField("is_mixed_element_text_content"))
        {   this.isMixedElementTextContent = colObject.get("is_mixed_element_text_content") == null ?false : (boolean) colObject.get("is_mixed_element_text_content");  }
        else { this.isMixedElementTextContent= false; }

        if(colObject.containsField("is_recursive_data_text_content"))
        {   this.isRecursiveDataTextContent = colObject.get("is_recursive_data_text_content") == null ? false: (boolean) colObject.get("is_recursive_data_text_content"); }
        else { this.isRecursiveDataTextContent= false; }

    }

    /**
     * Requires a non-null extractionFromFilenameRegex entry, which the cast needs to be a
     * BasicDBObject. Otherwise IWException propagates out of the constructor. The regex is
     * assigned before the extract format, and either helper can throw.
     */
    private void assignExtractionFromFilenameRegex(DBObject colObject) {
        if (colObject.containsField("extractionFromFilenameRegex") && colObject.get("extractionFromFilenameRegex") != null) {
            this.extractionFromFilenameRegex = (BasicDBObject) colObject.get("extractionFromFilenameRegex");

            this.assignFileNameRegex();
            this.assignFileNameRegexExtractFormat();
        } else
            throw new IWException("file name regex and format not specified or is null.");
    }

    /**
     * Stores the sub-document's extract entry. It runs after assignFileNameRegex, which has
     * already required the regex key.
     */
    private void assignFileNameRegexExtractFormat() {

        if (extractionFromFilenameRegex.containsField("regex"))
            this.fileNameRegexExtractFormat = extractionFromFilenameRegex.getString("extract");
        else throw new IWException("field extract is not present");
    }

    /**
     * BasicDBObject.getString gives the value's string form, or null when the stored value is
     * null.
     */
    private void assignFileNameRegex() {

        if (extractionFromFilenameRegex.containsField("regex"))
            this.fileNameRegex = extractionFromFilenameRegex.getString("regex");
        else throw new IWException("field regex is not present");
    }


    /**
     * Nested struct and array element columns print through their own toString, so the output
     * grows with nesting depth. targetScale, targetPrecision, targetSqlType and isEpoch are not
     * included.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Column{");
        sb.append("scale=").append(scale);
        sb.append(", precision=").append(precision);
        sb.append(", sqlType=").append(sqlType);
        sb.append(", decimalDigits=").append(decimalDigits);
        sb.append(", javaType='").append(javaType).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", origName='").append(origName).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", isDateTime=").append(isDateTime);
        sb.append(", size=").append(size);
        sb.append(", categoricalType='").append(categoricalType).append('\'');
        sb.append(", numCategories=").append(numCategories);
        sb.append(", categories='").append(categories).append('\'');
        sb.append(", categoryFrequencies='").append(categoryFrequencies).append('\'');
        sb.append(", format='").append(format).append('\'');
        sb.append(", structColumns=").append(structColumns);
        sb.append(", arrayElementType=").append(arrayElementType);
        sb.append(", isMixedElementTextContent=").append(isMixedElementTextContent);
        sb.append(", isRecursiveDataTextContent=").append(isRecursiveDataTextContent);
        sb.append(", key=").append(key);
        sb.append(", fromFileName=").append(fromFileName);
        sb.append(", isFileName=").append(isFileName);
        sb.append(", extractionFromFilenameRegex=").append(extractionFromFilenameRegex);
        sb.append(", fileNameRegex='").append(fileNameRegex).append('\'');
        sb.append(", fileNameRegexExtractFormat='").append(fileNameRegexExtractFormat).append('\'');
        sb.append(", isAuditCol=").append(isAuditCol);
        sb.append(", isDerivedColumn=").append(isDerivedColumn);
        sb.append(", orginalSqlType=").append(orginalSqlType);
        sb.append(", parentCol='").append(parentCol).append('\'');
        sb.append(", deriveRegex='").append(deriveRegex).append('\'');
        sb.append(", deriveExtractor='").append(deriveExtractor).append('\'');
        sb.append(", deriveFunction='").append(deriveFunction).append('\'');
        sb.append(", isSplitByDerived=").append(isSplitByDerived);
        sb.append(", isPartitionByDerived=").append(isPartitionByDerived);
        sb.append('}');
        return sb.toString();
    }

    public int getScale() {
        return scale;
    }

    /**
     * Changes only scale; targetScale keeps the value it got at construction.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getSqlType() {
        return sqlType;
    }

    /**
     * Equals getSqlType when the document had no targetSqlType key.
     */
    public int getTargetSqlType() {
        return targetSqlType;
    }

    /**
     * Changes only sqlType; targetSqlType keeps the value copied at construction.
     */
    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrigName() {
        return origName;
    }

    public void setOrigName(String origName) {
        this.origName = origName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isDateTime() {
        return isDateTime;
    }

    public void setDateTime(boolean dateTime) {
        isDateTime = dateTime;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getCategoricalType() {
        return categoricalType;
    }

    public void setCategoricalType(String categoricalType) {
        this.categoricalType = categoricalType;
    }

    public int getNumCategories() {
        return numCategories;
    }

    public void setNumCategories(int numCategories) {
        this.numCategories = numCategories;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getCategoryFrequencies() {
        return categoryFrequencies;
    }

    public void setCategoryFrequencies(String categoryFrequencies) {
        this.categoryFrequencies = categoryFrequencies;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Returns the list held by this object, so changes made through it affect this Column. Returns
     * null when no struct_columns key was read.
     */
    public List<Column> getStructColumns() {
        return structColumns;
    }

    /**
     * null when the document had no array_element_type key.
     */
    public Column getArrayElementType() {
        return arrayElementType;
    }

    public long getKey() {
        return key;
    }

    public boolean isFileName() {
        return isFileName;
    }

    /**
     * True only when isExtractedFromFilename was true, in which case the constructor has also set
     * fileNameRegex.
     */
    public boolean fromFileName() {
        return fromFileName;
    }

    public String getFileNameRegex() {
        return fileNameRegex;
    }

    public String getFileNameRegexExtractFormat() {
        return fileNameRegexExtractFormat;
    }

    public boolean isAuditCol() {
        return isAuditCol;
    }

    public void setAuditCol(boolean auditCol) {
        isAuditCol = auditCol;
    }

    public boolean isDerivedColumn() {
        return isDerivedColumn;
    }

    public void setDerivedColumn(boolean derivedColumn) {
        isDerivedColumn = derivedColumn;
    }

    /**
     * Boxes the int field, so the result is never null; it is 0 when origSqlType was absent.
     */
    public Integer getOrginalSqlType() {
        return orginalSqlType;
    }

    public void setOrginalSqlType(int orginalSqlType) {
        this.orginalSqlType = orginalSqlType;
    }

    /**
     * For example, deriveRegex and deriveExtractor both non-empty gives true. Only deriveRegex
     * set, with no deriveFunction, gives false.
     */
    public boolean isDerived() {
        return isRegexDerived() || isFunctionDerived();
    }

    /**
     * StringUtils.isEmpty treats null and "" alike, so both strings must hold at least one
     * character.
     */
    public boolean isRegexDerived() {
        return !StringUtils.isEmpty(deriveRegex) && !StringUtils.isEmpty(deriveExtractor);
    }

    /**
     * True when deriveFunction is neither null nor empty.
     */
    public boolean isFunctionDerived() {
        return !StringUtils.isEmpty(deriveFunction) && !StringUtils.isEmpty(deriveFunction);
    }

    public String getParentCol() {
        return parentCol;
    }

    public void setParentCol(String parentCol) {
        this.parentCol = parentCol;
    }

    /**
     * Falls back to scale when the document had no targetScale key.
     */
    public int getTargetScale() {
        return targetScale;
    }

    /**
     * Falls back to precision when the document had no targetPrecision key.
     */
    public int getTargetPrecision() {
        return targetPrecision;
    }

    public String getDeriveRegex() {
        return deriveRegex;
    }

    public String getDeriveExtractor() {
        return deriveExtractor;
    }

    public String getDeriveFunction() {
        return deriveFunction;
    }


    public boolean isSplitByDerived() {
        return isSplitByDerived;
    }

    public boolean isPartitionByDerived() {
        return isPartitionByDerived;
    }

    /**
     * Returns false rather than null after construction, unless the setter has stored null.
     */
    public Boolean getMixedElementTextContent() {
        return isMixedElementTextContent;
    }

    public void setMixedElementTextContent(Boolean mixedElementTextContent) {
        isMixedElementTextContent = mixedElementTextContent;
    }

    public Boolean getRecursiveDataTextContent() {
        return isRecursiveDataTextContent;
    }

    public void setRecursiveDataTextContent(Boolean recursiveDataTextContent) {
        isRecursiveDataTextContent = recursiveDataTextContent;
    }

    /**
     * Read from is_epoch; false when that key is absent.
     */
    public boolean isEpoch() {
        return isEpoch;
    }

    public void setEpoch(boolean epoch) {
        isEpoch = epoch;
    }
}
