-- Standard-cost validity check (check button of the standard-cost calculation wizard).
-- Simulation cost type 1001 (its costing cost type 1002 is bound to org 100), price scheme 801
-- (purchase rule 901, own-resource rule 902). Product 201 "Pump" (cost BOM 601) is made of
-- 2 x housing 203 (purchased, priced) and 1 x motor 202 (self-made, cost BOM 602: 3 x copper coil
-- 204, purchased, NO price). The pump's route 501 has operation 0010 on resource 401 (rated) and
-- operation 0020 on resource 402 (NO rate). Task records 7001 (calculation) and 7002 (check).
INSERT INTO t_bos_org (fid, fnumber, fname, fiscompany) VALUES (100, 'ORG-100', 'Pump factory', '1');
INSERT INTO t_bos_org_structure (fid, fviewtype, forgid, fparentid) VALUES (1, '10', 100, 0), (2, '04', 100, 0);
INSERT INTO t_cad_costtype (fid, fnumber, fname, fmasterid, fcreateorgid, fcurrencyid, ftype, fenable, fstatus) VALUES
(1001, 'CT-SIM', 'Simulation 2024', 1001, 100, 1, '1', '1', 'C'),
(1002, 'CT-STD', 'Costing 2024', 1002, 100, 1, '0', '1', 'C');
INSERT INTO t_cad_costtypeentry (fid, fentryid, fseq, fcosttypeid, fcosttypeattr) VALUES (1001, 10011, 1, 1002, '0');
INSERT INTO t_cal_bd_costtypeorg (fid, fcosttypeid, fcalorgid, fstorageorgunitid, fbizstatus, feffectdate, finvaliddate) VALUES
(1, 1002, 100, 100, '1', '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_bd_currency (fid, fnumber, fname, fpriceprecision, famtprecision) VALUES (1, 'CNY', 'Yuan', 4, 2);
INSERT INTO t_bd_measureunits (fid, fnumber, fname) VALUES (1, 'PCS', 'Piece');
INSERT INTO t_bd_material (fid, fnumber, fname, fmasterid, fbaseunitid, fenableproduct, fenableoutsource) VALUES
(201, 'P-201', 'Pump', 201, 1, '1', '0'),
(202, 'P-202', 'Motor', 202, 1, '1', '0'),
(203, 'P-203', 'Housing', 203, 1, '0', '0'),
(204, 'P-204', 'Copper coil', 204, 1, '0', '0');
INSERT INTO t_cad_keycol (fid, fkeycol, fmaterialid) VALUES
(9201, '201', 201), (9202, '202', 202), (9203, '203', 203), (9204, '204', 204);
INSERT INTO t_cad_element (fid, fnumber, fname, ftype, fstatus) VALUES (11, 'E-MAT', 'Material', '1', 'C'), (13, 'E-LAB', 'Labour', '2', 'C');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype) VALUES (21, 'S-RAW', 'Raw material', '1'), (23, 'S-LAB', 'Direct labour', '2');
-- cost BOM settings: pump and motor are self-made (A) and rolled down
INSERT INTO T_CAD_BOMSETTING (fid, fnumber, fcosttypeid, fstatus, fenable, fmatcalcprop, fbomid, fkeycol, fkeycolid, fmaterialid,
    fispurprices, fconsidervalidperiod, fisdowncalc, feffectdate, fexpdate) VALUES
