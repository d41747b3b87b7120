/*
 * Drives the two allocation entry points, NotProdAlloc.doNotProdAlloc and
 * BasicProdAlloc.doBasicAlloc, over example data put in place by TestData.load. It checks what
 * they write through TestData.query, which returns each row as its column values joined by spaces.
 * Each test loads its data, sometimes alters it with Store.runScript, then makes a run and
 * compares the result code, the allocation entries, the bill headers and the report tables. The
 * expected code is "1" when some bill is allocated and "3" when none is or a check stops the run.
 * Plan runs pass true and 311 and are checked against the plan tables.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import static kd.macc.cad.TestData.load;
import static kd.macc.cad.TestData.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.db.Store;

/**
 * The non-production and basic-production allocations as the "allocate" operation calls them, on
 * examples/mfg-fee-alloc-nonprod.sql and examples/mfg-fee-alloc-basic.sql: each bill's amount shared over the
 * beneficiary cost centres in proportion to the driver values (a custom driver and a complex one), every share but the
 * last rounded to 2 decimals and the last taking the rest; a bill without standard and one whose values sum to zero
 * only reported.
 */
public class NotProdAndBasicProdAllocTest {

    /**
     * Report details as the failed check's number, bill, sending cost centre, beneficiary (0 when
     * the bill has no standard), amount and value, ordered by check, bill and beneficiary so
     * several failures compare in a fixed order.
     */
    private static final String REPORT_DETAILS = "select fentryseq, fbillid, fcostcenterid, fbenefcostcenterid, famount, fvalue"
            + " from t_cad_allocreportdetail order by 1, 2, 4";

    @Test
    void nonProductionActualSharesByCustomAndFormulaDriverAndReportsTheRest() {
        load("examples/mfg-fee-alloc-nonprod.sql");
        // The arguments are the bill entity, the bill ids, the app number, the plan flag and a
        // long that is 0 for actual runs and 311 for plan runs. 8103 and 8104 fail their checks
        // while 8101 and 8102 allocate, and the run still returns "1".
        assertEquals("1", new NotProdAlloc().doNotProdAlloc("cad_nonprodalloc", Arrays.asList(8101L, 8102L, 8103L, 8104L),
                "sca", false, 0L));
        // 1234.56 by floor area 30/50/20; 1000 by 701*2+703 = 65/120/75 (sum 260). Ascending values, the last takes the rest.
        assertEquals(Arrays.asList("8101 0 513 246.91 20", "8101 1 511 370.37 30", "8101 2 512 617.28 50",
                "8102 0 511 250 65", "8102 1 513 288.46 75", "8102 2 512 461.54 120"),
                query("select fid, fseq, fbenefcostcenterid, fallocamt, fallocvalue from t_cad_nonprodallocentry order by 1, 2"));
        // Because the last share is the remainder, each bill adds back to its amount exactly:
        // 246.91 + 370.37 = 617.28, and 1234.56 − 617.28 = 617.28 for 512; 1000 − 250 − 288.46 =
        // 461.54 for 512.
        assertEquals(Arrays.asList("8101 1234.56", "8102 1000"),
                query("select fid, sum(fallocamt) from t_cad_nonprodallocentry group by fid order by 1"));
        // Only the allocated bills get their driver and the allocated status.
        assertEquals(Arrays.asList("8101 701 1 1 1", "8102 702 1 1 1", "8103 0 0 0 0", "8104 0 0 0 0"),
                query("select fid, fcostdriverid, fallocstatus, fallocorid, case when falloctime is null then 0 else 1 end"
                        + " from t_cad_nonprodalloc order by 1"));
        // Check 1: no standard (502); check 3: the values of 503's standard sum to zero. The run itself succeeded.
        assertEquals(Arrays.asList("1 8103 502 0 300 0", "3 8104 503 511 200 0", "3 8104 503 512 200 0"), query(REPORT_DETAILS));
        // The successful run has task 1, one entry for each of checks 1 to 3 and actual data
        // (fisplandata 0). Every entry has result 1 even though checks 1 and 3 logged details, so
        // failed bills do not fail the run.
        assertEquals(Arrays.asList("1 1 0 1", "1 2 0 1", "1 3 0 1"), query("select r.ftaskname, e.fseq, r.fisplandata, e.fallocresult"
                + " from t_cad_allocreport r join t_cad_allocreportentry e on e.fid = r.fid where r.fstatus = '1' order by 2"));
    }

