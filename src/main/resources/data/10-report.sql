-- Demo data (ids 100000..199999): template catalogs, templates of CM01, a cycle table and reports of C01/C02.
-- Template catalog tree: root catalog TC_ROOT > TC01 财务报表
INSERT INTO t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fcatalogtype) VALUES (100001, 'TC_ROOT', '模板分类', 1, 0, 'TC_ROOT', 1, '0');
INSERT INTO t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fcatalogtype) VALUES (100002, 'TC01', '财务报表', 1, 100001, 'TC_ROOT!TC01', 2, '0');
-- Templates (usage 1 fill, type 0 fixed, status 1 enabled, version 1, group = own id)
INSERT INTO t_bcm_template (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fusage, ftemplatetype, fstatus, fversionnumber, fgroupid, feffectiveperiod, fissavebydim, fisfintemplate, fsequence) VALUES (100101, 'BS01', '资产负债表', 1, 100002, '1', '0', '1', 1, 100101, 0, FALSE, TRUE, 1);
INSERT INTO t_bcm_template (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fusage, ftemplatetype, fstatus, fversionnumber, fgroupid, feffectiveperiod, fissavebydim, fisfintemplate, fsequence) VALUES (100102, 'PL01', '利润表', 1, 100002, '1', '0', '1', 1, 100102, 0, FALSE, TRUE, 2);
-- Template dimension settings: BS01 viewpoint Process = IRpt; change-type/account areas for carry
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (100201, 100101, 'V', 0, 17, 7002, 'IRpt', '报表数据');
-- Cycle table tree: root > CT01 月报套表 (contains BS01 and PL01, distributed to C01 and C02)
INSERT INTO t_bcm_cycletable (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fscenarioid, fbelongtask) VALUES (100301, 'root', '套表', 1, 0, 'root', 1, 5002, '0');
INSERT INTO t_bcm_cycletable (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fscenarioid, fbelongtask) VALUES (100302, 'CT01', '月报套表', 1, 100301, 'root!CT01', 2, 5002, '0');
INSERT INTO t_bcm_cycletabletmpl (fid, fcycletableid, ftemplateid) VALUES (100311, 100302, 100101);
INSERT INTO t_bcm_cycletabletmpl (fid, fcycletableid, ftemplateid) VALUES (100312, 100302, 100102);
INSERT INTO t_bcm_cycletabledist (fid, fcycletableid, fentityid) VALUES (100321, 100302, 1003);
INSERT INTO t_bcm_cycletabledist (fid, fcycletableid, fentityid) VALUES (100322, 100302, 1004);
-- Reports of FY2025 M_M01 MRpt: C01 BS01 weaving (B), C01 PL01 complete (C), C02 BS01 committed (D); others unwoven
INSERT INTO t_bcm_report (fid, fmodelid, fsceneid, ffyearid, fperiodid, fcurrencyid, fentityid, ftemplateid, freportstatus, freporttype, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fcommittimes, fsendbacktimes) VALUES (100401, 1, 5002, 3002, 4011, 6005, 1003, 100101, 'B', '1', 2, TIMESTAMP '2025-02-01 09:00:00', 2, TIMESTAMP '2025-02-01 09:00:00', 0, 0);
INSERT INTO t_bcm_report (fid, fmodelid, fsceneid, ffyearid, fperiodid, fcurrencyid, fentityid, ftemplateid, freportstatus, freporttype, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fcompleterid, fcompletetime, fcommittimes, fsendbacktimes) VALUES (100402, 1, 5002, 3002, 4011, 6005, 1003, 100102, 'C', '1', 2, TIMESTAMP '2025-02-01 09:00:00', 2, TIMESTAMP '2025-02-02 10:00:00', 2, TIMESTAMP '2025-02-02 10:00:00', 0, 0);
INSERT INTO t_bcm_report (fid, fmodelid, fsceneid, ffyearid, fperiodid, fcurrencyid, fentityid, ftemplateid, freportstatus, freporttype, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fcommitorid, fcommittime, ffirstcommittime, fcommittimes, fsendbacktimes) VALUES (100403, 1, 5002, 3002, 4011, 6006, 1004, 100101, 'D', '1', 2, TIMESTAMP '2025-02-01 09:00:00', 2, TIMESTAMP '2025-02-03 11:00:00', 2, TIMESTAMP '2025-02-03 11:00:00', TIMESTAMP '2025-02-03 11:00:00', 1, 0);
