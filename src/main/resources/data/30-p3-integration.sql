-- part 3 (data integration) demo rows: ids 300000..399999
INSERT INTO t_bcm_schemecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, flevel, ftype, fstatus, fenable) VALUES (300001, 'root', '方案分类', 1, 0, 'root', 1, '1', 'C', TRUE);
INSERT INTO t_bcm_schemecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, flevel, ftype, fstatus, fenable) VALUES (300002, 'GL', '总账取数', 1, 300001, 'root!GL', 2, '1', 'C', TRUE);
INSERT INTO t_bcm_datasourcecatalog (fid, fnumber, fname, fmodelid, fparentid, fsequence, flongnumber, flevel, fstatus, fenable) VALUES (300011, 'root', '数据源分类', 1, 0, 1, 'root', 1, 'C', TRUE);
INSERT INTO t_bcm_datasourcecatalog (fid, fnumber, fname, fmodelid, fparentid, fsequence, flongnumber, flevel, fstatus, fenable) VALUES (300012, 'DS01', '财务数据源', 1, 300011, 1, 'root!DS01', 2, 'C', TRUE);
