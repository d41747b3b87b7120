-- The application's preset data, as the host installs it with the application: the stand-in store
-- (stubs/kd/bos/db/Store.java) runs this file when it opens and on reset. The ids the code names keep
-- their values (the constant is given with each row); the other ids are this file's own.

-- Check items. Ids of calc/checker/CheckerConstant; an SCA_/ACA_ pair is one item per app, the other
-- items are shared. The 19000000000000001xx items are this file's own (no constant names them).
INSERT INTO t_cad_checkitem (fid, fnumber, fname) VALUES
(783168745253309440, 'CHK-BOM', 'BOM'),                                            -- BOMSETTING_ITME
(1900000000000000102, 'CHK-JUMP', 'BOM setting of jump levels'),
(1386837260686595072, 'CHK-PUR', 'Purchase price'),                               -- PURPRICESSETTING_ITME
(783172620731485184, 'CHK-OUT', 'Outsourcing price'),                              -- OUTSOURCEPRICESETTING_ITME
(783171495684879360, 'CHK-RES', 'Resource rate'),                                  -- RESOURCERATESETTING_ITME
(783173226237932544, 'CHK-OUTRES', 'Outsourced operation rate'),                   -- OUTPROCESSESPRICESETTING_ITME
(783180052627131392, 'CHK-BYMULT', 'By-product chosen by several materials'),      -- BYPRODUCTSREFMULTMAT_ITME
(1900000000000000108, 'CHK-BYPUR', 'By-product price list'),
(1386838698259124224, 'CHK-BYCOST', 'By-product standard cost'),                  -- SCA_BYPRODUCTSSTDCOSTINVALI_ITME
(1388565716503890944, 'CHK-BYCOST-A', 'By-product standard cost'),                -- ACA_BYPRODUCTSSTDCOSTINVALI_ITME
(1386833242635636736, 'CHK-UPD', 'Unapplied cost update bills'),                  -- SCA_COSTTYPEREFCOSTUPDATEBILL_ITME
(1388562810966903808, 'CHK-UPD-A', 'Unapplied cost update bills'),                -- ACA_COSTTYPEREFCOSTUPDATEBILL_ITME
(1528337412743451648, 'CHK-REC', 'Stored calculation records'),                   -- SCA_RECORDCASE_ITME
(1528343866510627840, 'CHK-REC-A', 'Stored calculation records'),                 -- ACA_RECORDCASE_ITME
(1900000000000000112, 'CHK-SELF', 'Self-made material expanded to detail'),
(1900000000000000113, 'CHK-OUTD', 'Outsourced material expanded to detail'),
(1900000000000000114, 'CHK-VIRT', 'Virtual material expanded to detail'),
-- named by CheckerConstant, implemented by no checker of the module (so in no check task below)
(1386835755074065408, 'CHK-CYCLE', 'Direct ranking code cycles without overlap'), -- SCA_DIRECTRANKCODECYCLE_ITME
(1388563455975361536, 'CHK-CYCLE-A', 'Direct ranking code cycles without overlap'), -- ACA_DIRECTRANKCODECYCLE_ITME
(783178425883046912, 'CHK-BYDATE', 'By-product effective date'),                  -- BYPRODUCTSEFFECDATE_ITME
(783177375109286912, 'CHK-BYLEVEL', 'By-product on its main material''s level'),  -- BYPRODUCTSVALIDATOR_ITME
(783166263659793408, 'CHK-CTMAT', 'Materials of the costing cost type'),           -- COSTTYPEEFFECTIVEMAT_ITME
(783169800607249408, 'CHK-ROUTE', 'Valid route'),                                  -- ROUTERSETTING_ITME
(783174458147015680, 'CHK-HOURS', 'Standard work hours');                          -- STDWORKHOURSETTING_ITME

