package kd.macc.cad.algox.resourcerate;

import static kd.macc.cad.TestData.load;
import static kd.macc.cad.TestData.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Publishing plan rates as the plan-rate bill's "publish" calls it, on examples/resource-rate-publish.sql: plan scheme
 * 61 (open periods 2024-01 and 2024-02), cost centers 501/502 = work centres 701/702, resources 801/802.
 */
public class PlanResourceRatePublishServiceTest {

    @BeforeEach
    void setUp() {
        load("examples/resource-rate-publish.sql");
    }

    /**
     * One bill per work centre, resource and open period (12 + 10 summed over expense items), each ending where the
     * next period begins, the last open-ended; the rate in force since 2023-11 is cut at 2024-01-01. Overhead rates
     * become attached elements of the bill of their period. The closed period's 99 is not published.
     */
    @Test
    void publishesOneRatePerPeriodAndChainsItsValidity() {
        Map<String, Object> result = PlanResourceRatePublishService.publish(101L, 201L, 61L, 11L, "rate-publish");
        assertEquals(Boolean.TRUE, result.get("status"));
        assertEquals(4, result.get("count"));
        assertEquals(Arrays.asList(
                "701 801 1101 10 0 2023-11-01 00:00:00.0 2024-01-01 00:00:00.0",
                "701 801 1101 12 61 2024-01-01 00:00:00.0 2024-02-01 00:00:00.0",
                "701 801 1101 15 61 2024-02-01 00:00:00.0 2999-12-31 23:59:59.0",
                "702 802 1101 20 61 2024-01-01 00:00:00.0 2024-02-01 00:00:00.0",
                "702 802 1101 22 61 2024-02-01 00:00:00.0 2999-12-31 23:59:59.0"),
                query("select fworkcenterid, fresourceid, fsubelementid, fqty, fplanschemeid, feffectdate, fexpdate"
                        + " from t_cad_resourcerate order by 1, 2, 6"));
        assertEquals(Arrays.asList("701 801 12 1001 1102 4", "701 801 15 1001 1102 5"),
                query("select r.fworkcenterid, r.fresourceid, r.fqty, e.fattaelementid, e.fattasubelementid, e.fattaqty"
                        + " from t_cad_resourcerate r join t_cad_resourcerateentry e on e.fid = r.fid order by 3"));
    }

    /** A plan scheme without plan rates publishes nothing. */
    @Test
    void planSchemeWithoutRatesPublishesNothing() {
        Map<String, Object> result = PlanResourceRatePublishService.publish(101L, 201L, 62L, 11L, "");
        assertEquals(Boolean.TRUE, result.get("status"));
        assertEquals(0, result.get("count"));
        assertEquals(Arrays.asList("1"), query("select count(*) from t_cad_resourcerate"));
    }
}
