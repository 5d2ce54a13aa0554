-- Data integration, V-data formula: ids 970000..979999. Ending balances of the integration object gl_balance
-- (accounts 360071 库存现金 and 360072 人民币现金).
INSERT INTO t_gl_balance (fid, faccountid, fendbalance) VALUES (970001, 360071, 500.00);
INSERT INTO t_gl_balance (fid, faccountid, fendbalance) VALUES (970002, 360071, 120.00);
INSERT INTO t_gl_balance (fid, faccountid, fendbalance) VALUES (970003, 360072, 200.00);
