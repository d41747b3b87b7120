-- Standard-cost roll-up (calculate button of the standard-cost calculation wizard, and the headless run).
-- Simulation cost type 1001 (element type 31; its costing cost type 1002 is bound to org 100), price
-- scheme 801 (purchase rule 901, own-resource rule 902), prices in 2 decimals.
-- Product 201 "Pump" (cost BOM 601, yield 0.8) is made of 2 x housing 203 (purchased, 15.00) and
-- 1 x motor 202 (self-made, cost BOM 602: 3 x copper coil 204 (purchased, 4.00) with 5 % scrap).
-- Routes: pump 501, operation 0010 on resource 401 for 30 minutes; motor 502, operation 0010 on
-- resource 402 for 12 minutes; both resources are rated 60.00 an hour (labour).
-- Product 211 "Gear blank" (cost BOM 611, iscoproduct) is made of 4 x steel bar 213 (purchased, 5.00)
-- and yields the co-product 212 "Offcut" (copentry qty 4, no BOM setting of its own).
-- The copper coil's price is valid from 2024-03-01 only: a run dated before fails the purchase-price check.
-- The runs ask for the check items purchase price and resource rate (their configuration is the preset one).
-- Task records 7001 (calculation) and 7002 (check) as the wizard creates them.
INSERT INTO t_bos_org (fid, fnumber, fname, fiscompany) VALUES (100, 'ORG-100', 'Pump factory', '1');
INSERT INTO t_bos_org_structure (fid, fviewtype, forgid, fparentid) VALUES (1, '10', 100, 0), (2, '04', 100, 0);
INSERT INTO t_cad_elementtype (fid, fnumber, fname) VALUES (31, 'ET-STD', 'Standard elements');
INSERT INTO t_cad_costtype (fid, fnumber, fname, fmasterid, fcreateorgid, fcurrencyid, ftype, fenable, fstatus, felementtypeid) VALUES
(1001, 'CT-SIM', 'Simulation 2024', 1001, 100, 1, '1', '1', 'C', 31),
(1002, 'CT-STD', 'Costing 2024', 1002, 100, 1, '0', '1', 'C', 31);
INSERT INTO t_cad_costtypeentry (fid, fentryid, fseq, fcosttypeid, fcosttypeattr) VALUES (1001, 10011, 1, 1002, '0');
INSERT INTO t_cal_bd_costtypeorg (fid, fcosttypeid, fcalorgid, fstorageorgunitid, fbizstatus, feffectdate, finvaliddate) VALUES
(1, 1002, 100, 100, '1', '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_bd_currency (fid, fnumber, fname, fpriceprecision, famtprecision) VALUES (1, 'CNY', 'Yuan', 2, 2);
INSERT INTO t_bd_measureunits (fid, fnumber, fname) VALUES (1, 'PCS', 'Piece'), (9, 'MIN', 'Minute'), (10, 'H', 'Hour');
INSERT INTO t_bd_material (fid, fnumber, fname, fmasterid, fbaseunitid, fenableproduct, fenableoutsource) VALUES
(201, 'P-201', 'Pump', 201, 1, '1', '0'),
(202, 'P-202', 'Motor', 202, 1, '1', '0'),
(203, 'P-203', 'Housing', 203, 1, '0', '0'),
(204, 'P-204', 'Copper coil', 204, 1, '0', '0'),
(211, 'P-211', 'Gear blank', 211, 1, '1', '0'),
(212, 'P-212', 'Offcut', 212, 1, '1', '0'),
(213, 'P-213', 'Steel bar', 213, 1, '0', '0');
INSERT INTO t_cad_keycol (fid, fkeycol, fmaterialid) VALUES
(9201, '201', 201), (9202, '202', 202), (9203, '203', 203), (9204, '204', 204),
(9211, '211', 211), (9212, '212', 212), (9213, '213', 213);
-- elements: 11 material (sub-element 21 raw material, the default), 13 labour (sub-element 23)
INSERT INTO t_cad_element (fid, fnumber, fname, ftype, fstatus) VALUES (11, 'E-MAT', 'Material', '1', 'C'), (13, 'E-LAB', 'Labour', '2', 'C');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype, fenable, fdefaultvalue) VALUES
(21, 'S-RAW', 'Raw material', '001', '1', '1'),
(23, 'S-LAB', 'Direct labour', '004', '1', '0');
INSERT INTO t_cad_elementdetail (fid, felementtypeid, felementid, fsubelementid) VALUES (3101, 31, 11, 21), (3102, 31, 13, 23);
-- cost BOM settings: pump, motor and gear blank are self-made (A); the pump's setting
-- considers the yield of its BOM, the motor's the scrap of its components
INSERT INTO T_CAD_BOMSETTING (fid, fnumber, fcosttypeid, fstatus, fenable, fmatcalcprop, fbomid, fkeycol, fkeycolid, fmaterialid,
    fispurprices, fconsidervalidperiod, fisdowncalc, fconsidersubmaterialloss, flossrateformula, fconsideryieldrate, feffectdate, fexpdate) VALUES
