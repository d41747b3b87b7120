/*
 * Publishes the plan resource rates of one plan scheme for its enabled, unclosed periods. publish
 * queries the rate lines and fails if one cost center and expense item pair maps to more than one
 * sub-element. It then sums planrate over matching dimensions and attaches work centers through
 * getWorkCenter, which limits them to manufacturing orgs found by getWorkCenterFilter. Rows of
 * sub-element types 001, 002, 004 and 005 go through one AlgoX job whose output row count is
 * returned. Type 003 rows go through a second job whose output is discarded. Progress is reported
 * in three steps and cleared in finally, and errors are returned in the map, not thrown.
 */
package kd.macc.cad.algox.resourcerate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.function.PlanResourceRatePublishFunction;
import kd.macc.cad.algox.function.PlanResourceRatePublishMfgFunction;
import kd.macc.cad.algox.function.ResourceRateImportFunction;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PlanResourceRatePublishService {
	
	private static final Log logger = LogFactory.getLog(PlanResourceRatePublishService.class);
	
	
	/**
	 * The returned map holds "status", plus "count" and an optional "tip" on success, or "error"
	 * on failure. costType chooses the manufacturing orgs and is also passed to both reduce
	 * functions.
	 */
	public static Map<String, Object> publish(Long orgId, Long costAccountId, Long planSchemeId, long costType, String progressId) {
		Map<String, Object> resultMap = new HashMap<>(16);
        try {
            // Three progress steps: preprocessing, publishing and finished.
            int total = 3;
            ProgressHelper.refreshProgress(ResManager.loadKDString("数据预处理", "PlanResourceRatePublishService_0", "macc-cad-algox", new Object[0]), 1, total, false, progressId);

            QFilter qFilter = new QFilter("org", "=", orgId);
            qFilter.and(new QFilter("costaccount", "=", costAccountId));
            qFilter.and(new QFilter("planscheme", "=", planSchemeId));

            //下发的开放期间
            List<Long> periodIds = PlanFeeAllocHelper.getPlanSchemeEnableUnclosePeriods(planSchemeId);
            qFilter.and(new QFilter("period", "in", periodIds));

            logger.info("ResourceRateAutoService filter ==>{}", qFilter);
            // Status starts as true, and only the validation failure and the catch block overwrite
            // it with false.
            resultMap.put("status", true);
            // The resource fields are read from mulresource.fbasedataid. A fixed literal is
            // selected as calcruleid, so every row carries the same value into each grouping.
            String selectFiled = "org,costaccount,period,manuorg,currency,costcenter,element,subelement,subelement.type subelementtype," +
                    "expenseitem allocexpenseitem,planrate,mulresource.fbasedataid resource,mulresource.fbasedataid.name resourcename," +
                    "1938502639356500992L calcruleid";
            DataSet planResourceSet = QueryServiceHelper.queryDataSet("ResourceRateAutoService_autoImportRateResource_plan", "cad_resourcplanrate",
                    selectFiled, new QFilter[]{qFilter}, null);
            //成本中心下的费用项目+成本子要素校验
            DataSet notCombineDataSet = planResourceSet.copy().filter("allocexpenseitem>0").select(new String[]{"costcenter", "allocexpenseitem", "subelement"});
            //<成本中心ID@费用项ID,成本子要素ID>
            Map<String, Long> costSubElementMap = new HashMap<>(256);
            while (notCombineDataSet.hasNext()) {
                Row row = notCombineDataSet.next();
                Long costCenter = row.getLong("costcenter");
                Long allocExpenseItem = row.getLong("allocexpenseitem");
                Long subElement = row.getLong("subelement");
                // Example: cost center 10 and expense item 20 give the key "10@20".
                String costDataKey = String.format("%s@%s", costCenter, allocExpenseItem);
                if (costSubElementMap.containsKey(costDataKey)) {
                    Long subElementId = costSubElementMap.get(costDataKey);
                    // Example: if "10@20" is first seen with sub-element 5 and later with 6,
                    // publishing stops with an error. A null on the later row is not treated as a
                    // conflict, but a null stored first followed by any non-null value is.
                    if (subElement != null && !subElement.equals(subElementId)) {
                        resultMap.put("status", false);
                        resultMap.put("error", ResManager.loadKDString("失败。当使用价格来源为：资源计划费率，同一费用项目对应的成本子要素应该相同。",
                                "PlanResourceRatePublishService_1", "macc-cad-algox", new Object[0]));
                        // Both open datasets are closed before the early return. The finally block
                        // still clears the progress.
                        notCombineDataSet.close();
                        planResourceSet.close();
                        return resultMap;
                    }
                } else {
                    costSubElementMap.put(costDataKey, subElement);
                }
            }
            notCombineDataSet.close();
            costSubElementMap.clear();
            //合并相同维度的计划费率
            planResourceSet = planResourceSet.groupBy(new String[]{"org", "costaccount", "period", "manuorg", "currency", "costcenter", "element",
                    "subelement", "subelementtype", "resource", "resourcename", "calcruleid"}).sum("planrate").finish();
            DataSet result = getWorkCenter(planResourceSet, costType);
            // With no rows the method returns status true and count 0, skipping progress steps 2
            // and 3.
            if (result.isEmpty()) {
                resultMap.put("count", 0);
                result.close();
                return resultMap;
            }
            // Keeps only rows with a positive work center. Rows that got null from the left join
            // or '0' from getWorkCenter are dropped here.
            result = result.filter("workcenter is not null and workcenter>0");
            // Resource-type rows are taken from a copy so that result can still be filtered for
            // type 003 below.
            DataSet resDataSet = result.copy().filter("subelementtype in ('001','002','004','005')");

            // Maps "workcenter@resource" to the periods it occurs in. Example: work center 7 with
            // resource 9 in periods 1 and 2 gives "7@9" → {1, 2}. existPeriodIdSet collects every
            // period for the date lookup.
            Map<String,HashSet<Long>> groupPeriodMap = new HashMap<>();
            Set<Long> existPeriodIdSet = new HashSet<>();

            DataSet resCopy = resDataSet.copy();
            Iterator<Row> iterator = resCopy.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long workCenterId = row.getLong("workcenter");
                Long resourceId = row.getLong("resource");
                Long periodId = row.getLong("period");
                existPeriodIdSet.add(periodId);
                String key = workCenterId + "@" + resourceId;
                groupPeriodMap.computeIfAbsent(key, p -> new HashSet<>(10)).add(periodId);
            }
            resCopy.close();
            Map<Long, Date[]> periodDateMap = PeriodHelper.getPeriodStartAndEndTime(existPeriodIdSet);

            // Type 003 rows are handled by a separate job with the mfg function.
            DataSet mfgDataSet = result.filter("subelementtype = '003'");
            //判断维度是否重复
            DataSet countDataSet = resDataSet.copy().groupBy(new String[]{"org", "costaccount", "period", "manuorg", "currency", "costcenter",
                    "workcenter", "element", "resource", "resourcename", "calcruleid"}).countDistinct(new String[]{"subelement"}, "count").finish();
            countDataSet = countDataSet.filter("count>1");
            // Grouping by resource and name removes repeats, so each resource appears once in the
            // message.
            countDataSet = countDataSet.groupBy(new String[]{"resource", "resourcename"}).finish();
            String msg = "";
            while (countDataSet.hasNext()) {
                Row row = countDataSet.next();
                String resourcename = row.getString("resourcename");
                // Rows without a resource name are skipped, so such duplicates produce no tip.
                if (CadEmptyUtils.isEmpty(resourcename)) {
                    continue;
                }
                if (CadEmptyUtils.isEmpty(msg)) {
                    msg = resourcename;
                } else {
                    msg = msg + "、" + resourcename;
                }
            }
            countDataSet.close();
            if (!CadEmptyUtils.isEmpty(msg)) {
                String tip = String.format(ResManager.loadKDString("资源【%s】存在相同维度的数据。", "PlanResourceRatePublishService_2", "macc-cad-algox", new Object[0]), msg);
                resultMap.put("tip", tip);
            }
            ProgressHelper.refreshProgress(ResManager.loadKDString("正在发布", "PlanResourceRatePublishService_3", "macc-cad-algox", new Object[0]), 2, total, false, progressId);
            JobSession session = AlgoX.createSession("ResourceRateAutoService_autoImportRateResource");
            Input input = new DataSetInput(resDataSet);
            DataSetX dataSetX = session.fromInput(input);

            // The publish function receives an empty list, the per-key period sets and the period
            // start and end dates.
            PlanResourceRatePublishFunction func = new PlanResourceRatePublishFunction(resDataSet.getRowMeta(), costType, new ArrayList<>(), planSchemeId, groupPeriodMap, periodDateMap);
            // Unlike the duplicate check, this key includes subelement and subelementtype, so each
            // sub-element is reduced separately.
            DataSetX mainDs = dataSetX.groupBy(new String[]{"org", "costaccount", "period", "manuorg", "currency", "costcenter",
                    "workcenter", "element", "subelement", "subelementtype", "resource"}).reduceGroup(func);

            // 输出rowMeta
            DataSetOutput resultSet = new DataSetOutput(ResourceRateImportFunction.targetRowMeta);
            String resultId = resultSet.getId();
            mainDs.output(resultSet);
            // A commit timeout is not handled here. It reaches the outer catch and becomes an
            // "error" entry.
            session.commit(60, TimeUnit.MINUTES);
            DataSet outputSet = session.readDataSet(resultId);
            // "count" reflects only the first job's output rows.
            int row = outputSet.count("row", false);
            outputSet.close();
            resultMap.put("count", row);

            // The session variable is reused for the second job once the first has committed.
            session = AlgoX.createSession("ResourceRateAutoService_autoImportRateResource_mfg");
            Input mfgInput = new DataSetInput(mfgDataSet);
            DataSetX mfgDataSetX = session.fromInput(mfgInput);
            PlanResourceRatePublishMfgFunction mfgFunc = new PlanResourceRatePublishMfgFunction(mfgDataSet.getRowMeta(), costType, planSchemeId, periodDateMap);
            mfgDataSetX = mfgDataSetX.groupBy(new String[]{"org", "costaccount", "period", "manuorg", "currency", "costcenter",
                    "workcenter", "element", "subelement", "subelementtype", "resource"}).reduceGroup(mfgFunc);
            // The second job's rows are discarded, so it adds nothing to "count".
            mfgDataSetX.output(new IgnoreOutput());
            session.commit(60, TimeUnit.MINUTES);
            resDataSet.close();
            mfgDataSet.close();
            ProgressHelper.refreshProgress(ResManager.loadKDString("发布完成", "PlanResourceRatePublishService_4", "macc-cad-algox", new Object[0]), 3, total, false, progressId);
        } catch (Exception e) {
            resultMap.put("status", false);
            resultMap.put("error", String.format(ResManager.loadKDString("计划费率发布过程发生异常，请联系开发人员。%s",
                    "PlanResourceRatePublishService_5", "macc-cad-algox", new Object[0]), e.getMessage()));
            logger.error("发布异常。错误信息：", e);
        } finally {
            // Step -1 with empty text resets the progress display on every path, including the
            // early returns above.
            ProgressHelper.refreshProgress(ResManager.loadKDString("", "PlanResourceRatePublishService_6", "macc-cad-algox", new Object[0]), -1, 0, false, progressId);
        }
        logger.info("资源计划费率发布数据成功");
        return resultMap;
    }

    /**
     * 按成本类型对应的生产组织过滤工作中心
     *
     * @return 生产组织ID列表
     */
    private static List<Long> getWorkCenterFilter(long costTypeId) {
        // An empty list makes getWorkCenter match no mappings, so no rows reach publishing.
        List<Long> manuOrgs = new ArrayList<>();
        // Matches the cost type by id with type "1" and an entry whose costtypeattr is "0", then
        // reads that entry's costtype.
        QFilter filter = new QFilter("id", "=", costTypeId);
        filter.and("type", "=", "1");
        filter.and("costtypeentry.costtypeattr", "=", "0");
        //统计口径
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costtype", "costtypeentry.costtype as costtype", new QFilter[]{filter});
        if (dynamicObject != null) {
            QFilter typeFilter = new QFilter("costtype", "=", dynamicObject.getLong("costtype"));
            //核算组织，分配的存货组织
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,storageorgunit", new QFilter[]{typeFilter});
            if (!dynamicObjects.isEmpty()) {
                // Each accounting org adds its manufacturing orgs. With multi-factory enabled they
                // are derived from the inventory org, otherwise from the accounting org itself.
                // The list is not deduplicated.
                for (DynamicObject obj : dynamicObjects) {
                    long calOrg = obj.getLong("calorg");
                    long invOrg = obj.getLong("storageorgunit");
                    //是否开启多工厂
                    if (OrgHelper.isOrgEnableMultiFactory(calOrg)) {
                        //分配范围(分配的生产组织)，存货组织调出至生产组织，判断 is_include_same = true
                        List<Long> allToOrg = OrgUnitServiceHelper.getFromOrgs("05",
                                invOrg, "04", true);
                        if (!CadEmptyUtils.isEmpty(allToOrg)) {
                            manuOrgs.addAll(allToOrg);
                        }
                    } else {
                        //分配范围(分配的生产组织)，核算组织调出至生产组织
                        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", calOrg, true);
                        if (!CadEmptyUtils.isEmpty(productOrgs)) {
                            manuOrgs.addAll(productOrgs);
                        }
                    }
                }
            }
        }
        return manuOrgs;
    }

    /**
     * 获取工作中心
     */
    private static DataSet getWorkCenter(DataSet result, Long costType) {
        // Rows without a resource are dropped before any lookup. The filtered set is the one that
        // is joined and returned.
        result = result.filter("resource is not null");
        DataSet resultCopy = result.copy();
        Iterator<Row> iterator = resultCopy.iterator();
        // Each row adds its cost center id, so ids may repeat in the IN filter.
        List<Long> costCenterIds = new ArrayList<>(20);
        while (iterator.hasNext()) {
            Row next = iterator.next();
            costCenterIds.add(next.getLong("costcenter"));
        }
        resultCopy.close();
        // 查询成本中心资源映射关系
        Date now = new Date();
        QFilter ccFilter = new QFilter("costcenter", "in", costCenterIds);
        ccFilter.and("effectdate", "<=", now);
        ccFilter.and("expdate", ">", now);
        ccFilter.and("entryentity.sourcetype", "=", "mpdm_workcentre");
        // Work centers are limited to those created by the manufacturing orgs. When no orgs or no
        // work centers are found, id = -1 makes the query return nothing.
        List<Long> manuOrg = getWorkCenterFilter(costType);
        if (!CadEmptyUtils.isEmpty(manuOrg)) {
            QFilter workCenterFilter = new QFilter("createorg", "in", manuOrg);
            List<Object> workCenterIds = QueryServiceHelper.queryPrimaryKeys("mpdm_workcentre",
                    workCenterFilter.toArray(), null, -1);
            if (!CadEmptyUtils.isEmpty(workCenterIds)) {
                ccFilter.and(new QFilter("entryentity.sourcedata", "in", workCenterIds));
            } else {
                ccFilter.and(new QFilter("id", "=", -1));
            }
        } else {
            ccFilter.and(new QFilter("id", "=", -1));
        }
        DataSet wsDs = QueryServiceHelper.queryDataSet("ResourceRateAutoService_getWorkCenter", "bos_costcentersourcemap",
                "costcenter,entryentity.sourcedata as workcenter",
                new QFilter[]{ccFilter}, null);
        // The left join keeps every rate row. A cost center mapped to several work centers yields
        // one row per work center, and unmatched rows get a null workcenter.
        if (!wsDs.isEmpty()) {
            result = result.leftJoin(wsDs).on("costcenter", "costcenter").select(
                    result.getRowMeta().getFieldNames(),
                    new String[]{"workcenter"}).finish();
        } else {
            wsDs.close();
            // With no mappings at all, a constant '0' workcenter column keeps the schema, and
            // publish's positive-work-center filter then drops these rows.
            result = result.addField("'0'", "workcenter");
        }
        return result;
    }
	
}
