package kd.bos.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.macc.cad.algox.mfgfee.function.MfgCsReportDealPeriodBillMergeFunction;
import kd.macc.cad.algox.mfgfee.function.MfgCsReportDealPeriodSumFunction;
import kd.macc.cad.algox.mfgfee.function.MfgCsReportUnAbsorbDiffFunction;

/**
 * AlgoX rules the jobs rest on, through the manufacturing-fee report functions (they need no
 * database): a grouped reduce, a grouped sum joined back, a map, an ungrouped reduce over all
 * rows, and the output read back after commit. Nothing runs before commit, each step runs once
 * though two branches read it, and the functions see their sourceRowMeta at build time.
 */
class AlgoXRulesTest {

    private static final RowMeta SOURCE = new RowMeta(new Field[] {
        new Field("id", DataType.LongType), new Field("org", DataType.LongType),
        new Field("costcenter", DataType.LongType), new Field("costcentername", DataType.StringType),
        new Field("expenseitem", DataType.LongType), new Field("collectamt", DataType.BigDecimalType),
        new Field("benefcostcenter", DataType.LongType), new Field("allocamt", DataType.BigDecimalType),
        new Field("unabsorbeddiff", DataType.BigDecimalType), new Field("allocstatus", DataType.StringType),
        new Field("periodOrder", DataType.IntegerType)});

    private static final RowMeta BILL = new RowMeta(new Field[] {
        new Field("id", DataType.LongType), new Field("org", DataType.LongType),
        new Field("costcenter", DataType.LongType), new Field("costcentername", DataType.StringType),
        new Field("expenseitem", DataType.LongType), new Field("collectamt", DataType.BigDecimalType),
        new Field("periodOrder", DataType.LongType), new Field("unabsorbeddiff", DataType.BigDecimalType),
        new Field("allocstatus", DataType.StringType), new Field("targetexpenseitem", DataType.LongType)});

    private static DataSet source() {
        List<Object[]> rows = Arrays.asList(
                new Object[] {7L, 1L, 10L, "C10", 100L, new BigDecimal("10"), 20L, new BigDecimal("4"), null, "1", 3},
                new Object[] {7L, 1L, 10L, "C10", 100L, new BigDecimal("10"), 21L, new BigDecimal("5"), null, "1", 3},
                new Object[] {9L, 1L, 10L, "C10", 100L, new BigDecimal("5"), 20L, new BigDecimal("1"), null, "1", 4},
                new Object[] {11L, 1L, 12L, "C12", 100L, new BigDecimal("8"), 20L, new BigDecimal("8"), new BigDecimal("2"), "2", 3});
        return Algo.create("test").createDataSet(rows.iterator(), SOURCE);
    }

    /** The report's order columns and the columns the total function copies. */
    private static DataSetX addTotalFields(DataSetX dsx) {
        return dsx.addFields(new Field[] {new Field("targetexpenseitemnumber", DataType.StringType),
            new Field("unallocamt", DataType.BigDecimalType), new Field("manuorgnumber", DataType.StringType),
            new Field("costcenternumber", DataType.StringType), new Field("expenseitemOrder", DataType.StringType),
            new Field("elementnumber", DataType.StringType), new Field("subelementnumber", DataType.StringType),
            new Field("seq", DataType.IntegerType)},
                new Object[] {" ", BigDecimal.ZERO, "M1", " ", " ", " ", " ", 0});
    }

    @Test
    void reportPipelineRunsOnCommitOnceAndIsReadBack() {
        int[] mapCalls = {0};
        JobSession session = AlgoX.createSession("test");
        DataSet ds = source();
        DataSetX billInput = session.fromInput(new DataSetInput(ds.copy()));
        DataSetX detailInput = session.fromInput(new DataSetInput(ds));
        // bill side: one row per org/cost center/expense item; collectamt summed once per bill id
        DataSetX bills = billInput.groupBy("org", "costcenter", "expenseitem")
                .reduceGroup(new MfgCsReportDealPeriodBillMergeFunction(BILL, "collectamt"));
        DataSetX details = detailInput.groupBy(new String[] {"org", "costcenter", "expenseitem", "benefcostcenter"})
                .sum("allocamt");
        DataSetX joined = bills.leftJoin(details).on("org", "org").on("costcenter", "costcenter").on("expenseitem", "expenseitem")
                .select(new String[] {"org", "costcenter", "costcentername", "expenseitem", "collectamt", "periodOrder",
                    "unabsorbeddiff", "allocstatus"}, new String[] {"benefcostcenter", "allocamt"});
        DataSetX mapped = addTotalFields(joined).map(new MfgCsReportUnAbsorbDiffFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowX map(RowX row) {
                mapCalls[0]++;
                return super.map(row);
            }
        });
        // the total reduces over every row of mapped, which the union reads as well
        DataSetX total = mapped.reduceGroup(new MfgCsReportDealPeriodSumFunction("total", 999,
                new String[] {"periodOrder asc", "costcenter asc"}, true));
        DataSetX result = mapped.union(total);

