/*
 * Runs the standard-cost check task on examples/std-cost-check.sql, with each test changing that
 * data so that chosen check items fail, and compares what the task reports with the expected
 * lines. Each test passes check a callback that adds or alters rows through Store.runScript and
 * fills the task parameters p. The parameters used are the check items, material entries, the
 * calculate-current-level flag, record saving and the app number. findings() then yields one line
 * per finding: the check-item id, the level and the message. One test reads the result table
 * directly instead.
 */
package kd.macc.cad.algox.calc.checker;

import static kd.macc.cad.TestData.query;
import static kd.macc.cad.algox.calc.CalcCheckTaskTest.check;
import static kd.macc.cad.algox.calc.CalcCheckTaskTest.findings;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.db.Store;

/**
 * Each check item's rule through the check task, on the data of examples/std-cost-check.sql changed to make the
 * item fail. The checkers the preset data configures for the tracking-number calculation only are added here to
 * the preset standard-cost check task of sca (items 112-114, 202, 203), so that they run on the same data.
 */
public class CheckItemRulesTest {

    /**
     * Five extra entries of check task 1900000000000000011, all at level '2', with sequence 12 to
     * 16, each binding one check item id to a checker class. Tests prepend this script so that
     * those item ids can be selected in checkItemIdSet and produce findings.
     */
    private static final String MORE_CONFIG = "INSERT INTO t_cad_checktaskentry (fid, fentryid, fseq, fcheckitemid, flevel, fcheckclass) VALUES"
            + " (1900000000000000011, 1112, 12, 1900000000000000112, '2', 'kd.macc.cad.algox.calc.checker.SelfContMaterialToDetailChecker'),"
            + " (1900000000000000011, 1113, 13, 1900000000000000113, '2', 'kd.macc.cad.algox.calc.checker.OutSourceMaterialToDetailChecker'),"
            + " (1900000000000000011, 1114, 14, 1900000000000000114, '2', 'kd.macc.cad.algox.calc.checker.VirtualMaterialToDetailChecker'),"
            + " (1900000000000000011, 1115, 15, 1900000000000000202, '2', 'kd.macc.cad.algox.calc.checker.PurPriceMaterialNoSetPrice'),"
            + " (1900000000000000011, 1116, 16, 1900000000000000203, '2', 'kd.macc.cad.algox.calc.checker.OutSourceMaterialNoSetPrice');";

    /**
     * The two literal values spliced into every dated entry row below as its valid and invalid
     * column pair, so that the inserted rows carry a validity range.
     */
    private static final String VALID = "'2024-01-01 00:00:00', '2999-12-31 00:00:00'";

    /**
     * Builds the JSON array given as "checkItemIdSet", keeping the ids in the order passed; no
     * arguments give an empty array and so select no item.
     */
    private static JSONArray items(long... ids) {
        JSONArray array = new JSONArray();
        for (long id : ids) {
            array.add(id);
        }
        return array;
    }

