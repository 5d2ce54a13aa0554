-- the None members of the user-defined dimensions (their "<short number>None" member, as saving a dimension creates it)
INSERT INTO t_bcm_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (13003, 'DSNone', '无数据分类', 1, 22, 13001, 2, TRUE, 2, '1', 'DataSort!DSNone');
INSERT INTO t_bcm_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (13103, 'MGNone', '无多准则', 1, 23, 13101, 2, TRUE, 4, '1', 'MultiGAAP!MGNone');
INSERT INTO t_bcm_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (13203, 'MTNone', '无度量', 1, 24, 13201, 2, TRUE, 2, '1', 'Metric!MTNone');
