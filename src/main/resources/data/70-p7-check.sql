-- H-p7 demo data (ids 700000..799999): process members for eliminations, check template catalogs.
-- Process: CS 合并 (EJE 抵销分录 > EJE1 往来抵销, EJE2 交易抵销), CCADJ 合并调整, ADJ 抵销调整, CADJ 合并后调整
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (700101, 'CCADJ', '合并调整', 1, 17, 7001, 2, TRUE, 11, '1', 'Process!CCADJ');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (700102, 'EJE', '抵销分录', 1, 17, 7001, 2, FALSE, 12, '1', 'Process!EJE');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (700103, 'EJE1', '往来抵销', 1, 17, 700102, 3, TRUE, 1, '1', 'Process!EJE!EJE1');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (700104, 'EJE2', '交易抵销', 1, 17, 700102, 3, TRUE, 2, '1', 'Process!EJE!EJE2');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (700105, 'ADJ', '抵销调整', 1, 17, 7001, 2, TRUE, 13, '1', 'Process!ADJ');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (700106, 'CADJ', '合并后调整', 1, 17, 7001, 2, TRUE, 14, '1', 'Process!CADJ');
-- check template catalogs
INSERT INTO t_bcm_checktmplcatalog (fid, fnumber, fname, fmodelid, fparentid, fprocessid, flongnumber, fisleaf) VALUES (700201, 'CT01', '往来对账', 1, 0, 700103, 'CT01', TRUE);
-- check template 700301 (catalog CT01): receivables of C01/C02 against each other, difference to the larger side
INSERT INTO t_bcm_checktmpl (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fdiffmode, fdiffmethod, fcheckconfig, fisenable, fisautoelim, fislinkage, felimtype) VALUES (700301, 'CKT01', '往来对账模板', 1, 700201, '1', '1', '7', TRUE, FALSE, 0, '1');
INSERT INTO t_bcm_checktmplentry (fentryid, fid, fseq, faccountid, fdc, fdiffitem, fentrymyop) VALUES (700311, 700301, 1, 2004, '1', FALSE, '1');
INSERT INTO t_bcm_checktmplentry (fentryid, fid, fseq, faccountid, fdc, fdiffitem, fentrymyop) VALUES (700312, 700301, 2, 2003, '2', FALSE, '2');
INSERT INTO t_bcm_checktmplscene (fentryid, fid, fseq, fscenarioid, frange) VALUES (700321, 700301, 1, 5002, 10);
-- assigned to G01 and its descendants (range 50)
INSERT INTO t_bcm_checktmplassign (fid, fmodelid, ftemplateid, fentityid, frange) VALUES (700331, 1, 700301, 1002, 50);
-- layout: default difference items of the model (user 0)
INSERT INTO t_bcm_checkrptlot (fid, fmodelid, fuserid, fiscompany, fdiffsetting) VALUES (700341, 1, 0, '0', '1.1#2.1#5#8');
-- check records of MRpt FY2025 M_M01: 700501 C01 vs C02 (unconfirmed, difference 10), 700502 C02 vs C01 (confirmed)
INSERT INTO t_bcm_checkrecord (fid, fnumber, fmodelid, fsceneid, fyearid, fperiodid, fchecktmplid, fentityid, fmyentityid, foppositeentityid, fstatus, fisautoelim, fdiffmode, fdiffmethod, fcvtdifmoney, felimmoney, fadjustnumber, fmark) VALUES (700501, 'CK-0001', 1, 5002, 3002, 4011, 700301, 1002, 1003, 1004, 1, '0', '1', '1', 10, 0, '', '');
INSERT INTO t_bcm_checkrecordentry (fentryid, fid, fseq, fentryorgid, fentrymyaccountid, fentrymyecmoney, fentryopecmoney, fentrymycvtmoney, fentryopcvtmoney, fentryocmoney, fdifftype) VALUES (700511, 700501, 1, 1003, 2004, 100, 0, 100, 0, 100, '0');
INSERT INTO t_bcm_checkrecordentry (fentryid, fid, fseq, fentryorgid, fentrymyaccountid, fentrymyecmoney, fentryopecmoney, fentrymycvtmoney, fentryopcvtmoney, fentryocmoney, fdifftype) VALUES (700512, 700501, 2, 1004, 2003, 0, 90, 0, 90, 90, '0');
INSERT INTO t_bcm_checkrecord (fid, fnumber, fmodelid, fsceneid, fyearid, fperiodid, fchecktmplid, fentityid, fmyentityid, foppositeentityid, fstatus, fisautoelim, fdiffmode, fdiffmethod, fcvtdifmoney, felimmoney, fadjustnumber, fmark) VALUES (700502, 'CK-0002', 1, 5002, 3002, 4011, 700301, 1002, 1004, 1003, 2, '0', '1', '1', 0, 50, 'ADJ-0001', '');
INSERT INTO t_bcm_checkrecordentry (fentryid, fid, fseq, fentryorgid, fentrymyaccountid, fentrymyecmoney, fentryopecmoney, fentrymycvtmoney, fentryopcvtmoney, fentryocmoney, fdifftype, fentryelimmoney) VALUES (700521, 700502, 1, 1004, 2004, 50, 0, 50, 0, 50, '0', 50);
INSERT INTO t_bcm_checkrecordentry (fentryid, fid, fseq, fentryorgid, fentrymyaccountid, fentrymyecmoney, fentryopecmoney, fentrymycvtmoney, fentryopcvtmoney, fentryocmoney, fdifftype, fentryelimmoney) VALUES (700522, 700502, 2, 1003, 2003, 0, 50, 0, 50, 50, '0', 50);
