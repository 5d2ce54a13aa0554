-- Data integration demo rows: member mappings (bcm_issinglemap), ids 350000..399999
INSERT INTO t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) VALUES (350001, 'DACCT', '科目映射', 300043, '1');
INSERT INTO t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fdimension) VALUES (350002, 350001, 1, 'ACCT');
INSERT INTO t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, fdimension, ftagdimensionid) VALUES (350003, 350001, 1, 'Account', 12);
INSERT INTO t_bcm_issinglemap (fid, fschemeid, fdimmapid, fpubmappingid, fsrcmembnumber, fsrcmembname, ftargmembnumber, ftargmembname, ftargmembid, fscope, fseq, fcreatorid, fmodifierid) VALUES (350011, 300043, 350001, 0, '1001', '库存现金', '1001', '库存现金', 2003, '1', 1, 2, 2);
INSERT INTO t_bcm_issinglemap (fid, fschemeid, fdimmapid, fpubmappingid, fsrcmembnumber, fsrcmembname, ftargmembnumber, ftargmembname, ftargmembid, fscope, fseq, fcreatorid, fmodifierid) VALUES (350012, 300043, 350001, 0, '1131', '应收账款-旧', '9999', '已删除科目', 0, '1', 2, 2, 2);
INSERT INTO t_bcm_issinglemap (fid, fschemeid, fdimmapid, fpubmappingid, fsrcmembnumber, fsrcmembname, ftargmembnumber, ftargmembname, ftargmembid, fscope, fseq, fcreatorid, fmodifierid) VALUES (350021, 0, 0, 300222, 'ORG01', '组织一', 'C01', '子公司一', 1003, '1', 1, 2, 2);
INSERT INTO t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, fdimension, ftagdimensionid) VALUES (350031, 300081, 1, 'Account', 12);
INSERT INTO t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fdimension) VALUES (350032, 300081, 1, 'ACCT');
INSERT INTO t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, fdimension, ftagdimensionid) VALUES (350033, 300082, 1, 'Entity', 11);
INSERT INTO t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fdimension) VALUES (350034, 300082, 1, 'ORG');
INSERT INTO t_bcm_isscheme (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fissrcid, fistargid, fstatus, fenable, fversionnumber) VALUES (350101, 'IS04', '待确认方案', 1, 300002, 300031, 300032, '0', FALSE, 1.0);
INSERT INTO t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype, fsequence) VALUES (350102, 'Account', '科目', 350101, '1', 1);
INSERT INTO t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, fdimension, ftagdimensionid, ftagdimdefvalue) VALUES (350103, 350102, 1, 'Account', 12, '');
INSERT INTO t_bcm_isscheme (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fissrcid, fistargid, fstatus, fenable, fversionnumber) VALUES (350111, 'IS05', '新建方案', 1, 300002, 300031, 300032, '0', FALSE, 1.0);
INSERT INTO t_bcm_isscheme (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fissrcid, fistargid, fstatus, fenable, fversionnumber) VALUES (350121, 'IS06', '维度映射设置方案', 1, 300002, 300031, 300032, '0', FALSE, 1.0);
INSERT INTO t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype, fsequence) VALUES (350122, 'Account', '科目', 350121, '1', 1);
INSERT INTO t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, fdimension, ftagdimensionid, ftagdimdefvalue) VALUES (350123, 350122, 1, 'Account', 12, '');