        assertSame(mapped.getRowMeta(), total.getRowMeta());
        assertEquals(Arrays.asList("org", "costcenter", "expenseitem", "benefcostcenter", "allocamt"), Arrays.asList(details.getRowMeta().getFieldNames()));
        DataSetOutput output = new DataSetOutput(result.getRowMeta());
        result.output(output);
        assertEquals(0, mapCalls[0]);
        assertThrows(IllegalStateException.class, () -> session.readDataSet(output.getId()));
        session.commit(60, TimeUnit.MINUTES);
        assertEquals(3, mapCalls[0]);

        DataSet read = session.readDataSet(output.getId());
        List<Row> rows = new ArrayList<>();
        read.forEach(rows::add);
        assertEquals(4, rows.size());
        // cost center 10: bills 7 (two entries, counted once) and 9 give 15; status 1 moves the old
        // difference (none, so 0) to allocamt and leaves collect - alloc as the difference
        Row first = rows.get(0);
        assertEquals(Long.valueOf(10), first.getLong("costcenter"));
        assertEquals(Long.valueOf(20), first.getLong("benefcostcenter"));
        assertEquals(0, new BigDecimal("15").compareTo(first.getBigDecimal("collectamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(first.getBigDecimal("allocamt")));
        assertEquals(0, new BigDecimal("15").compareTo(first.getBigDecimal("unabsorbeddiff")));
        assertEquals(Long.valueOf(1), first.get("periodOrder"));
        assertEquals(Long.valueOf(21), rows.get(1).getLong("benefcostcenter"));
        // cost center 12, status 2: the difference is cleared, allocamt is the detail sum 8
        assertEquals(0, new BigDecimal("8").compareTo(rows.get(2).getBigDecimal("allocamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(2).getBigDecimal("unabsorbeddiff")));
        // the total row: 15 + 15 + 8 collected, 8 allocated, a non-zero difference (30) makes
        // unallocamt the whole collected amount
        Row totalRow = rows.get(3);
        assertEquals("total", totalRow.getString("costcentername"));
        assertEquals(0, new BigDecimal("38").compareTo(totalRow.getBigDecimal("collectamt")));
        assertEquals(0, new BigDecimal("8").compareTo(totalRow.getBigDecimal("allocamt")));
        assertEquals(0, new BigDecimal("30").compareTo(totalRow.getBigDecimal("unabsorbeddiff")));
        assertEquals(0, new BigDecimal("38").compareTo(totalRow.getBigDecimal("unallocamt")));
        assertEquals(Long.valueOf(0), totalRow.getLong("expenseitem"));
        assertEquals(Integer.valueOf(999), totalRow.get("seq"));
        // the functions worked on copies: the input set reads as before
        assertEquals(0, new BigDecimal("4").compareTo(ds.copy().next().getBigDecimal("allocamt")));
    }

    @Test
    void reduceWithoutGroupByIsOneCallEvenForNoRows() {
        int[] reduceCalls = {0};
        JobSession session = AlgoX.createSession("test");
        DataSetX none = addTotalFields(session.fromInput(new DataSetInput(source())).filter("org = 0"));
        DataSetX total = none.reduceGroup(new MfgCsReportDealPeriodSumFunction("total", 999) {
            private static final long serialVersionUID = 1L;

            @Override
            public void reduce(Iterable<RowX> rows, Collector collector) {
                reduceCalls[0]++;
                super.reduce(rows, collector);
            }
        });
        DataSetOutput output = new DataSetOutput(total.getRowMeta());
        total.output(output);
        session.commit(5, TimeUnit.MINUTES);
        assertEquals(1, reduceCalls[0]);
        assertNull(session.readDataSet(output.getId()).iterator().hasNext() ? "a row" : null);
    }
}
