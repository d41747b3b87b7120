/*
 * Runs the auxiliary-production allocation (AssitProdAlloc) and the cost-centre to cost-object
 * allocation (InnerAlloc) directly on loaded example data. Each test then checks the written
 * entry, sub-entry, report and calculation-report rows by SQL. The return value is "1" when the
 * run allocated bills even if some were reported, and "3" when every bill failed. Bills without a
 * standard, or with a zero amount, end with allocation status 0 and a report detail row, while the
 * rest are allocated. Each test loads its script itself, and the results show that a load leaves
 * no rows of an earlier run.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import static kd.macc.cad.TestData.load;
import static kd.macc.cad.TestData.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.db.Store;

/**
 * The auxiliary-production and the cost-centre to cost-object allocations as the "allocate" operation calls them, on
 * examples/mfg-fee-alloc-aux.sql (531 and 532 serve each other and 541, 542: 531 collected 1000 over 100 repair hours,
 * 20 to 532; 532 collected 500 (plan 760) over 50 kWh, 10 to 531) and examples/mfg-fee-alloc-inner.sql.
 */
public class AssitProdAndInnerAllocTest {

    /**
     * Query template shared by the actual and the plan sub-entry tables; %s is the table name, and
     * rows are ordered by entry id and then by sequence.
     */
    private static final String SUB_ENTRIES = "select fentryid, fsubcostcenterid, fsubexpenseitemid, fsubinqty, fsuboutqty, fsubinamt,"
            + " fsuboutamt from %s order by 1, fseq";

    /**
     * Actual bills 9301 to 9303 run with the mutual method; 9303's centre 533 has no standard.
     */
    @Test
    void mutualMethodValuesServicesAtTheInternalRateAndPassesTheRestOnAtTheOutwardRate() {
        load("examples/mfg-fee-alloc-aux.sql");
        // The trailing false and 0L select actual data without a period; the plan test passes true
        // and 311.
        assertEquals("1", new AssitProdAlloc().doAssitProdAlloc(Arrays.asList(9301L, 9302L, 9303L), "sca", false, 0L));
        // Internal rate 1000/100 = 500/50 = 10; outward (1000 + 10*10 - 20*10) / 80 = 11.25 and (500 + 200 - 100) / 40 = 15.
        assertEquals(Arrays.asList("93011 100 0 10 11.25 900", "93021 50 0 10 15 600", "93031 0 0 0 0 0"),
                query("select fentryid, fcostdriverqty, factualrate, factualinrate, factualoutrate, fallocsum from t_cad_auxpcomentry order by 1"));
        // In: the service received (+) and given (-) at the internal rate. Out: what each production centre gets, per
        // source: 541 takes 50*11.25 = 562.50 from 531 (its own 800 of 900, 500.00, and 532's 100 of 900, 62.50).
        assertEquals(Arrays.asList("93011 531 604 10 0 100 0", "93011 532 603 20 0 -200 0", "93011 542 603 0 30 0 300",
                "93011 542 604 0 30 0 37.5", "93011 541 603 0 50 0 500", "93011 541 604 0 50 0 62.5",
                "93021 532 603 20 0 200 0", "93021 531 604 10 0 -100 0", "93021 541 603 0 15 0 75", "93021 541 604 0 15 0 150",
                "93021 542 603 0 25 0 125", "93021 542 604 0 25 0 250"), query(String.format(SUB_ENTRIES, "t_cad_auxpcomsubentry")));
        // Everything collected (1500) ends on the production centres.
        assertEquals(Arrays.asList("1500"), query("select sum(fsuboutamt) from t_cad_auxpcomsubentry"));
        // The parallel rows take their share (800 and 200 of 1000) of the entry's rates and amount.
        assertEquals(Arrays.asList("93012 8 9 720", "93013 2 2.25 180", "93022 10 15 600"), query("select fentryid, fparactualinrate,"
                + " fparactualoutrate, fparallocsum from t_cad_auxpparentry where fid <> 9303 order by 1"));
        // The parallel sub-entries also add up to the full 1500 collected.
        assertEquals(Arrays.asList("1500"), query("select sum(fparsuboutamt) from t_cad_auxpparsubentry"));
        // 533 has no standard: reported, not allocated.
        assertEquals(Arrays.asList("9301 1", "9302 1", "9303 0"), query("select fid, fallocstatus from t_cad_auxprodalloc order by 1"));
        // 533's 80 is recorded against bill 9303 and expense item 605, as the first entry.
        assertEquals(Arrays.asList("1 9303 533 605 80"),
                query("select fentryseq, fbillid, fcostcenterid, fexpenseitemid, famount from t_cad_allocreportdetail"));
        // Actual run: the report holds task 2, plan flag 0 and status 1; the plan run below writes
        // task 6 with flag 1.
        assertEquals(Arrays.asList("2 0 1"), query("select ftaskname, fisplandata, fstatus from t_cad_allocreport"));
    }

