-- source tables for examples/rdbms-postgres.json: psql -h 127.0.0.1 -U milerix milerix_test -f examples/rdbms-postgres.sql
drop schema if exists rdbms_src cascade;
create schema rdbms_src;
create table rdbms_src.customers (id int primary key, name varchar(40), balance decimal(10,2), active boolean, updated_at timestamp);
create table rdbms_src.orders (order_id bigint primary key, customer_id int, amount double precision, order_date date, note text, updated_at timestamp);
insert into rdbms_src.customers values (1,'Ann',10.50,true,'2024-01-01 10:00:00'),(2,'Bob',20.00,false,'2024-01-02 10:00:00'),(3,'Cid',-3.25,true,'2024-01-03 10:00:00');
insert into rdbms_src.orders values (100,1,9.5,'2024-02-01','first','2024-02-01 09:00:00');