(3001, 'BS-201', 1001, 'C', '1', 'A', 601, '201', 9201, 201, '0', '1', '1', '0', '1', '1', '2024-01-01 00:00:00', '2999-12-31 00:00:00'),
(3002, 'BS-202', 1001, 'C', '1', 'A', 602, '202', 9202, 202, '0', '1', '1', '1', '1', '0', '2024-01-01 00:00:00', '2999-12-31 00:00:00'),
(3011, 'BS-211', 1001, 'C', '1', 'A', 611, '211', 9211, 211, '0', '1', '1', '0', '1', '0', '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_cad_costbom (fid, fnumber, fstatus, fenable, fmaterialid, fkeycol, fyieldrate, fiscoproduct) VALUES
(601, 'BOM-201', 'C', '1', 201, '201', 0.8, '0'),
(602, 'BOM-202', 'C', '1', 202, '202', 1, '0'),
(611, 'BOM-211', 'C', '1', 211, '211', 1, '1');
INSERT INTO t_cad_costbomentry (fid, fentryid, fseq, fentrymaterialid, fentrykeycol, fentryunitid, fentryqtytype,
    fentryqtynumerator, fentryqtydenominator, fentryscraprate, fentryvaliddate, fentryinvaliddate, fownertype) VALUES
(601, 6011, 1, 203, '203', 1, 'A', 2, 1, 0, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org'),
(601, 6012, 2, 202, '202', 1, 'A', 1, 1, 0, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org'),
(602, 6021, 1, 204, '204', 1, 'A', 3, 1, 0.05, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org'),
(611, 6111, 1, 213, '213', 1, 'A', 4, 1, 0, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org');
INSERT INTO t_cad_costbomcopentry (fid, fentryid, fseq, fcopentrymaterialid, fcopentrykeycol, fcopentrytype, fcopentryqty,
    fcopentryvaliddate, fcopentryinvaliddate) VALUES
(611, 6119, 1, 212, '212', '1', 4, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
-- routes: pump 501 (0010 on resource 401, 30 minutes) and motor 502 (0010 on resource 402, 12 minutes), made in org 100
INSERT INTO t_mpdm_resources (fid, fnumber, fname, fstatus, fenable) VALUES (401, 'R-401', 'Assembly line', 'C', '1'), (402, 'R-402', 'Winding bench', 'C', '1');
INSERT INTO t_mpdm_activity (fid, fnumber, fname, fprocessstage, funitid) VALUES (451, 'A-RUN', 'Run time', 'C', 9);
INSERT INTO t_cad_routersetting (fid, fcosttypeid, fstatus, fenable, frouterid, froutertype) VALUES
(701, 1001, 'C', '1', 501, 'A'), (702, 1001, 'C', '1', 502, 'A');
INSERT INTO t_cad_routersetmatentry (fid, fentryid, fseq, fmaterialid, fkeycol) VALUES (701, 7011, 1, 201, '201'), (702, 7021, 1, 202, '202');
INSERT INTO t_cad_router (fid, fnumber, fname, fstatus, fenable, fcreateorgid, fmanuorgid, fismainprocess, fmaterialid, fkeycol, fprocesstype) VALUES
(501, 'RT-201', 'Pump route', 'C', '1', 100, 100, '1', 201, '201', 'A'),
(502, 'RT-202', 'Motor route', 'C', '1', 100, 100, '1', 202, '202', 'A');
INSERT INTO t_cad_routerentry (fid, fentryid, fseq, fprocessseq, fprocessseqtype) VALUES (501, 5011, 1, '0', 'A'), (502, 5021, 1, '0', 'A');
INSERT INTO t_cad_routerprocessentry (fid, fentryid, fseq, fparent, foperationno, foperationdesc, fmachiningtype, fproductionorgid,
    fbasebatchqty, fentryvaliddate, fentryinvaliddate) VALUES
(501, 5012, 1, '0', '0010', 'Assemble', '1001', 100, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00'),
(502, 5022, 1, '0', '0010', 'Wind', '1001', 100, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_cad_routeractentry (fentryid, fdetailid, fseq, factivityid, factresourceid, fbaseqty, fprocessstage) VALUES
(5012, 50121, 1, 451, 401, 30, 'C'), (5022, 50221, 1, 451, 402, 12, 'C');
-- price scheme and prices
INSERT INTO t_cad_calcruleplan (fid, fnumber, fname) VALUES (801, 'RULE-STD', 'Standard prices');
INSERT INTO t_cad_calcrulepurentry (fid, fentryid, fseq, fpurlevel, fpurrule) VALUES (801, 8011, 1, 1, 901);
INSERT INTO t_cad_calcruleselfresentry (fid, fentryid, fseq, fsereslevel, fseresrule) VALUES (801, 8012, 1, 1, 902);
INSERT INTO t_cad_purprices (fid, fbillno, fbillstatus, fcosttypeid, fcurrencyid, fmaterialid, fpricerule, famount, fkeycol, fkeycolid,
    feffectdate, fexpdate) VALUES
(5101, 'PP-203', 'C', 1001, 1, 203, 901, 15, '203', 9203, '2024-01-01 00:00:00', '2999-12-31 00:00:00'),
(5102, 'PP-204', 'C', 1001, 1, 204, 901, 4, '204', 9204, '2024-03-01 00:00:00', '2999-12-31 00:00:00'),
(5103, 'PP-213', 'C', 1001, 1, 213, 901, 5, '213', 9213, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_cad_purpricesentry (fid, fentryid, fseq, felementid, fsubelementid, fprice, frate) VALUES
(5101, 51011, 1, 11, 21, 15, 1), (5102, 51021, 1, 11, 21, 4, 1), (5103, 51031, 1, 11, 21, 5, 1);
INSERT INTO T_CAD_RESOURCERATE (fid, fbillno, fbillstatus, fcosttypeid, fresourceid, fpricerule, felementid, fsubelementid, fcalcbasis,
    famount, fqty, fresourceunitid, feffectdate, fexpdate) VALUES
(5201, 'RR-401', 'C', 1001, 401, 902, 13, 23, '001', 0, 60, 10, '2024-01-01 00:00:00', '2999-12-31 00:00:00'),
(5202, 'RR-402', 'C', 1001, 402, 902, 13, 23, '001', 0, 60, 10, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
-- task records the wizard created for this run
INSERT INTO t_cad_calctaskrecord (fid, fmasterid, fcosttypeid, ftaskname, fstarttime, fstatus, fprogress, ftotalsteps) VALUES
(7001, 7001, 1001, 'Standard cost calculation', '2024-06-30 08:00:00', '1', 0, 10),
(7002, 7002, 1001, 'Validity check', '2024-06-30 08:00:00', '1', 0, 10);
