/*
 * Builds resource rate prices for one cost type from two sources: allocated actual rates in
 * cad_mfgfeeallocco and plan rates in cad_resourcplanrate. Both are limited by org, cost account
 * and the period range that a calc rule resolves against the current accounting period. Actual
 * rates are checked for consistent subelements and cost drivers, summed, and expanded from cost
 * drivers into resources, either linked directly or found by resource type. The plan rows are then
 * unioned in, each row gets a work center, and the rows run through two AlgoX jobs that group them
 * by dimension, while progress is reported in three steps.
 */
package kd.macc.cad.algox.price;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.function.ResourceRateImportFunction;
import kd.macc.cad.algox.function.ResourceRateImportMfgFunction;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Stateless helper: every member is static and the logger is the only shared field.
 */
public class ResourceRateAutoService {

    private static final Log logger = LogFactory.getLog(ResourceRateAutoService.class);

    /**
     * Returns a map whose "status" is Boolean. On success it holds "count", the number of rows the
     * resource-rate function emitted, and an optional "tip" naming resources with clashing
     * dimensions. On failure it holds "error". The appId value "sca" picks the cost-type-org
     * filter path; any other value filters by the cost type's create org. The finally block always
     * clears progress with step -1, even after early returns.
     */
    public static Map<String,Object> autoImportRateResource(String appId, long costType, String progressId) {

        Map<String,Object> resultMap = new HashMap<>(16);
        try{
            // Three progress steps: preprocessing, pricing, and completion.
            int total = 3;
            ProgressHelper.refreshProgress(ResManager.loadKDString("数据预处理","ResourceRateAutoService_5",
                            "macc-cad-algox", new Object[0]), 1, total, Boolean.FALSE,progressId);
            QFilter filter = getOrgFilterByCstType(costType, PriceRuleConstants.SELFRES_RATE_ID,appId);
            QFilter planResourceFilter = getPlanResourceFilter(costType, PriceRuleConstants.SELFRES_PLANRESOURCERATE_ID,appId);
            if (planResourceFilter == null) {
                // With no qualifying org, the plan query is restricted to id 0 rather than being
                // left unfiltered.
                planResourceFilter = new QFilter("id", "=", 0L);
            }
            logger.info("ResourceRateAutoService filter ==>{}", filter);
            resultMap.put("status", Boolean.TRUE);
            // A null filter means no org or period range qualified, so the method returns success
            // with count 0 and skips the plan data as well.
            if (filter == null) {
                resultMap.put("count", 0);
                return resultMap;
            }
            // The literal calcruleid tags every row with the rule it came from. The plan field
            // list below selects the same logical columns under the same aliases, with constant
            // placeholders for costdriver, name and match, so that the two sets can be unioned
            // later.
            String selectFiled = "org,costaccount,period,manuorg,currency,benefcostcenter as costcenter,element,subelement,subelement.type subelementtype,allocexpenseitem,actualrate,costdriver,costdriver.name as name,costdriver.matchpattern match,1561474736930791424L calcruleid" ;
            String planResourceFiled = "org,costaccount,period,manuorg,currency,costcenter,subelement,subelement.type subelementtype,expenseitem allocexpenseitem,planrate actualrate,resource,resource.name resourcename,0 costdriver,'' name,'' match,1938502639356500992L calcruleid" ;

            DataSet planResourceDataSet = QueryServiceHelper.queryDataSet("ResourceRateAutoService_autoImportRateResource_plan",
                    "cad_resourcplanrate", planResourceFiled, new QFilter[]{planResourceFilter}, null);
            // Plan rows carry only subelement, so the element column is looked up here to match
            // the actual-rate layout.
            planResourceDataSet = matchElement(planResourceDataSet);
            //取数
            DataSet dataSet = QueryServiceHelper.queryDataSet("ResourceRateAutoService_autoImportRateResource",
                    "cad_mfgfeeallocco", selectFiled, new QFilter[]{filter}, null);
            // Runs on a copy because dataSet is read again for the grouping below; only rows with
            // an expense item take part in the check.
            DataSet notCombineDataSet = dataSet.copy()
                    .filter("allocexpenseitem>0")
                    .select(new String[]{"costcenter", "allocexpenseitem", "subelement"});
            // Remembers the first subelement seen per "costcenter@expenseitem" key. Example:
            // center 10 and item 5 first arrive with subelement 7; a later row with subelement 8
            // aborts with an error, because the rates are summed per subelement next.
            Map<String, Long> costSubElementMap = new HashMap<>(256);
            while (notCombineDataSet.hasNext()) {
                Row row = notCombineDataSet.next();
                Long costCenter = row.getLong("costcenter");
                Long allocExpenseItem = row.getLong("allocexpenseitem");
                Long subElement = row.getLong("subelement");
                String costDataKey = String.format("%s@%s", costCenter, allocExpenseItem);
                if (costSubElementMap.containsKey(costDataKey)) {
                    Long subElementId = costSubElementMap.get(costDataKey);
                    if (subElement != null && !subElement.equals(subElementId)) {
                        resultMap.put("status", Boolean.FALSE);
                        resultMap.put("error", ResManager.loadKDString("失败。当使用取数规则为：实际费率平均价，同一费用项目对应的成本子要素应该相同。",
                                "ResourceRateAutoService_1",
                                "macc-cad-algox", new Object[0]));
                        return resultMap;
                    }
                }else{
                    costSubElementMap.put(costDataKey, subElement);
                }
            }
            // Clears the check map so the same keys cannot be mixed into the next check.
            costSubElementMap.clear();
            // allocexpenseitem and allocexpenseitem-level detail fall out of the grouping, so
            // rates are summed across expense items. Example: 1.5 and 2.0 under identical keys
            // become 3.5.
            dataSet = dataSet.groupBy(new String[]{"org", "costaccount", "period", "manuorg", "currency", "costcenter", "element", "subelement", "subelementtype", "costdriver", "name", "match","calcruleid"})
                    .sum("actualrate")
                    .finish();
            DataSet copyDatSet = dataSet.copy();
            // Same first-seen check one level up: each "costcenter@subelement" key must keep a
            // single cost driver. If it did not, one subelement would be expanded through two
            // different driver resource lists.
            Map<String, Long> costDriverMap = new HashMap<>(256);
            while (copyDatSet.hasNext()) {
                Row row = copyDatSet.next();
                Long costCenter = row.getLong("costcenter");
                Long subElement = row.getLong("subelement");
                Long costDriver = row.getLong("costdriver");
                String costDriverKey = String.format("%s@%s", costCenter, subElement);
                if (costDriverMap.containsKey(costDriverKey)) {
                    Long costDriverId = costDriverMap.get(costDriverKey);
                    if (costDriver != null && !costDriver.equals(costDriverId)) {
                        resultMap.put("status", Boolean.FALSE);
                        resultMap.put("error", ResManager.loadKDString("失败。当使用取数规则为：实际费率平均价，同一成本子要素对应的分配标准应该相同。",
                                "ResourceRateAutoService_2",
                                "macc-cad-algox", new Object[0]));
                        return resultMap;
                    }
                }else{
                    costDriverMap.put(costDriverKey, costDriver);
                }
            }
            costDriverMap.clear();
            // Rows whose match value is neither 'resource' nor 'resourcetype' are dropped here.
            // Each branch appends resource and resourcename columns.
            DataSet resourceDs = dataSet.copy().filter("match ='resource'");
            resourceDs = unionResourceDs(resourceDs);
            DataSet resourceTypeDs = dataSet.filter("match ='resourcetype'");
            resourceTypeDs = unionResourceTypeDs(resourceTypeDs);
            DataSet result = resourceDs.union(resourceTypeDs);
            // The grouping has no aggregate; it removes duplicate plan rows and reorders the
            // columns to the exact sequence of the actual-rate result, which the positional union
            // requires.
            planResourceDataSet = planResourceDataSet.groupBy(new String[]{"org", "costaccount", "period", "manuorg", "currency",
                    "costcenter", "element", "subelement", "subelementtype", "costdriver", "name",
                    "match","calcruleid","actualrate","resource","resourcename"}).finish();
            result = result.union(planResourceDataSet);
            // Drops rows without a resource and attaches work centers; a cost center mapped to
            // several work centers yields one row per work center.
            result = getWorkCenter(result);
            if (result.isEmpty()) {
                resultMap.put("count", 0);
                return resultMap;
            }
            // Rows without a positive mapped work center cannot be priced and are dropped.
            result = result.filter("workcenter is not null and workcenter>0");

            // The four listed type codes go to the resource-rate job and '003' goes to the
            // separate job; rows with any other type reach neither job.
            DataSet resDataSet = result.copy().filter("subelementtype in ('001','002','004','005')");
            DataSet mfgDataSet = result.filter("subelementtype = '003'");

            // Counts distinct subelements per dimension set, with period and subelement excluded.
            // A count above 1 means one resource would receive rates from several subelements
            // under the same dimensions. This only produces the tip; processing continues.
            DataSet countDataSet = resDataSet.copy().groupBy(new String[]{"org", "costaccount", "manuorg", "currency",
                    "costcenter", "workcenter", "element", "resource", "resourcename", "costdriver", "name", "match"})
                    .countDistinct(new String[]{"subelement"},"count")
                    .finish();
            countDataSet = countDataSet.filter("count>1");
            countDataSet = countDataSet.groupBy(new String[]{"resource","resourcename"}).finish();
            String msg = "";
            // Joins the distinct resource names with the Chinese enumeration comma, skipping blank
            // names, so an empty msg means no tip.
            while (countDataSet.hasNext()){
                Row row = countDataSet.next();
                String resourcename =row.getString("resourcename");
                if (CadEmptyUtils.isEmpty(resourcename)) {
                    continue;
                }
                if(CadEmptyUtils.isEmpty(msg)){
                    msg = resourcename;
                } else {
                    msg += "、"+resourcename;
                }
            }

            if(!CadEmptyUtils.isEmpty(msg)) {
                String tip = String.format(ResManager.loadKDString("资源【%s】存在相同维度的数据。", "ResourceRateAutoService_0",
                        "macc-cad-algox", new Object[0]), msg);
                resultMap.put("tip", tip);
            }
            ProgressHelper.refreshProgress(ResManager.loadKDString("正在取价","ResourceRateAutoService_7",
                    "macc-cad-algox", new Object[0]), 2, total, Boolean.FALSE,progressId);
            // Period is not among the grouping keys, so all periods of one dimension set reach the
            // same reduceGroup call. The session must be committed before readDataSet can read the
            // output by its id.
            JobSession session = AlgoX.createSession("ResourceRateAutoService_autoImportRateResource");
            Input input = new DataSetInput(resDataSet);
            DataSetX dataSetX = session.fromInput(input);
            ResourceRateImportFunction func = new ResourceRateImportFunction(resDataSet.getRowMeta(), costType, new ArrayList<>());
            DataSetX mainDs = dataSetX
                    .groupBy(new String[]{"org", "costaccount", "manuorg", "currency", "costcenter", "workcenter", "element", "subelement", "subelementtype", "resource"})
                    .reduceGroup(func);
            DataSetOutput resultSet = new DataSetOutput(ResourceRateImportFunction.targetRowMeta);
            String resultId = resultSet.getId();
            mainDs.output(resultSet);
            session.commit(60, TimeUnit.MINUTES);
            // count consumes the output set; only rows from this job are counted.
            int row = session.readDataSet(resultId).count("row", false);
            resultMap.put("count", row);

            //自制资源费用子要素为制造费用的额外处理
            session = AlgoX.createSession("ResourceRateAutoService_autoImportRateResource_mfg");
            Input mfgInput = new DataSetInput(mfgDataSet);
            DataSetX mfgDataSetX = session.fromInput(mfgInput);
            ResourceRateImportMfgFunction mfgFunc = new ResourceRateImportMfgFunction(mfgDataSet.getRowMeta(), costType);
            mfgDataSetX = mfgDataSetX
                    .groupBy(new String[]{"org", "costaccount", "manuorg", "currency", "costcenter", "workcenter", "element", "subelement", "subelementtype", "resource"})
                    .reduceGroup(mfgFunc);
            mfgDataSetX.output(new IgnoreOutput());
            session.commit(60, TimeUnit.MINUTES);

            ProgressHelper.refreshProgress(ResManager.loadKDString("取价完成","ResourceRateAutoService_9",
                    "macc-cad-algox", new Object[0]), 3, total, Boolean.FALSE,progressId);
        }catch (Exception e){
            // Any exception, including a non-numeric calc rule field, becomes status false with
            // the exception message embedded in the error text.
            resultMap.put("status", Boolean.FALSE);
            resultMap.put("error", String.format(ResManager.loadKDString("自动取价过程发生异常，请联系开发人员。%s",
                    "ResourceRateAutoService_3",
                    "macc-cad-algox",new Object[0]),e.getMessage()));
            logger.error("取价异常。错误信息：", e);
        }finally {
            ProgressHelper.refreshProgress(ResManager.loadKDString("", "ResourceRateAutoService_10",
                    "macc-cad-algox",new Object[0]), -1, 0, Boolean.FALSE,progressId);
        }
        // Reached only after normal completion or a caught exception; the early returns above skip
        // this log line.
        logger.info("自制资源费率价目表从成本中心内分配单引入数据成功");
        return resultMap;
    }

