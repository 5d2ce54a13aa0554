-- Demo data (ids 400000..499999): data query analysis schemes, analysis solutions, data trace schemes.
INSERT INTO t_bcm_analyticsscheme (fid, fnumber, fname, fmodelid, fcombofield, fpermrange, fdescription, fenable, fdseq, fcreatorid, fcreatetime, fmodifierid, fmodifytime) VALUES (400001, 'S01', '利润查询', 1, '0', '1', '', '1', 0, 2, TIMESTAMP '2025-02-01 09:00:00', 2, TIMESTAMP '2025-02-01 09:00:00');
INSERT INTO t_bcm_analyticsscheme (fid, fnumber, fname, fmodelid, fcombofield, fpermrange, fdescription, fenable, fdseq, fcreatorid, fcreatetime, fmodifierid, fmodifytime) VALUES (400002, 'S02', '资产查询', 1, '0', '2', '按权限类公开', '1', 1, 3, TIMESTAMP '2025-02-02 09:00:00', 3, TIMESTAMP '2025-02-02 09:00:00');
-- Process members of the consolidation trace path (model CM01, dimension 17): CCTotal > CC > PRPT > ARPT > Rpt, and the
-- difference member DIF. CCADJ, EJE, CADJ and ADJ come from 70-check.sql (numbers are unique per model).
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (400101, 'CCTotal', '合并总计', 1, 17, 7001, 2, FALSE, 10, '2', 'Process!CCTotal');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (400102, 'CC', '合并数', 1, 17, 400101, 3, FALSE, 1, '2', 'Process!CCTotal!CC');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (400104, 'PRPT', '折算后', 1, 17, 400102, 4, FALSE, 1, '2', 'Process!CCTotal!CC!PRPT');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (400106, 'ARPT', '调整后报表', 1, 17, 400104, 5, FALSE, 1, '2', 'Process!CCTotal!CC!PRPT!ARPT');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, faggoprt, flongnumber) VALUES (400108, 'Rpt', '报表', 1, 17, 400106, 6, TRUE, 1, '1', '1', 'Process!CCTotal!CC!PRPT!ARPT!Rpt');
INSERT INTO t_bcm_structofprocess (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (400110, 'DIF', '差额', 1, 17, 7001, 2, TRUE, 11, '1', 'Process!DIF');
-- The preset data trace scheme of CM01 (as DataTraceSchemeUtils.prepareScheme builds it) and a user scheme.
INSERT INTO t_bcm_datatracescheme (fid, fnumber, fname, fmodelid, fvisiblescope, fisdefault, fseqnum, fcreatorid, fcreatetime, fmodifierid, fmodifytime) VALUES (400201, 'preScheme', '预置方案', 1, '2', TRUE, 0, 0, TIMESTAMP '2025-01-01 00:00:00', 0, TIMESTAMP '2025-01-01 00:00:00');
INSERT INTO t_bcm_datatraceschemeentry (fentryid, fid, fseq, fprocessid, fexpandpath) VALUES (400211, 400201, 1, 400101, 'CCADJ,CC');
INSERT INTO t_bcm_datatraceschemeentry (fentryid, fid, fseq, fprocessid, fexpandpath) VALUES (400212, 400201, 2, 400102, 'EJE,PRPT');
INSERT INTO t_bcm_datatraceschemeentry (fentryid, fid, fseq, fprocessid, fexpandpath) VALUES (400213, 400201, 3, 400104, 'CADJ,ARPT');
INSERT INTO t_bcm_datatraceschemeentry (fentryid, fid, fseq, fprocessid, fexpandpath) VALUES (400214, 400201, 4, 400106, 'ADJ,Rpt');
INSERT INTO t_bcm_datatracescheme (fid, fnumber, fname, fmodelid, fvisiblescope, fisdefault, fseqnum, fcreatorid, fcreatetime, fmodifierid, fmodifytime) VALUES (400202, 'MY01', '我的方案', 1, '1', FALSE, 1, 2, TIMESTAMP '2025-02-01 00:00:00', 2, TIMESTAMP '2025-02-01 00:00:00');
INSERT INTO t_bcm_datatraceschemeentry (fentryid, fid, fseq, fprocessid, fexpandpath) VALUES (400221, 400202, 1, 400101, 'CC');
-- A cube write of cell (C01, 1001, FY2025, M_M01) traced as 0x61b8b (400267) with its operation log.
INSERT INTO t_epbs_olaptrace (fcube, fkey, ftraceid, ftime) VALUES ('CM01', 'Account:1001;Entity:C01;Period:M_M01;Year:FY2025;', 400267, TIMESTAMP '2025-03-01 10:00:00');
INSERT INTO t_bcm_traceoplog (fid, fmodelid, ftraceid, fopname, fopdate, fopdesc, fdetail, fcreatorid) VALUES (400301, 1, '61b8b', '报表保存', TIMESTAMP '2025-03-01 10:00:00', '保存报表 BS01', '1 个单元格', 2);
-- Query analysis solutions of CM01: the default one (public, turnstatus 1) and a private one of the demo user.
INSERT INTO t_bcm_analyticssolution (fid, fsolutionnumber, fsolutionname, fmodelid, fscope, fturnstatus, fsolutiontype, fexplanation, fcreateuserid, fcreatetime, fupdateuserid, fupdatetime) VALUES (400401, '202501010001', '默认方案', 1, '0', '1', '0', '', 2, TIMESTAMP '2025-01-01 09:00:00', 2, TIMESTAMP '2025-01-01 09:00:00');
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (400411, 400401, 1, 13, '3002', 1);
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (400412, 400401, 2, 14, '4011', 2);
INSERT INTO t_bcm_analyticsrowdim (fentryid, fid, fseq, frowdimidid, frowmenberid, froworderindex) VALUES (400421, 400401, 1, 12, '2002;50', 1);
INSERT INTO t_bcm_analyticscoldim (fentryid, fid, fseq, fcolumndimidid, fcolumnmenberid, fcolorderindex) VALUES (400431, 400401, 1, 11, '1002;30', 1);
INSERT INTO t_bcm_analyticssolution (fid, fsolutionnumber, fsolutionname, fmodelid, fscope, fturnstatus, fsolutiontype, fexplanation, fcreateuserid, fcreatetime, fupdateuserid, fupdatetime) VALUES (400402, '202502010001', '子公司利润', 1, '1', '0', '0', '各子公司利润', 2, TIMESTAMP '2025-02-01 09:00:00', 2, TIMESTAMP '2025-02-01 09:00:00');
INSERT INTO t_bcm_analyticspagedim (fentryid, fid, fseq, fdimidid, fmenberid, forderindex) VALUES (400441, 400402, 1, 13, '3002', 1);
INSERT INTO t_bcm_analyticsrowdim (fentryid, fid, fseq, frowdimidid, frowmenberid, froworderindex) VALUES (400451, 400402, 1, 12, '2005;50', 1);
INSERT INTO t_bcm_analyticscoldim (fentryid, fid, fseq, fcolumndimidid, fcolumnmenberid, fcolorderindex) VALUES (400461, 400402, 1, 11, '1002;20', 1);
