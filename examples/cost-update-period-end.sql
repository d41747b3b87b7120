-- Period-end calculation after a cost update (effect of a cost-update bill).
-- Bill 5001 updates products 201 "Pump" and 202 "Motor" (source cost type 1001) into costing cost
-- type 1002 of org 100, cost account 200, whose current period is 301 (June 2024, the bill's
-- period; the account updates by period). Org 100 has cost objects 701 (pump), 702 (motor), 703
-- (pump, lot L1: another calculation key) and 704 (housing 203, not updated).
-- Bill 5002 updates the pump into cost type 1003 of org 110, cost account 210, which updates by
-- period but has no open period yet.
INSERT INTO t_bos_org (fid, fnumber, fname, fiscompany, fmasterid) VALUES
(100, 'ORG-100', 'Pump plant', '1', 100), (110, 'ORG-110', 'Valve plant', '1', 110);
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan');
INSERT INTO t_cad_costtype (fid, fnumber, fname, fmasterid, fcreateorgid, fcurrencyid, ftype, fenable, fstatus) VALUES
(1001, 'CT-SIM', 'Simulation 2024', 1001, 100, 1, '1', '1', 'C'),
(1002, 'CT-STD', 'Costing 2024', 1002, 100, 1, '0', '1', 'C'),
(1003, 'CT-STD2', 'Costing 2024 valves', 1003, 110, 1, '0', '1', 'C');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable) VALUES
(200, 'CA-100', 'Main book 100', 100, '1', '1'), (210, 'CA-110', 'Main book 110', 110, '1', '1');
INSERT INTO t_cal_bd_costtypeorg (fid, fcosttypeid, fcalorgid, fstorageorgunitid, fbizstatus, feffectdate, finvaliddate, fcostaccountid) VALUES
(1, 1002, 100, 100, '1', '2024-01-01 00:00:00', '2999-12-31 00:00:00', 200),
(2, 1003, 110, 110, '1', '2024-01-01 00:00:00', '2999-12-31 00:00:00', 210);
INSERT INTO t_sca_startstdcost (fid, forgid) VALUES (1, 100), (2, 110);
INSERT INTO t_sca_startstdcostentry (fid, fentryid, fseq, fcostaccountid, fisinit) VALUES (1, 11, 1, 200, '1'), (2, 21, 1, 210, '1');
INSERT INTO t_bd_period (fid, fnumber, fname, fbegindate, fenddate) VALUES
(301, '2024-06', 'June 2024', '2024-06-01 00:00:00', '2024-06-30 00:00:00');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (1, 100), (2, 110);
INSERT INTO t_cal_sysctrlentry (fid, fentryid, fseq, fcostaccountid, fcurrentperiodid) VALUES (1, 11, 1, 200, 301), (2, 21, 1, 210, 0);
INSERT INTO t_bos_appparameter (fid, fappid, fviewtype, forgid, facctbook, fparamkey, fparamvalue) VALUES
(1, 'cad', '10', 100, 200, 'isupdatebyperiod', 'true'), (2, 'cad', '10', 110, 210, 'isupdatebyperiod', 'true');
INSERT INTO t_bd_material (fid, fnumber, fname, fmasterid) VALUES (201, 'P-201', 'Pump', 201), (202, 'P-202', 'Motor', 202), (203, 'P-203', 'Housing', 203);
INSERT INTO t_cad_keycol (fid, fkeycol, fmaterialid) VALUES (9201, '201', 201), (9202, '202', 202), (9203, '203', 203);
INSERT INTO t_cad_costobject (fid, forgid, fmanuorgid, fcostcenterid, fmaterialid, flot) VALUES
(701, 100, 100, 601, 201, ' '), (702, 100, 100, 602, 202, ' '), (703, 100, 100, 601, 201, 'L1'), (704, 100, 100, 601, 203, ' '),
(711, 110, 110, 611, 201, ' ');
INSERT INTO t_cad_costupdatenew (fid, fbillno, fsrccosttypeid, ftargetcosttypeid, fperiodid, fupdatestatus) VALUES
(5001, 'CU-0001', 1001, 1002, 301, 'N'), (5002, 'CU-0002', 1001, 1003, 301, 'N');
INSERT INTO t_cad_costupdatenewentry (fid, fentryid, fseq, fmaterialid) VALUES (5001, 50011, 1, 201), (5001, 50012, 2, 202), (5002, 50021, 1, 201);
