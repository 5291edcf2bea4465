drop database if exists qs_chunk;
create database qs_chunk;
create table qs_chunk.orders(id int, region varchar(10), placed date);
insert into qs_chunk.orders values (1,'east','2024-01-05'),(2,'west','2024-01-20'),(3,'east','2024-02-02'),(4,'north','2024-03-09'),(5,'east',null);
