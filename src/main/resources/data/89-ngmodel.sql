-- Source models DNG01/DNG02: the model they were set up on (CM01, as the edit page's model list names it), so
-- they can be modified and saved again.
UPDATE t_di_isngmodel SET fmodelselected = 'CM01:演示合并体系', fmodelnum = 'CM01', fmodelname = '演示合并体系' WHERE fid IN (300191, 300192);
