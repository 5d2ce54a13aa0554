-- data sources of the data source edit form (bcm_datasourceedit): 870001 free, 870002 used by a model (quote = '1')
INSERT INTO t_epbs_datasource (fid, fnumber, fname, fdiscription, fserveraddress, fport, fusername, fpassword, fdataconnect, fquote) VALUES (870001, 'OLAP01', '本地多维库', NULL, 'localhost', '8080', 'admin', 'secret', 'CM01', '0');
INSERT INTO t_epbs_datasource (fid, fnumber, fname, fdiscription, fserveraddress, fport, fusername, fpassword, fdataconnect, fquote) VALUES (870002, 'OLAP02', '已引用多维库', NULL, 'olaphost', '9090', 'admin', 'secret', 'CM01', '1');
