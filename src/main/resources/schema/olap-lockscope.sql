-- lock scopes of the multidimensional store (cube = model number), kept beside t_olap_cell.
-- fcontent is the scope detail as the OLAP service returns it: [{"dimensions":[..],"members":[[..],..]}]
CREATE TABLE IF NOT EXISTS t_olap_lockscope (fcube VARCHAR(100) NOT NULL, fname VARCHAR(200) NOT NULL, fcontent CLOB, PRIMARY KEY (fcube, fname));
