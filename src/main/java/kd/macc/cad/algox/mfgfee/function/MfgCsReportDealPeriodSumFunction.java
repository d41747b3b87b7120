/*
 * Collapses each group of cost-report rows into one total row that keeps the source row layout.
 * reduce reads the group through DatSetXUtils, sorted by orderbys. It sums collectamt, allocamt
 * and, when the layout has it, unabsorbeddiff. It then fills the total row's key columns from the
 * last sorted row and writes sumtip as the row's label. setRowVal and isContainsUnAbsortField both
 * work from the same source row meta that reduce indexes into.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.utils.DatSetXUtils;

public class MfgCsReportDealPeriodSumFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Written unchanged into the seq column of every total row this instance emits.
     */
    private int seq;
    /**
     * When true the label goes into costcentername instead of expenseitemnumber; only the
     * four-argument constructor sets it.
     */
    private boolean centerSum = false;
    /**
     * Default label, replaced by whichever constructor runs, since each one takes a sumtip
     * argument.
     */
    private String sumtip = ResManager.loadKDString("合计", "MfgCsReportDealPeriodSumFunction_0", "macc-cad-algox");
    /**
     * Default sort for the group's rows. Key columns are copied from the last row read, so this
     * order decides which row supplies them.
     */
    private String[] orderbys =
        {"periodOrder asc", "manuorgnumber asc", "costcenternumber asc", "elementnumber asc", "subelementnumber asc",
            "expenseitemOrder asc"};

    public MfgCsReportDealPeriodSumFunction(String sumtip, int seq) {
        this.sumtip = sumtip;
        this.seq = seq;
    }

    public MfgCsReportDealPeriodSumFunction(String sumtip, int seq, String[] orderbys) {
        this.sumtip = sumtip;
        this.seq = seq;
        this.orderbys = orderbys;
    }

    public MfgCsReportDealPeriodSumFunction(String sumtip, int seq, String[] orderbys, boolean centerSum) {
        this.sumtip = sumtip;
        this.seq = seq;
        this.orderbys = orderbys;
        this.centerSum = centerSum;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    public void reduce(Iterable<RowX> rows, Collector collector) {

        boolean containsUnAbsortField = isContainsUnAbsortField();
        // Rows are read through a sorted DataSet, so the total row's copied columns come from the
        // last row in orderbys order.
        DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows, orderbys, this.sourceRowMeta);

        // 汇总本组各行金额，生成一行合计
        Row row = null;
        BigDecimal collectamt = BigDecimal.ZERO;
        BigDecimal allocamt = BigDecimal.ZERO;
        BigDecimal unAbsortAmt = BigDecimal.ZERO;
        // collectamt and allocamt are added as read, while a null unabsorbeddiff counts as zero;
        // e.g. rows with collect 100 and 50 and alloc 80 and 50 give totals of 150 and 130.
        while (ds.hasNext()) {
            row = ds.next();
            collectamt = collectamt.add(row.getBigDecimal(sourceRowMeta.getFieldIndex("collectamt")));
            allocamt = allocamt.add(row.getBigDecimal(sourceRowMeta.getFieldIndex("allocamt")));
            if (containsUnAbsortField) {
                BigDecimal amt = row.getBigDecimal(sourceRowMeta.getFieldIndex("unabsorbeddiff")) == null ? BigDecimal.ZERO
                    : row.getBigDecimal(sourceRowMeta.getFieldIndex("unabsorbeddiff"));
                unAbsortAmt = unAbsortAmt.add(amt);
            }
        }

        // row stays null only for a group with no rows; the DataSet is closed and nothing is
        // emitted.
        if (row == null) {
            ds.close();
            return;
        }

        RowX targetRow = new RowX(sourceRowMeta.getFieldCount());

        // Period, organisation and expense item columns are set to type defaults rather than
        // copied, so the total does not carry any single source row's values there.
        setRowVal(targetRow, null, "period", true);
        setRowVal(targetRow, null, "manuorg", true);
        setRowVal(targetRow, null, "expenseitem", true);
        setRowVal(targetRow, null, "targetexpenseitem", true);

        targetRow.set(sourceRowMeta.getFieldIndex("targetexpenseitemnumber"),
            row.get(sourceRowMeta.getFieldIndex("targetexpenseitemnumber")));
        if (centerSum) {
            targetRow.set(sourceRowMeta.getFieldIndex("costcentername"), sumtip);
        } else {
            targetRow.set(sourceRowMeta.getFieldIndex("expenseitemnumber"), sumtip);
        }
        targetRow.set(sourceRowMeta.getFieldIndex("collectamt"), collectamt);
        targetRow.set(sourceRowMeta.getFieldIndex("allocamt"), allocamt);
        // Unallocated is collect minus alloc, 150 - 130 = 20 in the example above.
        targetRow.set(sourceRowMeta.getFieldIndex("unallocamt"), collectamt.subtract(allocamt));
        if (containsUnAbsortField) {
            targetRow.set(sourceRowMeta.getFieldIndex("unabsorbeddiff"), unAbsortAmt);
            // A nonzero unabsorbed total overrides that: unallocamt becomes the full collectamt,
            // 150 in the example.
            if (BigDecimal.ZERO.compareTo(unAbsortAmt) != 0) {
                targetRow.set(sourceRowMeta.getFieldIndex("unallocamt"), collectamt);
            }
        }
        targetRow.set(sourceRowMeta.getFieldIndex("periodOrder"), row.get(sourceRowMeta.getFieldIndex("periodOrder")));
        targetRow.set(sourceRowMeta.getFieldIndex("manuorgnumber"),
            row.get(sourceRowMeta.getFieldIndex("manuorgnumber")));
        // costcenternumber is copied only if the layout has that column.
        setRowVal(targetRow, row, "costcenternumber", false);
        targetRow.set(sourceRowMeta.getFieldIndex("expenseitemOrder"),
            row.get(sourceRowMeta.getFieldIndex("expenseitemOrder")));
        targetRow.set(sourceRowMeta.getFieldIndex("elementnumber"), row.get(sourceRowMeta.getFieldIndex("elementnumber")));
        targetRow.set(sourceRowMeta.getFieldIndex("subelementnumber"),
            row.get(sourceRowMeta.getFieldIndex("subelementnumber")));
        targetRow.set(sourceRowMeta.getFieldIndex("seq"), seq);
        // allocstatus is read by name from the last sorted row.
        targetRow.set(sourceRowMeta.getFieldIndex("allocstatus"), row.getString("allocstatus"));
        ds.close();

        collector.collect(targetRow);
    }

    /**
     * Sets one column when it exists in the source layout and skips it otherwise. With
     * isDefaultVal false it copies the value from sourceRow. With true it writes 0L, a single
     * space, BigDecimal.ZERO or 0 by column type, and leaves columns of any other type unset.
     * sourceRow is read only when isDefaultVal is false, so callers pass null together with true.
     */
    private void setRowVal(RowX targetRow, Row sourceRow, String fieldName, boolean isDefaultVal) {
        int index = getSourceRowMeta().getFieldIndex(fieldName, false);
        if (index >= 0) {
            if (!isDefaultVal) {
                targetRow.set(index, sourceRow.get(sourceRowMeta.getFieldIndex(fieldName)));
            } else {
                DataType dataType = getSourceRowMeta().getDataType(index);
                if (DataType.LongType.equals(dataType)) {
                    targetRow.set(index, 0L);
                }
                if (DataType.StringType.equals(dataType)) {
                    targetRow.set(index, " ");
                }
                if (DataType.BigDecimalType.equals(dataType)) {
                    targetRow.set(index, BigDecimal.ZERO);
                }
                if (DataType.IntegerType.equals(dataType)) {
                    targetRow.set(index, 0);
                }
            }
        }
    }

    /**
     * Linear scan of the field names; the result decides whether reduce sums and writes
     * unabsorbeddiff.
     */
    private boolean isContainsUnAbsortField() {
        String[] fieldNames = getSourceRowMeta().getFieldNames();
        for (String fieldName : fieldNames) {
            if ("unabsorbeddiff".equals(fieldName)) {
                return true;
            }
        }
        return false;
    }

}
