-- The import/export template of entity members (the organisation view's export writes its format)
INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES (640201, 'bcm_entitymemberimp', '组织成员引入');
INSERT INTO t_bos_importtemplate (fid, fnumber, fname, fbizobjectid, ftemplatetype) VALUES (640202, 'bcm_entitymemberimp_IMPT_S', '组织成员引入模板', 640201, 'IMPT');
