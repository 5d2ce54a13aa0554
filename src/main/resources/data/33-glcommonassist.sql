-- Demo data: the common dimensions (公共维度) of the general-ledger application, which its common-dimension service answers.
INSERT INTO t_gl_commonassist (fid, fnumber, fname, faccounttablenumber, faccounttablename, fassistkey) VALUES (300901, 'CA01', '客户', '0001', '企业会计准则科目表', 'customer');
INSERT INTO t_gl_commonassist (fid, fnumber, fname, faccounttablenumber, faccounttablename, fassistkey) VALUES (300902, 'CA02', '部门', '0001', '企业会计准则科目表', 'department');
