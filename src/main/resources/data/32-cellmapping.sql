-- Data integration, cell mapping of an Excel-sourced scheme: ids 390000..399999
INSERT INTO t_bcm_isscheme (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fissrcid, fistargid, fstatus, fenable, fversionnumber) VALUES (390001, 'IS39', '报表附件取数方案', 1, 300002, 300031, 300032, '1', FALSE, 1.0);
-- the mapped template (no model: its table layout is set by the test)
INSERT INTO t_bcm_template (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fusage, ftemplatetype, fstatus, fversionnumber, fgroupid, feffectiveperiod, fissavebydim, fisfintemplate, fsequence) VALUES (390011, 'BS39', '附件资产表', 0, 0, '1', '0', '1', 1, 390011, 0, FALSE, TRUE, 1);
INSERT INTO t_bcm_issheetmapping (fid, fschemeid, fsheetname, ftemplateid, fmappingstatus) VALUES (390021, 390001, 'BS', 390011, 0);
INSERT INTO t_bcm_issheetmapping (fid, fschemeid, fsheetname, ftemplateid, fmappingstatus) VALUES (390022, 390001, 'CF', 390011, 0);
INSERT INTO t_bas_attachment (fid, ffbilltype, ffinterid, ffnumber, ffattachmentname, ffextname, ffattachmentsize, ffattachmentpanel, fffileid) VALUES (390031, 'bcm_isscheme', '390001', 'u390031', 'jq.xlsx', 'xlsx', 4096, 'attachmentpanel', 'bcm/is/390001/jq.xlsx');
