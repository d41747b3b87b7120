/*
 * Reduces each group of rows to at most one output row of cost center and bill number, emitted
 * only when no row in the group carries a non-empty subelement. Both values come from the first
 * row with a non-null bill number, and CadEmptyUtils.isEmpty decides emptiness.
 */
package kd.macc.cad.algox.resourcerate.function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 
 * 同一分组内子要素全部为空时，收集成本中心和单据编号
 *
 */
public class PlanResColSubelementNullFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Output layout: index 0 is the Long cost center and index 1 the bill number, matching the
	 * positions set in reduce.
	 */
	private RowMeta rowmeta = new RowMeta(
			new Field[] {
					new Field("costcenter",DataType.LongType),
					new Field("billno",DataType.StringType)
					});

	@Override
	public RowMeta getResultRowMeta() {
		return rowmeta;

	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// If every row has a null bill number, a qualifying group is emitted with cost center 0
		// and a null bill number.
		Long costcenter = 0l;
		String billno = null;
		boolean subelementnull = true;
		for (RowX row : iterable) {
			// Because billno is tested instead of a first-row flag, a later row can supply both
			// values when earlier rows hold a null bill number.
			if(billno==null) {
				costcenter = row.getLong(sourceRowMeta.getFieldIndex("costcenter"));
				billno = row.getString(sourceRowMeta.getFieldIndex("billno"));
			}
			Long subelement = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
			if(!CadEmptyUtils.isEmpty(subelement)) {
				subelementnull = false;
			}
		}
		
		if(subelementnull) {
			RowX row = new RowX(2);
			row.set(0, costcenter);
			row.set(1, billno);
			collector.collect(row);
		}
	}

}
