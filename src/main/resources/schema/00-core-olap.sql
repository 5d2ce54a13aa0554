-- H-data: cube cells of kd.bos.olap (OlapCommand). fkey = "Dim:Member;" pairs sorted by dimension name.
CREATE TABLE IF NOT EXISTS t_olap_cell (fcube VARCHAR, fkey VARCHAR, fmeasure VARCHAR, fvalue VARCHAR, ftype CHAR(1), PRIMARY KEY (fcube, fkey, fmeasure));
