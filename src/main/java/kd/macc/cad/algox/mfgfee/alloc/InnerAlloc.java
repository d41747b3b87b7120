/*
 * Allocates the fee amount of each selected cad_mfgfeeallocco bill across cost objects, in
 * proportion to their allocation standard values. doInnerAlloc reads plain and composite driver
 * standards and joins them to the bills and cost objects. It then filters the rows by product
 * group and optional dimension rules, writes check entries to an allocation report, and passes the
 * rows to dealCurList one bill at a time. dealCurList only queues SQL parameters in the instance
 * lists. doInnerAlloc then deletes the old rows of those bills and flushes the lists in batches.
 * allocDate and allocUser must be set before buildReportParamStr runs, because it reads both.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.function.InnerAllocDimFunction;
import kd.macc.cad.algox.mfgfee.helper.CadDebugHelper;
import kd.macc.cad.algox.mfgfee.helper.DebugInfoMsgHandler;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocReportHelper;
import kd.macc.cad.algox.utils.CadDataSetXLogUtil;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.utils.DataSetUtils;

import net.sf.json.JSONObject;

/**
 * 成本中心内分配业务实现
 */
public class InnerAlloc {
    private Log logger = LogFactory.getLog(InnerAlloc.class);

    /**
     * Parameters bind by position: every array dealCurList adds to entryParams lists fid,
     * FEntryId, FSeq, material, cost object, amount, value, auxpty and outsource type in exactly
     * this column order.
     */
    private static final String insert_innerAllocEntry_sql = "INSERT INTO t_cad_mfgfeealloccoentry (FId,FEntryId,FSeq,fmaterialid,fcostobjectid," +
            "fallocamt,fallocvalue,fauxptyid,foutsourcetype) " +
            "VALUES (?,?,?,?,?,?,?,?,?)";
    /**
     * Filled from reportBillParams; the eleven values bind by position, so the arrays built in
     * dealCurList must keep this column order.
     */
    private static final String insert_allocCalReport_sql = "INSERT INTO t_cad_alloccalcreport " +
            "(fid,forgid,fcostaccountid,fmanuorgid,fperiodid,fcostcenterid,fallocbillno,fcostdriverid,fbaseunitid,falloctime,fappnum) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Bound by position from reportEntryParams, whose arrays are built in the calculation report
     * step of doInnerAlloc with the same nine-column order.
     */
    private static final String insert_allocCalReportEntry_sql = "INSERT INTO t_cad_alloccreportentry " +
            "(fid,FEntryId,FSeq,fcostobjectid,fbizbillid,fbilltypenum,fbillnumber,fallocvalue,fcalcresult) " +
            "VALUES (?,?,?,?,?,?,?,?,?)";
    /**
     * Placeholders bind cost driver quantity, actual rate, allocator and time, then the bill id in
     * the WHERE clause, matching the order of billParams in dealCurList.
     */
    private static final String update_InnerAllocBill_sql = "update t_cad_mfgfeeallocco set " +
            "fcostdriverqty=?,factualrate=?,fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid = ?";
    /**
     * Field name of the cost object id. It is also the prefix added to allocation dimension names
     * when cost object columns are joined, so a dimension named x arrives as costobjectx.
     */
    private static final String COSTOBJECT_DIM_PRE = "costobject";

    /**
     * Entry rows accumulate here over every dealCurList call and are written in one batch after
     * all bills are processed.
     */
    private List<Object[]> entryParams = new ArrayList<>();
    /**
     * One update parameter set per allocated bill, added when dealCurList reaches that bill's last
     * row.
     */
    private List<Object[]> billParams = new ArrayList<>();
    //分配报告主表的参数
    private List<Object[]> reportBillParams = new ArrayList<>();
    //分配报告分录的参数
    private List<Object[]> reportEntryParams = new ArrayList<>();
    /**
     * Ids of the bills that reached dealCurList; their old entry rows, and report rows when
     * enabled, are deleted before the batch inserts.
     */
    private Set<Long> idSet = new HashSet<>(128);
    /**
     * Scale for rounding every entry amount except a bill's last one; replaced by the currency
     * precision read from the first bill.
     */
    private int amtprecision = 10;
    /**
     * Current user id, written as allocator on each updated bill and as executor in the report
     * parameters.
     */
    private Long allocUser = 0L;
    /**
     * One timestamp shared by every bill updated in a run; it must be set before
     * buildReportParamStr reads it.
     */
    private Date allocDate;

