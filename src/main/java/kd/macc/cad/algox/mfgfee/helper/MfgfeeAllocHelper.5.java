package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Builds cost-object standard data for manufacturing fee allocation: the per-cost-driver
 * data sets (stock, product, hours and diy cost drivers) and their unions.
 */
public class MfgfeeAllocHelper {

	/**
	 * Returns cost-object standard data for allocation, with one row per cost driver, bill, org,
	 * cost centre, cost object and material, plus a value.
	 */
	public DataSet getCostObjectStdData(Long orgId, Long costAccountId, Long periodId, String appNum,
			Set<Long> costDriverIds) {
		// Any appNum other than "aca" or "sca" takes the eca path, including null, because the
		// literal is the receiver of equals.
		if ("aca".equals(appNum)) {
			return getAcaCostObjectStdValue(orgId, costAccountId, periodId, costDriverIds);
		} else if ("sca".equals(appNum)) {
			return getScaCostObjectStdValue(orgId, costAccountId, periodId, costDriverIds);
		}
		return getEcaCostObjectStdValue(orgId, costAccountId, periodId);
	}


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
		// Resource-linked drivers are left out of this query, and resource usage is appended
		// separately below.
		filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
		DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
				"costdriver,id,billno,org,manuorg,costcenter,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value",
				filters.toArray(new QFilter[0]), null);
		diyCostDriverDs = diyCostDriverDs.executeSql(
				"select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
		// The diy rows get a constant unit of 0 and a literal bill type so their columns match
		// what is unioned with them.
		diyCostDriverDs = diyCostDriverDs.addField("0", "unit").addField("'sca_diycostdriver'", "billtypenum");
		DataSet resource = getCOResourceUse(appNum, orgFilter, bookDateFilter, baseFilter, null, costAccountId, periodId,
				false, Long.valueOf(0L));
		diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, resource);
		return diyCostDriverDs;
	}


	private DataSet getScaCostObjectStdValue(Long orgId, Long costAccountId, Long periodId, Set<Long> costDriverIds) {
		// The new alloc type builds data only for the requested cost drivers. Otherwise every cost
		// driver's data is built and unioned.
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
			// With no cost driver ids, only resource usage is returned, as getCOResourceUse builds
			// it, without the column selection and unit field applied further down.
			if (CadEmptyUtils.isEmpty(costDriverIds)) {
				return resource;
			}
			// Narrows resource to the same ten columns, in the same order, as the per-driver sets
			// so that the union below lines up.
			resource = resource.select(
					"costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,billtypenum");

			// hours are queried once and shared by all hour-based cost drivers
			DataSet humanAndMachineHour = null;
			// costDriverIds is a Set, so each id adds at most one data set. Ids that match no case
			// are read from sca_diycostdriver, restricted to that one id.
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
						// The hour query runs on the first hour-based id only. Later hour ids
						// reuse the same data set and just filter it differently.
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
						// Entries sharing the grouping key collapse into one row. Two entries of
						// one cost object on the same bill with qty 3 and 5 give a single row with
						// value 8.
						diyCostDriverDs = diyCostDriverDs.executeSql(
								"select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
						diyCostDriverDs = diyCostDriverDs.addField("'sca_diycostdriver'", "billtypenum");
						allDs = unionDs(allDs, diyCostDriverDs);
						break;
				}
			}
			// allDs stays null when no id added a data set, and resource is then returned on its
			// own.
			if (allDs != null) {
				resource = DataSetUtils.union(allDs, resource);
			}
			// unit is added after the union so every row, from any source, carries the constant 0.
			resource = resource.addField("0", "unit");
			return resource;
		}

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
		// mftStock is null when no production bill matches, so it is collected through addDataSet
		// like the other sets.
		DataSet mftStock = getMftStockOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
		DataSet onProduct = getOnProductOnCostObject(accorgfilter, datefilter, basefilter, appNum);
		DataSet humanAndMachineHour = getAllHourOnCostObject(orgfilter, bookDateFilter,
				basefilter);
		DataSet machineHour = getMachineHourOnCostObject(humanAndMachineHour, appNum);
		DataSet humanHour = getHumanHourOnCostObject(humanAndMachineHour, appNum);
		DataSet outHumanHour = getOutHumanHourOnCostObject(humanAndMachineHour, appNum);
		// In this path human hour includes the outsourced human hours, and actual hour below
		// includes outsourced actual hours.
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
		// unit is added before the resource union here, as in the eca path, so diy and driver rows
		// get 0 before resource rows are appended.
		finishInput = finishInput.union(inputList.toArray(new DataSet[0])).addField("0", "unit");

		DataSet resource = getCOResourceUse(appNum, orgfilter, bookDateFilter, basefilter, null, costAccountId, periodId,
				false, Long.valueOf(0L));

		finishInput = DataSetUtils.union(finishInput, resource);
		return finishInput;
	}


	/**
	 * Reads the stock demand of the production bills behind the cost objects on
	 * cad_factnedoutputbill, looking in pom_mftstock for in-house bills and om_mftstock for
	 * outsourced ones.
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
		// The bill info repeats per entry. Making it distinct keeps the same production bill from
		// matching the stock rows several times in the join.
		mftStockBillInfo = mftStockBillInfo.distinct();

		// split production bills into outsourced and in-house ones
		Set<Long> pomBillIds = new HashSet<>(1024);
		Set<Long> omBillIds = new HashSet<>(1024);
		// Iterating a copy leaves mftStockBillInfo usable for the join below. Each production bill
		// goes to exactly one of the two sets by its isoutsource flag.
		mftStockBillInfo.copy().forEach(s -> {
			if (s.getBoolean("isoutsource")) {
				omBillIds.add(s.getLong("probill"));
			} else {
				pomBillIds.add(s.getLong("probill"));
			}
		});
		DataSet assemblyDataSet = null;
		// Each stock query runs only when it has bill ids, so an empty "in" list is never sent.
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
		// Returns null, not an empty data set, when no production bill of either kind was found.
		if (assemblyDataSet == null) {
			return null;
		}
		// The inner join drops cost objects without stock entries. A bill with several stock
		// entries yields several rows for its cost object.
		mftStockBillInfo = mftStockBillInfo.join(assemblyDataSet, JoinType.INNER).on("probill", "orderentryid")
				.select(new String[]{"org", "manuorg", "costcenter", "costobject"},
						new String[]{"id", "billno", "material", "value", "billtypenum"})
				.finish();

		// The costdriver column is a constant per app. Every non-sca app, eca included, gets the
		// ACA id.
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
	 * Every hour method here expects the shared data set from getAllHourOnCostObject and only
	 * filters and regroups it, leaving the source intact for the other hour methods.
	 */
	public DataSet getActualHourOnCostObject(DataSet humanAndMachineHour, String appId) {
		// Covers every resource type that is not outsourced. Grouping drops resType, so for one
		// bill and cost object, rows of 2.5 and 1.5 hours sum to 4.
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

	public DataSet getOutActualHourOnCostObject(DataSet humanAndMachineHour, String appId) {
		// Mirrors getActualHourOnCostObject for outsourced rows only. The in-house and outsourced
		// sets never share a row.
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

	public DataSet getHumanHourOnCostObject(DataSet humanAndMachineHour, String appId) {
		// Only manufacturing-person resources count as human hours, and outsourced ones are
		// excluded here.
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

	public DataSet getMachineHourOnCostObject(DataSet humanAndMachineHour, String appId) {
		// Machine hours take the listed equipment, tool and mould resource types with no
		// isoutsource condition, so outsourced machine hours are included.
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
}
