-- Demo data (ids 570000..579999): two versions of one template (group 570001) for the template property editor;
-- only the highest version may change its catalog. Both disabled (status 0), so they stay out of the enabled template lists.
INSERT INTO t_bcm_template (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fusage, ftemplatetype, fstatus, fversionnumber, fgroupid, feffectiveperiod, fissavebydim, fisfintemplate, fsequence, fdescription) VALUES (570001, 'P5T01', '版本模板', 1, 100002, '1', '0', '0', 1, 570001, 0, FALSE, TRUE, 57, '<p>按月编制</p>');
INSERT INTO t_bcm_template (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fusage, ftemplatetype, fstatus, fversionnumber, fgroupid, feffectiveperiod, fissavebydim, fisfintemplate, fsequence, fdescription) VALUES (570002, 'P5T01', '版本模板', 1, 100002, '1', '0', '0', 2, 570001, 0, FALSE, TRUE, 57, '<p>按月编制</p>');
-- Extended data models for the template's extension-area checks: P5TEM needs P4CUST (required) and has P4AMT; P5TOFF is disabled.
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (570101, 'P5TEM', '必录校验模型', 1, 490001, TRUE);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid, fisnecessary) VALUES (570111, 570101, 1, 2, 490022, TRUE);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid, fisnecessary) VALUES (570112, 570101, 2, 2, 490021, FALSE);
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (570102, 'P5TOFF', '停用模型', 1, 490001, FALSE);
