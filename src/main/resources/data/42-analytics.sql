-- A query analysis solution (ids 480001..480099) whose page dimensions all sit on stored members of the demo cube:
-- rows Account BS and descendants, columns ChangeType and its children, page Entity C01; its cells are in March (and one in April) 2025, in CNY.
INSERT INTO t_bcm_analyticssolution (fid, fsolutionnumber, fsolutionname, fmodelid, fscope, fturnstatus, fsolutiontype, fexplanation, fcreateuserid, fcreatetime, fupdateuserid, fupdatetime) VALUES (480001, '202503150001', '子公司一资产变动', 1, '1', '0', '0', '', 2, TIMESTAMP '2025-03-01 09:00:00', 2, TIMESTAMP '2025-03-01 09:00:00');
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480011, 480001, 1, 13, '3002', 1);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480012, 480001, 2, 14, '4013', 2);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480013, 480001, 3, 15, '5002', 3);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480014, 480001, 4, 16, '6005', 4);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480015, 480001, 5, 17, '7002', 5);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480016, 480001, 6, 18, '8002', 6);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480017, 480001, 7, 11, '1003', 7);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480018, 480001, 8, 20, '11002', 8);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480019, 480001, 9, 21, '12002', 9);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480020, 480001, 10, 22, '13002', 10);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480021, 480001, 11, 23, '13102', 11);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (480022, 480001, 12, 24, '13202', 12);
INSERT INTO t_bcm_analyticsrowdim (fentryid, fid, fseq, frowdimidid, frowmenberid, froworderindex) VALUES (480031, 480001, 1, 12, '2002;50', 1);
INSERT INTO t_bcm_analyticscoldim (fentryid, fid, fseq, fcolumndimidid, fcolumnmenberid, fcolorderindex) VALUES (480041, 480001, 1, 19, '9001;30', 1);
INSERT INTO t_olap_cell (fcube, fkey, fmeasure, fvalue, ftype) VALUES ('CM01', 'Account:1001;AuditTrail:EntityInput;ChangeType:Current;Currency:CNY;DataSort:Default;Entity:C01;InternalCompany:ICNone;MultiGAAP:PRC;MyCompany:MCNone;Period:M_M03;Process:IRpt;Scenario:MRpt;Year:FY2025;', 'FMONEY', '500.00', 'N');
INSERT INTO t_olap_cell (fcube, fkey, fmeasure, fvalue, ftype) VALUES ('CM01', 'Account:1122;AuditTrail:EntityInput;ChangeType:Current;Currency:CNY;DataSort:Default;Entity:C01;InternalCompany:ICNone;MultiGAAP:PRC;MyCompany:MCNone;Period:M_M03;Process:IRpt;Scenario:MRpt;Year:FY2025;', 'FMONEY', '120.00', 'N');
INSERT INTO t_olap_cell (fcube, fkey, fmeasure, fvalue, ftype) VALUES ('CM01', 'Account:1001;AuditTrail:EntityInput;ChangeType:Current;Currency:CNY;DataSort:Default;Entity:C01;InternalCompany:ICNone;MultiGAAP:PRC;MyCompany:MCNone;Period:M_M04;Process:IRpt;Scenario:MRpt;Year:FY2025;', 'FMONEY', '300.00', 'N');