    /**
     * Plan bills 9401 and 9402 solve both rates together instead of using the mutual method's
     * internal rate.
     */
    @Test
    void algebraicMethodSolvesTheRatesOfThePlanBills() {
        load("examples/mfg-fee-alloc-aux.sql");
        // true marks plan data, and 311 is passed with it; the results go to the t_cad_pl tables.
        assertEquals("1", new AssitProdAlloc().doAssitProdAlloc(Arrays.asList(9401L, 9402L), "sca", true, 311L));
        // 100 a = 1000 + 10 b and 50 b = 760 + 20 a give a = 12, b = 20; 80*12 = 960 and 40*20 = 800 leave for production.
        assertEquals(Arrays.asList("94011 100 12 960", "94021 50 20 800"),
                query("select fentryid, fcostdriverqty, factualrate, fallocsum from t_cad_plauxpcomentry order by 1"));
        // Check: 531 receives 10 b = 200 and 532 gives 20 a = -240. 542 takes 30 a = 360, split
        // 285 and 75 between expense items 603 and 604. From 532, 541 takes 15 b = 300 (90 and
        // 210) and 542 takes 25 b = 500 (150 and 350).
        assertEquals(Arrays.asList("94011 531 604 10 0 200 0", "94011 532 603 20 0 -240 0", "94011 542 603 0 30 0 285",
                "94011 542 604 0 30 0 75", "94011 541 603 0 50 0 475", "94011 541 604 0 50 0 125",
                "94021 532 603 20 0 240 0", "94021 531 604 10 0 -200 0", "94021 541 603 0 15 0 90", "94021 541 604 0 15 0 210",
                "94021 542 603 0 25 0 150", "94021 542 604 0 25 0 350"), query(String.format(SUB_ENTRIES, "t_cad_plauxpcomsubentry")));
        // A plan run writes no actual sub-entries.
        assertEquals(Arrays.asList("0"), query("select count(*) from t_cad_auxpcomsubentry"));
        assertEquals(Arrays.asList("6 1 1"), query("select ftaskname, fisplandata, fstatus from t_cad_allocreport"));
    }

    /**
     * Bills 9501 to 9503 allocated to cost objects 8801 to 8804; 9503's centre 552 has no
     * standard.
     */
    @Test
    void innerAllocationSharesEachFeeOverTheCostObjectsItMayReach() {
        load("examples/mfg-fee-alloc-inner.sql");
        // 9502 shares 1000 over 110. It rates 9.090909091, and its 454.54 is 1000 less 181.82 and
        // 363.64, not 454.545 rounded up.
        assertEquals("1", new InnerAlloc().doInnerAlloc(Arrays.asList(9501L, 9502L, 9503L), "sca"));
        // 9501 (group 8901: materials 8811, 8812) by labour hours 10/30; 9502 by 731+733*2 = 20/40/50. 8804 differs
        // from the bills in track number, an allocation dimension, and gets nothing.
        assertEquals(Arrays.asList("9501 8801 8811 10 200", "9501 8802 8812 30 600",
                "9502 8801 8811 20 181.82", "9502 8802 8812 40 363.64", "9502 8803 8813 50 454.54"),
                query("select fid, fcostobjectid, fmaterialid, fallocvalue, fallocamt from t_cad_mfgfeealloccoentry order by fid, fseq"));
        // 9503 keeps driver quantity, rate and status at 0.
        assertEquals(Arrays.asList("9501 40 20 1", "9502 110 9.090909091 1", "9503 0 0 0"),
                query("select fid, fcostdriverqty, factualrate, fallocstatus from t_cad_mfgfeeallocco order by 1"));
        // 552 has no standard.
        assertEquals(Arrays.asList("1 9503 552 731 300"),
                query("select fentryseq, fbillid, fcostcenterid, fcostdriverid, famount from t_cad_allocreportdetail"));
        // The calculation report: one header per allocated bill, and the complex driver's own with the formula's steps.
        assertEquals(Arrays.asList("0 731 MCO-9501", "0 732 MCO-9502", "1 732 formula"), query("select fiscalcdata, fcostdriverid,"
                + " case when fiscalcdata = '1' then 'formula' else fallocbillno end from t_cad_alloccalcreport order by 1, 2"));
        // The formula rows give each cost object's two driver terms, with 733 counted twice: 10 +
        // 10, 30 + 10 and 20 + 30.
        assertEquals(Arrays.asList("8801 20 10.0000000000 + 10.0000000000 = 20.0000000000",
                "8802 40 30.0000000000 + 10.0000000000 = 40.0000000000", "8803 50 20.0000000000 + 30.0000000000 = 50.0000000000"),
                query("select fcostobjectid, fallocvalue, fcalcresult from t_cad_alloccreportentry where fid = 9502 and fbizbillid = 0 order by 1"));
    }

