/*
 * Reads material rows from cad_bomsetting for one cost type, keeping only rows with status "C" and
 * enable true, and splits them by the isdowncalc flag. One method returns every such material
 * whose isdowncalc is false, together with keycol. The other looks up given material ids whose
 * isdowncalc is true. Both return an unordered DataSet (orderBy null) keyed by the material master
 * id.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 计划参数表工具类
 */
public class BomSettingHelper {

	/**
	 * 返回成本类型下已审核、已启用且不下阶计算标识符为false的物料信息
	 * 
	 * @param costTypeId
	 * @return
	 */
	public static DataSet getIsNotDownCalcMaterialInfo(Long costTypeId) {
		// Aliasing the path to masterid lets callers read a flat "masterid" column instead of the
		// dotted reference path.
		String selectProperties = "material.masterid AS masterid,keycol";
		QFilter filterCostType = new QFilter("costtype", QCP.equals, costTypeId);
		QFilter filterStatus = new QFilter("status", QCP.equals, "C");
		QFilter filterEnable = new QFilter("enable", QCP.equals, true);
		QFilter filterIsDownCalc = new QFilter("isdowncalc", QCP.equals, false);
		// All four filters are ANDed, and the first argument is only the algo key used to label
		// the query.
		return QueryServiceHelper.queryDataSet(BomSettingHelper.class.getName() + ".getAllOutSourcingMaterialInfo",
				"cad_bomsetting", selectProperties,
				new QFilter[] { filterStatus, filterEnable, filterIsDownCalc, filterCostType }, null);
	}

	/**
	 * 根据物料ID获取 计划参数表中的物料。（条件：isdowncalc为true）
	 * 
	 * @param matIds
	 * @param costTypeId
	 * @return
	 */
	public static DataSet filterIsDownCalcMatIds(List<Long> matIds, Long costTypeId) {
		// A null or empty id list returns null rather than an empty DataSet, so callers must
		// null-check; it also avoids sending an IN filter with no values.
		if (CadEmptyUtils.isEmpty(matIds)) {
			return null;
		}
		String selectProperties = "material.masterid AS masterid,isdowncalc";
		QFilter filterCostType = new QFilter("costtype", QCP.equals, costTypeId);
		QFilter filterDownCalc = new QFilter("isdowncalc", QCP.equals, true);
		QFilter filterMat = new QFilter("material.masterid", QCP.in, matIds);
		QFilter filterStatus = new QFilter("status", QCP.equals, "C");
		QFilter filterEnable = new QFilter("enable", QCP.equals, true);
		return QueryServiceHelper.queryDataSet(BomSettingHelper.class.getName() + ".getMaterialInfoByMaterialIds",
				"cad_bomsetting", selectProperties, new QFilter[] { filterMat, filterStatus, filterEnable, filterCostType, filterDownCalc }, null);
	}
}
