-- Demo data (ids 700000..799999): investment relation types of model CM01.
INSERT INTO t_bcm_invrelatype (fid, fnumber, fname, fmodelid, fcategorized, fstatus, fseqfield) VALUES (700001, 'DirectRelaType', '直接持股', 1, 'relation', '1', 1);
INSERT INTO t_bcm_invrelatype (fid, fnumber, fname, fmodelid, fcategorized, fstatus, fseqfield) VALUES (700002, 'INDirectRelaType', '间接持股(合计)', 1, 'relation', '1', 2);
INSERT INTO t_bcm_invrelatype (fid, fnumber, fname, fmodelid, fcategorized, fstatus, fseqfield) VALUES (700003, 'MultiRelaType', '间接持股(连乘)', 1, 'relation', '0', 3);
INSERT INTO t_bcm_invrelatype (fid, fnumber, fname, fmodelid, fcategorized, fstatus, fseqfield) VALUES (700004, 'DT01', '年初股比', 1, 'change_type', '1', 4);
-- investment elimination templates: 700301 on process IRpt (org derived from the tree), 700302 on CCADJ (relation process)
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, fprocessid, fstatus, fspreadtype, fshowtype) VALUES (700301, 'INV01', '长投抵销底稿', 1, 700401, '2', 7002, '1', '1', '3');
INSERT INTO t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fgroup, ftemplatetype, fprocessid, fstatus, fspreadtype, fshowtype) VALUES (700302, 'INV02', '合并层长投底稿', 1, 700401, '2', 700101, '1', '2', '3');
INSERT INTO t_bcm_papertemplate_invrelationtype (fpkid, fid, fbasedataid) VALUES (700311, 700301, 700001);
INSERT INTO t_bcm_papertemplate_invrelationtype (fpkid, fid, fbasedataid) VALUES (700312, 700302, 700001);
INSERT INTO t_bcm_papertemplate_invrelationtype (fpkid, fid, fbasedataid) VALUES (700313, 700302, 700002);
-- inner trade report of template 700302 for C01, MRpt FY2025 M_M01 (data: head fields and rows as JSON)
INSERT INTO t_bcm_intrreport (fid, fmodelid, ftemplateid, fentityid, fscenarioid, fyearid, fperiodid, fcurrencyid, freportstatus, fgentype, fdata) VALUES (700601, 1, 700302, 1003, 5002, 3002, 4011, 6005, 'A', '1', '{"head":[{"number":"org","name":"卖方组织","dataType":"4"},{"number":"internalcompany","name":"买方组织","dataType":"4"},{"number":"amount","name":"交易金额","dataType":"1"}],"rows":[{"rowNumber":1,"data":{"org":"C01","internalcompany":"C02","amount":1200.5}},{"rowNumber":2,"data":{"org":"C01","internalcompany":"C02","amount":300}}]}');
-- holding query parameters of CM01, change types (preset, model 0), share case
INSERT INTO t_bcm_invrelaparam (fid, fmodelid, fdirecteown, findireownsum, findireownmul, finshareeown, fintrashareeown, fshowinvalidentity, fsupportruleexc, fincludesameparent, ftotalscore, faccuracy) VALUES (700701, 1, TRUE, TRUE, FALSE, FALSE, FALSE, FALSE, TRUE, FALSE, FALSE, '4 ');
INSERT INTO t_bcm_invchangetype (fid, fnumber, fname, fmodelid, fchangetype, fisdefault, fenable, fdseq) VALUES (700711, '1', '初始新增', 0, '1', TRUE, TRUE, 1);
INSERT INTO t_bcm_invchangetype (fid, fnumber, fname, fmodelid, fchangetype, fisdefault, fenable, fdseq) VALUES (700712, '11', '增持(控制权不变)', 0, '1', FALSE, TRUE, 2);
INSERT INTO t_bcm_invchangetype (fid, fnumber, fname, fmodelid, fchangetype, fisdefault, fenable, fdseq) VALUES (700713, '31', '处置子公司', 0, '2', FALSE, TRUE, 3);
INSERT INTO t_bcm_invchangetype (fid, fnumber, fname, fmodelid, fchangetype, fisdefault, fenable, fdseq) VALUES (700714, '32', '吸收合并', 0, '2', FALSE, TRUE, 4);
INSERT INTO t_bcm_invsharecase (fid, fnumber, fname, fmodelid) VALUES (700721, 'SC01', '默认股权方案', 1);