    @Test
    void formulaDriverTakesZeroForAZeroDivisorAndKeepsTheValueOfABeneficiaryMissingOnOneSide() {
        // Same example, with driver 702's formula changed so a division meets both a zero divisor
        // and a missing value.
        load("examples/mfg-fee-alloc-nonprod.sql");
        // 701+703/703: 703 is 0 for 512 and has no value for 513, so 511 = 30+1, 512 = 50+0, 513 = 20+nothing = 20
        Store.runScript("UPDATE t_cad_costdriver SET fformula = '701+703/703' WHERE fid = 702;"
                + " UPDATE t_sca_diycostdriverentry SET fentryqty = 0 WHERE fentryid = 77032;"
                + " DELETE FROM t_sca_diycostdriverentry WHERE fentryid = 77033;");
        // Only bill 8102 is run, and it still succeeds despite the zero divisor.
        assertEquals("1", new NotProdAlloc().doNotProdAlloc("cad_nonprodalloc", Arrays.asList(8102L), "sca", false, 0L));
        // Values 20/31/50 sum to 101 and are ordered ascending: 1000×20/101 = 198.0198 → 198.02
        // and 1000×31/101 = 306.93. 512 takes the rest, 1000 − 198.02 − 306.93 = 495.05.
        assertEquals(Arrays.asList("513 20 198.02", "511 31 306.93", "512 50 495.05"),
                query("select fbenefcostcenterid, fallocvalue, fallocamt from t_cad_nonprodallocentry order by fseq"));
    }

    @Test
    void formulaDriverExpandsComplexDriversNestedTwoLevelsDeep() {
        load("examples/mfg-fee-alloc-nonprod.sql");
        // 702 = 704+703, 704 = 705*2, 705 = 701: the same 701*2+703 = 65/120/75 as the example
        Store.runScript("UPDATE t_cad_costdriver SET fformula = '704+703' WHERE fid = 702;"
                + " INSERT INTO t_cad_costdriver (fid, fnumber, fname, fstatus, fenable, fappnum, fallocclass, fiscomplexcd,"
                + " fislinkresource, fisrelatedwork, fformula) VALUES (704, 'CD704', 'Double area', 'C', '1', 'sca', 'COSTCENTER', '1', '0', '0', '705*2'),"
                + " (705, 'CD705', 'Area', 'C', '1', 'sca', 'COSTCENTER', '1', '0', '0', '701');");
        // Both inserted drivers are marked complex (fiscomplexcd '1') and carry formulas. The run
        // expands them through 704 and 705 down to 701 and 703.
        assertEquals("1", new NotProdAlloc().doNotProdAlloc("cad_nonprodalloc", Arrays.asList(8102L), "sca", false, 0L));
        // Identical to the unmodified example for 8102: 65/75/120 over 260 gives 250 and 288.46
        // rounded, and 461.54 as the remainder.
        assertEquals(Arrays.asList("511 65 250", "513 75 288.46", "512 120 461.54"),
                query("select fbenefcostcenterid, fallocvalue, fallocamt from t_cad_nonprodallocentry order by fseq"));
    }

    @Test
    void nonProductionPlanReadsPlanValuesAndWritesThePlanTables() {
        load("examples/mfg-fee-alloc-nonprod.sql");
        // Plan run: the plan bill entity, the flag true and 311. Shares: 1234.56×25% = 308.64 and
        // ×35% = 432.096 → 432.1, with remainder 493.82. Likewise 1000×65/255 = 254.90 and ×90/255
        // = 352.94, with remainder 392.16.
        assertEquals("1", new NotProdAlloc().doNotProdAlloc("cad_plannonprodalloc", Arrays.asList(8201L, 8202L), "sca", true, 311L));
        // Plan floor area 40/35/25; plan 701*2+703 = 90/100/65 (sum 255).
        assertEquals(Arrays.asList("8201 513 308.64", "8201 512 432.1", "8201 511 493.82",
                "8202 513 254.9", "8202 511 352.94", "8202 512 392.16"),
                query("select fid, fbenefcostcenterid, fallocamt from t_cad_plnonprodentry order by fid, fseq"));
        // Plan headers receive their driver and allocated status just as actual ones do.
        assertEquals(Arrays.asList("8201 701 1", "8202 702 1"), query("select fid, fcostdriverid, fallocstatus from t_cad_plannonprodalloc order by 1"));
        // The actual entry table stays empty, so the plan run writes to the plan tables only.
        assertEquals(Arrays.asList("0"), query("select count(*) from t_cad_nonprodallocentry"));
        // A single report row: task 5, marked as plan data, status 1.
        assertEquals(Arrays.asList("5 1 1"), query("select ftaskname, fisplandata, fstatus from t_cad_allocreport"));
    }