    /**
     * Left join keeps every plan row, and rows whose subelement has no element detail get a null
     * element. The fallback adds an empty element column so the column layout stays the same
     * either way.
     */
    private static DataSet matchElement(DataSet dataSet) {
        DataSet elementDataSet = QueryServiceHelper.queryDataSet("ResourceRateAutoService_matchElement",
                                                                 "cad_elementdetail", "subelement, element, element.number elementnumber",
                                                                 null, null);
        if (elementDataSet != null) {
            // 左连接保留全部计划费率数据，按子要素带出要素
            return dataSet.leftJoin(elementDataSet).on("subelement", "subelement")
                    .select(dataSet.getRowMeta().getFieldNames(), new String[] { "element" })
                    .finish();
        }
        return dataSet.addNullField("element");
    }

    /**
     * Collects the cost center ids (duplicates are harmless inside "in") and keeps only the
     * mappings that are effective now and whose source type is the work centre entity.
     */
    private static DataSet getWorkCenter(DataSet result) {
        result = result.filter("resource is not null");
        Iterator<Row> iterator = result.copy().iterator();
        List<Long> costCenterIds = new ArrayList<>(20);
        while (iterator.hasNext()) {
            Row next = iterator.next();
            costCenterIds.add(next.getLong("costcenter"));
        }
        Date now = new Date();
        QFilter ccFilter = new QFilter("costcenter","in",costCenterIds);
        ccFilter.and("effectdate","<=",now);
        ccFilter.and("expdate",">",now);
        ccFilter.and("entryentity.sourcetype","=","mpdm_workcentre");

        DataSet wsDs = QueryServiceHelper.queryDataSet("ResourceRateAutoService_getWorkCenter",
                "bos_costcentersourcemap","costcenter,entryentity.sourcedata as workcenter",
                new QFilter[]{ccFilter},null);
        if(!wsDs.isEmpty()) {
            // Left join keeps rows without a mapping, with a null workcenter, and the caller's
            // workcenter filter then removes them.
            result = result.leftJoin(wsDs).on("costcenter", "costcenter")
                    .select(result.getRowMeta().getFieldNames(), new String[]{"workcenter"})
                    .finish();
        } else {
            // With no mapping at all, a constant column is added instead so the later filter and
            // grouping still find a workcenter field.
            result = result.addField("'0'","workcenter");
        }
        return result;
    }

