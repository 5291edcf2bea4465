/*
 * Builds SELECT-list fragments that mask a column for several databases. Each fragment starts with
 * a comma, so it can be appended after earlier columns, and is aliased to modifiedName. The regex
 * variants wrap the column in REGEXP_REPLACE; for Oracle and Teradata, non-string columns (judged
 * by QueryUtils.getStringTypes) go through TO_CHAR first. The fixed variants emit a literal in
 * place of the column's value. Single quotes in the patterns are doubled for SQL, except in the
 * MariaDB fixed variant.
 */
package milerix.discovery.utils;

import milerix.discovery.dbcrawler.rdbms.databases.teradata.TeradataImport;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataMaskingUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(TeradataImport.class.getName());

    /**
     * sqlType is matched against the JDBC type codes that QueryUtils lists as string types for
     * Oracle. Example: NAME, NAME_M, regex "\d" and pattern "X" on a string column give `,
     * REGEXP_REPLACE("NAME",'\d','X') as "NAME_M" `.
     */
    public static String getOracleRegexMaskedColumnAddStatement(String originalName, String modifiedName, String syncType, Integer sqlType,String regex,String pattern){
        List<Integer> stringTypes = QueryUtils.getStringTypes("ORACLE");
        // Doubling quotes keeps each value inside its SQL literal, so O'Brien becomes O''Brien.
        regex = regex.replace("'","''");
        pattern = pattern.replace("'","''");
        if(stringTypes.contains(sqlType)){
            LOGGER.info("This is a string-type column, no need to cast for masking.");
            return ", REGEXP_REPLACE(\""+originalName+"\",'" +regex+"','"+pattern+"') as \""+ modifiedName+"\" ";

        }
        else{
            LOGGER.info("This is not a string type column, casting will have to be done to mask");
            return ", REGEXP_REPLACE(TO_CHAR(\""+originalName+"\"),'" +regex+"','"+pattern+"') as \""+ modifiedName+"\" ";
        }
    }
    public static String getOracleFixedMaskedColumnAddStatement(String originalName, String modifiedName, String syncType, String replacePattern){
        replacePattern = replacePattern.replace("'","''");
        LOGGER.info("The column:"+originalName+ "will be replaced by the fixed matching pattern");
        // The column itself is not read; every row gets the same literal under the new alias.
        return ",'"+replacePattern +"' as \""+ modifiedName+"\" ";

    }

    public static String getTeradataRegexMaskedColumnAddStatement(String originalName, String modifiedName, String syncType, Integer sqlType, String oldType, String regex, String pattern){
        List<Integer> stringTypes = QueryUtils.getStringTypes("TERADATA");
        regex = regex.replace("'","''");
        pattern = pattern.replace("'","''");
        LOGGER.info("the old type is: "+oldType);
        if(stringTypes.contains(sqlType)){
            LOGGER.info("This is a string-type column, no need to cast for masking.");
            // In the string branch the result is cast back to oldType, such as VARCHAR(50), so the
            // masked column keeps its declared type. The non-string branch below returns TO_CHAR
            // text without a cast back.
            return ", CAST (REGEXP_REPLACE(\""+originalName+"\",'" +regex+"','"+pattern+"') as "+oldType +") as \""+ modifiedName+"\" ";

        }
        else{
            LOGGER.info("This is not a string type column, casting will have to be done to mask");
            return ", REGEXP_REPLACE(TO_CHAR(\""+originalName+"\"),'" +regex+"','"+pattern+"') as \""+ modifiedName+"\" ";
        }
    }

    public static String getTeradataFixedMaskedColumnAddStatement(String originalName, String modifiedName, String syncType, String oldType, String replacePattern, Integer colSize){
        LOGGER.info("The column:"+originalName+ "will be replaced by the fixed matching pattern");
        replacePattern = replacePattern.replace("'","''");
        // The Teradata conversion form gives the literal the column's size. For example, colSize
        // 20 and pattern XXX give `,'XXX' (VARCHAR(20))  as "C" `.
        return ",'"+replacePattern +"' (VARCHAR("+colSize+"))  as \""+ modifiedName+"\" ";

    }

    public static String getSQLServerFixedColumnAddStatement(String originalName, String modifiedName, String replacePattern){
        replacePattern = replacePattern.replace("'","''");
        return ",'"+replacePattern+ "' as \""+modifiedName+"\" ";
    }

    public static String getDB2FixedColumnAddStatement(String originalName, String modifiedName, String syncType, String replacePattern){
        replacePattern = replacePattern.replace("'","''");
        // The column's own value is searched for within itself and replaced by the literal, so a
        // non-empty value turns into the pattern.
        return ", REPLACE(\""+originalName+"\",\""+originalName+"\",'" +replacePattern+"') as \""+ modifiedName+"\" ";

    }
    public static String getDB2RegexMaskedColumnAddStatement(String originalName, String modifiedName, String syncType, Integer sqlType, String regex, String pattern){
        regex = regex.replace("'","''");
        pattern = pattern.replace("'","''");

        LOGGER.info("This is a string-type column, no need to cast for masking.");
        // Here the original name is not quoted, no cast is applied, and sqlType is not consulted.
        return ", REGEXP_REPLACE("+originalName+",'" +regex+"','"+pattern+"') as \""+ modifiedName+"\" ";

    }

    public static String getMariaDBFixedColumnAddStatement(String originalName, String modifiedName, String replacePattern){
        // Unlike the other methods, this one escapes quotes with a backslash, so O'Brien becomes
        // O\'Brien. The identifiers are quoted with backticks.
        replacePattern = replacePattern.replace("'","\\'");
        LOGGER.info("The column:"+originalName+ "will be replaced by the fixed matching pattern");
        return ",'"+replacePattern+ "' as `"+modifiedName+"` ";
    }

    public static String getMariaDBRegexMaskedColumnAddStatement(String originalName, String modifiedName, Integer sqlType,String regex,String pattern){
        regex = regex.replace("'","''");
        pattern = pattern.replace("'","''");
        return ", REGEXP_REPLACE(`" +originalName+"`,'"+regex+"','"+pattern+"') as `"+ modifiedName+"` ";
    }

    public static String getSybaseFixedMaskedColumnAddStatement(String originalName, String modifiedName, String replacePattern){
        replacePattern = replacePattern.replace("'","''");
        // This uses the same trick of replacing the whole value as the DB2 fixed variant, written
        // with str_replace.
        return ", str_replace(\""+originalName+"\",\""+originalName+"\",'" +replacePattern+"') as \""+ modifiedName+"\" ";
    }

    /**
     * The SAP HANA, PostgreSQL, Redshift and Vertica fixed variants all emit the same
     * quoted-literal form with a double-quoted alias.
     */
    public static String getSAPHanaFixedMaskedColumnAddStatement(String originalName, String modifiedName, String replacePattern) {
        replacePattern = replacePattern.replace("'", "''");
        return ",'" + replacePattern + "' as \"" + modifiedName + "\" ";
    }

    public static String getPostgreSQLFixedMaskedColumnAddStatement(String originalName, String modifiedName, String replacePattern) {
        replacePattern = replacePattern.replace("'", "''");
        return ",'" +replacePattern + "' as \"" + modifiedName + "\" ";
    }

    public static String getRedshiftFixedMaskedColumnAddStatement(String originalName, String modifiedName, String pattern) {
        pattern = pattern.replace("'", "''");
        return ",'" +pattern + "' as \"" + modifiedName + "\" ";
    }

    public static String getVerticaFixedMaskedColumnAddStatement(String originalName, String modifiedName, String replacePattern) {
        replacePattern = replacePattern.replace("'", "''");
        return ",'" + replacePattern + "' as \"" + modifiedName + "\" ";
    }
}