    @Test
    void nothingToAllocateFailsWithTheReportOnly() {
        load("examples/mfg-fee-alloc-nonprod.sql");
        // Only 8103, which has no standard, is run, so nothing is allocated and "3" comes back.
        // The report is still written with status 3 and its check 1 detail.
        assertEquals("3", new NotProdAlloc().doNotProdAlloc("cad_nonprodalloc", Arrays.asList(8103L), "sca", false, 0L));
        assertEquals(Arrays.asList("0"), query("select count(*) from t_cad_nonprodallocentry"));
        assertEquals(Arrays.asList("3"), query("select fstatus from t_cad_allocreport"));
        assertEquals(Arrays.asList("1 8103 502 0 300 0"), query(REPORT_DETAILS));

        // Reloads with the basic example. The assertions below see only the basic run's single
        // report.
        load("examples/mfg-fee-alloc-basic.sql");
        // 9103 fails check 2 and 9104 fails check 3, the same as in the full basic run, so no bill
        // allocates.
        assertEquals("3", new BasicProdAlloc().doBasicAlloc(Arrays.asList(9103L, 9104L), "sca", false, 0L));
        // Both counts come back in one row: no entries, and no header marked allocated.
        assertEquals(Arrays.asList("0 0"), query("select (select count(*) from t_cad_basicallocentry), count(*) from t_cad_basicalloc"
                + " where fallocstatus = '1'"));
        assertEquals(Arrays.asList("3"), query("select fstatus from t_cad_allocreport"));
        assertEquals(Arrays.asList("2 9103 512 0 300 0", "3 9104 513 521 200 0", "3 9104 513 522 200 0"), query(REPORT_DETAILS));
    }

    @Test
    void basicProductionActualWritesBillEntriesAndTheSubEntriesOfItsCollectionRows() {
        load("examples/mfg-fee-alloc-basic.sql");
        // Runs all four basic bills. 9101 (source type A) and 9102 (source type B) allocate, while
        // 9103 and 9104 only report.
        assertEquals("1", new BasicProdAlloc().doBasicAlloc(Arrays.asList(9101L, 9102L, 9103L, 9104L), "sca", false, 0L));
        // Source type A: the head item 601 (900) by machine hours 10/25/15.
        assertEquals(Arrays.asList("9101 0 521 601 711 10 180", "9101 1 523 601 711 15 270", "9101 2 522 601 711 25 450"),
                query("select fid, fseq, fentrycostcenterid, fentryexpenseitemid, fentrycostdriverid, fentryqty, fentryamount"
                        + " from t_cad_basicallocentry order by 1, 2"));
        // Source type B: comprehensive 603 (500) by machine hours, 604 (777.77) by (711+713)/2 = 12/33/30.
        assertEquals(Arrays.asList("91021 521 603 10 100", "91021 523 603 15 150", "91021 522 603 25 250",
                "91022 521 604 12 124.44", "91022 523 604 30 311.11", "91022 522 604 33 342.22"),
                query("select fentryid, fsubcostcenterid, fcomsubexpenseitemid, fsubqty, fsubamt from t_cad_basicpcomsubentry order by 1, fseq"));
        // 604's 777.77 over 12/30/33 (sum 75) gives 124.4432 → 124.44 and 311.108 → 311.11, and
        // 522 takes 777.77 − 124.44 − 311.11 = 342.22. Each comprehensive row keeps its driver sum
        // and the amount it shared.
        assertEquals(Arrays.asList("91021 50 500", "91022 75 777.77"),
                query("select fentryid, fcostdriverqty, fallocsum from t_cad_basicpcomentry order by 1"));
        // The by-item rows follow their comprehensive item's standard and keep their own item.
        assertEquals(Arrays.asList("91023 601 100 150 250", "91024 602 124.44 311.11 342.22"),
                query("select fentryid, max(fparsubexpenseitemid), sum(case when fparsubcostcenterid = 521 then fparsubamt end),"
                        + " sum(case when fparsubcostcenterid = 523 then fparsubamt end), sum(case when fparsubcostcenterid = 522"
                        + " then fparsubamt end) from t_cad_basicpparsubentry group by fentryid order by 1"));
        // The by-item rows carry the same driver sums and totals as the comprehensive rows 91021
        // and 91022.
        assertEquals(Arrays.asList("91023 50 500", "91024 75 777.77"),
                query("select fentryid, fparcostdriverqty, fparallocsum from t_cad_basicpparentry order by 1"));
        // Only the two allocated bills get status 1.
        assertEquals(Arrays.asList("9101 1", "9102 1", "9103 0", "9104 0"), query("select fid, fallocstatus from t_cad_basicalloc order by 1"));
        // The same check 2 and check 3 details as when the two failing bills run alone.
        assertEquals(Arrays.asList("2 9103 512 0 300 0", "3 9104 513 521 200 0", "3 9104 513 522 200 0"), query(REPORT_DETAILS));
    }

