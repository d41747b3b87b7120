-- Basic-production allocation (BasicProdAlloc): org 101, cost account 201, period 301 (January 2024), currency 401
-- (2 decimals), plan scheme 311. Cost centre 511 (shared workshop) allocates to the production lines 521, 522 and 523:
-- expense items 601 and 603 by the custom driver 711 (machine hours kept by hand), 604 by the complex driver 712,
-- formula (711+713)/2 (713: set-up hours). Cost centre 512 has no standard; the values of 513's standard sum to zero.
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (101, 'ORG', 'Plant org');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid) VALUES (201, 'CA', 'Main book', 101);
INSERT INTO t_bd_period (fid, fnumber, fbegindate, fenddate) VALUES (301, '2024-01', '2024-01-01 00:00:00', '2024-01-31 00:00:00');
INSERT INTO t_cad_planscheme (fid, fnumber, fname) VALUES (311, 'PS', 'Plan 2024');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision) VALUES (401, 'CNY', 'Yuan', 2);
INSERT INTO t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty) VALUES
(511, 'CC511', 'Workshop', 101, 4), (512, 'CC512', 'Tool room', 101, 4), (513, 'CC513', 'Paint shop', 101, 4),
(521, 'CC521', 'Line 1', 101, 4), (522, 'CC522', 'Line 2', 101, 4), (523, 'CC523', 'Line 3', 101, 4);
INSERT INTO t_bd_expenseitem (fid, fnumber, fname) VALUES (601, 'EI601', 'Depreciation'), (602, 'EI602', 'Power'),
(603, 'EI603', 'Repair services'), (604, 'EI604', 'Steam services');
INSERT INTO t_cad_costdriver (fid, fnumber, fname, fstatus, fenable, fappnum, fallocclass, fiscomplexcd, fislinkresource, fisrelatedwork, fformula) VALUES
(711, 'CD711', 'Machine hours', 'C', '1', 'sca', 'COSTCENTER', '0', '0', '0', ' '),
(712, 'CD712', 'Mean hours', 'C', '1', 'sca', 'COSTCENTER', '1', '0', '0', '(711+713)/2'),
(713, 'CD713', 'Set-up hours', 'C', '1', 'sca', 'COSTCENTER', '0', '0', '0', ' ');
-- Approved basic-production standards (allocmold C, no execution condition): 511 sends 601 and 603 by 711 and 604 by
-- 712 to 521..523; 513 sends 601 by 711 to 521 and 522.
INSERT INTO t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, fappnum, forgid, fmanuorgid, fcostcenterid, fissender, fisexpense, fisbeneficiary, fallocmold, fexecondition) VALUES
(7511, 'STD-511', 'C', 'sca', 101, 101, 511, '1', '1', '1', 'C', ''),
(7513, 'STD-513', 'C', 'sca', 101, 101, 513, '1', '1', '1', 'C', '');
INSERT INTO t_sca_mfgfeeallocstdentry (fid, fentryid, fseq, fexpenseitemid, fcostdriverid) VALUES
(7511, 75111, 1, 601, 711), (7511, 75112, 2, 603, 711), (7511, 75113, 3, 604, 712), (7513, 75131, 1, 601, 711);
INSERT INTO t_sca_mfgfeeallocstdsubentry (fentryid, fdetailid, fseq, fbenefcostcenterid) VALUES
(75111, 751111, 1, 521), (75111, 751112, 2, 522), (75111, 751113, 3, 523),
(75112, 751121, 1, 521), (75112, 751122, 2, 522), (75112, 751123, 3, 523),
(75113, 751131, 1, 521), (75113, 751132, 2, 522), (75113, 751133, 3, 523),
(75131, 751311, 1, 521), (75131, 751312, 2, 522);
-- Actual driver values (sca_diycostdriver, in force in the period): 711 and 713 of 511, 711 of 513 (all zero).
INSERT INTO t_sca_diycostdriver (fid, fbillno, fappnum, forgid, fmanuorgid, fcostaccountid, fcostcenterid, fcostdriverid, feffectperiodid, feffectdate, fexpdate) VALUES
(7711, 'DIY-7711', 'sca', 101, 101, 201, 511, 711, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00'),
(7713, 'DIY-7713', 'sca', 101, 101, 201, 511, 713, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00'),
(7714, 'DIY-7714', 'sca', 101, 101, 201, 513, 711, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00');
INSERT INTO t_sca_diycostdriverentry (fid, fentryid, fseq, fbenefcostcenterid, fentryqty) VALUES
(7711, 77111, 1, 521, 10), (7711, 77112, 2, 522, 25), (7711, 77113, 3, 523, 15),
(7713, 77131, 1, 521, 14), (7713, 77132, 2, 522, 41), (7713, 77133, 3, 523, 45),
(7714, 77141, 1, 521, 0), (7714, 77142, 2, 522, 0);
-- Plan driver values (cad_plancostdriver) of plan scheme 311.
INSERT INTO t_cad_plancostdriver (fid, fbillno, fappnum, forgid, fmanuorgid, fcostaccountid, fperiodid, fplanschemeid, fcostcenterid, fcostdriverid) VALUES
(7811, 'PCD-7811', 'sca', 101, 101, 201, 301, 311, 511, 711),
(7813, 'PCD-7813', 'sca', 101, 101, 201, 301, 311, 511, 713);
INSERT INTO t_cad_plancostdriverentry (fid, fentryid, fseq, fbenefcostcenterid, fentryqty) VALUES
(7811, 78111, 1, 521, 20), (7811, 78112, 2, 522, 30), (7811, 78113, 3, 523, 50),
(7813, 78131, 1, 521, 10), (7813, 78132, 2, 522, 14), (7813, 78133, 3, 523, 20);
-- Basic-production bills. Source type A carries one expense item on the head (9101, 9103, 9104); 9102 (source type B,
-- from the auxiliary allocation) carries two comprehensive items (603, 604) and their by-item rows (601 of 603, 602 of 604).
INSERT INTO t_cad_basicalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fcurrencyid, fexpenseitemid, fallocmold, famount, fsrcbilltype, fallocstatus, fappnum) VALUES
(9101, 'BPA-9101', 'C', 101, 201, 101, 301, 511, 401, 601, 'C', 900.00, 'A', '0', 'sca'),
(9102, 'BPA-9102', 'C', 101, 201, 101, 301, 511, 401, 603, 'C', 1277.77, 'B', '0', 'sca'),
(9103, 'BPA-9103', 'C', 101, 201, 101, 301, 512, 401, 601, 'C', 300.00, 'A', '0', 'sca'),
(9104, 'BPA-9104', 'C', 101, 201, 101, 301, 513, 401, 601, 'C', 200.00, 'A', '0', 'sca');
INSERT INTO t_cad_basicpcomentry (fid, fentryid, fseq, fcomexpenseitemid, fcomcostdriverid, fallocamount) VALUES
(9102, 91021, 1, 603, 711, 500.00), (9102, 91022, 2, 604, 712, 777.77);
INSERT INTO t_cad_basicpparentry (fid, fentryid, fseq, fparexpenseitemid, fcomparexpitemid, fparcostdriverid, fparallocamount) VALUES
(9102, 91023, 1, 601, 603, 711, 500.00), (9102, 91024, 2, 602, 604, 712, 777.77);
-- Plan basic-production bills (source type A).
INSERT INTO t_cad_planbasicalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fcurrencyid, fexpenseitemid, fallocmold, famount, fsrcbilltype, fallocstatus, fappnum, fplanschemeid) VALUES
(9201, 'PBPA-9201', 'C', 101, 201, 101, 301, 511, 401, 601, 'C', 900.00, 'A', '0', 'sca', 311),
(9202, 'PBPA-9202', 'C', 101, 201, 101, 301, 511, 401, 604, 'C', 777.77, 'A', '0', 'sca', 311);
