-- H-p7 demo data (ids 700000..799999): investment relation types of model CM01.
INSERT INTO t_bcm_invrelatype (fid, fnumber, fname, fmodelid, fcategorized, fstatus, fseqfield) VALUES (700001, 'DirectRelaType', '直接持股', 1, 'relation', '1', 1);
INSERT INTO t_bcm_invrelatype (fid, fnumber, fname, fmodelid, fcategorized, fstatus, fseqfield) VALUES (700002, 'INDirectRelaType', '间接持股(合计)', 1, 'relation', '1', 2);
INSERT INTO t_bcm_invrelatype (fid, fnumber, fname, fmodelid, fcategorized, fstatus, fseqfield) VALUES (700003, 'MultiRelaType', '间接持股(连乘)', 1, 'relation', '0', 3);
INSERT INTO t_bcm_invrelatype (fid, fnumber, fname, fmodelid, fcategorized, fstatus, fseqfield) VALUES (700004, 'DT01', '年初股比', 1, 'change_type', '1', 4);
