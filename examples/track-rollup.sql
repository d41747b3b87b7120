-- Tracking-number (configured BOM) roll-up.
-- Simulation cost type 1001 (element type 31), price scheme 801 (purchase rule 901, own-resource rule 902),
-- prices in 2 decimals, made in org 100. The configured product 231 "Custom pump" has two configurations:
-- 641 (tracking number 951) takes 2 x standard housing 232 (purchased, 15.00), 642 (tracking number 952)
-- 2 x steel housing 233 (purchased, 22.00); both take 1 x motor kit 234, a virtual material (10020) made
-- of 3 x copper coil 235 (purchased, 4.00). Route 511 (pdm_route) of the product: operation 0010 on
-- resource 401 for 30 minutes at 60.00 an hour. The configured BOMs themselves come with the call.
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
(231, 'P-231', 'Custom pump', 231, 1, '1', '0'),
(232, 'P-232', 'Standard housing', 232, 1, '0', '0'),
(233, 'P-233', 'Steel housing', 233, 1, '0', '0'),
(234, 'P-234', 'Motor kit', 234, 1, '0', '0'),
(235, 'P-235', 'Copper coil', 235, 1, '0', '0');
INSERT INTO t_bd_materialmftinfo (fid, fcreateorgid, fmasterid, fmaterialattr, fstatus, fenable) VALUES
(8231, 100, 231, '10030', 'C', '1'), (8232, 100, 232, '10040', 'C', '1'), (8233, 100, 233, '10040', 'C', '1'),
(8234, 100, 234, '10020', 'C', '1'), (8235, 100, 235, '10040', 'C', '1');
INSERT INTO t_bd_configuredcode (fid, fnumber, fmaterialid, fcreateorgid) VALUES (641, 'CFG-641', 231, 100), (642, 'CFG-642', 231, 100);
INSERT INTO t_bd_tracknumber (fid, fnumber) VALUES (951, 'TN-0951'), (952, 'TN-0952');
INSERT INTO t_cad_keycol (fid, fkeycol, fmaterialid, fconfiguredcodeid) VALUES
(9231, '231_0_0_0_0_641', 231, 641), (9232, '231_0_0_0_0_642', 231, 642),
(9233, '232', 232, 0), (9234, '233', 233, 0), (9236, '235', 235, 0);
-- elements: 11 material (sub-element 21 raw material, the default), 13 labour (sub-element 23)
INSERT INTO t_cad_element (fid, fnumber, fname, ftype, fstatus) VALUES (11, 'E-MAT', 'Material', '1', 'C'), (13, 'E-LAB', 'Labour', '2', 'C');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype, fenable, fdefaultvalue) VALUES
(21, 'S-RAW', 'Raw material', '001', '1', '1'),
(23, 'S-LAB', 'Direct labour', '004', '1', '0');
INSERT INTO t_cad_elementdetail (fid, felementtypeid, felementid, fsubelementid) VALUES (3101, 31, 11, 21), (3102, 31, 13, 23);
-- route 511 of the product (a pdm_route, as configured BOMs name it)
INSERT INTO t_mpdm_resources (fid, fnumber, fname, fstatus, fenable) VALUES (401, 'R-401', 'Assembly line', 'C', '1');
INSERT INTO t_mpdm_activity (fid, fnumber, fname, fprocessstage, funitid) VALUES (451, 'A-RUN', 'Run time', 'C', 9);
INSERT INTO t_pdm_route (fid, fnumber, fname, fcreateorgid, fismainprocess, fmaterialid, fprocesstype) VALUES (511, 'RT-231', 'Custom pump route', 100, '1', 231, 'A');
INSERT INTO t_pdm_routeentry (fid, fentryid, fseq, fprocessseq, fprocessseqtype) VALUES (511, 5111, 1, '0', 'A');
INSERT INTO t_pdm_routeprocessentry (fid, fentryid, fseq, fparent, foperationno, foperationdesc, fmachiningtype, fproductionorgid,
    fbasebatchqty, fentryvaliddate, fentryinvaliddate) VALUES
(511, 5112, 1, '0', '0010', 'Assemble', '1001', 100, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_pdm_routeactentry (fentryid, fdetailid, fseq, factivityid, factresourceid, fbaseqty) VALUES (5112, 51121, 1, 451, 401, 30);
-- price scheme and prices
INSERT INTO t_cad_calcruleplan (fid, fnumber, fname) VALUES (801, 'RULE-STD', 'Standard prices');
INSERT INTO t_cad_calcrulepurentry (fid, fentryid, fseq, fpurlevel, fpurrule) VALUES (801, 8011, 1, 1, 901);
INSERT INTO t_cad_calcruleselfresentry (fid, fentryid, fseq, fsereslevel, fseresrule) VALUES (801, 8012, 1, 1, 902);
INSERT INTO t_cad_purprices (fid, fbillno, fbillstatus, fcosttypeid, fcurrencyid, fmaterialid, fpricerule, famount, fkeycol, fkeycolid,
    feffectdate, fexpdate) VALUES
(5132, 'PP-232', 'C', 1001, 1, 232, 901, 15, '232', 9233, '2024-01-01 00:00:00', '2999-12-31 00:00:00'),
(5133, 'PP-233', 'C', 1001, 1, 233, 901, 22, '233', 9234, '2024-01-01 00:00:00', '2999-12-31 00:00:00'),
(5135, 'PP-235', 'C', 1001, 1, 235, 901, 4, '235', 9236, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_cad_purpricesentry (fid, fentryid, fseq, felementid, fsubelementid, fprice, frate) VALUES
(5132, 51321, 1, 11, 21, 15, 1), (5133, 51331, 1, 11, 21, 22, 1), (5135, 51351, 1, 11, 21, 4, 1);
INSERT INTO T_CAD_RESOURCERATE (fid, fbillno, fbillstatus, fcosttypeid, fresourceid, fpricerule, felementid, fsubelementid, fcalcbasis,
    famount, fqty, fresourceunitid, feffectdate, fexpdate) VALUES
(5201, 'RR-401', 'C', 1001, 401, 902, 13, 23, '001', 0, 60, 10, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
