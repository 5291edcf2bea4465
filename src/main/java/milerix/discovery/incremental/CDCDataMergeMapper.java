package milerix.discovery.incremental;

/**
 * Mapper for CDC data Input
 *
 * */
public class CDCDataMergeMapper extends MergeJoinMapper {
    @Override
    public void setPatch() {
        // Values from this mapper are flagged as CDC records, which the reducers treat as patches.
        value.isPatch(true);
    }
}
