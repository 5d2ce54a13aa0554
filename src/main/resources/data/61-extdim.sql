-- Demo data (ids 690000..699999): the extension dimension of CM01 (Extends) with its structure: the root, a common
-- business group P6G1 (fields P6AMT -> numext5, P6NOTE -> textext5) and a transaction group P6G2 without fields; two
-- extension data models in P6G1: P6EM (field P6AMT, one data row) and P6EM2 (no data, disabled).
-- The root's dseq -1 puts it before the structure-less field rows of other parts (level 0) in the tree query.
INSERT INTO t_bcm_dimension_ext (fid, fnumber, fname, fshortnumber, fmodelid, fdseq, fisuseddataperm, fmembermodel) VALUES (690001, 'Extends', '拓展维', 'ED', 1, 20, FALSE, 'bcm_structofextend');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fdseq, fstoragetype, fissysmember, fisleaf) VALUES (690011, 'Extends', '拓展维', 1, 690001, 0, 1, -1, '4', 1, 0);
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fdseq, fstoragetype, fgrouptype, fdatatype, fissysmember, fisleaf) VALUES (690012, 'P6G1', '费用明细分组', 1, 690001, 690011, 2, 1, '4', '1', '5', 0, 0);
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fdseq, fstoragetype, fgrouptype, fdatatype, fissysmember, fisleaf) VALUES (690013, 'P6G2', '往来交易分组', 1, 690001, 690011, 2, 2, '4', '2', '5', 0, 1);
INSERT INTO t_bcm_membofextend (fid, fnumber, fname, fmodelid, fdimensionid, fstatus, fenable) VALUES (690014, 'P6AMT', '费用金额', 1, 690001, 'C', '1');
INSERT INTO t_bcm_membofextend (fid, fnumber, fname, fmodelid, fdimensionid, fstatus, fenable) VALUES (690015, 'P6NOTE', '费用说明', 1, 690001, 'C', '1');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, fmemberid, flevel, fdseq, fstoragetype, fgrouptype, fdatatype, ffieldmapped, fissysmember, fisleaf) VALUES (690021, 'P6AMT', '费用金额', 1, 690001, 690012, 690014, 3, 1, '1', '1', '2', 'numext5', 0, 1);
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, fmemberid, flevel, fdseq, fstoragetype, fgrouptype, fdatatype, ffieldmapped, fissysmember, fisleaf) VALUES (690022, 'P6NOTE', '费用说明', 1, 690001, 690012, 690015, 3, 2, '1', '1', '5', 'textext5', 0, 1);
INSERT INTO t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) VALUES (690012, 'P6G1', '费用明细分组', 1, '1');
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (690031, 'P6EM', '费用明细', 1, 690012, TRUE);
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (690032, 'P6EM2', '费用备查', 1, 690012, FALSE);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (690041, 690031, 1, 2, 690021);
INSERT INTO t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fscenario, fyear, fperiod, fcurrency, fprocess, faudittrail, numext5) VALUES (690051, 1, 690031, 'C01', 'MRpt', 'FY2025', 'M_M01', 'CNY', 'IRpt', 'EntityInput', 80);
-- The demo user may view the extension dimension manager.
INSERT INTO t_perm_funcperm (fuserid, fappid, fentitynum, fpermitemid, fdimtype, fdimid) VALUES (2, 'cm', 'bcm_extendsmanager', '47150e89000000ac', 'bcm_model', 1);
