-- Demo data (ids 800000..899999): schedule plans of model CM01 with their execution parameters,
-- one business rule, a data extraction scheme, shareholdings and closing balances for the carry.
-- Account 1000 (流动资产合计) under BS, the target of rule R01.
INSERT INTO t_bcm_structofaccount (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fdrcrdirect) VALUES (800001, '1000', '流动资产合计', 1, 12, 2002, 3, TRUE, 3, '1', 'Account!BS!1000', '1');
INSERT INTO t_bcm_bizrule (fid, fnumber, fname, fmodelid, fprocessid, ftargetaccount, fsourceaccounts, fenable) VALUES (800011, 'R01', '流动资产合计', 1, 7002, '1000', '1001,1122', TRUE);
-- Plan 800100: open the period of G01 and below, run the rules, merge G01, commit G01's flow.
INSERT INTO t_bcm_intelschedule (fid, fnumber, fname, fmodelid, fscenarioid, fyearoffset, fperiodoffset, fperiodtype, fisenable, fenddate, fexecutorid) VALUES (800100, 'PLAN01', '月末合并', 1, 5002, 0, 0, '1', '1', TIMESTAMP '2099-12-31 00:00:00', 2);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800111, 800100, 1, '9', '0', '开启期间', 800121);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800112, 800100, 2, '10', '1', '规则计算', 800122);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800113, 800100, 3, '8', '1', '智能合并', 800123);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800114, 800100, 4, '1', '1', '提交流程', 800124);
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800121, '开启期间', '9', 1, 800100, '{"year":3002,"period":4011,"optype":"1","entity":[{"id":"1002","number":"G01","name":"演示集团","scope":"50"}]}', '1,2', 'notice');
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800122, '规则计算', '10', 1, 800100, '{"year":3002,"period":4011,"entity":[{"id":"1002","number":"G01","name":"演示集团","scope":"40"}],"process":[{"id":"7002","number":"IRpt","name":"报表数据","scope":"10"}]}', '2', 'notice');
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800123, '智能合并', '8', 1, 800100, '{"year":3002,"period":4011,"mergeentity":1002}', '1,2', '');
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800124, '提交流程', '1', 1, 800100, '{"scenario":5002,"year":3002,"period":4011,"entity":[{"id":"1002","number":"G01","name":"演示集团","scope":"10"}],"mergeflowstatus":"1","comfortablecurrency":"0"}', '1,2', 'notice');
INSERT INTO t_bcm_dspparam_receiver (fpkid, fid, fbasedataid) VALUES (800131, 800121, 2);
INSERT INTO t_bcm_dspparam_receiver (fpkid, fid, fbasedataid) VALUES (800132, 800122, 2);
INSERT INTO t_bcm_dspparam_receiver (fpkid, fid, fbasedataid) VALUES (800134, 800124, 2);
-- Plan 800200: open the period, extract data, recalculate and copy shareholdings, check, carry the year,
-- import base data; the check finds no recorded results and fails, the carry runs after it anyway (strategy 0).
INSERT INTO t_bcm_intelschedule (fid, fnumber, fname, fmodelid, fscenarioid, fyearoffset, fperiodoffset, fperiodtype, fisenable, fenddate, fexecutorid) VALUES (800200, 'PLAN02', '投资与结转', 1, 5002, 0, 0, '1', '1', TIMESTAMP '2099-12-31 00:00:00', 2);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800201, 800200, 1, '9', '0', '开启期间', 800121);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800202, 800200, 2, '7', '1', '数据提取', 800222);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800203, 800200, 3, '4', '1', '持股计算', 800223);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800204, 800200, 4, '3', '1', '复制投资', 800224);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800205, 800200, 5, '14', '1', '勾稽检查', 800225);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800206, 800200, 6, '12', '0', '年初结转', 800226);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800207, 800200, 7, '13', '1', '基础资料引入', 800227);
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800222, '数据提取', '7', 1, 800200, '{"datapushscheme":"800231","iscover":"true"}', '1,2', '');
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800223, '持股计算', '4', 1, 800200, '{"scenario":"5002","year":"3002","period":"4011","mergeentity":"1002","staticstock":"true","dynamicstock":"true","caltype":"2","calrange":"3"}', '1,2', '');
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800224, '复制投资', '3', 1, 800200, '{"scenario":"5002","year":"3002","period":"4012","mergeentity":"1002","yearoffset":"0","periodoffset":"-1","srcscenario":"0","effectiverange":"1","mergeset":"1,2"}', '1,2', '');
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800225, '勾稽检查', '14', 1, 800200, '{"scenario":5002,"year":3002,"period":4011,"entity":[{"id":1002,"scope":50}]}', '1,2', '');
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800226, '年初结转', '12', 1, 800200, '{"year":3003,"period":4011,"entity":[{"id":"1003","number":"C01","name":"子公司一","scope":"10"}]}', '1,2', '');
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800227, '基础资料引入', '13', 1, 800200, '', '1,2', '');
INSERT INTO t_bcm_datapushscheme (fid, fnumber, fname, fmodelid, fexprtype, ffilter) VALUES (800231, 'DP01', '组织报表数据', 1, '0', 'Entity:C01,C02;Process:IRpt;Year:FY2025');
-- Direct shareholdings of merge node G01 in FY2025 M_M01: G01 holds 80% of C01 and 20% of C02, C01 holds 60% of C02.
INSERT INTO t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatypeid, fsharescale, fisdelete) VALUES (800241, 1, 5002, 3002, 4011, 1002, 1002, 1003, 700001, 80, '0');
INSERT INTO t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatypeid, fsharescale, fisdelete) VALUES (800242, 1, 5002, 3002, 4011, 1002, 1002, 1004, 700001, 20, '0');
INSERT INTO t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatypeid, fsharescale, fisdelete) VALUES (800243, 1, 5002, 3002, 4011, 1002, 1003, 1004, 700001, 60, '0');
-- Closing balances of C01 in FY2025 M_M12, carried into FY2026 M_M01 as opening balances.
INSERT INTO t_olap_cell (fcube, fkey, fmeasure, fvalue, ftype) VALUES ('CM01', 'Account:1001;AuditTrail:EntityInput;ChangeType:Closing;Currency:EC;DataSort:Default;Entity:C01;InternalCompany:ICNone;MultiGAAP:PRC;MyCompany:MCNone;Period:M_M12;Process:IRpt;Scenario:MRpt;Year:FY2025;', 'FMONEY', '1500.00', 'N');
INSERT INTO t_olap_cell (fcube, fkey, fmeasure, fvalue, ftype) VALUES ('CM01', 'Account:1122;AuditTrail:EntityInput;ChangeType:Closing;Currency:EC;DataSort:Default;Entity:C01;InternalCompany:ICNone;MultiGAAP:PRC;MyCompany:MCNone;Period:M_M12;Process:IRpt;Scenario:MRpt;Year:FY2025;', 'FMONEY', '300.00', 'N');
-- Base data import: customers go into the DataSort dimension under its root; one pending customer.
INSERT INTO t_bcm_bdconfig (fid, fnumber, fname) VALUES (800251, 'bd_customer', '客户');
INSERT INTO t_bcm_bdmapping (fid, fmodelid, fstatus) VALUES (800252, 1, '1');
INSERT INTO t_bcm_bdmappingentry (fentryid, fid, fseq, fdimensionid, fconfigid, fcslschemeid, fmember, ffiltercondition_tag) VALUES (800253, 800252, 1, 22, 800251, 0, 'DataSort', '');
INSERT INTO t_bcm_bdimport (fid, ftype, fnumber, fname, fbasedataid, foperation, fstatus, fenable, fsource, fexecstatus, fcreatorid, fcreatetime, fmodifytime, fisintercompany) VALUES (800254, 'bd_customer', 'CUS01', '客户一', 800255, 'save', 'C', '1', '0', 0, 2, TIMESTAMP '2025-01-01 00:00:00', TIMESTAMP '2025-01-01 00:00:00', '0');
-- Recorded check results of FY2025 M_M01: C01 passes, C02 fails.
INSERT INTO t_bcm_chkstatus (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, ftemplateid, fcurrencyid, fcslschemeid, fcheckresult, fchkresult) VALUES (800261, 1, 5002, 3002, 4011, 1003, 0, 6003, 0, 1, 1);
INSERT INTO t_bcm_chkstatus (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, ftemplateid, fcurrencyid, fcslschemeid, fcheckresult, fchkresult) VALUES (800262, 1, 5002, 3002, 4011, 1004, 0, 6003, 0, 2, 2);
-- One finished one-key merge of G01 (FY2025 M_M01) and one running merge of G01 (FY2025 M_M02).
INSERT INTO t_bcm_mergeprogress (fid, fissueidid, fscenarioidid, fyearidid, fperiodidid, forgidid, ffstatus, ftasktype, fbegintime, fendtime, fleafcount, fleaffinished, fsubcount, fsubfinished, fcreatorid) VALUES (800271, 1, 5002, 3002, 4011, 1002, '2', '1', TIMESTAMP '2025-02-01 10:00:00', TIMESTAMP '2025-02-01 10:01:05', 2, 2, 0, 0, 2);
INSERT INTO t_bcm_mergeprogress (fid, fissueidid, fscenarioidid, fyearidid, fperiodidid, forgidid, ffstatus, ftasktype, fbegintime, fleafcount, fleaffinished, fsubcount, fsubfinished, fcreatorid) VALUES (800272, 1, 5002, 3002, 4012, 1002, '1', '1', TIMESTAMP '2025-03-01 10:00:00', 2, 1, 0, 0, 2);
-- EPM client versions: V1.0 enabled with its installer, V0.9 disabled.
INSERT INTO t_bas_attachment (fid, ffattachmentname, ffextname, furl) VALUES (800281, 'EPMClient_V1.0.zip', 'zip', 'epm/EPMClient_V1.0.zip');
INSERT INTO t_bcm_epmclient_info (fid, fversion, fremark, fstatus, fmodifierid) VALUES (800282, 'V1.0', '正式版', TRUE, 2);
INSERT INTO t_bcm_epmclient_info (fid, fversion, fremark, fstatus, fmodifierid) VALUES (800283, 'V0.9', '试用版', FALSE, 2);
INSERT INTO t_bcm_epmclient_attach (fpkid, fid, fbasedataid) VALUES (800284, 800282, 800281);
-- Plan 800300: collect from integration scheme IS01 (its source cube GL01 gives C01 account 6001),
-- then (whatever the result) fetch the formula data of template PL09 for C01, then create automatic
-- adjusting entries (C01 has only a paper whose template has no entry setting, so no entry is made).
INSERT INTO t_bcm_template (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fstatus, fgroupid, fversionnumber, ftemplatetype, fsequence) VALUES (800291, 'PL09', '利润表（计划取数）', 1, 100002, '1', 0, 1.0, '0', 9);
INSERT INTO t_bcm_templatedist (fid, ftemplateid, fentityid) VALUES (800292, 800291, 1003);
INSERT INTO t_bcm_intelschedule (fid, fnumber, fname, fmodelid, fscenarioid, fyearoffset, fperiodoffset, fperiodtype, fisenable, fenddate, fexecutorid) VALUES (800300, 'PLAN03', '取数与调整', 1, 5002, 0, 0, '1', '1', TIMESTAMP '2099-12-31 00:00:00', 2);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800301, 800300, 1, '9', '0', '开启期间', 800121);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800302, 800300, 2, '6', '1', '数据集成', 800311);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800303, 800300, 3, '11', '0', '公式取数', 800312);
INSERT INTO t_bcm_intelscheduleentry (fentryid, fid, fseq, fexecoperation, fexecstrategy, foperationname, fexecparamid) VALUES (800304, 800300, 4, '5', '1', '自动调整分录', 800313);
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800311, '数据集成', '6', 1, 800300, '{"scenario":"5002","year":"3002","period":"4011","isscheme":"300041","entity":"[{\"id\":1003,\"scope\":10}]"}', '1,2', '');
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800312, '公式取数', '11', 1, 800300, '{"year":3002,"period":4011,"entity":[{"id":"1003","number":"C01","name":"子公司一","scope":"10"}],"template":"800291","executeorder":false,"reexecute":true}', '1,2', '');
INSERT INTO t_bcm_dspparam (fid, fname, fdispatchtype, fmodelid, fplanid, fsubpageconfig, fresulttype, fsendtype) VALUES (800313, '自动调整分录', '5', 1, 800300, '{"scenario":"5002","year":"3002","period":"4011","entity":"1003","effectiverange":"1","mergeset":"1,4"}', '1,2', '');
