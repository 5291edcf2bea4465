/*
 * Maps JDBC type codes from java.sql.Types, with size, precision and scale, to Teradata column
 * type text for a single column. Unlike the other mappers, it uses hasSpecialCharacters to choose
 * a Unicode VARCHAR, and it uses jobId and jobType to record binary columns in the job summary.
 */
package milerix.discovery.export.rdbms.type;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.progress.ProgressUtil;

import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeradataTypeUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(TeradataTypeUtil.class.getName());

    /**
     * Zero size or precision is raised to 1 first. A null type throws NullPointerException on
     * unboxing. Codes with no branch, including NVARCHAR, return null, while ARRAY, JAVA_OBJECT
     * and STRUCT throw IWException.
     */
    public static String getSQLType(Integer type, Integer size, Integer precision, Integer scale, Boolean hasSpecialCharacters, String jobId, String jobType){
        if(size!=null && size == 0){
            size = 1;
        }
        if(precision!=null && precision == 0){
            precision = 1;
        }

        if(type == Types.VARCHAR){
            // A null flag counts as false, so size 40 gives "VARCHAR (40)". Only a true flag adds
            // CHARACTER SET UNICODE.
            if(hasSpecialCharacters != null && hasSpecialCharacters) {
                return "VARCHAR (" + size + ") CHARACTER SET UNICODE";
            }
            return "VARCHAR (" + size + ")";
        }
        else if(type == Types.DECIMAL){
            if(scale!=null && precision !=null){
                return "DECIMAL (" + precision + "," + scale + ")";
            }
            if(precision!=null ) {
                return "DECIMAL ("+precision +")";
            }
            return "DECIMAL (10,0)";
        }
        else if(type == Types.FLOAT){
            return "FLOAT ("+ precision +")";
        }
        else if (type == Types.DOUBLE){
            return "DOUBLE PRECISION";
        }
        else if(type == Types.DATE){
            return "DATE";
        }
        else if(type == Types.TIMESTAMP){
            return "TIMESTAMP";
        }
        else if(type == Types.INTEGER){
            return "INTEGER";
        }
        else if(type == Types.TINYINT){
            return "BYTEINT";
        }
        else if(type == Types.SMALLINT){
            return "SMALLINT";
        }
        else if(type == Types.BIGINT){
            return "BIGINT";
        }
        else if(type == Types.CHAR){
            return "CHAR ("+size+")";
        }
        else if(type == Types.BOOLEAN){
            // BOOLEAN maps to BYTEINT, the same type as TINYINT.
            return "BYTEINT";
        }
        else if(type == Types.BINARY){
            // For every BINARY column, the note is added to the job summary and logged before BLOB
            // is returned with the given size.
            ProgressUtil.addToJobSummary(jobId, jobType,"Binary type is supported with \"Batch Insert \" mode only. ");
            LOGGER.warn("Binary type is supported with \"Batch Insert \" mode only. ");
            return "BLOB("+size+")";
        }
        else if(type == Types.ARRAY){
            throw new IWException("ARRAY data export is not supported, as of now.");
        }
        else if(type == Types.JAVA_OBJECT){
            throw new IWException("JAVA_OBJECT(MAP and Union) data export is not supported, as of now.");
        }
        else if(type == Types.STRUCT){
            throw new IWException("STRUCT data export is not supported, as of now.");
        }
        return null;
    }
}
