-- the stand-in cube's write log read by OlapOpLogHelper (sibling library stand-in): one row per write of a cell,
-- fkey as in t_olap_cell ("Dim:Member;" sorted by dimension), ftraceid the trace id of the request that wrote it.
CREATE TABLE IF NOT EXISTS t_epbs_olaptrace (fcube VARCHAR(100), fkey VARCHAR(2000), ftraceid BIGINT, ftime TIMESTAMP);
