-- Data integration, V-data formula: the source table of the integration object gl_balance (t_isc_metadata_schema 300121),
-- read by the formula's ISC fetch.
CREATE TABLE IF NOT EXISTS t_gl_balance (fid BIGINT PRIMARY KEY, faccountid BIGINT, fendbalance DECIMAL(23,10));
