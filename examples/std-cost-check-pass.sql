-- Standard-cost validity check where every check passes: the data of std-cost-check.sql plus a
-- purchase price of copper coil 204 (bill 5102) and a rate of resource 402 (5202).
RUNSCRIPT FROM 'examples/std-cost-check.sql';
INSERT INTO t_cad_purprices (fid, fbillno, fbillstatus, fcosttypeid, fcurrencyid, fmaterialid, fpricerule, famount, fkeycol, fkeycolid,
    feffectdate, fexpdate) VALUES
(5102, 'PP-204', 'C', 1001, 1, 204, 901, 4.2, '204', 9204, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_cad_purpricesentry (fid, fentryid, fseq, felementid, fsubelementid, fprice, frate) VALUES (5102, 51021, 1, 11, 21, 4.2, 1);
INSERT INTO T_CAD_RESOURCERATE (fid, fbillno, fbillstatus, fcosttypeid, fresourceid, fpricerule, felementid, fsubelementid, fcalcbasis,
    famount, fqty, feffectdate, fexpdate) VALUES
(5202, 'RR-402', 'C', 1001, 402, 902, 13, 23, '1', 60, 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
