-- Demo data (ids 200000..299999)
-- Template BSM 合并资产负债表 (query usage, saved by dimension): one sheet area of accounts 1001/1122 for the merge by template
INSERT INTO t_bcm_template (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fusage, ftemplatetype, fstatus, fversionnumber, fgroupid, feffectiveperiod, fissavebydim, fisfintemplate, fsequence) VALUES (200101, 'BSM', '合并资产负债表', 1, 100002, '2', '0', '1', 1, 200101, 0, TRUE, TRUE, 9);
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (200201, 200101, 'A', 1, 12, 2003, '1001', '1001');
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (200202, 200101, 'A', 1, 12, 2004, '1122', '1122');
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (200203, 200101, 'A', 1, 19, 9003, 'Current', 'Current');
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (200204, 200101, 'A', 1, 20, 11002, 'ICNone', 'ICNone');
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (200205, 200101, 'A', 1, 22, 13002, 'Default', 'Default');
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (200206, 200101, 'A', 1, 23, 13102, 'PRC', 'PRC');
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (200207, 200101, 'A', 1, 24, 13202, 'FMONEY', 'FMONEY');
-- Exchange rate FY2025 M_M01: USD -> CNY 7.1 (standard conversion of C02)
INSERT INTO t_bcm_exchangerate (fid, fmodelid, fyearid, fperiodid, fsourcecurrencyid, ftargetcurrencyid, frate) VALUES (200301, 1, 3002, 4011, 6006, 6005, 7.1);
-- Document folder 资料 with a link of CM01
INSERT INTO t_bcm_docmodel (fid, fnumber, fname, fdescription, fmodelid, ftype, flevel, fparentid, ffseq, fcreatetime, fcreatorid) VALUES (200401, 'doc200401', '资料', '年度资料', 1, '1', 1, 0, 1, TIMESTAMP '2025-02-01 09:00:00', 2);
INSERT INTO t_bcm_docmodel (fid, fnumber, fname, fdescription, fmodelid, ftype, furl, flevel, fparentid, ffseq, fdims, fcreatetime, fcreatorid) VALUES (200402, 'doc200402', '准则', '会计准则', 1, '2', 'http://example.com/std', 2, 200401, 1, 'Entity|C01', TIMESTAMP '2025-02-02 09:00:00', 2);
-- Saved sheet versions 1 and 2 of C01 BS01 (FY2025 M_M01 MRpt, CNY)
INSERT INTO t_bcm_reportversion (fid, fmodelidid, ftemplateidid, fentityidid, fsceneidid, fyearidid, fperiodidid, fcurrencyidid, fspreadjson, fdata, fversionnumber, fversionname, fcreateridid, fcreatedate) VALUES (200501, 1, 100101, 1003, 5002, 3002, 4011, 6005, '{"sheets":{"BS01":{"v":1}}}', '', '1', '初稿', 2, TIMESTAMP '2025-02-05 09:00:00');
INSERT INTO t_bcm_reportversion (fid, fmodelidid, ftemplateidid, fentityidid, fsceneidid, fyearidid, fperiodidid, fcurrencyidid, fspreadjson, fdata, fversionnumber, fversionname, fcreateridid, fcreatedate) VALUES (200502, 1, 100101, 1003, 5002, 3002, 4011, 6005, '{"sheets":{"BS01":{"v":2}}}', '', '2', '终稿', 2, TIMESTAMP '2025-02-06 09:00:00');
