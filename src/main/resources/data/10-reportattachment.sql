-- Demo data (ids 150000..199999): template BS01 gets a page dimension Process (default IRpt), and the report
-- of C01 / BS01 / FY2025 M_M01 MRpt CNY (100401) one report attachment (note info + attachment + platform attachment record).
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (150201, 100101, 'P', 0, 17, 7002, 'IRpt', '报表数据');
INSERT INTO t_bcm_chknoteinfo (fid, fmodelid, fattachmenttype, ftemplateid, fentityid, fsceneid, fyearid, fperiodid, fcurrencyid) VALUES (150501, 1, '2', 100101, 1003, 5002, 3002, 4011, 6005);
INSERT INTO t_bcm_chkattachment (fid, fnoteinfoid, fname, furl, fuid, fdescription, fmodifierid) VALUES (150511, 150501, '附注说明.pdf', 'bcm/chk/150501/附注说明.pdf', 'u150511', '报表附注', 2);
INSERT INTO t_bas_attachment (fid, ffbilltype, ffinterid, ffnumber, ffattachmentname, ffextname, ffattachmentsize, ffattachmentpanel, furl) VALUES (150521, 'bcm_chknoteinfo', '150501', 'u150511', '附注说明.pdf', 'pdf', 2048, 'attachmentpanelap', 'bcm/chk/150501/附注说明.pdf');
