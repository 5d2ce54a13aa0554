-- Report list RPA import (btn_rpadataimport): the RPA templates P1R01 (190221) and P2XR01 (920011) in a catalog
-- TC02 of their own and distributed to C01, so C01's report list carries them and hands them to the import as fillable
-- (all4Import).
INSERT INTO t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber, fsequence, fcatalogtype) VALUES (270003, 'TC02', 'RPA导入报表', 1, 100001, 'TC_ROOT!TC02', 3, '0');
UPDATE t_bcm_template SET ftemplatecatalogid = 270003 WHERE fid IN (190221, 920011);
INSERT INTO t_bcm_templatedist (fid, ftemplateid, fentityid) VALUES (270001, 190221, 1003);
INSERT INTO t_bcm_templatedist (fid, ftemplateid, fentityid) VALUES (270002, 920011, 1003);
