-- Loaded after examples/std-cost-check-pass.sql: the pump 201 (BOM 601) yields the by-product 205 (qty 1, no BOM of its
-- own), so the by-product standard-cost check rolls the pump up. Route 501's activity 451 is timed in batches (unit 12,
-- not a time unit; 1 batch = 60 minutes by bd_measureunitconv): 0.5 and 0.25 batches are 30 and 15 minutes, at 60.00 an
-- hour 45.00 of labour, shared half each by the pump and the by-product: 22.50.
INSERT INTO t_bd_measureunits (fid, fnumber, fname) VALUES (9, 'MIN', 'Minute'), (10, 'H', 'Hour'), (12, 'BAT', 'Batch');
INSERT INTO t_bd_measureunitconv (fid, fsrcmuid, fdesmuid, fnumerator, fdenominator) VALUES (1, 12, 9, 60, 1);
INSERT INTO t_bd_material (fid, fnumber, fname, fmasterid, fbaseunitid, fenableproduct, fenableoutsource) VALUES (205, 'P-205', 'Scrap', 205, 1, '1', '0');
INSERT INTO t_cad_keycol (fid, fkeycol, fmaterialid) VALUES (9205, '205', 205);
UPDATE t_cad_costbom SET fiscoproduct = '1' WHERE fid = 601;
INSERT INTO t_cad_costbomcopentry (fid, fentryid, fseq, fcopentrymaterialid, fcopentrykeycol, fcopentrytype, fcopentryqty,
    fcopentryvaliddate, fcopentryinvaliddate) VALUES
(601, 6019, 1, 205, '205', '1', 1, '2024-01-01 00:00:00', '2999-12-31 00:00:00');
INSERT INTO t_mpdm_activity (fid, fnumber, fname, fprocessstage, funitid) VALUES (451, 'A-RUN', 'Run time', 'C', 12);
UPDATE t_cad_routeractentry SET factivityid = 451, fprocessstage = 'C';
UPDATE t_cad_resourcerate SET fcalcbasis = '001', famount = 0, fqty = 60, fresourceunitid = 10;
