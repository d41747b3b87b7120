/*
 * Collapses each group into a single row shaped by targetRowMeta. reduce keeps the first row as a
 * template and totals sumField once per distinct id. Each target field is then filled: sumField
 * gets the total, and period and periodOrder get either a "期间合计" label and 1 or the first row's
 * values, depending on isPeriodMerge. Other fields are copied from the first row, with Integer
 * widened to Long, or get a type default when absent or null.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 期间单据数据合并处理
 *
 */
public class MfgCsReportDealPeriodBillMergeFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	private static final Log LOG = LogFactory.getLog(MfgCsReportDealPeriodBillMergeFunction.class);
	
	private RowMeta targetRowMeta = null;
	private String sumField = "";
	/**
	 * True replaces period with a merged label and periodOrder with 1; false keeps the first row's
	 * period values.
	 */
	private boolean isPeriodMerge = true;// 是否期间合并

	public MfgCsReportDealPeriodBillMergeFunction(RowMeta targetRowMeta, String sumField) {
		this.targetRowMeta = targetRowMeta;
		this.sumField = sumField;
	}
	
	public MfgCsReportDealPeriodBillMergeFunction(RowMeta targetRowMeta, String sumField, boolean isPeriodMerge) {
		this.targetRowMeta = targetRowMeta;
		this.sumField = sumField;
		this.isPeriodMerge = isPeriodMerge;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return this.targetRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// Runs once per group, logging the source field list as JSON.
		LOG.info("成本中心间数据处理-合并期间-原结构：{}", SerializationUtils.toJsonString(this.sourceRowMeta.getFields()));
		RowX row1 = null;
		BigDecimal sum = BigDecimal.ZERO;
		// Rows repeating an id add their amount only once: ids 7, 7 and 8 with amounts 10, 10 and
		// 5 total 15. The summed value must be non-null, because BigDecimal.add rejects null.
		Set<Long> hasSumId = new HashSet<Long>();
		for (RowX row : rows) {
			if (row1 == null) {
				row1 = row;
			}
			Long id = row.getLong(this.sourceRowMeta.getFieldIndex("id"));// 按id去重
			if (hasSumId.add(id)) {
				sum = sum.add(row.getBigDecimal(this.sourceRowMeta.getFieldIndex(sumField)));
			}
		}
		
		RowX colRow = new RowX(this.targetRowMeta.getFieldCount());
		// 按输出结构创建数据
		for (String fieldName : this.targetRowMeta.getFieldNames()) {
			int targetIndex = this.targetRowMeta.getFieldIndex(fieldName);
			// The lenient lookup gives a negative index when the target field has no source
			// column.
			int index = this.sourceRowMeta.getFieldIndex(fieldName, false);
			DataType targetDataType = this.targetRowMeta.getDataType(targetIndex);
			if (fieldName.equals(sumField)) {
				colRow.set(targetIndex, sum);
			} else if ("period".equals(fieldName)){
				if (this.isPeriodMerge) {
					colRow.set(targetIndex, ResManager.loadKDString("期间合计", "MfgCsReportDealPeriodBillMergeFunction_1", "macc-cad-algox"));
				} else {
					if (row1 != null) {
						colRow.set(targetIndex, row1.get(index));
					}
				}
			} else if ("periodOrder".equals(fieldName)) {// 期间序号
				if (this.isPeriodMerge) {
					colRow.set(targetIndex, 1L);
				} else {
					if (row1 != null) {
						colRow.set(targetIndex, row1.get(index));
					}
				}
				
			} else {
				if (row1 != null && index >= 0) {
					Object val = row1.get(index);
					if (val != null) {
						DataType sourceDataType = this.sourceRowMeta.getDataType(index);// 原始数据类型
						// An Integer source feeding a Long target column is widened so the value
						// matches the target type.
						if (DataType.LongType.equals(targetDataType) && DataType.IntegerType.equals(sourceDataType)) {
							colRow.set(targetIndex, row1.getInteger(index).longValue());
						} else {
							colRow.set(targetIndex, row1.get(index));
						}
						continue;
					}
				}
				
				// 如果是不存在，或者源数据值为null则填充默认值
				if (DataType.LongType.equals(targetDataType)) {
					colRow.set(targetIndex, 0L);
				} else if (DataType.StringType.equals(targetDataType)) {
					colRow.set(targetIndex, " ");
				} else if (DataType.BigDecimalType.equals(targetDataType)) {
					colRow.set(targetIndex, BigDecimal.ZERO);
				} else if (DataType.IntegerType.equals(targetDataType)) {
					colRow.set(targetIndex, 0);
				}
			}
		}
		collector.collect(colRow);
	}
}
