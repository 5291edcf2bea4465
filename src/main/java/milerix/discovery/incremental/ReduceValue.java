/*
 * Pairs a record object with a flag that tells whether it is a patch or an existing record; the
 * reducers split their values on this flag.
 */
package milerix.discovery.incremental;

public class ReduceValue{
    private Object record;
    private boolean isPatch;

    public ReduceValue(Object record, boolean isPatch) {
        this.record = record;
        this.isPatch = isPatch;
    }

    public Object getRecord() {
        return record;
    }

    public void setRecord(Object record) {
        this.record = record;
    }

    public boolean isPatch() {
        return isPatch;
    }

    /**
     * Overloads the getter's name and takes a parameter, so it acts as the flag's setter.
     */
    public void isPatch(boolean isPatch) {
        this.isPatch = isPatch;
    }
}
