-- Org 1, cost account 10, period 3 (January 2024; 2 is December 2023), CNY 1, USD 2 (USD -> CNY 7.0 from December, 7.1 from January).
INSERT INTO t_bos_org (fid, fnumber) VALUES (1, 'Org01');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fcalorgid) VALUES (10, 'CA01', 1);
INSERT INTO t_bd_period (fid, fnumber, fbegindate, fenddate) VALUES
(2, '202312', TIMESTAMP '2023-12-01 00:00:00', TIMESTAMP '2023-12-31 23:59:59'),
(3, '202401', TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-01-31 23:59:59');
INSERT INTO t_bd_currency (fid, fnumber) VALUES (1, 'CNY'), (2, 'USD');
INSERT INTO t_bd_exrate (fid, fexratetableid, forgcurid, fcurid, feffectdate, fexcval, fquotetype) VALUES
(1, 1, 2, 1, TIMESTAMP '2023-12-01 00:00:00', 7.0, '0'), (2, 1, 2, 1, TIMESTAMP '2024-01-01 00:00:00', 7.1, '0');
-- Ledger movements: 1001 800 and 1002 500 (both collected), 1003 700 (ledger only); 1004 is collected only.
INSERT INTO t_gl_balance (fid, forgid, fperiodid, faccountid, fcurrencyid, fbeginlocal, fendlocal) VALUES
(1, 1, 3, 1001, 1, 300, 1100), (2, 1, 3, 1002, 1, 0, 500), (3, 1, 3, 1003, 1, 100, 800), (4, 1, 2, 1002, 1, 0, 900);
INSERT INTO t_cad_mfgfeebill (fid, fbillno, forgid, fcostaccountid, fperiodid, fcurrencyid, fappnum, fsourcetype, fsrcbilltype,
  faccountid, fcostcenterid, fexpenseitemid, fcostobjectid, ftotalamount) VALUES
(101, 'MF-001', 1, 10, 3, 1, 'sca', 'SYS', 'VOUCHER', 1001, 201, 301, 0, 500),
(102, 'MF-002', 1, 10, 3, 1, 'sca', 'SYS', 'VOUCHER', 1001, 202, 301, 0, 300),
(103, 'MF-003', 1, 10, 3, 1, 'sca', 'SYS', 'VOUCHER', 1002, 201, 302, 0, 450),
(104, 'MF-004', 1, 10, 3, 1, 'sca', 'CONFIG', 'VOUCHER', 1004, 202, 302, 0, 200),
(105, 'MF-005', 1, 10, 3, 1, 'aca', 'SYS', 'VOUCHER', 1001, 201, 301, 0, 999),
(111, 'MF-011', 1, 10, 3, 1, 'sca', 'SYS', 'AP_FI', 0, 202, 301, 701, 710),
(112, 'MF-012', 1, 10, 3, 1, 'sca', 'SYS', 'AP_BUS', 0, 202, 302, 702, 300),
(113, 'MF-013', 1, 10, 3, 1, 'sca', 'SYS', 'AP_FI', 0, 201, 301, 703, 40),
(190, 'MF-090', 1, 10, 2, 1, 'sca', 'SYS', 'AP_BUS', 0, 202, 302, 702, 100);
-- Payables in USD: PO-001 line 1 finance-booked 100 (710 collected), line 2 business-booked 50 now and 20 in December
-- (100 collected in December, 300 now); PO-002 line 1 finance-booked 10, not collected; MF-013 has no payable.
INSERT INTO t_bd_biztype (fid, fdomain) VALUES (1, '5'), (2, '1');
INSERT INTO t_ap_finapbill (fid, fbillstatus, forgid, fbiztypeid, fbookdate, fexratedate, fexratetableid) VALUES
(11, 'C', 1, 1, TIMESTAMP '2024-01-10 00:00:00', TIMESTAMP '2024-01-10 00:00:00', 1),
(13, 'C', 1, 1, TIMESTAMP '2024-01-12 00:00:00', TIMESTAMP '2024-01-12 00:00:00', 1),
(15, 'C', 1, 2, TIMESTAMP '2024-01-12 00:00:00', TIMESTAMP '2024-01-12 00:00:00', 1),
(16, 'A', 1, 1, TIMESTAMP '2024-01-12 00:00:00', TIMESTAMP '2024-01-12 00:00:00', 1);
INSERT INTO t_ap_finapbillentry (fid, fentryid, fseq, fexpenseitemid, fe_amountbase, fcorebillno, fcorebillentryseq) VALUES
(11, 1101, 1, 301, 100, 'PO-001', 1), (13, 1301, 1, 301, 10, 'PO-002', 1),
(15, 1501, 1, 301, 5, 'PO-002', 1), (16, 1601, 1, 301, 5, 'PO-002', 1);
INSERT INTO t_ap_busbill (fid, fbillstatus, forgid, fbiztypeid, fbookdate, fexratedate, fexratetableid) VALUES
(12, 'C', 1, 1, TIMESTAMP '2024-01-20 00:00:00', TIMESTAMP '2024-01-20 00:00:00', 1),
(14, 'C', 1, 1, TIMESTAMP '2023-12-15 00:00:00', TIMESTAMP '2023-12-15 00:00:00', 1);
INSERT INTO t_ap_busbillentry (fid, fentryid, fseq, fe_expenseitemid, fe_localamt, fe_corebillno, fe_corebillentryseq) VALUES
(12, 1201, 1, 302, 50, 'PO-001', 2), (14, 1401, 1, 302, 20, 'PO-001', 2);
INSERT INTO t_om_mftorder (fid, fbillno, fbillstatus) VALUES (21, 'OM-001', 'C'), (22, 'OM-002', 'C');
INSERT INTO t_om_mftordertreeentry (fid, fentryid, fseq, forderbillno, forderentryseq) VALUES
(21, 2101, 1, 'PO-001', '1'), (21, 2102, 2, 'PO-001', '2'), (22, 2201, 1, 'PO-002', '1');
INSERT INTO t_cad_costobject (fid, fsrcbillnumber, fsrcbillrow) VALUES (701, 'OM-001', 1), (702, 'OM-001', 2), (703, 'OM-003', 1);
