/*
 * Two error constants, each holding a fixed integer code; the underscore literal 5_01 is simply
 * 501.
 */
package milerix.tools.ExceptionHandling;

public enum GenricException implements ErrorCode {

    DATE_PARSE_EXCEPTION(5_01),
    DECRYPT_PASSWORD_EXCEPTION(5_02);

    private final int number;

    GenricException(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }


}
