/*
 * Tests the headless entry points of StandCostCalculateService. doCheckCalculate creates its own
 * check and calculation task records. calculate runs only after StdCalculateHelper.beforeCalc has
 * loaded BOMs, prices and routes onto the parameter. calculateForStruct rolls up configured BOMs
 * per tracking number. The tracking tests build their parameter in code: JSON strings of
 * configured BOMs keyed by manufacturing org, plus a map from configured material keys to tracking
 * number sets. Results are read back as space-joined rows through query.
 */
package kd.macc.cad.algox;

import static kd.macc.cad.TestData.load;
import static kd.macc.cad.TestData.query;
import static kd.macc.cad.algox.calc.CalcTaskTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * The headless standard-cost runs (examples/std-cost-rollup.sql: pump 201 = 98.25, see CalcTaskTest) and the
 * tracking-number roll-up (examples/track-rollup.sql). Tracking numbers: configuration 641 (951) =
 * 2 x 15.00 standard housing + virtual motor kit (3 x 4.00 coils) + 30 min x 60.00/h = 30.00 + 12.00 + 30.00 = 72.00;
 * configuration 642 (952) has 2 x 22.00 steel housings instead: 86.00, 14.00 more.
 */
public class StandCostCalculateServiceTest {

    /**
     * Sums standard cost per keycol. For tracking results the keycol is the composite key, e.g.
     * 231_0_0_0_951_641, so each tracking number gets its own total.
     */
    private static final String MAT_TOTALS = "select m.fkeycol, sum(e.fstandardcost) from T_BD_MATCOSTINFO m"
            + " join t_bd_matcostinfoentry e on e.fid = m.fid group by m.fkeycol order by 1";

    private final StandCostCalculateService service = new StandCostCalculateService();

    @Test
    void doCheckCalculateCreatesItsTasksThenChecksAndCalculates() {
        load("examples/std-cost-rollup.sql");
        // No taskId or checkTaskId is given, so the service must create both records itself. Hence
        // the query below selects only ids above the example's 7001 and 7002.
        service.doCheckCalculate(param("{'costTypeId':'1001','calcDate':'2024-06-30','checkType':1,'scopetype':0,'matEntryInfos':[],"
                + "'checkItemIdSet':[1386837260686595072,783171495684879360],'appNum':'sca','priceRuleScheme':801}"));
        // The check task comes first, then the calculation; both reach 100 with status 3.
        assertEquals(Arrays.asList("卷算合法性检查 100 3", "卷算 100 3"),
                query("select ftaskname, fprogress, fstatus from t_cad_calctaskrecord where fid > 7002 order by fid"));
        // Besides the pump's 98.25, the gear blank's 20.00 is split 16 + 4 with its co-product.
        assertEquals(Arrays.asList("201 98.25", "202 24.6", "203 15", "204 4", "211 16", "212 4", "213 5"), query(MAT_TOTALS));
        // Both listed check items pass, result '0'.
        assertEquals(Arrays.asList("2"), query("select count(*) from t_cad_calccheckresult where fcheckresult = '0'"));
    }

    @Test
    void calculateUsesTheBatchesOfTheCheckBeforeIt() {
        load("examples/std-cost-rollup.sql");
        // a caller that has already checked: the check's preparation expanded the BOMs and loaded
        // prices and routes onto the parameter; no check items, so no check results
        StandCostCalcParam param = param("{'costTypeId':'1001','calcDate':'2024-06-30','taskId':7001,'checkTaskId':7002,"
                + "'scopetype':0,'matEntryInfos':[],'appNum':'sca','priceRuleScheme':801}");
        // Must precede calculate, which reads the BOM expansion, prices and routes this step puts
        // on the parameter.
        StdCalculateHelper.beforeCalc(param, null);
        service.calculate(param);
        assertEquals(Arrays.asList("7001 100 3"), query("select fid, fprogress, fstatus from t_cad_calctaskrecord where fid = 7001"));
        assertEquals(Arrays.asList("201 98.25", "202 24.6", "203 15", "204 4", "211 16", "212 4", "213 5"), query(MAT_TOTALS));
        // Without check items, calculate writes no check results.
        assertEquals(Arrays.asList("0"), query("select count(*) from t_cad_calccheckresult"));
    }

    @Test
    void aPurchasedMaterialCalculatedWithRecordSavingKeepsItsRecord() {
        load("examples/std-cost-rollup.sql");
        // Scope 1 names only coil 204; saveRecord asks for the results to be stored as record R1.
        StandCostCalcParam param = param("{'costTypeId':'1001','calcDate':'2024-06-30','taskId':7001,'checkTaskId':7002,"
                + "'scopetype':1,'matEntryInfos':['204@@@@@@B@ '],'appNum':'sca','priceRuleScheme':801,'saveRecord':true,'recordName':'R1','recordCount':3}");
        StdCalculateHelper.beforeCalc(param, null);
        service.calculate(param);
        // the specified purchased coil's calculated price points at its stored record R1
        assertEquals(Arrays.asList("204 R1 204"), query("select p.fkeycol, r.fname, r.fkeycol from t_cad_calcpurprices p"
                + " left join t_cad_stdcalcrecord r on r.fid = p.fcalcrecordid where p.fcalcrecordid > 0"));
    }

