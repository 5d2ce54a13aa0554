-- Parameters edited by the parameter-setting pages (bcm_configsetting rows of model CM01)
INSERT INTO t_bcm_configsetting (fid, fmodelid, fnumber, fname, fdescription, fconfig, fjson) VALUES (850001, 1, 'CM021', '报表提交同步', '', '1', '{"config":true,"syncrptcommit":false,"entryentity":[{"entity":1003,"basedatatype":"bcm_entitymembertree","rangevalue":"10"}]}');
INSERT INTO t_bcm_checkledgersetting (fid, fnumber, fname, fdescription, fisenable, fmodelid) VALUES (850011, 'CM018', '报表取数参数', '', TRUE, 1);
INSERT INTO t_bcm_checkledgersettingent (fentryid, fid, fseq, fisshow, fentity, foid, fnum, frangevalue, fremark, fyear, fperiod) VALUES (850012, 850011, 1, TRUE, '子公司一', 1003, 'C01', '10', '', '[3002]', '[4011,4012]');
