package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.constants.CostDriverIdConstant;

/**
 * 制造费用分配算法帮助类
 *
 */
public class MfgfeeAllocHelper {
    private static final Log logger  = LogFactory.getLog(MfgfeeAllocHelper.class);
    /**
     * Returns resource-driver values per cost driver, org, manufacturing org, cost center and
     * bill. Plan data comes from cad_planresource for the given cost account, period and plan
     * scheme. Actual data comes from sca_resourceuse within the org and book-date range.
     */
    private DataSet getResourceUse(String appId,QFilter orgfilter,QFilter bookDatefilter,QFilter basefilter,List<Long> costDriverId,Long costaccountId,Long periodId,boolean planData,Long planschemeId){
        List<QFilter> filters=new ArrayList<>();
        // 报工数据
        String algoKey="MfgfeeAllocHelper.getResourceUse";
        filters.add(new QFilter("appnum","=",appId));
        filters.add(new QFilter("islinkresource", "=", true));
        filters.add(new QFilter("iscomplexcd", "=", false));
        // An empty or null id list applies no id filter. All resource-linked, non-complex drivers
        // of the app are then used.
        if (!CadEmptyUtils.isEmpty(costDriverId)) {
            filters.add(new QFilter("id", "in", costDriverId));
        }

        DataSet resourceDriver =QueryServiceHelper.queryDataSet(algoKey,
                "cad_costdriver",
                "id,matchpattern,resource.fbasedataid resource,resourcetype,matchreport",
                filters.toArray(new QFilter[0]),null);
        // Drivers match either a specific resource or resource types. The two kinds are resolved
        // separately and merged after joining usage.
        DataSet resource=resourceDriver.filter("matchpattern = 'resource'").select("id,resource,matchreport");
        DataSet resourcetype=resourceDriver.filter("matchpattern = 'resourcetype'").select("id,resource,resourcetype,matchreport");
        /**
         * 把一行多个多个资源类型拆成多行
         */
        List<Object[]> datasetlist = new ArrayList<>(10);
        RowMeta rowMeta = resourcetype.getRowMeta();
        Field[] fields = rowMeta.getFields();
        // Splits the comma-separated type list into one row per code, copying every other column.
        // Blank pieces are skipped, so "A,,C" yields two rows.
        for (Row row : resourcetype) {
            String resourcetype1 = row.getString("resourcetype");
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
        // The case above has no else branch, so any code other than A to E becomes null. The inner
        // join then keeps only type rows with at least one resources record of that item class.
        resourcetype = resourcetype.join(resoureAndType, JoinType.INNER)
                .on("resourcetype", "resourcetype")
                .select(resourcetype.getRowMeta()
                                .getFieldNames(),
                        new String[]{"resourceid"}).finish();
        // One resource can carry several entry rows of the same class. Grouping leaves one row per
        // driver, resource and matchreport so usage is not counted twice later.
        resourcetype=resourcetype.groupBy(new String[]{"id","resourceid","matchreport"}).finish().select("id,resourceid resource,matchreport");
        filters.clear();
        //规则匹配资源的计划数据和实际数据都走这个逻辑
        DataSet resourceData;
        if (planData){
            filters.add(new QFilter("costaccount", "=", costaccountId));
            filters.add(new QFilter("period", "=", periodId));
            filters.add(new QFilter("planscheme", "=", planschemeId));
            // Unit code 10 multiplies qty by 60, code 8 divides it by 60, and any other code
            // passes qty through. For example, qty 3 with code 10 gives 180.
            resourceData = QueryServiceHelper.queryDataSet(algoKey, "cad_planresource",
                    "org,id as resourceid,billno,manuorg,costcenter,resource,case when resourceunit=10 then qty*60 when resourceunit=8 then qty/60 else qty end value",
                    filters.toArray(new QFilter[0]), null);
            resourceData = resourceData.select("org,resourceid,billno,manuorg,costcenter,resource,value");
            // The inner join drops drivers whose resource has no usage rows in scope.
            resource=resource.join(resourceData,JoinType.INNER)
                    .on("resource","resource")
                    .select(resource.getRowMeta().getFieldNames(),new String[]{"resourceid","billno","org","manuorg","costcenter","value"}).finish();
            resourcetype=resourcetype.join(resourceData,JoinType.INNER)
                    .on("resource","resource")
                    .select(resourcetype.getRowMeta().getFieldNames(),new String[]{"resourceid","billno","org","manuorg","costcenter","value"}).finish();
            // The union needs both sides to have the same column list. The select at the end of
            // the grouping step gives the type side the same id, resource and matchreport columns
            // as the resource side.
            resource=resource.union(resourcetype).select("id as costdriver,org,resourceid,billno,manuorg,costcenter,value");
            //先分组在填充其他数据，不然分组所有的字段会失败，无意义的数据参与了分组最终结果有问题
            resource = resource.groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter", "resourceid", "billno"}).sum("value").finish();
            // Unit is reset to 0 after grouping because it is not a grouping key. Both plan and
            // actual data therefore leave with the same columns.
            resource = resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,value,'cad_planresource' as billtypenum,0 as unit");

        }else {
            filters.add(orgfilter);
            filters.add(bookDatefilter);
            resourceData = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
                    "org,id as resourceid,billno,manuorg,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,entryentity.workhour as workhour,entryentity.facthour as facthour,entryentity.factuse as factuse,entryentity.costobject as costobject",
                    filters.toArray(new QFilter[0]), null);
            resourceData= resourceData.select("org,resourceid,billno,manuorg,costcenter,resource,resourcetype,workhour,facthour,factuse,costobject");
            // The inner join drops drivers whose resource has no usage rows in scope.
            resource=resource.join(resourceData,JoinType.INNER)
                    .on("resource","resource")
                    .select(resource.getRowMeta().getFieldNames(),new String[]{"resourceid","billno","workhour","org","manuorg","costcenter","facthour","factuse"}).finish();
            resourcetype=resourcetype.join(resourceData,JoinType.INNER)
                    .on("resource","resource")
                    .select(resourcetype.getRowMeta().getFieldNames(),new String[]{"resourceid","billno","workhour","org","manuorg","costcenter","facthour","factuse"}).finish();
            resource=resource.union(resourcetype).select("id,resourceid,billno,resource,matchreport,org,manuorg,costcenter,workhour as unit,case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,factuse");
            // A driver matching 'total' takes the converted fact hours. Any other matchreport
            // value takes factuse instead.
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
        String algokey = "MfgfeeAllocHelper.getHasInputCostenter";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter datefilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appnum);
        // Resource use entries with zero fact hours do not qualify a cost center.
        basefilter.and("entryentity.facthour", "!=", 0L);
        DataSet resourceCollect = QueryServiceHelper.queryDataSet(algokey, "sca_resourceuse",
                "org,manuorg,costcenter",
                new QFilter[]{orgFilter, datefilter, basefilter}, null);
        // Grouping on the three keys reduces the result to one row per org, manufacturing org and
        // cost center.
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
        String algoKey = "MfgfeeAllocHelper.getHasWipCompleteCenter";
        QFilter filter = new QFilter("org", "=", orgId);
        QFilter dateFilter = getBookDateFilter(periodId);
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", appNum);
        DataSet factDs = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty",
                new QFilter[]{filter, dateFilter}, null);
        factDs = factDs.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("completeqty").finish();
        // Summing before the filter drops a cost center whose quantities cancel out; for example,
        // rows of 5 and -5 sum to 0 and the center is excluded.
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
        // Left join: a group with no member centers still yields a row, with a null costcenter.
        noInputCostenterGroup = noInputCostenterGroup.leftJoin(costCenterGroup)
                .on("costcentergroup", "id")
                .select(new String[]{"costcenter"})
                .finish();
        // The result holds centers configured directly as senders plus the members of groups
        // configured as receivers.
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
        if (calOrgId == null) {
            return false;
        }
        Boolean multiFactoryAccount = (Boolean) SystemParamServiceHelper.getAppParameter(
                "/KIUHEXROK3D", "10", calOrgId, 0L, "multifactoryaccount");

