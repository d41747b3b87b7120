package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class MfgfeeAllocHelper {

	/**
	 * Returns resource-use hours that satisfy all three filters. Rows whose resource has no
	 * released seq-1 entry are discarded by the inner join.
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

		// Values with unit code 10 are multiplied by 60, and those with code 8 are divided by 60.
		// Other codes pass through unchanged. For example, 2 with code 10 becomes 120.
		allHour = allHour.select(
				"id,billno,resource,org,manuorg,costcenter,costobject,workhour,case when workhour=10 then value*60 when workhour=8 then value/60 else value end value,"
						+ "material,isoutsource,auxpty");

		QFilter status = new QFilter("status", "=", "C");
		// Only the entry with seq 1 of each released resource is read. This gives one type per
		// resource, so the join below does not repeat hour rows. Resources without such an entry
		// are dropped.
		QFilter seq = new QFilter("resourcesentryentity.seq", "=", 1);
		DataSet resourceDataSet = QueryServiceHelper.queryDataSet(algoKey, "mpdm_resources",
				"id,resourcesentryentity.itemclasstype AS resType", new QFilter[] { status, seq }, null);
		// 给资源添加资源类型
		allHour = allHour.join(resourceDataSet, JoinType.INNER).on("resource", "id")
				.select(allHour.getRowMeta().getFieldNames(), new String[] { "resType" }).finish();
		return allHour.addField("'sca_resourceuse'", "billtypenum");
	}

	/**
	 * Collects resource-linked, non-complex driver values per cost object. Drivers match either a
	 * specific resource or every resource of the listed types.
	 */
	public DataSet getCOResourceUse(String appNum, QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, Set<Long> costDriverIds,Long costaccountId,Long periodId,boolean planData,Long planSchemeId ) {
		List<QFilter> filters = new ArrayList<>();
		String algoKey = "macc.cad.MfgfeeAllocHelper.getCOResourceUse";

		filters.add(new QFilter("appnum", "=", appNum));
		filters.add(new QFilter("islinkresource", "=", Boolean.TRUE));
		filters.add(new QFilter("iscomplexcd", "=", Boolean.FALSE));
		// A null or empty id set leaves the driver query unrestricted within the app.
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
		// Each comma-separated type code becomes its own copy of the driver row, and empty pieces
		// are skipped. For example, "A,,C" yields two rows.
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
		// Codes A to E are mapped to resource form names. Any other code yields a null type.
		resourcetype = Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta)
				.select("id,resource,case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource' when resourcetype='C' then 'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' end resourcetype,matchreport");

		// 获取类型资源数据集
		DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources",
				"id as resourceid,resourcesentryentity.itemclasstype resourcetype", null, null);

		// This expands each type-matched driver to every resource whose entry type equals that
		// name. The query above has no filter, so every resource is considered.
		resourcetype = resourcetype.join(resoureAndType, JoinType.INNER).on("resourcetype", "resourcetype")
				.select(resourcetype.getRowMeta().getFieldNames(), new String[] { "resourceid" }).finish();

		// Grouping removes the duplicates that arise when a resource has several entries of the
		// same type. The rename gives this set the same leading columns as the resource-matched
		// set, so the unions below line up.
		resourcetype = resourcetype.groupBy(new String[] { "id", "resourceid", "matchreport" }).finish().select("id,resourceid resource,matchreport");

		filters.clear();
		filters.add(orgfilter);
		// The plan branch reads planned quantities for the scheme, cost account and period, and
		// skips the book date and base filters. Cost object and material are fixed at 0.
		if(planData) {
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

			resource = resource.union(resourcetype).select(
					"id,resourceid,billno,resource,matchreport,org,manuorg,costcenter,costobject,material,resourceunit,case when resourceunit=10 then qty*60 when resourceunit=8 then qty/60 else qty end qty");
			resource = resource
					.select("id as costdriver,resourceid,billno,org,manuorg,costcenter,costobject,material,resourceunit as unit,qty as value");
			// Values are summed per driver, bill and cost object. In both branches the output
			// reports billtypenum 'sca_resourceuse' and a unit of 0.
			resource = resource.groupBy(new String[] { "costdriver", "resourceid", "billno", "org", "manuorg", "costcenter", "costobject", "material" }).sum("value")
					.finish().select(
							"costdriver,resourceid as id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum,0 as unit");
		}else {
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
			resource = resource
					.select("id as costdriver,resourceid,billno,org,manuorg,costcenter,costobject,material,workhour as unit,"
							+ "case when matchreport='total' then facthour else factuse end value");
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

		// Planned output and in-process data are filtered by accounting org and period date. The
		// other sources use org and book date.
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
		// Custom driver rows with an effect period of 0 are excluded.
		filters.add(new QFilter("effectperiod", "!=", Long.valueOf(0L)));
		filters.add(new QFilter("costaccount", "=", costAccountId));
		filters.add(getEffectDateFilter(periodId));
		filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
		DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
				"id,billno,costdriver,org,manuorg,costcenter,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value",
				filters.toArray(new QFilter[0]), null);
		// Entries are summed so that each driver, bill and cost object appears once.
		diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material")
				.addField("'sca_diycostdriver'", "billtypenum");

		// Passing null driver ids takes all resource-linked drivers of the app. Plan data is off,
		// so the last argument is not used.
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
		// A unit column of 0 is added so that the layout matches the resource-use set, which
		// already carries one.
		finishInput = finishInput.union(inputList.toArray(new DataSet[0])).addField("0", "unit");
		finishInput = DataSetUtils.union(finishInput, resource);

		// 联产品、副产品
		DataSet joinAndSecDs = getJoinAndSecOnCostObject(orgId, orgfilter, bookDateFilter, basefilter, costDriverIds);
		// Null means no joint or by-product drivers apply, and the result is left as is.
		if (joinAndSecDs != null) {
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
		DataSet finalFinishInput = null;
		// 找出有动因源的动因ID,可能是副产品、联产品
		QFilter qFilter = new QFilter("id", "in", costDriverIds);
		// Only drivers that name a source driver can be joint or by-product drivers. If no driver
		// qualifies, null is returned.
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
			DataSet groupDs = allFinishInput.copy().select("productgroup").distinct();
			Set<Long> groupIds = new HashSet<Long>(128);
			groupDs.forEach(s -> groupIds.add(s.getLong("productgroup")));
			// Group id 0 is dropped so that finished rows without a product group do not pull in
			// main cost objects.
			groupIds.remove(0L);
			QFilter mainQFilter = new QFilter("productgroup", "in", groupIds);
			mainQFilter.and("producttype", "=", "C");
			mainQFilter.and("isoutsource", "=", Boolean.FALSE);

			DataSet mainCostObjectDs = QueryServiceHelper.queryDataSet("getMainCostObject", "cad_costobject", "id,costcenter,material,productgroup,weight,srcbillnumber",
					mainQFilter.toArray(), null);

			// 2.主产品产成品DS
			DataSet mainFinishInput = allFinishInput.filter("producttype == 'C'").addField("joincostobject", "costobject").addField("joinmaterial", "material");

			// 3.联产品产成品DS
			allFinishInput = allFinishInput.join(mainCostObjectDs, JoinType.INNER).on("costcenter", "costcenter").on("srcbillnumber", "srcbillnumber").on("productgroup",
					"productgroup").select(allFinishInput.getRowMeta().getFieldNames(), new String[] { "id as costobject", "material", "weight as mainweight" }).finish();
			// After the inner join, only rows whose cost center, source bill number and product
			// group match a main cost object remain. Their costobject and material now come from
			// that main object.
			DataSet joinFinishInput = allFinishInput.filter("producttype == 'A'");
			// The weight ratio scales joint-product output to main-product weight. For example,
			// mainweight 2 and weight 4 give allocweight 0.5, so a completed quantity of 10
			// becomes allocvalue 5.
			joinFinishInput = joinFinishInput.addField("mainweight / weight", "allocweight");
			joinFinishInput = joinFinishInput.addField("allocweight * value", "allocvalue");

			// 4.副产品产成品DS
			DataSet secFinishInput = allFinishInput.filter("producttype == 'B'");

			for (Row row : costDriverInfo) {
				// 联产品、副产品动因的：动因源=工厂产成品数量
				long srcCostDriver = row.getLong("srccostdriver");// 动因源
				long costDriverId = row.getLong("id");
				// Only drivers whose source driver is the finish-input constant produce rows.
				// Other source drivers add nothing here.
				if (CommonConstant.FINISH_INPUT_ACA.longValue() == srcCostDriver) {
					boolean isJoin = row.getBoolean("isjoin");
					boolean isWeight = row.getBoolean("isweight");
					boolean isSecond = row.getBoolean("issecond");
					// A driver flagged both as second and as join contributes both by-product and
					// joint-product rows. Each block appends to the running union, and the first
					// block to run seeds it.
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
					// Main-product finished rows are appended once for every handled driver,
					// carrying that driver's id.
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


}
