/*
 * Plugs Vertica SQL into the inherited import flow by overriding hooks the parent calls. Query
 * building and the masking statement delegate to Vertica helpers, derived split columns use
 * DATE_PART, and a fixed table maps derive-function names to Vertica split-format constants.
 */
package milerix.discovery.dbcrawler.rdbms.databases.vertica;

import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.databases.redshift.RedshiftImport;
import milerix.discovery.utils.DataMaskingUtils;
import milerix.discovery.utils.QueryUtils;
import milerix.tools.config.IWConstants;

/**
 * Vertica data import: the Redshift import flow with Vertica's queries, split formats, masking
 * statement and DATE_PART for derived split columns.
 */
public class VerticaImport extends RedshiftImport {

    public VerticaImport(String url, String dbUser, String dbPassword, String driver, String jobId, boolean isCDC,
                         boolean isTPTorBCP) {
        super(url, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
    }

    /**
     * Maps the short field codes y, mon and d to Vertica part names and passes any other code
     * through unchanged. For example, field mon with column created gives DATE_PART('MONTH',
     * "created"). The column is double-quoted so mixed-case names keep their case.
     */
    @Override
    protected String extract(String field, String column) {
        String part = "y".equals(field) ? "YEAR" : "mon".equals(field) ? "MONTH" : "d".equals(field) ? "DAY" : field;
        return "DATE_PART('" + part + "', \"" + column + "\")";
    }

    @Override
    protected String fullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {
        return QueryUtils.getVerticaFullyQualifiedQuery(tableObj, origTableObject, queryType, tableCategory);
    }

    @Override
    protected String incrementalCDCQuery(DBObject tableObj, DBObject origTableObject, String schema, String queryType, String loadTime) {
        return QueryUtils.getVerticaIncrementalCDCQuery(tableObj, origTableObject, schema, queryType, loadTime);
    }

    @Override
    protected String fixedMaskedColumnAddStatement(String originalName, String modifiedName, String pattern) {
        return DataMaskingUtils.getVerticaFixedMaskedColumnAddStatement(originalName, modifiedName, pattern);
    }

    @Override
    public String getSplitFormat(String derive_function) {
        // The match is exact and case-sensitive. An unknown name returns null, and a null argument
        // throws NullPointerException.
        if (derive_function.equals("day-num-in-month")) {
            return IWConstants.VERTICA_SPLIT_DAY_NUM_IN_MONTH_FORMAT;
        } else if (derive_function.equals("month")) {
            return IWConstants.VERTICA_SPLIT_MONTH_FORMAT;
        } else if (derive_function.equals("month-num-overall")) {
            return IWConstants.VERTICA_SPLIT_MONTH_NUM_OVERALL_FORMAT;
        } else if (derive_function.equals("quarter")) {
            return IWConstants.VERTICA_SPLIT_QUARTER_FORMAT;
        } else if (derive_function.equals("year")) {
            return IWConstants.VERTICA_SPLIT_YEAR_FORMAT;
        } else if (derive_function.equals("year-month")) {
            return IWConstants.VERTICA_SPLIT_YEAR_MONTH_FORMAT;
        } else if (derive_function.equals("month-day")) {
            return IWConstants.VERTICA_SPLIT_MONTH_DAY_FORMAT;
        }
        return null;
    }

    /**
     * Fixed database type string reported for this import.
     */
    @Override
    public String getDBType() {
        return "VERTICA";
    }
}
