-- H-base: the installed platform version (cosmic_bos 6.0.2, above the levels at which the code looks licences up).
INSERT INTO t_bas_industry_version (fid, fproductnumber, fversion, fupgradetime) VALUES ('1', 'cosmic_bos', '6.0.2', TIMESTAMP '2025-01-01 00:00:00');
-- The demo user administers model CM01 (so member permissions are not limited for it).
INSERT INTO t_bcm_modelperm (fid, fmodelid, fuserid) VALUES (90001, 1, 2);
