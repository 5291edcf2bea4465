drop schema if exists qs_chunk cascade;
create schema qs_chunk;
create table qs_chunk.orders(id int, region varchar(10), placed date);
insert into qs_chunk.orders values (1,'east','2024-01-05'),(2,'west','2024-01-20'),(3,'east','2024-02-02'),(4,'north','2024-03-09'),(5,'east',null);
drop table if exists public.qs_state;
create table public.qs_state(id int, state varchar(10));
insert into public.qs_state values (1,'done'),(2,'copying');
