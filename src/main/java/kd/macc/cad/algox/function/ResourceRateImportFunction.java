/*
 * Turns each group of imported actual-rate rows into a new approved resource rate bill. reduce
 * sums actualrate over the group, divides by the number of distinct periods, and hands the first
 * row plus that average to instanceResourceBill. That method skips work-center/resource pairs
 * already in the shared existRes list, and calls invalidateBill to close any bill still in force
 * for the same keys. It then saves the new bill and records the pair. Each group emits one row
 * holding 1.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 资源费率导入处理类
 */
public class ResourceRateImportFunction extends GroupReduceFunction {

	public static RowMeta targetRowMeta = new RowMeta(new Field[] { new Field("row", DataType.IntegerType) });
	public RowMeta rowMeta;
	public Long costType;
	/**
	 * Shared "workcenter@resource" keys, read to skip a pair and appended after each save, so
	 * later groups with the same pair create no further bill.
	 */
	public List<String> existRes;
	
	public ResourceRateImportFunction(RowMeta rowMeta, Long costType, List<String> existRes) {
		this.rowMeta = rowMeta;
		this.costType = costType;
		this.existRes = existRes;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		BigDecimal totalAmount = BigDecimal.ZERO;
		Set<Long> periods = new HashSet<>(10);
		RowX rowX = null;
		// The first row supplies the key fields for the bill; every row adds its rate and its
		// period, and repeated periods count once in the divisor.
		for (RowX row : rows) {
			if (rowX == null) {
				rowX = row;
			}
			periods.add(row.getLong(rowMeta.getFieldIndex("period")));

			totalAmount = totalAmount.add(row.getBigDecimal(rowMeta.getFieldIndex("actualrate")));
		}
		RowX colRow = new RowX(1);
		colRow.set(0, 1);
		collector.collect(colRow);
		// Average per distinct period at scale 10 with rounding mode 4 (half-up). For example,
		// rates 6 and 2 in period 1 plus 4 in period 2 give 12 / 2 = 6.0000000000.
		BigDecimal actualRate = totalAmount.divide(new BigDecimal(periods.size()), 10, 4);
		if (rowX != null) {
			instanceResourceBill(rowX, actualRate);
		}
		
	}

	private void instanceResourceBill(RowX row, BigDecimal actualRate) {
		Date date = TimeServiceHelper.now();
		Long userId = RequestContext.get().getCurrUserId();
		Long workCenterId = row.getLong(rowMeta.getFieldIndex("workcenter"));
		Long resourceId = row.getLong(rowMeta.getFieldIndex("resource"));
		// The key joins work center and resource with "@", so work center 11 and resource 22 give
		// "11@22".
		String resStr = workCenterId + "@" + resourceId;
		if (existRes.contains(resStr)) {
			return;
		}
		// Must run before the save so the old bill is closed first; its result decides the new
		// bill's effective date.
		boolean isExistBill = invalidateBill(row, date, userId);

		DynamicObject resource = BusinessDataServiceHelper.newDynamicObject("cad_resourcerate");
		String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_resourcerate", resource,
				RequestContext.get().getLoginOrg(), 1);
		resource.set("costtype", this.costType);
		// Falls back to a generated string id when the coding rule yields no number.
		if (batchNumber != null && batchNumber.length > 0) {
			resource.set("billno", batchNumber[0]);
		} else {
			resource.set("billno", ID.genStringId());
		}
		Date effectdate = DateUtils.getDayStartTime(date);

		resource.set("currency", row.getLong(rowMeta.getFieldIndex("currency")));
		resource.set("datasrc", "rate");
		// When a bill was just closed, the new one starts at the start of today, the same moment
		// the old one now expires; otherwise the default effective date applies.
		resource.set("effectdate", isExistBill ? effectdate : DateUtils.getDefaultEffectDate());
		resource.set("expdate", DateUtils.getDeFaultExpDate());
		resource.set("workcenter", workCenterId);
		resource.set("resource", resourceId);
		resource.set("element", row.getLong(rowMeta.getFieldIndex("element")));
		resource.set("subelement", row.getLong(rowMeta.getFieldIndex("subelement")));
		resource.set("calcbasis", "001");
		resource.set("resourceunit", TimeConverter.MINUTE);
		resource.set("qty", actualRate);
		resource.set("pricerule", row.getLong(rowMeta.getFieldIndex("calcruleid")));
		resource.set("billstatus", "C");
		resource.set("createtime", date);
		resource.set("modifytime", date);
		resource.set("auditdate", date);
		resource.set("creator", userId);
		resource.set("creator_id", userId);
		resource.set("modifier", userId);
		resource.set("modifier_id", userId);
		resource.set("auditor", userId);
		resource.set("auditor_id", userId);
		SaveServiceHelper.save(new DynamicObject[] { resource });
		// Recorded only after the save, so an exception from save leaves the pair absent and a
		// later group may retry it.
		existRes.add(resStr);
	}

	/**
	 * Finds bills in force at date (effectdate <= date < expdate) for this cost type and the row's
	 * work center, price rule, resource, element and subelement. It sets their expiry to the start
	 * of that day, stamps the modifier and saves each one separately. Returns true when any bill
	 * matched.
	 */
	private boolean invalidateBill(RowX row, Date date, Long userId) {
		QFilter filter = new QFilter("costtype", "=", this.costType);
		filter.and("effectdate", "<=", date);
		filter.and("expdate", ">", date);
		filter.and("workcenter", "=", row.getLong(rowMeta.getFieldIndex("workcenter")));
		filter.and("pricerule", "=", row.getLong(rowMeta.getFieldIndex("calcruleid")));
		filter.and("resource", "=", row.getLong(rowMeta.getFieldIndex("resource")));
		filter.and("element", "=", row.getLong(rowMeta.getFieldIndex("element")));
		filter.and("subelement", "=", row.getLong(rowMeta.getFieldIndex("subelement")));
		Date expdate = DateUtils.getDayStartTime(date);
		DynamicObject[] load = BusinessDataServiceHelper.load("cad_resourcerate", "modifier,modifytime,expdate",
				new QFilter[] { filter });
		for (DynamicObject object : load) {
			object.set("modifier", userId);
			object.set("modifier_id", userId);
			object.set("modifytime", date);
			object.set("expdate", expdate);
			SaveServiceHelper.update(object);
		}
		return (load != null && load.length > 0);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return targetRowMeta;

	}
}
