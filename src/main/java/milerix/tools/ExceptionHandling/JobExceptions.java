/*
 * Five error constants with fixed integer codes 201 to 205, written as underscore literals and
 * returned by getNumber.
 */
package milerix.tools.ExceptionHandling;

public enum  JobExceptions implements ErrorCode {

    // error codes for jobs

    ARGUMENTS_PARSE_EXCEPTION(2_01),
    MISSING_JOB_OBJECT(2_02),
    MISSING_PARAMS_OBJECT(2_03),
    INVALID_JOB_ID(2_04),
    PARAM_MISSING(2_05);


    private final int number;

    JobExceptions(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }


}
