-- The audit trail's total member, which the conversion-difference formula takes before conversion
INSERT INTO t_bcm_structofaudittrial (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (780011, 'ATTotal', '审计线索合计', 1, 18, 8001, 2, TRUE, 90, '1', 'AuditTrail!ATTotal');
