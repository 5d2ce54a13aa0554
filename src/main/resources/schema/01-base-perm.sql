-- H-base: platform stand-in tables read by PermissionServiceHelper (function permissions) and VersionService.
CREATE TABLE IF NOT EXISTS t_perm_adminuser (fuserid BIGINT NOT NULL);
CREATE TABLE IF NOT EXISTS t_perm_funcperm (fuserid BIGINT NOT NULL, fappid VARCHAR(50), fentitynum VARCHAR(100),
  fpermitemid VARCHAR(50), fdimtype VARCHAR(50), fdimid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_bas_industry_version (fid VARCHAR(36) NOT NULL, fproductnumber VARCHAR(100),
  fversion VARCHAR(50), fupgradetime TIMESTAMP);
-- Models waiting for the application upgrade to be run on them (UpgradeStatusUtil); no row = upgraded.
CREATE TABLE IF NOT EXISTS t_bcm_modelupgrade (fmodelid BIGINT NOT NULL, fupgraded BOOLEAN DEFAULT FALSE);
