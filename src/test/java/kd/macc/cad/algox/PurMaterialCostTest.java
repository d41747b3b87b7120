/*
 * Tests the purchased-material cost run that price bills trigger. Before each test the example
 * data is reloaded, and each test calls calculateForPurMaterial through run with the fixed cost
 * type and date, once or several times. It then reads the tables back as space-joined rows through
 * query. Results land in two places: calculated prices (header plus entries per bill) and material
 * cost info (header plus entries per material), with totals summing the latter per material.
 */
package kd.macc.cad.algox;

import static kd.macc.cad.TestData.load;
import static kd.macc.cad.TestData.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Store;

/**
 * Purchased-material standard cost as the price bills' save/audit operation calls it:
 * {@code calculateForPurMaterial(costType, billIds, calcDate, entity)} on the data of
 * examples/purchased-material-cost.sql (cost type 1001, currency with 2 price places, materials
 * 101/102, bills 5001/5002, batch price change 6001).
 */
public class PurMaterialCostTest {

    private static final Long COST_TYPE = 1001L;
    /**
     * The deprecated Date constructor counts years from 1900 and months from zero, so (124, 5, 30)
     * is 30 June 2024, the calc date the rows show as 2024-06-30.
     */
    private static final Date CALC_DATE = new Date(124, 5, 30);

    private final StandCostCalculateService service = new StandCostCalculateService();

    @BeforeEach
    void setUp() {
        // Reloading before every test keeps one test's runs from changing another's row counts and
        // task ids.
        load("examples/purchased-material-cost.sql");
    }

    /**
     * The varargs ids become the bill id list. The entity names the source bill form, here either
     * cad_purprices or cad_batmodifyprice.
     */
    private void run(String entity, Long... ids) {
        service.calculateForPurMaterial(COST_TYPE, Arrays.asList(ids), CALC_DATE, entity);
    }

    @Test
    void priceBillsGiveCalculatedPricesAndMaterialCostPerElement() {
        run("cad_purprices", 5001L, 5002L);
        // one calculated price per bill, copied with its entries, under one new task id
        assertEquals(Arrays.asList("5001 101 PP-5001 1 C 2024-06-30 0", "5002 102 PP-5002 1 C 2024-06-30 0"),
                query("select fpriceid, fmaterialid, fbillno, fdatasrc, fbillstatus, cast(fcalcdate as date), fcalcrecordid"
                        + " from t_cad_calcpurprices order by 1"));
        // Both bills of one call share a single nonzero task id.
        assertEquals(Arrays.asList("1"), query("select count(distinct ftaskid) from t_cad_calcpurprices where ftaskid <> 0"));
        // The calculated price entries keep the bill prices unrounded (10.125, 5.6789, 0.335);
        // rounding happens only on the cost info.
        assertEquals(Arrays.asList("5001 11 21 10.125 1", "5001 12 22 2.5 1", "5002 11 21 5.6789 1", "5002 12 22 0.335 1"),
                query("select h.fpriceid, e.felementid, e.fsubelementid, e.fprice, e.frate from t_cad_calcpurprices h"
                        + " join t_cad_calcpurpricesentry e on e.fid = h.fid order by 1, 2"));
        // material cost info: prices rounded half-up to the currency's 2 places, standard cost = step amount
        assertEquals(Arrays.asList("101 11 21 10.13 10.13", "101 12 22 2.5 2.5", "102 11 21 5.68 5.68", "102 12 22 0.34 0.34"),
                query("select h.fmaterialid, e.felementid, e.fsubelementid, e.fstandardcost, e.fstepamt from T_BD_MATCOSTINFO h"
                        + " join t_bd_matcostinfoentry e on e.fid = h.fid order by 1, 2"));
        // Per material, the sum of the rounded elements: 10.13 + 2.5 = 12.63 and 5.68 + 0.34 =
        // 6.02.
        assertEquals(Arrays.asList("101 12.63", "102 6.02"), totals());
        assertEquals(Arrays.asList("101 1001 1 manual C 1", "102 1001 1 manual C 1"),
                query("select fmaterialid, fcosttypeid, fcurrencyid, fdatasource, fstatus, fenable from T_BD_MATCOSTINFO order by 1"));
    }

