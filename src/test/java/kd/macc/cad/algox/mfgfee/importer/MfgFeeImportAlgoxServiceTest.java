/*
 * Feeds fee rows built by rows, with a parameter map from TestData.map, into the import methods of
 * MfgFeeImportAlgoxService. It then checks the returned count and the headers, entries and source
 * links written to the cad tables. Store.reset runs before each test. feeBills seeds source fee
 * bills with freferidentity '0', and flagged reads back those an import set to '1'. The cases
 * cover merging rows with equal dimensions, keeping rows apart by project and track number,
 * turning merging off, skipping groups that sum to zero, and mixing fee and non-production
 * sources.
 */
package kd.macc.cad.algox.mfgfee.importer;

import static kd.macc.cad.TestData.map;
import static kd.macc.cad.TestData.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.Store;
import kd.macc.cad.TestData;

/**
 * The five mfg-fee imports as the host's import operation calls them: fee rows (org 101, cost account 201, manuorg
 * 101, period 301, currency 401) in, bills saved into the entity the parameters name, zero-sum groups only marking
 * their source cad_mfgfeebill rows (freferidentity '1').
 */
public class MfgFeeImportAlgoxServiceTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own service.
     */
    private final MfgFeeImportAlgoxService service = new MfgFeeImportAlgoxService();

    @BeforeEach
    void setUp() {
        // Clears the store so rows written and bills flagged by one test never appear in the next
        // test's queries.
        Store.reset();
    }

    /** Cost centers 501/502, items 601/602, two source bills a group; 9105 and 9106 cancel out. */
    private static DataSet nonProdRows() {
        // Grouped by cost centre and item: 501/601 is 1000 + 500 = 1500, 501/602 is 300 + 120.50 =
        // 420.5, and 502/602 is 200 − 200 = 0.
        return rows("id:L costcenter:L expenseitem:L costdriver:L unit:L allocdim:S totalamount:D",
                "9101 501 601 701 801 - 1000.00", "9102 501 601 701 801 - 500.00", "9103 501 602 701 801 - 300.00",
                "9104 501 602 701 801 - 120.50", "9105 502 602 701 801 - 200.00", "9106 502 602 701 801 - -200.00");
    }

    @Test
    void nonProdImportMergesEqualDimensionsAndMarksOnlyActualZeroGroups() {
        feeBills(9101, 9102, 9103, 9104, 9105, 9106);
        // Plan import first. The zero group makes no bill, so 2 is returned, and plan scheme 77
        // lands on both headers.
        assertEquals(2, service.nonProdImportCalc(nonProdRows(), map("entitytype", "cad_plannonprodalloc",
                "allocDim", new HashSet<String>(), "planscheme", 77L)));
        // The plan import flags nothing, not even 9105 and 9106.
        assertEquals(Arrays.asList(), flagged());
        assertEquals(Arrays.asList("501 601 1500 77", "501 602 420.5 77"),
                query("select fcostcenterid, fexpenseitemid, famount, fplanschemeid from t_cad_plannonprodalloc order by 1, 2"));

        // The same rows as an actual import into cad_nonprodalloc, again giving two bills.
        assertEquals(2, service.nonProdImportCalc(nonProdRows(), map("entitytype", "cad_nonprodalloc",
                "allocDim", new HashSet<String>(), "appnum", "sca")));
        // Actual headers get mold A, bill status A and allocation status 0, along with the rows'
        // driver, unit and app number.
        assertEquals(Arrays.asList("501 601 1500 A A 0 701 801 sca", "501 602 420.5 A A 0 701 801 sca"),
                query("select fcostcenterid, fexpenseitemid, famount, fallocmold, fbillstatus, fallocstatus, fcostdriverid,"
                        + " fbaseunitid, fappnum from t_cad_nonprodalloc order by 1, 2"));
        // Each source row becomes a type A source entry under its merged bill. 9105 and 9106
        // appear under none.
        assertEquals(Arrays.asList("601 9101 A", "601 9102 A", "602 9103 A", "602 9104 A"),
                query("select h.fexpenseitemid, e.fsrcbill, e.ftype from t_cad_nonprodalloc h"
                        + " join t_cad_nonprodsrcentry e on e.fid = h.fid order by 1, 2"));
        // Only the actual import marks the zero group's two source bills.
        assertEquals(Arrays.asList("9105", "9106"), flagged());
    }

    @Test
    void nonProdImportKeepsProjectAndTrackNumberApart() {
        // project and tracknumber are both dimensions, so rows merge only when they agree on both.
        DataSet ds = rows("id:L costcenter:L expenseitem:L costdriver:L unit:L allocdim:S project:L tracknumber:L totalamount:D",
                "9101 501 601 701 801 project,tracknumber 1001 2001 1000.00",
                "9102 501 601 701 801 project,tracknumber 1001 2001 500.00",
                "9103 501 601 701 801 project,tracknumber 1001 2002 300.00",
                "9104 501 601 701 801 project,tracknumber 1002 2001 120.50");
        // Three groups result: 1001/2001 takes 9101 and 9102, while 9103 differs in track number
        // and 9104 in project.
        assertEquals(3, service.nonProdImportCalc(ds, map("entitytype", "cad_nonprodalloc",
                "allocDim", new HashSet<>(Arrays.asList("project", "tracknumber")), "appnum", "sca")));
        assertEquals(Arrays.asList("1001 2001 1500", "1001 2002 300", "1002 2001 120.5"),
                query("select fprojectid, ftracknumberid, famount from t_cad_nonprodalloc order by 1, 2"));
    }

    @Test
    void nonProdImportWithoutMergeMakesOneBillPerSourceBill() {
        feeBills(9101, 9102, 9103, 9104, 9105, 9106);
        // Setting the mergeNonProdImport parameter to '0' turns merging off.
        Store.runScript("INSERT INTO t_cad_bgparam (fid, fkey, fvalue) VALUES (1, 'mergeNonProdImport', '0');");
        // Called without allocDim or appnum: six bills come back, one per row.
        assertEquals(6, service.nonProdImportCalc(nonProdRows(), map("entitytype", "cad_nonprodalloc")));
        // The −200 row stays a bill of its own instead of cancelling 9105.
        assertEquals(Arrays.asList("9101 1000", "9102 500", "9103 300", "9104 120.5", "9105 200", "9106 -200"),
                query("select e.fsrcbill, h.famount from t_cad_nonprodalloc h join t_cad_nonprodsrcentry e on e.fid = h.fid"
                        + " order by 1"));
        // Without merging no group sums to zero, so nothing is flagged.
        assertEquals(Arrays.asList(), flagged());
    }

    @Test
    void auxProdImportMakesOneBillPerCostCenterWithItemEntries() {
        feeBills(9201, 9202, 9203, 9204, 9205);
        // Feebill and nonprod rows are mixed. The cost centre decides the bill, expenseitemstd the
        // comprehensive item, and the "-" allocation method comes out as direct.
        DataSet ds = rows("id:L type:S costcenter:L expenseitem:L expenseitemstd:L costdriver:L unit:L allocmethod:S"
                + " totalamount:D", "9201 feebill 501 601 603 701 801 mutual 800.00",
                "9202 feebill 501 602 603 701 801 mutual 200.00", "9203 feebill 502 601 604 701 801 - 300.00",
                "9301 nonprod 502 602 604 701 801 - 150.00");
        // Two bills: 501 with 800 + 200 = 1000 and 502 with 300 + 150 = 450.
        assertEquals(2, service.auxProdImportCalc(ds, map("entitytype", "cad_auxprodalloc", "publicaux", false,
                "appnum", "sca")));
        assertEquals(Arrays.asList("501 B mutual 603 701 801 1000", "502 B direct 604 701 801 450"),
                query("select h.fcostcenterid, h.fallocmold, h.fallocmethod, c.fexpenseitemid, c.fcostdriverid, c.fbaseunitid,"
                        + " c.fallocamount from t_cad_auxprodalloc h join t_cad_auxpcomentry c on c.fid = h.fid order by 1"));
        // By-item entries keep each row's own expense item and amount.
        assertEquals(Arrays.asList("501 601 800", "501 602 200", "502 601 300", "502 602 150"),
                query("select h.fcostcenterid, p.fparexpenseitemid, p.fparallocamount from t_cad_auxprodalloc h"
                        + " join t_cad_auxpparentry p on p.fid = h.fid order by 1, 2"));
        // "mutual" links the second by-item entry to the first; "direct" links none.
        assertEquals(Arrays.asList("501"), query("select h.fcostcenterid from t_cad_auxprodalloc h join t_cad_auxpparentry"
                + " m on m.fid = h.fid join t_cad_auxpparentry p on p.fpid = m.fentryid and p.fid = h.fid"));
        // Source entries are type A for the feebill rows and type B for the nonprod row 9301.
        assertEquals(Arrays.asList("501 9201 A", "501 9202 A", "502 9203 A", "502 9301 B"),
                query("select h.fcostcenterid, e.fsrcbill, e.ftype from t_cad_auxprodalloc h"
                        + " join t_cad_auxpsrcentry e on e.fid = h.fid order by 1, 2"));

        // A plan import of a zero-sum cost center makes no bill and marks its fee bills.
        DataSet zero = rows("id:L type:S costcenter:L expenseitem:L expenseitemstd:L costdriver:L unit:L allocmethod:S"
                + " totalamount:D", "9204 feebill 503 601 603 701 801 - 50.00", "9205 feebill 503 602 603 701 801 - -50.00");
        // Plan import: 50 − 50 = 0, so no bill is made and 0 is returned.
        assertEquals(0, service.auxProdImportCalc(zero, map("entitytype", "cad_planauxprodalloc", "publicaux", false)));
        assertEquals(Arrays.asList("0"), query("select count(*) from t_cad_planauxprodalloc"));
        // Unlike the non-production plan import, this plan import does flag its fee bills.
        assertEquals(Arrays.asList("9204", "9205"), flagged());
    }

    @Test
    void basicImportFromNonProdAndPoolSumsEachCostCenterAndItem() {
        // Only the feebill ids get t_cad_mfgfeebill rows; the nonprod ids 9501 to 9503 have none.
        feeBills(9401, 9402, 9403);
        // Per cost centre and item: 501/601 is 600 + 400 = 1000, 502/602 is 250 + 130.25 = 380.25,
        // and 502/601 is 90 − 90 = 0.
        DataSet ds = rows("id:L type:S costcenter:L expenseitem:L productgroup:L costdriver:L allocdim:S totalamount:D",
                "9401 feebill 501 601 0 701 - 600.00", "9501 nonprod 501 601 0 701 - 400.00",
                "9402 feebill 502 602 0 701 - 250.00", "9502 nonprod 502 602 0 701 - 130.25",
                "9403 feebill 502 601 0 701 - 90.00", "9503 nonprod 502 601 0 701 - -90.00");
        // Here the parameters are sourceType and appNum, in camel case, whereas the other imports
        // use appnum. The zero group leaves two bills.
        assertEquals(2, service.basProdFroNonProAndPooImp(ds, map("entitytype", "cad_basicalloc",
                "allocDim", new HashSet<String>(), "sourceType", "B", "appNum", "sca")));
        assertEquals(Arrays.asList("501 601 1000 C A B sca 701", "502 602 380.25 C A B sca 701"),
                query("select fcostcenterid, fexpenseitemid, famount, fallocmold, fsrcbilltype, fsourcetype, fappnum,"
                        + " fcostdriverid from t_cad_basicalloc order by 1, 2"));
        assertEquals(Arrays.asList("501 9401 A", "501 9501 B", "502 9402 A", "502 9502 B"),
                query("select h.fcostcenterid, e.fsrcbill, e.ftype from t_cad_basicalloc h"
                        + " join t_cad_basicpsrcentry e on e.fid = h.fid order by 1, 2"));
        // Only 9403 is flagged, because its partner 9503 has no fee-bill row.
        assertEquals(Arrays.asList("9403"), flagged());
    }

    @Test
    void basicImportFromNonProdKeepsProjectAndTrackNumberApart() {
        DataSet ds = rows("id:L type:S costcenter:L expenseitem:L productgroup:L costdriver:L allocdim:S project:L"
                + " tracknumber:L totalamount:D", "9401 feebill 501 601 0 701 project,tracknumber 1001 2001 600.00",
                "9501 nonprod 501 601 0 701 project,tracknumber 1001 2001 400.00",
                "9502 nonprod 501 601 0 701 project,tracknumber 1001 2002 130.25");
        // 9401 and 9501 share project 1001 and track 2001 and merge to 1000. 9502, on track 2002,
        // keeps its 130.25 alone.
        assertEquals(2, service.basProdFroNonProAndPooImp(ds, map("entitytype", "cad_basicalloc",
                "allocDim", new HashSet<>(Arrays.asList("project", "tracknumber")), "sourceType", "B", "appNum", "sca")));
        assertEquals(Arrays.asList("1001 2001 1000", "1001 2002 130.25"),
                query("select fprojectid, ftracknumberid, famount from t_cad_basicalloc order by 1, 2"));
    }

    @Test
    void importsCopyASingleAllocationDimensionOntoTheBill() {
        // With project as the only dimension, the two rows differ in project and stay two bills.
        DataSet ds = rows("id:L type:S costcenter:L expenseitem:L productgroup:L costdriver:L allocdim:S project:L totalamount:D",
                "9401 feebill 501 601 0 701 project 1001 600.00", "9501 nonprod 501 601 0 701 project 1002 400.00");
        assertEquals(2, service.basProdFroNonProAndPooImp(ds, map("entitytype", "cad_basicalloc",
                "allocDim", new HashSet<>(Arrays.asList("project")), "sourceType", "B", "appNum", "sca")));
        assertEquals(Arrays.asList("1001 600", "1002 400"), query("select fprojectid, famount from t_cad_basicalloc order by 1"));

        ds = rows("id:L costcenter:L expenseitem:L costdriver:L unit:L allocdim:S project:L totalamount:D",
                "9101 501 601 701 801 project 1001 1000.00", "9102 501 601 701 801 project 1002 500.00");
        // The same single-dimension copy checked for the non-production import.
        assertEquals(2, service.nonProdImportCalc(ds, map("entitytype", "cad_nonprodalloc",
                "allocDim", new HashSet<>(Arrays.asList("project")), "appnum", "sca")));
        assertEquals(Arrays.asList("1001 1000", "1002 500"), query("select fprojectid, famount from t_cad_nonprodalloc order by 1"));
    }

    @Test
    void basicImportFromAuxMakesOneBillPerComprehensiveItem() {
        // comsubentryid ties each bill's parallel rows to its comprehensive row.
        DataSet ds = rows("id:L type:S benefcostcenter:L expenseitem:L costdriver:L baseunit:L comsubentryid:L amount:D",
                "9601 comprehensive 501 603 701 801 96011 600.00", "9601 parallel 501 601 701 801 96011 450.00",
                "9601 parallel 501 602 701 801 96011 150.00", "9602 comprehensive 502 604 702 801 96021 300.00",
                "9602 parallel 502 601 702 801 96021 300.00", "9603 comprehensive 503 603 701 801 96031 0.00",
                "9604 comprehensive 502 604 702 801 96041 120.50", "9604 parallel 502 602 701 801 96041 120.50");
        // A parallel row takes its comprehensive item, cost driver and unit from the key bill id + cost center.
        assertEquals(3, service.basicProFroAuxProImp(ds, map("entitytype", "cad_basicalloc", "appNum", "sca",
                "9601501", "603@701@801", "9602502", "604@702@801", "9604502", "604@701@801")));
        // There are two heads: 501 with 9601's 600, and 502 with 9602's 300 plus 9604's 120.50 =
        // 420.5. 9603, at 0.00, adds nothing.
        assertEquals(Arrays.asList("501 603 600 701 B D", "502 604 420.5 702 B D"),
                query("select fcostcenterid, fexpenseitemid, famount, fcostdriverid, fsrcbilltype, fsourcetype"
                        + " from t_cad_basicalloc order by 1"));
        // Comprehensive entries carry the comprehensive item, driver and unit, with the summed
        // amount.
        assertEquals(Arrays.asList("501 603 701 801 600", "502 604 702 801 420.5"),
                query("select h.fcostcenterid, c.fcomexpenseitemid, c.fcomcostdriverid, c.fbaseunitid, c.fallocamount"
                        + " from t_cad_basicalloc h join t_cad_basicpcomentry c on c.fid = h.fid order by 1"));
        // 602 on driver 701 keeps its own row beside 601 on 702.
        assertEquals(Arrays.asList("501 601 603 701 801 450", "501 602 603 701 801 150", "502 601 604 702 801 300",
                "502 602 604 701 801 120.5"),
                query("select h.fcostcenterid, p.fparexpenseitemid, p.fcomparexpitemid, p.fparcostdriverid,"
                        + " p.fparbaseunitid, p.fparallocamount from t_cad_basicalloc h"
                        + " join t_cad_basicpparentry p on p.fid = h.fid order by 1, 2"));
        // Each contributing bill gets a type C source entry; 9603 gets none.
        assertEquals(Arrays.asList("501 9601 C", "502 9602 C", "502 9604 C"),
                query("select h.fcostcenterid, e.fsrcbill, e.ftype from t_cad_basicalloc h"
                        + " join t_cad_basicpsrcentry e on e.fid = h.fid order by 1, 2"));
    }

    /** Cost center 501 unallocated (fee and non-production rows), 502 for cost object 9901, 9705/9706 cancel out. */
    private static DataSet innerRows() {
        // 501 has 700 + 300 from fee bills and 100 from the non-production row 9801. 502 has 500 +
        // 250 for cost object 9901 (material 8801), plus an 80 − 80 pair without one.
        return rows("id:L type:S costcenter:L expenseitem:L element:L subelement:L productgroup:L costdriver:L"
                + " costobject:L material:L outsourcetype:S isoutsource:B allocdim:S totalamount:D",
                "9701 feebill 501 601 1001 1101 0 701 0 0 - false - 700.00",
                "9702 feebill 501 602 1001 1101 0 701 0 0 - false - 300.00",
                "9801 nonprod 501 601 1001 1101 0 701 0 0 - false - 100.00",
                "9703 feebill 502 601 1001 1101 0 701 9901 8801 - true - 500.00",
                "9704 feebill 502 602 1001 1101 0 701 9901 8801 - true - 250.00",
                "9705 feebill 502 601 1001 1101 0 701 0 0 - false - 80.00",
                "9706 feebill 502 601 1001 1101 0 701 0 0 - false - -80.00");
    }

    @Test
    void innerImportMergedSumsExpenseItemsAndAllocatesCostObjectsDirectly() {
        feeBills(9701, 9702, 9703, 9704, 9705, 9706);
        // Merged import: two bills, 501 with 1100 and 502 with 750. The 9705/9706 pair makes none.
        assertEquals(2, service.innerCostCenterBillImport(innerRows(), map("isMergeBill", true,
                "allocDim", new HashSet<String>(), "appnum", "sca")));
        // 501, without a cost object, keeps driver 701, status 0 and no direct flag. 502 is marked
        // allocated and direct with driver 0.
        assertEquals(Arrays.asList("501 1100 D 0 0 701 1001 1101 0", "502 750 D 1 1 0 1001 1101 0"),
                query("select fbenefcostcenterid, famount, fallocmold, fallocstatus, fdirectalloc, fcostdriverid, felementid,"
                        + " fsubelementid, fallocexpenseitemid from t_cad_mfgfeeallocco order by 1"));
        // Collection entries per source type and item. The non-production row is type C here but
        // type B among the source entries.
        assertEquals(Arrays.asList("501 A 601 700", "501 A 602 300", "501 C 601 100", "502 A 601 500", "502 A 602 250"),
                query("select h.fbenefcostcenterid, c.fcolsrctype, c.fsrcexpenseitemid, c.fsrcamt from t_cad_mfgfeeallocco h"
                        + " join t_cad_mfgfeealloccoexpentry c on c.fid = h.fid order by 1, 2, 3"));
        assertEquals(Arrays.asList("501 9701 601 700 A", "501 9702 602 300 A", "501 9801 601 100 B", "502 9703 601 500 A",
                "502 9704 602 250 A"), query("select h.fbenefcostcenterid, s.fexpbillid, s.fexpenseitemid, s.fcolamt,"
                        + " s.fsrctype from t_cad_mfgfeeallocco h join t_cad_mfgfeealloccosrcentry s on s.fid = h.fid order by 1, 2"));
        // One cost-object entry for 502: 500 + 250 = 750 to 9901, outsource type C.
        assertEquals(Arrays.asList("8801 9901 750 C"),
                query("select fmaterialid, fcostobjectid, fallocamt, foutsourcetype from t_cad_mfgfeealloccoentry"));
        // The cancelling pair's source bills are flagged.
        assertEquals(Arrays.asList("9705", "9706"), flagged());
    }

    @Test
    void innerImportUnmergedKeepsEachSourceBillAndItsExpenseItem() {
        feeBills(9701, 9702, 9703, 9704, 9705, 9706);
        // Unmerged, every row becomes a bill, including 9801 and both cancelling rows, seven in
        // all.
        assertEquals(7, service.innerCostCenterBillImport(innerRows(), map("isMergeBill", false)));
        assertEquals(Arrays.asList("9701 700 601", "9702 300 602", "9703 500 601", "9704 250 602", "9705 80 601",
                "9706 -80 601", "9801 100 601"), query("select s.fexpbillid, h.famount, h.fallocexpenseitemid"
                        + " from t_cad_mfgfeeallocco h join t_cad_mfgfeealloccosrcentry s on s.fid = h.fid order by 1"));
        // No merged group exists, so none sums to zero and nothing is flagged.
        assertEquals(Arrays.asList(), flagged());
    }

    /** A DataSet of the head columns org, costaccount, manuorg, period, currency and the given ones (TestData.rows). */
    private static DataSet rows(String columns, String... lines) {
        // Prefixes every line with the head values 101 201 101 301 401, so test rows list only
        // their own columns.
        String[] headLines = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            headLines[i] = "101 201 101 301 401 " + lines[i];
        }
        return TestData.rows("org:L costaccount:L manuorg:L period:L currency:L " + columns, headLines);
    }

    /** Source mfg-fee bills, not yet imported. */
    private static void feeBills(long... ids) {
        StringBuilder sql = new StringBuilder();
        for (long id : ids) {
            // Starting at '0' lets flagged see only the marks an import sets.
            sql.append("INSERT INTO t_cad_mfgfeebill (fid, freferidentity) VALUES (").append(id).append(", '0');\n");
        }
        Store.runScript(sql.toString());
    }

    private static List<String> flagged() {
        // Ids of source bills that an import has marked, in ascending order.
        return query("select fid from t_cad_mfgfeebill where freferidentity = '1' order by fid");
    }
}
