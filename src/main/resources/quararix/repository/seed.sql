-- The rows a new repository starts with, one statement a line.
-- The parameter settings per data type, which the configuration service updates.
insert into t_datatyperefparam (c_type) values ('STRING')
insert into t_datatyperefparam (c_type) values ('ASCII')
insert into t_datatyperefparam (c_type) values ('INTEGER')
insert into t_datatyperefparam (c_type) values ('LONG')
insert into t_datatyperefparam (c_type) values ('DOUBLE')
insert into t_datatyperefparam (c_type) values ('DATE')
insert into t_datatyperefparam (c_type) values ('TIME')
insert into t_datatyperefparam (c_type) values ('DATETIME')
