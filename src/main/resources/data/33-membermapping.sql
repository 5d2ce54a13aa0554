-- Data integration demo rows: a data-integration scheme with a simple, a combination and a special dimension mapping and
-- its member mappings (bcm_issinglemap), for the member-mapping spreadsheet pages; ids 380000..389999
INSERT INTO t_bcm_isscheme (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fissrcid, fistargid, fstatus, fenable, fversionnumber) VALUES (380001, 'DI38', '成员映射演示方案', 1, 300003, 300031, 300032, '0', TRUE, 1.0);
INSERT INTO t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype, fsequence) VALUES (380011, 'Account-ACCT', '科目-科目', 380001, '1', 1);
INSERT INTO t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, fdimension, ftagdimensionid) VALUES (380012, 380011, 1, 'Account', 12);
INSERT INTO t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fdimension) VALUES (380013, 380011, 1, 'ACCT');
INSERT INTO t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype, fsequence) VALUES (380021, 'Account-ACCT+DEPT', '科目-科目+部门', 380001, '2', 2);
INSERT INTO t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, fdimension, ftagdimensionid) VALUES (380022, 380021, 1, 'Account', 12);
INSERT INTO t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fdimension) VALUES (380023, 380021, 1, 'ACCT');
INSERT INTO t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fdimension) VALUES (380024, 380021, 2, 'DEPT');
INSERT INTO t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype, fsequence) VALUES (380031, 'Entity-ORG', '组织-组织', 380001, '3', 3);
INSERT INTO t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, fdimension, ftagdimensionid) VALUES (380032, 380031, 1, 'Entity', 11);
INSERT INTO t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fdimension) VALUES (380033, 380031, 1, 'ORG');
INSERT INTO t_bcm_issinglemap (fid, fschemeid, fdimmapid, fpubmappingid, fsrcmembnumber, fsrcmembname, ftargmembnumber, ftargmembname, ftargmembid, fscope, fseq, fcreatorid, fmodifierid) VALUES (380101, 380001, 380011, 0, '6001', '主营业务收入', '1001', '库存现金', 2003, '1', 1, 2, 2);
INSERT INTO t_bcm_issinglemap (fid, fschemeid, fdimmapid, fpubmappingid, fsrcmembnumber, fsrcmembname, ftargmembnumber, ftargmembname, ftargmembid, fscope, fseq, fcreatorid, fmodifierid) VALUES (380102, 380001, 380011, 0, '1131', '应收账款', '1122', '应收账款', 2004, '1', 2, 2, 2);
INSERT INTO t_bcm_issinglemap_issinglemapentry (fentryid, fid, fseq, fsrcdim, fsrcmemnumber) VALUES (380111, 380101, 1, 0, '6001');
INSERT INTO t_bcm_issinglemap_issinglemapentry (fentryid, fid, fseq, fsrcdim, fsrcmemnumber) VALUES (380112, 380102, 1, 0, '1131');
