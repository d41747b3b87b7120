package kd.macc.cad.algox.price;

import static kd.macc.cad.TestData.load;
import static kd.macc.cad.TestData.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.db.Store;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Resource-rate pricing as the "fetch price" operation calls it, on examples/resource-rate-auto.sql: cost type 11 takes
 * the allocated rates of 2024-01 and 2024-02 (cost centers 501/502 = work centres 701/702) and a plan rate.
 */
public class ResourceRateAutoServiceTest {

    private static final String RATE_RULE = "1561474736930791424";
    private static final String PLAN_RULE = "1938502639356500992";

    @BeforeEach
    void setUp() {
        load("examples/resource-rate-auto.sql");
    }

    /**
     * Per work centre and resource: the rates summed over expense items, averaged over the periods ((12 + 18 + 3) / 2,
     * (20 + 25) / 2, 30 / 1); the overhead sub-element (4 + 6) / 2 goes onto the new bill as an attached element. The
     * rate in force for 701/801 ends today, where its successor begins; the others start at the default date.
     */
    @Test
    void averagesTheRatesPerResourceOverThePeriodsAndExpiresTheRateInForce() {
        Map<String, Object> result = ResourceRateAutoService.autoImportRateResource("sca", 11L, "rate-auto");
        assertEquals(Boolean.TRUE, result.get("status"));
        assertEquals(3, result.get("count"));
        String today = new Timestamp(DateUtils.getDayStartTime(new Date()).getTime()).toString();
        assertEquals(Arrays.asList(
                "701 801 1001 1101 " + RATE_RULE + " 10 11 2024-01-01 00:00:00.0 " + today,
                "701 801 1001 1101 " + RATE_RULE + " 16.5 11 " + today + " 2999-12-31 23:59:59.0",
                "702 802 1001 1101 " + RATE_RULE + " 22.5 11 1900-01-01 00:00:00.0 2999-12-31 23:59:59.0",
                "702 803 1001 1101 " + PLAN_RULE + " 30 11 1900-01-01 00:00:00.0 2999-12-31 23:59:59.0"),
                query("select fworkcenterid, fresourceid, felementid, fsubelementid, fpricerule, fqty, fcosttypeid, feffectdate,"
                        + " fexpdate from t_cad_resourcerate order by 1, 2, 8"));
        assertEquals(Arrays.asList("701 801 16.5 1001 1102 5"),
                query("select r.fworkcenterid, r.fresourceid, r.fqty, e.fattaelementid, e.fattasubelementid, e.fattaqty"
                        + " from t_cad_resourcerate r join t_cad_resourcerateentry e on e.fid = r.fid"));
        assertTrue(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get("rate-auto")
                .contains("\"finished\":true"));
    }

    /** A weekly period (type 2) inside the range, with a bill of its own, is neither the previous period nor in the range. */
    @Test
    void periodsOfAnotherTypeAreLeftOut() {
        Store.runScript("INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES"
                + " (902401, 'W-2024-03', 2, 2024, 3, '2024-01-15 00:00:00', '2024-01-21 00:00:00');"
                + " UPDATE t_cad_mfgfeeallocco SET fperiodid = 902401 WHERE fid = 3004;");
        ResourceRateAutoService.autoImportRateResource("sca", 11L, "");
        assertEquals(Arrays.asList("701 801 16.5", "702 802 25"), query("select fworkcenterid, fresourceid, fqty from t_cad_resourcerate"
                + " where fpricerule = " + RATE_RULE + " and fexpdate > '2999-01-01' order by 1"));
    }

    /** A plan-rate rule without a period range fetches no plan rate; the actual rates are fetched as before. */
    @Test
    void aPlanRuleWithoutRangeFetchesNoPlanRate() {
        Store.runScript("UPDATE t_cad_calcrule SET fstartyears = NULL WHERE fid = " + PLAN_RULE + ";");
        Map<String, Object> result = ResourceRateAutoService.autoImportRateResource("sca", 11L, "");
        assertEquals(2, result.get("count"));
        assertEquals(Arrays.asList("701 801 16.5", "702 802 22.5"), query("select fworkcenterid, fresourceid, fqty from t_cad_resourcerate"
                + " where fexpdate > '2999-01-01' order by 1"));
    }

    /**
     * A cost type without a costing cost type has nothing to fetch; one expense item of a cost center on two
     * sub-elements stops the pricing with an error. Neither writes a rate.
     */
    @Test
    void writesNothingWhenThereIsNothingToFetchOrTheSubElementsConflict() {
        Map<String, Object> result = ResourceRateAutoService.autoImportRateResource("sca", 13L, "");
        assertEquals(Boolean.TRUE, result.get("status"));
        assertEquals(0, result.get("count"));

        Store.runScript("UPDATE t_cad_mfgfeeallocco SET fallocexpenseitemid = 1201 WHERE fid = 3006;");
        result = ResourceRateAutoService.autoImportRateResource("sca", 11L, "");
        assertEquals(Boolean.FALSE, result.get("status"));
        assertEquals("失败。当使用取数规则为：实际费率平均价，同一费用项目对应的成本子要素应该相同。", result.get("error"));
        assertEquals(Arrays.asList("5001 " + new Timestamp(DateUtils.getDeFaultExpDate().getTime())),
                query("select fid, fexpdate from t_cad_resourcerate"));
    }
}