-- Check tasks (common/check/CalcCheckHelper): per calculation type (cad_stdcalcnew: standard cost,
-- cad_stdcalcnew_sale: tracking number) and app (sca, aca) the items in order, their level ("2" error,
-- "1" reminder) and the checker class of calc/checker that implements the item for that type.
INSERT INTO t_cad_checktask (fid, fcaltype, fappnum) VALUES
(1900000000000000011, 'cad_stdcalcnew', 'sca'), (1900000000000000012, 'cad_stdcalcnew_sale', 'sca'),
(1900000000000000021, 'cad_stdcalcnew', 'aca'), (1900000000000000022, 'cad_stdcalcnew_sale', 'aca');
INSERT INTO t_cad_checktaskentry (fid, fentryid, fseq, fcheckitemid, flevel, fcheckclass) VALUES
(1900000000000000011, 1900000000000001101, 1, 783168745253309440, '2', 'kd.macc.cad.algox.calc.checker.BomChecker'),
(1900000000000000011, 1900000000000001102, 2, 1900000000000000102, '2', 'kd.macc.cad.algox.calc.checker.BomSettingForJumpLevelChecker'),
(1900000000000000011, 1900000000000001103, 3, 1386837260686595072, '2', 'kd.macc.cad.algox.calc.checker.PurPricesSettingChecker'),
(1900000000000000011, 1900000000000001104, 4, 783172620731485184, '2', 'kd.macc.cad.algox.calc.checker.OutSourcePriceSettingChecker'),
(1900000000000000011, 1900000000000001105, 5, 783171495684879360, '2', 'kd.macc.cad.algox.calc.checker.ResourceRateSettingChecker'),
(1900000000000000011, 1900000000000001106, 6, 783173226237932544, '2', 'kd.macc.cad.algox.calc.checker.ResourceOutSettingChecker'),
(1900000000000000011, 1900000000000001107, 7, 783180052627131392, '2', 'kd.macc.cad.algox.calc.checker.ByProductsRefMultMatChecker'),
(1900000000000000011, 1900000000000001108, 8, 1900000000000000108, '2', 'kd.macc.cad.algox.calc.checker.ByProductUnPurPricesChecker'),
(1900000000000000011, 1900000000000001109, 9, 1386838698259124224, '2', 'kd.macc.cad.algox.calc.checker.ByProductsStdCostChecker'),
(1900000000000000011, 1900000000000001110, 10, 1386833242635636736, '2', 'kd.macc.cad.algox.calc.checker.CostTypeRefCostUpdateBillChecker'),
(1900000000000000011, 1900000000000001111, 11, 1528337412743451648, '2', 'kd.macc.cad.algox.calc.checker.StdCalcRecordCaseChecker'),
(1900000000000000012, 1900000000000001201, 1, 783168745253309440, '2', 'kd.macc.cad.algox.calc.checker.BomChecker'),
(1900000000000000012, 1900000000000001202, 2, 1386837260686595072, '2', 'kd.macc.cad.algox.calc.checker.PurPriceMaterialNoSetPrice'),
(1900000000000000012, 1900000000000001203, 3, 783172620731485184, '2', 'kd.macc.cad.algox.calc.checker.OutSourceMaterialNoSetPrice'),
(1900000000000000012, 1900000000000001204, 4, 783171495684879360, '2', 'kd.macc.cad.algox.calc.checker.ResourceRateSettingChecker'),
(1900000000000000012, 1900000000000001205, 5, 783173226237932544, '2', 'kd.macc.cad.algox.calc.checker.ResourceOutSettingChecker'),
(1900000000000000012, 1900000000000001206, 6, 1900000000000000112, '2', 'kd.macc.cad.algox.calc.checker.SelfContMaterialToDetailChecker'),
(1900000000000000012, 1900000000000001207, 7, 1900000000000000113, '2', 'kd.macc.cad.algox.calc.checker.OutSourceMaterialToDetailChecker'),
(1900000000000000012, 1900000000000001208, 8, 1900000000000000114, '2', 'kd.macc.cad.algox.calc.checker.VirtualMaterialToDetailChecker'),
(1900000000000000021, 1900000000000002101, 1, 783168745253309440, '2', 'kd.macc.cad.algox.calc.checker.BomChecker'),
(1900000000000000021, 1900000000000002102, 2, 1900000000000000102, '2', 'kd.macc.cad.algox.calc.checker.BomSettingForJumpLevelChecker'),
(1900000000000000021, 1900000000000002103, 3, 1386837260686595072, '2', 'kd.macc.cad.algox.calc.checker.PurPricesSettingChecker'),
(1900000000000000021, 1900000000000002104, 4, 783172620731485184, '2', 'kd.macc.cad.algox.calc.checker.OutSourcePriceSettingChecker'),
(1900000000000000021, 1900000000000002105, 5, 783171495684879360, '2', 'kd.macc.cad.algox.calc.checker.ResourceRateSettingChecker'),
(1900000000000000021, 1900000000000002106, 6, 783173226237932544, '2', 'kd.macc.cad.algox.calc.checker.ResourceOutSettingChecker'),
(1900000000000000021, 1900000000000002107, 7, 783180052627131392, '2', 'kd.macc.cad.algox.calc.checker.ByProductsRefMultMatChecker'),
(1900000000000000021, 1900000000000002108, 8, 1900000000000000108, '2', 'kd.macc.cad.algox.calc.checker.ByProductUnPurPricesChecker'),
(1900000000000000021, 1900000000000002109, 9, 1388565716503890944, '2', 'kd.macc.cad.algox.calc.checker.ByProductsStdCostChecker'),
(1900000000000000021, 1900000000000002110, 10, 1388562810966903808, '2', 'kd.macc.cad.algox.calc.checker.CostTypeRefCostUpdateBillChecker'),
(1900000000000000021, 1900000000000002111, 11, 1528343866510627840, '2', 'kd.macc.cad.algox.calc.checker.StdCalcRecordCaseChecker'),
(1900000000000000022, 1900000000000002201, 1, 783168745253309440, '2', 'kd.macc.cad.algox.calc.checker.BomChecker'),
(1900000000000000022, 1900000000000002202, 2, 1386837260686595072, '2', 'kd.macc.cad.algox.calc.checker.PurPriceMaterialNoSetPrice'),
(1900000000000000022, 1900000000000002203, 3, 783172620731485184, '2', 'kd.macc.cad.algox.calc.checker.OutSourceMaterialNoSetPrice'),
(1900000000000000022, 1900000000000002204, 4, 783171495684879360, '2', 'kd.macc.cad.algox.calc.checker.ResourceRateSettingChecker'),
(1900000000000000022, 1900000000000002205, 5, 783173226237932544, '2', 'kd.macc.cad.algox.calc.checker.ResourceOutSettingChecker'),
(1900000000000000022, 1900000000000002206, 6, 1900000000000000112, '2', 'kd.macc.cad.algox.calc.checker.SelfContMaterialToDetailChecker'),
(1900000000000000022, 1900000000000002207, 7, 1900000000000000113, '2', 'kd.macc.cad.algox.calc.checker.OutSourceMaterialToDetailChecker'),
(1900000000000000022, 1900000000000002208, 8, 1900000000000000114, '2', 'kd.macc.cad.algox.calc.checker.VirtualMaterialToDetailChecker');

