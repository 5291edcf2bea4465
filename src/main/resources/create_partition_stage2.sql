CREATE DATABASE IF NOT EXISTS #DB
CREATE EXTERNAL TABLE IF NOT EXISTS #DB.data_copy_stage2 (status STRING, source_file STRING, destination_directory STRING, file_size BIGINT, reason STRING, copy_time BIGINT, checksum STRING, checksum_modification_time STRING) PARTITIONED BY (workflow_run_id STRING) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t'
ALTER TABLE #DB.data_copy_stage2 ADD IF NOT EXISTS PARTITION (workflow_run_id='#PARTITION') LOCATION '#LOG/stage2/log'
