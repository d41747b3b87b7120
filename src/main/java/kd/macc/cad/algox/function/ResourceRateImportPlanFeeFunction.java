/*
 * Averages the plan rate of each group over its distinct periods and emits it as one six-column
 * row keyed by resource, currency, work center and element, with no database access. An empty
 * group emits nothing.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 资源费率导入处理类
 */
public class ResourceRateImportPlanFeeFunction extends GroupReduceFunction {

	public static RowMeta targetRowMeta = new RowMeta(new Field[] { new Field("row", DataType.IntegerType) });
	public RowMeta rowMeta;
	public Long costType;
	
	public ResourceRateImportPlanFeeFunction(RowMeta rowMeta, Long costType) {
		this.rowMeta = rowMeta;
		this.costType = costType;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		BigDecimal totalAmount = BigDecimal.ZERO;
		Set<Long> periods = new HashSet<>(10);
		RowX rowX = null;
		for (RowX row : rows) {
			if (rowX == null) {
				rowX = row;
			}
			periods.add(row.getLong(rowMeta.getFieldIndex("period")));

			// Repeated periods count once in the divisor: plan rates 10, 20 and 30 over periods 1,
			// 1 and 2 give 60 / 2 = 30.
			totalAmount = totalAmount.add(row.getBigDecimal(rowMeta.getFieldIndex("planrate")));
		}
		if (rowX == null) {
			return;
		}
		BigDecimal actualRate = totalAmount.divide(new BigDecimal(periods.size()), 10, 4);

		// Column order must match getResultRowMeta: element and subelement go out as attaelement
		// and attasubelement, and the average goes out as attaqty.
		RowX colRow = new RowX(6);
		colRow.set(0, rowX.getLong(rowMeta.getFieldIndex("resource")));
		colRow.set(1, rowX.getLong(rowMeta.getFieldIndex("currency")));
		colRow.set(2, rowX.getLong(rowMeta.getFieldIndex("workcenter")));
		colRow.set(3, rowX.getLong(rowMeta.getFieldIndex("element")));
		colRow.set(4, rowX.getLong(rowMeta.getFieldIndex("subelement")));
		colRow.set(5, actualRate);
		collector.collect(colRow);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return new RowMeta(new Field[] { new Field("resource", DataType.LongType),
				new Field("currency", DataType.LongType), new Field("workcenter", DataType.LongType),
				new Field("attaelement", DataType.LongType), new Field("attasubelement", DataType.LongType),
				new Field("attaqty", DataType.BigDecimalType) });
	}
}
