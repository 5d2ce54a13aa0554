-- Role permission assignments (bcm_perm_roleperm) of the CM application and of another application, and their export template
INSERT INTO t_bos_devportal_bizapp (fid, fnumber, fname) VALUES (640001, 'cm', '合并报表');
INSERT INTO t_bos_devportal_bizapp (fid, fnumber, fname) VALUES (640002, 'rpt', '报表');
INSERT INTO t_perm_roleperm (fid, fnumber, fbizappid, fpermitem) VALUES (640011, 'RP01', 640001, '查看报表');
INSERT INTO t_perm_roleperm (fid, fnumber, fbizappid, fpermitem) VALUES (640012, 'RP02', 640002, '编制报表');
INSERT INTO t_bcm_permroleperm (fid, fnumber, froleid, frolepermid) VALUES (640021, 'RRP01', 600501, 640011);
INSERT INTO t_bcm_permroleperm (fid, fnumber, froleid, frolepermid) VALUES (640022, 'RRP02', 600502, 640012);
INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES (640031, 'bcm_perm_roleperm', '角色权限分配记录');
INSERT INTO t_bos_importtemplate (fid, fnumber, fname, fbizobjectid, ftemplatetype) VALUES (640032, 'bcm_perm_roleperm_IMPT_S', '通用角色功能权限模板', 640031, 'IMPT');
