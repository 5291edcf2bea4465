drop database if exists qs_src_qs_dst cascade;
create database qs_src_qs_dst;
create table qs_src_qs_dst.replication_step1_output(workflow_run_id string, path string, size bigint);
insert into qs_src_qs_dst.replication_step1_output values ('5f0000000000000000000823','/a/b',10),('5f0000000000000000000823','/a/c',20),('other','/x',1);
drop database if exists qs_feedback cascade;
create database qs_feedback;
create table qs_feedback.data_copy_stage1(workflow_run_id string, src string);
insert into qs_feedback.data_copy_stage1 values ('5f0000000000000000000823','/d/e');
