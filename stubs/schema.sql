-- Stand-in for the host platform's database: the plain tables the module's own SQL names, and the
-- design row of the host's plan order entity (derived from the plan order template).
create table t_mrp_caculatelog (fid bigint primary key, fmrpid varchar(64));
create table T_META_ENTITYDESIGN (fid varchar(64) primary key, fnumber varchar(64), fparentid varchar(64));
insert into T_META_ENTITYDESIGN values ('mrp_planorder', 'mrp_planorder', '266JL+3OF5U=');
