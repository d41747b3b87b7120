/*
 * Rewrites each cost-report row in place for the unabsorbed-difference view, keeping the source
 * layout. Rows with allocation status 2 get unabsorbeddiff zeroed. Other rows move the original
 * unabsorbeddiff into allocamt and replace unabsorbeddiff with collectamt minus that amount.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class MfgCsReportUnAbsorbDiffFunction extends MapFunction {

    @Override
    public RowX map(RowX rowx) {
        String allocStatus = rowx.getString(getSourceRowMeta().getFieldIndex("allocstatus"));
        if ("2".equals(allocStatus)) {
            //分配状态为2时未吸收差异置为0
            rowx.set(getSourceRowMeta().getFieldIndex("unabsorbeddiff"), BigDecimal.ZERO);
        } else {
            BigDecimal unAbsorbedDiff = rowx.getBigDecimal(getSourceRowMeta().getFieldIndex("unabsorbeddiff"));
            if (unAbsorbedDiff == null) {
                // 未吸收差异为空时显示为0
                rowx.set(getSourceRowMeta().getFieldIndex("unabsorbeddiff"), BigDecimal.ZERO);
            }
            //已分配金额取原未吸收差异，未吸收差异 = 归集金额 - 已分配金额
            rowx.set(getSourceRowMeta().getFieldIndex("allocamt"),
                rowx.getBigDecimal(getSourceRowMeta().getFieldIndex("unabsorbeddiff")));
            // E.g. collect 100 with an original unabsorbed 30 ends as allocamt 30 and
            // unabsorbeddiff 70; a null original becomes 0, giving allocamt 0 and unabsorbeddiff
            // 100.
            rowx.set(getSourceRowMeta().getFieldIndex("unabsorbeddiff"),
                rowx.getBigDecimal(getSourceRowMeta().getFieldIndex("collectamt"))
                    .subtract(rowx.getBigDecimal(getSourceRowMeta().getFieldIndex("allocamt"))));
        }
        return rowx;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

}
