create table SALES (ID int primary key, REGION varchar(20), NAME varchar(50), AMOUNT double);
insert into SALES values (1, 'EAST', 'Apples', 120.0), (2, 'EAST', 'Pears', 80.5),
  (3, 'WEST', 'Plums', 300.0), (4, 'WEST', 'Figs', 45.0), (5, 'WEST', 'Dates', 10.0);
