package kd.macc.cad.algox.mfgfee.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * The cost-center manufacturing-fee report as the report plug-in calls it: fee rows in the columns of
 * dataRowMeta in, report rows out. Labels: "小计" subtotal, "成本中心合计" cost center, "期间合计" period,
 * "总合计" grand total.
 */
public class MfgCostcenterRptAlgoxServiceTest {

    /**
     * Two periods, cost centers CC01/CC02, expense items EXP01/EXP02. P1: bill 1 (A, CC01/EXP01, 100)
     * allocated to CC03 (bill1Lines); bill 2 (B, CC01/EXP02, 50) allocated 30; bill 3 (C, CC02/EXP01, 80)
     * not allocated; D row (CC02/EXP02, element E01) collected 30 of which 20 allocated. P2: bill 5 (A,
     * CC01/EXP01, 120) and bill 6 (C, CC02/EXP02, 70) fully allocated; D row (CC01/EXP02) 40, all allocated.
     */
    private static List<Object[]> rows(Object[]... bill1Lines) {
        List<Object[]> rows = new ArrayList<>(Arrays.asList(bill1Lines));
        rows.add(row(2, "B", 1, 201, 302, "50", 203, "30", "0", "1"));
        rows.add(row(3, "C", 1, 202, 301, "80", 0, "0", "0", "0"));
        rows.add(row(4, "D", 1, 202, 302, "30", 0, "0", "20", "1"));
        rows.add(row(5, "A", 2, 201, 301, "120", 203, "120", "0", "1"));
        rows.add(row(6, "C", 2, 202, 302, "70", 204, "70", "0", "1"));
        rows.add(row(7, "D", 2, 201, 302, "40", 0, "0", "40", "1"));
        return rows;
    }

    /** One fee row in the order of MfgCostcenterRptAlgoxService.dataRowMeta; D rows carry element E01. */
    private static Object[] row(long id, String billType, long period, long costCenter, long expenseItem, String collect,
            long benef, String alloc, String unabsorbed, String allocStatus) {
        boolean element = "D".equals(billType);
        return new Object[] { id, 1L, 10L, 601L, new BigDecimal(alloc).divide(BigDecimal.TEN), "2024-0" + period, 1L, "M01",
                costCenter, "CC0" + (costCenter - 200), expenseItem, "EXP0" + (expenseItem - 300), new BigDecimal(collect),
                benef, benef == 0 ? " " : "CC0" + (benef - 200), element ? 401L : 0L, element ? "E01" : " ",
                element ? 501L : 0L, element ? "SE01" : " ", 0L, " ", new BigDecimal(alloc), new BigDecimal(unabsorbed),
                0L, 100L + period, costCenter == 201 ? "Machining" : "Assembly", allocStatus, billType, period };
    }

    private static List<Row> report(List<Object[]> input, boolean costCenterSum) {
        DataSet ds = Algo.create("test").createDataSet(input.iterator(), MfgCostcenterRptAlgoxService.dataRowMeta);
        DataSet result = new MfgCostcenterRptAlgoxService().costCenterRptDataDeal(ds, costCenterSum, true, "sca", true, false);
        List<Row> rows = new ArrayList<>();
        for (Row row : result) {
            rows.add(row);
        }
        return rows;
    }

    /** Rows whose labelField holds label, of one period (0: any) and cost center (null: any). */
    private static List<Row> select(List<Row> rows, String labelField, String label, long periodOrder, String costCenter) {
        List<Row> found = new ArrayList<>();
        for (Row row : rows) {
            if (label.equals(row.getString(labelField)) && (periodOrder == 0 || row.getLong("periodOrder") == periodOrder)
                    && (costCenter == null || costCenter.equals(row.getString("costcenternumber")))) {
                found.add(row);
            }
        }
        return found;
    }

