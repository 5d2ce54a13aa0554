-- Task templates and task records of model CM01 (TaskRecordListPlugin)
INSERT INTO t_bcm_tasktemplate (fid, fnumber, fname, fmodelid) VALUES (850101, 'TT01', '月结任务', 1);
INSERT INTO t_bcm_taskrecord (fid, fnumber, fname, fmodelid, ftasktemplateid, fstatus, fstartmode, fbegintime, fendtime, fisforceclose, fscheduleid) VALUES (850201, 'TR01', '1月月结', 1, 850101, '0', '2', TIMESTAMP '2026-01-01 00:00:00', TIMESTAMP '2026-01-31 00:00:00', TRUE, '');
INSERT INTO t_bcm_taskrecord (fid, fnumber, fname, fmodelid, ftasktemplateid, fstatus, fstartmode, fisforceclose, fscheduleid) VALUES (850202, 'TR02', '2月月结', 1, 850101, '2', '1', FALSE, '850301');
INSERT INTO t_bcm_taskrecord (fid, fnumber, fname, fmodelid, ftasktemplateid, fstatus, fstartmode, fisforceclose, fscheduleid) VALUES (850203, 'TR03', '3月月结', 1, 850101, '1', '1', FALSE, '');
INSERT INTO t_bcm_taskschedule (fid, ftaskrecordid, fstatus) VALUES ('850301', 850202, '1');
