-- Data integration, the column-sum formula's extension model: ids 390000..399999
INSERT INTO t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) VALUES (390101, 'P3EG', '合同明细拓展', 1, '1');
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (390111, 'P3EM', '合同明细', 1, 390101, TRUE);
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (390121, 'P3AMT', '合同金额', 1, 'numext5', '2');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (390122, 'P3CUST', '合同客户', 1, 'textext5', '1');
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fdimensionid) VALUES (390131, 390111, 1, 1, 11);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (390132, 390111, 2, 2, 390121);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (390133, 390111, 3, 2, 390122);
