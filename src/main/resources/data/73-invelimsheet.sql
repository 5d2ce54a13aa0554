-- Demo data (ids 770000..779999): two enabled equity elimination templates of CM01 for direct holdings (the relation type of G01's holdings in MRpt FY2025 M_M01)
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, fprocessid, fstatus, fspreadtype, fshowtype) VALUES (770201, 'P7EINV', '长投抵销底稿', 1, 770201, '1', 7002, '1', '1', '3');
INSERT INTO t_bcm_papertemplate_invrelationtype (fpkid, fid, fbasedataid) VALUES (770211, 770201, 700001);
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, fprocessid, fstatus, fspreadtype, fshowtype) VALUES (770202, 'P7EINV2', '权益抵销底稿', 1, 770202, '1', 7002, '1', '1', '3');
INSERT INTO t_bcm_papertemplate_invrelationtype (fpkid, fid, fbasedataid) VALUES (770212, 770202, 700001);
-- the second template's entry setting, and its paper already generated for G01
INSERT INTO t_bcm_invsheetttplentrys (fid, fnumber, fname, fmodelid, fsheettemplateid, frelationtypeid) VALUES (770301, 'P7EE01', '长投与权益抵销', 1, 770202, 700001);
INSERT INTO t_bcm_invlimsheet (fid, fnumber, fname, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, ftemplateid, ffrom) VALUES (770401, 'P7EINV2-G01', '权益抵销底稿', 1, 5002, 3002, 4011, 1002, 770202, '1');
