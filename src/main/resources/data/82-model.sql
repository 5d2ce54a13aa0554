-- Report-application models taken out of use (enable false, status D = removal), for the model delete-and-restore list
INSERT INTO t_bcm_model (fid, fnumber, fname, fshownumber, freporttype, fstatus, fenable, fapptype, fcreatorid, fcreatetime, fmodifytime) VALUES (890001, 'RM01', '已移除体系一', 'RM01', '2', 'D', FALSE, 'rpt', 2, TIMESTAMP '2025-01-01 00:00:00', TIMESTAMP '2025-02-01 00:00:00');
INSERT INTO t_bcm_model (fid, fnumber, fname, fshownumber, freporttype, fstatus, fenable, fapptype, fcreatorid, fcreatetime, fmodifytime) VALUES (890002, 'RM02', '已移除体系二', 'RM02', '2', 'D', FALSE, 'rpt', 2, TIMESTAMP '2025-01-01 00:00:00', TIMESTAMP '2025-01-15 00:00:00');
INSERT INTO t_bcm_modelperm (fid, fmodelid, fuserid) VALUES (890011, 890001, 2);
INSERT INTO t_bcm_modelperm (fid, fmodelid, fuserid) VALUES (890012, 890002, 2);
-- RM01 has a parameter and a cube; RM02 is the source model of an integration model of CM01, so it cannot be deleted
INSERT INTO t_bcm_configsetting (fid, fmodelid, fnumber, fname, fdescription, fconfig, fjson) VALUES (890021, 890001, 'CM021', '报表提交同步', '', '1', NULL);
INSERT INTO t_olap_dimension (fcube, fdim, fshortnumber) VALUES ('RM01', 'Entity', 'E');
INSERT INTO t_bcm_isngmodel (fid, fnumber, fname, fconnecttag, fmodelid, fapptype, fusertype, fdatasource, fdatasourcename, fmodelsource) VALUES (890031, 'NG89', '已移除体系二来源', 'local-rm', 1, '1', '1', 'demo', '演示数据中心', 890002);
