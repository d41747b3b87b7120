-- Loaded after examples/mfg-fee-alloc-basic.sql: cost centre 512 gets a standard that sends 601 to 521 and 522 by the preset
-- driver 844090490004888583 (assist finish input: the second-unit quantity of the receipt entry each completion bill comes from).
INSERT INTO t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, fappnum, forgid, fmanuorgid, fcostcenterid, fissender, fisexpense, fisbeneficiary, fallocmold, fexecondition) VALUES
(7512, 'STD-512', 'C', 'sca', 101, 101, 512, '1', '1', '1', 'C', '');
INSERT INTO t_sca_mfgfeeallocstdentry (fid, fentryid, fseq, fexpenseitemid, fcostdriverid) VALUES (7512, 75121, 1, 601, 844090490004888583);
INSERT INTO t_sca_mfgfeeallocstdsubentry (fentryid, fdetailid, fseq, fbenefcostcenterid) VALUES (75121, 751211, 1, 521), (75121, 751212, 2, 522);
INSERT INTO t_cad_costobject (fid, forgid, fmanuorgid, fcostcenterid, fmaterialid, fproducttype, fisoutsource) VALUES
(8701, 101, 101, 521, 8711, 'C', '0'), (8702, 101, 101, 522, 8712, 'C', '0');
-- Completion bills of 521 (from a manufacturing receipt entry, 30) and 522 (from a production receipt entry, 70).
INSERT INTO t_cad_factnedoutputbill (fid, fbillno, fbillstatus, fappnum, fbookdate, forgid, fmanuorgid, fcostcenterid, fcompleteqty, fsourcebillentry) VALUES
(8601, 'FO-8601', 'C', 'sca', '2024-01-20 00:00:00', 101, 101, 521, 10, 86111),
(8602, 'FO-8602', 'C', 'sca', '2024-01-25 00:00:00', 101, 101, 522, 10, 86211);
INSERT INTO t_cad_factnedoutputentry (fid, fentryid, fseq, fcostobjectid) VALUES (8601, 86011, 1, 8701), (8602, 86021, 1, 8702);
INSERT INTO t_im_mdc_mftmanuinbill (fid) VALUES (8610);
INSERT INTO t_im_mdc_mftmanuinentry (fid, fentryid, fseq, fqtyunit2nd) VALUES (8610, 86111, 1, 30);
INSERT INTO t_im_productinbill (fid) VALUES (8620);
INSERT INTO t_im_productinentry (fid, fentryid, fseq, fqtyunit2nd) VALUES (8620, 86211, 1, 70);
