-- Publishing the plan rates of plan scheme 61 (org 101, cost account 201; open periods 2024-01 and 2024-02; 2023-12 is
-- closed) for cost type 11 (type 1, costed through cost type 12 by org 101, which accounts for production org 102).
-- Cost centers 501 and 502 stand for work centres 701 and 702 of org 102; the plan rows name resources 801 and 802.
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (101, 'ACC', 'Accounting org'), (102, 'PLANT', 'Plant');
INSERT INTO t_bos_org_structure (fid, fviewtype, forgid, fparentid) VALUES (1, '10', 101, 0), (2, '04', 102, 0);
INSERT INTO t_bos_org_orgrelation (fid, ffromviewtype, ffromorgid, ftoviewtype, ftoorgid) VALUES (1, '10', 101, '04', 102);
INSERT INTO t_cad_costtype (fid, fnumber, fname, ftype) VALUES (11, 'SIM', 'Simulation', '1'), (12, 'ACT', 'Costing', '0');
INSERT INTO t_cad_costtypeentry (fid, fentryid, fseq, fcosttypeid, fcosttypeattr) VALUES (11, 1101, 1, 12, '0');
INSERT INTO t_cal_bd_costtypeorg (fid, fcosttypeid, fcalorgid, fstorageorgunitid, fbizstatus, feffectdate, finvaliddate, fcostaccountid) VALUES
(1, 12, 101, 101, '1', '2000-01-01 00:00:00', '2999-12-31 00:00:00', 201);
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
(202312, '2023-12', 1, 2023, 12, '2023-12-01 00:00:00', '2023-12-31 00:00:00'),
(202401, '2024-01', 1, 2024, 1, '2024-01-01 00:00:00', '2024-01-31 00:00:00'),
(202402, '2024-02', 1, 2024, 2, '2024-02-01 00:00:00', '2024-02-29 00:00:00');
INSERT INTO t_cad_planscheme (fid, fnumber, fname) VALUES (61, 'PS2024', 'Plan 2024');
INSERT INTO t_cad_planschemeentry (fid, fentryid, fseq, fperiodid, fenable, fisclose) VALUES
(61, 6100, 1, 202312, '1', '1'), (61, 6101, 2, 202401, '1', '0'), (61, 6102, 3, 202402, '1', '0');
INSERT INTO t_cad_element (fid, fnumber, fname) VALUES (1001, 'E01', 'Manufacturing');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype) VALUES (1101, 'S01', 'Machine cost', '001'), (1102, 'S03', 'Overhead', '003');
INSERT INTO t_mpdm_resources (fid, fnumber, fname, fenable) VALUES (801, 'R801', 'Operator', '1'), (802, 'R802', 'Mill', '1');
INSERT INTO t_mpdm_workcentre (fid, fnumber, fname, fcreateorgid) VALUES (701, 'WC701', 'Turning', 102), (702, 'WC702', 'Milling', 102);
INSERT INTO t_bos_costcentersourcemap (fid, fcostcenterid, feffectdate, fexpdate) VALUES
(51, 501, '2000-01-01 00:00:00', '2999-12-31 00:00:00'), (52, 502, '2000-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_bos_costcentersourcemapentry (fid, fentryid, fseq, fsourcetype, fsourcedata) VALUES
(51, 5101, 1, 'mpdm_workcentre', 701), (52, 5201, 1, 'mpdm_workcentre', 702);
-- Plan rates: 501 (resource 801) 12 and 15 on sub-element 1101, 4 and 5 on overhead 1102; 502 (resource 802) 20, and
-- 12 + 10 on two expense items in 2024-02. 4008 lies in the closed period.
INSERT INTO t_cad_resourcplanrate (fid, forgid, fcostaccountid, fperiodid, fmanuorgid, fcurrencyid, fplanschemeid, fcostcenterid,
felementid, fsubelementid, fexpenseitemid, fplanrate) VALUES
(4001, 101, 201, 202401, 102, 401, 61, 501, 1001, 1101, 1201, 12),
(4002, 101, 201, 202402, 102, 401, 61, 501, 1001, 1101, 1201, 15),
(4003, 101, 201, 202401, 102, 401, 61, 502, 1001, 1101, 1201, 20),
(4004, 101, 201, 202402, 102, 401, 61, 502, 1001, 1101, 1201, 12),
(4005, 101, 201, 202402, 102, 401, 61, 502, 1001, 1101, 1202, 10),
(4006, 101, 201, 202401, 102, 401, 61, 501, 1001, 1102, 1203, 4),
(4007, 101, 201, 202402, 102, 401, 61, 501, 1001, 1102, 1203, 5),
(4008, 101, 201, 202312, 102, 401, 61, 501, 1001, 1101, 1201, 99);
INSERT INTO t_cad_resplanrateres (fid, fbasedataid) VALUES (4001, 801), (4002, 801), (4003, 802), (4004, 802), (4005, 802),
(4006, 801), (4007, 801), (4008, 801);
-- The plan rate in force since 2023-11 for work centre 701 and resource 801, which the 2024-01 rate cuts off.
INSERT INTO t_cad_resourcerate (fid, fbillno, fbillstatus, fcosttypeid, fresourceid, fworkcenterid, fpricerule, felementid, fsubelementid,
fcalcbasis, fqty, fcurrencyid, fdatasrc, feffectdate, fexpdate) VALUES
(5001, 'RR-5001', 'C', 11, 801, 701, 1938502639356500992, 1001, 1101, '001', 10, 401, 'planrate', '2023-11-01 00:00:00', '2999-12-31 23:59:59');
