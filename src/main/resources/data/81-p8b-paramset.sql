-- part 8b: parameters edited by the parameter-setting pages (bcm_configsetting rows of model CM01)
INSERT INTO t_bcm_configsetting (fid, fmodelid, fnumber, fname, fdescription, fconfig, fjson) VALUES (850001, 1, 'CM021', '报表提交同步', '', '1', '{"config":true,"syncrptcommit":false,"entryentity":[{"entity":1003,"basedatatype":"bcm_entitymembertree","rangevalue":"10"}]}');
