/*
 * Lowercase constant names matter, because valueOf and name() convert to and from the stored
 * strings only on an exact match; renaming a constant stops existing jobs of that type from
 * reading back. Variants differ by suffix for the loading tool, such as tpt and bcp, and by
 * structured or semistructured source.
 */
package io.milerix.platform.common.core;

/**
 * Platform job kinds; names match the jobType strings stored in the "jobs" documents.
 */
public enum EntityJobType {
    source_crawl, fetch_metadata, source_cdc, source_cdc_merge, source_merge, source_switch, source_reorganize,
    source_reconcile, source_crawl_chunk_load, source_crawl_tpt, source_crawl_bcp, source_cdc_tpt, source_cdc_bcp,
    source_structured_crawl, source_structured_cdc, source_structured_merge, source_structured_cdc_merge,
    source_structured_fetch_metadata, source_structured_reorganize, source_semistructured_crawl,
    source_semistructured_cdc, source_semistructured_merge, source_semistructured_cdc_merge,
    source_semistructured_reorganize, source_test_connection, export_data, delete_entity, delete_entity_records, source_stage_tpt, source_stage_bcp,
    source_crawl_stage_tpt, source_crawl_stage_bcp, source_crawl_process_tpt, source_crawl_process_bcp, source_merge_tpt,
    source_merge_bcp, source_stage_cdc_tpt, source_stage_cdc_bcp, source_stage_cdc_merge_tpt, source_stage_cdc_merge_bcp,
    source_semistructured_append
}
