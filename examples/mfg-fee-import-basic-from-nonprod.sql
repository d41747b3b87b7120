-- Basic-production cost centers 501 and 502 receive pool fees from mfg-fee bills (9401-9403) and fees
-- allocated by non-production bills (9501-9503); the two rows of 502/601 cancel out. Org 101, period 301.
INSERT INTO t_cad_mfgfeebill (fid, fbillno, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fexpenseitemid, fcurrencyid, ftotalamount, freferidentity) VALUES
(9401, 'MFB-9401', 101, 201, 101, 301, 501, 601, 401, 600.00, '0'),
(9402, 'MFB-9402', 101, 201, 101, 301, 502, 602, 401, 250.00, '0'),
(9403, 'MFB-9403', 101, 201, 101, 301, 502, 601, 401, 90.00, '0');
INSERT INTO t_cad_nonprodalloc (fid, fbillno, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fexpenseitemid, fcurrencyid, famount, fallocmold, fbillstatus, fallocstatus) VALUES
(9501, 'NPA-9501', 101, 201, 101, 301, 511, 601, 401, 400.00, 'A', 'A', '1'),
(9502, 'NPA-9502', 101, 201, 101, 301, 511, 602, 401, 130.25, 'A', 'A', '1'),
(9503, 'NPA-9503', 101, 201, 101, 301, 512, 601, 401, -90.00, 'A', 'A', '1');
