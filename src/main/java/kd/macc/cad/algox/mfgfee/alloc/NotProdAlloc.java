/*
 * Runs non-production overhead allocation for a set of allocation bills, either actual or plan.
 * Each bill line's amount is split across beneficiary cost centers in proportion to their standard
 * values. doNotProdAlloc sets the run's user, start time and precision, opens an allocation report
 * and calls allocMethod. allocMethod builds the value datasets and hands the sorted rows to
 * createCurList and dealCurList, which fill the entrys, bills and idSet fields. doNotProdAlloc
 * then writes those buffers in one transaction: delete old entries, insert new ones, update
 * headers and status, and record the report outcome.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
 * 非生产分配
 */
public class NotProdAlloc {

    private Log logger = LogFactory.getLog(NotProdAlloc.class);

    /**
     * Parameter order is bill id, new entry id, sequence, beneficiary cost center, allocated
     * amount, standard value; each array in entrys must follow this order.
     */
    private final static String insert_notprdentry_sql = "INSERT INTO t_cad_nonprodallocentry (FId,FEntryId,FSeq,fbenefcostcenterid,fallocamt,fallocvalue)"
            + " VALUES (?,?,?,?,?,?)";

    /**
     * Same six parameters as the actual-data insert, but for the plan entry table; chosen when
     * planData is true.
     */
    private final static String insert_plannotprdentry_sql = "INSERT INTO t_cad_plnonprodentry (FId,FEntryId,FSeq,fbenefcostcenterid,fallocamt,fallocvalue)"
            + " VALUES (?,?,?,?,?,?)";

    /**
     * Rows for the entry insert, built in dealCurList, one per beneficiary row of a bill.
     */
    private List<Object[]> entrys = new ArrayList<>();

    /**
     * Header update rows of {costdriver, unit, id}, matching the parameter order of the header
     * update SQL; dealCurList adds one per bill id.
     */
    private List<Object[]> bills = new ArrayList<>();

    /**
     * Ids of bills that received at least one entry; it limits the delete of old entries and the
     * status update to those bills.
     */
    private Set<Long> idSet = new HashSet<>(128);

    /**
     * Scale used to round allocated amounts; it is overwritten with the first bill's currency
     * precision before any rounding happens.
     */
    private int amtprecision = 10;


    /**
     * Run start time; it goes into the report parameters and the header allocation time.
     */
    private Date startDate;

    /**
     * Id of the current request user, recorded as the report executor and the header allocator.
     */
    private Long allocUser;


