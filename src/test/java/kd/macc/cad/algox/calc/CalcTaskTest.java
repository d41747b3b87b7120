package kd.macc.cad.algox.calc;

import static kd.macc.cad.TestData.load;
import static kd.macc.cad.TestData.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.mvc.cache.PageCache;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.lock.RedisBatchLock;

/**
 * The calculate button of the standard-cost wizard: CalcTask beside ProgressTask, on the data of
 * examples/std-cost-rollup.sql. Hand-worked figures (prices in 2 places):
 * motor 202 = 3 coils x 1.05 scrap x 4.00 = 12.60 material + 12 min x 60.00/h = 12.00 labour = 24.60;
 * pump 201 (yield 0.8) = 2/0.8 x 15.00 housing = 37.50 + 1/0.8 x 24.60 motor = 30.75
 * + 30 min x 60.00/h = 30.00 = 98.25, per element 53.25 material (37.50 + 1.25 x 12.60) and 45.00 labour (1.25 x 12.00 + 30.00);
 * gear blank 211 = 4 bars x 5.00 = 20.00 split with its co-product 212 (qty 4, no BOM setting): 211 takes 4/(4+1) = 16.00, 212 4.00.
 */
public class CalcTaskTest {

    static final String PARAM = "{'costTypeId':'1001','calcDate':'2024-06-30','taskId':7001,'checkTaskId':7002,'checkType':1,"
            + "'scopetype':0,'matEntryInfos':[],'checkItemIdSet':[1386837260686595072,783171495684879360],'appNum':'sca','priceRuleScheme':801}";

    static final String MAT_COST = "select m.fkeycol, e.felementid, e.fstandardcost from T_BD_MATCOSTINFO m"
            + " join t_bd_matcostinfoentry e on e.fid = m.fid order by 1, 2";

    @BeforeEach
    void setUp() {
        load("examples/std-cost-rollup.sql");
    }

    @Test
    void calculateBesideProgressRollsUpTheProducts() throws Exception {
        runWithProgress("page-rollup", PARAM);
        assertEquals("100", PageCache.all().get("page-rollup").get("stdCalc_progress"));
        // updateProgress(100, 1) ends the run; the report then marks both tasks complete (3)
        assertEquals(Arrays.asList("7001 100 3", "7002 100 3"), query("select fid, fprogress, fstatus from t_cad_calctaskrecord order by 1"));
        assertEquals(Arrays.asList("201 11 53.25", "201 13 45", "202 11 12.6", "202 13 12", "203 11 15", "204 11 4",
                "211 11 16", "212 11 4", "213 11 5"), query(MAT_COST));
        assertEquals(Arrays.asList("1 98.25"), query("select count(*), sum(e.fstdprice) from t_cad_calcsimulars r"
                + " join t_cad_calcsimularsentry e on e.fid = r.fid where r.fkeycol = '201' and e.fdatatype = '1'"));
    }

    @Test
    void unitQuantitiesTakeScrapAndYieldAndRoutesPriceTheirResources() throws Exception {
        runWithProgress("page-rules", PARAM);
        // route costs: minutes x the hourly rate converted to minutes (60.00 / 60)
        assertEquals(Arrays.asList("501 401 30 1 30 001", "502 402 12 1 12 001"),
                query("select frouterid, fresourceid, fqty, fprice, fcost, fcalcbasis from t_cad_calprocessroutecost order by 1"));
        // pump lines: own route (2), prior stages (3) and half products (4) with the BOM's yield 0.8, the
        // motor's coils with their 5 % scrap: 3 x 1.05 / 0.8 = 3.9375
        assertEquals(Arrays.asList("2 401  30 30", "3 402  15 15", "3 0 203 2.5 37.5", "3 0 204 3.9375 15.75",
                "4 0 202 1.25 30.75", "4 0 203 2.5 37.5"),
                query("select e.fdatatype, e.fresourceid, e.fsubkeycol, e.fqty, e.fstdprice from t_cad_calcsimulars r"
                        + " join t_cad_calcsimularsentry e on e.fid = r.fid where r.fkeycol = '201' and e.fdatatype <> '1' order by 1, 3, 2"));
        assertEquals(Arrays.asList("4 204 3.15 4 12.6"), query("select e.fdatatype, e.fsubkeycol, e.fqty, e.fprice, e.fstdprice"
                + " from t_cad_calcsimulars r join t_cad_calcsimularsentry e on e.fid = r.fid where r.fkeycol = '202' and e.fdatatype = '4'"));
        // the co-product split: main product 0.8 of the lines, the co-product a quarter of those
        assertEquals(Arrays.asList("211 0.8 20 16", "212 0.2 20 4"), query("select r.fkeycol, e.fqty, e.fprice, e.fstdprice"
                + " from t_cad_calcsimulars r join t_cad_calcsimularsentry e on e.fid = r.fid where e.fdatatype = '1' and r.fkeycol like '21%' order by 1"));
    }

