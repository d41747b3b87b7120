-- Resource-rate pricing (cost type 11, costed through cost type 12 by accounting org 101, cost account 201, now in
-- period 2024-02). The preset rules take the previous and the current period (month codes 13 and 14): 2024-01, 2024-02.
-- Cost centers 501 and 502 stand for work centres 701 and 702. Driver 901 names resource 801; driver 902 takes the
-- equipment (kind A) of the production orgs under org 101: resource 802. Cost type 13 has no costing cost type.
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (101, 'ACC', 'Accounting org'), (102, 'PLANT', 'Plant');
INSERT INTO t_bos_org_structure (fid, fviewtype, forgid, fparentid) VALUES (1, '10', 101, 0), (2, '04', 102, 0);
INSERT INTO t_bos_org_orgrelation (fid, ffromviewtype, ffromorgid, ftoviewtype, ftoorgid) VALUES (1, '10', 101, '04', 102);
INSERT INTO t_cad_costtype (fid, fnumber, fname, ftype) VALUES (11, 'SIM', 'Simulation', '1'), (12, 'ACT', 'Costing', '0'),
(13, 'EMPTY', 'Without costing cost type', '1');
INSERT INTO t_cad_costtypeentry (fid, fentryid, fseq, fcosttypeid, fcosttypeattr) VALUES (11, 1101, 1, 12, '0');
INSERT INTO t_cal_bd_costtypeorg (fid, fcosttypeid, fcalorgid, fstorageorgunitid, fbizstatus, feffectdate, finvaliddate, fcostaccountid) VALUES
(1, 12, 101, 101, '1', '2000-01-01 00:00:00', '2999-12-31 00:00:00', 201);
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (1, 101);
INSERT INTO t_cal_sysctrlentry (fid, fentryid, fseq, fcostaccountid, fcurrentperiodid) VALUES (1, 11, 1, 201, 202402);
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
(202401, '2024-01', 1, 2024, 1, '2024-01-01 00:00:00', '2024-01-31 00:00:00'),
(202402, '2024-02', 1, 2024, 2, '2024-02-01 00:00:00', '2024-02-29 00:00:00');
INSERT INTO t_cad_element (fid, fnumber, fname) VALUES (1001, 'E01', 'Manufacturing');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype) VALUES (1101, 'S01', 'Machine cost', '001'), (1102, 'S03', 'Overhead', '003');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (1, 1001, 1101), (2, 1001, 1102);
INSERT INTO t_mpdm_resources (fid, fnumber, fname, fenable) VALUES (801, 'R801', 'Operator', '1'), (802, 'R802', 'Mill', '1'),
(803, 'R803', 'Die', '1');
INSERT INTO t_mpdm_resourcesentry (fid, fentryid, fseq, fitemclasstype) VALUES (801, 8011, 1, 'mpdm_manuperson'),
(802, 8021, 1, 'mpdm_equipment'), (803, 8031, 1, 'mpdm_mould');
INSERT INTO t_mpdm_workcentre (fid, fnumber, fname, fcreateorgid) VALUES (701, 'WC701', 'Turning', 102), (702, 'WC702', 'Milling', 102);
INSERT INTO t_bos_costcentersourcemap (fid, fcostcenterid, feffectdate, fexpdate) VALUES
(51, 501, '2000-01-01 00:00:00', '2999-12-31 00:00:00'), (52, 502, '2000-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_bos_costcentersourcemapentry (fid, fentryid, fseq, fsourcetype, fsourcedata) VALUES
(51, 5101, 1, 'mpdm_workcentre', 701), (52, 5201, 1, 'mpdm_workcentre', 702);
INSERT INTO t_cad_costdriver (fid, fname, fcreateorgid, fmatchpattern, fislinkresource, fresourcetype) VALUES
(901, 'Labour hours', 101, 'resource', '1', ' '), (902, 'Machine hours', 101, 'resourcetype', '1', ',A,');
INSERT INTO t_cad_costdriverresource (fid, fbasedataid) VALUES (901, 801);
-- Allocated cost-center bills (status 2): 501 has 12 in 2024-01 and 18 + 3 (two expense items) in 2024-02 on sub-element
-- 1101, and 4 and 6 on overhead 1102; 502 has 20 and 25. 3008 is not allocated yet.
INSERT INTO t_cad_mfgfeeallocco (fid, fbillno, forgid, fcostaccountid, fmanuorgid, fperiodid, fbenefcostcenterid, fcurrencyid, fcostdriverid,
felementid, fsubelementid, fallocexpenseitemid, factualrate, fallocstatus, fappnum) VALUES
(3001, 'CO-3001', 101, 201, 102, 202401, 501, 401, 901, 1001, 1101, 1201, 12, '2', 'sca'),
(3002, 'CO-3002', 101, 201, 102, 202402, 501, 401, 901, 1001, 1101, 1201, 18, '2', 'sca'),
(3003, 'CO-3003', 101, 201, 102, 202402, 501, 401, 901, 1001, 1101, 1202, 3, '2', 'sca'),
(3004, 'CO-3004', 101, 201, 102, 202401, 502, 401, 902, 1001, 1101, 1201, 20, '2', 'sca'),
(3005, 'CO-3005', 101, 201, 102, 202402, 502, 401, 902, 1001, 1101, 1201, 25, '2', 'sca'),
(3006, 'CO-3006', 101, 201, 102, 202401, 501, 401, 901, 1001, 1102, 1203, 4, '2', 'sca'),
(3007, 'CO-3007', 101, 201, 102, 202402, 501, 401, 901, 1001, 1102, 1203, 6, '2', 'sca'),
(3008, 'CO-3008', 101, 201, 102, 202402, 501, 401, 901, 1001, 1101, 1201, 100, '1', 'sca');
-- A plan rate of 30 for resource 803 at cost center 502 (its element comes from the element's sub-elements).
INSERT INTO t_cad_resourcplanrate (fid, forgid, fcostaccountid, fperiodid, fmanuorgid, fcurrencyid, fplanschemeid, fcostcenterid,
fsubelementid, fexpenseitemid, fplanrate, fresourceid) VALUES (4001, 101, 201, 202402, 102, 401, 61, 502, 1101, 1201, 30, 803);
-- The rate in force for work centre 701 and resource 801, which the new one expires.
INSERT INTO t_cad_resourcerate (fid, fbillno, fbillstatus, fcosttypeid, fresourceid, fworkcenterid, fpricerule, felementid, fsubelementid,
fcalcbasis, fqty, fcurrencyid, fdatasrc, feffectdate, fexpdate) VALUES
(5001, 'RR-5001', 'C', 11, 801, 701, 1561474736930791424, 1001, 1101, '001', 10, 401, 'rate', '2024-01-01 00:00:00', '2999-12-31 23:59:59');