    @Test
    void secondRunReplacesResultsButKeepsThoseOfASavedRecord() {
        // Seeds a calculated price of bill 5001 that belongs to saved record 77, copying the
        // bill's fkeycol so it matches the run's own row.
        Store.runScript("INSERT INTO t_cad_calcpurprices (fid, fcosttypeid, fmaterialid, fkeycol, fpriceid, fcalcrecordid)"
                + " SELECT 8001, 1001, 101, fkeycol, 5001, 77 FROM t_cad_purprices WHERE fid = 5001;");
        run("cad_purprices", 5001L, 5002L);
        // The task id of the first run's unsaved rows, compared with the second run's ids
        // afterwards.
        List<String> firstTask = query("select distinct ftaskid from t_cad_calcpurprices where fcalcrecordid = 0");
        run("cad_purprices", 5001L, 5002L);
        // Unsaved rows (record 0) are replaced, one per bill, while the record-77 row survives
        // both runs.
        assertEquals(Arrays.asList("5001 0", "5001 77", "5002 0"),
                query("select fpriceid, fcalcrecordid from t_cad_calcpurprices order by 1, 2"));
        // Each run stamps its replacement rows with a fresh task id.
        assertNotEquals(firstTask, query("select distinct ftaskid from t_cad_calcpurprices where fcalcrecordid = 0"));
        assertEquals(Arrays.asList("101 12.63", "102 6.02"), totals());
        // Cost info entries are replaced, not appended: still two elements for each of the two
        // materials.
        assertEquals(Arrays.asList("4"), query("select count(*) from t_bd_matcostinfoentry"));
    }

    @Test
    void batchPriceChangeReplacesTheCostOfItsMaterialOnly() {
        run("cad_purprices", 5001L, 5002L);
        // Batch bill 6001 covers material 101 only, so bill 5001's calculated price is replaced
        // and bill 5002's stays.
        run("cad_batmodifyprice", 6001L);
        // the batch bill has no bill number or rate: the calculated price keeps them empty
        assertEquals(Arrays.asList("5002 102 PP-5002 1", "6001 101  2"),
                query("select fpriceid, fmaterialid, fbillno, fdatasrc from t_cad_calcpurprices order by 1"));
        // Batch prices are kept unrounded; 11.004 and 2.996 become 11 and 3 on the cost info.
        assertEquals(Arrays.asList("11 11.004 0", "12 2.996 0"),
                query("select e.felementid, e.fprice, e.frate from t_cad_calcpurprices h"
                        + " join t_cad_calcpurpricesentry e on e.fid = h.fid where h.fpriceid = 6001 order by 1"));
        assertEquals(Arrays.asList("101 11 11", "101 12 3", "102 11 5.68", "102 12 0.34"),
                query("select h.fmaterialid, e.felementid, e.fstandardcost from T_BD_MATCOSTINFO h"
                        + " join t_bd_matcostinfoentry e on e.fid = h.fid order by 1, 2"));
        // Material 101 now totals 11 + 3 = 14, and material 102 keeps 6.02 from the first run.
        assertEquals(Arrays.asList("101 14", "102 6.02"), totals());
    }

    @Test
    void emptyIdListReturnsAtOnce() {
        service.calculateForPurMaterial(COST_TYPE, Collections.emptyList(), CALC_DATE, "cad_purprices");
        // Neither calculated prices nor cost info were written.
        assertEquals(Arrays.asList("0 0"), query("select (select count(*) from t_cad_calcpurprices), (select count(*) from T_BD_MATCOSTINFO)"));
    }

    private static List<String> totals() {
        return query("select h.fmaterialid, sum(e.fstandardcost) from T_BD_MATCOSTINFO h"
                + " join t_bd_matcostinfoentry e on e.fid = h.fid group by h.fmaterialid order by 1");
    }
}
