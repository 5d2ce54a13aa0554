-- The sibling base library's own copy of the application's models (ModelSyncHelper stand-in keeps it in step with t_bcm_model).
CREATE TABLE IF NOT EXISTS t_epbs_model (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), fenable BOOLEAN);
