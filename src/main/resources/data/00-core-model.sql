-- H-data core demo data: one consolidation model CM01 (id 1), its dimensions (ids 11..24) and member trees.
-- Users/orgs: demo user id 2, orgs 3 and 4. Ids 1..99999 belong to this file.
INSERT INTO t_sec_user (fid, fnumber, fname, fusername) VALUES (2, 'demo', '演示用户', 'demo');
INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (3, 'DemoOrg', '演示组织', 0);
INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (4, 'DemoOrg2', '演示组织二', 3);
INSERT INTO t_bcm_model (fid, fnumber, fname, fshownumber, freporttype, fstatus, fenable, fapptype, fcreatorid, fcreatetime) VALUES (1, 'CM01', '演示合并体系', 'CM01', '1', 'C', TRUE, 'cm', 2, TIMESTAMP '2025-01-01 00:00:00');
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (11, 'Entity', '组织', 'E', 1, 'bcm_entitymembertree', 't_bcm_structofent', 'bcm_entitymember', 'fentity', 1, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (12, 'Account', '科目', 'A', 1, 'bcm_accountmembertree', 't_bcm_structofaccount', 'bcm_accountmember', 'faccount', 2, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (13, 'Year', '财年', 'Y', 1, 'bcm_fymembertree', 't_bcm_structoffy', 'bcm_fymember', 'fyear', 3, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (14, 'Period', '期间', 'P', 1, 'bcm_periodmembertree', 't_bcm_structofperiod', 'bcm_periodmember', 'fperiod', 4, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (15, 'Scenario', '情景', 'S', 1, 'bcm_scenemembertree', 't_bcm_structofscene', 'bcm_scenemember', 'fscenario', 5, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (16, 'Currency', '币种', 'C', 1, 'bcm_currencymembertree', 't_bcm_structofcurrency', 'bcm_currencymember', 'fcurrency', 6, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (17, 'Process', '过程', 'R', 1, 'bcm_processmembertree', 't_bcm_structofprocess', 'bcm_processmember', 'fprocess', 7, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (18, 'AuditTrail', '审计线索', 'AT', 1, 'bcm_audittrialmembertree', 't_bcm_structofaudittrial', 'bcm_audittrialmember', 'faudittrail', 8, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (19, 'ChangeType', '变动类型', 'CT', 1, 'bcm_changetypemembertree', 't_bcm_structofchangetype', 'bcm_changetypemember', 'fchangetype', 9, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (20, 'InternalCompany', '往来组织', 'I', 1, 'bcm_icmembertree', 't_bcm_structoficentity', 'bcm_intercompanymember', 'finternalcompany', 10, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (21, 'MyCompany', '本方组织', 'M', 1, 'bcm_mycompanymembertree', 't_bcm_structofmycompany', 'bcm_mycompanymember', 'fmycompany', 11, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (22, 'DataSort', '数据分类', 'DS', 1, 'bcm_userdefinedmembertree', 't_bcm_structofdefined', 'bcm_userdefinedmember', 'fdatasort', 12, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (23, 'MultiGAAP', '多准则', 'MG', 1, 'bcm_userdefinedmembertree', 't_bcm_structofdefined', 'bcm_userdefinedmember', 'fmultigaap', 13, TRUE);
INSERT INTO t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fmemberform, ffieldmapped, fdseq, fissysdimension) VALUES (24, 'Metric', '度量', 'MT', 1, 'bcm_userdefinedmembertree', 't_bcm_structofdefined', 'bcm_userdefinedmember', 'fmetric', 14, TRUE);
-- Entity: Entity > G01 集团 > C01, C02
INSERT INTO t_bcm_structofent (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (1001, 'Entity', '组织', 1, 11, 0, 1, FALSE, 1, '1', 'Entity');
INSERT INTO t_bcm_structofent (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fcurrencyid, forgid) VALUES (1002, 'G01', '演示集团', 1, 11, 1001, 2, FALSE, 1, '1', 'Entity!G01', 6005, 3);
INSERT INTO t_bcm_structofent (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fcurrencyid, forgid) VALUES (1003, 'C01', '子公司一', 1, 11, 1002, 3, TRUE, 1, '1', 'Entity!G01!C01', 6005, 3);
INSERT INTO t_bcm_structofent (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fcurrencyid, forgid) VALUES (1004, 'C02', '子公司二', 1, 11, 1002, 3, TRUE, 2, '1', 'Entity!G01!C02', 6006, 4);
INSERT INTO t_bcm_currencyrecord (fentryid, fid, fseq, fcurrencyid, fcurrencyeffdate) VALUES (1101, 1003, 1, 6005, TIMESTAMP '2025-01-01 00:00:00');
INSERT INTO t_bcm_currencyrecord (fentryid, fid, fseq, fcurrencyid, fcurrencyeffdate) VALUES (1102, 1004, 1, 6006, TIMESTAMP '2025-01-01 00:00:00');
INSERT INTO t_bcm_entitynamerecord (fentryid, fid, fseq, fname, feffdate) VALUES (1201, 1003, 1, '子公司一', TIMESTAMP '2025-01-01 00:00:00');
INSERT INTO t_bcm_entitynamerecord (fentryid, fid, fseq, fname, feffdate) VALUES (1202, 1004, 1, '子公司二', TIMESTAMP '2025-01-01 00:00:00');
INSERT INTO t_bcm_entitybizrecord (fentryid, fid, fseq, feffdate, fchangetype) VALUES (1301, 1003, 1, TIMESTAMP '2025-01-01 00:00:00', '1');
INSERT INTO t_bcm_entitybizrecord (fentryid, fid, fseq, feffdate, fchangetype) VALUES (1302, 1004, 1, TIMESTAMP '2025-01-01 00:00:00', '1');
-- Account
INSERT INTO t_bcm_structofaccount (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (2001, 'Account', '科目', 1, 12, 0, 1, FALSE, 1, '1', 'Account');
INSERT INTO t_bcm_structofaccount (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (2002, 'BS', '资产负债表', 1, 12, 2001, 2, FALSE, 1, '1', 'Account!BS');
INSERT INTO t_bcm_structofaccount (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fdrcrdirect) VALUES (2003, '1001', '库存现金', 1, 12, 2002, 3, TRUE, 1, '1', 'Account!BS!1001', '1');
INSERT INTO t_bcm_structofaccount (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fdrcrdirect) VALUES (2004, '1122', '应收账款', 1, 12, 2002, 3, TRUE, 2, '1', 'Account!BS!1122', '1');
INSERT INTO t_bcm_structofaccount (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (2005, 'PL', '利润表', 1, 12, 2001, 2, FALSE, 2, '1', 'Account!PL');
INSERT INTO t_bcm_structofaccount (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fdrcrdirect) VALUES (2006, '6001', '主营业务收入', 1, 12, 2005, 3, TRUE, 1, '1', 'Account!PL!6001', '2');
-- Year
INSERT INTO t_bcm_structoffy (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (3001, 'Year', '财年', 1, 13, 0, 1, FALSE, 1, '1', 'Year');
INSERT INTO t_bcm_structoffy (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (3002, 'FY2025', '2025年', 1, 13, 3001, 2, TRUE, 1, '1', 'Year!FY2025');
INSERT INTO t_bcm_structoffy (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (3003, 'FY2026', '2026年', 1, 13, 3001, 2, TRUE, 2, '1', 'Year!FY2026');
-- Period
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4001, 'Period', '期间', 1, 14, 0, 1, FALSE, 1, '1', 'Period');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4011, 'M_M01', '1月', 1, 14, 4001, 2, TRUE, 1, '1', 'Period!M_M01');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4012, 'M_M02', '2月', 1, 14, 4001, 2, TRUE, 2, '1', 'Period!M_M02');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4013, 'M_M03', '3月', 1, 14, 4001, 2, TRUE, 3, '1', 'Period!M_M03');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4014, 'M_M04', '4月', 1, 14, 4001, 2, TRUE, 4, '1', 'Period!M_M04');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4015, 'M_M05', '5月', 1, 14, 4001, 2, TRUE, 5, '1', 'Period!M_M05');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4016, 'M_M06', '6月', 1, 14, 4001, 2, TRUE, 6, '1', 'Period!M_M06');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4017, 'M_M07', '7月', 1, 14, 4001, 2, TRUE, 7, '1', 'Period!M_M07');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4018, 'M_M08', '8月', 1, 14, 4001, 2, TRUE, 8, '1', 'Period!M_M08');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4019, 'M_M09', '9月', 1, 14, 4001, 2, TRUE, 9, '1', 'Period!M_M09');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4020, 'M_M10', '10月', 1, 14, 4001, 2, TRUE, 10, '1', 'Period!M_M10');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4021, 'M_M11', '11月', 1, 14, 4001, 2, TRUE, 11, '1', 'Period!M_M11');
INSERT INTO t_bcm_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (4022, 'M_M12', '12月', 1, 14, 4001, 2, TRUE, 12, '1', 'Period!M_M12');
-- Scenario
INSERT INTO t_bcm_structofscene (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (5001, 'Scenario', '情景', 1, 15, 0, 1, FALSE, 1, '1', 'Scenario');
INSERT INTO t_bcm_structofscene (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (5002, 'MRpt', '月报', 1, 15, 5001, 2, TRUE, 1, '1', 'Scenario!MRpt');
INSERT INTO t_bcm_structofscene (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (5003, 'Budget', '预算', 1, 15, 5001, 2, TRUE, 2, '1', 'Scenario!Budget');
-- Currency
INSERT INTO t_bcm_structofcurrency (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (6001, 'Currency', '币种', 1, 16, 0, 1, FALSE, 1, '1', 'Currency');
INSERT INTO t_bcm_structofcurrency (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (6002, 'DC', '默认币', 1, 16, 6001, 2, TRUE, 1, '1', 'Currency!DC');
INSERT INTO t_bcm_structofcurrency (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (6003, 'EC', '本位币', 1, 16, 6001, 2, TRUE, 2, '1', 'Currency!EC');
INSERT INTO t_bcm_structofcurrency (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (6004, 'PC', '上级币', 1, 16, 6001, 2, TRUE, 3, '1', 'Currency!PC');
INSERT INTO t_bcm_structofcurrency (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fscale, fsign) VALUES (6005, 'CNY', '人民币', 1, 16, 6001, 2, TRUE, 4, '1', 'Currency!CNY', 2, '¥');
INSERT INTO t_bcm_structofcurrency (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fscale, fsign) VALUES (6006, 'USD', '美元', 1, 16, 6001, 2, TRUE, 5, '1', 'Currency!USD', 2, '$');
-- Process
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (7001, 'Process', '过程', 1, 17, 0, 1, FALSE, 1, '1', 'Process');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (7002, 'IRpt', '报表数据', 1, 17, 7001, 2, TRUE, 1, '1', 'Process!IRpt');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (7003, 'RAdj', '报表调整', 1, 17, 7001, 2, TRUE, 2, '1', 'Process!RAdj');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (7004, 'EIRpt', '合并报表', 1, 17, 7001, 2, TRUE, 3, '1', 'Process!EIRpt');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (7005, 'ERAdj', '合并调整', 1, 17, 7001, 2, TRUE, 4, '1', 'Process!ERAdj');
-- AuditTrail
INSERT INTO t_bcm_structofaudittrial (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (8001, 'AuditTrail', '审计线索', 1, 18, 0, 1, FALSE, 1, '1', 'AuditTrail');
INSERT INTO t_bcm_structofaudittrial (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (8002, 'EntityInput', '录入数据', 1, 18, 8001, 2, TRUE, 1, '1', 'AuditTrail!EntityInput');
INSERT INTO t_bcm_structofaudittrial (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (8003, 'Adjustment', '调整数据', 1, 18, 8001, 2, TRUE, 2, '1', 'AuditTrail!Adjustment');
-- ChangeType
INSERT INTO t_bcm_structofchangetype (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (9001, 'ChangeType', '变动类型', 1, 19, 0, 1, FALSE, 1, '1', 'ChangeType');
INSERT INTO t_bcm_structofchangetype (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (9002, 'Opening', '期初', 1, 19, 9001, 2, TRUE, 1, '1', 'ChangeType!Opening');
INSERT INTO t_bcm_structofchangetype (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (9003, 'Current', '本期变动', 1, 19, 9001, 2, TRUE, 2, '1', 'ChangeType!Current');
INSERT INTO t_bcm_structofchangetype (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (9004, 'Closing', '期末', 1, 19, 9001, 2, TRUE, 3, '1', 'ChangeType!Closing');
-- InternalCompany
INSERT INTO t_bcm_structoficentity (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (11001, 'ICEntity', '往来组织', 1, 20, 0, 1, FALSE, 1, '1', 'ICEntity');
INSERT INTO t_bcm_structoficentity (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (11002, 'ICNone', '无往来', 1, 20, 11001, 2, TRUE, 1, '1', 'ICEntity!ICNone');
INSERT INTO t_bcm_structoficentity (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fentityid) VALUES (11003, 'C01', '子公司一', 1, 20, 11001, 2, TRUE, 2, '1', 'ICEntity!C01', 1003);
INSERT INTO t_bcm_structoficentity (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fentityid) VALUES (11004, 'C02', '子公司二', 1, 20, 11001, 2, TRUE, 3, '1', 'ICEntity!C02', 1004);
-- MyCompany
INSERT INTO t_bcm_structofmycompany (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (12001, 'MyCompany', '本方组织', 1, 21, 0, 1, FALSE, 1, '1', 'MyCompany');
INSERT INTO t_bcm_structofmycompany (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (12002, 'MCNone', '无本方', 1, 21, 12001, 2, TRUE, 1, '1', 'MyCompany!MCNone');
INSERT INTO t_bcm_structofmycompany (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fentityid) VALUES (12003, 'C01', '子公司一', 1, 21, 12001, 2, TRUE, 2, '1', 'MyCompany!C01', 1003);
INSERT INTO t_bcm_structofmycompany (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber, fentityid) VALUES (12004, 'C02', '子公司二', 1, 21, 12001, 2, TRUE, 3, '1', 'MyCompany!C02', 1004);
-- DataSort, MultiGAAP, Metric (user-defined member table)
INSERT INTO t_bcm_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (13001, 'DataSort', '数据分类', 1, 22, 0, 1, FALSE, 1, '1', 'DataSort');
INSERT INTO t_bcm_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (13002, 'Default', '默认', 1, 22, 13001, 2, TRUE, 1, '1', 'DataSort!Default');
INSERT INTO t_bcm_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (13101, 'MultiGAAP', '多准则', 1, 23, 0, 1, FALSE, 1, '1', 'MultiGAAP');
INSERT INTO t_bcm_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (13102, 'PRC', '中国准则', 1, 23, 13101, 2, TRUE, 1, '1', 'MultiGAAP!PRC');
INSERT INTO t_bcm_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (13201, 'Metric', '度量', 1, 24, 0, 1, FALSE, 1, '1', 'Metric');
INSERT INTO t_bcm_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (13202, 'FMONEY', '金额', 1, 24, 13201, 2, TRUE, 1, '1', 'Metric!FMONEY');
-- Consolidation scheme (bcm_cslscheme): the legal-entity view of model CM01
INSERT INTO t_bcm_cslscheme (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fnodetype, fislegalorgview, fisenable, fdseq) VALUES (14001, 'LegalView', '法人视图', 1, 0, 'LegalView', '1', TRUE, TRUE, 1);
UPDATE t_bcm_structofent SET fcslschemeid = 14001, fenable = TRUE WHERE fmodelid = 1;
