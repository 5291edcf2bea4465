/*
 * One constant, STATUS_CHECK_STUCK, carrying code 701, exposed through the ErrorCode getNumber
 * contract.
 */
package milerix.tools.ExceptionHandling;

public enum MrJobException implements ErrorCode{

    STATUS_CHECK_STUCK(7_01);

    private final int number;

    MrJobException(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }

}
