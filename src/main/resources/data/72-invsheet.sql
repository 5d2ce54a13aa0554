-- Demo data (ids 785000..789999): an equity extension model of CM01 with three fields (the investment sheet's accounts)
INSERT INTO t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) VALUES (785001, 'P7SEQ', '股权明细拓展', 1, '3');
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (785011, 'P7SEM', '长投权益', 1, 785001, TRUE);
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (785021, 'P7SCOST', '投资成本', 1, 'numext21', '2');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (785022, 'P7SRATE', '持股比例', 1, 'numext22', '2');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (785023, 'P7SEQTY', '享有权益', 1, 'numext23', '2');
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (785031, 785011, 2, 2, 785022);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (785032, 785011, 1, 2, 785021);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (785033, 785011, 3, 2, 785023);
-- the investment elimination catalog of paper templates, and a saved (disabled) template in it that has no layout yet
INSERT INTO t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fcatalogtype) VALUES (785101, 'InvElim', '投资抵销', 1, 0, 'root.InvElim', 1, '2');
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, ftemplatecatalogid, fprocessid, fstatus, fspreadtype, fshowtype, fversionnumber, feffectivedate) VALUES (785201, 'P7STPL', '长投权益抵销模板', 1, 785201, '1', 785101, 7002, '2', NULL, '3', 1, DATE '2025-01-01');
INSERT INTO t_bcm_papertemplate_invrelationtype (fpkid, fid, fbasedataid) VALUES (785211, 785201, 700001);
INSERT INTO t_bcm_papertemplate_relacslscheme (fpkid, fid, fbasedataid) VALUES (785212, 785201, 14001);
-- its scenario (month report), shared by the template's versions
INSERT INTO t_bcm_papertmplscene (fid, fmodelid, ftemplatetype, fgroupid, fsceneid, fscope, fisexcept) VALUES (785221, 1, '1', 785201, 5002, '10', '0');
-- an entry setting of the template (direct holdings) whose rule reads the equity field
INSERT INTO t_bcm_invsheetttplentrys (fid, fnumber, fname, fmodelid, fsheettemplateid, frelationtypeid) VALUES (785301, 'P7SE01', '权益抵销', 1, 785201, 700001);
INSERT INTO t_bcm_invsheetttplentry (fentryid, fid, fseq, fruleexpr, fruleexprdept) VALUES (785311, 785301, 1, '785023', '785021');