    @Test
    void trackingNumbersGetTheCostOfTheirConfiguredBom() {
        load("examples/track-rollup.sql");
        service.calculateForStruct(trackParam(true));
        // One row per tracking number. The configured code and the tracking number appear in the
        // result header and at the end of the keycol, and fdatatype 1 carries the total price.
        assertEquals(Arrays.asList("231_0_0_0_951_641 951 641 72", "231_0_0_0_952_642 952 642 86"),
                query("select h.fkeycol, h.ftracknumberid, h.fconfiguredcodeid, s.fstdprice from t_cad_trackcalcresut h"
                        + " join t_cad_trackcalcentry e on e.fid = h.fid join t_cad_trackcalcsubentry s on s.fentryid = e.fentryid"
                        + " where s.fdatatype = '1' order by 1"));
        assertEquals(Arrays.asList("231_0_0_0_951_641 72", "231_0_0_0_952_642 86"), query(MAT_TOTALS));
        // Each calculateForStruct call creates its own check and calculation task records, both
        // completed.
        assertEquals(Arrays.asList("跟踪号成本自动卷算合法性检查 100 3", "跟踪号成本自动卷算 100 3"),
                query("select ftaskname, fprogress, fstatus from t_cad_calctaskrecord order by fid"));
    }

    @Test
    void aTopLineWithoutParentIdDoesNotStopTheOtherBoms() {
        load("examples/track-rollup.sql");
        StandCostCalcParam param = trackParam(true);
        // the configured-BOM service may leave out the parent id of a top line with a route
        param.getManuOrgConfigBomInfoJsStrList().get(100L).set(0, configuredBom(641, 10, 232).replace("\"pid\":0,", ""));
        service.calculateForStruct(param);
        assertTrue(query(MAT_TOTALS).contains("231_0_0_0_952_642 86"));
    }

    @Test
    void theVirtualKitIsCarriedToItsParent() {
        load("examples/track-rollup.sql");
        // The original entries hold the BOM as calculated, before virtual kits are dissolved; the
        // saved entries hold it after.
        service.calculateForStruct(trackParam(true));
        // as calculated: the kit 234 is a half product (4) of the pump; as saved: its 3 coils take its place
        assertEquals(Arrays.asList("232 2 30", "234 1 12"), query("select s.forigsubkeycol, s.forigqty, s.forigstdprice"
                + " from t_cad_trackcalcresut h join t_cad_trackcalcorigentry e on e.fid = h.fid"
                + " join t_cad_trackcalcsubentryal s on s.fentryid = e.fentryid"
                + " where h.ftracknumberid = 951 and e.forigentrylevel = 0 and s.forigdatatype = '4' order by 1"));
        // In the saved half products, kit 234 (1 x 12) is replaced by its 3 coils 235, still 12 in
        // total, beside the 2 housings 232 at 30.
        assertEquals(Arrays.asList("232 2 30", "235 3 12"), query("select s.fsubkeycol, s.fqty, s.fstdprice"
                + " from t_cad_trackcalcresut h join t_cad_trackcalcentry e on e.fid = h.fid"
                + " join t_cad_trackcalcsubentry s on s.fentryid = e.fentryid where h.ftracknumberid = 951 and s.fdatatype = '4' order by 1"));
    }

    @Test
    void theVirtualKitsCoilsAreSavedOnceWhenSubLevelsAreSavedToo() {
        load("examples/track-rollup.sql");
        // Turns on saving of sub-level results, so the kit's own level is written as well.
        Store.runScript("INSERT INTO t_cad_bgparam (fid, fkey, fvalue) VALUES (1, 'notSaveSubLevelResult', '0');");
        service.calculateForStruct(trackParam(true));
        // the 3 coils take the kit's place in the pump's half products once, not again as the kit's own row
        assertEquals(Arrays.asList("3 12"), query("select sum(s.fqty), sum(s.fstdprice)"
                + " from t_cad_trackcalcresut h join t_cad_trackcalcentry e on e.fid = h.fid join t_cad_trackcalcsubentry s on s.fentryid = e.fentryid"
                + " where h.ftracknumberid = 951 and e.fentrylevel = 0 and s.fdatatype = '4' and s.fsubkeycol = '235'"));
    }

