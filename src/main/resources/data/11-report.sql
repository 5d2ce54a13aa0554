-- Demo data (ids 190000..199999). Table adjustment of extended data: AuditTrail ADJE with its child CWP (data
-- source table adjustment); extended model P1EM (group P1EG) with the Account dimension, the unique text field
-- P1CUST and the number field P1AMT; rows of C01 (under G01) / MRpt / FY2025 / M_M01 / CNY: before adjustment
-- (EIRpt / ATTotal) 100, accumulated after adjustment (ERpt / ATTotal) 130, the confirmed table adjustment (RAdj / CWP) 20.
INSERT INTO t_bcm_structofaudittrial (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (190001, 'ADJE', '调整', 1, 18, 8001, 2, FALSE, 10, '2', 'AuditTrail!ADJE');
INSERT INTO t_bcm_structofaudittrial (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fdatasource) VALUES (190002, 'CWP', '底稿式', 1, 18, 190001, 3, TRUE, 1, '1', 'AuditTrail!ADJE!CWP', '3');
INSERT INTO t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) VALUES (190011, 'P1EG', '客户往来拓展', 1, '1');
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (190021, 'P1EM', '客户往来', 1, 190011, TRUE);
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (190031, 'P1AMT', '往来金额', 1, 'numext1', '2');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (190032, 'P1CUST', '往来客户', 1, 'textext1', '1');
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fdimensionid) VALUES (190041, 190021, 1, 1, 12);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid, funiquecheck) VALUES (190042, 190021, 2, 2, 190032, TRUE);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (190043, 190021, 3, 2, 190031);
INSERT INTO t_bcm_extenddata (fid, fmodelid, fextmodelid, fparentorg, fentity, faccount, fscenario, fyear, fperiod, fcurrency, fprocess, faudittrail, numext1, textext1) VALUES (190101, 1, 190021, 'G01', 'C01', '1122', 'MRpt', 'FY2025', 'M_M01', 'CNY', 'EIRpt', 'ATTotal', 100, 'KH01');
INSERT INTO t_bcm_extenddata (fid, fmodelid, fextmodelid, fparentorg, fentity, faccount, fscenario, fyear, fperiod, fcurrency, fprocess, faudittrail, numext1, textext1) VALUES (190102, 1, 190021, 'G01', 'C01', '1122', 'MRpt', 'FY2025', 'M_M01', 'CNY', 'ERpt', 'ATTotal', 130, 'KH01');
INSERT INTO t_bcm_extenddata (fid, fmodelid, fextmodelid, fparentorg, fentity, faccount, fscenario, fyear, fperiod, fcurrency, fprocess, faudittrail, numext1, textext1) VALUES (190103, 1, 190021, 'G01', 'C01', '1122', 'MRpt', 'FY2025', 'M_M01', 'CNY', 'RAdj', 'CWP', 20, 'KH01');
-- RPA data import: the Excel source product; scheme P1RPA (effective 2025-01-01) and P1RPAF (effective 2026-01-01), both from
-- Excel and assigned to C01; P1RPA maps the sheet BS to the template P1R01 (no model: its table layout is set by the test).
INSERT INTO t_bcm_isproduct (fid, fnumber, fname, fisenable) VALUES (190201, 'EXCEL', 'Excel文件', '1');
INSERT INTO t_bcm_isscheme (fid, fnumber, fname, fmodelid, fissrcid, fistargid, fstatus, fenable, fversionnumber, feffectivedate) VALUES (190211, 'P1RPA', 'RPA报表导入', 1, 190201, 300032, '1', TRUE, 1.0, DATE '2025-01-01');
INSERT INTO t_bcm_isscheme (fid, fnumber, fname, fmodelid, fissrcid, fistargid, fstatus, fenable, fversionnumber, feffectivedate) VALUES (190212, 'P1RPAF', 'RPA报表导入（新）', 1, 190201, 300032, '1', TRUE, 1.0, DATE '2026-01-01');
INSERT INTO t_bcm_isschemeassignentity (fid, fmodelid, fschemeid, fentityid, frange, fapplytype) VALUES (190213, 1, 190211, 1003, '10', '1');
INSERT INTO t_bcm_isschemeassignentity (fid, fmodelid, fschemeid, fentityid, frange, fapplytype) VALUES (190214, 1, 190212, 1003, '10', '1');
INSERT INTO t_bcm_template (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fusage, ftemplatetype, fstatus, fversionnumber, fgroupid, feffectiveperiod, fissavebydim, fisfintemplate, fsequence) VALUES (190221, 'P1R01', 'RPA资产表', 0, 0, '1', '0', '1', 1, 190221, 0, FALSE, TRUE, 1);
INSERT INTO t_bcm_issheetmapping (fid, fschemeid, fsheetname, ftemplateid, fmappingstatus, feffectstatus) VALUES (190231, 190211, 'BS', 190221, 1, '1');
-- The demo user's last import settings for P1RPA (float area 1 of P1R01: rows 3 to 6, unit 1), and P1RPA's organisation range.
INSERT INTO t_bcm_isexcelimport_config (fid, fmodelid, ftemplateidid, fschemeid, fdataunit, ffloatarea, fextendarea, fstartline, fendline, fseqnum, fcreatorid, fmodifierid, fcreatedate, fmodifiydate) VALUES (190241, 1, 190221, 190211, '1', 1, 0, 3, 6, 1, 2, 2, TIMESTAMP '2025-02-01 10:00:00', TIMESTAMP '2025-02-01 10:00:00');
INSERT INTO t_bcm_schemeassignentity (fid, fmodelid, fschemeid, fentityid, frange) VALUES (190251, 1, 190211, 1003, '10');
