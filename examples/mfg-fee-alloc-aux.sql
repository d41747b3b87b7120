-- Auxiliary-production allocation (AssitProdAlloc): org 101, cost account 201, period 301 (January 2024), currency 401
-- (2 decimals), plan scheme 311. The auxiliary cost centres 531 (repairs) and 532 (power) serve each other and the
-- production cost centres 541 and 542: 531 sends its repair services (expense item 603) by repair hours (custom driver
-- 721), 532 its power (604) by kWh (custom driver 722). 531 gave 20 hours to 532, 50 to 541, 30 to 542; 532 gave 10 kWh
-- to 531, 15 to 541, 25 to 542 (the same quantities in the plan). The actual bills use the mutual (interactive) method,
-- the plan bills the algebraic one. Cost centre 533 (tools) has no standard.
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (101, 'ORG', 'Plant org');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid) VALUES (201, 'CA', 'Main book', 101);
INSERT INTO t_bd_period (fid, fnumber, fbegindate, fenddate) VALUES (301, '2024-01', '2024-01-01 00:00:00', '2024-01-31 00:00:00');
INSERT INTO t_cad_planscheme (fid, fnumber, fname) VALUES (311, 'PS', 'Plan 2024');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision) VALUES (401, 'CNY', 'Yuan', 2);
INSERT INTO t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty) VALUES
(531, 'CC531', 'Repairs', 101, 5), (532, 'CC532', 'Power', 101, 5), (533, 'CC533', 'Tools', 101, 5),
(541, 'CC541', 'Machining', 101, 4), (542, 'CC542', 'Assembly', 101, 4);
INSERT INTO t_bd_expenseitem (fid, fnumber, fname) VALUES (601, 'EI601', 'Salaries'), (602, 'EI602', 'Materials'),
(603, 'EI603', 'Repair services'), (604, 'EI604', 'Power services'), (605, 'EI605', 'Tool services');
INSERT INTO t_cad_costdriver (fid, fnumber, fname, fstatus, fenable, fappnum, fallocclass, fiscomplexcd, fislinkresource, fisrelatedwork, fformula) VALUES
(721, 'CD721', 'Repair hours', 'C', '1', 'sca', 'COSTCENTER', '0', '0', '0', ' '),
(722, 'CD722', 'kWh', 'C', '1', 'sca', 'COSTCENTER', '0', '0', '0', ' ');
-- Approved auxiliary-production standards (allocmold B).
INSERT INTO t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, fappnum, forgid, fmanuorgid, fcostcenterid, fissender, fisexpense, fisbeneficiary, fallocmold) VALUES
(7531, 'STD-531', 'C', 'sca', 101, 101, 531, '1', '1', '1', 'B'),
(7532, 'STD-532', 'C', 'sca', 101, 101, 532, '1', '1', '1', 'B');
INSERT INTO t_sca_mfgfeeallocstdentry (fid, fentryid, fseq, fexpenseitemid, fcostdriverid) VALUES
(7531, 75311, 1, 603, 721), (7532, 75321, 1, 604, 722);
-- Actual driver values (sca_diycostdriver) and plan driver values (cad_plancostdriver).
INSERT INTO t_sca_diycostdriver (fid, fbillno, fappnum, forgid, fmanuorgid, fcostaccountid, fcostcenterid, fcostdriverid, feffectperiodid, feffectdate, fexpdate) VALUES
(7721, 'DIY-7721', 'sca', 101, 101, 201, 531, 721, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00'),
(7722, 'DIY-7722', 'sca', 101, 101, 201, 532, 722, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00');
INSERT INTO t_sca_diycostdriverentry (fid, fentryid, fseq, fbenefcostcenterid, fentryqty) VALUES
(7721, 77211, 1, 532, 20), (7721, 77212, 2, 541, 50), (7721, 77213, 3, 542, 30),
(7722, 77221, 1, 531, 10), (7722, 77222, 2, 541, 15), (7722, 77223, 3, 542, 25);
INSERT INTO t_cad_plancostdriver (fid, fbillno, fappnum, forgid, fmanuorgid, fcostaccountid, fperiodid, fplanschemeid, fcostcenterid, fcostdriverid) VALUES
(7821, 'PCD-7821', 'sca', 101, 101, 201, 301, 311, 531, 721),
(7822, 'PCD-7822', 'sca', 101, 101, 201, 301, 311, 532, 722);
INSERT INTO t_cad_plancostdriverentry (fid, fentryid, fseq, fbenefcostcenterid, fentryqty) VALUES
(7821, 78211, 1, 532, 20), (7821, 78212, 2, 541, 50), (7821, 78213, 3, 542, 30),
(7822, 78221, 1, 531, 10), (7822, 78222, 2, 541, 15), (7822, 78223, 3, 542, 25);
-- Actual bills (mutual method): one comprehensive row each, split by expense item in the parallel rows.
INSERT INTO t_cad_auxprodalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fcurrencyid, fallocmold, fallocmethod, fpublicaux, fallocstatus, fappnum) VALUES
(9301, 'APA-9301', 'C', 101, 201, 101, 301, 531, 401, 'B', 'mutual', '0', '0', 'sca'),
(9302, 'APA-9302', 'C', 101, 201, 101, 301, 532, 401, 'B', 'mutual', '0', '0', 'sca'),
(9303, 'APA-9303', 'C', 101, 201, 101, 301, 533, 401, 'B', 'mutual', '0', '0', 'sca');
INSERT INTO t_cad_auxpcomentry (fid, fentryid, fseq, fexpenseitemid, fcostdriverid, fallocamount) VALUES
(9301, 93011, 1, 603, 721, 1000.00), (9302, 93021, 1, 604, 722, 500.00), (9303, 93031, 1, 605, 721, 80.00);
INSERT INTO t_cad_auxpparentry (fid, fentryid, fseq, fpid, fparexpenseitemid, fparcostdriverid, fparallocamount) VALUES
(9301, 93012, 1, 93011, 601, 721, 800.00), (9301, 93013, 2, 93011, 602, 721, 200.00),
(9302, 93022, 1, 93021, 602, 722, 500.00), (9303, 93032, 1, 93031, 601, 721, 80.00);
-- Plan bills (algebraic method).
INSERT INTO t_cad_planauxprodalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fcurrencyid, fallocmold, fallocmethod, fpublicaux, fallocstatus, fappnum, fplanschemeid) VALUES
(9401, 'PAPA-9401', 'C', 101, 201, 101, 301, 531, 401, 'B', 'algebra', '0', '0', 'sca', 311),
(9402, 'PAPA-9402', 'C', 101, 201, 101, 301, 532, 401, 'B', 'algebra', '0', '0', 'sca', 311);
INSERT INTO t_cad_plauxpcomentry (fid, fentryid, fseq, fexpenseitemid, fcostdriverid, fallocamount) VALUES
(9401, 94011, 1, 603, 721, 1000.00), (9402, 94021, 1, 604, 722, 760.00);
INSERT INTO t_cad_plauxpparentry (fid, fentryid, fseq, fpid, fparexpenseitemid, fparcostdriverid, fparallocamount) VALUES
(9401, 94012, 1, 94011, 601, 721, 800.00), (9401, 94013, 2, 94011, 602, 721, 200.00),
(9402, 94022, 1, 94021, 602, 722, 760.00);