    /**
     * Three extra scope materials without a BOM, each failing the BOM item and exactly one of the
     * detail-expansion items 112 to 114.
     */
    @Test
    void productsOfTheScopeWithoutBomAreReported() {
        // the wizard names a self-made valve, an outsourced bracket and a virtual kit besides the pump; none has a BOM
        check("std-cost-check.sql", p -> {
            // MORE_CONFIG must run in the same script so that items 112 to 114 and 203 exist when
            // checkItemIdSet names them; each new material is its own master.
            Store.runScript(MORE_CONFIG + "INSERT INTO t_bd_material (fid, fnumber, fname, fmasterid) VALUES"
                    + " (205, 'P-205', 'Valve', 205), (206, 'P-206', 'Bracket', 206), (207, 'P-207', 'Kit', 207);");
            // Only the letter field differs between the entries. The expected findings put P-206
            // (C) alone under the outsourced items 113 and 203, P-207 (D) alone under the virtual
            // item 114, and P-205 (A) under the self-made item 112.
            p.put("matEntryInfos", Arrays.asList("201@@@@@@A@ ", "205@@@@@@A@ ", "206@@@@@@C@ ", "207@@@@@@D@ "));
            // Six items: the BOM item, the outsourced price-list item, the three expansion items
            // and the outsourced-price item 203.
            p.put("checkItemIdSet", items(783168745253309440L, 783172620731485184L, 1900000000000000112L,
                    1900000000000000113L, 1900000000000000114L, 1900000000000000203L));
        });
        // The pump 201 is in scope but appears in no finding. The BOM item reports all three new
        // materials, while each other item reports only the one material of its kind.
        assertEquals(Arrays.asList(
                "783168745253309440 2 物料“编码：P-205；名称：Valve”，未获取到BOM。",
                "783168745253309440 2 物料“编码：P-206；名称：Bracket”，未获取到BOM。",
                "783168745253309440 2 物料“编码：P-207；名称：Kit”，未获取到BOM。",
                "783172620731485184 2 物料“编码：P-206；名称：Bracket”，未维护产品委外标准价目表。",
                "1900000000000000112 2 物料“编码：P-205；名称：Valve”，未展开到最明细。",
                "1900000000000000113 2 物料“编码：P-206；名称：Bracket”，未展开到最明细。",
                "1900000000000000114 2 物料“编码：P-207；名称：Kit”，未展开到最明细。",
                "1900000000000000203 2 物料“编码：P-206；名称：Bracket”，未维护产品委外标准价目表。"), findings());
    }

    /**
     * A BOM entry flagged as jump level whose material has no BOM setting of its own makes item
     * 102 fail.
     */
    @Test
    void jumpLevelMaterialWithoutSettingOfItsLevelIsReported() {
        // the motor becomes a virtual (jump-level) item of the pump's BOM; only the pump's level is calculated
        check("std-cost-check.sql", p -> {
            // Setting 3002 gets calculation property '10020' and entry 6012 of the pump's cost BOM
            // is flagged as jump level. Both steps are needed for the message to name BS-201 and
            // BOM-201 for P-202.
            Store.runScript("UPDATE T_CAD_BOMSETTING SET fmatcalcprop = '10020' WHERE fid = 3002;"
                    + "UPDATE t_cad_costbomentry SET fentryisjumplevel = '1' WHERE fentryid = 6012;");
            p.put("calcCurLevel", true);
            // Only item 102 runs, so this is the one finding.
            p.put("checkItemIdSet", items(1900000000000000102L));
        });
        assertEquals(Arrays.asList("1900000000000000102 2 物料“编码：P-202，名称：Motor”在成本BOM设置“编码：BS-201”"
                + "对应的成本BOM“编码：BOM-201”维护了跳层，未识别到成本BOM设置。"), findings());
    }

