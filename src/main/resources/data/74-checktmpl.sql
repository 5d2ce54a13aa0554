-- A check template with a custom difference formula (diffmode 4), for the check template editor (bcm_checktmpl)
INSERT INTO t_bcm_checktmpl (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fdiffmode, fdiffmethod, fdiffmodeformula, fcheckconfig, fisenable, fisautoelim, fislinkage, felimtype) VALUES (760001, 'CKTP7C', '自定义公式对账模板', 1, 700201, '4', '1', 'if(CVT("check@myoc")=CVT("check@opoc"),CVT("check@diffitem1"),CVT("check@diffitem2"))', '7', TRUE, FALSE, 0, '1');
INSERT INTO t_bcm_checktmplentry (fentryid, fid, fseq, faccountid, faccounttree, fchangetypeid, faudittrail, fcompany, fdc, felimdc, fdiffitem, fentrymyop, felim_accountid, felimaccounttree, felim_changetypeid, felimaudittrail, felimcompany) VALUES (760011, 760001, 1, 2004, '1122 应收账款', 9003, '所有审计线索', '所有往来组织', '1', '1', FALSE, '1', 2004, '1122 应收账款', 9003, '所有审计线索', '所有往来组织');
INSERT INTO t_bcm_checktmplentry (fentryid, fid, fseq, faccountid, faccounttree, fchangetypeid, faudittrail, fcompany, fdc, felimdc, fdiffitem, fentrymyop, felim_accountid, felimaccounttree, felim_changetypeid, felimaudittrail, felimcompany) VALUES (760012, 760001, 2, 2003, '1001 库存现金', 9002, '所有审计线索', '所有往来组织', '2', '2', FALSE, '2', 2003, '1001 库存现金', 9003, '所有审计线索', '所有往来组织');
INSERT INTO t_bcm_checktmplscene (fentryid, fid, fseq, fscenarioid, frange, fscenariomebid, fscenarioscope, fisexcept) VALUES (760021, 760001, 1, 5002, 10, 5002, '10', '0');
INSERT INTO t_bcm_checktmplentry (fentryid, fid, fseq, faccountid, faccounttree, fchangetypeid, faudittrail, fcompany, fdc, felimdc, fdiffitem, fentrymyop, fentrygroup, felim_accountid, felimaccounttree, felim_changetypeid, felimaudittrail, felimcompany) VALUES (760013, 760001, 3, 2003, '1001 库存现金', 9003, '所有审计线索', '所有往来组织', '1', '1', TRUE, '1', 0, 2003, '1001 库存现金', 9003, '所有审计线索', '所有往来组织');
INSERT INTO t_bcm_checktmpldetail (fdetailid, fentryid, fseq, fsign, fdimensionid, fmemberid, fscope) VALUES (760031, 760011, 1, 'accounttree', 12, 2004, 10);
INSERT INTO t_bcm_checktmpldetail (fdetailid, fentryid, fseq, fsign, fdimensionid, fmemberid, fscope) VALUES (760032, 760012, 1, 'accounttree', 12, 2003, 10);
INSERT INTO t_bcm_checktmpldetail (fdetailid, fentryid, fseq, fsign, fdimensionid, fmemberid, fscope) VALUES (760033, 760013, 1, 'accounttree', 12, 2003, 10);
INSERT INTO t_bcm_checktmplelimdetail (fdetailid, fentryid, fseq, felimsign, felimdimensionid, felimmemberid, felimscope) VALUES (760034, 760011, 1, 'elimaccounttree', 12, 2004, 10);
INSERT INTO t_bcm_checktmplelimdetail (fdetailid, fentryid, fseq, felimsign, felimdimensionid, felimmemberid, felimscope) VALUES (760035, 760012, 1, 'elimaccounttree', 12, 2003, 10);
INSERT INTO t_bcm_checktmplelimdetail (fdetailid, fentryid, fseq, felimsign, felimdimensionid, felimmemberid, felimscope) VALUES (760036, 760013, 1, 'elimaccounttree', 12, 2003, 10);
-- intercompany and audit-trail scopes of its rows: all of each dimension (the difference-item row: one audit-trail detail)
INSERT INTO t_bcm_checktmpldetail (fdetailid, fentryid, fseq, fsign, fdimensionid, fmemberid, fscope) VALUES (760041, 760011, 2, 'company', 20, 11001, 50);
INSERT INTO t_bcm_checktmplelimdetail (fdetailid, fentryid, fseq, felimsign, felimdimensionid, felimmemberid, felimscope) VALUES (760042, 760011, 2, 'elimcompany', 20, 11001, 50);
INSERT INTO t_bcm_checktmpldetail (fdetailid, fentryid, fseq, fsign, fdimensionid, fmemberid, fscope) VALUES (760043, 760011, 2, 'audittrail', 18, 8001, 50);
INSERT INTO t_bcm_checktmplelimdetail (fdetailid, fentryid, fseq, felimsign, felimdimensionid, felimmemberid, felimscope) VALUES (760044, 760011, 2, 'elimaudittrail', 18, 8001, 50);
INSERT INTO t_bcm_checktmpldetail (fdetailid, fentryid, fseq, fsign, fdimensionid, fmemberid, fscope) VALUES (760045, 760012, 2, 'company', 20, 11001, 50);
INSERT INTO t_bcm_checktmplelimdetail (fdetailid, fentryid, fseq, felimsign, felimdimensionid, felimmemberid, felimscope) VALUES (760046, 760012, 2, 'elimcompany', 20, 11001, 50);
INSERT INTO t_bcm_checktmpldetail (fdetailid, fentryid, fseq, fsign, fdimensionid, fmemberid, fscope) VALUES (760047, 760012, 2, 'audittrail', 18, 8001, 50);
INSERT INTO t_bcm_checktmplelimdetail (fdetailid, fentryid, fseq, felimsign, felimdimensionid, felimmemberid, felimscope) VALUES (760048, 760012, 2, 'elimaudittrail', 18, 8001, 50);
INSERT INTO t_bcm_checktmpldetail (fdetailid, fentryid, fseq, fsign, fdimensionid, fmemberid, fscope) VALUES (760049, 760013, 2, 'company', 20, 11001, 50);
INSERT INTO t_bcm_checktmplelimdetail (fdetailid, fentryid, fseq, felimsign, felimdimensionid, felimmemberid, felimscope) VALUES (760050, 760013, 2, 'elimcompany', 20, 11001, 50);
INSERT INTO t_bcm_checktmpldetail (fdetailid, fentryid, fseq, fsign, fdimensionid, fmemberid, fscope) VALUES (760051, 760013, 2, 'audittrail', 18, 8002, 10);
INSERT INTO t_bcm_checktmplelimdetail (fdetailid, fentryid, fseq, felimsign, felimdimensionid, felimmemberid, felimscope) VALUES (760052, 760013, 2, 'elimaudittrail', 18, 8002, 10);
