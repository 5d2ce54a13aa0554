-- Copy history from the report list (btn_copyhis): the change types Opening, Current and Closing take their data
-- from input (datafrom 1, the root none), and BS01's area 1 names the accounts 1001 and 1122 with the change type Closing, so
-- the copy carries C01's FY2025 M_M12 closing balances (80-schedule.sql) into the period chosen in FY2026.
UPDATE t_bcm_structofchangetype SET fdatafrom = ' ' WHERE fid = 9001;
UPDATE t_bcm_structofchangetype SET fdatafrom = '1' WHERE fid IN (9002, 9003, 9004);
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (270011, 100101, 'A', 1, 12, 2003, '1001', '1001');
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (270012, 100101, 'A', 1, 12, 2004, '1122', '1122');
INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (270013, 100101, 'A', 1, 19, 9004, 'Closing', 'Closing');