    /**
     * Two failures from the co-product entries: a by-product priced from a missing material price
     * list, and one co-product yielded by two materials.
     */
    @Test
    void byProductWithoutPriceAndByProductOfSeveralMaterialsAreReported() {
        // pump BOM: by-product 208 priced from the price list (10730); pump and motor BOMs both yield co-product 209
        check("std-cost-check.sql", p -> {
            // Materials 208 and 209 get calculation keys through t_cad_keycol. Every cost BOM is
            // marked as having co-products, and setting 3001 turns on purchase prices. BOM 601
            // then lists 208 (type '10730') and 209 (type '10720'), and BOM 602 lists 209 again.
            // This is why 209 is reported as set in both Pump and Motor.
            Store.runScript("INSERT INTO t_bd_material (fid, fnumber, fname, fmasterid) VALUES (208, 'P-208', 'Scrap copper', 208),"
                    + " (209, 'P-209', 'Copper dust', 209);"
                    + "INSERT INTO t_cad_keycol (fid, fkeycol, fmaterialid) VALUES (9208, '208', 208), (9209, '209', 209);"
                    + "UPDATE t_cad_costbom SET fiscoproduct = '1';"
                    + "UPDATE T_CAD_BOMSETTING SET fispurprices = '1' WHERE fid = 3001;"
                    + "INSERT INTO t_cad_costbomcopentry (fid, fentryid, fseq, fcopentrymaterialid, fcopentrykeycol, fcopentrytype,"
                    + " fcopentryqty, fcopentryvaliddate, fcopentryinvaliddate) VALUES"
                    + " (601, 6013, 1, 208, '208', '10730', 0.1, " + VALID + "), (601, 6014, 2, 209, '209', '10720', 0.05, " + VALID + "),"
                    + " (602, 6022, 1, 209, '209', '10720', 0.02, " + VALID + ");");
            // Item 783180052627131392 finds the shared co-product, and item 108 finds the unpriced
            // by-product.
            p.put("checkItemIdSet", items(783180052627131392L, 1900000000000000108L));
        });
        assertEquals(Arrays.asList(
                "783180052627131392 2 联产品“编码：P-209；名称：Copper dust”在物料“编码：P-201；名称：Pump”、“编码：P-202；名称：Motor”"
                        + "中被设置，且该联产品没有自己的成本，标准成本不唯一。",
                "1900000000000000108 2 物料“编码：P-208；名称：Scrap copper”对应副产品从物料标准价目表取数，但未找到对应的物料标准价目表。"),
                findings());
    }

    /**
     * Four items on one run: an unapplied cost-update bill, an outsourced operation without a
     * rate, too many stored records, and a purchased material without cost.
     */
    @Test
    void costUpdateBillOutsourcedOperationRecordsAndPriceAreReported() {
        check("std-cost-check.sql", p -> {
            // MORE_CONFIG is needed here for item 202, the purchased-price checker it configures.
            Store.runScript(MORE_CONFIG
                    // an unapplied (N) and an applied (Y) cost update bill of the pump
                    + "INSERT INTO t_cad_costupdatenew (fid, fbillno, fsrccosttypeid, fupdatestatus) VALUES (9501, 'CU-9501', 1001, 'N'),"
                    + " (9502, 'CU-9502', 1001, 'Y');"
                    + "INSERT INTO t_cad_costupdatenewentry (fid, fentryid, fseq, fmaterialid) VALUES (9501, 95011, 1, 201), (9502, 95021, 1, 201);"
                    // an outsourced operation (1002) on the pump's route, without an outsourced-resource price
                    + "INSERT INTO t_cad_routerprocessentry (fid, fentryid, fseq, fparent, foperationno, foperationdesc, fmachiningtype,"
                    + " fproductionorgid, fbasebatchqty, fentryvaliddate, fentryinvaliddate) VALUES (501, 5014, 3, '0', '0030', 'Plating',"
                    + " '1002', 100, 1, " + VALID + ");"
                    // two stored calculation records of the pump, the run saves a third
                    + "INSERT INTO t_cad_stdcalcrecord (fid, fnumber, fname, fcosttypeid, fmaterialid, fkeycol) VALUES"
                    + " (9601, '9601', 'R1', 1001, 201, '201'), (9602, '9602', 'R2', 1001, 201, '201');");
            // Together with recordName and recordCount, this makes the record item compare the two
            // stored records of the pump against the limit of 2; the message reports that 2 record
            // sets already exist.
            p.put("saveRecord", true);
            p.put("recordName", "R3");
            p.put("recordCount", 2);
            // 1900000000000000202 comes from MORE_CONFIG; the other three are preset items of the
            // task.
            p.put("checkItemIdSet", items(1386833242635636736L, 783173226237932544L, 1528337412743451648L, 1900000000000000202L));
        });
        // Only CU-9501 (status 'N') is reported, and CU-9502 (status 'Y') passes. The outsourced
        // rate failure names sequence "0" and operation "0030" of RT-201, the row added above. The
        // copper coil P-204 is reported by item 202 because it has no valid cost.
        assertEquals(Arrays.asList(
                "783173226237932544 2 物料“编码：P-201；名称：Pump”对应的工艺路线“编码：RT-201；名称：Pump route”、序列号“0”、工序号“0030”"
                        + "按取价规则未找到有效的外协资源标准费率价目表。",
                "1386833242635636736 2 成本更新申请单“CU-9501”未生效。",
                "1528337412743451648 2 物料“编码：P-201；名称：Pump”已存在2套档案，请删除后进行计算。",
                "1900000000000000202 2 物料“编码：P-204；名称：Copper coil”，未获取到有效成本。"), findings());
    }