    @Test
    void onlyTreesOfTrackedMaterialsAreCalculatedAndAnEmptyListReturnsAtOnce() {
        load("examples/track-rollup.sql");
        // Only configuration 641 has a tracking number, so only its tree is calculated.
        StandCostCalcParam onlyFirst = trackParam(false);
        service.calculateForStruct(onlyFirst);
        assertEquals(Arrays.asList("231_0_0_0_951_641"), query("select fkeycol from t_cad_trackcalcresut"));
        assertEquals(Arrays.asList("231_0_0_0_951_641 72"), query(MAT_TOTALS));

        // Reloads to clear the first half's results before the empty case.
        load("examples/track-rollup.sql");
        StandCostCalcParam empty = trackParam(true);
        // With no configured BOMs, calculateForStruct returns before creating even a task record.
        empty.setManuOrgConfigBomInfoJsStrList(new HashMap<>());
        service.calculateForStruct(empty);
        assertEquals(Arrays.asList("0 0 0"), query("select (select count(*) from t_cad_calctaskrecord),"
                + " (select count(*) from t_cad_trackcalcresut), (select count(*) from T_BD_MATCOSTINFO)"));
    }

    @Test
    void resourceRateAndOutsourcedOperationItemsCheckThePdmRoute() {
        // The second script is loaded on top of the example and changes the route data these items
        // check.
        load("examples/track-rollup.sql", "src/test/resources/calc/track-rollup-outsourced.sql");
        StandCostCalcParam param = trackParam(true);
        // Added to the set already holding one item, giving the three passing results asserted
        // below.
        param.getCheckItemIdSet().addAll(Arrays.asList(783171495684879360L, 783173226237932544L));
        service.calculateForStruct(param);
        assertEquals(Arrays.asList("3"), query("select count(*) from t_cad_calccheckresult where fcheckresult = '0'"));
        // Each total is 8.00 above the base run's 72 and 86.
        assertEquals(Arrays.asList("231_0_0_0_951_641 80", "231_0_0_0_952_642 94"), query(MAT_TOTALS));
    }

    /** Both configured BOMs of org 100, as the configured-BOM service hands them over; both or only the first tracked. */
    private static StandCostCalcParam trackParam(boolean bothTracked) {
        // trackCalc selects the tracking roll-up; checkType 1 checks and then calculates.
        StandCostCalcParam param = param("{'costTypeId':'1001','calcDate':'2024-06-30','trackCalc':true,'checkType':1,'appNum':'sca',"
                + "'priceRuleScheme':801,'checkItemIdSet':[1386837260686595072]}");
        Map<Long, List<String>> boms = new HashMap<>();
        // Configuration 641 uses line ids 10 to 13 with housing 232; configuration 642 uses 20 to
        // 23 with housing 233.
        boms.put(100L, Arrays.asList(configuredBom(641, 10, 232), configuredBom(642, 20, 233)));
        param.setManuOrgConfigBomInfoJsStrList(boms);
        Map<String, java.util.Set<Long>> tracked = new HashMap<>();
        // The key carries 0 in the tracking number slot; the result keycols carry the number
        // itself, 951 or 952.
        tracked.put("231_0_0_0_0_641", Collections.singleton(951L));
        if (bothTracked) {
            tracked.put("231_0_0_0_0_642", Collections.singleton(952L));
        }
        param.setMatConfigCodeTrackNumMap(tracked);
        return param;
    }

    /** Pump 231 in configuration config: 2 x the housing, 1 x motor kit 234 (virtual) of 3 x coil 235; route 511. */
    private static String configuredBom(long config, long id, long housing) {
        // Four lines per tree. The top line (parent 0) is pump 231 with the configuration and
        // route 511. The housing (qty 2) and kit 234 (qty 1) hang under it, and coil 235 (qty 3)
        // hangs under the kit at id + 2. For config 641 and id 10, the coil line is 13 with parent
        // 12.
        String lines = line(id, 0, 231, 1, config, ",'routeId':511") + "," + line(id + 1, id, housing, 2, 0, "") + ","
                + line(id + 2, id, 234, 1, 0, "") + "," + line(id + 3, id + 2, 235, 3, 0, "");
        // The tree sits under the configuration number as key. Swapping single quotes for double
        // quotes turns the whole string, the route part included, into JSON.
        return ("{'" + config + "':{'treeentryentity':[" + lines + "]}}").replace('\'', '"');
    }

    private static String line(long id, long pid, long material, int qty, long config, String more) {
        // The quantity is given both as the fraction qty/1 and as entryqty. Children pass config
        // 0. The validity range 2024-01-01 to 2999-12-31 covers the calc date.
        return "{'id':" + id + ",'pid':" + pid + ",'entrymaterial_id':" + material + ",'configcode':" + config + more
                + ",'entryunit':1,'entryqtynumerator':" + qty + ",'entryqtydenominator':1,'entryqty':" + qty
                + ",'entryvaliddate':'2024-01-01','entryinvaliddate':'2999-12-31'}";
    }
}
