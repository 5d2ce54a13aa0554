-- Merge control list (bcm_mergecontrollist). C01's default-currency flow is submitted in 2025 M06 (so it can be
-- archived); C02's is not.
INSERT INTO t_bcm_mcstatus (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fflowstatus, fpcflowstatus, farchive, fcalculateneeded) VALUES (880001, 1, 5002, 3002, 4016, 1003, '1', '0', FALSE, TRUE);
