-- Details of task template TT01 (activities, their reports, scenes, dispatch) and the conditions of task record TR01
INSERT INTO t_bcm_tasktemplateact (fentryid, fid, fseq, factname, fdescription, facttype, fisapplydetail, fisapplymerge, fisdependlast, frelevantop, fparamlock, fisnotice, fnoticedismode, fmessagechannel, fnoticecontent, fmsguser, fmsgusergroup) VALUES (890101, 850101, 1, '报表编制', '各组织编制并上报月报', '1', TRUE, FALSE, FALSE, '1', 'Scenario,Year', TRUE, '2', 'email', '请按时上报月报', '2', '');
INSERT INTO t_bcm_tasktemplateact (fentryid, fid, fseq, factname, fdescription, facttype, fisapplydetail, fisapplymerge, fisdependlast, frelevantop, fparamlock, fisnotice, fnoticedismode, fmessagechannel, fnoticecontent, fmsguser, fmsgusergroup) VALUES (890102, 850101, 2, '合并计算', '集团合并', '2', FALSE, TRUE, TRUE, '3', '', FALSE, '1', '', '', '', '');
INSERT INTO t_bcm_tasktemplateacttpl (fid, factivity, ftemplateid, ftemplatenumber, fiscycletable) VALUES (890111, 890101, 100101, 'BS01', FALSE);
INSERT INTO t_bcm_tasktemplateacttpl (fid, factivity, ftemplateid, ftemplatenumber, fiscycletable) VALUES (890112, 890101, 100102, 'PL01', FALSE);
INSERT INTO t_bcm_tasktemplatescene (fentryid, fid, fseq, fbasedataid) VALUES (890121, 850101, 1, 5002);
INSERT INTO t_bcm_tasktemplatedisdim (fentryid, fid, fseq, fmemberid, frange) VALUES (890131, 850101, 1, 1002, 30);
INSERT INTO t_bcm_taskrecordfiltermem (fentryid, fid, fseq, fdimension, fdimensionnumber, fmember) VALUES (890141, 850201, 1, 15, 'Scenario', 5002);
INSERT INTO t_bcm_taskrecordfiltermem (fentryid, fid, fseq, fdimension, fdimensionnumber, fmember) VALUES (890142, 850201, 2, 13, 'Year', 3002);
INSERT INTO t_bcm_taskrecordfiltermem (fentryid, fid, fseq, fdimension, fdimensionnumber, fmember) VALUES (890143, 850201, 3, 14, 'Period', 4011);
-- the conditions of task records TR02 (February) and TR03 (March)
INSERT INTO t_bcm_taskrecordfiltermem (fentryid, fid, fseq, fdimension, fdimensionnumber, fmember) VALUES (890144, 850202, 1, 15, 'Scenario', 5002);
INSERT INTO t_bcm_taskrecordfiltermem (fentryid, fid, fseq, fdimension, fdimensionnumber, fmember) VALUES (890145, 850202, 2, 13, 'Year', 3002);
INSERT INTO t_bcm_taskrecordfiltermem (fentryid, fid, fseq, fdimension, fdimensionnumber, fmember) VALUES (890146, 850202, 3, 14, 'Period', 4012);
INSERT INTO t_bcm_taskrecordfiltermem (fentryid, fid, fseq, fdimension, fdimensionnumber, fmember) VALUES (890147, 850203, 1, 15, 'Scenario', 5002);
INSERT INTO t_bcm_taskrecordfiltermem (fentryid, fid, fseq, fdimension, fdimensionnumber, fmember) VALUES (890148, 850203, 2, 13, 'Year', 3002);
INSERT INTO t_bcm_taskrecordfiltermem (fentryid, fid, fseq, fdimension, fdimensionnumber, fmember) VALUES (890149, 850203, 3, 14, 'Period', 4013);
