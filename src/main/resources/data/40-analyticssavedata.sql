-- Model CM01 lets the query analysis save data (parameter CM008, shows btn_savedata). Ids 952400..952499.
INSERT INTO t_bcm_configsetting (fid, fmodelid, fnumber, fname, fdescription, fconfig, fjson) VALUES (952401, 1, 'CM008', '查询分析保存数据', '', '1', NULL);
-- The org members are saved (status C), as the member sync (DimMemberSycnPlugin, status = 'C') and the member pickers read them.
UPDATE t_bcm_structofent SET fstatus = 'C' WHERE fstatus = '';
-- The same cube write (trace 400267) keyed by every dimension of the model, as the source panel (bcm_sourcedetail_panel,
-- opened from the detail row MCNone of bcm_sourcedetail) looks it up.
INSERT INTO t_epbs_olaptrace (fcube, fkey, ftraceid, ftime) VALUES ('CM01', 'Account:1001;AuditTrail:EntityInput;ChangeType:Current;Currency:EC;DataSort:Default;Entity:C01;InternalCompany:ICNone;Metric:FMONEY;MultiGAAP:PRC;MyCompany:MCNone;Period:M_M01;Process:IRpt;Scenario:MRpt;Year:FY2025;', 400267, TIMESTAMP '2025-03-01 10:00:00');
-- Data period of C01 in MRpt FY2025 M_M03 is open, so the query analysis (solution 480001) saves its edited cells.
INSERT INTO t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus, fentrystatus) VALUES (952402, 1, 5002, 3002, 4013, 1003, '1', '1');
