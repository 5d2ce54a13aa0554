-- Inner trade template entry settings (bcm_adjsetting import), ids 550000..599999
-- audit trail member fed by adjustment entries (datasource 3)
INSERT INTO t_bcm_structofaudittrial (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fdatasource) VALUES (550001, 'ADJAT', '分录调整', 1, 18, 8001, 2, TRUE, 3, '1', 'AuditTrail!ADJAT', '3');
-- business type field INTR_001 (enum B01..B03) of CM01
INSERT INTO t_bcm_enumitem_new (fid, fnumber, fname, fmodelid, fdatatype) VALUES (550101, 'BT', '业务类型', 1, '1');
INSERT INTO t_bcm_enumvalue_new (fid, fenumitemid, fenumvalue, fdseq) VALUES (550102, 550101, 'B01', 1);
INSERT INTO t_bcm_enumvalue_new (fid, fenumitemid, fenumvalue, fdseq) VALUES (550103, 550101, 'B02', 2);
INSERT INTO t_bcm_enumvalue_new (fid, fenumitemid, fenumvalue, fdseq) VALUES (550104, 550101, 'B03', 3);
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype, fenumitemid) VALUES (550111, 'INTR_001', '业务类型', 1, 'textext2', '7', 550101);
-- ext model EM01 fields AMT (currency, linked to Account) and INTR_001; paper template ADJ01 uses both, its scope of INTR_001 is B01,B02
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, fextfieldid) VALUES (550121, 500211, 1, 500221);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, fextfieldid) VALUES (550122, 500211, 2, 550111);
INSERT INTO t_bcm_extendasso (fentryid, fid, fseq, fassodimid) VALUES (550123, 500221, 1, 12);
INSERT INTO t_bcm_papertplfield (fentryid, fid, fseq, fextmodelfieldid) VALUES (550131, 500001, 1, 550121);
INSERT INTO t_bcm_papertplfield (fentryid, fid, fseq, fextmodelfieldid) VALUES (550132, 500001, 2, 550122);
INSERT INTO t_bcm_papertpldimscope (fentryid, fid, fseq, fextendfieldid, fisfix, fenumscope) VALUES (550141, 500001, 1, 550111, FALSE, 'B01,B02');
UPDATE t_bcm_papertemplate SET fversionnumber = 1 WHERE fid = 500001;
-- a report template saved by dimension (listed in the template tree of the adjustment pages)
INSERT INTO t_bcm_template (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fusage, ftemplatetype, fstatus, fversionnumber, fgroupid, feffectiveperiod, fissavebydim, fisfintemplate, fsequence) VALUES (550201, 'ADJRPT', '调整明细表', 1, 100002, '1', '0', '1', 1, 550201, 0, TRUE, TRUE, 10);
