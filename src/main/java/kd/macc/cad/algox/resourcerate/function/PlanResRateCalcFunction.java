/*
 * Merges each group of entry rows into its first row. Quantities are summed into qty, and the
 * first row's totalamount is divided by that sum to give planrate. Every non-empty resource id is
 * joined with commas into mulresource. The output keeps the input row layout, so the source must
 * already hold the planrate and mulresource fields.
 */
package kd.macc.cad.algox.resourcerate.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 
 * 用于单据分录去资源生产分组合并；，并计算生产费率；多资源用逗号分割，放到其中一个分组的资源字段mulresource中；
 * 
 * 入参字段：qty,totalamount,resource
 *
 */
public class PlanResRateCalcFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		
		BigDecimal totalamount = BigDecimal.ZERO;
		BigDecimal sumQty = BigDecimal.ZERO;
		
		RowX baseRow = null;
		StringBuilder resourceSb = new StringBuilder();
		//计算同一张单据的相同资源的合并：合并计量数量
		for (RowX row : iterable) {
			// Only the first row's totalamount is used, and amounts on later rows are ignored.
			// That first row object is itself changed and emitted.
			if(baseRow==null) {
				totalamount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("totalamount")));
				baseRow = row;
			}
			
			BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
			sumQty = sumQty.add(qty);
			Long resourceId = row.getLong(sourceRowMeta.getFieldIndex("resource"));
			if(!CadEmptyUtils.isEmpty(resourceId)){
				if(resourceSb.length()>0) {
					resourceSb.append(",");
				}
				resourceSb.append(resourceId);
			}
			
		}
		// An empty group emits nothing.
		if(baseRow == null) {
			return;
		}
		//回写计量数量
		baseRow.set(sourceRowMeta.getFieldIndex("qty"),sumQty );
		
		//计算费用率：首行金额/合并数量
		if(sumQty.compareTo(BigDecimal.ZERO)>0) {
			// The division uses scale 10 with legacy rounding mode 4 (half-up). Example:
			// totalamount 100 with quantities 3 and 5 gives sumQty 8 and planrate 12.5000000000. A
			// zero or negative sum leaves planrate as the first row had it.
			BigDecimal planRate = totalamount.divide(sumQty,10,4);
			baseRow.set(sourceRowMeta.getFieldIndex("planrate"), planRate);
		}
		// Ids are joined in iteration order, so 101 then 102 gives "101,102". With no non-empty
		// ids the field becomes an empty string.
		baseRow.set(sourceRowMeta.getFieldIndex("mulresource"), resourceSb.toString());
		collector.collect(baseRow);

	}

}
