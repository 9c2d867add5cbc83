-- A small metric library: metrics (a tree), attributes (each one a column of the fact table),
-- the fact table, and the value lists of the four report parameters.
create table ml_metric(m_code varchar(20) primary key, m_name varchar(50), m_parent varchar(20), m_order varchar(5));
insert into ml_metric values('M1', '营业收入', null, '1'), ('M2', '营业成本', null, '2'), ('M3', '营业利润', null, '3'),
  ('M11', '主营业务收入', 'M1', '1');
create table ml_attr(a_code varchar(20) primary key, a_name varchar(50), a_field varchar(30), a_parent varchar(20), a_type varchar(10));
insert into ml_attr values('CUR', '本期', 'COL_CUR', null, 'DOUBLE'), ('BUD', '预算', 'COL_BUD', null, 'DOUBLE');
create table ml_fact(metric varchar(20), org varchar(10), biz_date date, currency varchar(10), interval_code varchar(5),
  col_cur double, col_bud double);
insert into ml_fact values
  ('M1', '000', '2024-02-29', 'CNY', 'M', 1200, 1000), ('M2', '000', '2024-02-29', 'CNY', 'M', 700, 650),
  ('M1', '000', '2024-01-31', 'CNY', 'M', 1100, 900), ('M2', '000', '2024-01-31', 'CNY', 'M', 650, 600),
  ('M1', '001', '2024-02-29', 'CNY', 'M', 860, 800), ('M2', '001', '2024-02-29', 'CNY', 'M', 310, 300);
create table ml_org(code varchar(10), name varchar(50), parent varchar(10));
insert into ml_org values('000', '总部', null), ('001', '第一分部', '000'), ('002', '第二分部', '000');
create table ml_currency(code varchar(10), name varchar(50));
insert into ml_currency values('CNY', '人民币'), ('USD', '美元');
create table ml_interval(name varchar(20), alias varchar(20));
insert into ml_interval values('MONTH', '月'), ('DAY', '日');
