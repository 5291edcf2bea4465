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
    source_semistructured_reorganize, source_test_connection, export_data, delete_entity, delete_entity_records
}
