-- Import templates the export buttons look for (inner-trade members, extension-dimension members, dimension change log)
INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES (861901, 'bcm_icmemberimp', '往来组织成员引入');
INSERT INTO t_bos_importtemplate (fid, fnumber, fname, fbizobjectid, ftemplatetype) VALUES (861902, 'bcm_icmemberimp_IMPT_S', '往来组织成员引入模板', 861901, 'IMPT');
INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES (861903, 'bcm_extmemberimp', '拓展维度成员引入');
INSERT INTO t_bos_importtemplate (fid, fnumber, fname, fbizobjectid, ftemplatetype) VALUES (861904, 'bcm_extmemberimp_IMPT_S', '拓展维度成员引入模板', 861903, 'IMPT');
INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES (861905, 'bcm_dimensionmodifylog', '维度成员变动日志');
INSERT INTO t_bos_importtemplate (fid, fnumber, fname, fbizobjectid, ftemplatetype) VALUES (861906, 'bcm_dimensionmodifylog_IMPT_S', '维度成员变动日志引出模板', 861905, 'IMPT');