(3001, 'BS-201', 1001, 'C', '1', 'A', 601, '201', 9201, 201, '0', '1', '1', '2024-01-01 00:00:00', '2999-12-31 00:00:00'),
(3002, 'BS-202', 1001, 'C', '1', 'A', 602, '202', 9202, 202, '0', '1', '1', '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_cad_costbom (fid, fnumber, fstatus, fenable, fmaterialid, fkeycol, fyieldrate, fiscoproduct) VALUES
(601, 'BOM-201', 'C', '1', 201, '201', 100, '0'),
(602, 'BOM-202', 'C', '1', 202, '202', 100, '0');
INSERT INTO t_cad_costbomentry (fid, fentryid, fseq, fentrymaterialid, fentrykeycol, fentryunitid, fentryqtytype,
    fentryqtynumerator, fentryqtydenominator, fentryvaliddate, fentryinvaliddate, fownertype) VALUES
(601, 6011, 1, 203, '203', 1, '1', 2, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org'),
(601, 6012, 2, 202, '202', 1, '1', 1, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org'),
(602, 6021, 1, 204, '204', 1, '1', 3, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org');
-- route of the pump: sequence 0, operations 0010 (resource 401) and 0020 (resource 402), made in org 100
INSERT INTO t_mpdm_resources (fid, fnumber, fname, fstatus, fenable) VALUES (401, 'R-401', 'Assembly line', 'C', '1'), (402, 'R-402', 'Test bench', 'C', '1');
INSERT INTO t_cad_routersetting (fid, fcosttypeid, fstatus, fenable, frouterid, froutertype) VALUES (701, 1001, 'C', '1', 501, 'A');
INSERT INTO t_cad_routersetmatentry (fid, fentryid, fseq, fmaterialid, fkeycol) VALUES (701, 7011, 1, 201, '201');
INSERT INTO t_cad_router (fid, fnumber, fname, fstatus, fenable, fcreateorgid, fmanuorgid, fismainprocess, fmaterialid, fkeycol, fprocesstype) VALUES
(501, 'RT-201', 'Pump route', 'C', '1', 100, 100, '1', 201, '201', 'A');
INSERT INTO t_cad_routerentry (fid, fentryid, fseq, fprocessseq, fprocessseqtype) VALUES (501, 5011, 1, '0', 'A');
INSERT INTO t_cad_routerprocessentry (fid, fentryid, fseq, fparent, foperationno, foperationdesc, fmachiningtype, fproductionorgid,
    fbasebatchqty, fentryvaliddate, fentryinvaliddate) VALUES
(501, 5012, 1, '0', '0010', 'Assemble', '1001', 100, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00'),
(501, 5013, 2, '0', '0020', 'Test', '1001', 100, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_cad_routeractentry (fentryid, fdetailid, fseq, factresourceid, fbaseqty) VALUES (5012, 50121, 1, 401, 0.5), (5013, 50131, 1, 402, 0.25);
-- price scheme and the prices that exist: housing 203 and resource 401 only
INSERT INTO t_cad_calcruleplan (fid, fnumber, fname) VALUES (801, 'RULE-STD', 'Standard prices');
INSERT INTO t_cad_calcrulepurentry (fid, fentryid, fseq, fpurlevel, fpurrule) VALUES (801, 8011, 1, 1, 901);
INSERT INTO t_cad_calcruleselfresentry (fid, fentryid, fseq, fsereslevel, fseresrule) VALUES (801, 8012, 1, 1, 902);
INSERT INTO t_cad_purprices (fid, fbillno, fbillstatus, fcosttypeid, fcurrencyid, fmaterialid, fpricerule, famount, fkeycol, fkeycolid,
    feffectdate, fexpdate) VALUES
(5101, 'PP-203', 'C', 1001, 1, 203, 901, 15, '203', 9203, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_cad_purpricesentry (fid, fentryid, fseq, felementid, fsubelementid, fprice, frate) VALUES (5101, 51011, 1, 11, 21, 15, 1);
INSERT INTO T_CAD_RESOURCERATE (fid, fbillno, fbillstatus, fcosttypeid, fresourceid, fpricerule, felementid, fsubelementid, fcalcbasis,
    famount, fqty, feffectdate, fexpdate) VALUES
(5201, 'RR-401', 'C', 1001, 401, 902, 13, 23, '1', 80, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
-- task records the wizard created for this run
INSERT INTO t_cad_calctaskrecord (fid, fmasterid, fcosttypeid, ftaskname, fstarttime, fstatus, fprogress, ftotalsteps) VALUES
(7001, 7001, 1001, 'Standard cost calculation', '2024-06-30 08:00:00', '1', 0, 10),
(7002, 7002, 1001, 'Validity check', '2024-06-30 08:00:00', '1', 0, 10);
