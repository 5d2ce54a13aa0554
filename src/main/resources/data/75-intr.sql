-- Demo data (ids 960000..969999): check-up (勾稽) report list bcm_chkspeechlist.
-- process members ERpt (合并报表数) and CT (合并抵销总计) used by the list's default process and process F7
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (960001, 'ERpt', '合并报表数', 1, 17, 7001, 2, TRUE, 21, '1', 'Process!ERpt');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (960002, 'CT', '合并抵销总计', 1, 17, 7001, 2, FALSE, 22, '1', 'Process!CT');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (960003, 'CTE', '抵销数', 1, 17, 960002, 3, TRUE, 1, '1', 'Process!CT!CTE');
-- check formulas: 960101 on the balance sheet BS01, 960102 without a template
INSERT INTO t_bcm_chkformulasetting (fid, fnumber, fname, fmodelid, fstatus, fchkeffecttype, fvformula, fchineseformula, fmformula, ffixdimtxt, fvfixdimtxt, fmfixdimtxt) VALUES (960101, 'CHK01', '资产负债平衡', 1, '1', '2', 'V("BS01.A1")=V("BS01.B1")', '资产合计=负债和权益合计', '资产合计(A1)=负债和权益合计(B1)', '期末', 'CF', '期末(CF)');
INSERT INTO t_bcm_chkformulasetting_multitemplate (fpkid, fid, fbasedataid) VALUES (960111, 960101, 100101);
INSERT INTO t_bcm_chkformulasetting (fid, fnumber, fname, fmodelid, fstatus, fchkeffecttype, fvformula, fchineseformula, fmformula, ffixdimtxt, fvfixdimtxt, fmfixdimtxt) VALUES (960102, 'CHK02', '利润核对', 1, '1', '1', 'V("A2")>=0', '净利润>=0', '净利润(A2)>=0', '本期', 'PF', '本期(PF)');
-- check reports of MRpt FY2025 M_M05, process EIRpt, CNY: 960201 C01 CHK01 not passed, 960202 C01 CHK02 passed, 960203 C02 CHK01 force-passed
INSERT INTO t_bcm_chkreport (fid, fmodelid, fcslschemeid, fscenarioid, fyearid, fperiodid, forgid, forgparentid, fprocessid, fcurrencyid, fchkformulaid, fchkresulttype, fleftresult, frightresult, fnote) VALUES (960201, 1, 0, 5002, 3002, 4015, 1003, 0, 7004, 6005, 960101, '2', 1000, 990, '');
INSERT INTO t_bcm_chkreport (fid, fmodelid, fcslschemeid, fscenarioid, fyearid, fperiodid, forgid, forgparentid, fprocessid, fcurrencyid, fchkformulaid, fchkresulttype, fleftresult, frightresult, fnote) VALUES (960202, 1, 0, 5002, 3002, 4015, 1003, 0, 7004, 6005, 960102, '1', 50, 0, '');
INSERT INTO t_bcm_chkreport (fid, fmodelid, fcslschemeid, fscenarioid, fyearid, fperiodid, forgid, forgparentid, fprocessid, fcurrencyid, fchkformulaid, fchkresulttype, fleftresult, frightresult, fnote) VALUES (960203, 1, 0, 5002, 3002, 4015, 1004, 0, 7004, 6005, 960101, '3', 800, 700, '差额为在途款项');
-- report check status of C01 BS01 CNY: not passed
INSERT INTO t_bcm_chkstatus (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, ftemplateid, fcurrencyid, fcslschemeid, fcheckresult, fchkresult) VALUES (960301, 1, 5002, 3002, 4015, 1003, 100101, 6005, 0, 1, 2);
-- data period of C01 in MRpt FY2025 M_M05 (a period no other demo row checks) is open
INSERT INTO t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus, fentrystatus) VALUES (960401, 1, 5002, 3002, 4015, 1003, '1', '1');
-- export template of the check report (bcm_chkreport)
INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES (960501, 'bcm_chkreport', '勾稽检查报告');
INSERT INTO t_bos_importtemplate (fid, fnumber, fname, fbizobjectid, ftemplatetype) VALUES (960502, 'bcm_chkreport_IMPT_S', '勾稽检查报告引出模板', 960501, 'IMPT');