    private static Row one(List<Row> rows) {
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /** Sums of collectamt, allocamt, unallocamt, unabsorbeddiff over rows (null counts as 0). */
    private static void assertAmounts(List<Row> rows, String collect, String alloc, String unalloc, String unabsorbed) {
        String[] fields = { "collectamt", "allocamt", "unallocamt", "unabsorbeddiff" };
        String[] expected = { collect, alloc, unalloc, unabsorbed };
        for (int i = 0; i < fields.length; i++) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Row row : rows) {
                sum = row.getBigDecimal(fields[i]) == null ? sum : sum.add(row.getBigDecimal(fields[i]));
            }
            assertEquals(0, new BigDecimal(expected[i]).compareTo(sum), fields[i] + " " + sum);
        }
    }

    @Test
    public void reportPerExpenseItemAndSummedByCostCenter() {
        List<Object[]> input = rows(row(1, "A", 1, 201, 301, "100", 203, "100", "0", "1"));
        // Per expense item: a subtotal per cost center and expense item, cost center, period and grand totals.
        List<Row> rows = report(input, false);
        assertAmounts(select(rows, "expenseitemnumber", "小计", 1, "CC01"), "150", "130", "20", "0");
        assertAmounts(select(rows, "expenseitemnumber", "小计", 1, "CC02"), "110", "20", "110", "10");
        assertAmounts(select(rows, "expenseitemnumber", "小计", 2, "CC01"), "160", "160", "0", "0");
        // An unabsorbed difference in a total leaves its whole collected amount unallocated.
        assertAmounts(select(rows, "expenseitemnumber", "成本中心合计", 1, "CC01"), "150", "130", "20", "0");
        assertAmounts(select(rows, "expenseitemnumber", "成本中心合计", 1, "CC02"), "110", "20", "110", "10");
        assertAmounts(select(rows, "expenseitemnumber", "成本中心合计", 2, "CC01"), "160", "160", "0", "0");
        assertAmounts(select(rows, "expenseitemnumber", "成本中心合计", 2, "CC02"), "70", "70", "0", "0");
        assertAmounts(select(rows, "expenseitemnumber", "期间合计", 1, null), "260", "150", "260", "10");
        assertAmounts(select(rows, "expenseitemnumber", "期间合计", 2, null), "230", "230", "0", "0");
        assertAmounts(select(rows, "expenseitemnumber", "总合计", 0, null), "490", "380", "490", "10");
        assertEquals("总合计", rows.get(rows.size() - 1).getString("expenseitemnumber"));

        // Summed by cost center: one subtotal per bill type and element, labelled in costcentername.
        rows = report(input, true);
        assertEquals(7, select(rows, "costcentername", "小计", 0, null).size());
        assertAmounts(select(rows, "costcentername", "小计", 1, "CC01"), "150", "130", "20", "0");
        assertAmounts(select(rows, "costcentername", "小计", 1, "CC02"), "110", "20", "110", "10");
        assertAmounts(select(rows, "costcentername", "小计", 2, "CC01"), "160", "160", "0", "0");
        assertAmounts(select(rows, "costcentername", "小计", 2, "CC02"), "70", "70", "0", "0");
        assertAmounts(select(rows, "costcentername", "期间合计", 1, null), "260", "150", "260", "10");
        assertAmounts(select(rows, "costcentername", "期间合计", 2, null), "230", "230", "0", "0");
        assertAmounts(select(rows, "costcentername", "总合计", 0, null), "490", "380", "490", "10");
        assertEquals("总合计", rows.get(rows.size() - 1).getString("costcentername"));
    }

    @Test
    public void periodTotalsArePerManufacturingOrg() {
        // Period 1 holds CC01 of M01 (150 collected) and CC02 of M02 (80): one period total for each org.
        Object[] m02 = row(3, "C", 1, 202, 301, "80", 0, "0", "0", "0");
        m02[6] = 2L;
        m02[7] = "M02";
        List<Row> rows = report(Arrays.asList(row(1, "A", 1, 201, 301, "100", 203, "100", "0", "1"),
                row(2, "B", 1, 201, 302, "50", 203, "30", "0", "1"), m02), false);
        List<Row> periodTotals = select(rows, "expenseitemnumber", "期间合计", 1, null);
        assertEquals(2, periodTotals.size());
        assertEquals("M01", periodTotals.get(0).getString("manuorgnumber"));
        assertAmounts(periodTotals.subList(0, 1), "150", "130", "20", "0");
        assertEquals("M02", periodTotals.get(1).getString("manuorgnumber"));
        assertAmounts(periodTotals.subList(1, 2), "80", "0", "80", "0");
        assertAmounts(select(rows, "expenseitemnumber", "总合计", 0, null), "230", "130", "100", "0");
    }

    @Test
    public void typeDRowsShowTheUnabsorbedDifference() {
        // Collected 30, 20 already allocated: allocamt 20, difference 10, all 30 unallocated. Status "2"
        // (no allocation needed): no difference and nothing unallocated.
        List<Object[]> input = new ArrayList<>();
        input.add(row(4, "D", 1, 202, 302, "30", 0, "0", "20", "1"));
        input.add(row(8, "D", 1, 201, 302, "40", 0, "10", "25", "2"));
        List<Row> rows = report(input, false);
        Row detail = one(select(rows, "expenseitemnumber", "EXP02", 1, "CC02"));
        assertAmounts(Arrays.asList(detail), "30", "20", "30", "10");
        assertEquals("E01", detail.getString("elementnumber"));
        assertAmounts(select(rows, "expenseitemnumber", "小计", 1, "CC02"), "30", "20", "30", "10");
        assertAmounts(select(rows, "expenseitemnumber", "EXP02", 1, "CC01"), "40", "10", "0", "0");
        assertAmounts(select(rows, "expenseitemnumber", "小计", 1, "CC01"), "40", "10", "0", "0");
    }

    @Test
    public void beneficiaryRowsListEachAllocationLine() {
        // Bill 1 allocated 60 to CC03 and 40 to CC04: one row per beneficiary, the collected amount on the first.
        List<Row> rows = report(rows(row(1, "A", 1, 201, 301, "100", 203, "60", "0", "1"),
                row(1, "A", 1, 201, 301, "100", 204, "40", "0", "1")), false);
        List<Row> lines = select(rows, "expenseitemnumber", "EXP01", 1, "CC01");
        assertEquals(2, lines.size());
        assertEquals("CC03", lines.get(0).getString("benefcostcenternumber"));
        assertAmounts(lines.subList(0, 1), "100", "60", "0", "0");
        assertEquals("CC04", lines.get(1).getString("benefcostcenternumber"));
        assertAmounts(lines.subList(1, 2), "0", "40", "0", "0");
        // Bill 2 (50) allocated 30 to CC03: 20 stays unallocated.
        Row bill2 = one(select(rows, "expenseitemnumber", "EXP02", 1, "CC01"));
        assertEquals("CC03", bill2.getString("benefcostcenternumber"));
        assertAmounts(Arrays.asList(bill2), "50", "30", "20", "0");
        assertAmounts(select(rows, "expenseitemnumber", "成本中心合计", 1, "CC01"), "150", "130", "20", "0");
    }
}
