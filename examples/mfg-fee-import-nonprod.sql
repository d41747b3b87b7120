-- Mfg-fee bills of two non-production cost centers (501, 502) and two expense items (601, 602), two bills each;
-- the two bills of 502/602 cancel out. Org 101, cost account 201, period 301, currency 401.
INSERT INTO t_cad_mfgfeebill (fid, fbillno, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fexpenseitemid, fcurrencyid, ftotalamount, freferidentity) VALUES
(9101, 'MFB-9101', 101, 201, 101, 301, 501, 601, 401, 1000.00, '0'),
(9102, 'MFB-9102', 101, 201, 101, 301, 501, 601, 401, 500.00, '0'),
(9103, 'MFB-9103', 101, 201, 101, 301, 501, 602, 401, 300.00, '0'),
(9104, 'MFB-9104', 101, 201, 101, 301, 501, 602, 401, 120.50, '0'),
(9105, 'MFB-9105', 101, 201, 101, 301, 502, 602, 401, 200.00, '0'),
(9106, 'MFB-9106', 101, 201, 101, 301, 502, 602, 401, -200.00, '0');
-- "1" (also the default when the row is missing) merges rows of equal dimensions; "0" makes one bill per source bill.
INSERT INTO t_cad_bgparam (fid, fkey, fvalue) VALUES (1, 'mergeNonProdImport', '1');
