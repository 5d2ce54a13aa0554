-- Demo data (ids 600000..699999): data lock (分段锁定) of model CM01 with Account as the lock dimension.
UPDATE t_bcm_dimension SET fislockdim = TRUE WHERE fid = 12;
INSERT INTO t_bcm_datalockscene (fid, fmodelid, fnumber, fname, fscenarioid, fstage) VALUES (600001, 1, 'STG1', '一阶段', 5002, 1);
INSERT INTO t_bcm_datalockscene (fid, fmodelid, fnumber, fname, fscenarioid, fstage) VALUES (600002, 1, 'STG2', '二阶段', 5002, 2);
INSERT INTO t_bcm_datalockplan (fid, fmodelid, fnumber, fname, fscenarioid, fdimensionid, fdseq, fcreatorid) VALUES (600101, 1, 'LP01', '锁定方案一', 5002, 12, 1, 2);
INSERT INTO t_bcm_datalockplanentry (fentryid, fid, fseq, fyearid, fyearscope) VALUES (600111, 600101, 1, 3002, '0');
INSERT INTO t_bcm_datalocksetting (fid, fmodelid, fplanid, fnumber, feditstageid, fcreatorid) VALUES (600201, 1, 600101, 'BS', 600002, 2);
INSERT INTO t_bcm_datalocksetting (fid, fmodelid, fplanid, fnumber, feditstageid, fcreatorid) VALUES (600202, 1, 600101, '1001', 600001, 2);
INSERT INTO t_bcm_lockscope (fid, fmodelid, fscene, fyear, fperiod, fcurrency, fscopename, ftype, flockdim, fstageid) VALUES (600301, 1, 'MRpt', 'FY2025', 'M_M01', 'CNY', 'LS01', '0', '["1001"]', 600001);
INSERT INTO t_bcm_lockscopeorg (fid, flockscope, forg) VALUES (600401, 600301, 'C01');
-- roles (bcm_perm_role) and permission classes / data permissions
INSERT INTO t_bcm_permrole (fid, fnumber, fname, fenable) VALUES (600501, 'R100', '报表查看', '1');
INSERT INTO t_bcm_permrole (fid, fnumber, fname, fenable) VALUES (600502, 'R200', '报表编制', '0');
INSERT INTO t_bcm_permroleentry (fentryid, fid, fseq, fpermitem) VALUES (600511, 600501, 1, '查看报表');
INSERT INTO t_bcm_datalockscene (fid, fmodelid, fnumber, fname, fscenarioid, fstage) VALUES (600003, 1, 'STG3', '三阶段', 5002, 3);
INSERT INTO t_bcm_permissionclass (fid, fnumber, fname, fremark, fmodelid) VALUES (600601, 'PC01', '报表权限类', '报表数据', 1);
INSERT INTO t_bcm_permissionclass (fid, fnumber, fname, fremark, fmodelid) VALUES (600602, 'PC02', '调整权限类', '调整数据', 1);
INSERT INTO t_bcm_authinfo (fid, fusersid, fusertype, fusername, fauthclassid, fmodelid, fdata_auth) VALUES (600701, 2, 'bos_user', '演示用户', 600601, 1, 1);
-- the cube outline of CM01 (t_olap_member) as synced from the member trees, then three differences for member sync:
-- C02 is missing in the cube, C99 is only in the cube, 1122 is in the cube as 1122a
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structofent m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structofaccount m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structoffy m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structofperiod m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structofscene m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structofcurrency m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structofprocess m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structofaudittrial m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structofchangetype m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structoficentity m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structofmycompany m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
INSERT INTO t_olap_member (fcube, fdim, fnumber) SELECT 'CM01', d.fnumber, m.fnumber FROM t_bcm_structofdefined m JOIN t_bcm_dimension d ON m.fdimensionid = d.fid WHERE COALESCE(m.fstoragetype, '1') <> '3';
DELETE FROM t_olap_member WHERE fcube = 'CM01' AND fdim = 'Entity' AND fnumber = 'C02';
INSERT INTO t_olap_member (fcube, fdim, fnumber, fparent) VALUES ('CM01', 'Entity', 'C99', 'G01');
UPDATE t_olap_member SET fnumber = '1122a' WHERE fcube = 'CM01' AND fdim = 'Account' AND fnumber = '1122';
-- base data mapping schemes (bcm_bdmapping) of CM01: BM01 enabled, BM02 disabled
INSERT INTO t_bcm_bdmapping (fid, fmodelid, fnumber, fstatus, freporttype) VALUES (600801, 1, 'BM01', '1', '1');
INSERT INTO t_bcm_bdmapping (fid, fmodelid, fnumber, fstatus, freporttype) VALUES (600802, 1, 'BM02', '0', '1');
