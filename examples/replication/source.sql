DROP DATABASE IF EXISTS repl_demo CASCADE -- deletes /tmp/milerix-repl/src/repl_demo.db with any files in it: copy p0 in after this file
CREATE DATABASE repl_demo LOCATION 'file:///tmp/milerix-repl/src/repl_demo.db'
CREATE EXTERNAL TABLE repl_demo.sales (id INT, name STRING) PARTITIONED BY (ds STRING) ROW FORMAT DELIMITED FIELDS TERMINATED BY ',' LOCATION 'file:///tmp/milerix-repl/src/repl_demo.db/sales'
ALTER TABLE repl_demo.sales ADD PARTITION (ds='2024')