    /**
     * With the track number as the only allocation dimension, 9502 gives the same shares as
     * before.
     */
    @Test
    void innerAllocationAppliesASingleAllocationDimension() {
        load("examples/mfg-fee-alloc-inner.sql");
        // The allocation dimension of record 7551 is set to the single value 'tracknumber'.
        Store.runScript("UPDATE t_sca_overheadallotcost SET fallocdim = 'tracknumber' WHERE fid = 7551;");
        assertEquals("1", new InnerAlloc().doInnerAlloc(Arrays.asList(9502L), "sca"));
        // 8804 differs from the bill in track number, the one dimension, and gets nothing.
        assertEquals(Arrays.asList("8801 20 181.82", "8802 40 363.64", "8803 50 454.54"),
                query("select fcostobjectid, fallocvalue, fallocamt from t_cad_mfgfeealloccoentry order by fcostobjectid"));
    }

    /**
     * A second run over the same bills must replace its earlier output, not add to it.
     */
    @Test
    void innerAllocationRunsAgainOverItsOwnCalculationReport() {
        load("examples/mfg-fee-alloc-inner.sql");
        // The first run writes the calculation report that the second run then meets.
        assertEquals("1", new InnerAlloc().doInnerAlloc(Arrays.asList(9501L, 9502L), "sca"));
        assertEquals("1", new InnerAlloc().doInnerAlloc(Arrays.asList(9501L, 9502L), "sca"));
        // There is still one header per bill after the second run.
        assertEquals(Arrays.asList("9501 MCO-9501", "9502 MCO-9502"),
                query("select fid, fallocbillno from t_cad_alloccalcreport where fiscalcdata = '0' order by 1"));
        // 9501 keeps the amounts 200 and 600, not doubled.
        assertEquals(Arrays.asList("9501 200", "9501 600"),
                query("select fid, fallocamt from t_cad_mfgfeealloccoentry where fid = 9501 order by fseq"));
    }

    /**
     * A missing driver value counts as zero rather than excluding the cost object.
     */
    @Test
    void innerAllocationAddsADriverThatACostObjectLacksAsNothing() {
        load("examples/mfg-fee-alloc-inner.sql");
        // 8803 has no machine hours: 731+733*2 = 20/40/20 (sum 80)
        Store.runScript("DELETE FROM t_sca_diycostdriverentry WHERE fentryid = 77333;");
        assertEquals("1", new InnerAlloc().doInnerAlloc(Arrays.asList(9502L), "sca"));
        assertEquals(Arrays.asList("8801 20 250", "8802 40 500", "8803 20 250"),
                query("select fcostobjectid, fallocvalue, fallocamt from t_cad_mfgfeealloccoentry order by fcostobjectid"));
    }

    /**
     * With a divided formula and the multi-factory parameter set for org 101, 9502 shares 1000 by
     * 2, 6 and 1.33.
     */
    @Test
    void innerAllocationDividesCostObjectDriversWithMultipleFactories() {
        load("examples/mfg-fee-alloc-inner.sql");
        // 731/733 per factory: 10/5, 30/5, 20/15 = 2/6/1.33 (sum 9.33)
        Store.runScript("UPDATE t_cad_costdriver SET fformula = '731/733' WHERE fid = 732;"
                + " INSERT INTO t_bos_appparameter (fid, fappid, fviewtype, forgid, facctbook, fparamkey, fparamvalue) VALUES"
                + " (1, '/KIUHEXROK3D', '10', 101, 0, 'multifactoryaccount', 'true');");
        assertEquals("1", new InnerAlloc().doInnerAlloc(Arrays.asList(9502L), "sca"));
        // 214.29 is 1000 × 2/9.33 and 142.86 is 1000 × 1.33/9.33; 8802's 642.85 is 1000 less those
        // two.
        assertEquals(Arrays.asList("8801 214.29", "8802 642.85", "8803 142.86"),
                query("select fcostobjectid, fallocamt from t_cad_mfgfeealloccoentry order by fcostobjectid"));
    }

