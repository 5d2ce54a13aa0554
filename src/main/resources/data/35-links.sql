-- Voucher link of the formula list (bcm_formulalist, linkvoucher): audited vouchers of C01 in book type 360011 on
-- cash 1001 (360071), booked 2025-01-15 (debit 500) and 2025-02-10 (debit 300). Ids 952300..952399.
INSERT INTO t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fbookeddate, fbillstatus, fdescription) VALUES (952301, 'JZ-0001', 1003, 360011, TIMESTAMP '2025-01-15 00:00:00', 'C', '收到现金');
INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid, fedescription, fdebitlocal, fcreditlocal) VALUES (952302, 952301, 1, 360071, '收到现金', 500, 0);
INSERT INTO t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fbookeddate, fbillstatus, fdescription) VALUES (952303, 'JZ-0002', 1003, 360011, TIMESTAMP '2025-02-10 00:00:00', 'C', '收到货款');
INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid, fedescription, fdebitlocal, fcreditlocal) VALUES (952304, 952303, 1, 360071, '收到货款', 300, 0);
