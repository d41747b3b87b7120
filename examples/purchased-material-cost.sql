-- Purchased-material standard cost from price bills.
-- Cost type 1001, currency 1 (prices rounded to 2 places), elements 11 material / 12 freight with
-- sub-elements 21 / 22. Two purchase price bills (5001 for material 101, 5002 for material 102) and
-- one batch price change (6001, new prices of material 101), each with one price per element.
INSERT INTO t_cad_costtype (fid, fnumber, fname, fmasterid, fcurrencyid, fenable, fstatus) VALUES
(1001, 'CT-SIM', 'Simulation 2024', 1001, 1, '1', 'C');
INSERT INTO t_bd_currency (fid, fnumber, fname, fpriceprecision, famtprecision) VALUES (1, 'CNY', 'Yuan', 2, 2);
INSERT INTO t_bd_material (fid, fnumber, fname, fmasterid) VALUES
(101, 'M-101', 'Steel plate', 101),
(102, 'M-102', 'Copper wire', 102);
INSERT INTO t_cad_element (fid, fnumber, fname, ftype, fstatus) VALUES (11, 'E-MAT', 'Material', '1', 'C'), (12, 'E-FRT', 'Freight', '1', 'C');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype) VALUES (21, 'S-RAW', 'Raw material', '1'), (22, 'S-FRT', 'Freight in', '1');
INSERT INTO t_cad_keycol (fid, fkeycol, fmaterialid) VALUES (9101, '101', 101), (9102, '102', 102);
INSERT INTO t_cad_purprices (fid, fbillno, fbillstatus, fcosttypeid, fcurrencyid, fdatasrc, fmaterialid, fpricerule,
    famount, fkeycol, fkeycolid, feffectdate, fexpdate) VALUES
(5001, 'PP-5001', 'C', 1001, 1, '1', 101, 0, 12.625, '101', 9101, '2024-01-01 00:00:00', '2999-12-31 00:00:00'),
(5002, 'PP-5002', 'C', 1001, 1, '1', 102, 0, 6.0139, '102', 9102, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_cad_purpricesentry (fid, fentryid, fseq, felementid, fsubelementid, fprice, frate) VALUES
(5001, 50011, 1, 11, 21, 10.125, 1),
(5001, 50012, 2, 12, 22, 2.5, 1),
(5002, 50021, 1, 11, 21, 5.6789, 1),
(5002, 50022, 2, 12, 22, 0.335, 1);
INSERT INTO t_cad_batmodifyprice (fid, fcosttypeid, fcurrencyid, fdatasrc, fmaterialid, fpricerule, famount, fkeycol, fkeycolid) VALUES
(6001, 1001, 1, '2', 101, 0, 14, '101', 9101);
INSERT INTO t_cad_batmodifypriceentry (fid, fentryid, fseq, felementid, fsubelementid, fprice) VALUES
(6001, 60011, 1, 11, 21, 11.004),
(6001, 60012, 2, 12, 22, 2.996);
