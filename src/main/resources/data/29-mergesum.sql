-- Merge-by-template sum from the report page (bcm_cslreportprocess btn_mergesum): P2XR01's area 1 (its cells B2,
-- B3) holds the accounts 1001 and 1122; the other dimensions come from its view point. Ids 952200..952299.
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (952201, 920011, 'A', 1, 12, 2003, '1001', '1001');
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (952202, 920011, 'A', 1, 12, 2004, '1122', '1122');
