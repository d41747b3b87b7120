-- Loaded after examples/mfg-fee-alloc-inner.sql: the same data under app aca, and 551's standard also lists the preset driver
-- 844090490004888583 (assist finish input: the second-unit quantity of the receipt entry each completion bill of 551 comes
-- from); bill 9504 (600.00) uses it.
UPDATE t_cad_costdriver SET fappnum = 'aca';
UPDATE t_sca_overheadallotcost SET fappnum = 'aca';
UPDATE t_sca_diycostdriver SET fappnum = 'aca';
UPDATE t_cad_mfgfeeallocco SET fappnum = 'aca';
INSERT INTO t_sca_overheadallotcostentry (fid, fentryid, fseq, fcostdriverid) VALUES (7551, 75513, 3, 844090490004888583);
INSERT INTO t_cad_factnedoutputbill (fid, fbillno, fbillstatus, fappnum, fbookdate, forgid, fmanuorgid, fcostcenterid, fcompleteqty, fsourcebillentry) VALUES
(8601, 'FO-8601', 'C', 'aca', '2024-01-10 00:00:00', 101, 101, 551, 1, 86111),
(8602, 'FO-8602', 'C', 'aca', '2024-01-12 00:00:00', 101, 101, 551, 1, 86211),
(8603, 'FO-8603', 'C', 'aca', '2024-01-20 00:00:00', 101, 101, 551, 1, 86112),
(8604, 'FO-8604', 'C', 'aca', '2024-01-25 00:00:00', 101, 101, 551, 1, 86113);
INSERT INTO t_cad_factnedoutputentry (fid, fentryid, fseq, fcostobjectid) VALUES (8601, 86011, 1, 8801), (8602, 86021, 1, 8802),
(8603, 86031, 1, 8803), (8604, 86041, 1, 8804);
INSERT INTO t_im_mdc_mftmanuinbill (fid) VALUES (8610);
INSERT INTO t_im_mdc_mftmanuinentry (fid, fentryid, fseq, fqtyunit2nd) VALUES (8610, 86111, 1, 12), (8610, 86112, 2, 30), (8610, 86113, 3, 40);
INSERT INTO t_im_productinbill (fid) VALUES (8620);
INSERT INTO t_im_productinentry (fid, fentryid, fseq, fqtyunit2nd) VALUES (8620, 86211, 1, 18);
INSERT INTO t_cad_mfgfeeallocco (fid, fbillno, fbillstatus, forgid, fcostaccountid, fmanuorgid, fperiodid, fcurrencyid, fbenefcostcenterid, fproductgroupid, fcostdriverid, famount, fallocstatus, fappnum) VALUES
(9504, 'MCO-9504', 'C', 101, 201, 101, 301, 401, 551, 0, 844090490004888583, 600.00, '0', 'aca');
