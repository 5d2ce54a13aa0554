-- Data integration, general-ledger formula link query: ids 360000..369999
INSERT INTO t_gl_accountbook (fid, fnumber, fname, forgid, fbookstypeid, fperiodtypeid, faccountingsysid, faccounttableid, fbasecurrencyid, fcurperiodid) VALUES (360001, 'GL-C01', '子公司一主账簿', 1003, 360011, 360021, 360031, 360041, 360051, 360062);
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (360061, '202501', '2025年第1期', 360021, 2025, 1, TIMESTAMP '2025-01-01 00:00:00', TIMESTAMP '2025-01-31 00:00:00');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (360062, '202502', '2025年第2期', 360021, 2025, 2, TIMESTAMP '2025-02-01 00:00:00', TIMESTAMP '2025-02-28 00:00:00');
INSERT INTO t_bd_accountview (fid, fnumber, fname, flevel) VALUES (360071, '1001', '库存现金', 1);
INSERT INTO t_bd_accountview (fid, fnumber, fname, flevel) VALUES (360072, '1001.01', '人民币现金', 2);
