insert into t_datasource (c_datasrcid, c_name, c_driver, c_url, c_user, c_password, c_drivertype)
  values ('ds_sales', 'sales', 'org.h2.Driver', 'jdbc:h2:mem:free_sales;MODE=MySQL;DB_CLOSE_DELAY=-1', 'sa', '', 'MYSQL');
insert into t_parameter (c_paramid, c_name, c_alias, c_type, c_datasrcid, c_display, c_defaultvalue, c_valuesql)
  values ('P_REGION', 'REGION', 'Region', 'STRING', 'ds_sales', true, 'EAST', 'select distinct REGION, REGION from SALES');
insert into t_query (c_queryid, c_name, c_datasrcid, c_sql)
  values ('Q_SALES', 'sales', 'ds_sales', 'select ID, NAME, AMOUNT from SALES where REGION = ^P_REGION^ order by ID');
