-- Loaded after examples/std-cost-rollup.sql: a BOM rule (811) that takes the manufacturing BOMs with jump levels, and a
-- common route. Pump BOM 621 (yield 0.8): 2 x housing 203, 1 x kit 205 (virtual, jump level; kit BOM 625: 4 x bolt 206
-- at 0.50), 1 x motor 202 (BOM 622: 3 x coil 204, 5 % scrap). The motor loses its own route setting and takes the
-- common route 503: 6 minutes on resource 402 (60.00 an hour).
INSERT INTO t_bd_material (fid, fnumber, fname, fmasterid, fbaseunitid, fenableproduct, fenableoutsource) VALUES
(205, 'P-205', 'Bolt kit', 205, 1, '1', '0'), (206, 'P-206', 'Bolt', 206, 1, '0', '0');
INSERT INTO t_cad_keycol (fid, fkeycol, fmaterialid) VALUES (9205, '205', 205), (9206, '206', 206);
INSERT INTO t_bd_materialmftinfo (fid, fcreateorgid, fmasterid, fmaterialattr, fstatus, fenable) VALUES
(1201, 100, 201, '10030', 'C', '1'), (1202, 100, 202, '10030', 'C', '1'), (1205, 100, 205, '10020', 'C', '1');
INSERT INTO t_cad_bomrulesetting (fid, fsrcbom, fisjumplevel, fconsideryieldrate, fconsidersubmaterialloss, fconsidervalidperiod,
    fispurprices, flossrateformula) VALUES (811, 'pdm_mftbom', '1', '1', '1', '1', '0', '1');
INSERT INTO t_pdm_mftbom (fid, fnumber, fstatus, fenable, fcreateorgid, fmaterialid, fyieldrate, fiscoproduct) VALUES
(621, 'MBOM-201', 'C', '1', 100, 201, 0.8, '0'), (622, 'MBOM-202', 'C', '1', 100, 202, 1, '0'), (625, 'MBOM-205', 'C', '1', 100, 205, 1, '0');
INSERT INTO t_pdm_mftbomentry (fid, fentryid, fseq, fentrymaterialid, fentryunitid, fentryqtytype, fentryqtynumerator,
    fentryqtydenominator, fentryscraprate, fentryvaliddate, fentryinvaliddate, fentryownertype, fentryisjumplevel) VALUES
(621, 6211, 1, 203, 1, 'A', 2, 1, 0, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org', '0'),
(621, 6212, 2, 205, 1, 'A', 1, 1, 0, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org', '1'),
(621, 6213, 3, 202, 1, 'A', 1, 1, 0, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org', '0'),
(622, 6221, 1, 204, 1, 'A', 3, 1, 0.05, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org', '0'),
(625, 6251, 1, 206, 1, 'A', 4, 1, 0, '2024-01-01 00:00:00', '2999-12-31 00:00:00', 'bos_org', '0');
INSERT INTO t_cad_purprices (fid, fbillno, fbillstatus, fcosttypeid, fcurrencyid, fmaterialid, fpricerule, famount, fkeycol, fkeycolid,
    feffectdate, fexpdate) VALUES (5106, 'PP-206', 'C', 1001, 1, 206, 901, 0.5, '206', 9206, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_cad_purpricesentry (fid, fentryid, fseq, felementid, fsubelementid, fprice, frate) VALUES (5106, 51061, 1, 11, 21, 0.5, 1);
DELETE FROM t_cad_routersetmatentry WHERE fid = 702;
DELETE FROM t_cad_routersetting WHERE fid = 702;
INSERT INTO t_cad_routersetting (fid, fcosttypeid, fstatus, fenable, frouterid, froutertype) VALUES (703, 1001, 'C', '1', 503, 'C');
INSERT INTO t_cad_router (fid, fnumber, fname, fstatus, fenable, fcreateorgid, fmanuorgid, fismainprocess, fprocesstype) VALUES
(503, 'RT-COM', 'Common route', 'C', '1', 100, 100, '1', 'C');
INSERT INTO t_cad_routerentry (fid, fentryid, fseq, fprocessseq, fprocessseqtype) VALUES (503, 5031, 1, '0', 'A');
INSERT INTO t_cad_routerprocessentry (fid, fentryid, fseq, fparent, foperationno, foperationdesc, fmachiningtype, fproductionorgid,
    fbasebatchqty, fentryvaliddate, fentryinvaliddate) VALUES (503, 5032, 1, '0', '0010', 'Finish', '1001', 100, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_cad_routeractentry (fentryid, fdetailid, fseq, factivityid, factresourceid, fbaseqty, fprocessstage) VALUES (5032, 50321, 1, 451, 402, 6, 'C');