    @Test
    void basicProductionStopsAtALoopOfCostCentresAndReportsItsPath() {
        load("examples/mfg-fee-alloc-basic.sql");
        // line 521 sends its depreciation back to the workshop 511
        Store.runScript("INSERT INTO t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, fappnum, forgid, fmanuorgid, fcostcenterid,"
                + " fissender, fisexpense, fisbeneficiary, fallocmold, fexecondition) VALUES (7521, 'STD-521', 'C', 'sca', 101, 101, 521, '1', '1', '1', 'C', '');"
                + " INSERT INTO t_sca_mfgfeeallocstdentry (fid, fentryid, fseq, fexpenseitemid, fcostdriverid) VALUES (7521, 75211, 1, 601, 711);"
                + " INSERT INTO t_sca_mfgfeeallocstdsubentry (fentryid, fdetailid, fseq, fbenefcostcenterid) VALUES (75211, 752111, 1, 511);"
                + " INSERT INTO t_sca_diycostdriver (fid, fbillno, fappnum, forgid, fmanuorgid, fcostaccountid, fcostcenterid, fcostdriverid,"
                + " feffectperiodid, feffectdate, fexpdate) VALUES (7721, 'DIY-7721', 'sca', 101, 101, 201, 521, 711, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00');"
                + " INSERT INTO t_sca_diycostdriverentry (fid, fentryid, fseq, fbenefcostcenterid, fentryqty) VALUES (7721, 77211, 1, 511, 5);");
        // The added standard makes 521 send back to 511, so the run returns "3". Bill 9101, which
        // allocates in the full run, stays unallocated.
        assertEquals("3", new BasicProdAlloc().doBasicAlloc(Arrays.asList(9101L), "sca", false, 0L));
        assertEquals(Arrays.asList("9101 0"), query("select fid, fallocstatus from t_cad_basicalloc where fid = 9101"));
        // the loop's check (5) fails and with it the report
        assertEquals(Arrays.asList("5 3"), query("select e.fseq, r.fstatus from t_cad_allocreport r join t_cad_allocreportentry e"
                + " on e.fid = r.fid where e.fallocresult = '2'"));
        // The check 5 detail has 511 as both sender and beneficiary and the amount 180. The loop's
        // path, joined by '@', follows the message.
        assertEquals(Arrays.asList("5 9101 511 511 180 存在循环分配。: 511@521@511"), query("select fentryseq, fbillid, fcostcenterid,"
                + " fbenefcostcenterid, famount, fdetailinfo from t_cad_allocreportdetail"));
    }

    @Test
    void basicProductionSharesByTheReceiptQuantitiesOfTheCompletionBills() {
        // A second script is loaded on top of the basic example to supply the completion-bill
        // receipt data for 512.
        load("examples/mfg-fee-alloc-basic.sql", "src/test/resources/mfgfee/mfg-fee-alloc-basic-assist.sql");
        // Unlike with the plain example, 9103 now allocates: 300 × 30/100 = 90 and 300 × 70/100 =
        // 210.
        assertEquals("1", new BasicProdAlloc().doBasicAlloc(Arrays.asList(9101L, 9102L, 9103L, 9104L), "sca", false, 0L));
        // 512's 300 by the second-unit quantities 30/70 of the receipt entries; 9101 as without that standard.
        assertEquals(Arrays.asList("9101 521 10 180", "9101 523 15 270", "9101 522 25 450", "9103 521 30 90", "9103 522 70 210"),
                query("select fid, fentrycostcenterid, fentryqty, fentryamount from t_cad_basicallocentry order by fid, fseq"));
    }

