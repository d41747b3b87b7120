-- Collection difference report of org 1, cost account 10, period 3 (January 2024), currency CNY (1).
-- Ledger: account 1001 moved 800 (300 -> 1100), account 1002 moved 500. Collected from vouchers: 1001 500 on cost
-- center 201 and 300 on 202 (no difference), 1002 450 on 201 (50 short).
-- Payables, kept in USD (2) and converted at 7.1: finance-booked 100 USD (710) and business-booked 50 USD (355) on
-- lines 1 and 2 of core bill PO-001, made into outsourcing order OM-001 lines 1 and 2 (cost objects 701, 702);
-- collected from them: 710 and 300 on cost center 202 (55 short).
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (1, 'Org01', 'Org 01');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid) VALUES (10, 'CA01', 'Main book', 1);
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
(2, '202312', '2023-12', 2023, 12, TIMESTAMP '2023-12-01 00:00:00', TIMESTAMP '2023-12-31 23:59:59'),
(3, '202401', '2024-01', 2024, 1, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-01-31 23:59:59');
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan'), (2, 'USD', 'Dollar');
INSERT INTO t_bd_exrate (fid, fexratetableid, forgcurid, fcurid, feffectdate, fexcval, fquotetype) VALUES
(1, 1, 2, 1, TIMESTAMP '2024-01-01 00:00:00', 7.1, '0');
INSERT INTO t_gl_balance (fid, forgid, fperiodid, faccountid, fcurrencyid, fbeginlocal, fendlocal) VALUES
(1, 1, 3, 1001, 1, 300.00, 1100.00),
(2, 1, 3, 1002, 1, 0.00, 500.00);
INSERT INTO t_cad_mfgfeebill (fid, fbillno, forgid, fcostaccountid, fperiodid, fcurrencyid, fappnum, fsourcetype, fsrcbilltype,
  faccountid, fcostcenterid, fexpenseitemid, fcostobjectid, ftotalamount) VALUES
(101, 'MF-001', 1, 10, 3, 1, 'sca', 'SYS', 'VOUCHER', 1001, 201, 301, 0, 500.00),
(102, 'MF-002', 1, 10, 3, 1, 'sca', 'SYS', 'VOUCHER', 1001, 202, 301, 0, 300.00),
(103, 'MF-003', 1, 10, 3, 1, 'sca', 'SYS', 'VOUCHER', 1002, 201, 302, 0, 450.00),
(111, 'MF-011', 1, 10, 3, 1, 'sca', 'SYS', 'AP_FI', 0, 202, 301, 701, 710.00),
(112, 'MF-012', 1, 10, 3, 1, 'sca', 'SYS', 'AP_BUS', 0, 202, 302, 702, 300.00);
INSERT INTO t_bd_biztype (fid, fdomain) VALUES (1, '5');
INSERT INTO t_ap_finapbill (fid, fbillstatus, forgid, fbiztypeid, fbookdate, fexratedate, fexratetableid) VALUES
(11, 'C', 1, 1, TIMESTAMP '2024-01-10 00:00:00', TIMESTAMP '2024-01-10 00:00:00', 1);
INSERT INTO t_ap_finapbillentry (fid, fentryid, fseq, fexpenseitemid, fe_amountbase, fcorebillno, fcorebillentryseq) VALUES
(11, 1101, 1, 301, 100.00, 'PO-001', 1);
INSERT INTO t_ap_busbill (fid, fbillstatus, forgid, fbiztypeid, fbookdate, fexratedate, fexratetableid) VALUES
(12, 'C', 1, 1, TIMESTAMP '2024-01-20 00:00:00', TIMESTAMP '2024-01-20 00:00:00', 1);
INSERT INTO t_ap_busbillentry (fid, fentryid, fseq, fe_expenseitemid, fe_localamt, fe_corebillno, fe_corebillentryseq) VALUES
(12, 1201, 1, 302, 50.00, 'PO-001', 2);
INSERT INTO t_om_mftorder (fid, fbillno, fbillstatus) VALUES (21, 'OM-001', 'C');
INSERT INTO t_om_mftordertreeentry (fid, fentryid, fseq, forderbillno, forderentryseq) VALUES
(21, 2101, 1, 'PO-001', '1'),
(21, 2102, 2, 'PO-001', '2');
INSERT INTO t_cad_costobject (fid, fsrcbillnumber, fsrcbillrow) VALUES (701, 'OM-001', 1), (702, 'OM-001', 2);
