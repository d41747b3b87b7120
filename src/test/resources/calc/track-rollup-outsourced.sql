-- Loaded after examples/track-rollup.sql: route 511 keeps the process stage on its activities and gets an outsourced
-- operation 0020 (machining type 1002, work station 7001) on resource 402, priced by the outsourced-resource rule 903
-- of price scheme 801 at 8.00 a unit: 72.00 + 8.00 = 80.00 for tracking number 951, 86.00 + 8.00 = 94.00 for 952.
UPDATE t_pdm_routeactentry SET fprocessstage = 'C' WHERE fdetailid = 51121;
INSERT INTO t_mpdm_resources (fid, fnumber, fname, fstatus, fenable) VALUES (402, 'R-402', 'Paint shop (outsourced)', 'C', '1');
INSERT INTO t_pdm_routeprocessentry (fid, fentryid, fseq, fparent, foperationno, foperationdesc, fmachiningtype, fworkstation, fproductionorgid,
    fbasebatchqty, fentryvaliddate, fentryinvaliddate) VALUES
(511, 5113, 2, '0', '0020', 'Paint (outsourced)', '1002', 7001, 100, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_pdm_routeactentry (fentryid, fdetailid, fseq, factivityid, factresourceid, fbaseqty, fprocessstage) VALUES (5113, 51131, 1, 451, 402, 1, 'C');
INSERT INTO t_cad_calcruleoutresentry (fid, fentryid, fseq, foutreslevel, foutresrule) VALUES (801, 8013, 1, 1, 903);
INSERT INTO T_CAD_RESOURCEOUT (fid, fbillstatus, fcosttypeid, fpricerule, fmanuorgid, frouteid, fprocessseq, foperationno, felementid,
    fsubelementid, fresourceid, fcalcbasis, famount, fqty, fresourceunitid, feffectdate, fexpdate) VALUES
(5301, 'C', 1001, 903, 100, 511, '0', '0020', 13, 23, 402, '002', 8, 1, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
