package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.utils.DataSetUtils;

public class MfgfeeAllocHelper {
	private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);
	private static Boolean saveCalcReport =false;

	/**
	 * 按照类型一且不取自定义动因规则的成本核算维度取统计值
	 */
	public DataSet getStdValueNotDiy(Long orgId, Long costaccountId, Long periodId, String appId, Set<Long> costDriverIds, boolean planData, Long planschemeId) {
		// Any appId other than "aca" or "sca", null included, is handled as "eca".
		if ("aca".equals(appId)) {
			return getAcaStdValueTypeOne(orgId, costaccountId, periodId, costDriverIds);
		} else if ("sca".equals(appId)) {
			return getScaStdValueTypeOne(orgId, costaccountId, periodId, costDriverIds, planData, planschemeId);
		} else {
			// The eca path uses only org and period; cost account, drivers and plan settings are
			// not applied.
			return getEcaStdValueTypeOne(orgId, periodId);
		}
	}

	private DataSet getEcaStdValueTypeOne(Long orgId, Long periodId) {
		String appId = "eca";
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter bookDateFilter = getBookDateFilter(periodId);
		QFilter baseFilter = new QFilter("billstatus", "=", "C");
		baseFilter.and("appnum", "=", appId);
		DataSet resource = getResourceUse(appId, orgFilter, bookDateFilter, baseFilter, null, 0L, periodId, false, 0L);
		// Field costdriver, Field org, Field manuorg, Field costcenter, Field value
		resource = resource.select("costdriver,org,manuorg,costcenter,value,0 as unit");
		return resource;
	}

	private DataSet getScaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId, Set<Long> costDriverIds, boolean planData, Long planschemeId) {
		String appId = "sca";
		QFilter orgfilter = new QFilter("org", "=", orgId);
		QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
		QFilter datefilter = getDatefilter(periodId);
		QFilter bookDateFilter = getBookDateFilter(periodId);
		QFilter basefilter = new QFilter("billstatus", "=", "C");
		basefilter.and("appnum", "=", appId);

		// The new allocation type computes only the drivers in costDriverIds. The other branch
		// computes every driver, whatever was requested.
		boolean isNewAllocType = MfgfeeAllocHelper.isNewAllocType();
		if(isNewAllocType) {
			DataSet resource = getResourceUse(appId, orgfilter, bookDateFilter, basefilter, new ArrayList<>(costDriverIds), costaccountId, periodId, planData, planschemeId);
			// Field costdriver, Field org, Field manuorg, Field costcenter, Field value
			resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");

			DataSet allDs  = null;
			DataSet allHour = null;
			// With no drivers requested, only resource usage rows are returned.
			if (CadEmptyUtils.isEmpty(costDriverIds)){
				return resource;
			}
			for (Long costDriverId : costDriverIds) {
				// The switch matches on the string form of each driver id. An id with no case adds
				// nothing here, so only resource usage rows come back for it. Because
				// costDriverIds is a Set, each branch runs at most once.
				switch (String.valueOf(costDriverId)) {
					case "844089614712364032": {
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
						DataSet mfgStock = getMftStockOnCostCenter(orgfilter, datefilter, basefilter, appId);
						// getMftStockOnCostCenter can return null when no matching orders exist;
						// unionDs accepts that.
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
					default:
						break;
				}
			}
			// allDs stays null when no requested driver matched a case. Otherwise every derived
			// row gets unit 0, so its columns match the resource rows before the union.
			if (allDs != null) {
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

		List<DataSet> unionList = new ArrayList<>(10);
		addDataSet(unionList, outFinishInput);
		addDataSet(unionList, assistFinishInput);
		addDataSet(unionList, reWoAssistFinishInput);
		addDataSet(unionList, outAssistFinishInput);
		finishInput = finishInput.union(unionList.toArray(new DataSet[0]));
		// 取计划生产数量
		DataSet plannedOutput = getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);

		//取在制品数量
		DataSet mfgStock = getMftStockOnCostCenter(orgfilter, datefilter, basefilter, appId);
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
		// Outsourced human hours keep their own costdriver id, so the union adds rows instead of
		// adding them into in-house human hours.
		humanHour = humanHour.union(outHumanHour);

		//实际工时
		DataSet actualHour = getActualHourOnCostCenter(allHour, appId);
		//外协委外实际工时
		DataSet outActualHour = getOutActualHourOnCostCenter(allHour, appId);
		// Same as above: outsourced actual hours stay separate rows under their own driver id.
		actualHour =  actualHour.union(outActualHour);

		DataSet reworkFinishInput = getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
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
		// The unit column is added only after every derived quantity is combined. The resource
		// rows are unioned last because they already carry their own unit.
		finishInput = finishInput.union(inputList.toArray(new DataSet[0]))
				.addField("0", "unit");
		finishInput = finishInput.union(resource);
		return finishInput;
	}
	}

	/**
	 * Merges two optional data sets, where null means no rows. If one side is null the other is
	 * returned unchanged, and if both are null the result is null.
	 */
	private static DataSet unionDs(DataSet dataSet1, DataSet dataSet2) {
		if (dataSet1 == null) {
			return dataSet2;
		}
		if (dataSet2 == null) {
			return dataSet1;
		}
		DataSet result = dataSet1.union(dataSet2);
		return result;
	}

	// 工时汇总中按照成本中心汇总实际工时
	private DataSet getActualHourOnCostCenter(DataSet allHour, String appId) {
		DataSet actualHour = allHour.filter("isoutsource = false");
		// Actual hours are not filtered by resource type, so machine and human resources both
		// count when they are not outsourced.
		actualHour = actualHour.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
		if (isSCA(appId)) {
			actualHour = actualHour.select(CommonConstant.ACTUAL_HOUR_SCA + " as costdriver,org,manuorg,costcenter,value");
		} else {
			actualHour = actualHour.select(CommonConstant.ACTUAL_HOUR_ACA + " as costdriver,org,manuorg,costcenter,value");
		}
		return actualHour;
	}

	//工时汇总中按照成本中心汇总外协委外实际工时
	private DataSet getOutActualHourOnCostCenter(DataSet allHour, String appId) {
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
		// Rows with workhour 10 are multiplied by 60 and rows with workhour 8 are divided by 60;
		// all other rows keep their value. This puts every row on one scale before any sum. For
		// example, a value of 2 becomes 120 under code 10 and about 0.033 under code 8.
		allHour = allHour.select("resource,org,manuorg,costcenter,workhour,isoutsource,case when workhour=10 then value*60 when workhour=8 then value/60 else value end value");
		QFilter status = new QFilter("status", "=", "C");
		QFilter seq = new QFilter("resourcesentryentity.seq", "=", 1);
		// id-》资源,resType-> 资源类别
		DataSet resourceDataSet = QueryServiceHelper.queryDataSet(algoKey,
				"mpdm_resources",
				"id,resourcesentryentity.itemclasstype AS resType",
				new QFilter[]{status, seq},
				null);
		// The inner join drops hour rows whose resource has no status C record with an entry at
		// seq 1. Limiting entries to seq 1 gives each resource a single resType, so the join
		// cannot repeat an hour row and inflate the sums.
		allHour = allHour.join(resourceDataSet, JoinType.INNER).on("resource", "id")
				.select(allHour.getRowMeta().getFieldNames(), new String[]{"resType"}).finish();
		return allHour;
	}

	//工时汇总中按照成本中心汇总机器工时
	private DataSet getMachineHourOnCostCenter(DataSet allHour, String appId) {
		// 'mpdm_equipment','mpdm_toolsresource','mpdm_toolequip','mpdm_mould'(设备类资源)
		DataSet machineHour = allHour.filter("resType in ('mpdm_equipment','mpdm_toolsresource','mpdm_toolequip','mpdm_mould')");
		// Machine hours include both outsourced and in-house rows of the equipment-type resources.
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
		// Only in-house manuperson rows count here; the outsourced ones go to
		// getOutHumanHourOnCostCenter.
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
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getOnProductOnCostCenter";
		filters.add(accorgfilter);
		filters.add(datefilter);
		filters.add(basefilter);
		// The WIP quantity comes from the same planned output bill as the planned quantity, and is
		// restricted to product type C.
		filters.add(new QFilter("costobject.producttype","=",'C'));
		logger.info("+++++在产品数量" + filters.toString());
		DataSet onProduct = QueryServiceHelper.queryDataSet(algoKey,
				"cad_plannedoutputbill",
				"accountorg as org,manuorg,costcenter,wipqty as value",
				filters.toArray(new QFilter[0]),
				null);
		onProduct = onProduct.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
		if (isSCA(appId)) {
			onProduct = onProduct.select(CommonConstant.ON_PRODUCT_SCA + " costdriver,org,manuorg,costcenter,value");
		} else {
			onProduct = onProduct.select(CommonConstant.ON_PRODUCT_ACA + " costdriver,org,manuorg,costcenter,value");
		}
		return onProduct;
	}

	// 取计划生产数量按照成本中心汇总
	private DataSet getPlannedOutputOnCostCenter(QFilter accorgfilter,
	                                             QFilter datefilter, QFilter basefilter, String appId) {
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getPlannedOutputOnCostCenter";
		filters.add(accorgfilter);
		filters.add(datefilter);
		filters.add(basefilter);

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
		// The loop iterates a copy so that mftStockBillInfo is still available for the join below.
		// Outsourced orders are looked up in om_mftstock and in-house orders in pom_mftstock.
		mftStockBillInfo.copy().forEach(s -> {
			if (s.getBoolean("isoutsource")) {
				omBillIds.add(s.getLong("probill"));
			} else {
				pomBillIds.add(s.getLong("probill"));
			}
		});
		DataSet assemblyDataSet =null;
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
			if (assemblyDataSet == null) {
				assemblyDataSet = omAssemblyDataSet;
			} else {
				assemblyDataSet = DataSetUtils.union(assemblyDataSet, omAssemblyDataSet);
			}

		}
		if (assemblyDataSet == null) {
			return null;
		}
		// The inner join drops cost centers whose orders have no stock entry.
		mftStockBillInfo =  mftStockBillInfo.join(assemblyDataSet, JoinType.INNER)
				.on("probill", "orderentryid")
				.select(new String[] {"org", "manuorg", "costcenter"}, new String[] {"value"})
				.finish();
		mftStockBillInfo = mftStockBillInfo.groupBy(new String[] {"org", "manuorg", "costcenter"})
				.sum("value")
				.finish();

		if (isSCA(appNum)) {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_SCA + " costdriver,org,manuorg,costcenter,value");
		} else {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_ACA + " costdriver,org,manuorg,costcenter,value");
		}
		return mftStockBillInfo;
	}

	//完工入库按成本中心汇总数量
	public DataSet getFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getFinishInputOnCostCenter";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		// Completed quantity counts only in-house cost objects with product type C; outsourced
		// completions are computed separately.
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




}