    /**
     * Returns Failure when ids is empty, when nothing can be allocated, or when the computation
     * throws. Otherwise it returns what writeReport gives for status 1, or for status 3 if the
     * database writes fail.
     */
    public String doInnerAlloc(List<Long> ids, String appNum) {

        String algokey = "kd.macc.cad.algox.mfgfee.alloc.NotProdAlloc doInnerAlloc()";
        if (CadEmptyUtils.isEmpty(ids))
            return AllocResultEnum.Failure.getResult();
        // The debug keyword is expected as column=value; both parts are passed to every logDataSet
        // call below together with the message handler.
        String debugString = CadDebugHelper.getDebugKeyword("cad_mfgfeeallocco");
        String debugColName = "";
        String debugColVal = "";
        try {
            if (StringUtils.isNotEmpty(debugString)) {
                // A keyword without '=' makes ss[1] throw; the exception is only logged, leaving
                // debugColName set and debugColVal empty.
                String[] ss = debugString.split("=");
                debugColName = ss[0];
                debugColVal = ss[1];
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        long start = System.currentTimeMillis();
        QFilter idfilter = new QFilter("id", "in", ids);
        // Only one of the selected bills is read, and its org, cost account, period and currency
        // precision are used for the whole batch.
        DynamicObject onebill = QueryServiceHelper.queryOne("cad_mfgfeeallocco",
                "org,costaccount,period,currency.amtprecision amtprecision", idfilter.toArray());
        long orgId = onebill.getLong("org");
        long costAccountId = onebill.getLong("costaccount");
        long periodId = onebill.getLong("period");
        boolean enableMulFactory = MfgfeeAllocHelper.isEnableMulFactory(orgId);
        amtprecision = onebill.getInt("amtprecision");
        // These must run before buildReportParamStr, which reads allocDate.getTime() and
        // allocUser; with allocDate still null that call would throw.
        allocDate = new Date();
        allocUser = Long.parseLong(RequestContext.get().getUserId());

        //初始化：根据传入的id创建任务表记录
        String reportParamStr = buildReportParamStr(ids);
        // This parsed copy is reused for every check entry; seq, checkitem, checkdetail and
        // allocresult are overwritten before each write.
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        // The report id ties every check entry and the final status written later to this run.
        Long reportId = MfgfeeAllocReportHelper.initAllocReport(reportParamStr, appNum, 0L);

        DebugInfoMsgHandler msgHandler = new DebugInfoMsgHandler(reportId);
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        mfgfeeAllocHelper.setSaveCalcReport(true);
        // When this flag is true, calculation report header and entry rows are queued, and the
        // bills' old report rows are deleted before insert.
        Boolean isDisableAllocCalcReport = mfgfeeAllocHelper.isDisableAllocCalcReport(appNum);

        try {
            Set<String> allocDimSet = new HashSet<>(6);
            // Rows read here supply costdriver, costcenter and an optional comma list in allocdim.
            DataSet innnerStd = mfgfeeAllocHelper.getCostObjectStd(orgId, appNum);
            Set<Long> costDriverIds = new HashSet<>(16);
            Map<String, String> allocDimMap = new HashMap<>(8);
            StringBuilder allocDimStr = new StringBuilder();
            // Each comma-separated part of an allocdim value adds a column name. Each
            // name gets a trailing comma so the string can prefix a select list: "a,b" yields
            // "a,b," and then "a,b,id,billno,...". The whole value is still stored in allocDimMap
            // under "costcenter@costdriver", for example "1001@2002".
            innnerStd.forEach(s -> {
                costDriverIds.add(s.getLong("costdriver"));
                String allocDim = s.getString("allocdim");
                if (!CadEmptyUtils.isEmpty(allocDim)) {
                    String[] split = allocDim.split(",");
                    if(split!=null&&split.length>0){
                        for (String arr : split) {
                            if (!CadEmptyUtils.isEmpty(arr)&&allocDimSet.add(arr)) {
                                allocDimStr.append(arr).append(",");
                            }
                        }
                    }

                    // Keyed by cost center and cost driver ids; the full comma list is kept and
                    // handed to InnerAllocDimFunction.
                    allocDimMap.put(s.getLong("costcenter") + "@" + s.getLong("costdriver"), allocDim);
                }
            });

            // Standard values for the collected drivers; later steps read costdriver, costcenter,
            // costobject, material, unit and value from these rows.
            DataSet stdAndValue = mfgfeeAllocHelper.getCostObjectStdData(orgId, costAccountId, periodId, appNum, costDriverIds);
            CadDataSetXLogUtil.logDataSet(stdAndValue, debugColName, debugColVal, ResManager.loadKDString("成本动因",
                    "InnerAlloc_8", "macc-cad-algox"), msgHandler);
            //复合成本动因的分配标准值并入分配标准
            String complexDiyNestTips = "";
            try {
                // A failure here does not stop allocation: the message is kept in
                // complexDiyNestTips and reported later as its own check entry with result 2.
                DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costAccountId, periodId, appNum, new ArrayList<>(costDriverIds), "COSTOBJECT", enableMulFactory, false,0L);
                if(complexDs!=null){
                    // Composite rows get a zero id, empty billno and billtypenum and unit 0 so
                    // they line up with stdAndValue for the union. That zero id later sends them
                    // to the formula branch of the calculation report.
                    complexDs = complexDs.select("costdriver,0L as id,'' as billno,org,manuorg,costcenter,costobject,material,value,'' as billtypenum,0 as unit");
                    CadDataSetXLogUtil.logDataSet(complexDs, debugColName, debugColVal, ResManager.loadKDString("复合成本动因费用分配标准",
                            "InnerAlloc_10", "macc-cad-algox"), msgHandler);
                    stdAndValue = stdAndValue.union(complexDs);
                }
            } catch (Exception e){
                logger.error("复合成本动因无法获取分配标准值",e);
                complexDiyNestTips = e.getMessage();
            }


            // allocDimStr ends with a comma when it is not empty, so the dimension columns come
            // first; with no dimensions the list simply starts at id.
            DataSet innerAllocBill = QueryServiceHelper.queryDataSet(algokey, "cad_mfgfeeallocco",
                    allocDimStr + "id,billno,manuorg,benefcostcenter,benefcostcenter.name as benefcostcentername,productgroup,productgroup.grouptype grouptype,costdriver,costdriver.name as costdrivername,amount,baseunit"
                    , idfilter.toArray(), null);
            CadDataSetXLogUtil.logDataSet(innerAllocBill, debugColName, debugColVal, ResManager.loadKDString("成本中心内分配单",
                    "InnerAlloc_11", "macc-cad-algox"), msgHandler);

            //如果费用分配标准包含直接材料/在产品资产的材料成本动因，先获取材料，然后再join到分配标准
            if (isContainMtfStockDriver(costDriverIds)) {
                Set<Long> costObjectIds = new HashSet<>(256);
                // A copy is iterated because reading a DataSet consumes it, and stdAndValue is
                // still needed afterwards.
                stdAndValue.copy().forEach(s -> costObjectIds.add(s.getLong(COSTOBJECT_DIM_PRE)));
                if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                    QFilter idQFilter = new QFilter("id", "in", costObjectIds);
                    DataSet costObjectMatDs = QueryServiceHelper.queryDataSet("getcostobjectmat"
                            , "cad_costobject", "id,material", idQFilter.toArray(), null);
                    // The standard's own material is dropped and replaced by the cost object's
                    // material; the inner join also removes standard rows whose cost object is not
                    // found.
                    stdAndValue = stdAndValue.removeFields("material");
                    stdAndValue = stdAndValue.join(costObjectMatDs, JoinType.INNER)
                            .on(COSTOBJECT_DIM_PRE, "id")
                            .select(stdAndValue.getRowMeta().getFieldNames(), new String[]{"material"})
                            .finish();
                }
            }

            // Ungrouped copy that keeps one row per source document for the calculation report,
            // taken before the values are summed below.
            DataSet sourceStdAndValue = stdAndValue.copy().select("costdriver,id,billno,org,manuorg,costcenter,costobject,billtypenum,value");
            // With multiple factories manuorg stays in the key, so standards of different
            // manufacturing orgs are not merged. For example, rows with values 5 and 7 under one
            // key become a single row with 12.
            if (enableMulFactory) {
                stdAndValue = stdAndValue.groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter", COSTOBJECT_DIM_PRE, "material", "unit"})
                        .sum("value")
                        .finish();
            } else {
                stdAndValue = stdAndValue.groupBy(new String[]{"costdriver", "org", "costcenter", COSTOBJECT_DIM_PRE, "material", "unit"})
                        .sum("value")
                        .finish();
            }
            CadDataSetXLogUtil.logDataSet(stdAndValue, debugColName, debugColVal, ResManager.loadKDString("分组后的分配标准",
                    "InnerAlloc_12", "macc-cad-algox"), msgHandler);

            DataSet pgDs = null;
            // Only bills that reference a product group are read here.
            DynamicObjectCollection productGroups = QueryServiceHelper.query("cad_mfgfeeallocco", "productgroup"
                    , new QFilter[]{idfilter, new QFilter("productgroup", "!=", 0)});
            if (productGroups != null && !productGroups.isEmpty()) {
                Set<Long> pgIds = new HashSet<>(productGroups.size());
                for(DynamicObject productGroup:productGroups){
                    pgIds.add(productGroup.getLong("productgroup"));
                }
                if (!pgIds.isEmpty()) {
                    QFilter pgIdQf = new QFilter("id", "in", pgIds);
                    // Only groups of type 3 are fetched; their entries list the allowed material
                    // and auxpty pairs, each tagged hint '1' for the filter applied after the cost
                    // object join.
                    QFilter groupTypeQf = new QFilter("grouptype", "=", "3");
                    pgDs = QueryServiceHelper.queryDataSet("doInnerAlloc.queryPg"
                            , "cad_productintogroup"
                            , "id productgroup,entryentity.material material,entryentity.auxpty auxpty,'1' hint"
                            , new QFilter[]{pgIdQf, groupTypeQf}, "id desc");
                }
            }

            if (enableMulFactory) {
                // The left join keeps bills with no matching standard; they come out with a null
                // costobject and are reported at the first check. A bill with n matching standard
                // rows becomes n rows.
                innerAllocBill = innerAllocBill.join(stdAndValue.copy(), JoinType.LEFT)
                        .on("benefcostcenter", "costcenter")
                        .on("costdriver", "costdriver")
                        .on("manuorg", "manuorg")
                        .select(innerAllocBill.getRowMeta().getFieldNames(),
                                new String[]{"unit", COSTOBJECT_DIM_PRE, "material", "value"})
                        .finish();
            } else {
                innerAllocBill = innerAllocBill.join(stdAndValue.copy(), JoinType.LEFT)
                        .on("benefcostcenter", "costcenter")
                        .on("costdriver", "costdriver")
                        .select(innerAllocBill.getRowMeta().getFieldNames(),
                                new String[]{"unit", COSTOBJECT_DIM_PRE, "material", "value"})
                        .finish();
            }


            // stdAndValue is iterated directly here because it is not read after this loop.
            Set<Long> costObjectIds = new HashSet<>(256);
            for (Row row : stdAndValue) {
                costObjectIds.add(row.getLong(COSTOBJECT_DIM_PRE));
            }
            QFilter qfCostObjectId = new QFilter("id", "in", costObjectIds);
            // allocDimStr pulls the same dimension columns from the cost object; they are aliased
            // with the costobject prefix so they do not clash with the bill's own dimension
            // columns.
            DataSet costObjectData = QueryServiceHelper.queryDataSet("macc-innerAlloc"
                    , "cad_costobject", allocDimStr + "id,producttype,isoutsource,material,auxpty"
                    , qfCostObjectId.toArray(), null);
            List<String> costObjectFields = Lists.newArrayList("producttype", "isoutsource", "auxpty");
            allocDimSet.forEach(s -> costObjectFields.add(s + " as " + COSTOBJECT_DIM_PRE + s));
            innerAllocBill = innerAllocBill.leftJoin(costObjectData).on(COSTOBJECT_DIM_PRE, "id")
                    .select(innerAllocBill.getRowMeta().getFieldNames(), costObjectFields.toArray(new String[0])).finish();

            // The AlgoX job runs only when some standard defines allocation dimensions; otherwise
            // the rows go on unchanged.
            if (!CadEmptyUtils.isEmpty(allocDimSet)) {
                // 按受益成本中心和成本动因分组处理分配维度
                JobSession session = AlgoX.createSession("InnerAlloc.doInnerAlloc");
                Input processingAllocInput = new DataSetInput(innerAllocBill);
                DataSetX dataSetX = session.fromInput(processingAllocInput);
                InnerAllocDimFunction function = new InnerAllocDimFunction(innerAllocBill.getRowMeta(), allocDimMap);
                // Rows are grouped by receiving cost center and cost driver, and each group is
                // passed to InnerAllocDimFunction. The output uses the input row meta, so later
                // steps read the same fields.
                DataSetX mainDataSet = dataSetX.groupBy(new String[]{"benefcostcenter", "costdriver"})
                        .reduceGroup(function);
                DataSetOutput dataSetOutput = new DataSetOutput(innerAllocBill.getRowMeta());
                String resultId = dataSetOutput.getId();
                mainDataSet.output(dataSetOutput);
                try {
                    // A commit running past 60 minutes throws a timeout, which reaches the outer
                    // catch and fails the run.
                    session.commit(60, TimeUnit.MINUTES);
                } catch (CommitTimeoutException | RunningTimeoutException e) {
                    throw e;
                }
                innerAllocBill = session.readDataSet(resultId);
            }
            CadDataSetXLogUtil.logDataSet(innerAllocBill, debugColName, debugColVal, ResManager.loadKDString("参与分配数据",
                    "InnerAlloc_13", "macc-cad-algox"), msgHandler);
            int reportSeq = 0;
            // Copied before filtering so the rows without a cost object can go to the report as
            // the detail of this check, while innerAllocBill continues.
            DataSet noncostobject = innerAllocBill.copy().filter("costobject is null");
            String fcheckitem = ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值", "InnerAlloc_0", "macc-cad-algox");
            String fcheckdetail = ResManager.loadKDString("查看详情", "InnerAlloc_1", "macc-cad-algox");
            // reportSeq numbers the check entries in write order: 1 for a missing standard, 2 for
            // a zero total, 3 for the composite driver lookup.
            reportParamJs.put("seq", ++reportSeq);
            reportParamJs.put("checkitem", fcheckitem);
            reportParamJs.put("checkdetail", fcheckdetail);
            reportParamJs.put("allocresult", "1");
            reportParamJs.put("detailInfo", ResManager.loadKDString("没有符合的分配标准/分配标准值", "InnerAlloc_2", "macc-cad-algox"));
            MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), noncostobject);
            //只保留有成本对象且产品类型为C的数据
            innerAllocBill = innerAllocBill.filter("costobject is not null and producttype = 'C'");
            // With no usable rows the report is closed with status 3 and nothing reaches the entry
            // tables.
            if (innerAllocBill.isEmpty()) {
                //没有可分配的数据时，报告状态为3
                MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
                return AllocResultEnum.Failure.getResult();
            }

