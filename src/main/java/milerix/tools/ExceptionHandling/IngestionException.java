/*
 * Maps each source-ingestion error constant to a fixed integer code, which callers read through
 * the ErrorCode contract. Codes use Java underscore literals, so 1_10 is the integer 110 and not a
 * separate group. The constants run consecutively from 101 to 129 in declaration order.
 */
package milerix.tools.ExceptionHandling;

public enum IngestionException implements ErrorCode {

    // error codes for source ingestion

    DRIVER_NOT_FOUND(1_01),
    DATABASE_CONNECTION_FAILURE(1_02),
    CAN_NOT_CONNECT_TO_DATABASE(1_03),
    METADATA_NOT_FOUND(1_04),
    UNKNOWN_SOURCE_TYPE(1_05),
    SCHEMA_SAVE_ERROR(1_06),
    MISSING_LOG_PROPERTIES(1_07),
    UNKNOWN_JOB_TYPE(1_08),
    MISSING_SOURCE_IN_MONGO(1_09),
    ERROR_PARSING_DATE(1_10),
    SOURCE_ROW_COUNT_NOT_SUPPORTED(1_11),
    CAN_NOT_GET_ROW_COUNT(1_12),
    CAN_NOT_CLOSE_RESULTSET(1_13),
    TABLE_MISSING_IN_MONGO(1_14),
    ERROR_WHILE_GENERATING_QUERY(1_15),
    FETCH_SIZE_LESS_THAN_EQUAL_TO_ZERO(1_16),
    ERROR_COMPUTING_CATEGORICAL_DATA(1_17),
    ERROR_GENERATING_QUERY(1_18),
    AUDIT_COLUMN_PARTITION_DERIVE_NOT_SUPPORTED(1_19),
    AUDIT_COLUMN_SPLIT_DERIVE_NOT_SUPPORTED(1_20),
    SCHEMA_DELTA_ORC_CONVERSION_FAILED(1_21),
    ERROR_STARTING_LOGMINER(1_22),
    ERROR_RUNNING_QUERY(1_23),
    ERROR_CREATING_TEMP_TABLE_FOR_LOGMINER(1_24),
    ERROR_WHILE_COMPARING_SCHEMA(1_25),
    PATTERN_NOT_FOUND_IN_FILENAME(1_26),
    SFTP_PROPERTIES_NOT_SPECIFIED(1_27),
    CAN_NOT_GET_DATABASE_METADATA(1_28),
    REORGANIZE_REQUIRED(1_29);




    /**
     * Set once by the constructor and never changed, so each constant's code is fixed for the life
     * of the program.
     */
    private final int number;

    IngestionException(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }


}