    @Test
    void aRateInAnotherUnitIsDividedByItsFactorIntoMinutes() throws Exception {
        // resource 402 is rated 480.00 a shift (unit 12, not a time unit), 1 shift = 480 minutes: 1.00 a minute
        Store.runScript("INSERT INTO t_bd_measureunits (fid, fnumber, fname) VALUES (12, 'SH', 'Shift');"
                + " INSERT INTO t_bd_measureunitconv (fid, fsrcmuid, fdesmuid, fnumerator, fdenominator) VALUES (1, 12, 9, 480, 1);"
                + " UPDATE t_cad_resourcerate SET fqty = 480, fresourceunitid = 12 WHERE fid = 5202;");
        runWithProgress("page-shift", PARAM);
        assertEquals(Arrays.asList("502 402 12 1 12"),
                query("select frouterid, fresourceid, fqty, fprice, fcost from t_cad_calprocessroutecost where fresourceid = 402"));
        assertEquals(Arrays.asList("202 11 12.6", "202 13 12"), query(MAT_COST.replace("order by", "where m.fkeycol = '202' order by")));
    }

    @Test
    void failedCheckStopsTheRunWithStatusTwo() throws Exception {
        // before 2024-03-01 the copper coil has no valid price
        runWithProgress("page-fail", PARAM.replace("2024-06-30", "2024-02-15"));
        assertEquals("100", PageCache.all().get("page-fail").get("stdCalc_progress"));
        assertEquals(Arrays.asList("7001 100 2", "7002 100 2"), query("select fid, fprogress, fstatus from t_cad_calctaskrecord order by 1"));
        assertEquals(Arrays.asList("1386837260686595072 2 物料“编码：P-204；名称：Copper coil”，未获取到有效成本。"),
                query("select r.fcheckitemid, r.fcheckresult, e.ferrordesc from t_cad_calccheckresult r"
                        + " join t_cad_calccheckresultentry e on e.fid = r.fid"));
        List<String> errors = query("select ferrlog from t_cad_taskexecutelog where fname = '卷算失败' and fstatus = '2'");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("检查项：Purchase price。"), errors.get(0));
        assertEquals(Arrays.asList("0 0"), query("select (select count(*) from t_cad_calcsimulars), (select count(*) from T_BD_MATCOSTINFO)"));
    }

    @Test
    void failedItemsAreNamedInTheOrderOfTheTaskOfTheirApp() throws Exception {
        // resource 402 loses its rate as well; the aca task's purchase-price entry comes first and only warns
        Store.runScript("DELETE FROM t_cad_resourcerate WHERE fid = 5202;"
                + " UPDATE t_cad_checktaskentry SET flevel = '1', fseq = 0 WHERE fentryid = 1900000000000002103;");
        runWithProgress("page-items", PARAM.replace("2024-06-30", "2024-02-15"));
        List<String> errors = query("select ferrlog from t_cad_taskexecutelog where fname = '卷算失败' and fstatus = '2'");
        assertTrue(errors.get(0).contains("检查项：Purchase price；Resource rate。"), errors.get(0));
    }

    @Test
    void specifiedScopeRollsUpTheWholeTreeAndCurrentLevelOnlyTheMaterial() throws Exception {
        String motor = PARAM.replace("'scopetype':0,'matEntryInfos':[]", "'scopetype':1,'matEntryInfos':['202@@@@@@A@ ']");
        runWithProgress("page-scope", motor);
        // the motor's whole tree (from the pump down), nothing of the gear blank
        assertEquals(Arrays.asList("201 601", "202 601@602"), query("select fkeycol, ftreepath from t_cad_calcsimulars order by 1"));
        assertEquals(Arrays.asList("7001 202 1"), query("select fid, fkeycol, fmatstatus from t_cad_calctaskmatentry where fid = 7001"));

        setUp();
        runWithProgress("page-level", motor.replace("'scopetype':1", "'scopetype':1,'calcCurLevel':true"));
        assertEquals(Arrays.asList("202 602 1"), query("select fkeycol, ftreepath, fiscalccurlevel from t_cad_calcsimulars"));
        assertEquals(Arrays.asList("202 11 12.6", "202 13 12"), query(MAT_COST));
        // the run locked the motor's keycol and released it at the end
        RedisBatchLock lock = new RedisBatchLock("stdcalc", 1001L, Collections.singleton("202"), "sca");
        lock.lock();
        assertTrue(lock.getLockFailedKeys().isEmpty());
        lock.unlock();
    }

    @Test
    void aKeycolLockedByAnotherRunRefusesTheCurrentLevelRunAndStaysLocked() throws Exception {
        Thread other = new Thread(() -> {
            RequestContext.copyAndSet(null);
            new RedisBatchLock("stdcalc", 1001L, Collections.singleton("202"), "sca").lock();
        });
        other.start();
        other.join();
        runWithProgress("page-locked", PARAM.replace("'scopetype':0,'matEntryInfos':[]",
                "'scopetype':1,'calcCurLevel':true,'matEntryInfos':['202@@@@@@A@ ']"));
        assertEquals(Arrays.asList("7001 100 2"), query("select fid, fprogress, fstatus from t_cad_calctaskrecord where fid = 7001"));
        assertTrue(query("select ferrlog from t_cad_taskexecutelog where fstatus = '2'").get(0).contains("正在进行卷算"));
        RedisBatchLock lock = new RedisBatchLock("stdcalc", 1001L, Collections.singleton("202"), "sca");
        lock.lock();
        assertEquals(Collections.singleton("202"), lock.getLockFailedKeys());
        CacheFactory.all().clear();
    }

    @Test
    void secondRunReplacesTheEarlierResults() throws Exception {
        runWithProgress("page-first", PARAM);
        List<String> first = query(MAT_COST);
        // the housing's price goes up; the wizard's next run has task records of its own
        Store.runScript("UPDATE t_cad_purpricesentry SET fprice = 16 WHERE fid = 5101;"
                + " INSERT INTO t_cad_calctaskrecord (fid, fcosttypeid, fstatus, fstarttime) VALUES"
                + " (7003, 1001, '1', '2024-07-01 08:00:00'), (7004, 1001, '1', '2024-07-01 08:00:00');");
        runWithProgress("page-second", PARAM.replace("7001", "7003").replace("7002", "7004"));
        assertFalse(first.equals(query(MAT_COST)));
        // housing 16.00: pump material 2.5 x 16 + 15.75 = 55.75; one main result and one cost info per material
        assertEquals(Arrays.asList("201 11 55.75", "201 13 45"), query(MAT_COST + " limit 2"));
        assertEquals(Arrays.asList("201 1", "202 1", "211 1", "212 1"),
                query("select fkeycol, count(*) from t_cad_calcsimulars group by fkeycol order by 1"));
        assertEquals(Arrays.asList("7"), query("select count(*) from T_BD_MATCOSTINFO"));
    }

    @Test
    void bomRuleTakesManufacturingBomsWithJumpLevelsAndTheCommonRouteTakesTheRest() throws Exception {
        load("examples/std-cost-rollup.sql", "src/test/resources/calc/std-cost-rollup-bomrule.sql");
        runWithProgress("page-bomrule", PARAM.replace("'priceRuleScheme':801", "'priceRuleScheme':801,'bomRuleSetting':811,'startBomRuleCalc':true"));
        assertEquals(Arrays.asList("7001 100 3", "7002 100 3"), query("select fid, fprogress, fstatus from t_cad_calctaskrecord order by 1"));
        // motor 202: 12.60 material + 6 min x 60.00/h on the common route = 6.00 labour; pump 201: 37.50 housings
        // + 1.25 x 12.60 motor material + 4 x 0.50 bolts of the jumped kit = 55.25, 30.00 + 1.25 x 6.00 = 37.50 labour
        assertEquals(Arrays.asList("201 11 55.25", "201 13 37.5", "202 11 12.6", "202 13 6"), query(MAT_COST + " limit 4"));
        assertEquals(Arrays.asList("201 621", "202 621@622", "205 625"), query("select fkeycol, ftreepath from t_cad_calcsimulars order by 1"));
    }

    @Test
    void aSelfMadePartUnderAJumpedKitKeepsItsMaterialAttribute() throws Exception {
        load("examples/std-cost-rollup.sql", "src/test/resources/calc/std-cost-rollup-bomrule.sql");
        // the motor moves from the pump's BOM into the kit's, so the pump takes it through the jumped kit
        Store.runScript("UPDATE t_pdm_mftbomentry SET fid = 625, fseq = 2 WHERE fentryid = 6213;");
        runWithProgress("page-kitpart", PARAM.replace("'priceRuleScheme':801", "'priceRuleScheme':801,'bomRuleSetting':811,'startBomRuleCalc':true"));
        assertEquals(Arrays.asList("621@622 A", "625@622 A"),
                query("select ftreepath, fmaterialattr from t_cad_calcsimulars where fkeycol = '202' order by 1"));
    }

    /** Starts both tasks on their own threads, as the wizard submits them, and waits for both. */
    static void runWithProgress(String pageId, String paramJson) throws InterruptedException {
        RequestContext rc = RequestContext.get();
        Thread calc = new Thread(new CalcTask(rc, pageId, param(paramJson)));
        Thread progress = new Thread(new ProgressTask(rc, pageId, param(paramJson)));
        calc.start();
        progress.start();
        calc.join(60_000);
        progress.join(10_000);
        assertFalse(calc.isAlive() || progress.isAlive(), "tasks still running");
    }

    public static StandCostCalcParam param(String json) {
        return JSON.parseObject(json.replace('\'', '"'), StandCostCalcParam.class);
    }
}