            if (pgDs != null && !pgDs.isEmpty()) {
                innerAllocBill = innerAllocBill.leftJoin(pgDs).on("productgroup", "productgroup")
                        .on("material", "material")
                        .on("auxpty", "auxpty")
                        .select(innerAllocBill.getRowMeta().getFieldNames(), new String[]{"hint"})
                        .finish();
                // AND binds tighter than OR. Rows of a type 3 group are kept only when their
                // material and auxpty matched a group entry, while rows with no group or another
                // group type pass as they are.
                innerAllocBill = innerAllocBill.filter("hint='1' and productgroup!=0L and grouptype=='3' or productgroup=0L or productgroup!=0L and grouptype!='3'");
                CadDataSetXLogUtil.logDataSet(innerAllocBill, debugColName, debugColVal, ResManager.loadKDString("关联产品组后最终分配数据",
                        "InnerAlloc_14", "macc-cad-algox"), msgHandler);
            }
            //计算每张分配单的分配标准值合计
            DataSet totalnotprod = innerAllocBill.copy().executeSql("select id,benefcostcenter,costdriver,sum(value) totalvalue group by id,benefcostcenter,costdriver");
            //关联合计值
            innerAllocBill = innerAllocBill.join(totalnotprod, JoinType.INNER)
                    .on("id", "id")
                    .select(innerAllocBill.getRowMeta().getFieldNames(), new String[]{"totalvalue"})
                    .finish();
            // Bills whose standard values sum to zero cannot be divided; they are reported here
            // and removed by the filter below.
            DataSet totalValueEuqalsZero = innerAllocBill.copy().filter("totalvalue=0");
            fcheckitem = ResManager.loadKDString("分配标准值合计为0。", "InnerAlloc_3", "macc-cad-algox");
            reportParamJs.put("seq", ++reportSeq);
            reportParamJs.put("checkitem", fcheckitem);
            reportParamJs.put("checkdetail", fcheckdetail);
            reportParamJs.put("allocresult", "1");
            reportParamJs.put("detailInfo", ResManager.loadKDString("分配标准值合计为0。如修改分配标准，需重新导入数据。", "InnerAlloc_4", "macc-cad-algox"));
            MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), totalValueEuqalsZero);

            //复合成本动因自定义维度检查
            fcheckitem = ResManager.loadKDString("复合成本动因无法获取分配标准值。", "InnerAlloc_5", "macc-cad-algox");
            reportParamJs.put("seq", ++reportSeq);
            reportParamJs.put("checkitem", fcheckitem);
            reportParamJs.put("checkdetail", complexDiyNestTips);
            // Result 2 is used only when the composite driver lookup failed; otherwise this entry
            // is written with result 1 and an empty detail.
            if (StringUtils.isNotEmpty(complexDiyNestTips)) {
                reportParamJs.put("allocresult", "2");
            } else {
                reportParamJs.put("allocresult", "1");
            }
            MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), null);

            // Zero-value rows are dropped too, so no entry gets a zero share.
            innerAllocBill = innerAllocBill.filter("totalvalue!=0 and value!=0");
            // Each row's share of the bill amount. For example, amount 1000 with values 30 and 70
            // (total 100) gives 300 and 700; dealCurList rounds these and recomputes the last one.
            innerAllocBill = innerAllocBill.addField("amount*value/totalvalue", "allocamount");
            if (enableMulFactory) {
                if (innerAllocBill.isEmpty()) {
                    //没有可分配的数据时，报告状态为3
                    MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
                    return AllocResultEnum.Failure.getResult();
                }
                // Sorting by id keeps each bill's rows contiguous for the loop. Sorting by value
                // ascending puts the row with the largest value last, so it takes the rounding
                // difference.
                innerAllocBill = innerAllocBill.orderBy(new String[]{"id", "benefcostcenter", "costdriver", "value"});
                List<Row> curList = new ArrayList<>(10);
                // -1 means no bill has been seen yet; each change of id flushes the collected rows
                // to dealCurList.
                long flagId = -1;
                // A copy is iterated because innerAllocBill is joined again for the calculation
                // report.
                for (Row row1 : innerAllocBill.copy()) {
                    if (flagId == -1) {
                        flagId = row1.getLong("id");
                        curList.add(row1);
                        continue;
                    }
                    if (!row1.getLong("id").equals(flagId)) {
                        dealCurList(curList, orgId, costAccountId, periodId, appNum, isDisableAllocCalcReport);
                        curList.clear();
                        curList.add(row1);
                        flagId = row1.getLong("id");
                    } else {
                        curList.add(row1);
                    }
                }
                // Flushes the final bill, since the loop sees no later id change for it; curList
                // holds rows because the empty case already returned.
                dealCurList(curList, orgId, costAccountId, periodId, appNum, isDisableAllocCalcReport);
            } else {
                //没有可分配的数据时，报告状态为3
                if (innerAllocBill.isEmpty()) {
                    MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
                    return AllocResultEnum.Failure.getResult();
                }
                innerAllocBill = innerAllocBill.orderBy(new String[]{"id", "benefcostcenter", "costdriver", "value"});
                List<Row> curList = new ArrayList<>(10);
                long flagId = -1;
                for (Row row1 : innerAllocBill.copy()) {
                    if (flagId == -1) {
                        flagId = row1.getLong("id");
                        curList.add(row1);
                        continue;
                    }
                    if (!row1.getLong("id").equals(flagId)) {
                        dealCurList(curList, orgId, costAccountId, periodId, appNum, isDisableAllocCalcReport);
                        curList.clear();
                        curList.add(row1);
                        flagId = row1.getLong("id");
                    } else {
                        curList.add(row1);
                    }
                }
                // Same final flush as the other branch.
                dealCurList(curList, orgId, costAccountId, periodId, appNum, isDisableAllocCalcReport);
            }


            // Builds the calculation report entry parameters; the header rows were already queued
            // in dealCurList under the same flag.
            if (isDisableAllocCalcReport) {
                //计算可能是公式或者简单的计算
                //分2步进行，第一步，先组装成源头分配标准，第二步与计算结果进行合并
                DataSet innerReportDs;

                if (enableMulFactory) {
                    // Source standard rows are matched to allocated rows by cost center, driver
                    // and cost object, plus manuorg with multiple factories. This shows which
                    // allocation bill each row fed, and that bill id becomes innerallocid.
                    innerReportDs = sourceStdAndValue.join(innerAllocBill, JoinType.LEFT)
                            .on("manuorg", "manuorg")
                            .on("costcenter", "benefcostcenter")
                            .on("costdriver", "costdriver")
                            .on(COSTOBJECT_DIM_PRE, COSTOBJECT_DIM_PRE)
                            .select(sourceStdAndValue.getRowMeta().getFieldNames(), new String[]{"id as innerallocid"})
                            .finish();
                } else {
                    innerReportDs = sourceStdAndValue.join(innerAllocBill, JoinType.LEFT)
                            .on("costcenter", "benefcostcenter")
                            .on("costdriver", "costdriver")
                            .on(COSTOBJECT_DIM_PRE, COSTOBJECT_DIM_PRE)
                            .select(sourceStdAndValue.getRowMeta().getFieldNames(), new String[]{"id as innerallocid"})
                            .finish();
                }
                //过滤没有关联到分配单的数据
                innerReportDs = innerReportDs.filter("innerallocid is not null and innerallocid != 0");

                // Rows with a real source document id are reported as they are, with an empty
                // calcresult.
                DataSet simpleDs = innerReportDs.filter("id is not null and id != 0").addField("''","calcresult");
                // Rows with a zero id came from composite drivers; their details are taken from
                // stored calculation report rows below.
                DataSet formulaDs = innerReportDs.filter("id is null or id == 0");

                QFilter queryQFilter = new QFilter("org", "=", orgId);
                queryQFilter.and(new QFilter("costaccount", "=", costAccountId));
                queryQFilter.and(new QFilter("period", "=", periodId));
                queryQFilter.and(new QFilter("appnum", "=", appNum));
                queryQFilter.and(new QFilter("iscalcdata", "=", Boolean.TRUE));//只查询公式计算数据
                DataSet allocCalcReportRow = QueryServiceHelper.queryDataSet("queryalloccalcreport", "cad_alloccalcreport",
                        "costaccount,manuorg,entryentity.benefcostcenter as costcenter,costdriver,entryentity.costobject costobject,entryentity.bizbillid bizbillid,entryentity.seq seq,entryentity.billtypenum billtypenum,entryentity.billnumber billnumber,entryentity.allocvalue allocvalue,entryentity.calcresult calcresult",
                        queryQFilter.toArray(), null);
                // Each composite row is expanded into the stored rows of the same cost center,
                // driver and cost object. bizbillid, billnumber and allocvalue are renamed to
                // match simpleDs, and distinct removes duplicates the join can produce.
                formulaDs = formulaDs.join(allocCalcReportRow, JoinType.INNER)
                        .on("costcenter", "costcenter")
                        .on("costdriver", "costdriver")
                        .on("costobject", "costobject")
                        .select(new String[]{"manuorg", "costcenter", "innerallocid"}, new String[]{"costobject", "bizbillid as id", "billtypenum", "billnumber as billno", "allocvalue as value", "calcresult", "seq"})
                        .finish()
                        .distinct();

                // simpleDs gets a null seq so both sets share columns; ordering by innerallocid
                // first keeps each bill's rows together for the numbering loop.
                DataSet totalDealReportDs = DataSetUtils.union(formulaDs,simpleDs.addNullField("seq"))
                        .orderBy(new String[]{"innerallocid", "manuorg", "costcenter", "costobject", "seq"});

                int reportEntrySeq = 0;
                long flagInnerAllocId = -1;
                while (totalDealReportDs.hasNext()) {
                    Row row = totalDealReportDs.next();
                    long innerAllocId = row.getLong("innerallocid");
                    // FSeq restarts at 0 for each new bill and counts up within it; for example,
                    // three rows of one bill get 0, 1 and 2.
                    if (flagInnerAllocId == innerAllocId) {
                        reportEntrySeq = reportEntrySeq + 1;
                    } else {
                        reportEntrySeq = 0;
                        flagInnerAllocId = innerAllocId;
                    }
                    // Nulls are replaced by 0, a single space or zero before binding, so every
                    // column receives a value.
                    reportEntryParams.add(new SqlParameter[]{
                            new SqlParameter("fid", Types.BIGINT, innerAllocId),
                            new SqlParameter("FEntryId", Types.BIGINT, MfgfeeAllocHelper.getId()),
                            new SqlParameter("FSeq", Types.BIGINT, reportEntrySeq),
                            new SqlParameter("fcostobjectid", Types.BIGINT, row.getLong("costobject") == null ? 0L : row.getLong("costobject")),
                            new SqlParameter("fbizbillid", Types.BIGINT, row.getLong("id") == null ? 0L : row.getLong("id")),
                            new SqlParameter("fbilltypenum", Types.VARCHAR, row.getString("billtypenum") == null ? " " : row.getString("billtypenum")),
                            new SqlParameter("fbillnumber", Types.VARCHAR, row.getString("billno") == null ? " " : row.getString("billno")),
                            new SqlParameter("fallocvalue", Types.DECIMAL, row.getBigDecimal("value") == null ? BigDecimal.ZERO : row.getBigDecimal("value")),
                            new SqlParameter("fcalcresult", Types.VARCHAR, row.getString("calcresult") == null ? " " : row.getString("calcresult"))
                    });
                }
            }
        } catch (Exception e) {
            logger.error("成本中心内分配失败：", e);
            // Seq 99 sets the error entry apart from the numbered check entries.
            reportParamJs.put("seq", 99);
            reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "InnerAlloc_6", "macc-cad-algox"));
            String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。", "InnerAlloc_7", "macc-cad-algox") : e.getMessage();
            // The detail keeps at most the first 255 characters of the message.
            reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
            reportParamJs.put("allocresult", "2");
            MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), null);
            // 更新任务表，表明执行失败
            MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
            return AllocResultEnum.Failure.getResult();
        }
        logger.info(String.format("【成本中心内分配-分配并构造sql生成】耗时:%s", System.currentTimeMillis() - start));

        String result;
        try {
            logger.info("中心内分配:开始执行日志插入，共 {} 条", billParams.size());

            //批量插入数据行
            String idSqlSet = MfgfeeAllocHelper.setToSql(idSet);
            // Old entries are deleted first, so a rerun replaces a bill's allocation lines rather
            // than adding to them.
            DB.execute(DBRoute.of("cal"), "delete from t_cad_mfgfeealloccoentry where fid in " + idSqlSet);
            if (isDisableAllocCalcReport) {
                // Report headers and entries use the allocation bill id as fid, so the same id
                // list removes both.
                DB.execute(DBRoute.of("cal"), "delete from t_cad_alloccreportentry where fid in " + idSqlSet);
                DB.execute(DBRoute.of("cal"), "delete from t_cad_alloccalcreport where fid in " + idSqlSet);
            }
            if (entryParams.size() > 0) {
                DB.executeBatch(DBRoute.of("cal"), insert_innerAllocEntry_sql, entryParams);
            }
            //更新分配单
            if (billParams.size() > 0) {
                DB.executeBatch(DBRoute.of("cal"), update_InnerAllocBill_sql, billParams);
            }
            //分配报告
            if (reportBillParams.size() > 0 && isDisableAllocCalcReport) {
                DB.executeBatch(DBRoute.of("cal"), insert_allocCalReport_sql, reportBillParams);
            }
            //分配报告分录
            if (reportEntryParams.size() > 0) {
                DB.executeBatch(DBRoute.of("cal"), insert_allocCalReportEntry_sql, reportEntryParams);
            }
            logger.info("中心内分配:结束日志插入");

            // Status 1 marks the report complete, and its return value becomes the method result.
            result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "1");
        } catch (Exception e) {
            logger.error("成本中心内分配失败", e);
            reportParamJs.put("seq", 99);
            reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "InnerAlloc_6", "macc-cad-algox"));
            String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。", "InnerAlloc_7", "macc-cad-algox") : e.getMessage();
            reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
            reportParamJs.put("allocresult", "2");
            MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), null);
            // 更新任务表，表明执行失败
            result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
        }

        // Timed from the same start as the earlier log, so this figure includes the allocation
        // phase.
        logger.info(String.format("【成本中心内分配-执行sql】耗时:%s", System.currentTimeMillis() - start));

        return result;
    }

    /**
     * 判断费用分配标准动因是否包含：直接材料/在产品资产的材料成本动因
     */
    private boolean isContainMtfStockDriver(Set<Long> costDriverIds) {
        // 标准动因中直接包含时无需查询复合成本动因
        if(costDriverIds.contains(CostDriverIdConstant.MFT_STOCK_SCA) || costDriverIds.contains(CostDriverIdConstant.MFT_STOCK_ACA)){
            // A plain driver that matches either constant answers the question without querying
            // the composite drivers.
            return true;
        }

        // 查询复合成本动因
        QFilter qFilter = new QFilter("id", "in", costDriverIds);
        // Only composite drivers among the ids are queried, since plain ones were fully checked by
        // the contains test above.
        qFilter.and("iscomplexcd", "=", true);
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet("getcostdriver", "cad_costdriver",
                "id,formula,number,name,costtype", qFilter.toArray(), null);

        // 获取动因公式，替换名称为动因id，并判断是否存在直接材料/在产品资产的材料成本动因
        for (Row row : costCenterComplexDriverDs) {
            String formula = row.getString("formula");
            String currentNumber = row.getString("number");
            String currentName = row.getString("name");
            long complexDriverId = row.getLong("id");

            try {
                // 获取完整的成本动因公式
                formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
            } catch (KDBizException e) {
                // The formula is logged before rethrowing, so a formula that cannot be expanded
                // fails the whole allocation through the caller's catch.
                logger.error("getCompleteFormula error, formula is:{}", formula);
                throw e;
            }

            // After expansion the formula is searched as text for the two driver ids; the first
            // composite driver containing either one returns true.
            if (formula.contains(String.valueOf(CostDriverIdConstant.MFT_STOCK_SCA))
                    || formula.contains(String.valueOf(CostDriverIdConstant.MFT_STOCK_ACA))) {
                return true;
            }
        }

        // Also reached when costDriverIds holds no composite drivers.
        return false;
    }

    /**
     * Queues the entry rows of one bill; every row in curList must share an id and carry the
     * bill's amount and totalvalue. Rows before the last get allocamount rounded to amtprecision,
     * and the last gets amount minus their sum; amount 100 over three equal values at precision 2
     * gives 33.33, 33.33 and 33.34.
     */
    private void dealCurList(List<Row> curList, long orgId, long costAccountId, long periodId, String appNum, Boolean isDisableAllocCalcReport) {
        Long id = curList.get(0).getLong("id");
        // Recorded so the persist step deletes this bill's old entries before inserting the new
        // ones.
        idSet.add(id);
        int seq = 0;
        BigDecimal allocSum = BigDecimal.ZERO;
        for (Row row : curList) {
            // value is written to fallocvalue at scale 10, and totalvalue becomes the bill's
            // driver quantity.
            BigDecimal value = row.getBigDecimal("value").setScale(10, RoundingMode.HALF_UP);
            BigDecimal totalvalue = row.getBigDecimal("totalvalue").setScale(10, RoundingMode.HALF_UP);
            String outsourcetype = "";
            // Outsourced cost objects are marked C; the others get an empty string.
            if (row.getBoolean("isoutsource")) {
                outsourcetype = "C";
            }
            // seq counts rows already queued, so it equals size minus one only on the last row.
            if (seq == curList.size() - 1) {
                // 最后一行取差额，保证分录金额合计等于单据金额
                BigDecimal allocAmt = row.getBigDecimal("amount").subtract(allocSum);
                entryParams.add(new SqlParameter[]{
                        new SqlParameter("fid", Types.BIGINT, id),
                        new SqlParameter("FEntryId", Types.BIGINT, MfgfeeAllocHelper.getId()),
                        new SqlParameter("FSeq", Types.BIGINT, seq++),
                        new SqlParameter("fmaterialid", Types.BIGINT, row.getLong("material")),
                        new SqlParameter("fcostobjectid", Types.BIGINT, row.getLong(COSTOBJECT_DIM_PRE)),
                        new SqlParameter("fallocamt", Types.DECIMAL, allocAmt),
                        new SqlParameter("fallocvalue", Types.DECIMAL, value),
                        new SqlParameter("fauxptyid", Types.BIGINT, row.getLong("auxpty")),
                        new SqlParameter("foutsourcetype", Types.NVARCHAR, outsourcetype)
                });
                // Actual rate is the amount per unit of driver, to 10 significant digits; for
                // example 1000 / 100 = 10. totalvalue is non-zero because zero totals were
                // filtered out earlier.
                BigDecimal ratio = row.getBigDecimal("amount").divide(totalvalue, new MathContext(10, RoundingMode.HALF_UP));
                // Queued only on the last row, so each bill gets exactly one update.
                billParams.add(new SqlParameter[]{
                        new SqlParameter("fcostdriverqty", Types.DECIMAL, totalvalue),
                        new SqlParameter("factualrate", Types.DECIMAL, ratio),
                        new SqlParameter("fallocorid", Types.BIGINT, allocUser),
                        new SqlParameter("falloctime", Types.DATE, allocDate),
                        new SqlParameter("fid", Types.BIGINT, id)
                });

                if (isDisableAllocCalcReport) {
                    // The header reuses the bill id as fid, so report entries built later with
                    // innerallocid attach to it.
                    reportBillParams.add(new SqlParameter[]{
                            new SqlParameter("fid", Types.BIGINT, id),
                            new SqlParameter("forgid", Types.BIGINT, orgId),
                            new SqlParameter("fcostaccountid", Types.BIGINT, costAccountId),
                            new SqlParameter("fmanuorgid", Types.BIGINT, row.getLong("manuorg")),
                            new SqlParameter("fperiodid", Types.BIGINT, periodId),
                            new SqlParameter("fcostcenterid", Types.BIGINT, row.getLong("benefcostcenter")),
                            new SqlParameter("fallocbillno", Types.VARCHAR, row.getString("billno")),
                            new SqlParameter("fcostdriverid", Types.BIGINT, row.getLong("costdriver")),
                            new SqlParameter("fbaseunitid", Types.BIGINT, row.getLong("baseunit")),
                            new SqlParameter("falloctime", Types.DATE, allocDate),
                            new SqlParameter("fappnum", Types.VARCHAR, appNum)
                    });
                }

            } else {
                // Rounded to the currency precision and added to allocSum, which the last row
                // subtracts from the amount.
                BigDecimal allocAmt = row.getBigDecimal("allocamount").setScale(amtprecision, RoundingMode.HALF_UP);
                allocSum = allocSum.add(allocAmt);
                entryParams.add(new SqlParameter[]{
                        new SqlParameter("fid", Types.BIGINT, id),
                        new SqlParameter("FEntryId", Types.BIGINT, MfgfeeAllocHelper.getId()),
                        new SqlParameter("FSeq", Types.BIGINT, seq++),
                        new SqlParameter("fmaterialid", Types.BIGINT, row.getLong("material")),
                        new SqlParameter("fcostobjectid", Types.BIGINT, row.getLong(COSTOBJECT_DIM_PRE)),
                        new SqlParameter("fallocamt", Types.DECIMAL, allocAmt),
                        new SqlParameter("fallocvalue", Types.DECIMAL, value),
                        new SqlParameter("fauxptyid", Types.BIGINT, row.getLong("auxpty")),
                        new SqlParameter("foutsourcetype", Types.NVARCHAR, outsourcetype)
                });
            }
        }
    }

    /**
     * Reads one bill again and serializes its org, manuorg, cost account, period and currency,
     * together with fixed taskname and status codes, into the JSON passed to initAllocReport and
     * writeReport. starttime and executor come from allocDate and allocUser, so both must already
     * be set.
     */
    private String buildReportParamStr(List<Long> ids) {
        QFilter idfilter = new QFilter("id", "in", ids);
        DynamicObject onebill = QueryServiceHelper.queryOne("cad_mfgfeeallocco",
                "org,costaccount,manuorg,period,currency,currency.amtprecision amtprecision"
                , idfilter.toArray());
        long orgId = onebill.getLong("org");
        long manuorgId = onebill.getLong("manuorg");
        long periodId = onebill.getLong("period");
        long costAccountId = onebill.getLong("costaccount");
        long currencyId = onebill.getLong("currency");

        JSONObject reportParamJs = new JSONObject();
        reportParamJs.put("taskname", "4");
        reportParamJs.put("org", orgId);
        reportParamJs.put("manuorg", manuorgId);
        reportParamJs.put("costaccount", costAccountId);
        reportParamJs.put("period", periodId);
        reportParamJs.put("currency", currencyId);
        reportParamJs.put("starttime", allocDate.getTime());
        reportParamJs.put("status", "4");
        reportParamJs.put("executor", allocUser);
        reportParamJs.put("detailInfo", "");
        return reportParamJs.toString();
    }
}
