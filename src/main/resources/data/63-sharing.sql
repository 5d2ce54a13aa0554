-- A group and a leaf of MultiGAAP under its root, for sharing the leaf under the group
INSERT INTO t_bcm_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (640301, 'MG63G', '准则分组', 1, 23, 13101, 2, FALSE, 2, '1', 'MultiGAAP!MG63G');
INSERT INTO t_bcm_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (640302, 'MG63A', '国际准则', 1, 23, 13101, 2, TRUE, 3, '1', 'MultiGAAP!MG63A');
