-- Demo data (ids 790000..799999): an enabled equity extension model of CM01 (the investment sheet's extension dimension)
INSERT INTO t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) VALUES (790001, 'P7EQ', '股权拓展', 1, '3');
INSERT INTO t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid, fenable) VALUES (790011, 'P7EM', '股权明细', 1, 790001, TRUE);
-- an investment elimination template laid out on that extension model (direct holdings), with one paper generated from it
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, fprocessid, fstatus, fspreadtype, fshowtype, fextdimidid) VALUES (790201, 'P7INV', '股权抵销底稿', 1, 700401, '2', 7002, '1', '1', '3', 790011);
INSERT INTO t_bcm_papertemplate_invrelationtype (fpkid, fid, fbasedataid) VALUES (790211, 790201, 700001);
INSERT INTO t_bcm_invlimsheet (fid, fnumber, fname, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, ftemplateid) VALUES (790301, 'P7INV-C01', '股权抵销底稿', 1, 5002, 3002, 4011, 1003, 790201);