    /**
     * Unlike the other tests, this one expects the item to pass, under app "aca".
     */
    @Test
    void purchasedMaterialPricedByItsCostInfoPassesInAca() {
        // the price scheme falls back to the costing cost type's standard cost; the copper coil has one there
        check("std-cost-check.sql", p -> {
            // A second purchase-price rule at level 2 is added to rule 801. Then a cost-info row
            // with status 'C' is added for material 204 in cost type 1002, valid over VALID.
            Store.runScript("INSERT INTO t_cad_calcrulepurentry (fid, fentryid, fseq, fpurlevel, fpurrule) VALUES (801, 8013, 2, 2, 1386800000000000002);"
                    + "INSERT INTO T_BD_MATCOSTINFO (fid, fcosttypeid, fmaterialid, fkeycol, fstatus, feffectdate, fexpdate) VALUES"
                    + " (9304, 1002, 204, '204', 'C', " + VALID + ");");
            // Switches the run to the aca app.
            p.put("appNum", "aca");
            p.put("checkItemIdSet", items(1386837260686595072L));
        });
        // Reads t_cad_calccheckresult directly: the single row holds the item id and result 0.
        assertEquals(Arrays.asList("1386837260686595072 0"), query("select fcheckitemid, fcheckresult from t_cad_calccheckresult"));
    }

    /**
     * The pump's finding on its own route RT-201 at operation 0020 comes from the base data and
     * stays. The motor's finding proves that it was routed through the common route.
     */
    @Test
    void commonRouteIsCheckedForTheMaterialsWithoutOwnRoute() {
        // the motor has no route of its own and takes the common route 503, whose operation runs on unrated resource 402
        check("std-cost-check.sql", p -> {
            // Router setting 703 links cost type 1001 to route 503 with type 'C'. The route gets
            // one sequence '0' and operation 0010, whose activity uses resource 402 with base
            // quantity 0.1.
            Store.runScript("INSERT INTO t_cad_routersetting (fid, fcosttypeid, fstatus, fenable, frouterid, froutertype) VALUES (703, 1001, 'C', '1', 503, 'C');"
                    + "INSERT INTO t_cad_router (fid, fnumber, fname, fstatus, fenable, fcreateorgid, fmanuorgid, fismainprocess, fprocesstype) VALUES"
                    + " (503, 'RT-COM', 'Common route', 'C', '1', 100, 100, '1', 'C');"
                    + "INSERT INTO t_cad_routerentry (fid, fentryid, fseq, fprocessseq, fprocessseqtype) VALUES (503, 5031, 1, '0', 'A');"
                    + "INSERT INTO t_cad_routerprocessentry (fid, fentryid, fseq, fparent, foperationno, foperationdesc, fmachiningtype,"
                    + " fproductionorgid, fbasebatchqty, fentryvaliddate, fentryinvaliddate) VALUES (503, 5032, 1, '0', '0010', 'Finish', '1001',"
                    + " 100, 1, " + VALID + ");"
                    + "INSERT INTO t_cad_routeractentry (fentryid, fdetailid, fseq, factresourceid, fbaseqty) VALUES (5032, 50321, 1, 402, 0.1);");
            // Only the rate item 783171495684879360 runs.
            p.put("checkItemIdSet", items(783171495684879360L));
        });
        // Each material is reported once. The pump is reported through its own route and never
        // through RT-COM.
        assertEquals(Arrays.asList(
                "783171495684879360 2 物料“编码：P-201；名称：Pump”对应的工艺路线“编码：RT-201；名称：Pump route”在工序号“0020”"
                        + "对应的工序活动中设置的自制资源“编码：R-402；名称：Test bench”没有设置标准工时费率。",
                "783171495684879360 2 物料“编码：P-202；名称：Motor”对应的工艺路线“编码：RT-COM；名称：Common route”在工序号“0010”"
                        + "对应的工序活动中设置的自制资源“编码：R-402；名称：Test bench”没有设置标准工时费率。"), findings());
    }

