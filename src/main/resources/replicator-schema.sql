-- Tables of the replicator's audit log and state database (PostgreSQL; on MySQL use BIGINT AUTO_INCREMENT for BIGSERIAL).
-- Names are the defaults; the jobs take others from their settings.
CREATE TABLE audit_log (id BIGSERIAL PRIMARY KEY, create_time TIMESTAMP, command_type VARCHAR(64), command TEXT, query_id VARCHAR(256), username VARCHAR(256), read_count INT, write_count INT);
CREATE TABLE audit_objects (id BIGSERIAL PRIMARY KEY, audit_log_id BIGINT NOT NULL, category VARCHAR(16), type VARCHAR(32), name VARCHAR(4000));
CREATE TABLE replication_jobs (id BIGSERIAL PRIMARY KEY, create_time TIMESTAMP, update_time TIMESTAMP, workflow_run_id VARCHAR(64), audit_log_id BIGINT, operation VARCHAR(64), object_type VARCHAR(16), object_name VARCHAR(4000), status VARCHAR(16), extras TEXT);
CREATE TABLE key_value (key_string VARCHAR(256) PRIMARY KEY, value_string VARCHAR(4000));
