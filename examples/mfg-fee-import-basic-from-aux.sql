-- Two allocated auxiliary-production bills (aux cost centers 511, 512) whose results go to the basic-production
-- cost centers 501 and 502: comprehensive items 603 and 604, by-items 601 and 602. Org 101, period 301.
INSERT INTO t_cad_auxprodalloc (fid, fbillno, forgid, fcostaccountid, fmanuorgid, fperiodid, fcostcenterid, fcurrencyid, fallocmold, fallocmethod, fbillstatus, fallocstatus) VALUES
(9601, 'APA-9601', 101, 201, 101, 301, 511, 401, 'B', 'direct', 'A', '1'),
(9602, 'APA-9602', 101, 201, 101, 301, 512, 401, 'B', 'direct', 'A', '1');
