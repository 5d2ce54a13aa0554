-- Adjustments, paper templates: demo rows, ids 500000..599999
-- adjustment paper templates of CM01 (scenario MRpt), execute order 1 and 2
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, fscenarioid, fstatus, fspreadtype, fshowtype, fexecuteorder) VALUES (500001, 'ADJ01', '往来抵销底稿', 1, 500001, '1', 5002, '1', '1', '3', 1);
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, fscenarioid, fstatus, fspreadtype, fshowtype, fexecuteorder) VALUES (500002, 'ADJ02', '交易抵销底稿', 1, 500002, '1', 5002, '1', '1', '3', 2);
-- adjustment query plans: 500101 shared (applyscope 2), 500102 private of user 2, 500103 private of another user
INSERT INTO t_bcm_rptadjustqueryplan (fid, fnumber, fname, fmodelid, fapplyscope, fmodifierid) VALUES (500101, 'QP01', '共享查询方案', 1, '2', 99);
INSERT INTO t_bcm_rptadjustqueryplan (fid, fnumber, fname, fmodelid, fapplyscope, fmodifierid) VALUES (500102, 'QP02', '我的查询方案', 1, '1', 2);
INSERT INTO t_bcm_rptadjustqueryplan (fid, fnumber, fname, fmodelid, fapplyscope, fmodifierid) VALUES (500103, 'QP03', '他人私有方案', 1, '1', 99);
-- extended data: a common group and its enabled model (standing book)
INSERT INTO t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) VALUES (500201, 'EG01', '往来拓展', 1, '1');
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (500211, 'EM01', '应收台账', 1, 500201, TRUE);
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (500212, 'EM02', '停用台账', 1, 500201, FALSE);
-- adjustment entries of G01 (FY2026 M_M01): ADJ-001 is out of balance (debit 100, credit 80), ADJ-002 balances
INSERT INTO t_bcm_rptadjust (fid, fnumber, fname, fmodelid, fentityid, fscenarioid, fyearid, fperiodid, fprocess, fbussnesstype, fstatus, fjournaltype, fcheckrecord) VALUES (500301, 'ADJ-001', '往来抵销分录', 1, 1002, 5002, 3003, 4011, 'EIRpt', 'OFFSETEICA', 'A', '1', 0);
INSERT INTO t_bcm_rptadjust (fid, fnumber, fname, fmodelid, fentityid, fscenarioid, fyearid, fperiodid, fprocess, fbussnesstype, fstatus, fjournaltype, fcheckrecord) VALUES (500302, 'ADJ-002', '本级调整分录', 1, 1003, 5002, 3003, 4011, 'RAdj', 'ADJUSTSELFLEVEL', 'A', '1', 0);
INSERT INTO t_bcm_rptadjustdata (fid, fmodelid, fadjustid, fscenarioid, fyearid, fperiodid, fentityid, faccountid, fcurrencyid, fdebit, fcredit, fgroupnum, fshowseq) VALUES (500311, 1, 500301, 5002, 3003, 4011, 1003, 2003, 6005, 100, 0, 1, 1);
INSERT INTO t_bcm_rptadjustdata (fid, fmodelid, fadjustid, fscenarioid, fyearid, fperiodid, fentityid, faccountid, fcurrencyid, fdebit, fcredit, fgroupnum, fshowseq) VALUES (500312, 1, 500301, 5002, 3003, 4011, 1004, 2004, 6005, 0, 80, 2, 2);
INSERT INTO t_bcm_rptadjustdata (fid, fmodelid, fadjustid, fscenarioid, fyearid, fperiodid, fentityid, faccountid, fcurrencyid, fdebit, fcredit, fgroupnum, fshowseq) VALUES (500313, 1, 500302, 5002, 3003, 4011, 1003, 2003, 6005, 50, 0, 1, 1);
INSERT INTO t_bcm_rptadjustdata (fid, fmodelid, fadjustid, fscenarioid, fyearid, fperiodid, fentityid, faccountid, fcurrencyid, fdebit, fcredit, fgroupnum, fshowseq) VALUES (500314, 1, 500302, 5002, 3003, 4011, 1003, 2004, 6005, 0, 50, 1, 2);
-- common entries (adjustment templates) of CM01: TP01 has a common Process row without member and an Account spread row
INSERT INTO t_bcm_adjusttemplate (fid, fnumber, fname, fmodelid, fbussnesstype, fjournaltype, fbalancetype) VALUES (500401, 'TP01', '往来抵销常用分录', 1, 'OFFSETEICA', 1, '1');
INSERT INTO t_bcm_adjusttemplate (fid, fnumber, fname, fmodelid, fbussnesstype, fjournaltype, fbalancetype) VALUES (500402, 'TP02', '计提常用分录', 1, 'ADJUSTSELFLEVEL', 1, '1');
INSERT INTO t_bcm_adjusttmpcommem (fentryid, fid, fcomdimension, fcommembid) VALUES (500411, 500401, 17, 0);
INSERT INTO t_bcm_adjusttmpspreadmem (fentryid, fid, fspreaddimension, fspreadmembid) VALUES (500412, 500401, 12, 0);
INSERT INTO t_bcm_adjusttemplatedata (fid, fadjusttmpid, faccountid, fdebit) VALUES (500421, 500402, 2003, 10);
-- user demo may view the common-entry list of CM01 (function permission)
INSERT INTO t_perm_funcperm (fuserid, fappid, fentitynum, fpermitemid, fdimtype, fdimid) VALUES (2, 'cm', 'bcm_adjusttemplate', '47150e89000000ac', 'bcm_model', 1);
-- extension fields of CM01 and one saved standing-book row of EM01 (C01, FY2026 M_M01)
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (500221, 'AMT', '金额', 1, 'numext1', '2');
INSERT INTO t_bcm_structofextend (fid, fnumber, fname, fmodelid, ffieldmapped, fdatatype) VALUES (500222, 'CONTRACT', '合同号', 1, 'textext1', '1');
INSERT INTO t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fscenario, fyear, fperiod, fcurrency, fprocess, faudittrail, numext1, textext1) VALUES (500231, 1, 500211, 'C01', 'MRpt', 'FY2026', 'M_M01', 'CNY', 'IRpt', 'EntityInput', 50, 'HT-0');
