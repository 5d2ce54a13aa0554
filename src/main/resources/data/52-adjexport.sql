-- Adjustments, batch export of entries: demo rows, ids 590000..599999
-- effective and expiry month/day of the monthly periods of CM01 (columns used by the batch export's period range)
UPDATE t_bcm_structofperiod SET feffmonth = CAST(SUBSTRING(fnumber, 4) AS INT), feffday = 1, fexpmonth = CAST(SUBSTRING(fnumber, 4) AS INT), fexpday = 28 WHERE fmodelid = 1 AND fnumber LIKE 'M_M%';
