package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Fills the unallocated amount of a report row: unallocamt = collectamt - allocamt, a null amount
 * counting as 0. For example, collect 100 and alloc 60 give 40. The row keeps its layout, so the
 * unallocamt column must already exist (MfgCostcenterRptAlgoxService adds it with addOrderField).
 */
public class MfgCsReportDealUnAmtFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowX map(RowX rowx) {
        BigDecimal collectAmt = getZeroValue(rowx, "collectamt");
        BigDecimal allocAmt = getZeroValue(rowx, "allocamt");
        rowx.set(sourceRowMeta.getFieldIndex("unallocamt"), collectAmt.subtract(allocAmt));
        return rowx;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    private BigDecimal getZeroValue(RowX row, String field) {
        BigDecimal amt = row.getBigDecimal(sourceRowMeta.getFieldIndex(field));
        if (amt == null) {
            return BigDecimal.ZERO;
        }
        return amt;
    }
}
