/*
 * Flags each value it emits as current-view data rather than a change record.
 */
package milerix.discovery.incremental;

public class CurrentDataMergeMapper extends MergeJoinMapper {
    @Override
    public void setPatch() {
        value.isPatch(false);
    }
}
