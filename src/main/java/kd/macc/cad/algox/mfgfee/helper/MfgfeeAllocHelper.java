/*
 * Computes the statistic values of overhead cost drivers that manufacturing overhead allocation
 * uses, and returns them as algo DataSets. The rows are keyed by org, manuorg and costcenter, or
 * also by cost object, material and source bill. Entry methods branch on the app number ("aca",
 * "sca" or anything else) and build the org, business-date and book-date filters for the period
 * once. They pass those filters to per-driver query methods, whose outputs are renamed to a shared
 * column list, tagged with a costdriver id and unioned. Other methods read allocation standard
 * bills for each allocation mode, expand cost-center groups valid at period end, evaluate complex
 * drivers through FormulaUtil, and pick cost centers by execution condition. The static
 * saveCalcReport flag is shared by every instance and gates isDisableAllocCalcReport.
 */
package kd.macc.cad.algox.mfgfee.helper;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 制造费用分配算法帮助类
 *
 */
public class MfgfeeAllocHelper {
	private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);
	/**
	 * Static, so a value set through setSaveCalcReport on any instance is seen by all instances.
	 * It starts false, which makes isDisableAllocCalcReport return false until it is set.
	 */
	private static Boolean saveCalcReport =false;

	/**
	 * 按照类型一且不取自定义动因规则的成本核算维度取统计值
	 */
	public DataSet getStdValueNotDiy(Long orgId, Long costaccountId, Long periodId, String appId, Set<Long> costDriverIds, boolean planData, Long planschemeId) {
		// Dispatch is by exact, case-sensitive app number. Any other value, null included, takes
		// the eca path, which uses only orgId and periodId and ignores the cost account, the
		// driver ids and the plan arguments.
		if ("aca".equals(appId)) {
			return getAcaStdValueTypeOne(orgId, costaccountId, periodId, costDriverIds);
		} else if ("sca".equals(appId)) {
			return getScaStdValueTypeOne(orgId, costaccountId, periodId, costDriverIds, planData, planschemeId);
		} else {
			return getEcaStdValueTypeOne(orgId, periodId);
		}
	}

	/**
	 * Returns resource-linked driver values only, summed per resource-use bill. No completion,
	 * planned-output or hour statistics are produced on this path, and the select below fixes the
	 * unit column at 0.
	 */
	private DataSet getEcaStdValueTypeOne(Long orgId, Long periodId) {
		String appId = "eca";
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter bookDateFilter = getBookDateFilter(periodId);
		QFilter baseFilter = new QFilter("billstatus", "=", "C");
		baseFilter.and("appnum", "=", appId);
		// Passing null driver ids reads every resource-linked, non-complex eca driver. Cost
		// account 0 and planData false mean only status-C sca_resourceuse bills in the period's
		// book-date range are read, so the plan arguments are never consulted here.
		DataSet resource = getResourceUse(appId, orgFilter, bookDateFilter, baseFilter, null, 0L, periodId, false, 0L);
		// Field costdriver, Field org, Field manuorg, Field costcenter, Field value
		resource = resource.select("costdriver,org,manuorg,costcenter,value,0 as unit");
		return resource;
	}

	/**
	 * Builds the sca cost-center statistic set in one of two ways, chosen by the newAllocType
	 * background parameter. The new way queries only the requested driver ids. The old way queries
	 * every built-in statistic and all resource-linked drivers, whatever costDriverIds holds.
	 * Every row ends with the columns costdriver,org,manuorg,costcenter,value,unit.
	 */
	private DataSet getScaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId, Set<Long> costDriverIds, boolean planData, Long planschemeId) {
		String appId = "sca";
		QFilter orgfilter = new QFilter("org", "=", orgId);
		// Planned-output bills keep their org in accountorg (they select accountorg as org), so
		// they need this separate filter rather than orgfilter.
		QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
		// Planned-output bills are restricted by business date within the period, while
		// completion, stock and resource-use bills below use the book-date filter. Both range
		// checks are inclusive at each end.
		QFilter datefilter = getDatefilter(periodId);
		QFilter bookDateFilter = getBookDateFilter(periodId);
		QFilter basefilter = new QFilter("billstatus", "=", "C");
		basefilter.and("appnum", "=", appId);

		// newAllocType defaults to "1" when the parameter is unset, so the selective path is the
		// default. Any other stored value falls back to loading every statistic.
		boolean isNewAllocType = MfgfeeAllocHelper.isNewAllocType();
		if(isNewAllocType) {
			// costDriverIds is copied into a list here, so it must not be null on this path. An
			// empty set adds no id filter and so reads every resource-linked sca driver.
			DataSet resource = getResourceUse(appId, orgfilter, bookDateFilter, basefilter, new ArrayList<>(costDriverIds), costaccountId, periodId, planData, planschemeId);
			// Field costdriver, Field org, Field manuorg, Field costcenter, Field value
			resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");

			// allDs gathers the per-driver statistic sets and allHour caches the hour query. Both
			// start null so that unionDs and the lazy checks below can seed them from the first
			// result.
			DataSet allDs  = null;
			DataSet allHour = null;
			// With no requested ids, only the resource-linked values are returned. They already
			// carry the unit column from the select above, so nothing else is queried.
			if (CadEmptyUtils.isEmpty(costDriverIds)){
				return resource;
			}
			// Each requested id adds at most one statistic set. Ids that match no case fall to
			// default and add nothing beyond what the resource query above already returned.
			for (Long costDriverId : costDriverIds) {
				// The id is switched on as its decimal string so that string case labels can be
				// used.
				switch (String.valueOf(costDriverId)) {
					case "844089614712364032": {
						// getFinishInputOnCostCenter always returns a DataSet, while
						// getMftStockOnCostCenter can return null. unionDs accepts either.
						DataSet finishInput = getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
						allDs = unionDs(allDs, finishInput);
						break;
					}
					case "844089929922698240": {
						// 取计划生产数量
						DataSet plannedOutput = getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
						allDs = unionDs(allDs, plannedOutput);
						break;
					}
					case "1919774047680688128": {
						//取在制品数量
						DataSet mfgStock = getMftStockOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
						allDs = unionDs(allDs, mfgStock);
						break;
					}
					case "844090213742861312": {
						//取在产品数量
						DataSet onProduct = getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
						allDs = unionDs(allDs, onProduct);
						break;
					}
					case "1028144987130497024": {
						//工时汇总
						if (allHour == null) {
							allHour = getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
						}
						//机器工时
						DataSet machineHour = getMachineHourOnCostCenter(allHour, appId);
						allDs = unionDs(allDs, machineHour);
						break;
					}
					case "1028146107680647168": {
						//工时汇总
						if (allHour == null) {
							allHour = getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
						}
						//人工工时
						DataSet humanHour = getHumanHourOnCostCenter(allHour, appId);
						allDs = unionDs(allDs, humanHour);
						break;
					}
					case "1028146107680647169": {
						//工时汇总
						if (allHour == null) {
							allHour = getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
						}
						//外协委外人工工时
						DataSet outHumanHour = getOutHumanHourOnCostCenter(allHour, appId);
						allDs = unionDs(allDs, outHumanHour);
						break;
					}
					case "1028146107680647170": {
						//工时汇总
						if (allHour == null) {
							allHour = getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
						}
						//实际工时
						DataSet actualHour = getActualHourOnCostCenter(allHour, appId);
						allDs = unionDs(allDs, actualHour);
						break;
					}
					case "1028146107680647171": {
						//工时汇总
						if (allHour == null) {
							allHour = getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
						}
						//外协委外实际工时
						DataSet outActualHour = getOutActualHourOnCostCenter(allHour, appId);
						allDs = unionDs(allDs, outActualHour);
						break;
					}
					case "844089614712364033": {
						//完工入库数量
						DataSet outFinishInput = getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
						allDs = unionDs(allDs, outFinishInput);
						break;
					}
					case "844090490004888583":{
						DataSet assistFinishInput = getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
						allDs = unionDs(allDs, assistFinishInput);
						break;
					}
					case "844090490004888585":{
						DataSet reWoAssistFinishInput = getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
						allDs = unionDs(allDs, reWoAssistFinishInput);
						break;
					}
					case "844090490004888584":{
						DataSet outAssistFinishInput = getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
						allDs = unionDs(allDs, outAssistFinishInput);
						break;
					}

					case "1620330732428060672":{
						//委外返工完工入库数量
						DataSet reworkFinishInput = getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
						allDs = unionDs(allDs, reworkFinishInput);
						break;
					}
					// Ids this method cannot compute are skipped silently; no exception is raised.
					default:
						break;
				}
			}
			// allDs stays null when every requested id was unknown, or when the only statistic
			// requested was the stock one and it found no order references. In that case the
			// resource rows are returned unchanged.
			if (allDs != null) {
				// The statistic sets carry no unit, so a constant 0 unit is appended. This gives
				// both sides of the union the same six columns, in the same order as the resource
				// rows.
				allDs = allDs.addField("0", "unit");
				resource = resource.union(allDs);
			}
			return resource;
		}else {
		// 完工入库数量
		DataSet finishInput = getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
		DataSet outFinishInput = getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
		DataSet assistFinishInput = getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
		DataSet reWoAssistFinishInput = getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
		DataSet outAssistFinishInput = getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);

		// The outsourced, assisted, reworked-assisted and outsourced-assisted completion sets are
		// gathered here. addDataSet drops nulls so the varargs union below never receives one.
		List<DataSet> unionList = new ArrayList<>(10);
		addDataSet(unionList, outFinishInput);
		addDataSet(unionList, assistFinishInput);
		addDataSet(unionList, reWoAssistFinishInput);
		addDataSet(unionList, outAssistFinishInput);
		finishInput = finishInput.union(unionList.toArray(new DataSet[0]));
		// 取计划生产数量
		DataSet plannedOutput = getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);

		//取在制品数量
		DataSet mfgStock = getMftStockOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
		//取在产品数量
		DataSet onProduct = getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
		//工时汇总
		DataSet allHour = getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
		//机器工时
		DataSet machineHour = getMachineHourOnCostCenter(allHour, appId);
		//人工工时
		DataSet humanHour = getHumanHourOnCostCenter(allHour, appId);
		//外协委外人工工时
		DataSet outHumanHour = getOutHumanHourOnCostCenter(allHour, appId);
		// Human and outsourced-human hours keep their own costdriver ids, so the union stacks both
		// groups of rows rather than adding their values.
		humanHour = humanHour.union(outHumanHour);

		//实际工时
		DataSet actualHour = getActualHourOnCostCenter(allHour, appId);
		//外协委外实际工时
		DataSet outActualHour = getOutActualHourOnCostCenter(allHour, appId);
		actualHour =  actualHour.union(outActualHour);

		DataSet reworkFinishInput = getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
		// The resource query is made with null driver ids, so every resource-linked driver of the
		// app is included.
		DataSet resource = getResourceUse(appId, orgfilter, bookDateFilter, basefilter, null, costaccountId, periodId, false, 0L);
		// Field costdriver, Field org, Field manuorg, Field costcenter, Field value
		resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");
		List<DataSet> inputList = new ArrayList<>(10);
		addDataSet(inputList, reworkFinishInput);
		addDataSet(inputList, plannedOutput);
		addDataSet(inputList, mfgStock);
		addDataSet(inputList, onProduct);
		addDataSet(inputList, machineHour);
		addDataSet(inputList, humanHour);
		addDataSet(inputList, actualHour);
		// getMftStockOnCostCenter may have returned null. In that case addDataSet left it out of
		// inputList, so the union still works when no production or outsourcing order entries were
		// found.
		finishInput = finishInput.union(inputList.toArray(new DataSet[0]))
				.addField("0", "unit");
		// resource already has a unit column, so it is unioned only after the constant unit has
		// been added to the statistic rows.
		finishInput = finishInput.union(resource);
		return finishInput;
	}
	}

	/**
	 * Null-tolerant union: a null side yields the other side unchanged, and two nulls yield null.
	 * Callers must therefore still check the final result for null.
	 */
	private static DataSet unionDs(DataSet dataSet1, DataSet dataSet2) {
		if (dataSet1 == null) {
			return dataSet2;
		}
		if (dataSet2 == null) {
			return dataSet1;
		}
		return dataSet1.union(dataSet2);
	}

	// 工时汇总中按照成本中心汇总实际工时
	private DataSet getActualHourOnCostCenter(DataSet allHour, String appId) {
		// Actual hours cover every resource type whose cost object is not outsourced. Machine and
		// human hours both count here, unlike the human-hour statistic, which also requires the
		// manuperson type.
		DataSet actualHour = allHour.filter("isoutsource = false");
		// Summing per org, manuorg and costcenter collapses all hour entries of a cost center into
		// one row. For example, entries of 30 and 90 rescaled hours become one row of 120.
		actualHour = actualHour.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
		// The driver id constant depends only on whether appId is exactly "sca". aca and any other
		// app number share the ACA constant.
		if (isSCA(appId)) {
			actualHour = actualHour.select(CommonConstant.ACTUAL_HOUR_SCA + " as costdriver,org,manuorg,costcenter,value");
		} else {
			actualHour = actualHour.select(CommonConstant.ACTUAL_HOUR_ACA + " as costdriver,org,manuorg,costcenter,value");
		}
		return actualHour;
	}

	//工时汇总中按照成本中心汇总外协委外实际工时
	private DataSet getOutActualHourOnCostCenter(DataSet allHour, String appId) {
		// Mirror of the actual-hour statistic for outsourced cost objects. The two sets split the
		// hour rows on the isoutsource flag.
		DataSet outActualHour = allHour.filter("isoutsource = true");
		outActualHour = outActualHour.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
		if (isSCA(appId)) {
			outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_SCA + " as costdriver,org,manuorg,costcenter,value");
		} else {
			outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_ACA + " as costdriver,org,manuorg,costcenter,value");
		}
		return outActualHour;
	}

	// 工时汇总中按照成本中心汇总的实际工时
	private DataSet getAllHourOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter) {
		// Loads every hour entry of the period's book-date range from sca_resourceuse and tags
		// each with its resource's type. The machine, human and actual-hour statistics can then
		// all filter this one shared set.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getAllHourOnCostCenter";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		DataSet allHour = QueryServiceHelper.queryDataSet(algoKey,
				"sca_resourceuse",
				"resource,org,manuorg,costcenter,entryentity.workhour as workhour,entryentity.costobject.isoutsource isoutsource, entryentity.facthour as value",
				filters.toArray(new QFilter[0]),
				null);
		// The workhour code rescales facthour before any sum. With workhour 10, a value of 1.5
		// becomes 90; with workhour 8, a value of 120 becomes 2; any other code leaves the value
		// unchanged.
		allHour = allHour.select("resource,org,manuorg,costcenter,workhour,isoutsource,case when workhour=10 then value*60 when workhour=8 then value/60 else value end value");
		// Only resources with status C, and only their first resource entry row, are read. Each
		// resource therefore contributes one resType, and the inner join below does not duplicate
		// hour rows.
		QFilter status = new QFilter("status", "=", "C");
		QFilter seq = new QFilter("resourcesentryentity.seq", "=", 1);
		// id-》资源,resType-> 资源类别
		DataSet resourceDataSet = QueryServiceHelper.queryDataSet(algoKey,
				"mpdm_resources",
				"id,resourcesentryentity.itemclasstype AS resType",
				new QFilter[]{status, seq},
				null);
		// The inner join drops hour entries whose resource is not in that filtered list, so their
		// hours appear in none of the hour statistics.
		allHour = allHour.join(resourceDataSet, JoinType.INNER).on("resource", "id")
				.select(allHour.getRowMeta().getFieldNames(), new String[]{"resType"}).finish();
		return allHour;
	}

	//工时汇总中按照成本中心汇总机器工时
	private DataSet getMachineHourOnCostCenter(DataSet allHour, String appId) {
		// 'mpdm_equipment','mpdm_toolsresource','mpdm_toolequip','mpdm_mould'(设备类资源)
		DataSet machineHour = allHour.filter("resType in ('mpdm_equipment','mpdm_toolsresource','mpdm_toolequip','mpdm_mould')");
		machineHour = machineHour.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
		if (isSCA(appId)) {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_SCA + " as costdriver,org,manuorg,costcenter,value");
		} else {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_ACA + " as costdriver,org,manuorg,costcenter,value");
		}
		return machineHour;
	}

	//工时汇总中按照成本中心汇总人工工时
	private DataSet getHumanHourOnCostCenter(DataSet allHour, String appId) {
		// Only manuperson resources on non-outsourced cost objects count. Outsourced person hours
		// go to getOutHumanHourOnCostCenter instead.
		DataSet humanHour = allHour.filter("resType = 'mpdm_manuperson' and isoutsource = false");
		humanHour = humanHour.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
		if (isSCA(appId)) {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_SCA + " as costdriver,org,manuorg,costcenter,value");
		} else {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_ACA + " as costdriver,org,manuorg,costcenter,value");
		}
		return humanHour;
	}

	// 外协人工委外工时  按照成本中心汇总
	private DataSet getOutHumanHourOnCostCenter(DataSet allHour, String appId) {
		// The complement of the human-hour filter on the isoutsource flag. Together the two cover
		// all manuperson hours.
		DataSet outHumanHour = allHour.filter("resType = 'mpdm_manuperson' and isoutsource = true");
		outHumanHour = outHumanHour.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
		if (isSCA(appId)) {
			outHumanHour = outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_SCA + " as costdriver,org,manuorg,costcenter,value");
		} else {
			outHumanHour = outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_ACA + " as costdriver,org,manuorg,costcenter,value");
		}
		return outHumanHour;
	}

	//取在产品数量按成本中心汇总
	private DataSet getOnProductOnCostCenter(QFilter accorgfilter,
	                                         QFilter datefilter, QFilter basefilter, String appId) {
		// Reads work-in-process quantity (wipqty) from planned-output bills of finished products
		// (product type C) dated within the period, and sums it per cost center.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getOnProductOnCostCenter";
		filters.add(accorgfilter);
		filters.add(datefilter);
		filters.add(basefilter);
		// The product type is passed as a char, so the query compares against the single code C.
		filters.add(new QFilter("costobject.producttype","=",'C'));
		logger.info("+++++在产品数量" + filters.toString());
		DataSet onProduct = QueryServiceHelper.queryDataSet(algoKey,
				"cad_plannedoutputbill",
				"accountorg as org,manuorg,costcenter,wipqty as value",
				filters.toArray(new QFilter[0]),
				null);
		onProduct = onProduct.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
		if (isSCA(appId)) {
			// The driver constant and its alias are joined by a space without "as". The select
			// takes the space-separated name as the alias, the same as the other methods that
			// write "as".
			onProduct = onProduct.select(CommonConstant.ON_PRODUCT_SCA + " costdriver,org,manuorg,costcenter,value");
		} else {
			onProduct = onProduct.select(CommonConstant.ON_PRODUCT_ACA + " costdriver,org,manuorg,costcenter,value");
		}
		return onProduct;
	}

	// 取计划生产数量按照成本中心汇总
	private DataSet getPlannedOutputOnCostCenter(QFilter accorgfilter,
	                                             QFilter datefilter, QFilter basefilter, String appId) {
		// Same source as the on-product statistic, but it sums the planned quantity field qty
		// instead of wipqty.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getPlannedOutputOnCostCenter";
		filters.add(accorgfilter);
		filters.add(datefilter);
		filters.add(basefilter);

		// The log line is written before the product-type filter is added, so the logged filter
		// list does not show that condition.
		logger.info("+++++计划生产数量" + filters.toString());
		filters.add(new QFilter("costobject.producttype", "=", 'C'));
		DataSet plannedOutput = QueryServiceHelper.queryDataSet(algoKey,
				"cad_plannedoutputbill",
				"accountorg as org,manuorg,costcenter,qty as value",
				filters.toArray(new QFilter[0]),
				null);
		plannedOutput = plannedOutput.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
		if (isSCA(appId)) {
			plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_SCA + " as costdriver,org,manuorg,costcenter,value");
		} else {
			plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_ACA + " as costdriver,org,manuorg,costcenter,value");
		}
		return plannedOutput;
	}

	//取在制品数量的值按成本中心汇总
	public DataSet getMftStockOnCostCenter(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter, String appNum){
		// Derives work-in-process stock per cost center from completion bills. Their production
		// bill references are split into in-house and outsourced sets, and the demand quantities
		// of matching pom_mftstock and om_mftstock entries are fetched, joined back and summed.
		// Returns null when neither set has ids, so callers collect the result through addDataSet
		// or unionDs.
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(orgFilter);
		filters.add(bookDateFilter);
		filters.add(baseFilter);
		//获取完工入库单核心维度生产入库单信息，生产订单，委外订单
		DataSet mftStockBillInfo= QueryServiceHelper.queryDataSet("getProBillInfo",
				"cad_factnedoutputbill",
				"org,manuorg,costcenter,entryentity.costobject.probill as probill,entryentity.costobject.isoutsource as isoutsource",
				filters.toArray(new QFilter[0]),
				null).distinct();
		Set<Long> pomBillIds = new HashSet<>(1024);
		Set<Long> omBillIds = new HashSet<>(1024);
		// A copy is iterated so that the original set is still available for the join below. Rows
		// with isoutsource true go into omBillIds, and the rest into pomBillIds.
		mftStockBillInfo.copy().forEach(s -> {
			if (s.getBoolean("isoutsource")) {
				omBillIds.add(s.getLong("probill"));
			} else {
				pomBillIds.add(s.getLong("probill"));
			}
		});
		DataSet assemblyDataSet =null;
		// The pom query is skipped when there are no in-house references, so no "in" filter is
		// built over an empty set.
		if(!CadEmptyUtils.isEmpty(pomBillIds)){
			QFilter orderEntryQf = new QFilter("orderentryid", "in", pomBillIds);
			assemblyDataSet = QueryServiceHelper.queryDataSet("getmftStock",
					"pom_mftstock",
					"stockentry.demandqty AS value,orderentryid",
					new QFilter[]{orderEntryQf},
					null);
		}
		if (!CadEmptyUtils.isEmpty(omBillIds)) {
			QFilter omOrderEntryQf = new QFilter("orderentryid", "in", omBillIds);
			DataSet omAssemblyDataSet = QueryServiceHelper.queryDataSet("getommftStock",
					"om_mftstock",
					"stockentry.demandqty AS value,orderentryid",
					new QFilter[]{omOrderEntryQf},
					null);
			// When only outsourced references exist, the om set becomes the whole stock set;
			// otherwise the two sets are combined.
			if (assemblyDataSet == null) {
				assemblyDataSet = omAssemblyDataSet;
			} else {
				assemblyDataSet = DataSetUtils.union(assemblyDataSet, omAssemblyDataSet);
			}

		}
		if (assemblyDataSet == null) {
			return null;
		}
		// probill is matched to orderentryid, so each stock entry's demand quantity is attached to
		// every cost center that completed against that order. Cost-center rows with no stock
		// entry drop out of the inner join.
		mftStockBillInfo =  mftStockBillInfo.join(assemblyDataSet, JoinType.INNER)
				.on("probill", "orderentryid")
				.select(new String[] {"org", "manuorg", "costcenter"}, new String[] {"value"})
				.finish();
		mftStockBillInfo = mftStockBillInfo.groupBy(new String[] {"org", "manuorg", "costcenter"})
				.sum("value")
				.finish();

		if (isSCA(appNum)) {
			// Unlike the other statistics, this one takes its driver ids from CostDriverIdConstant
			// rather than CommonConstant.
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_SCA + " costdriver,org,manuorg,costcenter,value");
		} else {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_ACA + " costdriver,org,manuorg,costcenter,value");
		}
		return mftStockBillInfo;
	}

	//完工入库按成本中心汇总数量
	public DataSet getFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
		// Sums completeqty of completion bills for finished products (type C) on non-outsourced
		// cost objects, per cost center, within the book-date range.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getFinishInputOnCostCenter";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		// Limiting to non-outsourced cost objects keeps this set apart from
		// getOutFinishInputOnCostCenter, which reads the same bills with the flag true.
		filters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));
		filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		logger.info("+++++完工入库数量" + filters.toString());
		DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey,
				"cad_factnedoutputbill",
				"org,manuorg,costcenter,completeqty value",
				filters.toArray(new QFilter[0]),
				null);
		finishInput = finishInput.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
		if (isSCA(appId)) {
			finishInput = finishInput.select(CommonConstant.FINISH_INPUT_SCA + " as costdriver,org,manuorg,costcenter,value");
		} else {
			finishInput = finishInput.select(CommonConstant.FINISH_INPUT_ACA + " as costdriver,org,manuorg,costcenter,value");
		}
		return finishInput;
	}






    /**
     * Sums completed quantity of reworked finished-product cost objects. It does not filter on
     * isoutsource, so these rows may also be counted in the plain or outsourced completion
     * statistics under those statistics' own driver ids.
     */
    public DataSet getIsreworkFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.getIsreworkFinishInputOnCostCenter";
        // 基础过滤条件
        filters.add(orgfilter);
        // 账簿日期
        filters.add(bookDateFilter);
        // 已提交
        filters.add(basefilter);
        // 返工完工
        filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
        //成本对象-成品
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        logger.info("返工完工入库数量（成本中心）查询条件：" + filters.toString());

        DataSet isreworkFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
        isreworkFinishInput = isreworkFinishInput.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            isreworkFinishInput = isreworkFinishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_SCA + " as costdriver,org,manuorg,costcenter,value");
        } else {
            isreworkFinishInput = isreworkFinishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_ACA + " as costdriver,org,manuorg,costcenter,value");
        }
        return isreworkFinishInput;
    }

    /**
     * Same as the completion statistic, but for outsourced cost objects. Its rows carry the
     * outsourced-completion driver id.
     */
    public DataSet getOutFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.getOutFinishInputOnCostCenter";
        // 基础过滤条件
        filters.add(orgfilter);
        // 账簿日期
        filters.add(bookDateFilter);
        // 已提交
        filters.add(basefilter);
        logger.info("+++++委外完工入库数量" + filters.toString());
        // 物料对象是否外协
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
        // 物料对象物料类型为成品
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        DataSet outFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
        outFinishInput = outFinishInput.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            outFinishInput = outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_SCA + " as costdriver,org,manuorg,costcenter,value");
        } else {
            outFinishInput = outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_ACA + " as costdriver,org,manuorg,costcenter,value");
        }
        return outFinishInput;
    }

    /**
     * 委外辅助完工入库量，只有ACA核算。
     */
    public DataSet getOutAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
        // This statistic does not use completeqty. It sums, per cost center, the second-unit
        // quantity (qtyunit2nd) of the outsourced completion notice entries that the completion
        // bills reference through sourcebillentry.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.getReWorkAssFinInputOnCostCenter";
        // 基础过滤条件
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        //是否外协：委外
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
        //物料类型：成品
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty,sourcebillentry", filters.toArray(new QFilter[0]), null);
        // The source entry ids are collected from a copy so that finishInput can still be joined
        // below. A source id that matches no notice entry is dropped by the inner join.
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        // 完工入库的分录id
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        //入库通知单分录数据
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        DataSet joinData = finishInput.join(finiBillData, JoinType.INNER).on("sourcebillentry", "entryId").
                select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();
        joinData = joinData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        // There is no app-specific branch: the same OUT_ASSIST_FINISH_INPUT id is used whatever
        // appId is.
        joinData = joinData.select(CommonConstant.OUT_ASSIST_FINISH_INPUT + " as costdriver,org,manuorg,costcenter,value");
        return joinData;
    }

    /**
     * 【返工】辅助完工入库量，只有ACA核算。按照核算单据完工入库的来源来分类
     */
    public DataSet getReWoAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
        // Like the assisted statistic, but for reworked finished-product cost objects with any
        // outsourcing flag. It takes qtyunit2nd from three source forms: manufacturing inbound,
        // product inbound and outsourced completion notice entries.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.getReWoAssistFinishInputOnCostCenter";
        // 基础过滤条件
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty,sourcebillentry", filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        // 完工入库的分录id
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        // 1.生产订单
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 2.直接完工入库单（生产，委外）
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 3.委外入库通知单
        DataSet outBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);

        // The three source sets share the entryId and value columns, so they are stacked and
        // joined once.
        DataSet srcBillData = finiBillData.union(new DataSet[]{prodBillData, outBillData});
        DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId").
                select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();
        joinData = joinData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        joinData = joinData.select(CommonConstant.RE_ASSIST_FINISH_INPUT + " as costdriver,org,manuorg,costcenter,value");
        return joinData;
    }

    /**
     * 辅助完工入库量，只有ACA核算。按照核算单据完工入库的来源来分类
     */
    public DataSet getAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
        // Assisted completion for non-outsourced finished products. qtyunit2nd comes from the
        // manufacturing inbound or product inbound entries that sourcebillentry references, summed
        // per cost center; outsourced notices are not consulted here.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.getAssistFinishInputOnCostCenter";
        // 基础过滤条件
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        //成本对象，是否委外
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty,sourcebillentry", filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        // 完工入库的分录id
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        // 1.生产订单
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 2.直接完工入库单（生产，委外）
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        DataSet srcBillData = finiBillData.union(prodBillData);
        DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId").
                select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();
        joinData = joinData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        joinData = joinData.select(CommonConstant.ASSIST_FINISH_INPUT + " as costdriver,org,manuorg,costcenter,value");
        return joinData;
    }

    /**
     * 期末在产品数量，只有ACA核算，来自在产品成本检查数据，没有账簿日期的约束。
     */
    public DataSet getEndInProduceQtyOnCostCenter(Long orgId, Long costaccountId, Long periodId) {
        // End-of-period work-in-process quantity comes from the work-in-process cost check data
        // loaded for the org, cost account and period, with 0 and null for the other two
        // arguments.
        DataSet endOnProduct = new WipCostCheckService().loadWipCostCheckDataSet(orgId, 0L, costaccountId
                , null, periodId);
        // endproducting is summed per cost center, and the select below renames it to value.
        endOnProduct = endOnProduct.groupBy(new String[]{"org", "manuorg", "costcenter"}).
                sum("endproducting").finish();
        return endOnProduct.select(CommonConstant.END_IN_PRODUCE + " as costdriver,org,manuorg,costcenter,endproducting value");
    }

    /**
     * Equivalent quantities are read from aca_equivalent for the exact org, cost account and
     * period, summing entry totalvalen per entry cost center. There is no bill status filter and
     * the algo key is empty.
     */
    public DataSet getEquivalentOnCostCenter(Long orgId, Long costaccountId, Long periodId) {
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("costaccount", "=", costaccountId);
        QFilter periodQF = new QFilter("period", "=", periodId);
        DataSet equivalentData = QueryServiceHelper.queryDataSet("", "aca_equivalent",
                "org,manuorg,costaccount,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.totalvalen value",
                new QFilter[]{orgQF, costaccountQF, periodQF}, null);
        equivalentData = equivalentData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();

        return equivalentData.select(CommonConstant.EQUIVALENT + " as costdriver,org,manuorg,costcenter,value");
    }

    /**
     * 判断是SCA还是ACA
     */
    public static boolean isSCA(String appId) {
        // Case-sensitive: "SCA" or null give false, so callers then pick the ACA constants.
        return "sca".equals(appId);
    }

    /**
     * 按成本中心汇总ACA各成本动因数据
     */
    private DataSet getAcaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId, Set<Long> costDriverIds) {
        // aca
        String appId = "aca";
        // Builds the aca cost-center statistic set. It holds every built-in statistic,
        // end-of-period WIP, equivalents, all resource-linked drivers, and the joint and
        // by-product drivers found among costDriverIds. Every row has the columns
        // costdriver,org,manuorg,costcenter,value,unit.
        QFilter orgfilter = new QFilter("org", "=", orgId);
        QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
        QFilter datefilter = getDatefilter(periodId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        // 已提交
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        // QFilter.and is called for its effect on basefilter, so this one filter carries both
        // status C and appnum aca into every query below.
        basefilter.and("appnum", "=", appId);
        //完工入库成本动因
        DataSet finishInput = this.getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        DataSet outFinishInput = this.getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        DataSet assistFinishInput = this.getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        DataSet reWoAssistFinishInput = this.getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        DataSet outAssistFinishInput = this.getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        List<DataSet> inputList = new ArrayList<>(10);
        addDataSet(inputList, outFinishInput);
        addDataSet(inputList, assistFinishInput);
        addDataSet(inputList, reWoAssistFinishInput);
        addDataSet(inputList, outAssistFinishInput);
        finishInput = finishInput.union(inputList.toArray(new DataSet[0]));
        DataSet plannedOutput = this.getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
        DataSet mftStock = this.getMftStockOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        DataSet onProduct = this.getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
        DataSet allHour = getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
        DataSet machineHour = getMachineHourOnCostCenter(allHour, appId);
        DataSet humanHour = getHumanHourOnCostCenter(allHour, appId);
        DataSet outHumanHour = getOutHumanHourOnCostCenter(allHour, appId);
        humanHour = humanHour.union(outHumanHour);
        DataSet actualHour = this.getActualHourOnCostCenter(allHour, appId);
        DataSet outActualHour = this.getOutActualHourOnCostCenter(allHour, appId);
        actualHour = actualHour.union(outActualHour);
        DataSet isreworkFinishInput = this.getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        DataSet endOnProduct = this.getEndInProduceQtyOnCostCenter(orgId, costaccountId, periodId);
        // ACA当量数来自于当量结果统计
        DataSet equivalent = this.getEquivalentOnCostCenter(orgId, costaccountId, periodId);
        // 资源使用量
        DataSet resource = this.getResourceUse(appId, orgfilter, bookDateFilter, basefilter,
                null, costaccountId, periodId, false, 0L);
        resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");
        List<DataSet> unionList = new ArrayList<>(10);
        addDataSet(unionList, isreworkFinishInput);
        addDataSet(unionList, plannedOutput);
        addDataSet(unionList, mftStock);
        addDataSet(unionList, onProduct);
        addDataSet(unionList, machineHour);
        addDataSet(unionList, humanHour);
        addDataSet(unionList, actualHour);
        addDataSet(unionList, endOnProduct);
        addDataSet(unionList, equivalent);
        // 本期完工成本动因中没有计量单位，所以这里缺失一个单位用0表示
        finishInput = finishInput.union(unionList.toArray(new DataSet[0])).addField("0", "unit");
        // this.union reorders resource to finishInput's column list before the union. The two sets
        // therefore need the same column names but not the same order.
        finishInput = this.union(finishInput, resource);
        // 全局动因和转入动因，流程中计算得出时，放到统计结果中
        DataSet joinAndSecOnCostObject = this.getJoinAndSecOnCostObject(orgId, orgfilter
                , bookDateFilter, basefilter, costDriverIds);
        if (joinAndSecOnCostObject != null) {
            // Joint and by-product rows come per cost object and bill. Summing them per driver and
            // cost center brings them to the level of the other rows; for example, rows of 4 and 6
            // for one cost center become 10.
            joinAndSecOnCostObject = joinAndSecOnCostObject.groupBy(new String[]{"costdriver", "org",
                    "manuorg", "costcenter"}).sum("value").finish();
            joinAndSecOnCostObject = joinAndSecOnCostObject.addField("0", "unit");
            finishInput = this.union(finishInput, joinAndSecOnCostObject);
        }
        return finishInput;
    }

    /**
     * Skips null sets so varargs unions never receive null. This matters because
     * getMftStockOnCostCenter and getMftStockOnCostObject return null when no order references
     * exist.
     */
    private void addDataSet(List<DataSet> unionList, DataSet ds) {
        if (ds != null) {
            unionList.add(ds);
        }
    }

    /**
     * Cost-object version of the on-product statistic. wipqty is summed per planned-output bill,
     * cost center, cost object and material, and each row is tagged with its bill id, bill number
     * and form name in billtypenum. auxpty is queried but not grouped, so it is dropped.
     */
    public DataSet getOnProductOnCostObject(QFilter accorgFilter, QFilter dateFilter, QFilter baseFilter, String appId) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getOnProduct";
        filters.add(accorgFilter);
        filters.add(dateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("costobject.producttype", "=", Character.valueOf('C')));
        logger.info("+++++在产品数量" + filters.toString());
        DataSet onProduct = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
                "id,billno,accountorg org,manuorg,costcenter,costobject,wipqty value,costobject.material material,costobject.auxpty auxpty", filters.toArray(new QFilter[0]), null);
        //按照id、单据编号、组织、生产组织、成本中心、成本对象、物料进行分组
        onProduct = onProduct.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter",
                "costobject", "material"}).sum("value").finish();
        if (isSCA(appId)) {
            onProduct = onProduct.select(CommonConstant.ON_PRODUCT_SCA + " costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        } else {
            onProduct = onProduct.select(CommonConstant.ON_PRODUCT_ACA + " costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        }
        return onProduct;
    }

    /**
     * Same grouping as the cost-object on-product statistic, but it sums the planned quantity qty
     * instead of wipqty.
     */
    public DataSet getPlannedOutputOnCostObject(QFilter accorgFilter, QFilter dateFilter, QFilter baseFilter, String appId) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getPlannedOutputDs";
        // accorg
        filters.add(accorgFilter);
        // costperiod
        filters.add(dateFilter);
        // 已提交
        filters.add(baseFilter);
        filters.add(new QFilter("costobject.producttype", "=", Character.valueOf('C')));

        logger.info("+++++计划生产数量" + filters.toString());
        DataSet plannedOutput = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
                "id,billno,accountorg org,manuorg,costcenter,costobject,qty value,costobject.material material,costobject.auxpty auxpty", filters.toArray(new QFilter[0]), null);
        //按照id、单据编号、组织、生产组织、成本中心、成本对象、物料进行分组
        plannedOutput = plannedOutput.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter",
                "costobject", "material"}).sum("value").finish();
        if (isSCA(appId)) {
            plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_SCA + " costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        } else {
            plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_ACA + " costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        }
        return plannedOutput;
    }

    /**
     * Sums completeqty per completion bill, cost center, cost object and material for
     * non-outsourced finished products. billtypenum records cad_factnedoutputbill, so each value
     * can be traced to its bill.
     */
    public DataSet getFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter, String appId) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getFinishInputDs";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        // 核算对象不是委外
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
        //物料类型
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject," +
                        "entryentity.costobject.material material,entryentity.costobject.auxpty auxpty", filters.toArray(new QFilter[0]), null);

        finishInput = finishInput.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter",
                "costobject", "material"}).sum("value").finish();
        if (isSCA(appId)) {
            finishInput = finishInput.select(CommonConstant.FINISH_INPUT_SCA + " as costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        } else {
            finishInput = finishInput.select(CommonConstant.FINISH_INPUT_ACA + " as costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        }
        return finishInput;
    }




   /**
    * Outsourced counterpart of getFinishInputOnCostObject, with the same grouping and bill
    * tagging.
    */
   public DataSet getOutFinishInputOnCostObject(QFilter orgFilter,QFilter bookDateFilter,QFilter baseFilter,String appId){

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
      filters.add(orgFilter);
      filters.add(bookDateFilter);
      filters.add(baseFilter);
      filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
      filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
      logger.info("+++++委外完工入库数量"+filters.toString());

      DataSet outFinishInput = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
              "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject," +
                   "entryentity.costobject.material material,entryentity.costobject.auxpty auxpty",
              filters.toArray(new QFilter[0]), null);
      outFinishInput = outFinishInput.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();
      if (isSCA(appId)) {
         outFinishInput= outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_SCA+" costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
                 "cad_factnedoutputbill"+"' as billtypenum");

      } else {
         outFinishInput= outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_ACA+" costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
                 "cad_factnedoutputbill"+"' as billtypenum");

      }
      return outFinishInput;
   }


   /**
    * Cost-object rework completion. There is no isoutsource filter, so reworked cost objects are
    * counted whether or not they are outsourced.
    */
   public DataSet getIsreworkFinishInputOnCostObject(QFilter orgFilter,QFilter bookDateFilter,QFilter baseFilter,String appId){

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey =   "MfgfeeAllocHelper.#getIsreworkFinishInputOnCostObject";
      filters.add(orgFilter);
      filters.add(bookDateFilter);
      filters.add(baseFilter);
      filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
      filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
      logger.info("返工完工入库数量（成本核算对象）查询条件："+filters.toString());
      DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
              "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material," +
                   "entryentity.costobject.auxpty auxpty",
              filters.toArray(new QFilter[0]), null);
      finishInput = finishInput.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();
      if (isSCA(appId)) {
         finishInput= finishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_SCA+
                 " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
                 "cad_factnedoutputbill"+"' as billtypenum");
      } else {
         finishInput= finishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_ACA+
                 " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
                 "cad_factnedoutputbill"+"' as billtypenum");
      }
      return finishInput;
   }
   /**
    * Cost-object version of outsourced assisted completion. The second-unit quantity of the
    * referenced outsourced completion notice entries replaces completeqty, grouped per completion
    * bill, cost object and material.
    */
   public DataSet getOutAssistFinishInputOnCostObject(QFilter orgFilter,QFilter bookDateFilter,QFilter baseFilter,String appId){

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
      filters.add(orgFilter);
      filters.add(bookDateFilter);
      filters.add(baseFilter);
      filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
      filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
      DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
              "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material," +
                      "entryentity.costobject.auxpty auxpty,sourcebillentry",
              filters.toArray(new QFilter[0]), null);
      Set<Long> finishBillEntryIds = new HashSet<>(16);
      for (Row row : finishInput.copy()) {
         finishBillEntryIds.add(row.getLong("sourcebillentry"));
      }
      DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey,"im_mdc_omcmplinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      // The select keeps all finishInput fields plus value. completeqty and sourcebillentry ride
      // along until the groupBy below drops them.
      DataSet joinData = finishInput.join(finiBillData, JoinType.INNER).on("sourcebillentry","entryId")
              .select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();

      joinData = joinData.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();
      joinData= joinData.select(CommonConstant.OUT_ASSIST_FINISH_INPUT+" costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
              "cad_factnedoutputbill"+"' as billtypenum");
      return joinData;
   }


   /**
    * Cost-object assisted completion for non-outsourced finished products, taking quantities from
    * manufacturing inbound and product inbound entries.
    */
   public DataSet getAssistFinishInputOnCostObject(QFilter orgFilter,QFilter bookDateFilter,QFilter baseFilter,String appId){

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
      filters.add(orgFilter);
      filters.add(bookDateFilter);
      filters.add(baseFilter);
      filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
      filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
      DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
              "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material," +
                      "entryentity.costobject.auxpty auxpty,sourcebillentry",
              filters.toArray(new QFilter[0]), null);
      Set<Long> finishBillEntryIds = new HashSet<>(16);
      for (Row row : finishInput.copy()) {
         finishBillEntryIds.add(row.getLong("sourcebillentry"));
      }
      //获取制造件入库数量、生产入库数量
      DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey,"im_mdc_mftmanuinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey,"im_productinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      DataSet srcBillData = finiBillData.union(prodBillData);
      DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry","entryId")
              .select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();

      joinData = joinData.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();
      joinData= joinData.select(CommonConstant.ASSIST_FINISH_INPUT+" costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
              "cad_factnedoutputbill"+"' as billtypenum");
      return joinData;
   }

   //返工辅助完工入库数量
   public DataSet getReWorkAssistFinishInputOnCostObject(QFilter orgFilter,QFilter bookDateFilter,QFilter baseFilter,String appId){

      // Cost-object rework assisted completion, with quantities from all three inbound and notice
      // forms. Reworked cost objects are included whatever their outsourcing flag.
      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
      filters.add(orgFilter);
      filters.add(bookDateFilter);
      filters.add(baseFilter);
      filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
      filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));

      DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
                  "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject," +
                          "entryentity.costobject.material material,entryentity.costobject.auxpty auxpty," +
                          "sourcebillentry",
          filters.toArray(new QFilter[0]), null);
      Set<Long> finishBillEntryIds = new HashSet<>(16);
      for (Row row : finishInput.copy()) {
         finishBillEntryIds.add(row.getLong("sourcebillentry"));
      }
      //获取制造件入库数量、生产入库数量、委外完工入库数量
      DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey,"im_mdc_mftmanuinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey,"im_productinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      DataSet outBillData = QueryServiceHelper.queryDataSet(algoKey,"im_mdc_omcmplinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      // union takes several sets at once here, stacking the three source forms before the single
      // join.
      DataSet srcBillData = finiBillData.union(prodBillData,outBillData);
      DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry","entryId")
              .select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();

      joinData = joinData.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();
      joinData= joinData.select(CommonConstant.RE_ASSIST_FINISH_INPUT+" costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
              "cad_factnedoutputbill"+"' as billtypenum");
      return joinData;
   }


   /**
    * End-of-period WIP per cost object and material. There is no source bill, so id is the
    * constant -2, billno is empty, and billtypenum names aca_wipcostcheck.
    */
   public DataSet getEndInProduceQtyOnCostObject(Long orgId,Long costaccountId,Long periodId) {

      DataSet endOnProduct = new WipCostCheckService().loadWipCostCheckDataSet(
              orgId,0L,costaccountId,null,periodId);
      endOnProduct = endOnProduct.groupBy(new String[]{"org","manuorg","costcenter","costobject","material"})
              .sum("endproducting").finish();

      return endOnProduct.select(CommonConstant.END_IN_PRODUCE+" as costdriver,-2L as id,'' as billno,org," +
              "manuorg,costcenter,costobject,material,endproducting value,'"+
              "aca_wipcostcheck"+"' as billtypenum");
   }
   /**
    * Equivalent quantities per equivalent bill, cost center, cost object and material, for the
    * exact org, cost account and period.
    */
   public DataSet getEquivalentOnCostObject(Long orgId,Long costaccountId,Long periodId){
      QFilter orgQF = new QFilter("org","=",orgId);
      QFilter costaccountQF = new QFilter("costaccount","=",costaccountId);
      QFilter periodQF = new QFilter("period","=",periodId);
      DataSet equivalentData = QueryServiceHelper.queryDataSet("","aca_equivalent",
              "id,billno,org,manuorg,costaccount," +
                      "entryentity.costcenter costcenter," +
                      "entryentity.costobject costobject," +
                      "entryentity.material material," +
                      "entryentity.totalvalen value",
              new QFilter[]{orgQF,costaccountQF,periodQF},null);
      equivalentData = equivalentData.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();

      return equivalentData.select(CommonConstant.EQUIVALENT+" as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
              "aca_equivalent"+"' as billtypenum");
   }

   /**
    * Reads custom statistic values (non-complex drivers) with beneficiary cost centers from two
    * sources: work-quantity bills of work-related drivers, and custom cost-center driver bills.
    * planData picks the plan forms, cad_planwork and cad_plancostdriver, filtered by plan scheme.
    * Otherwise it uses the actual forms, sca_workqtycollec and sca_diycostdriver, filtered by
    * date.
    */
   public DataSet getStdValueDiy(Long orgId,Long costAccountId,Long periodId,String appId,Set<Long> costDriverId,boolean planData,Long planschemeId){
      final QFilter orgfilter = new QFilter("org", "=",orgId);
      final QFilter appnum = new QFilter("appnum","=",appId);
      final QFilter basefilter = new QFilter("billstatus","=","C");
      // basefilter becomes status C plus appnum. It is applied only on the actual-data path below.
      basefilter.and(appnum);

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#stdValueDiy";
      filters.clear();
      filters.add(orgfilter);
      filters.add(new QFilter("costdriver.isrelatedwork","=",Boolean.TRUE));
      filters.add(new QFilter("costdriver.iscomplexcd","=",Boolean.FALSE));
      // An empty or null id set adds no driver restriction, so every matching driver of the org is
      // read.
      if (!CadEmptyUtils.isEmpty(costDriverId)){
         filters.add(new QFilter("costdriver.id","in", costDriverId));
      }
      DataSet workQtyDs ;
      // The plan branch filters by appnum, cost account, period and plan scheme, but not by bill
      // status.
      if (planData){
         filters.add(appnum);
         filters.add(new QFilter("costaccount","=",costAccountId));
         filters.add(new QFilter("period","=",periodId));
         filters.add(new QFilter("planscheme","=",planschemeId));
         workQtyDs = QueryServiceHelper.queryDataSet(algoKey+"2", "cad_planwork",
                 "costdriver,id, billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,baseunit as unit," +
                         "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
         // Entry quantities are summed per bill and beneficiary cost center, and the plan form
         // name is added as billtypenum. For example, two entries of 3 and 4 for the same
         // beneficiary on one bill give one row of 7.
         workQtyDs = workQtyDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) as value group by " +
                 "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
                 .addField("'"+"cad_planwork"+"'","billtypenum");
      }else {
         // Actual work-quantity bills must be status C, carry the app number, and have a business
         // date inside the period.
         filters.add(basefilter);
         filters.add(getDatefilter(periodId));
         workQtyDs = QueryServiceHelper.queryDataSet(algoKey+"2", "sca_workqtycollec",
                 "costdriver,id, billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,baseunit as unit," +
                         "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
         workQtyDs = workQtyDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) as value group by " +
                 "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
                 .addField("'"+"sca_workqtycollec"+"'","billtypenum");
      }
      // 分配的标准成本中心设置自定义成本动因
      filters.clear();
      filters.add(orgfilter);
      filters.add(new QFilter("appnum", "=",appId));
      // From the custom driver bills, only drivers that are allocated to cost centers, not
      // work-related, not linked to resources and not complex are read.
      filters.add(new QFilter("costdriver.allocclass","=","COSTCENTER"));
      filters.add(new QFilter("costdriver.isrelatedwork","=",Boolean.FALSE));
      filters.add(new QFilter("costdriver.islinkresource","=",Boolean.FALSE));
      filters.add(new QFilter("costdriver.iscomplexcd","=",Boolean.FALSE));
      filters.add(new QFilter("costaccount","=",costAccountId));
      if (!CadEmptyUtils.isEmpty(costDriverId)){
         filters.add(new QFilter("costdriver.id","in", costDriverId));
      }
      DataSet diyCostDriverDs ;
      //获取分配的成本中心动因
      if (planData){
         filters.add(new QFilter("period","=",periodId));
         filters.add(new QFilter("planscheme","=",planschemeId));
         // Custom driver rows have no unit of their own, so unit is the constant 0.
         diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_plancostdriver",
                 "costdriver,id,billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit," +
                         "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
         diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by " +
                 "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
                 .addField("'cad_plancostdriver'","billtypenum");
      }else {
         // Actual custom driver bills need a non-zero effectperiod and an effective range that
         // contains the period's end date. getEffectDateFilter falls back to the current time when
         // the period is not found.
         filters.add(new QFilter("effectperiod","!=",0L));
         filters.add(getEffectDateFilter(periodId));
         diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
                 "costdriver,id,billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit," +
                         "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
         diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by " +
                 "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
                 .addField("'sca_diycostdriver'","billtypenum");
      }

      // Both sets have the same ten columns, and the select fixes their order for callers.
      workQtyDs = workQtyDs.union(diyCostDriverDs);
      workQtyDs = workQtyDs.select("costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,value,billtypenum,unit");
      return workQtyDs;
   }

   /**
    * Plan-only variant of getStdValueDiy: plan work bills and plan custom driver bills must both
    * match the period and plan scheme. Compared with getStdValueDiy's plan branch, work bills here
    * must also be status C with the app number but are not filtered by cost account. Custom driver
    * bills here must also be effective at period end.
    */
   public DataSet getPlanStdValueDiy(Long orgId,Long costAccountId,Long periodId,String appId,Set<Long> costDriverId,Long planschemeId){
      final QFilter orgfilter = new QFilter("org", "=",orgId);
      final QFilter basefilter = new QFilter("billstatus","=","C");
      basefilter.and("appnum","=",appId);

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#stdValueDiy";
      filters.clear();
      filters.add(orgfilter);
      filters.add(new QFilter("period","=",periodId));
      filters.add(basefilter);
      filters.add(new QFilter("costdriver.isrelatedwork","=",Boolean.TRUE));
      filters.add(new QFilter("costdriver.iscomplexcd","=",Boolean.FALSE));
      filters.add(new QFilter("planscheme","=",planschemeId));
      if (!CadEmptyUtils.isEmpty(costDriverId)){
         filters.add(new QFilter("costdriver.id","in", costDriverId));
      }
      DataSet workQtyDs = QueryServiceHelper.queryDataSet(algoKey+"2", "cad_planwork",
              "costdriver,id, billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,baseunit as unit," +
                      "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
      workQtyDs = workQtyDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) as value group by " +
              "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
              .addField("'"+"cad_planwork"+"'","billtypenum");

      // 分配的标准成本中心设置自定义成本动因
      filters.clear();
      filters.add(orgfilter);
      filters.add(new QFilter("appnum", "=",appId));
      filters.add(new QFilter("costdriver.allocclass","=","COSTCENTER"));
      filters.add(new QFilter("costdriver.isrelatedwork","=",Boolean.FALSE));
      filters.add(new QFilter("costdriver.islinkresource","=",Boolean.FALSE));
      filters.add(new QFilter("costdriver.iscomplexcd","=",Boolean.FALSE));
      filters.add(new QFilter("period","=",periodId));
      filters.add(new QFilter("costaccount","=",costAccountId));
      filters.add(new QFilter("planscheme","=",planschemeId));
      filters.add(getEffectDateFilter(periodId));
      if (!CadEmptyUtils.isEmpty(costDriverId)){
         filters.add(new QFilter("costdriver.id","in", costDriverId));
      }
      DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_plancostdriver",
              "costdriver,id,billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit," +
                      "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
      diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by " +
              "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
              .addField("'cad_plancostdriver'","billtypenum");
      workQtyDs = workQtyDs.union(diyCostDriverDs);
      workQtyDs = workQtyDs.select("costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,value,billtypenum,unit");
      return workQtyDs;
   }

    /**
     * 获取非生产类标准
     */
    public DataSet getNotProdStd(Long orgId, String appNum, Long periodId) {

        // Reads non-production (allocmold A) overhead standards and flattens them into one row per
        // sender cost center, expense item, driver and beneficiary cost center. Each combination
        // of three flags is handled separately: issender (single cost center or group), isexpense
        // (expense items or subelements) and isbeneficiary (listed beneficiaries or a beneficiary
        // group). Groups are expanded through getCostCenterGroupDs, subelements are mapped to
        // expense items, and rules with no beneficiary are spread over every cost center of the
        // accounting org.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getNotProdStd()";
        QFilter orgfilter = new QFilter("org", QCP.equals, orgId);
        orgfilter.and("allocmold", QCP.equals, "A");
        orgfilter.and("billstatus", QCP.equals, "C");
        orgfilter.and("appnum",QCP.equals,appNum);
        String selectFields = "org,manuorg,costcenter,allocmold,expenseitem,costdriver,unit,benefcostcenter,allocdim";
        // Reading entry and subentry fields yields one row per standard entry and beneficiary
        // subentry. An entry with three beneficiaries therefore arrives as three rows.
        DataSet notprodstd = QueryServiceHelper.queryDataSet(algoKey,
                "sca_mfgfeeallocstdnew",
                "org,manuorg,costcenter,costcenter.name,costcentergroup,issender,isexpense,isbeneficiary,allocmold,entryentity.expenseitem as expenseitem,allocdim,entryentity.subelement subelement,entryentity.costdriver as costdriver,entryentity.costdriver.unit as unit,entryentity.subentryentity.benefcostcenter as benefcostcenter,entryentity.subentryentity.centergroup as centergroup"
                , orgfilter.toArray(), null);
        //配置类型：本身费用，本身语义受益
        DataSet costCenterExpense = notprodstd.filter("issender = true and isexpense = true and isbeneficiary = true").select(selectFields);

        //配置类型：本身费用，受益成本中心组语义
        DataSet costCenterExpenseBenGroup = notprodstd.filter("issender = true and isexpense = true and isbeneficiary = false")
                .select("org,manuorg,costcenter,allocmold,expenseitem,allocdim,costdriver,unit,centergroup");
        QFilter orgFilter = new QFilter("org",QCP.equals,orgId);
        DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
        // The left join keeps rules whose beneficiary group has no valid members. Those rows get a
        // null benefcostcenter and are later spread over all cost centers.
        costCenterExpenseBenGroup = costCenterExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        // The private union keeps only costCenterExpense's column names, so centergroup is dropped
        // from the group rows.
        costCenterExpense = union(costCenterExpense,costCenterExpenseBenGroup);

        // 成本中心组费用，本身语义受益
        DataSet costCenterGroupExpense = notprodstd.filter("issender = false and isexpense = true and isbeneficiary = true")
                .select("org,manuorg,costcentergroup,allocmold,expenseitem,allocdim,costdriver,unit,benefcostcenter");
        // Each valid member of the sender group becomes the sending costcenter, and the following
        // union drops the group id column.
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterExpense = union(costCenterExpense,costCenterGroupExpense);


        //成本中心组 费用 受益成本中心组语义
        DataSet costCenterGroupExpenseBenGroup = notprodstd.filter("issender = false and isexpense = true and isbeneficiary = false")
                .select("org,manuorg,costcentergroup,allocmold,expenseitem,allocdim,costdriver,unit,centergroup");
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        // Rows with both a sender group and a beneficiary group are expanded twice. A group of 2
        // senders and a group of 3 beneficiaries yields 6 rows for one standard entry.
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterExpense = union(costCenterExpense,costCenterGroupExpenseBenGroup);


        // 本身，没有费用类型，本身语义受益
        DataSet costCenterSubElement = notprodstd.filter("issender = true and isexpense = false and isbeneficiary = true")
                .select("org,manuorg,costcenter,allocmold,subelement,allocdim,costdriver,unit,benefcostcenter");

        //本身，没有费用类型。受益成本中心组语义
        DataSet costCenterSubElementBenGroup = notprodstd.filter("issender = true and isexpense = false and isbeneficiary = false")
                .select("org,manuorg,costcenter,allocmold,subelement,allocdim,costdriver,unit,centergroup");
        costCenterSubElementBenGroup = costCenterSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement,costCenterSubElementBenGroup);

        // 成本中心组 没有费用 本身语义受益
        DataSet costCenterGroupSubElement = notprodstd.filter("issender = false and isexpense = false and isbeneficiary = true")
                .select("org,manuorg,costcentergroup,allocmold,subelement,allocdim,costdriver,unit,benefcostcenter");
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement,costCenterGroupSubElement);

        // 成本中心组 没有费用 受益成本中心组语义
        DataSet costCenterGroupSubElementBenGroup = notprodstd.filter("issender = false and isexpense = false and isbeneficiary = false")
                .select("org,manuorg,costcentergroup,allocmold,subelement,allocdim,costdriver,unit,centergroup");
        costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement,costCenterGroupSubElementBenGroup);


        // 取得子要素对应的费用项。
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs", "cad_subelementexpense",
               "element,subelement,expenseitem", orgFilter.toArray(), null);
        // A subelement mapped to several expense items produces one row per item. One mapped to
        // none keeps a null expenseitem and is removed by the filter below.
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();

        //未维护受益成本中心的数据，取核算组织下的全部成本中心
        costCenterExpense = union(costCenterExpense, costCenterSubElement).filter("expenseitem is not null and expenseitem != 0");
        QFilter accorgfilter=new QFilter("accountorg",QCP.equals,orgId);
        DataSet costcenter=QueryServiceHelper.queryDataSet(algoKey, "bos_costcenter",
                "id as benefcostcenter,name,accountorg,orgduty",accorgfilter.toArray(),null);
        // Rules without a beneficiary lose that column and are joined with every cost center whose
        // accountorg equals the rule's org. For example, a rule in an org with cost centers X, Y
        // and Z becomes three rows, one per beneficiary.
        DataSet notprodstd1 = costCenterExpense.filter("benefcostcenter is null or benefcostcenter=0").removeFields(new String[]{"benefcostcenter"});
        costCenterExpense=costCenterExpense.filter("benefcostcenter is not null and benefcostcenter!=0");
        notprodstd1 = notprodstd1.join(costcenter, JoinType.INNER).on("org", "accountorg").select(notprodstd1.getRowMeta().getFieldNames(), new String[]{"benefcostcenter"}).finish();
        // Reselecting by costCenterExpense's column names puts benefcostcenter back in its
        // original position before the union.
        notprodstd1 = notprodstd1.select(costCenterExpense.getRowMeta().getFieldNames());
        // distinct removes the duplicates that arise when the same sender, expense item and
        // beneficiary come out of several configurations.
        costCenterExpense = costCenterExpense.union(notprodstd1).distinct();


        return costCenterExpense;
    }

    /**
     * 获取辅助生产标准
     */
    public DataSet getAssitPrdStd(Long orgId, String appNum) {
        // Reads auxiliary-production (allocmold B) standards, using only rules whose sender is a
        // single cost center. Expense-item rows are taken directly and subelement rows are mapped
        // to expense items. No beneficiary or group expansion is done here.
        String algoKey = "MfgfeeAllocHelper#getAssitPrdStd";
        QFilter orgfilter = new QFilter("org", QCP.equals, orgId);
        orgfilter.and("allocmold", QCP.equals, "B");
        orgfilter.and("billstatus", QCP.equals, "C");
        orgfilter.and("appnum",QCP.equals,appNum);
        String selectFields = "org,manuorg,costcenter,allocmold,expenseitem,costdriver,unit";
        DataSet assistPrdStd = QueryServiceHelper.queryDataSet(algoKey,
                "sca_mfgfeeallocstdnew",
                "org,manuorg,costcenter,costcentergroup,issender,isexpense,allocmold,entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.unit unit"
                , orgfilter.toArray(), null);


        // 本身费用 本身语义
        DataSet costCenterExpense = assistPrdStd.filter("issender = true and isexpense = true").select(selectFields);
        QFilter orgFilter = new QFilter("org",QCP.equals,orgId);

        // 本身没有费用类型
        DataSet costCenterSubElement = assistPrdStd.filter("issender = true and isexpense = false").select("org,manuorg,costcenter,allocmold,subelement,costdriver,unit");
        // 取得子要素对应的费用项。
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs",
                "cad_subelementexpense", "element,subelement,expenseitem", orgFilter.toArray(), null);
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();

        // Duplicates are removed after the union, and then rows without a mapped expense item are
        // dropped.
        costCenterExpense = union(costCenterExpense, costCenterSubElement).distinct();

        DataSet assitPrdStdDs = costCenterExpense.filter("expenseitem is not null and expenseitem != 0");
        return assitPrdStdDs;

    }

    /**
     * Reselects ds2 by ds1's column names so both sides share names and order. ds2 must contain
     * every column of ds1, and any extra ds2 columns are dropped.
     */
    private DataSet union(DataSet ds1, DataSet ds2) {
        ds2 = ds2.select(ds1.getRowMeta().getFieldNames());
        return ds1.union(ds2);
    }

    /**
     * 获取多维度费用标准
     */
    public DataSet getMulStandOnCostCenter(Long orgId,Long periodId, String appNum) {
        // Finds cost centers of allocmold C standards that are configured twice in the same
        // manuorg. One bill names the cost center directly as a sender; another names a sender
        // group of which it is a valid member. Each match carries both bill numbers.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getMulStandOnCostCenter";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter filter = new QFilter("billstatus", QCP.equals, "C")
                .and("allocmold", QCP.equals, "C")
                .and("appnum",QCP.equals,appNum);
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew", "org,manuorg,costcenter,costcenter.number number,costcenter.name name,costcentergroup,issender,billno",
                new QFilter[]{orgFilter,filter}, null);
        // 过滤出有costcenter数据，即付出成本中心的记录(记过滤后的结果为集合A）
        DataSet costCenterDs = allocStdDs.filter("issender = true").select("org,manuorg,costcenter,number,name,billno as costCenterBill");
        // 包含costcentergroup字段数据，即付出成本中心组的记录（记过滤后的结果为集合B）
        DataSet costCenterGroupDs = allocStdDs.filter("issender = false").select("org,manuorg,costcentergroup,billno as costCenterGroupBill");
        DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
        // Group members are looked up as of the period end. A group with no valid members yields a
        // null costcenter, which cannot match in the inner join, and the final filter also removes
        // zero cost centers.
        costCenterGroupDs = costCenterGroupDs.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        // 取集合A与集合B中同一生产组织、同一成本中心的记录
        DataSet mulStandDs = costCenterDs.join(costCenterGroupDs,JoinType.INNER)
                .on("manuorg","manuorg")
                .on("costcenter","costcenter")
                .select(costCenterDs.getRowMeta().getFieldNames(),new String[]{"costcentergroup","costCenterGroupBill"}).finish()
                .filter("costcenter is not null and costcenter != 0");

        return mulStandDs;
    }

    /**
     * Returns id and member costcenter rows for the org's audited, enabled cost-center groups
     * whose effective range contains the end of the period's last day. Without a period, or when
     * its end date cannot be found, the current time is used.
     */
    private DataSet getCostCenterGroupDs(Long orgId, Long periodId) {
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getCostCenterGroupDs";
        Date date = new Date();
        if (!CadEmptyUtils.isEmpty(periodId)) {
            Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
            if (periodEndDate != null) {
                Date endDate = periodEndDate.get(periodId);
                if (endDate != null) {
                    // 转换为成本会计期间结束日23:59:59
                    date = DateUtils.getDayEndTime(endDate);
                }
            }
        }
        QFilter dateFilter = new QFilter("effectdate", QCP.less_equals, date);
        // effectdate is inclusive and expdate exclusive, so a group that expires exactly at the
        // chosen moment is left out.
        dateFilter.and("expdate", QCP.large_than, date);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        statusFilter.and("enable", QCP.equals, Boolean.TRUE);
        DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup", "id,entryentity.costcenter costcenter", new QFilter[]{orgFilter, dateFilter, statusFilter}, null);
        return costCenterGroup;
    }

    /**
     * Production-base (allocmold C) standards, flattened like getNotProdStd but carrying
     * execondition and an orgduty column instead of allocdim. Sender groups are expanded only to
     * members whose orgduty is 4, while beneficiary groups use all valid members. Rows with
     * explicit or group beneficiaries get orgduty 4; rows spread over all cost centers take each
     * cost center's own orgduty.
     */
    public DataSet getBaseProdStd(Long orgId, String appnum,Long periodId)
    {
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getNotProdStd()";
        QFilter orgfilter = new QFilter("org",QCP.equals,orgId);
        orgfilter.and("allocmold",QCP.equals,"C");
        orgfilter.and("billstatus",QCP.equals,"C");
        orgfilter.and("appnum",QCP.equals,appnum);
        String selectFields = "org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter";
        DataSet baseprodstd=QueryServiceHelper.queryDataSet(algoKey,
                "sca_mfgfeeallocstdnew",
                "org,manuorg,costcenter,costcentergroup,issender,isexpense,isbeneficiary,allocmold,execondition,entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.unit unit,entryentity.subentryentity.benefcostcenter benefcostcenter,entryentity.subentryentity.centergroup as centergroup"
                , orgfilter.toArray(), null);
        //配置类型：本身费用，本身语义受益
        DataSet costCenterExpense = baseprodstd.filter("issender = true and isexpense = true and isbeneficiary = true").select(selectFields);

        //配置类型：本身费用，受益成本中心组语义
        DataSet costCenterExpenseBenGroup = baseprodstd.filter("issender = true and isexpense = true and isbeneficiary = false").select("org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,centergroup");

        // Same period-end rule as getCostCenterGroupDs, repeated here because this query also
        // needs each member's orgduty.
        Date date = new Date();
        if (!CadEmptyUtils.isEmpty(periodId)) {
            Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
            if (periodEndDate != null) {
                Date endDate = periodEndDate.get(periodId);
                if (endDate != null) {
                    // 转换为成本会计期间结束日23:59:59
                    date = DateUtils.getDayEndTime(endDate);
                }
            }
        }
        QFilter dateFilter = new QFilter("effectdate", QCP.less_equals, date);
        dateFilter.and("expdate", QCP.large_than, date);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        statusFilter.and("enable", QCP.equals, Boolean.TRUE);
        DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey,
                "cad_costcentergroup", "id,entryentity.costcenter costcenter,entryentity.costcenter.orgduty orgduty", new QFilter[]{orgFilter, dateFilter,statusFilter}, null);

        // 成本中心组中职能类型为4的成本中心
        DataSet basicCostCenterGroup=costCenterGroup.filter("orgduty = 4");

        // Beneficiary groups are expanded through the full member set, while sender groups below
        // are expanded through basicCostCenterGroup, the members with orgduty 4.
        costCenterExpenseBenGroup = costCenterExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterExpense = union(costCenterExpense,costCenterExpenseBenGroup);

        // 成本中心组费用，本身语义受益
        DataSet costCenterGroupExpense = baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = true").select("org,manuorg,costcentergroup,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter");
        // With basicCostCenterGroup on the sender side, a group whose members all have another
        // orgduty leaves costcenter null through the left join.
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();

        costCenterExpense = union(costCenterExpense,costCenterGroupExpense);

        // 成本中心组 费用 受益成本中心组语义
        DataSet costCenterGroupExpenseBenGroup = baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = false").select("org,manuorg,costcentergroup,allocmold,execondition,expenseitem,costdriver,unit,centergroup");
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();

        costCenterExpense = union(costCenterExpense,costCenterGroupExpenseBenGroup);

        // 本身，没有费用类型，本身语义受益
        DataSet costCenterSubElement = baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = true").select("org,manuorg,costcenter,allocmold,execondition,subelement,costdriver,unit,benefcostcenter");

        //本身，没有费用类型。受益成本中心组语义
        DataSet costCenterSubElementBenGroup = baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = false").select("org,manuorg,costcenter,allocmold,execondition,subelement,costdriver,unit,centergroup");
        costCenterSubElementBenGroup = costCenterSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();

        costCenterSubElement = union(costCenterSubElement,costCenterSubElementBenGroup);

        // 成本中心组 没有费用 本身语义受益
        DataSet costCenterGroupSubElement = baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = true").select("org,manuorg,costcentergroup,allocmold,execondition,subelement,costdriver,unit,benefcostcenter");
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();

        costCenterSubElement = union(costCenterSubElement,costCenterGroupSubElement);

        // 成本中心组 没有费用 受益成本中心组语义
        DataSet costCenterGroupSubElementBenGroup = baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = false").select("org,manuorg,costcentergroup,allocmold,execondition,subelement,costdriver,unit,centergroup");
        costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();

        costCenterSubElement = union(costCenterSubElement,costCenterGroupSubElementBenGroup);


        // 取得子要素对应的费用项。
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs", "cad_subelementexpense",
                "element,subelement,expenseitem", orgFilter.toArray(), null);
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();

        costCenterExpense = union(costCenterExpense, costCenterSubElement).filter("expenseitem is not null and expenseitem != 0");
        QFilter accorgfilter=new QFilter("accountorg",QCP.equals,orgId);
        DataSet costcenter=QueryServiceHelper.queryDataSet(algoKey, "bos_costcenter",
                "id benefcostcenter,accountorg,orgduty",accorgfilter.toArray(),null);
        DataSet baseprodstd1 = costCenterExpense.filter("benefcostcenter is null or benefcostcenter=0").removeFields(new String[]{"benefcostcenter"});
        costCenterExpense=costCenterExpense.filter("benefcostcenter is not null and benefcostcenter!=0");
        baseprodstd1 = baseprodstd1.join(costcenter, JoinType.INNER).on("org", "accountorg").select(baseprodstd1.getRowMeta().getFieldNames(), new String[]{"benefcostcenter","orgduty"}).finish();
        // Rows that already have a beneficiary get orgduty 4 as a constant, so they can be unioned
        // with the expanded rows, which take orgduty from bos_costcenter.
        costCenterExpense = costCenterExpense.select("org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter,4L as orgduty");
        baseprodstd1 = baseprodstd1.select("org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter,orgduty");
        // distinct removes rows duplicated across the different configurations.
        costCenterExpense = costCenterExpense.union(baseprodstd1).distinct();
        return costCenterExpense;
    }

    /**
     * 获取成本对象标准
     */
    public DataSet getCostObjectStd(Long orgId, String appNum) {
        // Returns the sender costcenter, driver and allocdim of every status-C cost-object
        // allocation standard for the org and app.
        String algoKey = "MfgfeeAllocHelper getCostObjectStd()";
        QFilter orgfilter = new QFilter("org",QCP.equals,orgId);
        orgfilter.and("appnum", QCP.equals, appNum);
        orgfilter.and("billstatus", QCP.equals, "C");
        DataSet costObjectStd = QueryServiceHelper.queryDataSet(algoKey,
                "sca_overheadallotcost",
                "costcenter,entryentity.costdriver costdriver,allocdim", orgfilter.toArray(),null);
        return costObjectStd;
    }

	public DataSet getCostObjectStdData(Long orgId, Long costAccountId, Long periodId, String appNum,
			Set<Long> costDriverIds) {
		// Same dispatch as getStdValueNotDiy, but at cost-object level. Any app number other than
		// aca and sca, null included, uses the eca builder, which ignores costDriverIds.
		if ("aca".equals(appNum)) {
			return getAcaCostObjectStdValue(orgId, costAccountId, periodId, costDriverIds);
		} else if ("sca".equals(appNum)) {
			return getScaCostObjectStdValue(orgId, costAccountId, periodId, costDriverIds);
		}
		return getEcaCostObjectStdValue(orgId, costAccountId, periodId);
	}


	/**
	 * eca cost-object values. Custom cost-object drivers that are effective at period end and not
	 * resource-linked are summed per bill, cost object and material. All resource-linked drivers
	 * are added per cost object.
	 */
	private DataSet getEcaCostObjectStdValue(Long orgId, Long costAccountId, Long periodId) {
		String appNum = "eca";
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter bookDateFilter = getBookDateFilter(periodId);
		QFilter baseFilter = new QFilter("billstatus", "=", "C");
		baseFilter.and("appnum", "=", appNum);
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper stdValueDiy()";
		filters.clear();
		filters.add(orgFilter);
		filters.add(new QFilter("appnum", "=", appNum));
		filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
		filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
		filters.add(new QFilter("effectperiod", "!=", 0L));
		filters.add(new QFilter("costaccount", "=", costAccountId));
		filters.add(getEffectDateFilter(periodId));
		filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
		DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
				"costdriver,id,billno,org,manuorg,costcenter,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value",
				filters.toArray(new QFilter[0]), null);
		diyCostDriverDs = diyCostDriverDs.executeSql(
				"select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
		// Custom rows get the form name and a 0 unit, so their columns line up with
		// getCOResourceUse's output.
		diyCostDriverDs = diyCostDriverDs.addField("'sca_diycostdriver'", "billtypenum").addField("0", "unit");
		DataSet resource = getCOResourceUse(appNum, orgFilter, bookDateFilter, baseFilter, null, costAccountId, periodId,
				false, Long.valueOf(0L));
		diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, resource);
		return diyCostDriverDs;
	}


	/**
	 * sca cost-object values per driver, bill, cost center, cost object and material. With
	 * newAllocType, the requested ids decide what is queried, and any id that is not a built-in
	 * statistic is read as a custom cost-object driver. Otherwise every built-in statistic, all
	 * custom cost-object drivers and all resource-linked drivers are loaded.
	 */
	private DataSet getScaCostObjectStdValue(Long orgId, Long costAccountId, Long periodId, Set<Long> costDriverIds) {
		boolean isNewAllocType = isNewAllocType();
		String appNum = "sca";
		QFilter orgfilter = new QFilter("org", "=", orgId);
		QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
		QFilter datefilter = getDatefilter(periodId);
		QFilter bookDateFilter = getBookDateFilter(periodId);
		QFilter basefilter = new QFilter("billstatus", "=", "C");
		basefilter.and("appnum", "=", appNum);
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper stdValueDiy()";

		if (isNewAllocType) {
			DataSet allDs = null;
			DataSet resource = getCOResourceUse(appNum, orgfilter, bookDateFilter, basefilter, costDriverIds,
					costAccountId, periodId, false, Long.valueOf(0L));
			// With no requested ids, the resource rows are returned as they are; they already
			// carry a 0 unit.
			if (CadEmptyUtils.isEmpty(costDriverIds)) {
				return resource;
			}
			// The unit column is dropped here so the resource rows match the statistic sets. A
			// single 0 unit is added to the combined set at the end.
			resource = resource.select(
					"costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,billtypenum");

			// hours are queried once and shared by all hour-based cost drivers
			DataSet humanAndMachineHour = null;
			for (Long costDriverId : costDriverIds) {
				switch (String.valueOf(costDriverId)) {
					case "844089929922698240":
						DataSet plannedOutput = getPlannedOutputOnCostObject(accorgfilter, datefilter, basefilter,
								appNum);
						allDs = unionDs(allDs, plannedOutput);
						break;
					case "844089614712364032":
						DataSet finishInput = getFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
						allDs = unionDs(allDs, finishInput);
						break;
					case "844089614712364033":
						DataSet outFinishInput = getOutFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter,
								appNum);
						allDs = unionDs(allDs, outFinishInput);
						break;
					case "1620330732428060672":
						DataSet reworkFinishInput = getIsreworkFinishInputOnCostObject(orgfilter, bookDateFilter,
								basefilter, appNum);
						allDs = unionDs(allDs, reworkFinishInput);
						break;
					case "844090490004888583":
						DataSet assistFinishInput = getAssistFinishInputOnCostObject(orgfilter, bookDateFilter,
								basefilter, appNum);
						allDs = unionDs(allDs, assistFinishInput);
						break;
					case "844090490004888584":
						DataSet outAssistFinishInput = getOutAssistFinishInputOnCostObject(orgfilter, bookDateFilter,
								basefilter, appNum);
						allDs = unionDs(allDs, outAssistFinishInput);
						break;
					case "844090490004888585":
						DataSet reWorkAssistFinishInput = getReWorkAssistFinishInputOnCostObject(orgfilter,
								bookDateFilter, basefilter, appNum);
						allDs = unionDs(allDs, reWorkAssistFinishInput);
						break;
					case "1919774047680688128":
						DataSet mftStock = getMftStockOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
						allDs = unionDs(allDs, mftStock);
						break;
					case "844090213742861312":
						DataSet onProduct = getOnProductOnCostObject(accorgfilter, datefilter, basefilter, appNum);
						allDs = unionDs(allDs, onProduct);
						break;
					case "1028146107680647168":
						if (humanAndMachineHour == null) {
							humanAndMachineHour = getAllHourOnCostObject(orgfilter, bookDateFilter, basefilter);
						}
						DataSet humanHour = getHumanHourOnCostObject(humanAndMachineHour, appNum);
						allDs = unionDs(allDs, humanHour);
						break;
					case "1028146107680647169":
						if (humanAndMachineHour == null) {
							humanAndMachineHour = getAllHourOnCostObject(orgfilter, bookDateFilter, basefilter);
						}
						DataSet outHumanHour = getOutHumanHourOnCostObject(humanAndMachineHour, appNum);
						allDs = unionDs(allDs, outHumanHour);
						break;
					case "1028144987130497024":
						if (humanAndMachineHour == null) {
							humanAndMachineHour = getAllHourOnCostObject(orgfilter, bookDateFilter, basefilter);
						}
						DataSet machineHour = getMachineHourOnCostObject(humanAndMachineHour, appNum);
						allDs = unionDs(allDs, machineHour);
						break;
					case "1028146107680647170":
						if (humanAndMachineHour == null) {
							humanAndMachineHour = getAllHourOnCostObject(orgfilter, bookDateFilter, basefilter);
						}
						DataSet actualHour = getActualHourOnCostObject(humanAndMachineHour, appNum);
						allDs = unionDs(allDs, actualHour);
						break;
					case "1028146107680647171":
						if (humanAndMachineHour == null) {
							humanAndMachineHour = getAllHourOnCostObject(orgfilter, bookDateFilter, basefilter);
						}
						DataSet outActualHour = getOutActualHourOnCostObject(humanAndMachineHour, appNum);
						allDs = unionDs(allDs, outActualHour);
						break;

					// Unlike the cost-center builder, an unknown id is not ignored here. It is
					// looked up as a custom cost-object driver for this cost account, effective at
					// period end, so an id with no such bills simply yields no rows.
					default:
						filters.clear();
						filters.add(orgfilter);
						filters.add(new QFilter("appnum", "=", appNum));
						filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
						filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
						filters.add(new QFilter("effectperiod", "!=", 0L));
						filters.add(new QFilter("costaccount", "=", costAccountId));
						filters.add(new QFilter("costdriver", "=", costDriverId));
						filters.add(getEffectDateFilter(periodId));
						filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
						DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
								"id,billno,costdriver,org,manuorg,costcenter,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value",
								filters.toArray(new QFilter[0]), null);
						diyCostDriverDs = diyCostDriverDs.executeSql(
								"select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
						diyCostDriverDs = diyCostDriverDs.addField("'sca_diycostdriver'", "billtypenum");
						allDs = unionDs(allDs, diyCostDriverDs);
						break;
				}
			}
			// allDs can be null only when every requested id produced a null set, which happens
			// only when the stock statistic was the sole request and found no order references.
			if (allDs != null) {
				resource = DataSetUtils.union(allDs, resource);
			}
			resource = resource.addField("0", "unit");
			return resource;
		}

		// Old path: every completion-family set is computed, and costDriverIds is not used
		// anywhere below.
		DataSet finishInput = getFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
		DataSet outFinishInput = getOutFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
		DataSet assistFinishInput = getAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
		DataSet outAssistFinishInput = getOutAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter,
				appNum);
		DataSet reWorkAssistFinishInput = getReWorkAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter,
				appNum);
		List<DataSet> unionList = new ArrayList<>(10);
		addDataSet(unionList, outFinishInput);
		addDataSet(unionList, assistFinishInput);
		addDataSet(unionList, outAssistFinishInput);
		addDataSet(unionList, reWorkAssistFinishInput);

		finishInput = finishInput.union(unionList.toArray(new DataSet[0]));

		DataSet plannedOutput = getPlannedOutputOnCostObject(accorgfilter, datefilter, basefilter, appNum);
		DataSet mftStock = getMftStockOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
		DataSet onProduct = getOnProductOnCostObject(accorgfilter, datefilter, basefilter, appNum);
		DataSet humanAndMachineHour = getAllHourOnCostObject(orgfilter, bookDateFilter,
				basefilter);
		DataSet machineHour = getMachineHourOnCostObject(humanAndMachineHour, appNum);
		DataSet humanHour = getHumanHourOnCostObject(humanAndMachineHour, appNum);
		DataSet outHumanHour = getOutHumanHourOnCostObject(humanAndMachineHour, appNum);
		humanHour = humanHour.union(outHumanHour);
		DataSet actualHour = getActualHourOnCostObject(humanAndMachineHour, appNum);
		DataSet outActualHour = getOutActualHourOnCostObject(humanAndMachineHour, appNum);
		actualHour = actualHour.union(outActualHour);

		DataSet reworkFinishInput = getIsreworkFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
		filters.clear();
		filters.add(orgfilter);
		filters.add(new QFilter("appnum", "=", appNum));
		filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
		filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
		filters.add(new QFilter("effectperiod", "!=", 0L));
		filters.add(new QFilter("costaccount", "=", costAccountId));
		filters.add(getEffectDateFilter(periodId));
		filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
		DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
				"id,billno,costdriver,org,manuorg,costcenter,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value",
				filters.toArray(new QFilter[0]), null);
		diyCostDriverDs = diyCostDriverDs.executeSql(
						"select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material")
				.addField("'sca_diycostdriver'", "billtypenum");
		List<DataSet> inputList = new ArrayList<>(10);
		addDataSet(inputList, reworkFinishInput);
		addDataSet(inputList, plannedOutput);
		addDataSet(inputList, mftStock);
		addDataSet(inputList, onProduct);
		addDataSet(inputList, machineHour);
		addDataSet(inputList, humanHour);
		addDataSet(inputList, actualHour);
		addDataSet(inputList, diyCostDriverDs);
		// Statistic and custom rows have no unit, so the constant 0 is added before they are
		// unioned with resource rows that already carry one.
		finishInput = finishInput.union(inputList.toArray(new DataSet[0])).addField("0", "unit");

		DataSet resource = getCOResourceUse(appNum, orgfilter, bookDateFilter, basefilter, null, costAccountId, periodId,
				false, Long.valueOf(0L));

		finishInput = DataSetUtils.union(finishInput, resource);
		return finishInput;
	}


	/**
	 * Cost-object version of the work-in-process stock statistic. Each completion cost object's
	 * order reference is matched to stock entries, and each stock entry's demand quantity becomes
	 * a row tagged with the stock bill id, number, material and form. Rows are not summed, and
	 * null is returned when no order references exist.
	 */
	public DataSet getMftStockOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
			String appNum) {
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(orgFilter);
		filters.add(bookDateFilter);
		filters.add(baseFilter);
		DataSet mftStockBillInfo = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_factnedoutputbill",
				"org,manuorg,costcenter,entryentity.costobject costobject,entryentity.costobject.probill as probill,entryentity.costobject.isoutsource as isoutsource",
				filters.toArray(new QFilter[0]), null);
		// distinct keeps one row per cost center, cost object and order reference. An order
		// completed by several entries therefore contributes its stock entries once per cost
		// object.
		mftStockBillInfo = mftStockBillInfo.distinct();

		// split production bills into outsourced and in-house ones
		Set<Long> pomBillIds = new HashSet<>(1024);
		Set<Long> omBillIds = new HashSet<>(1024);
		mftStockBillInfo.copy().forEach(s -> {
			if (s.getBoolean("isoutsource")) {
				omBillIds.add(s.getLong("probill"));
			} else {
				pomBillIds.add(s.getLong("probill"));
			}
		});
		DataSet assemblyDataSet = null;
		if (!CadEmptyUtils.isEmpty(pomBillIds)) {
			QFilter orderEntryQf = new QFilter("orderentryid", "in", pomBillIds);

			assemblyDataSet = QueryServiceHelper.queryDataSet("getmftStock", "pom_mftstock",
					"id,billno,stockentry.materialid.masterid as material,stockentry.demandqty AS value,orderentryid,'pom_mftstock' as billtypenum",
					new QFilter[]{orderEntryQf}, null);
		}
		if (!CadEmptyUtils.isEmpty(omBillIds)) {
			QFilter omOrderEntryQf = new QFilter("orderentryid", "in", omBillIds);

			DataSet omAssemblyDataSet = QueryServiceHelper.queryDataSet("getommftStock", "om_mftstock",
					"id,billno,stockentry.materialid.masterid as material,stockentry.demandqty AS value, orderentryid,'om_mftstock' as billtypenum",
					new QFilter[]{omOrderEntryQf}, null);
			if (assemblyDataSet == null) {
				assemblyDataSet = omAssemblyDataSet;
			} else {
				assemblyDataSet = DataSetUtils.union(assemblyDataSet, omAssemblyDataSet);
			}
		}
		if (assemblyDataSet == null) {
			return null;
		}
		// Material comes from the stock entry's material master, not from the cost object, so one
		// cost object may produce rows for several materials.
		mftStockBillInfo = mftStockBillInfo.join(assemblyDataSet, JoinType.INNER).on("probill", "orderentryid")
				.select(new String[]{"org", "manuorg", "costcenter", "costobject"},
						new String[]{"id", "billno", "material", "value", "billtypenum"})
				.finish();

		if (isSCA(appNum)) {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_SCA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,billtypenum");
		} else {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_ACA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,billtypenum");
		}
		return mftStockBillInfo;
	}

	/**
	 * Hours of non-outsourced cost objects, of any resource type, summed per resource-use bill,
	 * cost object and material. Expects the set built by getAllHourOnCostObject.
	 */
	public DataSet getActualHourOnCostObject(DataSet humanAndMachineHour, String appId) {
		DataSet actualHour = humanAndMachineHour.filter("isoutsource = false");
		actualHour = actualHour.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject",
				"material"}).sum("value").finish();
		if (isSCA(appId)) {
			actualHour = actualHour.select(CommonConstant.ACTUAL_HOUR_SCA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
		} else {
			actualHour = actualHour.select(CommonConstant.ACTUAL_HOUR_ACA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
		}
		return actualHour;
	}

	/**
	 * Outsourced counterpart of getActualHourOnCostObject, over the same input set.
	 */
	public DataSet getOutActualHourOnCostObject(DataSet humanAndMachineHour, String appId) {
		DataSet outActualHour = humanAndMachineHour.filter("isoutsource = true");
		outActualHour = outActualHour.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject",
				"material"}).sum("value").finish();
		if (isSCA(appId)) {
			outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_SCA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
		} else {
			outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_ACA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
		}
		return outActualHour;
	}

	/**
	 * Manuperson hours of non-outsourced cost objects, per resource-use bill, cost object and
	 * material.
	 */
	public DataSet getHumanHourOnCostObject(DataSet humanAndMachineHour, String appId) {
		DataSet humanHour = humanAndMachineHour
				.filter("resType = 'mpdm_manuperson' and isoutsource = false");
		humanHour = humanHour.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject",
				"material"}).sum("value").finish();
		if (isSCA(appId)) {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_SCA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
		} else {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_ACA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
		}
		return humanHour;
	}

	/**
	 * Manuperson hours of outsourced cost objects, grouped like the other hour statistics.
	 */
	public DataSet getOutHumanHourOnCostObject(DataSet humanAndMachineHour, String appId) {
		DataSet outHumanHour = humanAndMachineHour
				.filter("resType = 'mpdm_manuperson' and isoutsource = true");
		outHumanHour = outHumanHour.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject",
				"material"}).sum("value").finish();
		if (isSCA(appId)) {
			outHumanHour = outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_SCA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
		} else {
			outHumanHour = outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_ACA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
		}
		return outHumanHour;
	}

	/**
	 * Equipment, tool resource, tool equipment and mould hours per bill, cost object and material,
	 * regardless of outsourcing.
	 */
	public DataSet getMachineHourOnCostObject(DataSet humanAndMachineHour, String appId) {
		DataSet machineHour = humanAndMachineHour
				.filter("resType in ('mpdm_equipment','mpdm_toolsresource','mpdm_toolequip','mpdm_mould')");
		machineHour = machineHour.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject",
				"material"}).sum("value").finish();
		if (isSCA(appId)) {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_SCA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
		} else {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_ACA
					+ " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
		}
		return machineHour;
	}


	/**
	 * Loads the period's resource-use entries with cost object, material and outsourcing flag.
	 * facthour is rescaled by workhour (code 10 multiplies by 60, code 8 divides by 60), and each
	 * row gets the type from its resource's first entry row. The hour statistics can then filter
	 * this one shared set.
	 */
	public DataSet getAllHourOnCostObject(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter) {
		List<QFilter> filters = new ArrayList<QFilter>(10);
		String algoKey = "MfgfeeAllocHelper.getAllHourOnCostObject";

		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		DataSet allHour = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse", "id,billno,resource,org,manuorg,costcenter,entryentity.costobject costobject,"
				+ "entryentity.workhour workhour,entryentity.facthour value,entryentity.costobject.material material,entryentity.costobject.isoutsource isoutsource,entryentity.costobject.auxpty auxpty",
				filters.toArray(new QFilter[0]), null);

		allHour = allHour.select(
				"id,billno,resource,org,manuorg,costcenter,costobject,workhour,case when workhour=10 then value*60 when workhour=8 then value/60 else value end value,"
						+ "material,isoutsource,auxpty");

		QFilter status = new QFilter("status", "=", "C");
		QFilter seq = new QFilter("resourcesentryentity.seq", "=", 1);
		DataSet resourceDataSet = QueryServiceHelper.queryDataSet(algoKey, "mpdm_resources",
				"id,resourcesentryentity.itemclasstype AS resType", new QFilter[] { status, seq }, null);
		// 给资源添加资源类型
		allHour = allHour.join(resourceDataSet, JoinType.INNER).on("resource", "id")
				.select(allHour.getRowMeta().getFieldNames(), new String[] { "resType" }).finish();
		// billtypenum is added here, but the hour statistics reselect it as a literal anyway.
		return allHour.addField("'sca_resourceuse'", "billtypenum");
	}

	/**
	 * Computes resource-linked driver values per resource-use bill, cost center, cost object and
	 * material. A driver matches either specific resources (matchpattern resource) or resource
	 * types (matchpattern resourcetype). Type drivers are expanded to every resource of those
	 * types. Both kinds are then joined with resource-use bills, or with plan resource bills when
	 * planData is true.
	 */
	public DataSet getCOResourceUse(String appNum, QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, Set<Long> costDriverIds,Long costaccountId,Long periodId,boolean planData,Long planSchemeId ) {
		List<QFilter> filters = new ArrayList<>();
		String algoKey = "macc.cad.MfgfeeAllocHelper.getCOResourceUse";

		filters.add(new QFilter("appnum", "=", appNum));
		filters.add(new QFilter("islinkresource", "=", Boolean.TRUE));
		filters.add(new QFilter("iscomplexcd", "=", Boolean.FALSE));
		// A non-empty costDriverIds restricts the drivers. Null or empty reads every
		// resource-linked, non-complex driver of the app.
		if (!CadEmptyUtils.isEmpty(costDriverIds)) {
			filters.add(new QFilter("id", "in", costDriverIds));
		}

		DataSet resourceDriver = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver",
				"id,matchpattern,resource.fbasedataid resource,resourcetype,matchreport", filters.toArray(new QFilter[0]), null);

		DataSet resource = resourceDriver.filter("matchpattern = 'resource'").select("id,resource,matchreport");
		DataSet resourcetype = resourceDriver.filter("matchpattern = 'resourcetype'").select("id,resource,resourcetype,matchreport");
		List<Object[]> datasetlist = new ArrayList<>(10);
		RowMeta rowMeta = resourcetype.getRowMeta();
		Field[] fields = rowMeta.getFields();
		// Each type driver's comma-separated code list becomes one row per non-empty code, copying
		// the other columns. For example, "A,E" gives two rows, and the empty piece after a
		// trailing comma is skipped. resourcetype must be non-null for these drivers, because
		// split is called on it.
		for (Row row : resourcetype) {
			String resourcetype1 = row.getString("resourcetype");
			String[] split = resourcetype1.split(",");
			for (String str : split) {
				if (!CadEmptyUtils.isEmpty(str)) {
					// 为所需资源类型创建行数据
					Object[] rowData = new Object[fields.length];
					for (int i = 0; i < fields.length; i++) {
						Object val = row.get(i);
						rowData[i] = val;
					}
					rowData[rowMeta.getFieldIndex("resourcetype")] = str;
					datasetlist.add(rowData);
				}
			}
		}
		// Codes A to E map to the five resource forms. Any other code maps to null and is dropped
		// by the inner join that follows.
		resourcetype = Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta)
				.select("id,resource,case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource' when resourcetype='C' then 'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' end resourcetype,matchreport");

		// 获取类型资源数据集
		DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources",
				"id as resourceid,resourcesentryentity.itemclasstype resourcetype", null, null);

		// Every resource whose entry rows carry that type is attached, with no status or
		// entry-sequence filter. A resource listed under several types can therefore match one
		// driver more than once.
		resourcetype = resourcetype.join(resoureAndType, JoinType.INNER).on("resourcetype", "resourcetype")
				.select(resourcetype.getRowMeta().getFieldNames(), new String[] { "resourceid" }).finish();

		// groupBy with no aggregate acts as distinct on driver, resource and matchreport, so those
		// repeated matches collapse to one row before resource usage is joined.
		resourcetype = resourcetype.groupBy(new String[] { "id", "resourceid", "matchreport" }).finish().select("id,resourceid resource,matchreport");

		filters.clear();
		filters.add(orgfilter);
		if(planData) {
			// Plan resource bills are filtered by org, plan scheme, cost account and period. They
			// have no cost object, so costobject and material are the constant 0.
			filters.add(new QFilter("planscheme", "=", planSchemeId));
			filters.add(new QFilter("costaccount", "=", costaccountId));
			filters.add(new QFilter("period", "=", periodId));
			DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey, "cad_planresource",
					"id as resourceid,billno,org,manuorg,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,resourceunit,qty,0 as costobject,0 as material",
					filters.toArray(new QFilter[0]), null);

			resource = resource.join(resourceData, JoinType.INNER).on("resource", "resource")
					.select(resource.getRowMeta().getFieldNames(), new String[] { "resourceid", "billno", "org", "manuorg", "costcenter", "costobject", "material",
                            "resourceunit", "qty"})
					.finish();

			resourcetype = resourcetype.join(resourceData, JoinType.INNER).on("resource", "resource")
					.select(resourcetype.getRowMeta().getFieldNames(), new String[] { "resourceid", "billno", "org", "manuorg", "costcenter", "costobject", "material",
                            "resourceunit", "qty"})
					.finish();

			// Plan quantities are rescaled by resourceunit with the same codes 10 and 8 that are
			// used for workhour.
			resource = resource.union(resourcetype).select(
					"id,resourceid,billno,resource,matchreport,org,manuorg,costcenter,costobject,material,resourceunit,case when resourceunit=10 then qty*60 when resourceunit=8 then qty/60 else qty end qty");
			resource = resource
					.select("id as costdriver,resourceid,billno,org,manuorg,costcenter,costobject,material,resourceunit as unit,qty as value");
			// Values are summed per driver and bill; the bill id becomes id, and unit is reset to
			// 0.
			resource = resource.groupBy(new String[] { "costdriver", "resourceid", "billno", "org", "manuorg", "costcenter", "costobject", "material" }).sum("value")
					.finish().select(
							"costdriver,resourceid as id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum,0 as unit");
		}else {
			// Actual data comes from resource-use bills in the book-date range that have status C
			// and the app number.
			filters.add(bookDateFilter);
			filters.add(basefilter);
			DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
					"id as resourceid,billno,org,manuorg,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,entryentity.workhour as workhour,entryentity.facthour as facthour,entryentity.factuse as factuse,entryentity.costobject as costobject,entryentity.material as material",
					filters.toArray(new QFilter[0]), null);

			resource = resource.join(resourceData, JoinType.INNER).on("resource", "resource")
					.select(resource.getRowMeta().getFieldNames(), new String[] { "resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "costobject", "material",
                            "facthour", "factuse"})
					.finish();

			resourcetype = resourcetype.join(resourceData, JoinType.INNER).on("resource", "resource")
					.select(resourcetype.getRowMeta().getFieldNames(), new String[] { "resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "costobject", "material",
                            "facthour", "factuse"})
					.finish();

			resource = resource.union(resourcetype).select(
					"id,resourceid,billno,resource,matchreport,org,manuorg,costcenter,costobject,material,workhour,"
							+ "case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,factuse");
			// When matchreport is 'total', value is the rescaled facthour; for any other
			// matchreport it is factuse unchanged. For example, workhour 10, facthour 2 and
			// factuse 7 give 120 for a total driver and 7 otherwise.
			resource = resource
					.select("id as costdriver,resourceid,billno,org,manuorg,costcenter,costobject,material,workhour as unit,"
							+ "case when matchreport='total' then facthour else factuse end value");
			// After summing per driver, bill, cost center, cost object and material, unit is set
			// to 0 and the workhour-based unit is discarded.
			resource = resource.groupBy(new String[] { "costdriver", "resourceid", "billno", "org", "manuorg", "costcenter", "costobject", "material" }).sum("value")
					.finish().select(
							"costdriver,resourceid as id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum,0 as unit");
		}

		return resource;
	}

	/**
	 * 汇总aca成本对象上各类动因的标准值
	 */
	private DataSet getAcaCostObjectStdValue(Long orgId, Long costAccountId, Long periodId, Set<Long> costDriverIds) {
		// aca cost-object values: all built-in statistics, all custom cost-object drivers, all
		// resource-linked drivers, end-of-period WIP, equivalents, and joint and by-product
		// drivers. costDriverIds is used only by the joint and by-product step.
		String appNum = "aca";
		QFilter orgfilter = new QFilter("org", "=", orgId);
		QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
		QFilter datefilter = getDatefilter(periodId);
		QFilter bookDateFilter = getBookDateFilter(periodId);
		QFilter basefilter = new QFilter("billstatus", "=", "C");
		basefilter.and("appnum", "=", appNum);
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper stdValueDiy()";

		// 完工入库类数据
		DataSet finishInput = getFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
		DataSet outFinishInput = getOutFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
		DataSet assistFinishInput = getAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
		DataSet outAssistFinishInput = getOutAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter,
				appNum);
		DataSet reWorkAssistFinishInput = getReWorkAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter,
				appNum);
		List<DataSet> unionList = new ArrayList<>(10);
		addDataSet(unionList, outFinishInput);
		addDataSet(unionList, assistFinishInput);
		addDataSet(unionList, outAssistFinishInput);
		addDataSet(unionList, reWorkAssistFinishInput);
		finishInput = finishInput.union(unionList.toArray(new DataSet[0]));

		DataSet plannedOutput = getPlannedOutputOnCostObject(accorgfilter, datefilter, basefilter, appNum);
		DataSet mftStock = getMftStockOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
		DataSet onProduct = getOnProductOnCostObject(accorgfilter, datefilter, basefilter, appNum);

		// 工时类数据
		DataSet humanAndMachineHour = getAllHourOnCostObject(orgfilter, bookDateFilter, basefilter);
		DataSet machineHour = getMachineHourOnCostObject(humanAndMachineHour, appNum);
		DataSet humanHour = getHumanHourOnCostObject(humanAndMachineHour, appNum);
		DataSet outHumanHour = getOutHumanHourOnCostObject(humanAndMachineHour, appNum);
		humanHour = humanHour.union(outHumanHour);
		DataSet actualHour = getActualHourOnCostObject(humanAndMachineHour, appNum);
		DataSet outActualHour = getOutActualHourOnCostObject(humanAndMachineHour, appNum);
		actualHour = actualHour.union(outActualHour);
		DataSet isreworkFinishInput = getIsreworkFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);

		// 自定义动因(不关联资源)
		filters.clear();
		filters.add(orgfilter);
		filters.add(new QFilter("appnum", "=", appNum));
		filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
		filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
		filters.add(new QFilter("effectperiod", "!=", Long.valueOf(0L)));
		filters.add(new QFilter("costaccount", "=", costAccountId));
		filters.add(getEffectDateFilter(periodId));
		filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
		DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
				"id,billno,costdriver,org,manuorg,costcenter,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value",
				filters.toArray(new QFilter[0]), null);
		diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material")
				.addField("'sca_diycostdriver'", "billtypenum");

		DataSet resource = getCOResourceUse(appNum, orgfilter, bookDateFilter, basefilter, null, costAccountId,
				periodId, false, 0L);
		DataSet endInProduceQtyOnCostObject = getEndInProduceQtyOnCostObject(orgId, costAccountId, periodId);
		DataSet equivalentOnCostObject = getEquivalentOnCostObject(orgId, costAccountId, periodId);

		List<DataSet> inputList = new ArrayList<>(10);
		addDataSet(inputList, isreworkFinishInput);
		addDataSet(inputList, plannedOutput);
		addDataSet(inputList, mftStock);
		addDataSet(inputList, onProduct);
		addDataSet(inputList, machineHour);
		addDataSet(inputList, humanHour);
		addDataSet(inputList, actualHour);
		addDataSet(inputList, diyCostDriverDs);
		addDataSet(inputList, endInProduceQtyOnCostObject);
		addDataSet(inputList, equivalentOnCostObject);
		// addField puts unit last, matching the last column of the resource rows.
		finishInput = finishInput.union(inputList.toArray(new DataSet[0])).addField("0", "unit");
		finishInput = DataSetUtils.union(finishInput, resource);

		// 联产品、副产品
		DataSet joinAndSecDs = getJoinAndSecOnCostObject(orgId, orgfilter, bookDateFilter, basefilter, costDriverIds);
		if (joinAndSecDs != null) {
			// Joint and by-product rows are kept at cost-object level here, unlike the cost-center
			// builder, which sums them per cost center.
			joinAndSecDs = joinAndSecDs.addField("0", "unit");
			finishInput = DataSetUtils.union(finishInput, joinAndSecDs);
		}
		return finishInput;
	}

	/**
	 * 获取联产品、副产品动因在成本对象上的值
	 * @param orgId
	 * @param orgfilter
	 * @param bookDateFilter
	 * @param basefilter
	 * @param costDriverIds
	 * @return 无符合条件的动因时返回null
	 */
	public DataSet getJoinAndSecOnCostObject(Long orgId, QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, Set<Long> costDriverIds) {
		// Builds values for joint and by-product drivers whose source driver is the aca
		// finished-input statistic, starting from completion bills of non-outsourced cost objects.
		// Main products (type C) keep their own cost object. Joint (A) and by-product (B) rows are
		// moved onto the main cost object that shares their cost center, source bill number and
		// product group. Returns null when no requested driver has a source driver.
		DataSet finalFinishInput = null;
		// 找出有动因源的动因ID,可能是副产品、联产品
		QFilter qFilter = new QFilter("id", "in", costDriverIds);
		// srccostdriver 0 marks a driver without a source; only drivers that have one are joint or
		// by-product candidates.
		qFilter.and("srccostdriver", "!=", 0L);
		DataSet costDriverInfo = QueryServiceHelper.queryDataSet("getCostDriverInfo", "cad_costdriver", "id,isjoin,isweight,issecond,srccostdriver",
				qFilter.toArray(), null);

		if (!costDriverInfo.isEmpty()) {
			// 找出该成本中心的成本对象组为主产品的成本对象
			QFilter pgFilter = new QFilter("org", "=", orgId);
			pgFilter.and("grouptype", "=", "1");
			pgFilter.and("status","=","C");

			// 1.找出完工产品
			List<QFilter> filters = new ArrayList<>(10);
			filters.add(orgfilter);
			filters.add(bookDateFilter);
			filters.add(basefilter);
			filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));

			DataSet allFinishInput = QueryServiceHelper.queryDataSet("getFactOutBill", "cad_factnedoutputbill",
					"id,billno,org,manuorg,costcenter,completeqty value,"
					+ "entryentity.costobject joincostobject,entryentity.costobject.material joinmaterial,entryentity.costobject.weight weight,entryentity.costobject.producttype producttype,"
							+ "entryentity.costobject.productgroup productgroup,entryentity.costobject.srcbillnumber srcbillnumber,entryentity.costobject.auxpty auxpty",
					filters.toArray(new QFilter[0]), null);
			// The distinct product groups of the completion rows decide which main cost objects
			// are loaded. Group 0 is removed so that cost objects without a group are not matched.
			DataSet groupDs = allFinishInput.copy().select("productgroup").distinct();
			Set<Long> groupIds = new HashSet<Long>(128);
			groupDs.forEach(s -> groupIds.add(s.getLong("productgroup")));
			groupIds.remove(0L);
			QFilter mainQFilter = new QFilter("productgroup", "in", groupIds);
			mainQFilter.and("producttype", "=", "C");
			mainQFilter.and("isoutsource", "=", Boolean.FALSE);

			// Main cost objects are the non-outsourced finished products in those groups.
			// Main-product rows are the type C completion rows, which copy their own cost object
			// and material into the costobject and material columns.
			DataSet mainCostObjectDs = QueryServiceHelper.queryDataSet("getMainCostObject", "cad_costobject", "id,costcenter,material,productgroup,weight,srcbillnumber",
					mainQFilter.toArray(), null);

			// 2.主产品产成品DS
			DataSet mainFinishInput = allFinishInput.filter("producttype == 'C'").addField("joincostobject", "costobject").addField("joinmaterial", "material");

			// 3.联产品产成品DS
			allFinishInput = allFinishInput.join(mainCostObjectDs, JoinType.INNER).on("costcenter", "costcenter").on("srcbillnumber", "srcbillnumber").on("productgroup",
					"productgroup").select(allFinishInput.getRowMeta().getFieldNames(), new String[] { "id as costobject", "material", "weight as mainweight" }).finish();
			// After the inner join, each remaining completion row carries its main cost object's
			// id, material and weight. Rows with no matching main cost object are dropped.
			DataSet joinFinishInput = allFinishInput.filter("producttype == 'A'");
			// allocweight = mainweight / weight, and allocvalue = allocweight × completed
			// quantity. For example, main weight 2, joint weight 4 and 10 completed give
			// allocweight 0.5 and allocvalue 5.
			joinFinishInput = joinFinishInput.addField("mainweight / weight", "allocweight");
			joinFinishInput = joinFinishInput.addField("allocweight * value", "allocvalue");

			// 4.副产品产成品DS
			DataSet secFinishInput = allFinishInput.filter("producttype == 'B'");

			// For each qualifying driver, by-product rows, joint rows (weighted or not, per
			// isweight) and main-product rows are added under that driver's id. A driver with both
			// isjoin and issecond contributes all three groups.
			for (Row row : costDriverInfo) {
				// 联产品、副产品动因的：动因源=工厂产成品数量
				long srcCostDriver = row.getLong("srccostdriver");// 动因源
				long costDriverId = row.getLong("id");
				// Drivers whose source is any other statistic are skipped and add no rows.
				if (CommonConstant.FINISH_INPUT_ACA.longValue() == srcCostDriver) {
					boolean isJoin = row.getBoolean("isjoin");
					boolean isWeight = row.getBoolean("isweight");
					boolean isSecond = row.getBoolean("issecond");
					if (isSecond) {
						DataSet tempDs = secFinishInput.select(costDriverId + " costdriver,id,billno,org,manuorg,costcenter,"
								+ "costobject,material,value,'cad_factnedoutputbill' as billtypenum");
						if (finalFinishInput == null) finalFinishInput = tempDs;
						else finalFinishInput = finalFinishInput.union(tempDs);
					}
					if (isJoin) {
						DataSet tempDs;
						if (isWeight) {
							tempDs = joinFinishInput.select(costDriverId + " costdriver,id,billno,org,manuorg,costcenter,"
									+ "costobject,material,allocvalue as value,'cad_factnedoutputbill' as billtypenum");
						}else {
							tempDs = joinFinishInput.select(costDriverId + " costdriver,id,billno,org,manuorg,costcenter,"
									+ "costobject,material,value,'cad_factnedoutputbill' as billtypenum");
						}
						if (finalFinishInput == null) finalFinishInput = tempDs;
						else finalFinishInput = finalFinishInput.union(tempDs);
					}
					// The main-product rows are reselected with the current driver's id on every
					// qualifying driver, so each such driver gets the main products whatever its
					// flags.
					if (mainFinishInput != null) {
						mainFinishInput = mainFinishInput.select(costDriverId + " costdriver,id,billno,org,manuorg,costcenter,"
								+ "costobject,material,value,'cad_factnedoutputbill' as billtypenum");
						finalFinishInput =	unionDs(finalFinishInput,mainFinishInput);
					}
				}
			}

		}
		return finalFinishInput;
	}

    /**
     * Cost-center counterpart of getCOResourceUse. Returns resource-linked driver values per
     * resource-use or plan resource bill and cost center, with billtypenum naming the source form
     * and unit 0.
     */
    private DataSet getResourceUse(String appId,QFilter orgfilter,QFilter bookDatefilter,QFilter basefilter,List<Long> costDriverId,Long costaccountId,Long periodId,boolean planData,Long planschemeId){
        List<QFilter> filters=new ArrayList<>();
        // 报工数据
        String algoKey="MfgfeeAllocHelper.getResourceUse";
        filters.add(new QFilter("appnum","=",appId));
        filters.add(new QFilter("islinkresource", "=", true));
        filters.add(new QFilter("iscomplexcd", "=", false));
        if (!CadEmptyUtils.isEmpty(costDriverId)) {
            filters.add(new QFilter("id", "in", costDriverId));
        }

        DataSet resourceDriver =QueryServiceHelper.queryDataSet(algoKey,
                "cad_costdriver",
                "id,matchpattern,resource.fbasedataid resource,resourcetype,matchreport",
                filters.toArray(new QFilter[0]),null);
        DataSet resource=resourceDriver.filter("matchpattern = 'resource'").select("id,resource,matchreport");
        DataSet resourcetype=resourceDriver.filter("matchpattern = 'resourcetype'").select("id,resource,resourcetype,matchreport");
        /**
         * 把一行多个多个资源类型拆成多行
         */
        List<Object[]> datasetlist = new ArrayList<>(10);
        RowMeta rowMeta = resourcetype.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Row row : resourcetype) {
            String resourcetype1 = row.getString("resourcetype");
            // resourcetype must be non-null for type drivers, because split is called on it. An
            // empty piece, such as the one after a trailing comma, is skipped below.
            String[] split = resourcetype1.split(",");
            for (String str : split) {
                if(CadEmptyUtils.isEmpty(str)){
                    continue;
                }
                Object[] rowData = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    Object val = row.get(i);
                    rowData[i] = val;
                }
                rowData[rowMeta.getFieldIndex("resourcetype")] = str;
                datasetlist.add(rowData);
            }
        }
        resourcetype = Algo.create("resourcetype")
                .createDataSet(datasetlist.iterator(), rowMeta);
        //根据类型转化成资源类型
        resourcetype = resourcetype.select("id,resource,case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource' when resourcetype='C' then 'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' end resourcetype,matchreport");
        DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources",
                "id as resourceid,resourcesentryentity.itemclasstype resourcetype", null, null);
        resourcetype = resourcetype.join(resoureAndType, JoinType.INNER)
                .on("resourcetype", "resourcetype")
                .select(resourcetype.getRowMeta()
                                .getFieldNames(),
                        new String[]{"resourceid"}).finish();
        resourcetype=resourcetype.groupBy(new String[]{"id","resourceid","matchreport"}).finish().select("id,resourceid resource,matchreport");
        filters.clear();
        //规则匹配资源的计划数据和实际数据都走这个逻辑
        DataSet resourceData;
        // The plan branch is limited by cost account, period and plan scheme only. orgfilter and
        // the book-date filter are applied only on the actual branch.
        if (planData){
            filters.add(new QFilter("costaccount", "=", costaccountId));
            filters.add(new QFilter("period", "=", periodId));
            filters.add(new QFilter("planscheme", "=", planschemeId));
            // Plan quantities are rescaled by resourceunit inside the query. For example,
            // resourceunit 10 and qty 3 give 180.
            resourceData = QueryServiceHelper.queryDataSet(algoKey, "cad_planresource",
                    "org,id as resourceid,billno,manuorg,costcenter,resource,case when resourceunit=10 then qty*60 when resourceunit=8 then qty/60 else qty end value",
                    filters.toArray(new QFilter[0]), null);
            resourceData = resourceData.select("org,resourceid,billno,manuorg,costcenter,resource,value");
            resource=resource.join(resourceData,JoinType.INNER)
                    .on("resource","resource")
                    .select(resource.getRowMeta().getFieldNames(),new String[]{"resourceid","billno","org","manuorg","costcenter","value"}).finish();
            resourcetype=resourcetype.join(resourceData,JoinType.INNER)
                    .on("resource","resource")
                    .select(resourcetype.getRowMeta().getFieldNames(),new String[]{"resourceid","billno","org","manuorg","costcenter","value"}).finish();
            resource=resource.union(resourcetype).select("id as costdriver,org,resourceid,billno,manuorg,costcenter,value");
            //先分组在填充其他数据，不然分组所有的字段会失败，无意义的数据参与了分组最终结果有问题
            resource = resource.groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter", "resourceid", "billno"}).sum("value").finish();
            // Plan rows are tagged with cad_planresource and a 0 unit.
            resource = resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,value,'cad_planresource' as billtypenum,0 as unit");

        }else {
            filters.add(orgfilter);
            filters.add(bookDatefilter);
            filters.add(basefilter);
            resourceData = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
                    "org,id as resourceid,billno,manuorg,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,entryentity.workhour as workhour,entryentity.facthour as facthour,entryentity.factuse as factuse,entryentity.costobject as costobject",
                    filters.toArray(new QFilter[0]), null);
            resourceData= resourceData.select("org,resourceid,billno,manuorg,costcenter,resource,resourcetype,workhour,facthour,factuse,costobject");
            resource=resource.join(resourceData,JoinType.INNER)
                    .on("resource","resource")
                    .select(resource.getRowMeta().getFieldNames(),new String[]{"resourceid","billno","workhour","org","manuorg","costcenter","facthour","factuse"}).finish();
            resourcetype=resourcetype.join(resourceData,JoinType.INNER)
                    .on("resource","resource")
                    .select(resourcetype.getRowMeta().getFieldNames(),new String[]{"resourceid","billno","workhour","org","manuorg","costcenter","facthour","factuse"}).finish();
            resource=resource.union(resourcetype).select("id,resourceid,billno,resource,matchreport,org,manuorg,costcenter,workhour as unit,case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,factuse");
            // Same matchreport rule as getCOResourceUse: 'total' takes the rescaled facthour,
            // anything else takes factuse.
            resource = resource.select("id as costdriver,org,resourceid,billno,manuorg,costcenter,unit,case when matchreport='total' then facthour else factuse end value");
            //先分组在填充其他数据，不然分组所有的字段会失败，无意义的数据参与了分组最终结果有问题
            resource = resource.groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter", "resourceid", "billno"}).sum("value").finish();
            resource = resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,value,'sca_resourceuse' as billtypenum,0 as unit");
        }
        return resource;

    }

    /**
     * 获取所有有资源匹配的成本中心
     *
     * @param orgId
     * @param periodId
     */
    public DataSet getHasInputCostenter(Long orgId, Long periodId, String appnum) {
        // Returns the distinct org, manuorg and cost center combinations that have at least one
        // status-C resource-use entry with non-zero facthour in the period's book-date range.
        String algokey = "MfgfeeAllocHelper.getHasInputCostenter";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter datefilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appnum);
        basefilter.and("entryentity.facthour", "!=", 0L);
        DataSet resourceCollect = QueryServiceHelper.queryDataSet(algokey, "sca_resourceuse",
                "org,manuorg,costcenter",
                new QFilter[]{orgFilter, datefilter, basefilter}, null);
        resourceCollect = resourceCollect.groupBy(new String[]{"org", "manuorg", "costcenter"}).finish();
        return resourceCollect;
    }

    /**
     * 获取所有有投产产量的成本中心
     *
     * @param orgId
     * @param periodId
     */
    public DataSet getHasWipCompleteCenter(Long orgId, Long periodId, String appNum) {
        // Returns cost centers whose summed completeqty over status-C completion bills in the
        // period is non-zero. For example, entries of 5 and -5 sum to 0, so that cost center is
        // left out.
        String algoKey = "MfgfeeAllocHelper.getHasWipCompleteCenter";
        QFilter filter = new QFilter("org", "=", orgId);
        QFilter dateFilter = getBookDateFilter(periodId);
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", appNum);
        DataSet factDs = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty",
                new QFilter[]{filter, dateFilter}, null);
        factDs = factDs.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("completeqty").finish();
        factDs = factDs.filter("completeqty !=0");
        return factDs;
    }

    /**
     * 没有投料的成本中心
     *
     * @param orgId
     * @param periodId
     */
    public DataSet getChooseNoInputCostenter(Long orgId, Long periodId) {
        // Returns cost centers of allocmold C standards whose execondition is NO_WORK: direct
        // senders plus the valid members of sender groups as of period end. The query has no app
        // number filter. A group without valid members contributes a null costcenter through the
        // left join.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getChooseNoInputCostenter";

        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("allocmold", "=", "C");
        orgfilter.and("billstatus", "=", "C");
        orgfilter.and("execondition", "=", "NO_WORK");
        QFilter isSenderFilter = new QFilter("issender", "=", true);
        DataSet noInputCostenter = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "costcenter",
                new QFilter[]{orgfilter, isSenderFilter}, null);

        QFilter isNotSenderFilter = new QFilter("issender", "=", false);
        DataSet noInputCostenterGroup = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "costcentergroup",
                new QFilter[]{orgfilter, isNotSenderFilter}, null);
        //获取成本中心组中的成本中心
        DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
        // Only the costcenter column is kept, so both sets have a single column for the union.
        noInputCostenterGroup = noInputCostenterGroup.leftJoin(costCenterGroup)
                .on("costcentergroup", "id")
                .select(new String[]{"costcenter"})
                .finish();
        noInputCostenter = noInputCostenter.union(noInputCostenterGroup);
        return noInputCostenter;
    }

    /**
     * 未完工的成本中心
     *
     * @param orgId
     * @param periodId
     * @return
     */

    public DataSet chooseNoComCostCenterSet(long orgId, long periodId) {
        // Same as getChooseNoInputCostenter, but for execondition NO_COM; it also reuses that
        // method's algo key string.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getChooseNoInputCostenter";

        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("allocmold", "=", "C");
        orgfilter.and("billstatus", "=", "C");
        orgfilter.and("execondition", "=", "NO_COM");
        QFilter isSenderFilter = new QFilter("issender", "=", true);
        DataSet noInputCostenter = QueryServiceHelper.queryDataSet(algoKey,
                "sca_mfgfeeallocstdnew",
                "costcenter",
                new QFilter[]{orgfilter, isSenderFilter},
                null);

        QFilter isNotSenderFilter = new QFilter("issender", "=", false);
        DataSet noInputCostenterGroup = QueryServiceHelper.queryDataSet(algoKey,
                "sca_mfgfeeallocstdnew",
                "costcentergroup",
                new QFilter[]{orgfilter, isNotSenderFilter},
                null);
        //获取成本中心组中的成本中心
        DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
        noInputCostenterGroup = noInputCostenterGroup.leftJoin(costCenterGroup)
                .on("costcentergroup", "id")
                .select(new String[]{"costcenter"})
                .finish();
        noInputCostenter = noInputCostenter.union(noInputCostenterGroup);
        return noInputCostenter;
    }

    /**
     * 是否多工厂核算
     *
     * @param calOrgId
     * @return
     */
    public static boolean isEnableMulFactory(Long calOrgId) {
        // Reads the multifactoryaccount app parameter for the org. A null org and a missing
        // parameter both give false.
        if (calOrgId == null) {
            return false;
        }
        Boolean multiFactoryAccount = (Boolean) SystemParamServiceHelper.getAppParameter(
                "/KIUHEXROK3D", "10", calOrgId, 0L, "multifactoryaccount");

        if (multiFactoryAccount == null) {
            return false;
        }
        return multiFactoryAccount;
    }

    /**
     * 将Set中的Id转化成Sql中的in条件
     * @param ids
     * @return
     */
    public static String setToSql(Set<Long> ids){
        // Empty or null input gives "(-1)", so the caller always gets a well-formed in list.
        // Otherwise ids are joined with commas in set iteration order; for example, {3, 5} gives
        // "(3,5)".
        if (CadEmptyUtils.isEmpty(ids)){
            return "(-1)";
        }
        StringBuilder sql=new StringBuilder();
        sql.append('(');
        for (Long id : ids){
            sql.append(id).append(',');
        }
        // Removes the trailing comma left by the loop.
        sql.deleteCharAt(sql.length()-1);
        sql.append(')');
        return sql.toString();
    }

    /**
     * Business-date range of the period, inclusive at both ends. The queried period row is used
     * directly, so periodId must exist in bd_period.
     */
    private QFilter getDatefilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
        datefilter.and("bizdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    /**
     * @Description: 获取生效日期筛选条件，这里需要使用周期结束时间统一获取，否则是操作期间一个周期会有多个生效标准资源时间不相同
     */
    private QFilter getEffectDateFilter(Long periodId) {
        // The date check is inclusive on effectdate and exclusive on expdate, so a record that
        // expires exactly at the period end date no longer applies.
        Date date = getEndDateByPeriod(periodId);
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    private static Date getEndDateByPeriod(Long periodId) {
        QFilter qFilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
        // A missing period falls back to the current time rather than failing.
        if (period == null) {
            return new Date();
        }
        return period.getDate("enddate");
    }

    /**
     * Book-date version of getDatefilter, used for completion, stock and resource-use bills.
     * Inclusive at both ends; the period must exist.
     */
    public QFilter getBookDateFilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
        datefilter.and("bookdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    /**
     * Returns a fresh long id from the platform id generator on each call.
     */
    public static Long getId(){
        return ID.genLongId();
    }

    /**
     * Resource-linked driver values per bill and cost center for the given ids, with
     * benefcostcenter copied from costcenter. Unlike the other resource outputs, this one has no
     * unit column.
     */
    public DataSet getStdValueNotDiyByIds(List<Long> costDriverId, Long orgId, Long periodId, String appId, Long costaccountId,boolean planData,Long planschemeId){
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);
        //生产数据按规则取数
        DataSet resource = getResourceUse(appId, orgFilter, bookDateFilter, baseFilter, costDriverId, costaccountId, periodId,planData,planschemeId);
        resource = resource.select("costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,value,billtypenum");
        return resource;
    }

    /**
     * For each complex driver among costDriverIds, expands its formula and collects the numeric
     * tokens as referenced driver ids. If any referenced driver is a cost-object driver, the
     * formula is evaluated by FormulaUtil.doCalculateOnCostObject. If none is and all are
     * resource-linked, it is evaluated over cost-object resource usage; otherwise the driver
     * yields no rows. Results are summed per cost center, keeping manuorg only under multi-factory
     * accounting, and unioned across drivers.
     */
    public DataSet getComplexValueNotDiy(Long orgId, Long costAccountId, Long periodId, String appId,
                                         List<Long> costDriverIds, boolean enableMulFactory,boolean planData,Long planschemeId) throws KDBizException {
        List<QFilter> filters = new ArrayList<>(10);
        QFilter idFilter = new QFilter("id", "in", costDriverIds);
        QFilter baseFilter = new QFilter("status", "=", 'C');
        baseFilter.and("appnum", "=", appId);
        filters.add(idFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("iscomplexcd", "=", true));
        String algoKey = "MfgfeeAllocHelper#getComplexValueNotDiy";
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet(algoKey,"cad_costdriver",
                "id,formula,number,name,costtype",
                filters.toArray(new QFilter[0]), null);
        DataSet complexDriverDs = null;
        for (Row row : costCenterComplexDriverDs) {
            //取出计算公式
            String formula = row.getString("formula");
            //取出当前动因的编码
            String currentNumber = row.getString("number");
            //取出当前动因的名称
            String currentName = row.getString("name");

            long complexDriverId = row.getLong("id");
            //根据算法匹配出对应的动因id和指标
            try {
                // A formula that cannot be completed is logged and the exception is rethrown,
                // which aborts the whole calculation.
                formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
            } catch (KDBizException e) {
                logger.error("getCompleteFormula error, formula is:{}", formula);
                throw e;
            }

            Map<String, Object> paramMap = new HashMap<>();
            // The standard-cost driver id is matched as a substring of the formula. When it is
            // present, the driver's cost type is passed as simulCostTypeId.
            if (formula.contains(String.valueOf(CostDriverIdConstant.STANDARD_COST_ACA))) {
                paramMap.put("simulCostTypeId", row.getLong("costtype"));
            }
            logger.info("formula is:{}", formula);
            List<String> suffixList = FormulaUtil.analyticFormula(formula);
            DataSet opResultDs = null;
            if (!CadEmptyUtils.isEmpty(suffixList)) {
                logger.info("suffixList is:{}", suffixList.toString());
                long start = System.currentTimeMillis();
                Set<Long> costDriverIdSet = new HashSet<>(16);
                //存储仅包含动因形式的动因id
                for (String suffix : suffixList) {
                    //指标不包含动因，非法的指标已经提前校验不存在
                    if (isInteger(suffix)) {
                        // Only tokens made entirely of digits are treated as driver ids; other
                        // tokens are left to FormulaUtil.
                        costDriverIdSet.add(Long.parseLong(suffix));
                    }
                }
                // 获取成本对象动因，如果成本对象动因也完全为资源动因，特别处理
                QFilter driverFilter = new QFilter("id", "in", costDriverIdSet);
                QFilter qFilter = new QFilter("allocclass", "=", "COSTOBJECT");
                boolean isExistCostObject = QueryServiceHelper.exists("cad_costdriver",
                        new QFilter[]{driverFilter, qFilter});
                if (!isExistCostObject) {
                    DynamicObjectCollection drivers = QueryServiceHelper.query("cad_costdriver",
                            "id, islinkresource",
                            driverFilter.toArray());
                    // Any referenced driver that is not resource-linked stops the loop, and this
                    // driver then produces no rows here.
                    boolean isAllLinkresource = true;
                    for (DynamicObject driverObject : drivers) {
                        if (!driverObject.getBoolean("islinkresource")) {
                            isAllLinkresource = false;
                            break;
                        }
                    }
                    if (isAllLinkresource) {
                        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
                        QFilter orgFilter = new QFilter("org", "=", orgId);
                        QFilter billFilter = new QFilter("billstatus", "=", "C");
                        billFilter.and("appnum", "=", appId);
                        QFilter bookDateFilter = getBookDateFilter(periodId);
                        // A new helper instance computes the referenced drivers per cost object,
                        // passing planData and planschemeId through. The rows are then summed per
                        // driver, bill, cost center, cost object and material.
                        DataSet costObjectResourceUse = mfgfeeAllocHelper.getCOResourceUse(appId, orgFilter, bookDateFilter,
                                billFilter, costDriverIdSet, costAccountId, periodId, planData,planschemeId);

                        //成本对象资源数据按照成本对象，物料去重
                        costObjectResourceUse =
                                costObjectResourceUse.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
                        // Each cost center is used as its own beneficiary, and rows are tagged
                        // with the resource-use form.
                        costObjectResourceUse=costObjectResourceUse.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,material,value,'sca_resourceuse' as billtypenum");

                        // 基础参数
                        paramMap.put("exp", suffixList);
                        paramMap.put("material", new ArrayList<>());
                        paramMap.put("materialGroup", new ArrayList<>());
                        paramMap.put("orgId", orgId);
                        paramMap.put("costAccountId", costAccountId);
                        paramMap.put("periodId", periodId);
                        paramMap.put("appId", appId);
                        paramMap.put("enableMulFactory", enableMulFactory);
                        // 仅在动因计算使用，计算器内不处理
                        paramMap.put("costObjectId", costDriverIdSet);
                        paramMap.put("isDisableAllocCalcReport", false);
                        //仅包含资源动因的成本对象动因的计算链为独立的计算链
                        if (costObjectResourceUse != null && !costObjectResourceUse.isEmpty()) {
                            opResultDs = FormulaUtil.startCostObjectCalculate(paramMap, costObjectResourceUse, null, false);
                            if (opResultDs != null) {
                                // With multi-factory accounting, manuorg stays a grouping key.
                                // Otherwise all manufacturing orgs of a cost center are summed
                                // into one row with manuorg 0.
                                if (enableMulFactory) {
                                    opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,manuorg,costcenter,sum(value) as value group by org,manuorg,costcenter");
                                } else {
                                    opResultDs =
                                            opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,0 as manuorg,costcenter,sum(value) as value group by org,costcenter");
                                }
                            }
                        }

                    }
                } else {
                    opResultDs = FormulaUtil.doCalculateOnCostObject(complexDriverId, suffixList, orgId, costAccountId, periodId, appId, enableMulFactory,planData,planschemeId);
                    if (opResultDs != null) {
                        if (enableMulFactory) {
                            opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,manuorg,costcenter,sum(value) as value group by org,manuorg,costcenter");
                        } else {
                            opResultDs =
                                    opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,0 as manuorg,costcenter,sum(value) as value group by org,costcenter");
                        }
                    }
                }
                logger.info(String.format("getComplexValueNotDiy复合成本动因:%s 计算耗时:%s 毫秒", complexDriverId, System.currentTimeMillis() - start));
            }
            //事前校验可以过滤掉这种数据
            if (complexDriverDs == null) {
                // A null result is skipped and the first non-null result seeds the union, so the
                // method returns null when no driver produced rows.
                complexDriverDs = opResultDs;
            } else if (complexDriverDs != null && opResultDs != null) {
                complexDriverDs = complexDriverDs.union(opResultDs);
            }
        }
        return complexDriverDs;
    }




    /**
     * 获取复合成本动因自定义成本动因组/成本对象/复合动因
     *
     * @param orgId           组织id
     * @param costAccountId   成本账户
     * @param periodId        会计期间
     * @param appId           应用场景
     * @param costDriverIds   待查询的自定义成本动因
     * @param allocClass      分配的类型： COSTCENTER （成本中心动因）COSTOBJECT（成本对象动因）
     * @param enableMulFactory 多工厂
     * @param planData         是否计划取数
     * @param planschemeId    计划方案
     * @return DataSet
     */
    public DataSet getComplexValueDiy(Long orgId, Long costAccountId, Long periodId, String appId, List<Long> costDriverIds,
                                      String allocClass, boolean enableMulFactory, boolean planData, Long planschemeId) throws KDBizException {
        // Like getComplexValueNotDiy, but keeps the finer rows. For COSTCENTER, it evaluates the
        // formula on cost centers with beneficiaries, and only when no referenced driver is a
        // cost-object driver. For COSTOBJECT, it evaluates per cost object and material.
        // allocClass must be non-null because equals is called on it, and any other value produces
        // no rows.
        List<QFilter> filters = new ArrayList<>(10);
        QFilter idFilter = new QFilter("id", "in", costDriverIds);
        QFilter baseFilter = new QFilter("status", "=", 'C');
        baseFilter.and("appnum", "=", appId);

        filters.add(idFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("iscomplexcd", "=", Boolean.TRUE));

        String algoKey = "MfgfeeAllocHelper#getComplexValueDiy";
        // 复合动因对应的目标动因
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id,formula,number,name",
                filters.toArray(new QFilter[0]), null);
        // 将复合动因对应的计算分录结果合并
        DataSet complexDriverDs = null;
        for (Row row : costCenterComplexDriverDs) {
            String formula = row.getString("formula"),
                    currentNumber = row.getString("number"),
                    currentName = row.getString("name");
            long complexDriverId = row.getLong("id");

            try {
                formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
            } catch (KDBizException e) {
                logger.error("getCompleteFormula error, formula is:{}", formula);
                throw e;
            }

            logger.info("formula is:{}", formula);
            List<String> suffixList = FormulaUtil.analyticFormula(formula);
            DataSet opResultDs = null;
            if (!CadEmptyUtils.isEmpty(suffixList)) {

                logger.info("suffixList is:{}", suffixList.toString());
                long start = System.currentTimeMillis();
                if (allocClass.equals("COSTCENTER")) {
                    Set<Long> costDriverIdSet = new HashSet<>(16); //自定义成本动因
                    for (String suffix : suffixList) {
                        if (isInteger(suffix)) {
                            costDriverIdSet.add(Long.parseLong(suffix));
                        }
                    }
                    QFilter qFilter = new QFilter("id", "in", costDriverIdSet);
                    qFilter.and("allocclass", "=", "COSTOBJECT");
                    boolean isExistCostObject = QueryServiceHelper.exists("cad_costdriver", qFilter.toArray());

                    if (!isExistCostObject) { //复合动因计算指标都来源成本中心

                        // No grouping is applied, so each beneficiary row from the calculator is
                        // kept under the complex driver's id.
                        opResultDs = FormulaUtil.doCalculateOnCostCenter(suffixList, orgId, costAccountId, periodId, appId, enableMulFactory, planData, planschemeId);

                        if (opResultDs != null) {
                            if (enableMulFactory) {
                                // complexDriver, org, manuOrg, costCenter, benefCostCenter, value

                                opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,manuorg,costcenter,benefcostcenter,value");

                            } else {
                                // complexDriver, org, costCenter, benefCostCenter, value
                                opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,0 as manuorg,costcenter,benefcostcenter,value");
                            }
                        }
                    }
                } else if (allocClass.equals("COSTOBJECT")) {
                    opResultDs = FormulaUtil.doCalculateOnCostObject(complexDriverId, suffixList, orgId, costAccountId, periodId, appId, enableMulFactory, planData, planschemeId);

                    if (opResultDs != null) {
                        if (enableMulFactory) {
                            // complexDriver, org, manuOrg, costCenter, costOject, material, value
                            opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,manuorg,costcenter,costobject,material,value");
                        } else {
                            // complexDriver, org, costCenter, costOject, material, value
                            opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,0 as manuorg,costcenter,costobject,material,value");
                        }
                    }
                }

                logger.info(String.format("复合成本动因:%s 计算耗时:%s 毫秒", complexDriverId, (System.currentTimeMillis() - start)));
            }

            if (complexDriverDs == null) {
                complexDriverDs = opResultDs;
            } else {
                if (complexDriverDs != null && opResultDs != null) {
                    complexDriverDs = complexDriverDs.union(opResultDs);
                }
            }
        }
        return complexDriverDs;
    }

    /**
     * 从复合动因和非复合动因综合获取自定义动因标准值。
     *
     * @param orgId
     *            组织
     * @param costAccountId
     *            成本核算账簿
     * @param periodId
     *            会计期间
     * @param appId
     *            应用场景
     * @param costDriverIds
     *            自定义成本动因集合
     */
    public DataSet getCostdriverStdVal(Long orgId, Long costAccountId, Long periodId, String appId,
                                       List<Long> costDriverIds, boolean enableMulFactory) {
        // Returns, per driver, cost object and cost center, the summed statistic values of
        // costDriverIds. Simple drivers are read through
        // FormulaUtil.getCostdriverStdValOnCostObject. Complex cost-center drivers go through both
        // getComplexValueDiy and getComplexValueNotDiy, and complex cost-object drivers through
        // getComplexValueDiy, all with planData false. Returns null when no driver is found or
        // nothing was produced.
        logger.info("在产品分配标准获取分配标准值开始：{}", costDriverIds);
        QFilter filter = new QFilter("id", "in", costDriverIds);
        filter.and("status", "=", 'C');
        filter.and("appnum", "=", appId);

        String algoKey = "MfgfeeAllocHelper#getComplexValueDiy";
        // 复合动因对应的目标动因
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id,iscomplexcd,allocclass",
                filter.toArray(), null);

        // Only status-C drivers of the app are considered, so ids that do not match are ignored.
        if (costCenterComplexDriverDs.isEmpty()) {
            return null;
        }
        List<Long> comCCCostdriverIds = new ArrayList<>(10);
        List<Long> comCBCostdriverIds = new ArrayList<>(10);
        List<DataSet> resultDsList = new ArrayList<>(10);
        for (Row row : costCenterComplexDriverDs) {
            String allocclass = row.getString("allocclass");
            Long costdriverId = row.getLong("id");

            Boolean iscomplexcd = row.getBoolean("iscomplexcd");
            if (iscomplexcd != null && iscomplexcd) {
                if ("COSTCENTER".equals(allocclass)) {// 设计时区分复合成本动因分配类型
                    comCCCostdriverIds.add(costdriverId);
                } else {
                    comCBCostdriverIds.add(costdriverId);
                }
            } else {
                DataSet resultDs = FormulaUtil.getCostdriverStdValOnCostObject(costdriverId, orgId, costAccountId,
                        periodId, appId, enableMulFactory);
                if ("COSTCENTER".equals(allocclass) && resultDs != null) {// 成本中心动因取受益成本中心作为成本中心
                    // For simple cost-center drivers the beneficiary cost center becomes
                    // costcenter, so each value is attributed to the receiving center.
                    resultDs = resultDs.select("costdriver,benefcostcenter as costcenter,value,org");
                }
                if (resultDs != null) {
                    resultDsList.add(resultDs);
                }
            }
        }

        if (!CadEmptyUtils.isEmpty(comCCCostdriverIds)) {
            DataSet resultDs = getComplexValueDiy(orgId, costAccountId, periodId, appId, comCCCostdriverIds,
                    "COSTCENTER", enableMulFactory, false, 0L);
            if (resultDs != null) {
                resultDsList.add(resultDs);
            }
            DataSet complexNotDiyDs = getComplexValueNotDiy(orgId, costAccountId, periodId, appId, comCCCostdriverIds,
                    enableMulFactory, false, 0L);
            if (complexNotDiyDs != null) {
                resultDsList.add(complexNotDiyDs);
            }
        }

        if (!CadEmptyUtils.isEmpty(comCBCostdriverIds)) {
            DataSet resultDs = getComplexValueDiy(orgId, costAccountId, periodId, appId, comCBCostdriverIds,
                    "COSTOBJECT", enableMulFactory, false, 0L);
            if (resultDs != null) {
                resultDsList.add(resultDs);
            }
        }

        DataSet unionDs = null;
        List<DataSet> resultDsList1 = new ArrayList<>(10);
        for (DataSet resultDs : resultDsList) {
            // Sets without a costobject column get 0, so every set has the four columns selected
            // next and can be unioned.
            if (resultDs.getRowMeta().getFieldIndex("costobject", false) < 0) {
                resultDs = resultDs.addField("0L", "costobject");
            }
            resultDs = resultDs.select("costdriver,costobject,costcenter,value");
            resultDsList1.add(resultDs);
        }
        resultDsList = resultDsList1;
        logger.info("在产品分配标准获取分配标准值查询结束：{}", resultDsList.size());
        // 复合动因，涉及多个计算指标, 包含多个物料，需要进行union
        if (resultDsList.isEmpty()) {
            return null;
        } else if (resultDsList.size() == 1) {
            unionDs = resultDsList.get(0);
        } else {
            unionDs = resultDsList.get(0);
            resultDsList.remove(0);
            unionDs = unionDs.union(resultDsList.toArray(new DataSet[0]));
        }
        // Sums values per driver, cost object and cost center across all sources. For example,
        // results of 3 and 4 for the same keys become 7.
        DataSet ds = unionDs.groupBy(new String[]{"costdriver", "costobject", "costcenter"}).sum("value").finish();

        // 有成本对象的行，成本中心取成本对象上的成本中心
        DataSet copyDs = ds.copy();
        // Cost object 0 or null is skipped, so only real cost objects are looked up.
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
        for (Row row : copyDs) {
            Long costobjectId = row.getLong("costobject");
            if (!CadEmptyUtils.isEmpty(costobjectId)) {
                costobjectIds.add(costobjectId);
            }
        }
        if (!costobjectIds.isEmpty()) {
            QFilter cbfilter = new QFilter("id", "in", costobjectIds);

            DataSet cbDs = QueryServiceHelper.queryDataSet("costobject", "cad_costobject",
                    "id,costcenter benecostcenter", cbfilter.toArray(), null);
            ds = ds.leftJoin(cbDs).on("costobject", "id").select(ds.getRowMeta().getFieldNames(),
                    new String[]{"benecostcenter"}).finish();
            // When a cost object's own costcenter is found, it replaces the row's costcenter. For
            // example, cost object 7 on cost center 5, in a row with costcenter 3, ends on 5; rows
            // with cost object 0 find no match and keep their own value.
            ds = ds.select(
                    "costdriver,costobject,value,case when benecostcenter is not null then benecostcenter else costcenter end costcenter");
        }
        return ds;
    }

    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        // Digits only: "123" is true, while "-1" and "1.5" are false. Blank strings are rejected
        // first because the pattern would also match the empty string.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public Boolean isDisableAllocCalcReport(String appId) {
        // When saving is off, the report is never treated as disabled. Otherwise the
        // disableAllocCalcReport entry in cad_bgparam decides. When that entry is missing, the
        // report is enabled for sca and disabled for every other app.
        if (getSaveCalcReport()) {
            QFilter filter = new QFilter("key", "=", "disableAllocCalcReport");
            DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam", "value", new QFilter[]{filter});
            if (param == null) {
                if ("sca".equals(appId)) {
                    return false;
                }else {
                    return true;
                }
            }
            return param.getBoolean("value");
        }
        return false;
    }

    public static boolean isNewAllocType() {
        // Reads the newAllocType parameter, which defaults to "1". Only the exact value "1"
        // selects the selective, driver-based path in the sca builders.
        String newAllocType = CadBgParamUtils.getCadBgParamForString("newAllocType", "1");
        return "1".equals(newAllocType);
    }

    public Boolean getSaveCalcReport() {
        return saveCalcReport;
    }

    /**
     * Writes the static field, so the change applies to every instance.
     */
    public void setSaveCalcReport(Boolean saveCalcReport) {
        MfgfeeAllocHelper.saveCalcReport = saveCalcReport;
    }

}