    /**
     * The material group route of setting 704 (type 'B') applies only to the member without a
     * route, so the pump is still reported on RT-201.
     */
    @Test
    void groupRouteIsCheckedForTheMaterialsWithoutOwnRoute() {
        // pump and motor belong to material group 1301, whose route 504 runs on unrated resource 402; the pump has its own route
        check("std-cost-check.sql", p -> {
            // Manufacturing info rows 1201 and 1202 put masters 201 and 202 under control group
            // 1301. Route 504 carries the same group 1301, and that shared group is how the motor
            // reaches RT-GRP.
            Store.runScript("INSERT INTO t_bd_materialmftinfo (fid, fcreateorgid, fmasterid, fmaterialattr, fstatus, fenable) VALUES"
                    + " (1201, 100, 201, '10030', 'C', '1'), (1202, 100, 202, '10030', 'C', '1');"
                    + "INSERT INTO t_bd_materialmftctrlentry (fid, fentryid, fseq, fmaterialcontrolid) VALUES (1201, 12011, 1, 1301), (1202, 12021, 1, 1301);"
                    + "INSERT INTO t_cad_routersetting (fid, fcosttypeid, fstatus, fenable, frouterid, froutertype) VALUES (704, 1001, 'C', '1', 504, 'B');"
                    + "INSERT INTO t_cad_router (fid, fnumber, fname, fstatus, fenable, fcreateorgid, fmanuorgid, fismainprocess, fprocesstype,"
                    + " fmaterialgroupid) VALUES (504, 'RT-GRP', 'Group route', 'C', '1', 100, 100, '1', 'B', 1301);"
                    + "INSERT INTO t_cad_routerentry (fid, fentryid, fseq, fprocessseq, fprocessseqtype) VALUES (504, 5041, 1, '0', 'A');"
                    + "INSERT INTO t_cad_routerprocessentry (fid, fentryid, fseq, fparent, foperationno, foperationdesc, fmachiningtype,"
                    + " fproductionorgid, fbasebatchqty, fentryvaliddate, fentryinvaliddate) VALUES (504, 5042, 1, '0', '0010', 'Finish', '1001',"
                    + " 100, 1, " + VALID + ");"
                    + "INSERT INTO t_cad_routeractentry (fentryid, fdetailid, fseq, factresourceid, fbaseqty) VALUES (5042, 50421, 1, 402, 0.1);");
            // The same single rate item as in the common-route test.
            p.put("checkItemIdSet", items(783171495684879360L));
        });
        // The same pump line as before. The motor's line now names RT-GRP at operation 0010.
        assertEquals(Arrays.asList(
                "783171495684879360 2 物料“编码：P-201；名称：Pump”对应的工艺路线“编码：RT-201；名称：Pump route”在工序号“0020”"
                        + "对应的工序活动中设置的自制资源“编码：R-402；名称：Test bench”没有设置标准工时费率。",
                "783171495684879360 2 物料“编码：P-202；名称：Motor”对应的工艺路线“编码：RT-GRP；名称：Group route”在工序号“0010”"
                        + "对应的工序活动中设置的自制资源“编码：R-402；名称：Test bench”没有设置标准工时费率。"), findings());
    }
}