    /**
     * Expands each cost driver whose match value is 'resourcetype' into all enabled resources of
     * that driver's resource types. The resources must be visible to the orgs returned for the
     * driver's create org; drivers with no such orgs are skipped. The result is one row per driver
     * and resource, left-joined back so drivers without resources keep a null resource.
     */
    private static DataSet unionResourceTypeDs(DataSet resourceTypeDs) {
        //获取资源
        Iterator<Row> iterator = resourceTypeDs.copy().iterator();
        Set<Long> ids = new HashSet<>();
        while (iterator.hasNext()){
            Row next = iterator.next();
            ids.add(next.getLong("costdriver"));
        }
        List<Object[]> dataList = new ArrayList<>(10);
        RowMeta rowMeta = getRowMeta();

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costdriver","id,resourcetype,createorg",new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", dynamicObject.getLong("createorg"), false);//受控组织所包含的下级
            if (productOrgs.isEmpty()){
                continue;
            }
            String resourceType = dynamicObject.getString("resourcetype");
            QFilter filter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), "mpdm_resources");
            filter.and("enable", "=", true);
            // Filtering on an entry field can return one row per matching entry, so a resource can
            // appear more than once; the grouping below removes those duplicates.
            filter.and("resourcesentryentity.itemclasstype","in",getItemClassType(resourceType));

            DynamicObjectCollection obj = QueryServiceHelper.query("mpdm_resources", "id,name", new QFilter[]{filter});
            for (DynamicObject object : obj) {
                Object[] rowData = new Object[3];
                rowData[0] = dynamicObject.getLong("id");
                rowData[1] = object.getLong("id");
                rowData[2] = object.getString("name");
                dataList.add(rowData);
            }
        }

        if (!dataList.isEmpty()) {
            // The rows follow the getRowMeta order: driver id, resource id, resource name.
            DataSet ds = Algo.create("ResourceRateAutoService_unionResourceDs")
                    .createDataSet(dataList.iterator(), rowMeta);
            ds = ds.groupBy(new String[] { "costdriver", "resource", "resourcename" }).finish();
            return resourceTypeDs.leftJoin(ds).on("costdriver", "costdriver")
                    .select(resourceTypeDs.getRowMeta().getFieldNames(),
                            new String[] { "resource", "resourcename" })
                    .finish();
        }
        return resourceTypeDs.addNullField("resource").addNullField("resourcename");
    }

    /**
     * 根据资源类型的值，获取对应的资源类别
     *
     * @param resourceType 资源类型
     * @return 资源类别
     */
    private static List<String> getItemClassType(String resourceType) {
        // Drops the first and last character of the stored value, splits the rest on commas, and
        // maps each code A–E to a resource entity name; other codes are ignored. Example: ",A,C,"
        // becomes "A,C", which gives mpdm_equipment and mpdm_toolequip. A value shorter than two
        // characters makes substring throw.
        List<String> result = new ArrayList<>(10);
        resourceType = resourceType.substring(1,resourceType.length() - 1);
        String[] split = resourceType.split(",");
        List<String> list = new ArrayList<>(10) ;
        for (String item : split){
            list.add(item);
        }
        for (String sourKey : list) {
            if ("A".equals(sourKey)) {
                result.add("mpdm_equipment");
            }
            if ("B".equals(sourKey)) {
                result.add("mpdm_toolsresource");
            }
            if ("C".equals(sourKey)) {
                result.add("mpdm_toolequip");
            }
            if ("D".equals(sourKey)) {
                result.add("mpdm_mould");
            }
            if ("E".equals(sourKey)) {
                result.add("mpdm_manuperson");
            }
        }
        return result;
    }

    /**
     * Expands each cost driver whose match value is 'resource' through the resources listed
     * directly on the driver. Each entry's fbasedataid supplies the resource id and name. Drivers
     * without resources keep a null resource, and getWorkCenter later drops those rows.
     */
    private static DataSet unionResourceDs(DataSet resourceDs) {
        //获取资源
        Iterator<Row> iterator = resourceDs.copy().iterator();
        Set<Long> ids = new HashSet<>();
        while (iterator.hasNext()){
            Row next = iterator.next();
            ids.add(next.getLong("costdriver"));
        }
        List<Object[]> dataList = new ArrayList<>(10);
        RowMeta rowMeta = getRowMeta();

        // Full objects are loaded here because the multi-valued resource field must be read as a
        // collection.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_costdriver", "id,resource", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection resource = dynamicObject.getDynamicObjectCollection("resource");
            for (DynamicObject res : resource) {
                Object[] rowData = new Object[3];
                rowData[0] = dynamicObject.getLong("id");
                rowData[1] = res.getDynamicObject("fbasedataid").getLong("id");
                rowData[2] = res.getDynamicObject("fbasedataid").getString("name");
                dataList.add(rowData);
            }
        }

        if (!dataList.isEmpty()) {
            DataSet ds = Algo.create("ResourceRateAutoService_unionResourceDs")
                    .createDataSet(dataList.iterator(), rowMeta);
            return resourceDs.leftJoin(ds).on("costdriver", "costdriver")
                    .select(resourceDs.getRowMeta().getFieldNames(),
                            new String[] { "resource", "resourcename" })
                    .finish();
        }
        return resourceDs.addNullField("resource").addNullField("resourcename");
    }
    /**
     * Builds one "org and cost account, plus manuorg when applicable, plus calc-rule periods"
     * clause per cost type org record and ORs the clauses together. Unlike the actual-rate filter,
     * it adds no allocation status, app or linked-resource conditions and does not branch on
     * appId. It returns null when no record yields a period range.
     */
    private static QFilter getPlanResourceFilter(long costType, long ruleId, String appId) {
        QFilter filter = null;
        DynamicObjectCollection costTypeOrg = getCostTypeOrg(costType);
        if (costTypeOrg == null || CadEmptyUtils.isEmpty(costTypeOrg)) {
            return filter;
        }
        for (DynamicObject dyo : costTypeOrg) {
            long calOrg = dyo.getLong("calorg");
            QFilter f = new QFilter("org", "=", calOrg);
            long costAccountId = dyo.getLong("costaccount");
            f.and("costaccount", "=",costAccountId);
            // manuorg is only narrowed when the accounting org runs multiple factories and the
            // storage org has the production function; otherwise every manufacturing org under the
            // accounting org passes.
            if (OrgHelper.isOrgEnableMultiFactory(calOrg)) {
                long storagOrg = dyo.getLong("storageorgunit");
                boolean produce = OrgUnitServiceHelper.checkOrgFunction(storagOrg, "04");// 存货核算组织是否启用生产职能
                if (produce) {
                    f.and("manuorg", "=", storagOrg);
                }
            }
            QFilter timeFilter = getFilterByCalcRule(costAccountId,ruleId);
            // A record whose calc rule resolves to no period range contributes nothing; it is not
            // left unrestricted in time.
            if (timeFilter == null) {
                continue;
            }
            f.and(timeFilter);
            if (filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }
        }
        if (filter == null) {
            return filter;
        }

        return filter;
    }

    private static QFilter getOrgFilterByCstType(long costType, long ruleId, String appId) {
        QFilter filter = null;
        // In the "sca" path a record without a period range is skipped. In the other path the time
        // restriction is optional, and the filter then covers every period.
        if ("sca".equals(appId)) {
            DynamicObjectCollection costTypeOrg = getCostTypeOrg(costType);
            if (costTypeOrg == null || CadEmptyUtils.isEmpty(costTypeOrg)) {
                return filter;
            }
            for (DynamicObject dyo : costTypeOrg) {
                long calOrg = dyo.getLong("calorg");
                QFilter f = new QFilter("org", "=", calOrg);
                long costAccountId = dyo.getLong("costaccount");
                f.and("costaccount", "=", costAccountId);
                // 核算组织启用多工厂时，存货核算组织启用生产职能则按其过滤制造组织
                if (OrgHelper.isOrgEnableMultiFactory(calOrg)) {
                    long storagOrg = dyo.getLong("storageorgunit");
                    boolean produce = OrgUnitServiceHelper.checkOrgFunction(storagOrg, "04");// 存货核算组织是否启用生产职能
                    if (produce) {
                        f.and("manuorg", "=", storagOrg);
                    }
                }
                QFilter timeFilter = getFilterByCalcRule(costAccountId,ruleId);
                if (timeFilter == null) {
                    continue;
                }
                f.and(timeFilter);
                if (filter == null) {
                    filter = f;
                } else {
                    filter.or(f);
                }
            }
            if (filter == null) {
                return filter;
            }
            // The allocation status, app and linked-resource conditions are appended after the
            // per-org alternatives have been joined.
            filter.and("allocstatus", "=", "2");
            filter.and("appnum", "=", appId);
            filter.and("costdriver.islinkresource", "=", true);//是否挂接了资源费率;
        } else {
            // Non-"sca" path: the cost type's create org and its "aca" cost account form a single
            // clause.
            DynamicObject createOrg = CostTypeHelper.getCostType(costType, "createorg.id");
            if (createOrg == null) {
                return filter;
            }
            filter = new QFilter("org", "=", createOrg.getLong("createorg.id"));
            Long costAccountId = CostAccountHelper.getCostAccountByOrg(createOrg.getLong("createorg.id"), "aca");
            filter.and("costaccount", "=", costAccountId);
            QFilter timeFilter = getFilterByCalcRule(costAccountId, ruleId);
            if (timeFilter != null) {
                filter.and(timeFilter);
            }
            filter.and("allocstatus", "=", "2");
            filter.and("appnum", "=", appId);
            filter.and("costdriver.islinkresource", "=", true);//是否挂接了资源费率;
        }

        return filter;
    }

    private static QFilter getFilterByCalcRule(long costAccountId, long ruleId) {
        // Returns a "period in" filter, or null when the rule is missing, costAccountId is 0, any
        // of the four rule fields is blank, or a period cannot be resolved. Non-numeric rule
        // fields make parseInt throw.
        QFilter filter = new QFilter("id", "=", ruleId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_calcrule", "startyears,startpricetime,endyears,endpricetime", new QFilter[]{filter});
        if (dynamicObject == null || costAccountId == 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // The year codes are relative to the system calendar year, not to the accounting period.
        int year = calendar.get(Calendar.YEAR);//当前年
        if (CadEmptyUtils.isEmpty(dynamicObject.getString("startyears")) || CadEmptyUtils.isEmpty(
                dynamicObject.getString("endyears")) || CadEmptyUtils.isEmpty(
                dynamicObject.getString("startpricetime")) || CadEmptyUtils.isEmpty(
                dynamicObject.getString("endpricetime"))) {
            return null;
        }
        int startYears = Integer.parseInt(dynamicObject.getString("startyears"));
        int endYears = Integer.parseInt(dynamicObject.getString("endyears"));
        int startMonth = Integer.parseInt(dynamicObject.getString("startpricetime"));
        int endMonth = Integer.parseInt(dynamicObject.getString("endpricetime"));
        DynamicObject accountPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (accountPeriod == null) {
            return null;
        }
        DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingle(accountPeriod.getLong("id"), "bd_period");
        if (currentPeriod == null) {
            return null;
        }
        Object periodTypeId = currentPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter qFilter = new QFilter("periodtype.id", "=", periodTypeId);
        // Year codes: 1 means this year, 2 last year, 3 two years back, 21 next year and 22 two
        // years ahead. Any other value is used as a literal year.
        if (startYears == 1){
            startYears = year;
        } else if (startYears == 2){
            startYears = year -1;
        } else if (startYears == 3){
            startYears = year -2;
        } else if (startYears == 21){
            startYears = year +1;
        } else if (startYears == 22){
            startYears = year +2;
        }
        if (endYears == 1){
            endYears = year;
        } else if (endYears == 2){
            endYears = year -1;
        } else if (endYears == 3){
            endYears = year -2;
        } else if (endYears == 21){
            endYears = year +1;
        } else if (endYears == 22){
            endYears = year +2;
        }
        DynamicObject startPeriod;
        // Month code 13 takes the period before the cost account's current period and 14 takes the
        // current period itself. Any other value is a period number in the resolved year, looked
        // up within the current period's period type. Example: start year 2 with month 1 gives
        // period 1 of last year.
        if (startMonth == 13) {
            startPeriod = PeriodHelper.getPreviousPeriod(currentPeriod.getLong("id"));
        } else if (startMonth == 14) {
            startPeriod = currentPeriod;
        } else {
            QFilter startQFilter = new QFilter("periodyear", "=", startYears);
            startQFilter.and("periodnumber", "=", startMonth);
            startPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "id,periodtype,begindate,enddate", new QFilter[]{qFilter,startQFilter});
        }
        DynamicObject endPeriod;
        if (endMonth == 13){
            endPeriod = PeriodHelper.getPreviousPeriod(currentPeriod.getLong("id"));
        }
        else if (endMonth == 14){
            endPeriod = currentPeriod;
        }
        else {
            QFilter endQFilter = new QFilter("periodyear", "=", endYears);
            endQFilter.and("periodnumber", "=", endMonth);
            endPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "id,periodtype,begindate,enddate", new QFilter[]{qFilter,endQFilter});
        }

        if (startPeriod == null || endPeriod == null) {
            return null;
        }
        // Every period between the two endpoints goes into the filter.
        List<Object> startToEndPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
        QFilter timeFilter = new QFilter("period", "in", startToEndPeriodIds);
        return timeFilter;
    }

    /**
     * Returns the accounting orgs, cost accounts and storage orgs that are linked, in business
     * status '1' and effective now, to the cost types listed on this cost type's entries whose
     * attribute is '0'. Returns null when no entry matches.
     */
    private static DynamicObjectCollection getCostTypeOrg(long costType) {
        QFilter costFilter = new QFilter("id", "=", costType);
        costFilter.and("costtypeentry.costtypeattr", "=", "0");
        List<Long> costTypeList = new ArrayList<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype as costtypeId", new QFilter[]{costFilter});
        if (dynamicObjects.isEmpty()) {
            return null;
        }
        dynamicObjects.forEach(r -> costTypeList.add(r.getLong("costtypeId")));

        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[]{
                new QFilter("costtype", "in", costTypeList),
                new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date),
                new QFilter("invaliddate", ">", date)};

        return QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount,storageorgunit", filters);
    }


    /**
     * The column order here must match the Object[3] rows built in both expansion methods.
     */
    private static RowMeta getRowMeta() {
        Field[] fields = new Field[] {new Field("costdriver", DataType.LongType),
                new Field("resource", DataType.LongType),
                new Field("resourcename", DataType.StringType)};
        return new RowMeta(fields);
    }

}
