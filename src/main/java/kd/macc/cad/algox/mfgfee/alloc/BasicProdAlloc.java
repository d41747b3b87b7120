/*
 * Spreads the amounts on basic-production allocation bills, or on their plan variants, from each
 * source cost center to beneficiary cost centers in proportion to cost-driver standard values. It
 * then writes the split rows and marks the bills allocated. doBasicAlloc gathers the amounts to
 * spread, builds the usable standards and their values, and runs a series of checks that each
 * write a report entry. Rows that land on another center go to allocRecurrence, which keeps
 * forwarding them level by level until they stop or a loop is found. The createBillList methods
 * cut the final sorted rows into groups, and the dealType methods turn each group into parameter
 * arrays held in the instance lists and sets. One transaction at the end deletes old child rows,
 * batch-writes those arrays and updates the bill headers.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.helper.CadDebugHelper;
import kd.macc.cad.algox.mfgfee.helper.DebugInfoMsgHandler;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocReportHelper;
import kd.macc.cad.algox.utils.CadDataSetXLogUtil;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

import net.sf.json.JSONObject;

/**
 * @description 基本生产分配
 */
public class BasicProdAlloc {

    private static final Log logger = LogFactory.getLog(AssitProdAlloc.class);
    /**
     * Decimal places for allocated amounts. doBasicAlloc replaces this with the currency's
     * amtprecision before any row is rounded.
     */
    private int amtprecision = 10;
    /**
     * startDate and allocUser are set in doBasicAlloc before buildReportParamStr runs, because
     * that method reads both into the report parameters.
     */
    private Date startDate;
    private Long allocUser;

    /**
     * The header updates set status and type to '1' and bind the executing user id and the time to
     * the two placeholders. The id list from idSet fills %s. The pl variant of each pair targets
     * the plan tables and is chosen when planData is true.
     */
    private static final String update_basic_bill_sql = "update t_cad_basicalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in %s";
    private static final String update_plbasic_bill_sql = "update t_cad_planbasicalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in %s";
    /**
     * Takes nine parameters in the order dealTypeAList builds its arrays: bill id, sequence, new
     * entry id, beneficiary cost center, expense item, cost driver, unit, standard value and
     * amount.
     */
    private static final String insert_basic_entry_sql = "insert into t_cad_basicallocentry(fid,fseq,fentryid,fentrycostcenterid,fentryexpenseitemid,fentrycostdriverid,fentrybaseunitid,fentryqty,fentryamount) values(?,?,?,?,?,?,?,?,?)";
    private static final String insert_plbasic_entry_sql = "insert into t_cad_plbasicallocentry(fid,fseq,fentryid,fentrycostcenterid,fentryexpenseitemid,fentrycostdriverid,fentrybaseunitid,fentryqty,fentryamount) values(?,?,?,?,?,?,?,?,?)";
    /**
     * Keyed by the collection (com) row id instead of the bill id. The arrays come from
     * dealTypeBList in the same nine-column order.
     */
    private static final String insert_basic_comsubentry_sql = "insert into t_cad_basicpcomsubentry(fentryid,fseq,fdetailid,fsubcostcenterid,fcomsubexpenseitemid,fcomsubcostdriverid,fsubbaseunitid,fsubqty,fsubamt) values(?,?,?,?,?,?,?,?,?)";
    private static final String insert_plbasic_comsubentry_sql = "insert into t_cad_plbasicpcomsubentry(fentryid,fseq,fdetailid,fsubcostcenterid,fcomsubexpenseitemid,fcomsubcostdriverid,fsubbaseunitid,fsubqty,fsubamt) values(?,?,?,?,?,?,?,?,?)";
    /**
     * Parameter order is total standard value, full amount, then collection row id, matching the
     * three-element arrays that dealTypeBList adds to comentrys.
     */
    private static final String update_basic_comentry_sql = "update t_cad_basicpcomentry set fcostdriverqty=?,fallocsum=? where fentryid=?";
    private static final String update_plbasic_comentry_sql = "update t_cad_plbasicpcomentry set fcostdriverqty=?,fallocsum=? where fentryid=?";

    /**
     * Same nine-column layout as the com sub-entries, but keyed by the joint/by-product row id.
     * The expense item column gets that row's parexpenseitem, looked up in parEntryIdAndParExpen.
     */
    private static final String insert_basic_parsubentry_sql = "insert into t_cad_basicpparsubentry(fentryid,fseq,fdetailid,fparsubcostcenterid,fparsubexpenseitemid,fparsubcostdriverid,fparsubbaseunitid,fparsubqty,fparsubamt) values(?,?,?,?,?,?,?,?,?)";
    private static final String insert_plbasic_parsubentry_sql = "insert into t_cad_plbasicpparsubentry(fentryid,fseq,fdetailid,fparsubcostcenterid,fparsubexpenseitemid,fparsubcostdriverid,fparsubbaseunitid,fparsubqty,fparsubamt) values(?,?,?,?,?,?,?,?,?)";
    /**
     * Parameters are total standard value, full amount and joint/by-product row id, as built at
     * the end of each group in dealTypeCList.
     */
    private static final String update_basic_parentry_sql = "update t_cad_basicpparentry set fparcostdriverqty=?,fparallocsum=? where fentryid=?";
    private static final String update_plbasic_parentry_sql = "update t_cad_plbasicpparentry set fparcostdriverqty=?,fparallocsum=? where fentryid=?";

    /**
     * Batch parameter lists. The dealType methods fill them and only the write transaction in
     * doBasicAlloc reads them. Each call adds to them and nothing in this class clears them.
     */
    private List<Object[]> billentrys = new ArrayList<>(10);
    private List<Object[]> comsubentrys = new ArrayList<>(10);
    private List<Object[]> comentrys = new ArrayList<>(10);
    private List<Object[]> parsubentrys = new ArrayList<>(10);
    private List<Object[]> parentrys = new ArrayList<>(10);
    // 联副产品明细行id -> 副产品费用项id
    private Map<Long, Long> parEntryIdAndParExpen = new HashMap<>(256);
    // 已分配的单据id
    private Set<Long> idSet = new HashSet<>(128);
    /**
     * Collection and joint/by-product row ids that received results. Their old sub-entries are
     * deleted before the new ones are inserted, so a rerun replaces rows rather than adding more.
     */
    private Set<Long> comEntryIdSet = new HashSet<>(128);
    private Set<Long> parEntryIdSet = new HashSet<>(128);

