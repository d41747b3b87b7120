/*
 * Averages the plan rate of each group over its distinct periods and emits one six-column row per
 * work center and resource pair. The shared existRes list holds "workcenter@resource" keys. A
 * group whose pair is already in the list emits nothing, and each emitted pair is appended so
 * later groups with the same pair are skipped.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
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
public class ResourceRateImportPlanFunction extends GroupReduceFunction {

	public static RowMeta targetRowMeta = new RowMeta(new Field[] { new Field("row", DataType.IntegerType) });
	public RowMeta rowMeta;
	public Long costType;
	public List<String> existRes;
	
	public ResourceRateImportPlanFunction(RowMeta rowMeta, Long costType, List<String> existRes) {
		this.rowMeta = rowMeta;
		this.costType = costType;
		this.existRes = existRes;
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

			totalAmount = totalAmount.add(row.getBigDecimal(rowMeta.getFieldIndex("planrate")));
		}
		if (rowX == null) {
			return;
		}
		Long workCenterId = rowX.getLong(rowMeta.getFieldIndex("workcenter"));
		Long resourceId = rowX.getLong(rowMeta.getFieldIndex("resource"));
		// For example, work center 11 and resource 22 give the key "11@22".
		String resStr = workCenterId + "@" + resourceId;
		if (existRes.contains(resStr)) {
			return;
		}
		// Scale 10, rounding mode 4 (half-up); rates 10 and 20 in distinct periods give
		// 15.0000000000.
		BigDecimal planRate = totalAmount.divide(new BigDecimal(periods.size()), 10, 4);

		// Column order must match getResultRowMeta: resource, currency, workcenter, element,
		// subelement, planrate.
		RowX colRow = new RowX(6);
		colRow.set(0, rowX.getLong(rowMeta.getFieldIndex("resource")));
		colRow.set(1, rowX.getLong(rowMeta.getFieldIndex("currency")));
		colRow.set(2, rowX.getLong(rowMeta.getFieldIndex("workcenter")));
		colRow.set(3, rowX.getLong(rowMeta.getFieldIndex("element")));
		colRow.set(4, rowX.getLong(rowMeta.getFieldIndex("subelement")));
		colRow.set(5, planRate);
		collector.collect(colRow);
		// Added only after the row is collected, so the first group seen for a pair is the one
		// kept.
		existRes.add(resStr);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return new RowMeta(new Field[] { new Field("resource", DataType.LongType),
				new Field("currency", DataType.LongType), new Field("workcenter", DataType.LongType),
				new Field("element", DataType.LongType), new Field("subelement", DataType.LongType),
				new Field("planrate", DataType.BigDecimalType) });
	}
}