    /**
     * The aca script adds bill 9504, which is driven by completion-bill receipts.
     */
    @Test
    void innerAllocationUnderAcaSharesByTheReceiptQuantitiesOfTheCompletionBills() {
        // The second script runs after the base inner data and extends it.
        load("examples/mfg-fee-alloc-inner.sql", "src/test/resources/mfgfee/mfg-fee-alloc-inner-aca.sql");
        // Under aca the four bills run together. 9504's 600 over 12 + 18 + 30 = 60 gives 10 per
        // unit: 120, 180 and 300.
        assertEquals("1", new InnerAlloc().doInnerAlloc(Arrays.asList(9501L, 9502L, 9503L, 9504L), "aca"));
        // 9504 by the second-unit quantities 12/18/30 of the receipt entries the completion bills come from (8804: other track number).
        assertEquals(Arrays.asList("8801 12 120", "8802 18 180", "8803 30 300"),
                query("select fcostobjectid, fallocvalue, fallocamt from t_cad_mfgfeealloccoentry where fid = 9504 order by fseq"));
        // 9503 still fails for lack of a standard, while 9504 is allocated.
        assertEquals(Arrays.asList("9501 1", "9502 1", "9503 0", "9504 1"), query("select fid, fallocstatus from t_cad_mfgfeeallocco order by 1"));
    }

    /**
     * A bill with a zero amount is reported with amount 0 instead of failing the run.
     */
    @Test
    void aZeroBillIsReportedWhileTheOthersAreAllocated() {
        load("examples/mfg-fee-alloc-aux.sql");
        // Both the entry and the parallel entry of 9303 are set to zero, so it has nothing to
        // allocate.
        Store.runScript("UPDATE t_cad_auxpcomentry SET fallocamount = 0 WHERE fid = 9303;"
                + " UPDATE t_cad_auxpparentry SET fparallocamount = 0 WHERE fid = 9303;");
        // The run still returns "1", because 9301 and 9302 are allocated.
        assertEquals("1", new AssitProdAlloc().doAssitProdAlloc(Arrays.asList(9301L, 9302L, 9303L), "sca", false, 0L));
        assertEquals(Arrays.asList("9301 1", "9302 1", "9303 0"), query("select fid, fallocstatus from t_cad_auxprodalloc order by 1"));
        // Compared with the first test, the detail row of 9303 now records 0 in place of 80.
        assertEquals(Arrays.asList("1 9303 533 605 0"),
                query("select fentryseq, fbillid, fcostcenterid, fexpenseitemid, famount from t_cad_allocreportdetail"));
    }

    /**
     * A run whose only bill fails returns "3" and writes no allocation rows.
     */
    @Test
    void billsWithoutStandardFailWithTheReportOnly() {
        load("examples/mfg-fee-alloc-aux.sql");
        // Only 9303, which has no standard, is passed.
        assertEquals("3", new AssitProdAlloc().doAssitProdAlloc(Arrays.asList(9303L), "sca", false, 0L));
        // No sub-entries are written, and the single report row has status 3.
        assertEquals(Arrays.asList("0 3"), query("select (select count(*) from t_cad_auxpcomsubentry), fstatus from t_cad_allocreport"));

        // Reloading leaves only this run's report row, as the single row checked below shows.
        load("examples/mfg-fee-alloc-inner.sql");
        // Only 9503, whose centre 552 has no standard, is passed.
        assertEquals("3", new InnerAlloc().doInnerAlloc(Arrays.asList(9503L), "sca"));
        assertEquals(Arrays.asList("0 3"), query("select (select count(*) from t_cad_mfgfeealloccoentry), fstatus from t_cad_allocreport"));
        // The failure is detailed against bill 9503 and centre 552.
        assertEquals(Arrays.asList("1 9503 552"), query("select fentryseq, fbillid, fcostcenterid from t_cad_allocreportdetail"));
    }
}
