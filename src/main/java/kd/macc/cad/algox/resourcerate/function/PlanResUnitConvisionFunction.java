/*
 * Converts each row's quantity into unit 9 (hour, per the inline comments) and rewrites
 * resourceunit to 9. The rate is derived from a row's resourceunit while no rate is set yet, so
 * after a successful derivation the first row's unit serves the whole group. Units 10, 8, 0 and 9
 * have fixed rates, and any other unit is looked up in bd_measureunitconv in either direction.
 * When no conversion record exists, rows keep their quantity and get unit -1 instead.
 */
package kd.macc.cad.algox.resourcerate.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.BigDecimalUtil;

/**
 * 设备单位名称转换成小时单位名称；若转换失败设置单位ID为-1；
 * 入参字段：qty,resourceunit
 *
 */
public class PlanResUnitConvisionFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		//用于保存筛选出来的转换率
		BigDecimal rate = null;
		int resourceunitIndex = sourceRowMeta.getFieldIndex("resourceunit");
		int qtyIndex = sourceRowMeta.getFieldIndex("qty");
		// Once a lookup fails this stays false for the rest of the group, so every later row is
		// emitted with unit -1 and its quantity unchanged.
		boolean find = true;
		for (RowX rowX : iterable) {
			if(rate==null) {
				Long resourceunit = rowX.getLong(resourceunitIndex);
				if(resourceunit ==null) {
					resourceunit = 0l;
				}
				// A null unit is treated as 0. Unit 10 multiplies by 60, and unit 8 multiplies by
				// 1/60 rounded to 10 places (0.0166666667). Units 0 and 9 leave the quantity as
				// is.
				if(resourceunit == 10l) {
					rate = new BigDecimal(60);
				//分钟
				}else if(resourceunit == 8l) {
					rate = BigDecimal.ONE.divide(new BigDecimal(60),10,RoundingMode.HALF_UP);
				//""或标准时长-不需要转换
				}else if(resourceunit == 0l) {
					rate = new BigDecimal(1);
					//直接给定hour
				}else if(resourceunit == 9l) {
					rate = new BigDecimal(1);
					//其他从辅助单位转换
				}else {
					// This first looks for a record converting this unit into unit 9. Failing
					// that, it looks for the reverse record from unit 9 into this unit.
					QFilter srcMuIdFilter = new QFilter("srcmuid", "=", resourceunit);
					QFilter desMuIdFilter = new QFilter("desmuid", "=", 9l);
					DynamicObject measureUnitObj = QueryServiceHelper.queryOne("bd_measureunitconv", "denominator, numerator, desmuid", new QFilter[] {srcMuIdFilter, desMuIdFilter});
					if(measureUnitObj==null) {
						srcMuIdFilter = new QFilter("srcmuid", "=", 9l);
						desMuIdFilter = new QFilter("desmuid", "=", resourceunit);
						measureUnitObj = QueryServiceHelper.queryOne("bd_measureunitconv", "denominator, numerator, desmuid", new QFilter[] {srcMuIdFilter, desMuIdFilter});
					}
					
					if (measureUnitObj == null) {
						find = false;
					} else {
						BigDecimal denominat = BigDecimalUtil
								.getOrZero(measureUnitObj.getBigDecimal("denominator"));
						BigDecimal numerator = BigDecimalUtil.getOrZero(measureUnitObj.getBigDecimal("numerator"));
						// A zero or missing numerator or denominator gives rate zero, which later
						// sets every converted quantity to zero.
						if (denominat.compareTo(BigDecimal.ZERO) == 0
								|| numerator.compareTo(BigDecimal.ZERO) == 0) {
							rate = BigDecimal.ZERO;
						} else {
							// The record's direction picks the ratio: a record targeting unit 9
							// gives numerator/denominator, and the reverse record gives
							// denominator/numerator. Example: numerator 1 and denominator 60
							// targeting unit 9 give rate 0.0166666667.
							if (measureUnitObj.getLong("desmuid") == 9l) {
								rate = numerator.divide(denominat, 10, RoundingMode.HALF_UP);
							} else {
								rate = denominat.divide(numerator, 10, RoundingMode.HALF_UP);
							}
						}
					}
				}
			}
			if(!find) {
				rowX.set(resourceunitIndex, -1l);
				collector.collect(rowX);
				continue;
			}
			
			//设置单位成hour
			rowX.set(resourceunitIndex, 9l);
			
			BigDecimal qty = BigDecimalUtil.getOrZero(rowX.getBigDecimal(qtyIndex));
			BigDecimal targetQty = null;
			if(rate == null || rate.compareTo(BigDecimal.ZERO)==0) {
				targetQty = BigDecimal.ZERO;
			}else {
				// The result is rounded half-up to 3 places. Example: unit 8 with qty 90 gives 90
				// × 0.0166666667 = 1.500000003, stored as 1.500.
				targetQty = qty.multiply(rate).setScale(3, RoundingMode.HALF_UP);
			}
			
			rowX.set(qtyIndex, targetQty);
			collector.collect(rowX);
		}
		
	}

}
