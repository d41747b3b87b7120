-- Auxiliary-production cost centers 501 and 502, expense items 601 and 602: three mfg-fee bills and one
-- non-production allocation bill (9301) that allocated its fee to 502. Org 101, cost account 201, period 301.
INSERT INTO t_cad_mfgfeebill (fid, fbillno, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fexpenseitemid, fcurrencyid, ftotalamount, freferidentity) VALUES
(9201, 'MFB-9201', 101, 201, 101, 301, 501, 601, 401, 800.00, '0'),
(9202, 'MFB-9202', 101, 201, 101, 301, 501, 602, 401, 200.00, '0'),
(9203, 'MFB-9203', 101, 201, 101, 301, 502, 601, 401, 300.00, '0');
INSERT INTO t_cad_nonprodalloc (fid, fbillno, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fexpenseitemid, fcurrencyid, famount, fallocmold, fbillstatus, fallocstatus) VALUES
(9301, 'NPA-9301', 101, 201, 101, 301, 511, 602, 401, 150.00, 'A', 'A', '1');
