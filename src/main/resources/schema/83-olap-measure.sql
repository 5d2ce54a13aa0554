-- The measures added to a cube besides the money measure (FMONEY), with their lock flag, and cube options
-- (process shield rule, partitions).
CREATE TABLE IF NOT EXISTS t_olap_measure (fcube VARCHAR(100) NOT NULL, fnumber VARCHAR(100) NOT NULL, flocked BOOLEAN DEFAULT FALSE, PRIMARY KEY (fcube, fnumber));
CREATE TABLE IF NOT EXISTS t_olap_cubeoption (fcube VARCHAR(100) NOT NULL, fkey VARCHAR(100) NOT NULL, fvalue VARCHAR(2000), PRIMARY KEY (fcube, fkey));
