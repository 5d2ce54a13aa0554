-- Account part (offset flag) of the receivable and cash accounts, read as accountpart.isaccountoffset (check template import)
INSERT INTO t_bcm_structofaccountp (fid, fnumber, fisaccountoffset) VALUES (881901, '1122', TRUE);
INSERT INTO t_bcm_structofaccountp (fid, fnumber, fisaccountoffset) VALUES (881902, '1001', TRUE);
UPDATE t_bcm_structofaccount SET faccountpartid = 881901 WHERE fid = 2004;
UPDATE t_bcm_structofaccount SET faccountpartid = 881902 WHERE fid = 2003;
