-- Non-production allocation (NotProdAlloc): org 101, cost account 201, period 301 (January 2024), currency 401 (2 decimals),
-- plan scheme 311. Cost centre 501 (administration) sends its fees to the basic-production cost centres 511, 512 and 513:
-- expense item 601 by the custom driver 701 (floor area, values kept by hand), expense item 602 by the complex driver 702,
-- formula 701*2+703 (703: head count). Cost centre 502 has no standard; the values of 503's standard sum to zero.
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (101, 'ORG', 'Plant org');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid) VALUES (201, 'CA', 'Main book', 101);
INSERT INTO t_bd_period (fid, fnumber, fbegindate, fenddate) VALUES (301, '2024-01', '2024-01-01 00:00:00', '2024-01-31 00:00:00');
INSERT INTO t_cad_planscheme (fid, fnumber, fname) VALUES (311, 'PS', 'Plan 2024');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision) VALUES (401, 'CNY', 'Yuan', 2);
INSERT INTO t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty) VALUES
(501, 'CC501', 'Administration', 101, 2), (502, 'CC502', 'Warehouse', 101, 2), (503, 'CC503', 'Canteen', 101, 2),
(511, 'CC511', 'Line 1', 101, 4), (512, 'CC512', 'Line 2', 101, 4), (513, 'CC513', 'Line 3', 101, 4);
INSERT INTO t_bd_expenseitem (fid, fnumber, fname) VALUES (601, 'EI601', 'Rent'), (602, 'EI602', 'Salaries');
INSERT INTO t_cad_costdriver (fid, fnumber, fname, fstatus, fenable, fappnum, fallocclass, fiscomplexcd, fislinkresource, fisrelatedwork, fformula) VALUES
(701, 'CD701', 'Floor area', 'C', '1', 'sca', 'COSTCENTER', '0', '0', '0', ' '),
(702, 'CD702', 'Weighted area', 'C', '1', 'sca', 'COSTCENTER', '1', '0', '0', '701*2+703'),
(703, 'CD703', 'Head count', 'C', '1', 'sca', 'COSTCENTER', '0', '0', '0', ' ');
-- Approved non-production standards (allocmold A): 501 sends 601 by 701 and 602 by 702, 503 sends 601 by 701.
INSERT INTO t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, fappnum, forgid, fmanuorgid, fcostcenterid, fissender, fisexpense, fisbeneficiary, fallocmold, fallocdim) VALUES
(7501, 'STD-501', 'C', 'sca', 101, 101, 501, '1', '1', '1', 'A', ' '),
(7503, 'STD-503', 'C', 'sca', 101, 101, 503, '1', '1', '1', 'A', ' ');
INSERT INTO t_sca_mfgfeeallocstdentry (fid, fentryid, fseq, fexpenseitemid, fcostdriverid) VALUES
(7501, 75011, 1, 601, 701), (7501, 75012, 2, 602, 702), (7503, 75031, 1, 601, 701);
INSERT INTO t_sca_mfgfeeallocstdsubentry (fentryid, fdetailid, fseq, fbenefcostcenterid) VALUES
(75011, 750111, 1, 511), (75011, 750112, 2, 512), (75011, 750113, 3, 513),
(75012, 750121, 1, 511), (75012, 750122, 2, 512), (75012, 750123, 3, 513),
(75031, 750311, 1, 511), (75031, 750312, 2, 512);
-- Actual driver values (sca_diycostdriver, in force in the period): 701 and 703 of 501, 701 of 503 (all zero).
INSERT INTO t_sca_diycostdriver (fid, fbillno, fappnum, forgid, fmanuorgid, fcostaccountid, fcostcenterid, fcostdriverid, feffectperiodid, feffectdate, fexpdate) VALUES
(7701, 'DIY-7701', 'sca', 101, 101, 201, 501, 701, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00'),
(7703, 'DIY-7703', 'sca', 101, 101, 201, 501, 703, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00'),
(7704, 'DIY-7704', 'sca', 101, 101, 201, 503, 701, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00');
INSERT INTO t_sca_diycostdriverentry (fid, fentryid, fseq, fbenefcostcenterid, fentryqty) VALUES
(7701, 77011, 1, 511, 30), (7701, 77012, 2, 512, 50), (7701, 77013, 3, 513, 20),
(7703, 77031, 1, 511, 5), (7703, 77032, 2, 512, 20), (7703, 77033, 3, 513, 35),
(7704, 77041, 1, 511, 0), (7704, 77042, 2, 512, 0);
-- Plan driver values (cad_plancostdriver) of plan scheme 311.
INSERT INTO t_cad_plancostdriver (fid, fbillno, fappnum, forgid, fmanuorgid, fcostaccountid, fperiodid, fplanschemeid, fcostcenterid, fcostdriverid) VALUES
(7801, 'PCD-7801', 'sca', 101, 101, 201, 301, 311, 501, 701),
(7803, 'PCD-7803', 'sca', 101, 101, 201, 301, 311, 501, 703);
INSERT INTO t_cad_plancostdriverentry (fid, fentryid, fseq, fbenefcostcenterid, fentryqty) VALUES
(7801, 78011, 1, 511, 40), (7801, 78012, 2, 512, 35), (7801, 78013, 3, 513, 25),
(7803, 78031, 1, 511, 10), (7803, 78032, 2, 512, 30), (7803, 78033, 3, 513, 15);
-- Non-production allocation bills (actual 8101..8104, plan 8201..8202).
INSERT INTO t_cad_nonprodalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fcurrencyid, fexpenseitemid, fallocmold, famount, fallocstatus, fappnum) VALUES
(8101, 'NPA-8101', 'C', 101, 201, 101, 301, 501, 401, 601, 'A', 1234.56, '0', 'sca'),
(8102, 'NPA-8102', 'C', 101, 201, 101, 301, 501, 401, 602, 'A', 1000.00, '0', 'sca'),
(8103, 'NPA-8103', 'C', 101, 201, 101, 301, 502, 401, 601, 'A', 300.00, '0', 'sca'),
(8104, 'NPA-8104', 'C', 101, 201, 101, 301, 503, 401, 601, 'A', 200.00, '0', 'sca');
INSERT INTO t_cad_plannonprodalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fcurrencyid, fexpenseitemid, fallocmold, famount, fallocstatus, fappnum, fplanschemeid) VALUES
(8201, 'PNPA-8201', 'C', 101, 201, 101, 301, 501, 401, 601, 'A', 1234.56, '0', 'sca', 311),
(8202, 'PNPA-8202', 'C', 101, 201, 101, 301, 501, 401, 602, 'A', 1000.00, '0', 'sca', 311);
