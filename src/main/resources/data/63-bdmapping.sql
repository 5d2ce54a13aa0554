-- Base data mapping scheme BM63 of CM01 (customers to DataSort), its row referenced by an integration scheme of no model
INSERT INTO t_bcm_bdmapping (fid, fmodelid, fnumber, fname, fstatus, freporttype) VALUES (640111, 1, 'BM63', '客户映射', '0', '1');
INSERT INTO t_bcm_bdmappingentry (fentryid, fid, fseq, fdimensionid, fconfigid, fcslschemeid, fmember, ffiltercondition_tag, ffiltercondition, fcusname) VALUES (640112, 640111, 1, 22, 800251, 0, 'DataSort', '', '', 'CUS');
INSERT INTO t_bcm_isscheme (fid, fnumber, fname, fmodelid, fstatus, fenable, fversionnumber) VALUES (640121, 'IS63', '客户取数方案', 0, '1', FALSE, 1.0);
INSERT INTO t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype, fpubmappingid) VALUES (640122, 'CUS63', '客户映射', 640121, '1', 640112);
