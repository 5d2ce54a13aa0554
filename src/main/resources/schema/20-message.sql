-- system messages sent by MessageBcmServiceHelper (one row per receiver)
CREATE TABLE IF NOT EXISTS t_bcm_sysmessage (fid BIGINT AUTO_INCREMENT PRIMARY KEY, ftitle VARCHAR(255), fcontent VARCHAR(2000),
  freceiver BIGINT, fsender BIGINT, furl VARCHAR(1000), fsendtime TIMESTAMP);
