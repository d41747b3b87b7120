package kd.macc.cad.algox.report;

import static kd.macc.cad.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.algox.constants.MfgFeeBillLogarithmParam;

/**
 * The collection difference report as the report plug-in calls it, on report/mfg-fee-difference.sql: ledger
 * movements 1001 800, 1002 500, 1003 700 against fees collected from vouchers 1001 500 + 300, 1002 450, 1004 200;
 * payables in USD against the fees collected from them.
 */
public class MfgFeeBillLogarithmQueryAlgoxServiceTest {

    @BeforeEach
    public void loadData() {
        load("src/test/resources/report/mfg-fee-difference.sql");
    }

    private static MfgFeeBillLogarithmParam param(String srcsys, boolean onlyShowDiff, boolean apExchangeRate) {
        MfgFeeBillLogarithmParam param = new MfgFeeBillLogarithmParam();
        param.setOrg(BusinessDataServiceHelper.loadSingle(1L, "bos_org"));
        param.setCostAccount(BusinessDataServiceHelper.loadSingle(10L, "cal_bd_costaccount"));
        param.setMulPeriod(BusinessDataServiceHelper.loadSingle(3L, "bd_period"));
        param.setCurrency(BusinessDataServiceHelper.loadSingle(1L, "bd_currency"));
        param.setAccountViewIds(new HashSet<>(Arrays.asList(1001L, 1002L, 1003L, 1004L)));
        param.setAppnum("sca");
        param.setSrcsys(srcsys);
        param.setOnlyShowDiff(onlyShowDiff);
        param.setIsApExchangeRate(apExchangeRate);
        param.setApBasecurrency(2L);
        return param;
    }