    /**
     * @param ids 基本生产分配单id
     * @description 基本生产分配
     **/
    public String doBasicAlloc(List<Long> ids, String appNum, boolean planData, Long planschemeId) {

        // Returns either a result code from AllocResultEnum or the value of
        // MfgfeeAllocReportHelper.writeReport. Every return after initAllocReport first calls
        // writeReport to set the report's final status.
        String algoKey = "kd.macc.cad.algox.mfgfee.alloc.AssitProdAlloc doBasicAlloc()";
        String entityType;
        if (planData) {
            entityType = "cad_planbasicalloc";
        } else {
            entityType = "cad_basicalloc";
        }
        String debugString = CadDebugHelper.getDebugKeyword(entityType);
        String debugColName = "";
        String debugColVal = "";
        // The debug keyword is read as name=value. A keyword without '=' throws on ss[1]; the
        // exception is caught and logged, and both debug strings stay empty for the logDataSet
        // calls below.
        try {
            if (StringUtils.isNotEmpty(debugString)) {
                String[] ss = debugString.split("=");
                debugColName = ss[0];
                debugColVal = ss[1];
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        long start = System.currentTimeMillis();

        // Org, cost account, period and precision are read from just one bill matched by ids, and
        // those values are then used for every id in the list.
        QFilter idfilter = new QFilter("id", "in", ids);
        DynamicObject onebill = QueryServiceHelper.queryOne(entityType, "org,costaccount,period,currency.amtprecision amtprecision",
                idfilter.toArray());
        long orgId = onebill.getLong("org");
        long costAccountId = onebill.getLong("costaccount");
        long periodId = onebill.getLong("period");
        boolean enableMulFactory = MfgfeeAllocHelper.isEnableMulFactory(orgId);
        amtprecision = onebill.getInt("amtprecision");
        // These two assignments must come before buildReportParamStr, which puts
        // startDate.getTime() and allocUser into the report parameters.
        allocUser = Long.parseLong(RequestContext.get().getUserId());
        startDate = new Date();
        int reportSeq = 0;

        //初始化报告单
        String reportParamStr = buildReportParamStr(ids, entityType);
        // reportParamJs is reused for every check entry. seq, checkitem, checkdetail, allocresult
        // and detailInfo are overwritten before each writeReportEntry call, while reportParamStr
        // keeps the original values for the final writeReport.
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        Long reportId = MfgfeeAllocReportHelper.initAllocReport(reportParamStr, appNum, planschemeId);
        DebugInfoMsgHandler msgHandler = new DebugInfoMsgHandler(reportId);
        try {
            //按成本中心、执行过程和费用项展开的可单独分配的基本生产
            List<QFilter> basicBillFilters = new ArrayList<>();
            // Source A bills carry the amount on the header. Each one becomes a single row with
            // null entryid and baseunit, tagged 'bill'.
            basicBillFilters.add(idfilter);
            basicBillFilters.add(new QFilter("srcbilltype", "=", "A"));
            DataSet basicProdBill = QueryServiceHelper.queryDataSet(algoKey, entityType,
                    "id,manuorg,costcenter,costcenter.name as costcentername,srcbilltype,amount,expenseitem,expenseitem.name expenseitemname,expenseitem.number expenseitemnumber,costdriver,costdriver.name costdrivername",
                    basicBillFilters.toArray(new QFilter[0]), null);
            basicProdBill = basicProdBill.addNullField("entryid").addNullField("baseunit").select("id,manuorg,costcenter,costcentername,srcbilltype,entryid,expenseitem,expenseitemname,expenseitemnumber,amount allocamount,baseunit,'bill' as type");
            //按成本中心、执行过程展开的可单独分配的基本生产 对应基本生产收集行  可能有多条
            basicBillFilters.clear();
            basicBillFilters.add(idfilter);
            basicBillFilters.add(new QFilter("srcbilltype", "=", "B"));
            // Source B bills contribute one row per collection line, tagged 'com'.
            // expenseitemnumber comes from the header expense item, while the item id and name
            // come from the line.
            DataSet basicProdBillSrcAssitCom = QueryServiceHelper.queryDataSet(algoKey, entityType,
                    "id,manuorg,costcenter,costcenter.name as costcentername,srcbilltype,comentity.id entryid,comentity.comexpenseitem as expenseitem,comentity.comexpenseitem.name as expenseitemname,expenseitem.number expenseitemnumber,comentity.comcostdriver costdriver,comentity.comcostdriver.name costdrivername,comentity.allocamount allocamount,comentity.baseunit baseunit",
                    basicBillFilters.toArray(new QFilter[0]), null);
            basicProdBillSrcAssitCom = basicProdBillSrcAssitCom.select("id,manuorg,costcenter,costcentername,srcbilltype,entryid,expenseitem,expenseitemname,expenseitemnumber,allocamount,baseunit,'com' as type");
            //按成本中心、执行过程展开的可单独分配的基本生产  联副产品行
            DataSet basicProdBillSrcAssitPar = QueryServiceHelper.queryDataSet(algoKey, entityType,
                    "id,manuorg,costcenter,costcenter.name as costcentername,srcbilltype,parallelentity.id entryid,parallelentity.comparexpitem as expenseitem,parallelentity.parexpenseitem as parexpenseitem,parallelentity.comparexpitem.name as expenseitemname,parallelentity.comparexpitem.number as expenseitemnumber,parallelentity.parallocamount allocamount,parallelentity.parbaseunit baseunit",
                    basicBillFilters.toArray(new QFilter[0]), null);
            //联副产品里面 获取 明细行 和 副产品费用项 的映射
            for (Row row : basicProdBillSrcAssitPar.copy()) {
                // basicBillFilters still holds the srcbilltype = B filter, so joint/by-product
                // rows come only from B bills. parexpenseitem is dropped by the select below, so
                // it is saved here per row id. The loop iterates a copy so the original DataSet
                // can still be selected from.
                parEntryIdAndParExpen.put(row.getLong("entryid"), row.getLong("parexpenseitem"));
            }
            basicProdBillSrcAssitPar = basicProdBillSrcAssitPar.select("id,manuorg,costcenter,costcentername,srcbilltype,entryid,expenseitem,expenseitemname,expenseitemnumber,allocamount,baseunit,'par' as type");

            //合并所有待分配数据
            DataSet basicProdBillSrcAssit = basicProdBill.union(basicProdBillSrcAssitCom, basicProdBillSrcAssitPar);
            CadDataSetXLogUtil.logDataSet(basicProdBillSrcAssit, debugColName, debugColVal,
                    ResManager.loadKDString("基本生产分配单", "BasicProdAlloc_12", "macc-cad-algox"), msgHandler);
            basicProdBillSrcAssitCom.close();

            //校验同一成本中心、执行过程是否维护多个分配标准
            MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
            mfgfeeAllocHelper.setSaveCalcReport(false);
            // If the helper returns any rows, the whole run fails before any allocation. The
            // report entry lists those rows with allocresult 2 and the report is closed as failed.
            DataSet mulStandOnCostCenter = mfgfeeAllocHelper.getMulStandOnCostCenter(orgId, periodId, appNum);
            String checkItem = ResManager.loadKDString("同一成本中心下维护了多个分配标准", "BasicProdAlloc_0", "macc-cad-algox");
            reportParamJs.put("seq", ++reportSeq);
            reportParamJs.put("checkitem", checkItem);
            reportParamJs.put("checkdetail", ResManager.loadKDString("查看详情", "BasicProdAlloc_1", "macc-cad-algox"));
            if (!mulStandOnCostCenter.isEmpty()) {
                reportParamJs.put("allocresult", "2");
                MfgfeeAllocReportHelper.writeReportEntryForMulStand(reportId, reportParamJs.toString(), mulStandOnCostCenter);
                MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
                return AllocResultEnum.Failure.getResult();
            }
            reportParamJs.put("allocresult", "1");
            MfgfeeAllocReportHelper.writeReportEntryForMulStand(reportId, reportParamJs.toString(), null);

            //从基本生产标准表中获取有效的数据
            DataSet baseProdStd = mfgfeeAllocHelper.getBaseProdStd(orgId, appNum, periodId);
            Set<Long> costDriverIds = new HashSet<>(16);
            // Collects only the cost drivers used by valid standards, so the value lookups below
            // are limited to those drivers.
            for (Row row : baseProdStd.copy()) {
                costDriverIds.add(row.getLong("costdriver"));
            }
            CadDataSetXLogUtil.logDataSet(baseProdStd, debugColName, debugColVal,
                    ResManager.loadKDString("基本生产分配标准", "BasicProdAlloc_13", "macc-cad-algox"), msgHandler);

            boolean isNewAllocType = MfgfeeAllocHelper.isNewAllocType();

            //分配标准值（标准自定义、标准非自定义）
            DataSet stdValueNotDiy = mfgfeeAllocHelper.getStdValueNotDiy(orgId, costAccountId, periodId, appNum, costDriverIds, planData, planschemeId);
            DataSet stdValueDiy;
            // With the new allocation type, custom values are limited to the drivers in
            // baseProdStd. Otherwise null is passed in place of the driver list.
            if (isNewAllocType) {
                stdValueDiy = mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appNum, costDriverIds, planData, planschemeId);
            } else {
                stdValueDiy = mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appNum, null, planData, planschemeId);
            }


            //复合成本动因取值，并入分配标准值
            String complexDiyNestTips = "";
            // Composite cost-driver values are merged into the plain values with unit "0". A
            // failure here does not stop the run: its message is kept in complexDiyNestTips and
            // reported later as a failed check, and allocation continues with the plain values
            // only.
            try {
                DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costAccountId, periodId, appNum,
                        new ArrayList<>(costDriverIds), "COSTCENTER", enableMulFactory, planData,planschemeId);
                if (complexDs != null) {
                    CadDataSetXLogUtil.logDataSet(complexDs, debugColName, debugColVal,
                            ResManager.loadKDString("成本中心级复合成本动因", "BasicProdAlloc_16", "macc-cad-algox"), msgHandler);
                    complexDs = complexDs.addField("0", "unit");
                    stdValueDiy = DataSetUtils.union(complexDs, stdValueDiy);
                }
                DataSet complexNotDiyDs = mfgfeeAllocHelper.getComplexValueNotDiy(orgId, costAccountId, periodId, appNum,
                        new ArrayList<>(costDriverIds), enableMulFactory,planData, planschemeId);
                if (complexNotDiyDs != null) {
                    CadDataSetXLogUtil.logDataSet(complexNotDiyDs, debugColName, debugColVal,
                            ResManager.loadKDString("成本核算对象级复合成本动因", "BasicProdAlloc_17", "macc-cad-algox"), msgHandler);
                    complexNotDiyDs = complexNotDiyDs.addField("0", "unit");
                    stdValueNotDiy = DataSetUtils.union(complexNotDiyDs, stdValueNotDiy);
                }
            } catch (Exception e) {
                logger.error("复合成本动因无法获取分配标准值", e);
                complexDiyNestTips = e.getMessage();
            }

            //按维度汇总分配标准值
            stdValueDiy = stdValueDiy.executeSql("select costdriver,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter,unit");
            stdValueDiy = stdValueDiy.select("costdriver,org,manuorg,costcenter,benefcostcenter,value,unit");
            CadDataSetXLogUtil.logDataSet(stdValueDiy, debugColName, debugColVal,
                    ResManager.loadKDString("自定义成本动因", "BasicProdAlloc_15", "macc-cad-algox"), msgHandler);
            //按维度汇总分配标准值
            stdValueNotDiy = stdValueNotDiy.executeSql("select costdriver,org,manuorg,costcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,unit");
            stdValueNotDiy = stdValueNotDiy.select("costdriver,org,manuorg,costcenter,value,unit");
            CadDataSetXLogUtil.logDataSet(stdValueNotDiy, debugColName, debugColVal,
                    ResManager.loadKDString("预置成本动因", "BasicProdAlloc_14", "macc-cad-algox"), msgHandler);
            //分配标准关联分配标准值(预置)
            stdValueNotDiy = baseProdStd.join(stdValueNotDiy, JoinType.LEFT).on("costdriver", "costdriver")
                    .on("benefcostcenter", "costcenter")
                    .select(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "unit"}, new String[]{"costcenter as benefcostcenter", "value"}).finish();

