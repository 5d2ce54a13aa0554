-- Long numbers of the extension dimension's tree (root!...!member), which the member import reads a member's parent from
UPDATE t_bcm_structofextend SET flongnumber = 'Extends' WHERE fid = 690011;
UPDATE t_bcm_structofextend SET flongnumber = 'Extends!P6G1' WHERE fid = 690012;
UPDATE t_bcm_structofextend SET flongnumber = 'Extends!P6G2' WHERE fid = 690013;
UPDATE t_bcm_structofextend SET flongnumber = 'Extends!P4EG' WHERE fid = 490001;
UPDATE t_bcm_structofextend SET flongnumber = 'Extends!P6G1!P6AMT' WHERE fid = 690021;
UPDATE t_bcm_structofextend SET flongnumber = 'Extends!P6G1!P6NOTE' WHERE fid = 690022;
