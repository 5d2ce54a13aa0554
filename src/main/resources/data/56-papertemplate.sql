-- paper template list (bcm_papertemplatelist) of model CM01: the catalog tree (root and the preset investment, adjustment and inner trade catalogs, one sub catalog) and templates of each type
INSERT INTO t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fcatalogtype) VALUES (940001, 'root', '底稿模板', 1, 0, 'root', 0, '2');
INSERT INTO t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fcatalogtype) VALUES (940002, 'INVELIM', '投资抵销', 1, 940001, 'root.INVELIM', 1, '2');
INSERT INTO t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fcatalogtype) VALUES (940003, 'PRTADJUST', '通用分录', 1, 940001, 'root.PRTADJUST', 2, '2');
INSERT INTO t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fcatalogtype) VALUES (940004, 'INNERTRADE', '内部交易', 1, 940001, 'root.INNERTRADE', 3, '2');
INSERT INTO t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fcatalogtype) VALUES (940005, 'IT_SALES', '购销往来', 1, 940004, 'root.INNERTRADE.IT_SALES', 1, '2');
INSERT INTO t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fcatalogtype) VALUES (940006, 'IT_OTHER', '其他往来', 1, 940004, 'root.INNERTRADE.IT_OTHER', 2, '2');
-- inner trade templates: PT_IT01 in two versions (group 940111, with an applicable scene), PT_IT02 without effective date or scene
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, ftemplatecatalogid, fstatus, fversionnumber, feffectivedate, fsequence) VALUES (940111, 'PT_IT01', '购销内部交易', 1, 940111, '3', 940004, '0', 1, DATE '2025-01-01', 1);
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, ftemplatecatalogid, fstatus, fversionnumber, feffectivedate, fsequence) VALUES (940112, 'PT_IT01', '购销内部交易', 1, 940111, '3', 940004, '0', 2, DATE '2025-07-01', 1);
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, ftemplatecatalogid, fstatus, fversionnumber, fsequence) VALUES (940113, 'PT_IT02', '往来内部交易', 1, 940113, '3', 940005, '0', 1, 2);
INSERT INTO t_bcm_papertmplscene (fid, fmodelid, ftemplatetype, fgroupid, fsceneid, fscope, fisexcept) VALUES (940201, 1, '3', 940111, 5002, '10', '0');
-- investment elimination template
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, ftemplatecatalogid, fprocessid, fstatus, fversionnumber, feffectivedate, fexecuteorder) VALUES (940121, 'PT_INV01', '长投抵销', 1, 940121, '1', 940002, 7002, '1', 1, DATE '2025-01-01', 1);
INSERT INTO t_bcm_papertmplscene (fid, fmodelid, ftemplatetype, fgroupid, fsceneid, fscope, fisexcept) VALUES (940202, 1, '1', 940121, 5001, '30', '0');
-- adjustment templates: PT_ADJ01 has a business type and a common member, PT_ADJ02 has none
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, ftemplatecatalogid, fstatus, fversionnumber, fbussnesstype, fexecuteorder) VALUES (940131, 'PT_ADJ01', '往来抵销分录', 1, 940131, '2', 940003, '0', 1, 'OFFSETEICA', 2);
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, ftemplatecatalogid, fstatus, fversionnumber, fexecuteorder) VALUES (940132, 'PT_ADJ02', '其他抵销分录', 1, 940132, '2', 940003, '0', 1, 1);
INSERT INTO t_bcm_papertmplscene (fid, fmodelid, ftemplatetype, fgroupid, fsceneid, fscope, fisexcept) VALUES (940203, 1, '2', 940131, 5002, '10', '0');
INSERT INTO t_bcm_papertmplscene (fid, fmodelid, ftemplatetype, fgroupid, fsceneid, fscope, fisexcept) VALUES (940204, 1, '2', 940132, 5002, '10', '0');
-- an inner trade report filled on PT_IT02 (the template cannot be deleted)
INSERT INTO t_bcm_intrreport (fid, fmodelid, ftemplateid, fpapertemplateid, fentityid, fscenarioid, fyearid, fperiodid, fcurrencyid, freportstatus, fgentype) VALUES (940301, 1, 940113, 940113, 1003, 5002, 3002, 4011, 6005, 'A', '1');
-- the extension data model of inner trade template PT_IT01 (merge node): business type (INTR_001) and amount fields
INSERT INTO t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) VALUES (940401, 'P5PEG', '内部交易拓展', 1, '1');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (940411, 'INTR_001', '业务类型', 1, 'textext9', '1');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (940412, 'P5PAMT', '交易金额', 1, 'numext9', '2');
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (940421, 'P5PEM', '内部交易', 1, 940401, TRUE);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (940431, 940421, 1, 2, 940411);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (940432, 940421, 2, 2, 940412);