            //分配标准关联分配标准值(自定义)
            DataSet diyResult = baseProdStd.join(stdValueDiy.copy(), JoinType.LEFT).on("costdriver", "costdriver")
                    .on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "unit"}, new String[]{"benefcostcenter", "value"}).finish();

            DataSet stdAndValue = stdValueNotDiy.union(diyResult);
            //无成本中心的分配标准值
            DataSet stdValueDiy_costcenter_is_null = stdValueDiy.filter("costcenter is null or costcenter = 0");
            //未命中的
            DataSet value_is_null = stdAndValue.filter("value is null").groupBy(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "benefcostcenter", "value"})
                    .finish().addField("0L", "unit");
            // 命中的
            DataSet value_is_not_null = stdAndValue.filter("value is not null");
            //保存分配标准值的所有成本中心
            Set<Long> allocCostcenters = new HashSet<>(16);
            for (Row row : value_is_not_null.copy()) {
                allocCostcenters.add(row.getLong("costcenter"));
            }
            // A source center that has at least one matched value gets no fallback rows. The
            // fallback applies only to centers where nothing matched.
            value_is_null = value_is_null.filter("costcenter not in " + MfgfeeAllocHelper.setToSql(allocCostcenters));

            // Fallback values are matched on costdriver and manuorg only. Rows that still have no
            // value are dropped by the value-is-not-null filter that follows.
            value_is_null = value_is_null.leftJoin(stdValueDiy_costcenter_is_null).on("costdriver", "costdriver").on("manuorg", "manuorg")
                    .select(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "unit"}, new String[]{"benefcostcenter", "value"}).finish()
                    .select(value_is_not_null.getRowMeta().getFieldNames());
            //最终的
            stdAndValue = value_is_not_null.union(value_is_null).filter("value is not null");
            stdValueDiy.close();
            stdValueNotDiy.close();

            //有输入的成本中心，用于将分配标准+分配值过滤(有费用，无工时条件过滤)
            Set<Long> hasInputCostCenterSet = new HashSet<>(128);
            DataSet hasIputCostCenter = mfgfeeAllocHelper.getHasInputCostenter(orgId, periodId, appNum);
            for (Row row : hasIputCostCenter) {
                hasInputCostCenterSet.add(row.getLong("costcenter"));
            }

            //有在产品完工的成本中心，用于将分配标准+分配值过滤(无完工条件过滤)
            Set<Long> hasWipCompleteCenterSet = new HashSet<>(128);
            DataSet hasWipCompleteCenter = mfgfeeAllocHelper.getHasWipCompleteCenter(orgId, periodId, appNum);
            for (Row row : hasWipCompleteCenter) {
                hasWipCompleteCenterSet.add(row.getLong("costcenter"));
            }

            //'可供分摊的成本中心'中选择的无输入成本中心
            Set<Long> chooseNoInputCostCenterSet = new HashSet<>(16);
            DataSet chooseNoInputCostenter = mfgfeeAllocHelper.getChooseNoInputCostenter(orgId, periodId);
            for (Row row : chooseNoInputCostenter) {
                chooseNoInputCostCenterSet.add(row.getLong("costcenter"));
            }

            //'不计算完工的成本中心'
            Set<Long> chooseNoComCostCenterSet = new HashSet<>(16);
            DataSet chooseNoComCostCenter = mfgfeeAllocHelper.chooseNoComCostCenterSet(orgId, periodId);
            for (Row row : chooseNoComCostCenter) {
                chooseNoComCostCenterSet.add(row.getLong("costcenter"));
            }

            //有无执行过程的分开过滤
            DataSet noExeConditionDs = stdAndValue.filter("execondition == '' or execondition is null");
            DataSet hasExeConditionDs = stdAndValue.filter("(execondition =='NO_WORK' and costcenter not in"
                    + MfgfeeAllocHelper.setToSql(hasInputCostCenterSet) + ")or (execondition =='NO_COM' and costcenter not in"
                    + MfgfeeAllocHelper.setToSql(hasWipCompleteCenterSet) + ")");
            stdAndValue = noExeConditionDs.union(hasExeConditionDs);

            //去掉无输入的成本中心
            chooseNoInputCostCenterSet.removeAll(hasInputCostCenterSet);
            stdAndValue = stdAndValue.filter("benefcostcenter not in" + MfgfeeAllocHelper.setToSql(chooseNoInputCostCenterSet));

            //去掉'不计算完工的成本中心'中无在产品完工的成本中心
            chooseNoComCostCenterSet.removeAll(hasWipCompleteCenterSet);
            stdAndValue = stdAndValue.filter("benefcostcenter not in" + MfgfeeAllocHelper.setToSql(chooseNoComCostCenterSet));

            CadDataSetXLogUtil.logDataSet(stdAndValue, debugColName, debugColVal,
                    ResManager.loadKDString("参与分配数据", "BasicProdAlloc_18", "macc-cad-algox"), msgHandler);
            //分配标准+分配标准取值 关联 待分配数据
            basicProdBillSrcAssit = basicProdBillSrcAssit.join(stdAndValue.copy(), JoinType.LEFT).on("costcenter", "costcenter").on("expenseitem", "expenseitem").on("manuorg", "manuorg")
                    .select(basicProdBillSrcAssit.getRowMeta().getFieldNames(), new String[]{
                            "unit", "costdriver", "benefcostcenter", "value"}).finish();
            DataSet benefcostcenter_is_null = basicProdBillSrcAssit.copy().filter("benefcostcenter is null");
            String fcheckitem = ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值", "BasicProdAlloc_2", "macc-cad-algox");
            String fcheckdetail = ResManager.loadKDString("查看详情", "BasicProdAlloc_1", "macc-cad-algox");

            //校验--成本中心没有符合的分配标准/分配标准值
            reportParamJs.put("seq", ++reportSeq);
            reportParamJs.put("checkitem", fcheckitem);
            reportParamJs.put("checkdetail", fcheckdetail);
            reportParamJs.put("allocresult", "1");
            reportParamJs.put("detailInfo", ResManager.loadKDString("没有符合的分配标准/分配标准值", "BasicProdAlloc_3", "macc-cad-algox"));
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), benefcostcenter_is_null);

            // Rows reported as lacking a standard or value are discarded here. Their check carries
            // allocresult 1 and the run continues.
            basicProdBillSrcAssit = basicProdBillSrcAssit.filter("value is not null");

            //校验--成本中心分配标准值合计为0
            DataSet basicBillTotal = basicProdBillSrcAssit.executeSql("select id,entryid,sum(value) totalvalue group by id,entryid");
            basicProdBillSrcAssit = basicProdBillSrcAssit.join(basicBillTotal, JoinType.INNER).on("id", "id").on("entryid", "entryid")
                    .select(basicProdBillSrcAssit.getRowMeta().getFieldNames(), new String[]{"totalvalue"}).finish();
            DataSet totalValueEuqalsZero = basicProdBillSrcAssit.copy().filter("totalvalue=0");
            fcheckitem = ResManager.loadKDString("成本中心分配标准值合计为0。", "BasicProdAlloc_4", "macc-cad-algox");
            reportParamJs.put("seq", ++reportSeq);
            reportParamJs.put("checkitem", fcheckitem);
            reportParamJs.put("checkdetail", fcheckdetail);
            reportParamJs.put("allocresult", "1");
            reportParamJs.put("detailInfo", ResManager.loadKDString("分配标准值合计为0。如修改分配标准，需重新引入数据。", "BasicProdAlloc_5", "macc-cad-algox"));
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), totalValueEuqalsZero);

            //过滤值为零的数据
            basicProdBillSrcAssit = basicProdBillSrcAssit.filter("totalvalue!=0");

            //最终待分配数据
            basicProdBillSrcAssit = basicProdBillSrcAssit.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname"
                    + ",expenseitemnumber,costdriver,allocamount,unit baseunit,benefcostcenter,value,totalvalue,allocamount*value/totalvalue as allocamt"
                    + ",concat('',cast(costcenter as String),'@',cast(benefcostcenter as String)) as path");

            // If no rows survive the checks, the report is closed with status 3 and nothing is
            // written to the bill tables.
            if (basicProdBillSrcAssit.isEmpty()) {
                MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
                return AllocResultEnum.Failure.getResult();
            }

            List<DataSet> result = new ArrayList<>();
            //costcenter == benefcostcenter
            DataSet firstCollect = basicProdBillSrcAssit.copy().filter("costcenter=benefcostcenter");
            basicProdBillSrcAssit = basicProdBillSrcAssit.filter("costcenter!=benefcostcenter");
            firstCollect = firstCollect.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt");
            if (!firstCollect.isEmpty()) {
                result.add(firstCollect);
            }

            //校验--复合成本动因无法获取分配标准值
            fcheckitem = ResManager.loadKDString("复合成本动因无法获取分配标准值。", "BasicProdAlloc_6", "macc-cad-algox");
            reportParamJs.put("seq", ++reportSeq);
            reportParamJs.put("checkitem", fcheckitem);
            reportParamJs.put("checkdetail", complexDiyNestTips);
            if (StringUtils.isNotEmpty(complexDiyNestTips)) {
                reportParamJs.put("allocresult", "2");
            } else {
                reportParamJs.put("allocresult", "1");
            }
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);

            fcheckitem = ResManager.loadKDString("基本生产存在循环分配", "BasicProdAlloc_7", "macc-cad-algox");
            // Zero-weight standards are removed so that forwarding cannot route amounts through
            // them.
            stdAndValue = stdAndValue.filter("value!=0");
            reportParamJs.put("seq", ++reportSeq);
            reportParamJs.put("checkitem", fcheckitem);
            reportParamJs.put("checkdetail", fcheckdetail);
            reportParamJs.put("allocresult", "1");
            reportParamJs.put("detailInfo", ResManager.loadKDString("存在循环分配。", "BasicProdAlloc_8", "macc-cad-algox"));
            // On a loop, allocRecurrence writes the entry itself together with the offending rows.
            // Otherwise the same parameters are written as a passed entry after it returns.
            if (!allocRecurrence(basicProdBillSrcAssit, stdAndValue, result, 1, reportId, reportParamJs.toString())) {
                MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
                return AllocResultEnum.Failure.getResult();
            }
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);

            if (CadEmptyUtils.isEmpty(result)) {
                MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
                return AllocResultEnum.Failure.getResult();
            }

            DataSet resultData;
            // The result pieces are stacked into one DataSet. union receives the remaining pieces
            // as an array once the first has been taken out.
            if (result.size() == 1) {
                resultData = result.get(0);
            } else {
                resultData = result.get(0);
                result.remove(0);
                resultData = resultData.union(result.toArray(new DataSet[0]));
            }
            // Zero-value rows are dropped. value and allocamt are then summed per beneficiary,
            // because one beneficiary can be reached by several forwarding paths, and totalvalue
            // is recomputed from the merged rows.
            resultData = resultData.filter("value!=0");
            resultData = resultData.groupBy(new String[]{"id", "manuorg", "costcenter", "costcentername", "srcbilltype", "type", "entryid", "expenseitem", "expenseitemname", "expenseitemnumber",
                    "costdriver", "allocamount", "baseunit", "benefcostcenter"}).sum("value").sum("allocamt").finish();
            DataSet resultDataTotal = resultData.executeSql("select id,entryid,sum(value) totalvalue group by id,entryid");
            resultData = resultData.join(resultDataTotal, JoinType.INNER).on("id", "id").on("entryid", "entryid").select(resultData.getRowMeta().getFieldNames(), new String[]{"totalvalue"}).finish();
            // Sorting by id and entryid keeps the rows of one bill or one line next to each other,
            // which the createBillList methods rely on. Ascending value puts the largest-weight
            // row last, so that row absorbs the rounding remainder.
            resultData = resultData.orderBy(new String[]{"id", "entryid", "value"});
            /********************************************************* 保存数据开始 ***********************************************************/

            //来源单据srcBillType-A
            DataSet srcbilltype_A = resultData.filter("type='bill'");
            //来源单据srcBillType-B
            DataSet srcbilltype_B = resultData.filter("type='com'");
            //来源单据srcBillType-C
            DataSet srcbilltype_C = resultData.filter("type='par'");

            createBillListTypeA(srcbilltype_A);

            createBillListTypeB(srcbilltype_B);

            createBillListtypeC(srcbilltype_C);

        } catch (Exception e) {
            logger.error("基本生产分配失败", e);
            reportParamJs.put("seq", 99);
            reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "BasicProdAlloc_9", "macc-cad-algox"));
            String errorMessage = e.getMessage() == null ?
                    ResManager.loadKDString("异常信息为空，请查日志分析。", "BasicProdAlloc_10", "macc-cad-algox") : e.getMessage();
            reportParamJs.put("checkdetail", errorMessage.length() > 255 ?
                    errorMessage.substring(0, 255) : errorMessage);
            reportParamJs.put("allocresult", "2");
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
            MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
            return AllocResultEnum.Failure.getResult();
        }
        logger.info(String.format("【基本生产分配-分配并构造sql生成】耗时:%s", System.currentTimeMillis() - start));
        // 在事务中删除旧分录并写入分配结果
        TXHandle tx = TX.required();
        String result;
        try {
            logger.info("基本生产分配:开始执行日志插入");
            // Binds the current user id and the current time to the two placeholders of the header
            // update.
            Object[] date = {Long.parseLong(RequestContext.get().getUserId()), new Date()};
            if (planData) {
                DB.execute(DBRoute.of("cal"), "delete from t_cad_plbasicallocentry where fid in " + MfgfeeAllocHelper.setToSql(idSet));
                DB.execute(DBRoute.of("cal"), "delete from t_cad_plbasicpcomsubentry where fentryId in " + MfgfeeAllocHelper.setToSql(comEntryIdSet));
                DB.execute(DBRoute.of("cal"), "delete from t_cad_plbasicpparsubentry where fentryId in " + MfgfeeAllocHelper.setToSql(parEntryIdSet));
            } else {
                DB.execute(DBRoute.of("cal"), "delete from t_cad_basicallocentry where fid in " + MfgfeeAllocHelper.setToSql(idSet));
                DB.execute(DBRoute.of("cal"), "delete from t_cad_basicpcomsubentry where fentryId in " + MfgfeeAllocHelper.setToSql(comEntryIdSet));
                DB.execute(DBRoute.of("cal"), "delete from t_cad_basicpparsubentry where fentryId in " + MfgfeeAllocHelper.setToSql(parEntryIdSet));
            }
            // Empty batches are skipped. Each non-empty list goes to the plan table or the actual
            // table depending on planData.
            if (billentrys.size() > 0) {
                if (planData) {
                    DB.executeBatch(DBRoute.of("cal"), insert_plbasic_entry_sql, billentrys);
                } else {
                    DB.executeBatch(DBRoute.of("cal"), insert_basic_entry_sql, billentrys);
                }
            }
            if (comsubentrys.size() > 0) {
                if (planData) {
                    DB.executeBatch(DBRoute.of("cal"), insert_plbasic_comsubentry_sql, comsubentrys);
                } else {
                    DB.executeBatch(DBRoute.of("cal"), insert_basic_comsubentry_sql, comsubentrys);
                }
            }
            if (comentrys.size() > 0) {
                if (planData) {
                    DB.executeBatch(DBRoute.of("cal"), update_plbasic_comentry_sql, comentrys);
                } else {
                    DB.executeBatch(DBRoute.of("cal"), update_basic_comentry_sql, comentrys);
                }
            }
            if (parsubentrys.size() > 0) {
                if (planData) {
                    DB.executeBatch(DBRoute.of("cal"), insert_plbasic_parsubentry_sql, parsubentrys);
                } else {
                    DB.executeBatch(DBRoute.of("cal"), insert_basic_parsubentry_sql, parsubentrys);
                }
            }
            if (parentrys.size() > 0) {
                if (planData) {
                    DB.executeBatch(DBRoute.of("cal"), update_plbasic_parentry_sql, parentrys);
                } else {
                    DB.executeBatch(DBRoute.of("cal"), update_basic_parentry_sql, parentrys);
                }
            }
            // Only bills in idSet, meaning bills that got at least one result row, are marked
            // allocated. Bills filtered out earlier keep their earlier status.
            if (planData) {
                DB.execute(DBRoute.of("cal"), String.format(update_plbasic_bill_sql, MfgfeeAllocHelper.setToSql(idSet)), date);
            } else {
                DB.execute(DBRoute.of("cal"), String.format(update_basic_bill_sql, MfgfeeAllocHelper.setToSql(idSet)), date);
            }
            result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "1");
            logger.info("基本生产分配:结束日志插入");
        } catch (Exception e) {
            // The transaction is marked for rollback. The same error entry as in the calculation
            // phase is then written, and the report is closed with status 3.
            tx.markRollback();
            tx.commit();
            logger.error("基本生产分配失败", e);
            reportParamJs.put("seq", 99);
            reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "BasicProdAlloc_9", "macc-cad-algox"));
            String errorMessage = e.getMessage() == null ?
                    ResManager.loadKDString("异常信息为空，请查日志分析。", "BasicProdAlloc_10", "macc-cad-algox") : e.getMessage();
            reportParamJs.put("checkdetail", errorMessage.length() > 255 ?
                    errorMessage.substring(0, 255) : errorMessage);
            reportParamJs.put("allocresult", "2");
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
            result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
        } finally {
            tx.close();
        }
        logger.info(String.format("【基本生产分配-执行sql】耗时:%s", System.currentTimeMillis() - start));
        return result;
    }

    //创建收集行类型C的sql
    private void createBillListtypeC(DataSet srcbilltype_C) {
        // Cuts the sorted joint/by-product rows into runs of equal entryid and passes each run to
        // dealTypeCList. -1 marks that no run has started, and the last run is flushed after the
        // loop. Empty input leads to one call with an empty list, which adds nothing.
        List<Row> curList = new ArrayList<>(10);
        long flagEntryId = -1L;
        for (Row row : srcbilltype_C) {
            if (flagEntryId == -1) {
                flagEntryId = row.getLong("entryid");
                curList.add(row);
            } else {
                if (row.getLong("entryid").equals(flagEntryId)) {
                    curList.add(row);
                } else {
                    dealTypeCList(curList);
                    curList.clear();
                    curList.add(row);
                    flagEntryId = row.getLong("entryid");
                }
            }
        }
        dealTypeCList(curList);
    }

    private void createBillListTypeB(DataSet srcbilltype_B) {
        // Same run-splitting as for joint/by-product rows, but over collection rows grouped by
        // entryid, with each run passed to dealTypeBList.
        List<Row> curList = new ArrayList<>(10);
        long flagEntryId = -1L;
        for (Row row : srcbilltype_B) {
            if (flagEntryId == -1) {
                flagEntryId = row.getLong("entryid");
                curList.add(row);
            } else {
                if (row.getLong("entryid").equals(flagEntryId)) {
                    curList.add(row);
                } else {
                    dealTypeBList(curList);
                    curList.clear();
                    curList.add(row);
                    flagEntryId = row.getLong("entryid");
                }
            }
        }
        dealTypeBList(curList);
    }

    private void createBillListTypeA(DataSet srcbilltype_A) {
        // Bill rows are grouped by bill id instead of entryid, because their entryid is null.
        List<Row> curList = new ArrayList<>(10);
        long flagId = -1L;
        for (Row row : srcbilltype_A) {
            if (flagId == -1) {
                flagId = row.getLong("id");
                curList.add(row);
            } else {
                if (row.getLong("id").equals(flagId)) {
                    curList.add(row);
                } else {
                    dealTypeAList(curList);
                    curList.clear();
                    curList.add(row);
                    flagId = row.getLong("id");
                }
            }
        }
        dealTypeAList(curList);
    }

    private String buildReportParamStr(List<Long> ids, String entityType) {
        QFilter idfilter = new QFilter("id", "in", ids);
        // Reads the first matching bill again for the report header fields. taskname is 7 for plan
        // bills and 3 otherwise, and isplandata is stored as the character '1' or '0'.
        DynamicObject onebill = QueryServiceHelper.queryOne(entityType, "org,costaccount,manuorg,period,currency,currency.amtprecision amtprecision",
                idfilter.toArray());
        long orgId = onebill.getLong("org");
        long manuorgId = onebill.getLong("manuorg");
        long periodId = onebill.getLong("period");
        long costAccountId = onebill.getLong("costaccount");
        long currencyId = onebill.getLong("currency");
        JSONObject reportParamJs = new JSONObject();
        reportParamJs.put("taskname", "3");
        if ("cad_planbasicalloc".equals(entityType)) {
            reportParamJs.put("taskname", "7");
            reportParamJs.put("isplandata", '1');
        } else {
            reportParamJs.put("taskname", "3");
            reportParamJs.put("isplandata", '0');
        }
        reportParamJs.put("org", orgId);
        reportParamJs.put("manuorg", manuorgId);
        reportParamJs.put("costaccount", costAccountId);
        reportParamJs.put("period", periodId);
        reportParamJs.put("currency", currencyId);
        reportParamJs.put("starttime", startDate.getTime());
        reportParamJs.put("status", "4");
        reportParamJs.put("executor", allocUser);
        reportParamJs.put("detailInfo", "");
        return reportParamJs.toString();
    }

    private Boolean allocRecurrence(DataSet lastResult, DataSet stdAndValue, List<DataSet> result, int size, Long reportId,
                                    String reportParamStr) {

        // size counts forwarding levels, starting at 1 from doBasicAlloc. Beyond 20 levels it
        // throws, and the exception is caught and reported by the caller's catch block.
        if (size > 20) {
            throw new KDBizException(ResManager.loadKDString("分配次数>20，请检查是否循环分配。", "BasicProdAlloc_11", "macc-cad-algox"));
        }

        // 以受益成本中心关联分配标准，查找下一级受益成本中心
        lastResult = lastResult.join(stdAndValue.copy(), JoinType.LEFT).on("benefcostcenter", "costcenter").on("expenseitem", "expenseitem")
                .select(lastResult.getRowMeta().getFieldNames(), new String[]{
                        "unit", "benefcostcenter curbenefcostcenter", "value curvalue"}).finish();

        //待收集数据 最终未匹配到分配标准的
        DataSet toCollect = lastResult.filter("unit is null").select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,"
                + "expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt");

        //待分配数据 每次lastResult不一样
        DataSet toAlloc = lastResult.filter("unit is not null");

        //根据待分配数据刷新可分配数据 表示是上一次的分配数据 根据对应的分配标准找到下一次的收集成本中心
        DataSet toAllocValueTotal = toAlloc.copy().executeSql("select id,manuorg,costcenter,entryid,expenseitem,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt"
                + ",sum(curvalue) curtotalvalue group by id,manuorg,costcenter,entryid,expenseitem,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt");

        //待分配数据按找到收集的成本中心重新分配的数据
        toAlloc = toAlloc.join(toAllocValueTotal, JoinType.INNER).on("id", "id").on("entryid", "entryid").on("expenseitem", "expenseitem")
                .on("costdriver", "costdriver").on("benefcostcenter", "benefcostcenter")
                .select(toAlloc.getRowMeta().getFieldNames(), new String[]{"curtotalvalue"}).finish();

        //待分配数据最终结果
        toAlloc = toAlloc.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,"
                + "expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,"
                + "unit,curbenefcostcenter,value*curvalue/curtotalvalue as curvalue,curtotalvalue,allocamt*curvalue/curtotalvalue curallocamt,path");
        //分配到自己的数据
        DataSet allocSelf = toAlloc.filter("benefcostcenter=curbenefcostcenter").select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,"
                + "expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,curbenefcostcenter benefcostcenter,curvalue value,"
                + "curtotalvalue totalvalue,curallocamt allocamt");

        //分配到非自己的数据
        toAlloc = toAlloc.filter("benefcostcenter!=curbenefcostcenter");
        // path lists every center on the row's chain so far. If the next beneficiary's id text
        // appears in it, those rows are written to the report and false stops the run.
        DataSet judge = toAlloc.copy().filter("path like concat('%',cast(curbenefcostcenter as String),'%')");
        if (!judge.isEmpty()) {
            MfgfeeAllocReportHelper.writeReportEntry_BasicALloc(reportId, reportParamStr, judge);
            return false;
        }

        lastResult.close();
        // When no rows remain to forward, this level's final and self-allocated pieces are added
        // to result and the recursion ends.
        if (toAlloc.isEmpty()) {
            result.add(toCollect);
            result.add(allocSelf);
            return true;
        }

        // Appends the next beneficiary to path, e.g. "101@202" becomes "101@202@303". The cur
        // columns are then renamed so the next call receives the same column layout as this one.
        toAlloc = toAlloc.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,"
                        + "expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,"
                        + "unit,curbenefcostcenter,curvalue,curtotalvalue,curallocamt,concat(path,'@',cast(curbenefcostcenter as String)) path");
        toAlloc = toAlloc.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,"
                + "expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,curbenefcostcenter benefcostcenter,curvalue value,"
                + "curtotalvalue totalvalue,curallocamt allocamt,path");
        result.add(toCollect);
        result.add(allocSelf);
        size++;
        return allocRecurrence(toAlloc, stdAndValue, result, size, reportId, reportParamStr);
    }

    //处理收集行类型A  来源单据srcBillType = A
    private void dealTypeAList(List<Row> curList) {
        // Builds entry arrays for one bill's sorted rows. Every row except the last has its
        // allocamt rounded half-up (mode 4) to amtprecision and added to a running sum. The last
        // row gets allocamount minus that sum, e.g. 100 over three equal rows at precision 2 gives
        // 33.33, 33.33 and 33.34. Values keep 10 places.
        int seq = 0;
        BigDecimal allocSum = BigDecimal.ZERO;
        for (Row row : curList) {
            Object[] entry;
            BigDecimal value = row.getBigDecimal("value").setScale(10, 4);
            // seq counts the rows already handled, so it equals size - 1 only on the last row of
            // the group.
            if (seq == curList.size() - 1) {
                BigDecimal allocTotal = row.getBigDecimal("allocamount");
                BigDecimal allocamt = allocTotal.subtract(allocSum);
                entry = new Object[]{
                        row.getLong("id"),
                        seq++,
                        MfgfeeAllocHelper.getId(),
                        row.getLong("benefcostcenter"),
                        row.getLong("expenseitem"),
                        row.getLong("costdriver"),
                        row.getLong("baseunit"),
                        value,
                        allocamt,
                };
                idSet.add(row.getLong("id"));
                billentrys.add(entry);
            } else {
                BigDecimal allocamt = row.getBigDecimal("allocamt").setScale(amtprecision, 4);
                allocSum = allocSum.add(allocamt);
                entry = new Object[]{
                        row.getLong("id"),
                        seq++,
                        MfgfeeAllocHelper.getId(),
                        row.getLong("benefcostcenter"),
                        row.getLong("expenseitem"),
                        row.getLong("costdriver"),
                        row.getLong("baseunit"),
                        value,
                        allocamt,
                };
                idSet.add(row.getLong("id"));
                billentrys.add(entry);
            }
        }
    }

    //处理收集行类型B  来源单据srcBillType = B(子明细)
    private void dealTypeBList(List<Row> curList) {
        // Same remainder scheme as dealTypeAList, keyed by the collection row id. The bill id
        // still goes into idSet so that the header is marked allocated.
        int seq = 0;
        BigDecimal allocSum = BigDecimal.ZERO;
        for (Row row : curList) {
            Object[] comsubentry;
            BigDecimal value = row.getBigDecimal("value").setScale(10, 4);
            if (seq == curList.size() - 1) {
                BigDecimal allocTotal = row.getBigDecimal("allocamount");
                BigDecimal allocamt = allocTotal.subtract(allocSum);
                // Only the last row queues the update of the collection row itself, setting its
                // driver quantity to the rounded totalvalue and its allocated sum to the full
                // allocamount.
                BigDecimal totalvalue = row.getBigDecimal("totalvalue").setScale(10, 4);
                comsubentry = new Object[]{
                        row.getLong("entryid"),
                        seq++,
                        MfgfeeAllocHelper.getId(),
                        row.getLong("benefcostcenter"),
                        row.getLong("expenseitem"),
                        row.getLong("costdriver"),
                        row.getLong("baseunit"),
                        value,
                        allocamt,
                };
                idSet.add(row.getLong("id"));
                comEntryIdSet.add(row.getLong("entryid"));
                comsubentrys.add(comsubentry);
                Object[] comentry = new Object[]{
                        totalvalue,
                        allocTotal,
                        row.getLong("entryid"),
                };
                comentrys.add(comentry);
            } else {
                BigDecimal allocamt = row.getBigDecimal("allocamt").setScale(amtprecision, 4);
                allocSum = allocSum.add(allocamt);
                comsubentry = new Object[]{
                        row.getLong("entryid"),
                        seq++,
                        MfgfeeAllocHelper.getId(),
                        row.getLong("benefcostcenter"),
                        row.getLong("expenseitem"),
                        row.getLong("costdriver"),
                        row.getLong("baseunit"),
                        value,
                        allocamt,
                };
                idSet.add(row.getLong("id"));
                comEntryIdSet.add(row.getLong("entryid"));
                comsubentrys.add(comsubentry);
            }
        }
    }

    //处理收集行类型C  来源单据srcBillType = C(联副产品明细)
    private void dealTypeCList(List<Row> curList) {
        // Same remainder scheme, keyed by the joint/by-product row id. The expense item written is
        // the row's parexpenseitem saved in doBasicAlloc, or 0 when none was recorded.
        int seq = 0;
        BigDecimal allocSum = BigDecimal.ZERO;
        for (Row row : curList) {
            Object[] parsubentry;
            BigDecimal value = row.getBigDecimal("value").setScale(10, 4);
            if (seq == curList.size() - 1) {
                BigDecimal allocTotal = row.getBigDecimal("allocamount");
                BigDecimal allocamt = allocTotal.subtract(allocSum);
                Long expenseitem = parEntryIdAndParExpen.get(row.getLong("entryid"));
                parsubentry = new Object[]{
                        row.getLong("entryid"),
                        seq++,
                        MfgfeeAllocHelper.getId(),
                        row.getLong("benefcostcenter"),
                        expenseitem == null ? Long.valueOf(0L) : expenseitem,
                        row.getLong("costdriver"),
                        row.getLong("baseunit"),
                        value,
                        allocamt,
                };
                idSet.add(row.getLong("id"));
                parEntryIdSet.add(row.getLong("entryid"));
                parsubentrys.add(parsubentry);

                // The last row queues the joint/by-product row update with totalvalue as read and
                // the full allocamount.
                BigDecimal totalvalue = row.getBigDecimal("totalvalue");
                Object[] comentry = new Object[]{
                        totalvalue,
                        allocTotal,
                        row.getLong("entryid"),
                };

                parentrys.add(comentry);
            } else {
                BigDecimal allocamt = row.getBigDecimal("allocamt").setScale(amtprecision, 4);
                allocSum = allocSum.add(allocamt);
                Long expenseitem = parEntryIdAndParExpen.get(row.getLong("entryid"));
                parsubentry = new Object[]{
                        row.getLong("entryid"),
                        seq++,
                        MfgfeeAllocHelper.getId(),
                        row.getLong("benefcostcenter"),
                        expenseitem == null ? Long.valueOf(0L) : expenseitem,
                        row.getLong("costdriver"),
                        row.getLong("baseunit"),
                        value,
                        allocamt,
                };
                idSet.add(row.getLong("id"));
                parEntryIdSet.add(row.getLong("entryid"));
                parsubentrys.add(parsubentry);
            }
        }
    }
}
