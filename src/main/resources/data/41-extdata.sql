-- Demo data (ids 490000..499999): an extended data model of CM01 (group P4EG, model P4EM with the Account
-- dimension and the fields P4AMT / P4CUST), its rows for C01 and C02 (saved under their parent G01), and an
-- extended-type query analysis solution on it.
INSERT INTO t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) VALUES (490001, 'P4EG', '应收明细拓展', 1, '1');
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (490011, 'P4EM', '应收明细', 1, 490001, TRUE);
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, fparentid, flevel, ffieldmapped, fdatatype) VALUES (490021, 'P4AMT', '应收金额', 1, 490001, 3, 'numext3', '2');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, fparentid, flevel, ffieldmapped, fdatatype) VALUES (490022, 'P4CUST', '客户', 1, 490001, 3, 'textext3', '1');
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fdimensionid) VALUES (490031, 490011, 1, 1, 12);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (490032, 490011, 2, 2, 490021);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (490033, 490011, 3, 2, 490022);
INSERT INTO t_bcm_extenddata (fid, fmodelid, fmodelnumber, fdatamodel, fextmodelid, fparentorg, fentity, faccount, fscenario, fyear, fperiod, fcurrency, fprocess, faudittrail, numext3, textext3) VALUES (490101, 1, 'CM01', 'P4EM', 490011, 'G01', 'C01', '1122', 'MRpt', 'FY2025', 'M_M01', 'CNY', 'IRpt', 'EntityInput', 100, 'KH01');
INSERT INTO t_bcm_extenddata (fid, fmodelid, fmodelnumber, fdatamodel, fextmodelid, fparentorg, fentity, faccount, fscenario, fyear, fperiod, fcurrency, fprocess, faudittrail, numext3, textext3) VALUES (490102, 1, 'CM01', 'P4EM', 490011, 'G01', 'C01', '1122', 'MRpt', 'FY2025', 'M_M01', 'CNY', 'IRpt', 'EntityInput', 50, 'KH02');
INSERT INTO t_bcm_extenddata (fid, fmodelid, fmodelnumber, fdatamodel, fextmodelid, fparentorg, fentity, faccount, fscenario, fyear, fperiod, fcurrency, fprocess, faudittrail, numext3, textext3) VALUES (490103, 1, 'CM01', 'P4EM', 490011, 'G01', 'C02', '1122', 'MRpt', 'FY2025', 'M_M01', 'CNY', 'IRpt', 'EntityInput', 70, 'KH01');
INSERT INTO t_bcm_extenddata (fid, fmodelid, fmodelnumber, fdatamodel, fextmodelid, fparentorg, fentity, faccount, fscenario, fyear, fperiod, fcurrency, fprocess, faudittrail, numext3, textext3) VALUES (490104, 1, 'CM01', 'P4EM', 490011, 'G01', 'C01', '1122', 'MRpt', 'FY2025', 'M_M02', 'CNY', 'IRpt', 'EntityInput', 30, 'KH01');
-- G01's own report data (process Rpt, under the dynamic CC), which the trace of G01 at CC expands to.
INSERT INTO t_bcm_extenddata (fid, fmodelid, fmodelnumber, fdatamodel, fextmodelid, fparentorg, fentity, faccount, fscenario, fyear, fperiod, fcurrency, fprocess, faudittrail, numext3, textext3) VALUES (490105, 1, 'CM01', 'P4EM', 490011, 'Entity', 'G01', '1122', 'MRpt', 'FY2025', 'M_M01', 'CNY', 'Rpt', 'EntityInput', 170, 'KH01');
-- Extended-type solution: page C01 / MRpt / FY2025 / M_M01 / CNY / IRpt / EntityInput, customer on rows, amount on columns.
INSERT INTO t_bcm_analyticssolution (fid, fsolutionnumber, fsolutionname, fmodelid, fscope, fturnstatus, fsolutiontype, fextmodelid, fexplanation, fcreateuserid, fcreatetime, fupdateuserid, fupdatetime) VALUES (490201, '202503010001', '客户应收', 1, '1', '0', '1', 490011, '', 2, TIMESTAMP '2025-03-01 09:00:00', 2, TIMESTAMP '2025-03-01 09:00:00');
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex, fdatatype) VALUES (490211, 490201, 1, 11, '1003', 1, '0');
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex, fdatatype) VALUES (490212, 490201, 2, 15, '5002', 2, '0');
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex, fdatatype) VALUES (490213, 490201, 3, 13, '3002', 3, '0');
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex, fdatatype) VALUES (490214, 490201, 4, 14, '4011', 4, '0');
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex, fdatatype) VALUES (490215, 490201, 5, 16, '6005', 5, '0');
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex, fdatatype) VALUES (490216, 490201, 6, 17, '7002', 6, '0');
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex, fdatatype) VALUES (490217, 490201, 7, 18, '8002', 7, '0');
INSERT INTO t_bcm_analyticsrowdim (fentryid, fid, fseq, frowextdimidid, froworderindex, frowdatatype) VALUES (490221, 490201, 1, 490022, 1, '0');
INSERT INTO t_bcm_analyticscoldim (fentryid, fid, fseq, fcolorderindex, fcoldatatype, fcolextdims) VALUES (490231, 490201, 1, 1, '1', '[490021]');
-- An extended-data query scheme of CM01 on P4EM: entities G01 and its descendants... C01 only (range 10), MRpt, FY2025, M_M01, CNY, IRpt, EntityInput.
INSERT INTO t_bcm_analyticsscheme (fid, fnumber, fname, fmodelid, fcombofield, fextmodelid, fpermrange, fdescription, fenable, fdseq, fcreatorid, fcreatetime, fmodifierid, fmodifytime) VALUES (490301, 'P4S', '应收明细查询', 1, '1', 490011, '1', '', '1', 5, 2, TIMESTAMP '2025-03-01 09:00:00', 2, TIMESTAMP '2025-03-01 09:00:00');
INSERT INTO t_bcm_analyticsschemeentry (fentryid, fid, fseq, fcomdimensionid, fcommembid, frange, fpid) VALUES (490311, 490301, 1, 11, 1003, 10, 0);
INSERT INTO t_bcm_analyticsschemeentry (fentryid, fid, fseq, fcomdimensionid, fcommembid, frange, fpid) VALUES (490312, 490301, 2, 15, 5002, 10, 0);
INSERT INTO t_bcm_analyticsschemeentry (fentryid, fid, fseq, fcomdimensionid, fcommembid, frange, fpid) VALUES (490313, 490301, 3, 13, 3002, 10, 0);
INSERT INTO t_bcm_analyticsschemeentry (fentryid, fid, fseq, fcomdimensionid, fcommembid, frange, fpid) VALUES (490314, 490301, 4, 14, 4011, 10, 0);
INSERT INTO t_bcm_analyticsschemeentry (fentryid, fid, fseq, fcomdimensionid, fcommembid, frange, fpid) VALUES (490315, 490301, 5, 16, 6005, 10, 0);
INSERT INTO t_bcm_analyticsschemeentry (fentryid, fid, fseq, fcomdimensionid, fcommembid, frange, fpid) VALUES (490316, 490301, 6, 17, 7002, 10, 0);
INSERT INTO t_bcm_analyticsschemeentry (fentryid, fid, fseq, fcomdimensionid, fcommembid, frange, fpid) VALUES (490317, 490301, 7, 18, 8002, 10, 0);
-- The extended dimension group P4EG as a group node under the extension dimension's root ExtDim (same id as the group, the parent of P4AMT and P4CUST), not merging.
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fdseq, fgrouptype, fisparticipmerge) VALUES (490001, 'P4EG', '应收明细拓展', 1, 690001, 690011, 2, 3, '1', FALSE);