-- Price rules (common/constants/PriceRuleConstants). A price scheme (cad_calcruleplan) lists rules by
-- level; the roll-up (calc/helper/StdCalculateHelper) takes the four *_STDCOST_ID rules as "the standard
-- cost of the costing cost type" and reads no field of them. Resource-rate pricing
-- (price/ResourceRateAutoService) reads the period range of the other two: year code 1 = this year,
-- month code 13 = the period before the cost account's current one, 14 = the current period.
INSERT INTO t_cad_calcrule (fid) VALUES
(1386800000000000001), -- OUTPRI_STDCOST_ID: outsourcing price = standard cost of the costing cost type
(1386800000000000002), -- PUR_STDCOST_ID: purchase price = standard cost of the costing cost type
(1386800000000000003), -- SELFRES_STDCOST_ID: own resource rate = standard rate of the costing cost type
(1386800000000000004); -- OUTRES_STDCOST_ID: outsourced resource rate = standard rate of the costing cost type
INSERT INTO t_cad_calcrule (fid, fstartyears, fstartpricetime, fendyears, fendpricetime) VALUES
(1561474736930791424, '1', '13', '1', '14'), -- SELFRES_RATE_ID: actual rates of the allocated cost-center bills
(1938502639356500992, '1', '13', '1', '14'); -- SELFRES_PLANRESOURCERATE_ID: resource plan rates

