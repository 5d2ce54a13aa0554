-- the member outline of each cube (cube = model number): members with parent and aggregation sign, whether the
-- member is computed dynamically, the places of shared members, and the dimensions' short numbers.
-- Cells (t_olap_cell) use member numbers; the outline is what dimension member sync compares with the member trees.
CREATE TABLE IF NOT EXISTS t_olap_member (fcube VARCHAR(100) NOT NULL, fdim VARCHAR(100) NOT NULL, fnumber VARCHAR(200) NOT NULL, fparent VARCHAR(200), faggoprt INT, fdynamic BOOLEAN DEFAULT FALSE, PRIMARY KEY (fcube, fdim, fnumber));
CREATE TABLE IF NOT EXISTS t_olap_share (fcube VARCHAR(100) NOT NULL, fdim VARCHAR(100) NOT NULL, fnumber VARCHAR(200) NOT NULL, fparent VARCHAR(200) NOT NULL, PRIMARY KEY (fcube, fdim, fnumber, fparent));
CREATE TABLE IF NOT EXISTS t_olap_dimension (fcube VARCHAR(100) NOT NULL, fdim VARCHAR(100) NOT NULL, fshortnumber VARCHAR(50), PRIMARY KEY (fcube, fdim));
