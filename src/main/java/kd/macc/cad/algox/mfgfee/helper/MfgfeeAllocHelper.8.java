package kd.macc.cad.algox.mfgfee.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class MfgfeeAllocHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);

    /**
     * Static, so every instance shares one flag and a set through any instance changes it for all.
     * It must not be null, because isDisableAllocCalcReport unboxes it.
     */
    private static Boolean saveCalcReport = false;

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
        // Only approved (status C), complex drivers of this app among the requested ids are
        // selected.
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

            // The unexpanded formula is logged and the exception rethrown, which aborts the whole
            // query for all drivers.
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
                // allocClass must not be null. Any value other than COSTCENTER or COSTOBJECT
                // leaves opResultDs null.
                if (allocClass.equals("COSTCENTER")) {
                    Set<Long> costDriverIdSet = new HashSet<>(16); //自定义成本动因
                    for (String suffix : suffixList) {
                        // Only all-digit suffixes are taken as cost driver ids. Other suffixes are
                        // ignored in the COSTOBJECT check.
                        if (isInteger(suffix)) {
                            costDriverIdSet.add(Long.parseLong(suffix));
                        }
                    }
                    QFilter qFilter = new QFilter("id", "in", costDriverIdSet);
                    qFilter.and("allocclass", "=", "COSTOBJECT");
                    boolean isExistCostObject = QueryServiceHelper.exists("cad_costdriver", qFilter.toArray());

                    // If any numeric suffix refers to a COSTOBJECT driver, opResultDs stays null
                    // and this complex driver adds nothing to the result.
                    if (!isExistCostObject) { //复合动因计算指标都来源成本中心

                        opResultDs = FormulaUtil.doCalculateOnCostCenter(suffixList, orgId, costAccountId, periodId, appId, enableMulFactory, planData, planschemeId);

                        if (opResultDs != null) {
                            // Without multi-factory, manuorg is filled with 0 so both branches
                            // produce the same columns for the union across drivers.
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

            // The result starts from the first driver's result. Null results are skipped, so the
            // method returns null only when no driver produced data.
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
        logger.info("在产品分配标准获取分配标准值开始：{}", costDriverIds);
        QFilter filter = new QFilter("id", "in", costDriverIds);
        filter.and("status", "=", 'C');
        filter.and("appnum", "=", appId);

        String algoKey = "MfgfeeAllocHelper#getComplexValueDiy";
        // 复合动因对应的目标动因
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id,iscomplexcd,allocclass",
                filter.toArray(), null);

        // Returns null rather than an empty set, so callers must check for null.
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
                // For non-complex cost-center drivers, the beneficiary cost center is used as the
                // cost center.
                if ("COSTCENTER".equals(allocclass) && resultDs != null) {// 成本中心动因取受益成本中心作为成本中心
                    resultDs = resultDs.select("costdriver,benefcostcenter as costcenter,value,org");
                }
                if (resultDs != null) {
                    resultDsList.add(resultDs);
                }
            }
        }

        // Complex cost-center drivers are fetched through both getComplexValueDiy and
        // getComplexValueNotDiy. Plan data is off and the plan scheme is 0.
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
            // Cost-center results have no costobject column. Filling it with 0L gives every set
            // the same four columns so the union below can match them.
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
            // The first set is the base, and the rest are unioned in one call. The remove changes
            // resultDsList.
            unionDs = resultDsList.get(0);
            resultDsList.remove(0);
            unionDs = unionDs.union(resultDsList.toArray(new DataSet[0]));
        }
        // Sums per driver, object and center. For example, rows (d1,o1,c1,2) and (d1,o1,c1,3)
        // become one row with value 5.
        DataSet ds = unionDs.groupBy(new String[]{"costdriver", "costobject", "costcenter"}).sum("value").finish();

        // 有成本对象的行，成本中心取成本对象上的成本中心
        DataSet copyDs = ds.copy();
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
        for (Row row : copyDs) {
            Long costobjectId = row.getLong("costobject");
            if (!CadEmptyUtils.isEmpty(costobjectId)) {
                costobjectIds.add(costobjectId);
            }
        }
        // When no cost objects are found, the columns stay in the order
        // costdriver,costobject,costcenter,value. Otherwise costcenter comes last, so read fields
        // by name.
        if (!costobjectIds.isEmpty()) {
            QFilter cbfilter = new QFilter("id", "in", costobjectIds);

            DataSet cbDs = QueryServiceHelper.queryDataSet("costobject", "cad_costobject",
                    "id,costcenter benecostcenter", cbfilter.toArray(), null);
            // A left join keeps rows whose cost object has no match. Their benecostcenter is null,
            // and the select below then falls back to the aggregated costcenter.
            ds = ds.leftJoin(cbDs).on("costobject", "id").select(ds.getRowMeta().getFieldNames(),
                    new String[]{"benecostcenter"}).finish();
            ds = ds.select(
                    "costdriver,costobject,value,case when benecostcenter is not null then benecostcenter else costcenter end costcenter");
        }
        return ds;
    }

    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        // Digits only, with no sign. The blank check above is needed because this pattern also
        // matches an empty string. A digit string beyond the long range still passes here, and
        // Long.parseLong then throws.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Returns false whenever saving the report is off. If the parameter is missing, returns false
     * for "sca" and true for any other app.
     */
    public Boolean isDisableAllocCalcReport(String appId) {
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
        // A missing parameter defaults to "1", so the new allocation type is on unless it is set
        // otherwise.
        String newAllocType = CadBgParamUtils.getCadBgParamForString("newAllocType", "1");
        return "1".equals(newAllocType);
    }

    public Boolean getSaveCalcReport() {
        return saveCalcReport;
    }

    /**
     * Writes the static field, so the value applies to every MfgfeeAllocHelper in the JVM, not
     * just this instance.
     */
    public void setSaveCalcReport(Boolean saveCalcReport) {
        MfgfeeAllocHelper.saveCalcReport = saveCalcReport;
    }
}