    private static List<Row> report(MfgFeeBillLogarithmParam param) {
        List<Row> rows = new ArrayList<>();
        for (Row row : new MfgFeeBillLogarithmQueryAlgoxService().getQueryDataSet(param)) {
            rows.add(row);
        }
        return rows;
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /** A row of the payables part: payable amount and collected amount (null: none). */
    private static void assertApRow(Row row, String billNo, String payable, String collected) {
        assertEquals(billNo, row.getString("billno"));
        if (payable == null) {
            assertNull(row.get("localamt"));
        } else {
            assertAmount(payable, row.getBigDecimal("localamt"));
        }
        if (collected == null) {
            assertNull(row.get("totalamount"));
        } else {
            assertAmount(collected, row.getBigDecimal("totalamount"));
        }
    }

    /** A row of the GL part: ledger amount (null: not checked), collected amount (null: none), difference. */
    private static void assertGlRow(Row row, Long account, Long costCenter, String periodName, String ledger, String collected,
            String diff) {
        assertEquals(account, row.getLong("accountnumber"));
        assertEquals(costCenter, row.getLong("costcenter"));
        assertEquals(periodName, row.getString("periodname"));
        if (ledger != null) {
            assertAmount(ledger, row.getBigDecimal("biztotalamount"));
        }
        if (collected == null) {
            assertNull(row.get("totalamount"));
        } else {
            assertAmount(collected, row.getBigDecimal("totalamount"));
        }
        assertAmount(diff, row.getBigDecimal("diffamount"));
    }

    @Test
    public void ledgerAgainstCollectedPerAccount() {
        List<Row> rows = report(param("A", false, false));
        assertEquals(11, rows.size());
        // Sorted by line type, account (none first), then detail rows ('0') before the account's subtotal ('1').
        // Collected only: the difference is the collected amount.
        assertGlRow(rows.get(0), null, 202L, "0", null, "200", "200");
        // The account-less groups of both sides (ledger-only rows have no collected account, collected-only rows no
        // ledger account) meet in the per-account inner join, as null keys match: a subtotal row with no amounts.
        assertEquals("1", rows.get(1).getString("periodname"));
        assertNull(rows.get(1).get("accountnumber"));
        assertNull(rows.get(1).get("totalamount"));
        assertNull(rows.get(1).get("diffamount"));
        assertGlRow(rows.get(2), null, null, "1", null, "200", "200");
        // Matched: every detail row carries the account's difference, collected total minus ledger.
        assertGlRow(rows.get(3), 1001L, 201L, "0", "800", "500", "0");
        assertGlRow(rows.get(4), 1001L, 202L, "0", "800", "300", "0");
        assertGlRow(rows.get(5), 1001L, null, "1", "800", "800", "0");
        assertGlRow(rows.get(6), 1002L, 201L, "0", "500", "450", "-50");
        assertGlRow(rows.get(7), 1002L, null, "1", "500", "450", "-50");
        // Ledger only: minus the ledger amount.
        assertGlRow(rows.get(8), 1003L, null, "0", "700", null, "-700");
        assertGlRow(rows.get(9), 1003L, null, "1", "700", null, "-700");
        // Grand total: line type 1.
        assertGlRow(rows.get(10), null, null, "2", "2000", "1450", "-550");
        assertEquals(1L, rows.get(10).getLong("linetype"));
        assertEquals(3L, rows.get(3).getLong("period"));
        assertEquals(10L, rows.get(3).getLong("costaccountfield"));

        // Only the differences: account 1001 goes, with its share of the totals.
        rows = report(param("A", true, false));
        assertEquals(8, rows.size());
        assertGlRow(rows.get(3), 1002L, 201L, "0", "500", "450", "-50");
        assertGlRow(rows.get(7), null, null, "2", "1200", "650", "-550");
    }

    @Test
    public void subtotalOfACollectedOnlyAccountHasNoLedgerAmount() {
        List<Row> rows = report(param("A", false, false));
        // The subtotal of 1004, collected only, has no ledger amount.
        assertGlRow(rows.get(2), null, null, "1", null, "200", "200");
        assertNull(rows.get(2).get("biztotalamount"));
    }

    @Test
    public void earlierCollectionsUnderAnotherExpenseItemLeaveTheBusinessBookingAlone() {
        // December also collected 60 from PO-001 line 2 under expense item 303, which the payable of item 302 doesn't take.
        Store.runScript("INSERT INTO t_cad_mfgfeebill (fid, fbillno, forgid, fcostaccountid, fperiodid, fcurrencyid, fappnum, fsourcetype,"
                + " fsrcbilltype, faccountid, fcostcenterid, fexpenseitemid, fcostobjectid, ftotalamount) VALUES"
                + " (191, 'MF-091', 1, 10, 2, 1, 'sca', 'SYS', 'AP_BUS', 0, 202, 303, 702, 60);");
        List<Row> rows = report(param("B", false, true));
        assertEquals(3, rows.size());
        assertApRow(rows.get(1), "MF-012", "395", "300");
    }

    @Test
    public void payablesAgainstCollectedPerSourceLine() {
        // Converted to CNY at the payable's rate. PO-001 line 1: 100 USD = 710, collected 710: no row.
        List<Row> rows = report(param("B", false, true));
        assertEquals(3, rows.size());
        // PO-002 line 1: 10 USD = 71, nothing collected.
        assertApRow(rows.get(0), null, "71", null);
        // PO-001 line 2, business-booked: 50 USD now (355) + 20 in December at 7.0 (140) - 100 collected in
        // December = 395, against 300 collected now.
        assertApRow(rows.get(1), "MF-012", "395", "300");
        assertEquals(202L, rows.get(1).getLong("costcenter"));
        // MF-013: collected with no payable.
        assertApRow(rows.get(2), "MF-013", null, "40");

        // Without conversion the USD amounts stand against the collected CNY.
        rows = report(param("B", false, false));
        assertEquals(4, rows.size());
        assertApRow(rows.get(1), "MF-011", "100", "710");
        assertApRow(rows.get(2), "MF-012", "-30", "300");
    }

    @Test
    public void bothSourcesWithOnlyTheDifferences() {
        // The ledger part (8 rows, as with "A") comes first, then the payables part in the same columns.
        List<Row> rows = report(param("AB", true, true));
        assertEquals(11, rows.size());
        assertGlRow(rows.get(7), null, null, "2", "1200", "650", "-550");
        assertAmount("395", rows.get(9).getBigDecimal("localamt"));
        assertAmount("300", rows.get(9).getBigDecimal("totalamount"));
        assertEquals(202L, rows.get(9).getLong("costcenter"));
    }
}
