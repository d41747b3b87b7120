-- Mfg-fee bills of cost centers 501 and 502, expense items 601 and 602, and one non-production allocation bill
-- (9801); 9703/9704 belong to cost object 9901 (material 8801), 9705/9706 cancel out. Org 101, period 301.
INSERT INTO t_cad_mfgfeebill (fid, fbillno, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fexpenseitemid, fcurrencyid, ftotalamount, freferidentity) VALUES
(9701, 'MFB-9701', 101, 201, 101, 301, 501, 601, 401, 700.00, '0'),
(9702, 'MFB-9702', 101, 201, 101, 301, 501, 602, 401, 300.00, '0'),
(9703, 'MFB-9703', 101, 201, 101, 301, 502, 601, 401, 500.00, '0'),
(9704, 'MFB-9704', 101, 201, 101, 301, 502, 602, 401, 250.00, '0'),
(9705, 'MFB-9705', 101, 201, 101, 301, 502, 601, 401, 80.00, '0'),
(9706, 'MFB-9706', 101, 201, 101, 301, 502, 601, 401, -80.00, '0');
INSERT INTO t_cad_nonprodalloc (fid, fbillno, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fexpenseitemid, fcurrencyid, famount, fallocmold, fbillstatus, fallocstatus) VALUES
(9801, 'NPA-9801', 101, 201, 101, 301, 511, 601, 401, 100.00, 'A', 'A', '1');