    @Test
    void basicProductionSendsNothingFromADisabledCostCentreGroup() {
        load("examples/mfg-fee-alloc-basic.sql");
        // The group 8802 (512), disabled, would send 601 by 711 to 521 and 522.
        Store.runScript("INSERT INTO t_cad_costcentergroup (fid, forgid, fstatus, fenable, feffectdate, fexpdate) VALUES"
                + " (8802, 101, 'C', '0', '2024-01-01 00:00:00', '2099-12-31 00:00:00');"
                + " INSERT INTO t_cad_costcentergroupentry (fid, fentryid, fseq, fcostcenterid) VALUES (8802, 88021, 1, 512);"
                + " INSERT INTO t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, fappnum, forgid, fmanuorgid, fcostcentergroupid,"
                + " fissender, fisexpense, fisbeneficiary, fallocmold, fexecondition) VALUES (7512, 'STD-8802', 'C', 'sca', 101, 101, 8802, '0', '1', '1', 'C', '');"
                + " INSERT INTO t_sca_mfgfeeallocstdentry (fid, fentryid, fseq, fexpenseitemid, fcostdriverid) VALUES (7512, 75121, 1, 601, 711);"
                + " INSERT INTO t_sca_mfgfeeallocstdsubentry (fentryid, fdetailid, fseq, fbenefcostcenterid) VALUES (75121, 751211, 1, 521), (75121, 751212, 2, 522);"
                + " INSERT INTO t_sca_diycostdriver (fid, fbillno, fappnum, forgid, fmanuorgid, fcostaccountid, fcostcenterid, fcostdriverid,"
                + " feffectperiodid, feffectdate, fexpdate) VALUES (7712, 'DIY-7712', 'sca', 101, 101, 201, 512, 711, 301, '2024-01-01 00:00:00', '2099-12-31 00:00:00');"
                + " INSERT INTO t_sca_diycostdriverentry (fid, fentryid, fseq, fbenefcostcenterid, fentryqty) VALUES (7712, 77121, 1, 521, 10), (7712, 77122, 2, 522, 30);");
        // With the group disabled (fenable '0'), 9103 still sends nothing and the run returns "3".
        assertEquals("3", new BasicProdAlloc().doBasicAlloc(Arrays.asList(9103L), "sca", false, 0L));
        assertEquals(Arrays.asList("0"), query("select count(*) from t_cad_basicallocentry"));
        // The report holds the same check 2 detail as when the group does not exist.
        assertEquals(Arrays.asList("2 9103 512 0 300 0"), query(REPORT_DETAILS));
    }

    @Test
    void basicProductionPlanReadsPlanValuesAndWritesThePlanTables() {
        load("examples/mfg-fee-alloc-basic.sql");
        // 9201's 900 over 20/30/50 splits exactly into 180/270/450. 9202's 777.77 over 15/22/35
        // (sum 72) gives 162.035 → 162.04 and 237.651 → 237.65, and 523, with the largest value,
        // takes the remaining 378.08.
        assertEquals("1", new BasicProdAlloc().doBasicAlloc(Arrays.asList(9201L, 9202L), "sca", true, 311L));
        // Plan machine hours 20/30/50; plan (711+713)/2 = 15/22/35 (sum 72).
        assertEquals(Arrays.asList("9201 521 180", "9201 522 270", "9201 523 450", "9202 521 162.04", "9202 522 237.65", "9202 523 378.08"),
                query("select fid, fentrycostcenterid, fentryamount from t_cad_plbasicallocentry order by fid, fseq"));
        assertEquals(Arrays.asList("9201 1", "9202 1"), query("select fid, fallocstatus from t_cad_planbasicalloc order by 1"));
        // A single report row: task 7, plan data, status 1.
        assertEquals(Arrays.asList("7 1 1"), query("select ftaskname, fisplandata, fstatus from t_cad_allocreport"));
    }
}