-- Cost drivers (allocation standards) whose values the module computes itself: the ids of
-- algox/constants/CommonConstant and common/constants/CostDriverIdConstant, on which
-- mfgfee/helper/MfgfeeAllocHelper and utils/FormulaUtil switch. All approved (C) and enabled, neither
-- complex nor linked to resources. Quantities and hours are measured per cost object (COSTOBJECT);
-- the standard costs come per material (MATERIAL), as function/CostObjectCalculateFunction reads them.
INSERT INTO t_cad_costdriver (fid, fnumber, fname, fstatus, fenable, fappnum, fallocclass) VALUES
(844089614712364032, 'SCA-001', 'Finished receipts', 'C', '1', 'sca', 'COSTOBJECT'),                -- FINISH_INPUT_SCA
(844089614712364033, 'SCA-002', 'Outsourced finished receipts', 'C', '1', 'sca', 'COSTOBJECT'),     -- OUT_FINISH_INPUT_SCA
(1620330732428060672, 'SCA-003', 'Rework finished receipts', 'C', '1', 'sca', 'COSTOBJECT'),        -- ISREWORK_FINISH_VALUE_SCA
(844089929922698240, 'SCA-004', 'Planned output', 'C', '1', 'sca', 'COSTOBJECT'),                   -- PLAN_OUTPUT_SCA
(1919774047680688128, 'SCA-005', 'Kits issued', 'C', '1', 'sca', 'COSTOBJECT'),                     -- MFT_STOCK_SCA
(844090213742861312, 'SCA-006', 'Work in process', 'C', '1', 'sca', 'COSTOBJECT'),                  -- ON_PRODUCT_SCA
(1028144987130497024, 'SCA-007', 'Machine hours', 'C', '1', 'sca', 'COSTOBJECT'),                   -- MACHINE_HOUR_SCA
(1028146107680647168, 'SCA-008', 'Labour hours', 'C', '1', 'sca', 'COSTOBJECT'),                    -- HUMAN_HOUR_SCA
(1028146107680647169, 'SCA-009', 'Outsourced labour hours', 'C', '1', 'sca', 'COSTOBJECT'),         -- OUT_HUMAN_HOUR_SCA
(1028146107680647170, 'SCA-010', 'Actual hours', 'C', '1', 'sca', 'COSTOBJECT'),                    -- ACTUAL_HOUR_SCA
(1028146107680647171, 'SCA-011', 'Outsourced actual hours', 'C', '1', 'sca', 'COSTOBJECT'),         -- OUT_ACTUAL_HOUR_SCA
(1028146107680647172, 'SCA-012', 'Standard cost', 'C', '1', 'sca', 'MATERIAL'),                     -- STANDARD_COST_SCA
(844089614712364043, 'ACA-001', 'Finished receipts', 'C', '1', 'aca', 'COSTOBJECT'),                -- FINISH_INPUT_ACA
(844089614712364044, 'ACA-002', 'Outsourced finished receipts', 'C', '1', 'aca', 'COSTOBJECT'),     -- OUT_FINISH_INPUT_ACA
(844090490004888582, 'ACA-003', 'Rework finished receipts', 'C', '1', 'aca', 'COSTOBJECT'),         -- ISREWORK_FINISH_VALUE_ACA
(844089929922698251, 'ACA-004', 'Planned output', 'C', '1', 'aca', 'COSTOBJECT'),                   -- PLAN_OUTPUT_ACA
(1919779931978696704, 'ACA-005', 'Kits issued', 'C', '1', 'aca', 'COSTOBJECT'),                     -- MFT_STOCK_ACA
(844090213742861323, 'ACA-006', 'Work in process', 'C', '1', 'aca', 'COSTOBJECT'),                  -- ON_PRODUCT_ACA
(844090490004888577, 'ACA-007', 'Machine hours', 'C', '1', 'aca', 'COSTOBJECT'),                    -- MACHINE_HOUR_ACA
(844090490004888578, 'ACA-008', 'Labour hours', 'C', '1', 'aca', 'COSTOBJECT'),                     -- HUMAN_HOUR_ACA
(844090490004888579, 'ACA-009', 'Outsourced labour hours', 'C', '1', 'aca', 'COSTOBJECT'),          -- OUT_HUMAN_HOUR_ACA
(844090490004888580, 'ACA-010', 'Actual hours', 'C', '1', 'aca', 'COSTOBJECT'),                     -- ACTUAL_HOUR_ACA
(844090490004888581, 'ACA-011', 'Outsourced actual hours', 'C', '1', 'aca', 'COSTOBJECT'),          -- OUT_ACTUAL_HOUR_ACA
(844090490004888583, 'ACA-012', 'Auxiliary finished receipts', 'C', '1', 'aca', 'COSTOBJECT'),      -- ASSIST_FINISH_INPUT
(844090490004888584, 'ACA-013', 'Outsourced auxiliary finished receipts', 'C', '1', 'aca', 'COSTOBJECT'), -- OUT_ASSIST_FINISH_INPUT
(844090490004888585, 'ACA-014', 'Rework auxiliary finished receipts', 'C', '1', 'aca', 'COSTOBJECT'), -- RE_ASSIST_FINISH_INPUT
(844090490004888586, 'ACA-015', 'Closing work in process', 'C', '1', 'aca', 'COSTOBJECT'),          -- END_IN_PRODUCE
(844090490004888587, 'ACA-016', 'Equivalent units', 'C', '1', 'aca', 'COSTOBJECT'),                 -- EQUIVALENT
(844090490004888588, 'ACA-017', 'Standard cost', 'C', '1', 'aca', 'MATERIAL');                      -- STANDARD_COST_ACA
