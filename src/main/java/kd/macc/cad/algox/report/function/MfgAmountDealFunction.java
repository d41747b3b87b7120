package kd.macc.cad.algox.report.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Turns a business-booked AP row of the period into the amount the period's fee collection should
 * hold for it. Business bookings are collected cumulatively: what was booked before this period
 * (prebizamount) and in it (localamt), less what earlier periods already collected from the same
 * source bill (totalamount). A null amount counts as 0. For example, 100 booked now, 50 booked
 * before and 50 collected before give 100; with nothing collected before they give 150. Only
 * localamt changes, and the row keeps its layout.
 */
public class MfgAmountDealFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowX map(RowX rowx) {
        BigDecimal localAmt = getZeroValue(rowx, "localamt");
        BigDecimal preBizAmount = getZeroValue(rowx, "prebizamount");
        BigDecimal preCollectAmount = getZeroValue(rowx, "totalamount");
        rowx.set(sourceRowMeta.getFieldIndex("localamt"), localAmt.add(preBizAmount).subtract(preCollectAmount));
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
