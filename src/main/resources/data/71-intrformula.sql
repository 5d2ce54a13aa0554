-- Demo data (ids 790000..799999): an inner trade merge extension model (amount and note fields) and a seller model
INSERT INTO t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) VALUES (790002, 'P7IT', '内部交易拓展', 1, '1');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (790021, 'P7AMT', '交易金额', 1, 'numext7', '2');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (790022, 'P7NOTE', '交易说明', 1, 'textext7', '5');
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (790012, 'P7IM', '内部交易合并', 1, 790002, TRUE);
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (790013, 'P7IS', '内部交易卖方', 1, 790002, TRUE);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fdimensionid) VALUES (790031, 790012, 1, 1, 12);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (790032, 790012, 2, 2, 790021);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (790033, 790012, 3, 2, 790022);
INSERT INTO t_bcm_extmodelfield (fentryid, fid, fseq, ftypecode, fextfieldid) VALUES (790034, 790013, 1, 2, 790021);