    /**
     * Returns the report helper's result string, or the Failure result if computing the allocation
     * throws. Bills are loaded only to check that some exist and to read precision, org and period
     * from the first one; all bills are assumed to share these.
     */
    public String doNotProdAlloc(String entityType, List<Long> ids, String appNum, boolean planData, Long planschemeId) {
        QFilter idfilter = new QFilter("id", "in", ids);
        DynamicObjectCollection allocBills = QueryServiceHelper.query(entityType,
                "id,org,costaccount,manuorg,period,currency.amtprecision amtprecision", idfilter.toArray());

        // With no matching bills, nothing is allocated or reported; the call fails at once.
        if (CadEmptyUtils.isEmpty(allocBills)) {
            throw new KDBizException(ResManager.loadKDString(
                    "没有可分配的单据。", "NotProdAlloc_0",
                    "macc-cad-algox", new Object[0]));
        }
        long start = System.currentTimeMillis();
        // startDate and allocUser must be set before buildReportParamStr, which reads both;
        // otherwise startDate.getTime() would fail.
        startDate = new Date();
        allocUser = Long.parseLong(RequestContext.get().getUserId());
        // Precision is taken from the first bill only, so all bills in one call are rounded to
        // that currency's scale.
        amtprecision = allocBills.get(0).getInt("amtprecision");
        long orgId = allocBills.get(0).getLong("org");
        long periodId = allocBills.get(0).getLong("period");
        logger.info("非生产分配 org:" + orgId + ",period:" + periodId);

        String reportParamStr = this.buildReportParamStr(entityType, ids);
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        // The report is created before allocation so that every check entry and error entry below
        // can be attached to reportId.
        Long reportId = MfgfeeAllocReportHelper.initAllocReport(reportParamStr, appNum, planschemeId);

        try {
            // A false result means no row was left to allocate, so the report is closed with
            // status "3" and nothing is written to the bill tables.
            if (!this.allocMethod(reportParamStr, reportId, ids, appNum, planData, planschemeId)) {
                //报表
                return MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
            }
        } catch (Exception e) {
            logger.error("成本中心内分配失败：", e);
            // Sequence 99 keeps the error entry separate from the check entries numbered 1 to 3 in
            // allocMethod.
            reportParamJs.put("seq", 99);
            reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "NotProdAlloc_1", "macc-cad-algox", new Object[0]));
            String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。", "NotProdAlloc_2", "macc-cad-algox", new Object[0]) : e.getMessage();
            reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);//异常信息太长截取前255个字符
            reportParamJs.put("allocresult", "2");
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
            //报表
            MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
            // A failure while computing returns before the transaction, so the tables are
            // untouched and the buffers are simply discarded.
            return AllocResultEnum.Failure.getResult();
        }
        logger.info(String.format("【非生产分配-分配并构造sql生成】耗时:%s", (System.currentTimeMillis() - start)));

        // The steps below share one transaction, so deleting old entries, inserting new ones and
        // updating the headers succeed or roll back together.
        TXHandle tx = TX.required();
        String result;
        try {
            // 先删除旧分录
            if (planData) {
                // Old entries are deleted only for bills in idSet, so re-running replaces rather
                // than duplicates entries; bills that got no rows keep their earlier entries.
                DB.execute(DBRoute.of("cal"),
                        "delete from t_cad_plnonprodentry where fid in " + MfgfeeAllocHelper.setToSql(idSet));
            } else {
                DB.execute(DBRoute.of("cal"),
                        "delete from t_cad_nonprodallocentry where fid in " + MfgfeeAllocHelper.setToSql(idSet));
            }

            // 批量插入分录
            if (entrys.size() > 0) {
                // Plan and actual data use separate entry tables with identical column layouts, so
                // the same buffer fits either insert.
                if (planData) {
                    DB.executeBatch(DBRoute.of("cal"), insert_plannotprdentry_sql, entrys);
                } else {
                    DB.executeBatch(DBRoute.of("cal"), insert_notprdentry_sql, entrys);
                }
            }

            // 批量更新表头
            if (bills.size() > 0) {
                // Each bill header takes the cost driver and base unit of the last row dealCurList
                // saw for it.
                if (planData) {
                    DB.executeBatch(DBRoute.of("cal"),
                            "update t_cad_plannonprodalloc set fcostdriverid=?,fbaseunitid=? where fid =?", bills);
                } else {
                    DB.executeBatch(DBRoute.of("cal"),
                            "update t_cad_nonprodalloc set fcostdriverid=?,fbaseunitid=? where fid =?", bills);
                }
            }

            // 修改分配状态:已分配，自动分配，执行人，执行时间
            Object[] date = new Object[] { allocUser, startDate };
            // Marks every allocated bill with status 1, allocation type 1, the run's user and the
            // start time.
            if (planData) {
                DB.execute(DBRoute.of("cal"),
                        "update t_cad_plannonprodalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in "
                                + MfgfeeAllocHelper.setToSql(idSet),
                        date);
            } else {
                DB.execute(DBRoute.of("cal"),
                        "update t_cad_nonprodalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in "
                                + MfgfeeAllocHelper.setToSql(idSet),
                        date);
            }

            //报表
            result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "1");
        } catch (Exception e) {
            // Marking rollback before commit ends the transaction without keeping any of the
            // deletes, inserts or updates; the failure is then recorded in the report.
            tx.markRollback();
            tx.commit();
            logger.error("非生产分配失败：", e);
            reportParamJs.put("seq", 99);
            reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "NotProdAlloc_1", "macc-cad-algox", new Object[0]));
            String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。", "NotProdAlloc_2", "macc-cad-algox", new Object[0]) : e.getMessage();
            reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);//异常信息太长截取前255个字符
            reportParamJs.put("allocresult", "2");
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
            //报表
            result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
        }finally {
            // Closing in finally releases the transaction handle on both the success path and the
            // failure path.
            tx.close();
        }
        logger.info(String.format("【非生产分配-执行sql】耗时:%s", (System.currentTimeMillis() - start)));
        return result;
    }

    /**
     * Builds the allocation rows and writes three check entries to the report. It returns false
     * when no bill line is left with a usable standard value, and true once createCurList has
     * filled the buffers.
     */
    private boolean allocMethod(String reportParamStr, Long reportId, List<Long> ids, String appNum, boolean planData, Long planschemeId) {

        // Used as the algo key for the bill dataset query below.
        String algokey = "kd.macc.cad.algox.mfgfee.alloc.NotProdAlloc doNotProdAlloc()";

        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        long orgId = reportParamJs.getLong("org");
        long costAccountId = reportParamJs.getLong("costaccount");
        long periodId = reportParamJs.getLong("period");
        String entityType = reportParamJs.getString("entitytype");

        // With multiple factories enabled, every standard-to-value join also requires a matching
        // manuorg.
        boolean enableMulFactory = MfgfeeAllocHelper.isEnableMulFactory(orgId);
        DebugInfoMsgHandler msgHandler = new DebugInfoMsgHandler(reportId);
        String debugString = CadDebugHelper.getDebugKeyword(entityType);
        /* 调试 */
        String debugColName = "";
        String debugColVal = "";
        // The debug keyword is read as "column=value" to filter logged datasets. Without "=",
        // ss[1] throws: the column name stays set, the value stays empty, and the error is only
        // logged.
        try {
            if (StringUtils.isNotEmpty(debugString)) {
                String[] ss = debugString.split("=");
                debugColName = ss[0];
                debugColVal = ss[1];
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        QFilter idfilter = new QFilter("id", "in", ids);

        // 获取非生产分配标准(dataset)
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        mfgfeeAllocHelper.setSaveCalcReport(false);
        // Iterated through copy() below so that notProdStd can still be used in the joins later.
        DataSet notProdStd = mfgfeeAllocHelper.getNotProdStd(orgId, appNum, periodId);
        CadDataSetXLogUtil.logDataSet(notProdStd, debugColName, debugColVal, ResManager
                .loadKDString("非生产分配标准", "NotProdAlloc_12", "macc-cad-algox", new Object[0]),msgHandler);
        Set<Long> costDriverIds = new HashSet<>();
        Set<String> allocDimSet = new HashSet<>(6);
        StringBuilder allocDimStr = new StringBuilder();
        // Collects the cost driver ids used to fetch standard values, and the distinct allocation
        // dimension field names. For example, dims "a,b" and "b,c" give allocDimStr "a,b,c,",
        // whose trailing comma lets it be put in front of other field lists in queries.
        notProdStd.copy().forEach(s -> {
            costDriverIds.add(s.getLong("costdriver"));
            String allocDim1 = s.getString("allocdim");
            if (CadEmptyUtils.isEmpty(allocDim1)) {
                return;
            }
            String[] split = allocDim1.split(",");
            // Entries are recorded once each, in the order they first appear.
            if (split == null || split.length == 0) {
                return;
            }
            for (String arr : split) {
                // Set.add returns false for a name already seen, so each dimension is appended
                // only once.
                if (!CadEmptyUtils.isEmpty(arr) && allocDimSet.add(arr)) {
                    allocDimStr.append(arr).append(",");
                }
            }
        });
        // 获取非生产中心级标准值(dataset) costcenter,org,period,costdriver,value,unit
        // diy==0 (org,manuorg,costcenter,benefitcostcenter,ordinarydimension,optionaldimension)
        DataSet stdValueNotDiy = mfgfeeAllocHelper.getStdValueNotDiy(orgId, costAccountId, periodId, appNum,
                costDriverIds, planData, planschemeId);

        // 获取非生产中心级标准值(dataset) costcenter,org,period,costdriver,value,unit
        // diy==1  (org,manuorg,costcenter,benefitcostcenter,ordinarydimension,optionaldimension)
        DataSet stdValueDiy = mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appNum, costDriverIds,
                planData, planschemeId);

        // 非生产复合成本动因(上游：分摊、合计、上游动因)
        // 获取复合动因标准值(dataset) costcenter,org,period,costdriver,value,unit(org,benefitcostcenter,manuorg,costcenter,applicationnumber,ordinarydimension,optionaldimension)
        String complexDiyNestTips = "";
        try {
            // Compound cost driver values are merged into the custom or preset value sets. If
            // fetching them throws, allocation goes on without them and the failure is shown in
            // the second report entry.
            DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costAccountId, periodId, appNum, new ArrayList<>(costDriverIds), "COSTCENTER", enableMulFactory, planData, planschemeId);
            if (complexDs != null) {
                CadDataSetXLogUtil.logDataSet(complexDs, debugColName, debugColVal, ResManager
                        .loadKDString("成本中心级复合成本动因", "NotProdAlloc_13", "macc-cad-algox", new Object[0]), msgHandler);
                // A constant "0" unit column is added so the union with the other value dataset
                // has matching fields.
                complexDs = complexDs.addField("0", "unit");
                // 上游复合成本动因（分摊、合计、上游）数据放在diy处理
                stdValueDiy = DataSetUtils.union(complexDs, stdValueDiy);
            }

            DataSet complexNotDiyDs = mfgfeeAllocHelper.getComplexValueNotDiy(orgId, costAccountId, periodId, appNum, new ArrayList<>(costDriverIds), enableMulFactory, planData, planschemeId);
            if (complexNotDiyDs != null) {
                CadDataSetXLogUtil.logDataSet(complexNotDiyDs, debugColName, debugColVal, ResManager
                        .loadKDString("成本核算对象级复合成本动因", "NotProdAlloc_14", "macc-cad-algox", new Object[0]), msgHandler);
                complexNotDiyDs = complexNotDiyDs.addField("0", "unit");
                // 上游复合成本动因（分摊、合计、上游）数据放在非diy处理
                stdValueNotDiy = DataSetUtils.union(complexNotDiyDs, stdValueNotDiy);
            }
        } catch (Exception e) {
            logger.error("复合成本动因无法获取分配标准值", e);
            // A non-empty message here turns the compound driver report entry into result "2".
            complexDiyNestTips = ResManager.loadKDString("获取复合成本动因分配标准值失败。", "NotProdAlloc_9",
                    "macc-cad-algox", new Object[0]);
        }
        //自定义成本动因分配标准值按成本中心汇总后处理
        stdValueDiy = stdValueDiy.executeSql("select costdriver,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter,unit");
        stdValueDiy = stdValueDiy.select("costdriver,org,manuorg,costcenter,benefcostcenter,value,unit");
        CadDataSetXLogUtil.logDataSet(stdValueDiy, debugColName, debugColVal, ResManager
                .loadKDString("自定义成本动因", "NotProdAlloc_11", "macc-cad-algox", new Object[0]),msgHandler);
        // Preset values carry no beneficiary center; they are summed per driver, org, manuorg,
        // cost center and unit.
        stdValueNotDiy = stdValueNotDiy.executeSql("select costdriver,org,manuorg,costcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,unit");
        stdValueNotDiy = stdValueNotDiy.select("costdriver,org,manuorg,costcenter,value,unit");
        CadDataSetXLogUtil.logDataSet(stdValueNotDiy, debugColName, debugColVal, ResManager
                .loadKDString("预置成本动因", "NotProdAlloc_10", "macc-cad-algox", new Object[0]),msgHandler);

        // 获取非生产分配单(dataset)
        DataSet notprodbill = QueryServiceHelper.queryDataSet(algokey, entityType,
                allocDimStr + "id,org,manuorg,costcenter,costcenter.name costcentername,expenseitem,expenseitem.name expenseitemname,expenseitem.number expenseitemnumber,amount",
                idfilter.toArray(), null);
        // Each bill line carries its allocation dimension fields in front of the base fields, so
        // the totals below can be grouped by them.
        CadDataSetXLogUtil.logDataSet(notprodbill, debugColName, debugColVal, ResManager
                .loadKDString("非生产分配单", "NotProdAlloc_15", "macc-cad-algox", new Object[0]),msgHandler);
        DataSet diyResult ;
        // Preset values are keyed by the receiving center, so the standard's benefcostcenter is
        // matched to the value's costcenter. Custom values must match both the source costcenter
        // and the benefcostcenter.
        if(enableMulFactory){
            // stdvaluetable join 非生产标准 (costdriver,benefcostcenter,manuorg)
            stdValueNotDiy = notProdStd
                    .join(stdValueNotDiy, JoinType.INNER)
                    .on("costdriver", "costdriver")
                    .on("benefcostcenter", "costcenter")
                    .on("manuorg","manuorg")
                    .select(new String[]{"manuorg","costcenter","expenseitem","costdriver","benefcostcenter"},new String[]{"value","unit"})
                    .finish();

            // Both joins produce the same select list, so their results can be combined with
            // union.
            diyResult = notProdStd
                    .join(stdValueDiy, JoinType.INNER)
                    .on("costdriver", "costdriver")
                    .on("costcenter","costcenter")
                    .on("benefcostcenter","benefcostcenter")
                    .on("manuorg", "manuorg")
                    .select(new String[]{"manuorg","costcenter","expenseitem","costdriver","benefcostcenter"},new String[]{"value","unit"})
                    .finish();
        }else {
            // Same two joins as the multi-factory branch, without the manuorg condition.
            stdValueNotDiy = notProdStd
                    .join(stdValueNotDiy, JoinType.INNER)
                    .on("costdriver", "costdriver")
                    .on("benefcostcenter", "costcenter")
                    .select(new String[]{"manuorg","costcenter","expenseitem","costdriver","benefcostcenter"},new String[]{"value","unit"})
                    .finish();

            diyResult = notProdStd
                    .join(stdValueDiy, JoinType.INNER)
                    .on("costdriver", "costdriver")
                    .on("costcenter","costcenter")
                    .on("benefcostcenter","benefcostcenter")
                    .select(new String[]{"manuorg","costcenter","expenseitem","costdriver","benefcostcenter"},new String[]{"value","unit"})
                    .finish();
        }

        //获取分配值
        DataSet stdAndValue = stdValueNotDiy.union(diyResult);
        // 成本中心为空或0的diy成本动因标准值
        DataSet stdValueDiy_costcenter_is_null = stdValueDiy.filter("costcenter is null or costcenter = 0");

        // 子非生产分配标准(支持树形)
        DataSet value_is_null = stdAndValue.filter("value is null").groupBy(stdAndValue.getRowMeta().getFieldNames()).finish();
        // Rows with a null value are first de-duplicated by grouping on every field; this splits
        // off rows that already have a value.
        DataSet value_is_not_null = stdAndValue.filter("value is not null");

        //过滤出放在其他上游成本中心的非生产标准数据
        Set<Long> allocCostcenters = new HashSet<>(16);
        // Collects the cost centers that already have at least one non-null value row.
        for (Row row : value_is_not_null.copy()) {
            allocCostcenters.add(row.getLong("costcenter"));
        }
        // Null-value rows are kept only for cost centers with no value at all. These then take
        // their value from custom values whose cost center is null or 0, matched on driver,
        // manuorg and beneficiary center.
        value_is_null = value_is_null.filter("costcenter not in " + MfgfeeAllocHelper.setToSql(allocCostcenters));

        //获取0成本中心的非生产标准值
        value_is_null = value_is_null.leftJoin(stdValueDiy_costcenter_is_null)
                .on("costdriver", "costdriver")
                .on("manuorg", "manuorg")
                .on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"manuorg", "costcenter", "expenseitem", "costdriver", "unit", "benefcostcenter"}, new String[]{"value"})
                .finish()
                .select(value_is_not_null.getRowMeta().getFieldNames());

        // The trailing select in the left join reorders fields to match value_is_not_null, because
        // union pairs columns by position. Rows still without a value are dropped.
        stdAndValue = value_is_not_null.union(value_is_null).filter("value is not null");//子树形分配单去除 非生产标准为空值

        // 非生产分配单(表体) join （子非生产分配标准+非生产标准值）
        stdAndValue = stdAndValue
                        .groupBy(new String[]{"manuorg", "costcenter", "expenseitem", "costdriver", "unit", "benefcostcenter"})
                        .sum("value")
                        .finish();

        // Left join, so a bill line with no standard keeps a null costdriver, and a line matching
        // several beneficiary centers becomes several rows.
        notprodbill = notprodbill.join(stdAndValue, JoinType.LEFT).on("costcenter", "costcenter")
                .on("expenseitem", "expenseitem")
                .on("manuorg", "manuorg")
                .select(notprodbill.getRowMeta().getFieldNames(), new String[] { "costdriver", "unit", "benefcostcenter", "value" })
                .finish();

        //非生产标准维护校验1 非生产分配单行没有找到对应的非生产标准值
        DataSet withoutStandard = notprodbill.copy().filter("costdriver is null");

        String fcheckitem;
        String fcheckdetail;

        // Report sequence runs 1, 2, 3 for the three check entries written in this method.
        int reportSeq = 0;
        fcheckitem = ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值", "NotProdAlloc_3", "macc-cad-algox", new Object[0]);
        fcheckdetail = ResManager.loadKDString("查看详情", "NotProdAlloc_4", "macc-cad-algox", new Object[0]);
        reportSeq++;
        reportParamJs.put("seq", reportSeq);
        reportParamJs.put("checkitem", fcheckitem);
        reportParamJs.put("checkdetail", fcheckdetail);
        reportParamJs.put("allocresult", "1");
        reportParamJs.put("detailInfo", ResManager.loadKDString("没有符合的分配标准/分配标准值","NotProdAlloc_5","macc-cad-algox",new Object[0]));
        // Lines with no standard are listed with result "1"; they are dropped below but do not
        // fail the run.
        MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), withoutStandard);

        //复合成本动因报表提示
        fcheckitem = ResManager.loadKDString("复合成本动因无法获取分配标准值。",
                "NotProdAlloc_6", "macc-cad-algox", new Object[0]);
        reportSeq++;
        reportParamJs.put("seq", reportSeq);
        reportParamJs.put("checkitem", fcheckitem);
        reportParamJs.put("checkdetail", complexDiyNestTips);
        // Result is "2" only when fetching compound driver values failed.
        if (StringUtils.isNotEmpty(complexDiyNestTips)) {
            reportParamJs.put("allocresult", "2");
        } else {
            reportParamJs.put("allocresult", "1");
        }
        MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);

        // 移除成本动因为null的分配单分录
        notprodbill = notprodbill.filter("costdriver is not null");
        // With no line left to allocate, false makes the caller close the report without touching
        // the tables.
        if (notprodbill.isEmpty()) {
            return false;
        }

        // 在非生产分配单dataset中获取 每张分配单分配标准值总额 (costcenter,expenseitem,totalvalue)
        DataSet totalnotprod = notprodbill.copy()
                .executeSql("select manuorg,costcenter,expenseitem," + allocDimStr + "sum(value) totalvalue group by "+allocDimStr+"manuorg,costcenter,expenseitem");

        // 非生产分配单表体 join 分配单分配标准值总额
        JoinDataSet billJoinDataSet = notprodbill.join(totalnotprod, JoinType.INNER)
                .on("costcenter", "costcenter")
                .on("expenseitem", "expenseitem")
                .on("manuorg","manuorg");
        // The totals are grouped by manuorg, cost center, expense item and each allocation
        // dimension, not by bill id. Joining on every dimension makes each row get the total of
        // its own group.
        for (String allocDim : allocDimSet) {
            billJoinDataSet = billJoinDataSet.on(allocDim,allocDim);
        }

        // Keeps every bill row field and adds the group's totalvalue.
        notprodbill = billJoinDataSet.select(notprodbill.getRowMeta().getFieldNames(),new String[] { "totalvalue" }).finish();

        //非生产分配标准值校验2 分配标准值合计值为0
        DataSet totalValueEuqalsZero = notprodbill.copy().filter("totalvalue=0");
        fcheckitem = ResManager.loadKDString("成本中心分配标准值合计为0。", "NotProdAlloc_7", "macc-cad-algox", new Object[0]);
        reportSeq++;
        reportParamJs.put("seq", reportSeq);
        reportParamJs.put("checkitem", fcheckitem);
        reportParamJs.put("checkdetail", fcheckdetail);
        reportParamJs.put("allocresult", "1");
        reportParamJs.put("detailInfo", ResManager.loadKDString("分配标准值合计为0。如修改分配标准，需重新引入数据。", "NotProdAlloc_8", "macc-cad-algox", new Object[0]));
        MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), totalValueEuqalsZero);

        // A zero total would divide by zero below, and a zero value would give a zero entry, so
        // both kinds of row are removed after the zero-total rows have been reported.
        notprodbill = notprodbill.filter("totalvalue!=0 and value!=0");//过滤掉合计值为0和该分录分配标准值为0的
        if (notprodbill.isEmpty()) {
            return false;
        }
        // allocamount is amount times the row's share of the group total: amount 1000 with values
        // 30 and 70 gives 300 and 700. The rows are then sorted by id so that createCurList sees
        // each bill's rows next to each other.
        notprodbill = notprodbill.addField("amount*value/totalvalue","allocamount");
        // 把数据集变成按照 id 排序, 可以一次循环就拿到当前分配单的所有分录
        notprodbill = notprodbill.orderBy(new String[] { "id", "costcenter", "expenseitem", "value" });

        logger.info("非生产分配，分配数据dataset处理完成。");
        // 循环取值
        createCurList(notprodbill);
        return true;
    }

    /**
     * Splits the id-sorted rows into runs of equal id and passes each run to dealCurList; it
     * relies on that ordering, since an unsorted id would start a second run.
     */
    private void createCurList(DataSet notprodbill) {

        List<Row> curList = new ArrayList<Row>(10);
        // -1 marks that no row has been read yet; the first row only starts the first run.
        long flagId = -1;
        for (Row row : notprodbill) {
            if (flagId == -1) {
                flagId = row.getLong("id");

                curList.add(row);
                continue;
            }

            // Row ids come back as Long objects, so they are compared with equals rather than ==.
            if (row.getLong("id").equals(flagId)) {

                // 还是一个id
                curList.add(row);
            } else {
                // 此分配单的所有分录已经收集，可以处理了
                dealCurList(curList);

                // 为处理下一个id做准备工作
                curList.clear();
                // The list is cleared and reused after dealCurList, which copies the values it
                // needs into the entry arrays.
                curList.add(row);
                flagId = row.getLong("id");
            }
        }

        // 最后一批
        dealCurList(curList);
    }

    /**
     * Reads org, manuorg, period, cost account and currency from one bill matching the ids and
     * encodes them, together with run details, as the report parameter JSON that other methods
     * parse and extend.
     */
    private String buildReportParamStr(String entityType, List<Long> ids) {
        QFilter idfilter = new QFilter("id", "in", ids);
        DynamicObject onebill = QueryServiceHelper.queryOne(entityType,
                "org,costaccount,manuorg,period,currency,currency.amtprecision amtprecision",
                idfilter.toArray());
        long orgId = onebill.getLong("org");
        long manuorgId = onebill.getLong("manuorg");
        long periodId = onebill.getLong("period");
        long costAccountId = onebill.getLong("costaccount");
        long currencyId = onebill.getLong("currency");

        JSONObject reportParamJs = new JSONObject();
        // The plan entity gets task name "5" and plan flag '1'; any other entity type gets "1" and
        // '0'.
        if ("cad_plannonprodalloc".equals(entityType)) {
            reportParamJs.put("taskname", "5");
            reportParamJs.put("isplandata", '1');
        } else {
            reportParamJs.put("taskname", "1");
            reportParamJs.put("isplandata", '0');
        }
        reportParamJs.put("entitytype", entityType);
        reportParamJs.put("org", orgId);
        reportParamJs.put("manuorg", manuorgId);
        reportParamJs.put("costaccount", costAccountId);
        reportParamJs.put("period", periodId);
        reportParamJs.put("currency", currencyId);
        // Reads startDate and allocUser, so it fails if called before doNotProdAlloc has set them.
        reportParamJs.put("starttime", startDate.getTime());

        reportParamJs.put("status", "4");
        reportParamJs.put("executor", allocUser);
        reportParamJs.put("detailInfo", "");
        return reportParamJs.toString();//报表
    }

    /**
     * Turns one bill's rows into entry arrays with sequence numbers from 0. Every row but the last
     * takes its rounded allocamount; the last row takes its amount minus what the earlier rows
     * received, so rounding leftovers end up there.
     */
    private void dealCurList(List<Row> curList) {
        if (CadEmptyUtils.isEmpty(curList)) {
            return;
        }

        // 分录行号
        int seq = 0;
        BigDecimal alloctotal = BigDecimal.ZERO;
        for (Row row : curList) {
            // The last row is found by position, so a bill with one row takes its whole amount
            // here.
            if (seq == curList.size() - 1) {
                // Example at precision 2: amount 100 over three equal values gives 33.33 and
                // 33.33, then 100 - 66.66 = 33.34 on the last row.
                BigDecimal lastamount = row.getBigDecimal("amount").subtract(alloctotal)
                        .setScale(this.amtprecision, BigDecimal.ROUND_HALF_UP);
                // The standard value is stored at scale 10 regardless of the currency precision.
                BigDecimal unit = row.getBigDecimal("value").setScale(10, BigDecimal.ROUND_HALF_UP);//unit 精确到0.0000000001
                Object[] entry = new Object[] { row.getLong("id"), MfgfeeAllocHelper.getId(), seq++,
                                row.getLong("benefcostcenter"), lastamount, unit };
                entrys.add(entry);

                // 更新表头成本动因和表头单位（基准单位）
                Object[] bill = { row.getLong("costdriver"), row.getLong("unit"), row.getLong("id") };
                // Only the last row adds a header update, so each bill gets one update with that
                // row's cost driver and unit.
                bills.add(bill);

                // The id is recorded only here, once per processed bill, for the delete of old
                // entries and the status update.
                idSet.add(row.getLong("id"));
                continue;
            }

            // Rounding each share separately means the earlier rows may not add up exactly; the
            // last row makes up the difference.
            BigDecimal allocamount = row.getBigDecimal("allocamount")
                    .setScale(this.amtprecision, BigDecimal.ROUND_HALF_UP);
            BigDecimal unit = row.getBigDecimal("value").setScale(10, BigDecimal.ROUND_HALF_UP);//unit 精确到0.0000000001
            alloctotal = alloctotal.add(allocamount);
            Object[] entry = new Object[] { row.getLong("id"), MfgfeeAllocHelper.getId(), seq++,
                            row.getLong("benefcostcenter"), allocamount, unit };
            entrys.add(entry);
        }
    }

}
