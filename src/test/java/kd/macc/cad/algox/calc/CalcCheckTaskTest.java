package kd.macc.cad.algox.calc;

import static kd.macc.cad.TestData.load;
import static kd.macc.cad.TestData.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * The check button of the standard-cost calculation wizard: {@code new CalcCheckTask(rc, pageId, param).run()}
 * on examples/std-cost-check.sql (pump 201 = 2 x housing 203 + motor 202, motor = 3 x copper coil 204;
 * route 501 of the pump on resources 401 and 402; copper coil unpriced, resource 402 unrated) and
 * examples/std-cost-check-pass.sql (the same with both prices). Task records 7001 (calculation), 7002 (check).
 */
public class CalcCheckTaskTest {

    /** The wizard's parameters: check only (type 2), specified scope (product 201), app sca, price scheme 801. */
    public static final String PARAM = "{\"costTypeId\":\"1001\",\"calcDate\":\"2024-06-30\",\"taskId\":7001,"
            + "\"checkTaskId\":7002,\"checkType\":2,\"scopetype\":1,\"matEntryInfos\":[\"201@@@@@@A@ \"],\"matGroupStd\":1,"
            + "\"checkItemIdSet\":[783168745253309440,1900000000000000102,1386837260686595072,783172620731485184,"
            + "783171495684879360,783173226237932544,783180052627131392,1900000000000000108,1386838698259124224,"
            + "1386833242635636736,1528337412743451648],\"appNum\":\"sca\",\"priceRuleScheme\":801}";

    /** Loads the example, runs the check task with the wizard's parameters as changed by the caller. */
    public static void check(String example, Consumer<JSONObject> change) {
        load("examples/" + example);
        JSONObject json = JSON.parseObject(PARAM);
        change.accept(json);
        StandCostCalcParam param = JSON.parseObject(json.toJSONString(), StandCostCalcParam.class);
        new CalcCheckTask(RequestContext.get(), "page1", param).run();
    }

    /** "item result detail" of each detail line of the items that did not pass. */
    public static List<String> findings() {
        return query("select r.fcheckitemid, r.fcheckresult, e.ferrordesc from t_cad_calccheckresult r"
                + " join t_cad_calccheckresultentry e on e.fid = r.fid where r.fcheckresult <> '0' order by 1, e.fseq");
    }

    @Test
    void failedItemsCarryTheirDetailsAndFailTheTasks() {
        check("std-cost-check.sql", p -> { });
        assertEquals(Arrays.asList(
                "783171495684879360 2 物料“编码：P-201；名称：Pump”对应的工艺路线“编码：RT-201；名称：Pump route”在工序号“0020”"
                        + "对应的工序活动中设置的自制资源“编码：R-402；名称：Test bench”没有设置标准工时费率。",
                "1386837260686595072 2 物料“编码：P-204；名称：Copper coil”，未获取到有效成本。"), findings());
        assertEquals(Arrays.asList("9 检查通过"),
                query("select count(*), max(fcheckresultdesc) from t_cad_calccheckresult where fcheckresult = '0'"));
        assertEquals(Arrays.asList("7001 5 2", "7002 100 2"), tasks());
        // the product of the scope is entered on both reports; it passed the checks
        assertEquals(Arrays.asList("7001 201 1", "7002 201 1"),
                query("select fid, fkeycol, fmatstatus from t_cad_calctaskmatentry order by 1"));
    }

    @Test
    void anOperationWithoutResourceIsNamedByItsOperationNumber() {
        check("std-cost-check.sql", p -> Store.runScript("DELETE FROM t_cad_routeractentry WHERE fdetailid = 50131;"));
        assertEquals(Arrays.asList("783171495684879360 2 物料“编码：P-201；名称：Pump”对应的工艺路线“编码：RT-201；名称：Pump route”"
                + "在工序号“0020”对应的工序活动中未设置资源。", "1386837260686595072 2 物料“编码：P-204；名称：Copper coil”，未获取到有效成本。"),
                findings());
    }

    @Test
    void everythingPricedPassesEveryItem() {
        check("std-cost-check-pass.sql", p -> { });
        assertEquals(Arrays.asList(), findings());
        assertEquals(Arrays.asList("11"), query("select count(*) from t_cad_calccheckresult where fcheckresult = '0'"));
        assertEquals(Arrays.asList("7001 5 3", "7002 100 3"), tasks());
    }

    @Test
    void itemsOfReminderLevelOnlyWarn() {
        // the preset entries of the purchase-price and resource-rate items for cad_stdcalcnew, app sca
        check("std-cost-check.sql", p -> Store.runScript("UPDATE t_cad_checktaskentry SET flevel = '1'"
                + " WHERE fentryid IN (1900000000000001103, 1900000000000001105);"));
        assertEquals(Arrays.asList("783171495684879360 1", "1386837260686595072 1"),
                query("select fcheckitemid, fcheckresult from t_cad_calccheckresult where fcheckresult <> '0' order by 1"));
        // the check step reports reminders (5), the closing report marks both records as warned (4)
        assertEquals(Arrays.asList("7001 5 4", "7002 100 4"), tasks());
    }

    @Test
    void byProductCheckRollsUpRouteTimedInAnotherUnit() {
        check("std-cost-check-pass.sql", p -> Store.runScript("RUNSCRIPT FROM 'src/test/resources/calc/std-cost-check-byproduct.sql';"));
        assertEquals(Arrays.asList("11"), query("select count(*) from t_cad_calccheckresult where fcheckresult = '0'"));
        assertEquals(Arrays.asList("7001 95 3", "7002 100 3"), tasks());
        // 30 + 15 minutes at 1.00 a minute, half to the by-product
        assertEquals(Arrays.asList("201 401 15 15", "201 402 7.5 7.5", "205 401 15 15", "205 402 7.5 7.5"),
                query("select r.fkeycol, e.fresourceid, e.fqty, e.fstdprice from t_cad_calcsimulars r join t_cad_calcsimularsentry e"
                        + " on e.fid = r.fid where e.fdatatype = '2' order by 1, 2"));
    }

    private static List<String> tasks() {
        return query("select fid, fprogress, fstatus from t_cad_calctaskrecord order by fid");
    }
}