        // Both an unset parameter and a null org count as single-factory accounting.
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
        // An empty or null set returns "(-1)" so the IN clause stays valid. Otherwise ids join in
        // set iteration order; {5, 7} gives "(5,7)".
        if (CadEmptyUtils.isEmpty(ids)){
            return "(-1)";
        }
        StringBuilder sql=new StringBuilder();
        sql.append('(');
        for (Long id : ids){
            sql.append(id).append(',');
        }
        sql.deleteCharAt(sql.length()-1);
        sql.append(')');
        return sql.toString();
    }

    /**
     * This filters on bizdate, whereas getBookDateFilter filters on bookdate. Both bounds are
     * inclusive.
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
        Date date = getEndDateByPeriod(periodId);
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    private static Date getEndDateByPeriod(Long periodId) {
        QFilter qFilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
        // An unknown period id falls back to the current time instead of failing.
        if (period == null) {
            return new Date();
        }
        return period.getDate("enddate");
    }

    /**
     * Begin and end dates are both inclusive. The period must exist, because its dates are read
     * without a null check.
     */
    public QFilter getBookDateFilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
        datefilter.and("bookdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    public static Long getId(){
        return ID.genLongId();
    }

    public DataSet getStdValueNotDiyByIds(List<Long> costDriverId, Long orgId, Long periodId, String appId, Long costaccountId,boolean planData,Long planschemeId){
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);
        //生产数据按规则取数
        DataSet resource = getResourceUse(appId, orgFilter, bookDateFilter, baseFilter, costDriverId, costaccountId, periodId,planData,planschemeId);
        // The beneficiary cost center is always the consuming cost center itself.
        resource = resource.select("costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,value,billtypenum");
        return resource;
    }

    /**
     * Computes each complex driver of the app from its formula, one driver at a time. The
     * per-driver results are united into a single set.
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
                formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
            } catch (KDBizException e) {
                // On failure, formula still holds the unresolved input, so the log shows what was
                // passed in before the exception is rethrown.
                logger.error("getCompleteFormula error, formula is:{}", formula);
                throw e;
            }

            Map<String, Object> paramMap = new HashMap<>();
            // This is a substring test on the completed formula text. Any occurrence of the
            // constant's digits passes the driver's cost type to the calculator.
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
                        costDriverIdSet.add(Long.parseLong(suffix));
                    }
                }
                // 获取成本对象动因，如果成本对象动因也完全为资源动因，特别处理
                QFilter driverFilter = new QFilter("id", "in", costDriverIdSet);
                QFilter qFilter = new QFilter("allocclass", "=", "COSTOBJECT");
                boolean isExistCostObject = QueryServiceHelper.exists("cad_costdriver",
                        new QFilter[]{driverFilter, qFilter});
                // Drivers are evaluated per cost object only when none of the referenced drivers
                // is a cost-object driver and all are resource-linked. A mix that includes a
                // non-linked driver leaves opResultDs null, so this complex driver adds nothing.
                if (!isExistCostObject) {
                    DynamicObjectCollection drivers = QueryServiceHelper.query("cad_costdriver",
                            "id, islinkresource",
                            driverFilter.toArray());
                    // An empty driver list leaves this true.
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
                        DataSet costObjectResourceUse = mfgfeeAllocHelper.getCOResourceUse(appId, orgFilter, bookDateFilter,
                                billFilter, costDriverIdSet, costAccountId, periodId, planData,planschemeId);

                        //成本对象资源数据按照成本对象，物料去重
                        costObjectResourceUse =
                                costObjectResourceUse.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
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
                                // With multiple factories enabled the result keeps manuorg.
                                // Otherwise manuorg is forced to 0 and rows are summed per org and
                                // cost center only.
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
                // Logs the time spent on this complex driver in milliseconds.
                logger.info(String.format("getComplexValueNotDiy复合成本动因:%s 计算耗时:%s 毫秒", complexDriverId, System.currentTimeMillis() - start));
            }
            //事前校验可以过滤掉这种数据
            if (complexDriverDs == null) {
                complexDriverDs = opResultDs;
            } else if (complexDriverDs != null && opResultDs != null) {
                complexDriverDs = complexDriverDs.union(opResultDs);
            }
        }
        return complexDriverDs;
    }

}
