-- Cost-centre to cost-object allocation (InnerAlloc): org 101, cost account 201, period 301 (January 2024), currency 401
-- (2 decimals). Cost centre 551 (machining) carries the cost objects 8801..8804 (materials 8811..8814): 8801 and 8802
-- belong to product group 8901 (a material list, grouptype 3: 8811, 8812), 8803 to 8902 (grouptype 1), 8804 to none and
-- has track number 8951. 551's standard (sca_overheadallotcost) lists the custom cost-object driver 731 (labour hours)
-- and the complex driver 732, formula 731+733*2 (733: machine hours), with the allocation dimensions project and track
-- number. Cost centre 552 has no standard. The background parameter disableAllocCalcReport asks for the calculation
-- report (cad_alloccalcreport) of the allocation.
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (101, 'ORG', 'Plant org');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid) VALUES (201, 'CA', 'Main book', 101);
INSERT INTO t_bd_period (fid, fnumber, fbegindate, fenddate) VALUES (301, '2024-01', '2024-01-01 00:00:00', '2024-01-31 00:00:00');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision) VALUES (401, 'CNY', 'Yuan', 2);
INSERT INTO t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty) VALUES
(551, 'CC551', 'Machining', 101, 4), (552, 'CC552', 'Packing', 101, 4);
INSERT INTO t_bd_tracknumber (fid, fnumber) VALUES (8951, 'T-8951');
INSERT INTO t_cad_costdriver (fid, fnumber, fname, fstatus, fenable, fappnum, fallocclass, fiscomplexcd, fislinkresource, fisrelatedwork, fformula) VALUES
(731, 'CD731', 'Labour hours', 'C', '1', 'sca', 'COSTOBJECT', '0', '0', '0', ' '),
(732, 'CD732', 'Weighted hours', 'C', '1', 'sca', 'COSTOBJECT', '1', '0', '0', '731+733*2'),
(733, 'CD733', 'Machine hours', 'C', '1', 'sca', 'COSTOBJECT', '0', '0', '0', ' ');
INSERT INTO t_cad_productintogroup (fid, forgid, fstatus, fgrouptype) VALUES (8901, 101, 'C', '3'), (8902, 101, 'C', '1');
INSERT INTO t_cad_productintogroupentry (fid, fentryid, fseq, fmaterialid) VALUES (8901, 89011, 1, 8811), (8901, 89012, 2, 8812), (8902, 89021, 1, 8813);
INSERT INTO t_cad_costobject (fid, forgid, fmanuorgid, fcostcenterid, fmaterialid, fproductgroupid, fproducttype, fisoutsource, ftracknumberid) VALUES
(8801, 101, 101, 551, 8811, 8901, 'C', '0', 0), (8802, 101, 101, 551, 8812, 8901, 'C', '0', 0),
(8803, 101, 101, 551, 8813, 8902, 'C', '0', 0), (8804, 101, 101, 551, 8814, 0, 'C', '0', 8951);
INSERT INTO t_sca_overheadallotcost (fid, fbillstatus, fappnum, forgid, fcostcenterid, fallocdim) VALUES (7551, 'C', 'sca', 101, 551, 'project,tracknumber');
INSERT INTO t_sca_overheadallotcostentry (fid, fentryid, fseq, fcostdriverid) VALUES (7551, 75511, 1, 731), (7551, 75512, 2, 732);
-- Custom cost-object driver values (sca_diycostdriver, in force in the period).
INSERT INTO t_sca_diycostdriver (fid, fbillno, fappnum, forgid, fmanuorgid, fcostaccountid, fcostcenterid, fcostdriverid, feffectperiodid, feffectdate, fexpdate) VALUES
(7731, 'DIY-7731', 'sca', 101, 101, 201, 551, 731, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00'),
(7733, 'DIY-7733', 'sca', 101, 101, 201, 551, 733, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00');
INSERT INTO t_sca_diycostdriverentry (fid, fentryid, fseq, fcostobjectid, fentryqty) VALUES
(7731, 77311, 1, 8801, 10), (7731, 77312, 2, 8802, 30), (7731, 77313, 3, 8803, 20), (7731, 77314, 4, 8804, 40),
(7733, 77331, 1, 8801, 5), (7733, 77332, 2, 8802, 5), (7733, 77333, 3, 8803, 15), (7733, 77334, 4, 8804, 10);
INSERT INTO t_cad_bgparam (fid, fkey, fvalue) VALUES (1, 'disableAllocCalcReport', 'true');
-- Cost-centre to cost-object bills: 9501 (product group 8901, driver 731), 9502 (no product group, driver 732), 9503 (552).
INSERT INTO t_cad_mfgfeeallocco (fid, fbillno, fbillstatus, forgid, fcostaccountid, fmanuorgid, fperiodid, fcurrencyid, fbenefcostcenterid, fproductgroupid, fcostdriverid, famount, fallocstatus, fappnum) VALUES
(9501, 'MCO-9501', 'C', 101, 201, 101, 301, 401, 551, 8901, 731, 800.00, '0', 'sca'),
(9502, 'MCO-9502', 'C', 101, 201, 101, 301, 401, 551, 0, 732, 1000.00, '0', 'sca'),
(9503, 'MCO-9503', 'C', 101, 201, 101, 301, 401, 552, 0, 731, 300.00, '0', 'sca');
