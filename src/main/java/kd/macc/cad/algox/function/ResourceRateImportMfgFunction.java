/*
 * Adds each group's averaged actual rate as an extra element entry on existing resource rate bills
 * instead of creating bills. reduce sums actualrate, divides by the count of distinct periods, and
 * passes the first row's price rule to updateResourceBill. That method loads bills of this cost
 * type, resource, work center and price rule whose expiry equals the default expiry date. It
 * appends one entry per bill with the row's element, subelement and rate, then saves them
 * together. Each group emits one row holding 1.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 资源费率导入处理类
 */
public class ResourceRateImportMfgFunction extends GroupReduceFunction {

	public static RowMeta targetRowMeta = new RowMeta(new Field[] { new Field("row", DataType.IntegerType) });
	public RowMeta rowMeta;
	public Long costType;
	
	public ResourceRateImportMfgFunction(RowMeta rowMeta, Long costType) {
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

			totalAmount = totalAmount.add(row.getBigDecimal(rowMeta.getFieldIndex("actualrate")));
		}
		RowX colRow = new RowX(1);
		colRow.set(0, 1);
		collector.collect(colRow);
		// Scale 10, rounding mode 4 (half-up); for example, rates 3 and 5 in two distinct periods
		// average to 4.0000000000.
		BigDecimal actualRate = totalAmount.divide(new BigDecimal(periods.size()), 10, 4);
		if (rowX != null) {
			this.updateResourceBill(rowX, actualRate, rowX.getLong(rowMeta.getFieldIndex("calcruleid")));
		}
	}

	private void updateResourceBill(RowX row, BigDecimal actualRate, long calcRuleId) {
		// 给失效日期为默认失效日期的资源费率追加附加要素分录
		Long resourceId = row.getLong(rowMeta.getFieldIndex("resource"));
        Long workCenterId = row.getLong(rowMeta.getFieldIndex("workcenter"));
        QFilter filter = new QFilter("costtype", "=", this.costType);
        filter.and("resource", "=", resourceId);
        filter.and("workcenter", "=", workCenterId);
        filter.and("pricerule", "=", calcRuleId);
        // Only bills still open-ended at the default expiry get the entry; bills already closed
        // off by a newer one are left alone.
        filter.and("expdate", "=", DateUtils.getDeFaultExpDate());
        DynamicObject[] resRates =BusinessDataServiceHelper.load("cad_resourcerate",
                "id,entryentity.attaelement,entryentity.attasubelement,entryentity.attaqty",
                new QFilter[] { filter });
        // With no matching bill there is nothing to save, and the group's rate is not stored
        // anywhere.
        if (CadEmptyUtils.isEmpty(resRates)) return;
        for (DynamicObject resRate : resRates) {
            DynamicObjectCollection entryEntity = resRate.getDynamicObjectCollection("entryentity");
            // Each run appends a fresh entry, so importing the same group twice adds a second
            // entry with the same element and subelement.
            DynamicObject entry = entryEntity.addNew();
            entry.set("attaelement", row.getLong(rowMeta.getFieldIndex("element")));
            entry.set("attasubelement", row.getLong(rowMeta.getFieldIndex("subelement")));
            entry.set("attaqty", actualRate);
        }
        SaveServiceHelper.save(resRates);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return targetRowMeta;

	}
}
