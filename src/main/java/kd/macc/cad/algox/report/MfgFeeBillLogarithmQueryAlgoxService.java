/*
 * Builds the manufacturing-fee collection difference report as one DataSet, comparing amounts from
 * a general-ledger balance service and from payable bills against rows of cad_mfgfeebill.
 * getQueryDataSet runs the ledger branch when the source-system string contains "A" and the
 * payable branch when it contains "B", and unions the two when both run. The ledger branch goes
 * getGlData → getSrcDataSet → queryGLData, matching ledger account totals to collection rows by
 * account, then adds per-account subtotal rows and a grand-total row. The payable branch loads
 * current and earlier bills through queryApDataSet and links them to process orders through
 * queryOmMftOrder. It then derives amounts in an AlgoX job in resultDataDeal and keeps only lines
 * that differ from collection rows read by getTarAPDataSet.
 */
package kd.macc.cad.algox.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.algox.constants.BalanceQueryParam;
import kd.macc.cad.algox.constants.MfgFeeBillLogarithmParam;
import kd.macc.cad.algox.report.function.MfgAmountDealFunction;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DatSetXUtils;
import kd.macc.cad.algox.utils.DataSetUtils;

/**
 * Instance fields are never reassigned, so an instance keeps no per-call state; each call reads
 * what it needs from the MfgFeeBillLogarithmParam passed in, and getGlData writes the dimension
 * key set back onto that param.
 */
public class MfgFeeBillLogarithmQueryAlgoxService {

    private static final Log LOGGER = LogFactory.getLog(MfgFeeBillLogarithmQueryAlgoxService.class);

    /**
     * Left-join projection in queryGLData: ledger-side columns for accounts that may lack
     * collection rows; the collection account is selected separately as collectaccount to detect a
     * missing match.
     */
    private String[] LEFT_CLOUMN_S = new String[] { "accountorg", "accountnumber",
            "biztotalamount" };
    /**
     * Right-join projection in queryGLData: collection-side columns, renamed so that bizaccountorg
     * and account line up with the names accountorg and mfgaccount used by the other join parts.
     */
    private String[] RIGHT_CLOUMN_T = new String[] { "bizaccountorg AS accountorg", "account as mfgaccount",
            "costcenter", "expenseitem", "totalamount" };
    /**
     * Inner-join projection: mfgaccount is taken from accountnumber, which equals the collection
     * account on every inner-joined row because the join is on those two columns.
     */
    private String[] ALL_CLOUMN = new String[] { "accountnumber","accountnumber AS mfgaccount", "biztotalamount", "costcenter", "expenseitem", "totalamount" };

    /**
     * Every query in this class passes a key built here, e.g. queryOmMftOrder uses
     * mfgthm_queryOmMftOrder.
     */
    protected String getAlgoKey(String methodName) {
        return "mfgthm_" + methodName;
    }

    /**
     * Returns null when the source-system string contains neither "A" nor "B"; contains() is a
     * substring test, so a value holding both letters runs both branches and unions their rows.
     */
    public DataSet getQueryDataSet(MfgFeeBillLogarithmParam mfgParam) {
        long time = System.currentTimeMillis();
        String srcSys = mfgParam.getSrcsys();
        DataSet dataSet = null;
        if(srcSys.contains("A")) {
            LOGGER.info("制造费用归集差异表查询-来源业务系统为总账开始！");
            // 查询财务云差异表数据
            dataSet = queryGLData(mfgParam);

            // 源值总额
            DataSet  glDs = dataSet.select("accountnumber,biztotalamount").distinct();

            // queryGLData repeats an account's ledger total on every inner-joined collection row,
            // so the distinct (account, amount) pairs keep one copy per account: ledger 100 paired
            // with collection rows 40 and 70 gives two rows of (6601, 100) but one after distinct,
            // and the sums below see 100, not 200.
            DataSet glAccountDs = glDs;
            // Ledger total per account; right-join rows from queryGLData carry a null
            // accountnumber and form their own null group here, which the left-join filter below
            // removes.
            DataSet smallGlTotalDs = glAccountDs.groupBy(new String[] { "accountnumber" }).sum("biztotalamount").finish();
            // Grand ledger total as a single row; the constant type column exists only as a join
            // key so this row can be paired with mfgToTalDs when building totalDs.
            DataSet glToTalDs =glAccountDs.groupBy().sum("biztotalamount").finish().addField("'total'","type");

            // Grand collection total over every row of the ledger branch, tagged 'total' for the
            // same pairing.
            DataSet mfgToTalDs =  dataSet.groupBy().sum("totalamount").finish().addField("'total'","type");

            // 目标总额（小类）
            DataSet smallMfgToTalDs = dataSet.groupBy(new String[]{"mfgaccount"}).sum("totalamount").finish().addField("'small'","type");

            // 总账有、制造费用归集无
            DataSet dataSetLeft = smallGlTotalDs.leftJoin(smallMfgToTalDs).on("accountnumber","mfgaccount")
                    .select(new String[]{ "accountnumber","biztotalamount" },new String[]{"mfgaccount"}).finish();

            // 总账无、制造费用归集有
            DataSet dataSetRight = smallGlTotalDs.rightJoin(smallMfgToTalDs).on("accountnumber","mfgaccount")
                    .select(new String[]{ "accountnumber" },new String[]{"mfgaccount","totalamount"}).finish();

            // 都有
            DataSet dataSetInner = smallGlTotalDs.join(smallMfgToTalDs,JoinType.INNER).on("accountnumber","mfgaccount")
                    .select(new String[]{ "accountnumber","biztotalamount","totalamount" }).finish();
            // Keeps ledger accounts with no collection counterpart (mfgaccount null or 0); the
            // accountnumber check drops the null-key group formed by right-join rows.
            dataSetLeft = dataSetLeft.filter("(mfgaccount is null or mfgaccount = 0) and (accountnumber is not null and accountnumber != 0)")
                    .removeFields(new String[]{"mfgaccount"}).addNullField(new String[]{"totalamount"});
            // Ledger-only account: collected counts as zero, so ledger 100 gives a difference of
            // -100.
            dataSetLeft = dataSetLeft.addField("0 - biztotalamount","diffamount");

            // Collection-only accounts, symmetric to the left side; the select sets the same three
            // columns in the same order as the inner rows before diffamount is added.
            dataSetRight = dataSetRight.filter("(accountnumber is null or accountnumber = 0) and (mfgaccount is not null and mfgaccount != 0)")
                    .addNullField(new String[]{"biztotalamount"}).select("accountnumber,biztotalamount,totalamount");
            // Collection-only account: collected 70 with no ledger amount gives a difference of
            // 70.
            dataSetRight = dataSetRight.addField("totalamount - 0","diffamount");

            // 财务云-制造-都有
            dataSetInner = dataSetInner.addField("totalamount - biztotalamount","diffamount");
            // Matched accounts get totalamount - biztotalamount, e.g. 110 collected against 100 in
            // the ledger gives 10; the union then holds one subtotal row per account, matched or
            // not.
            dataSetInner = dataSetInner.union(dataSetLeft).union(dataSetRight);
            // Subtotal rows get linetype 0 and periodname '1', detail rows periodname '0', and the
            // grand total linetype 1, so the final sort places an account's detail rows before its
            // subtotal and the grand-total row last.
            dataSetInner = dataSetInner.addField("'1'","periodname").addField("0","linetype");
            // Null columns give the subtotal rows the remaining report columns so they can be
            // unioned with the detail rows.
            dataSetInner = dataSetInner.addNullField(new String[]{ "accountorg","period","costcenter","localamt","expenseitem","costaccountfield","mfgcurrency"});


            // 总额
            DataSet totalDs = mfgToTalDs.join(glToTalDs).on("type","type").select(new String[]{"totalamount"},new String[]{"biztotalamount" }).finish();
            // The grand-total row: linetype 1, periodname '2' and the difference of the two
            // totals, e.g. 1000 collected against 950 in the ledger gives 50.
            totalDs = totalDs.addFields(new String[]{"1","'2'","totalamount - biztotalamount"},new String[]{"linetype","periodname","diffamount"});
            totalDs = totalDs.addNullField(new String[]{ "accountorg","period","accountnumber","mfgaccount","costcenter","localamt","expenseitem","costaccountfield","mfgcurrency"});

            // 制造
            dataSet = dataSet.addField("'0'","periodname").addField("0","linetype");
            // Subtotal, grand-total and detail rows are combined here; the orderBy that follows
            // alone decides their final order.
            dataSet = DataSetUtils.union(totalDs,dataSet);
            dataSet = DataSetUtils.union(dataSetInner,dataSet);
            dataSet = dataSet.orderBy(new String[] { "linetype","accountnumber", "periodname asc", "costcenter" });
            LOGGER.info("制造费用归集差异表查询-来源业务系统为总账结束！");
        }
        // Payable rows are unioned after the ledger rows when both branches run, or form the whole
        // result when only this branch runs.
        if(srcSys.contains("B")) {
            LOGGER.info("制造费用归集差异表查询-来源业务系统为应付开始！");
            DataSet dataApSet = queryAPData(mfgParam);
            if (dataSet == null) {
                dataSet = dataApSet;
            } else {
                dataSet = DataSetUtils.union(dataSet, dataApSet);
            }
            LOGGER.info("制造费用归集差异表查询-来源业务系统为应付结束！");
        }
        LOGGER.info("制造费用归集差异表查询耗时：{}ms", System.currentTimeMillis() - time);
        LOGGER.info("制造费用归集差异表查询结束！");
        return dataSet;
    }

    private DataSet queryAPData(MfgFeeBillLogarithmParam mfgParam) {
        // Exchange-rate cache shared by the three queryApDataSet calls below, keyed by rate table
        // and rate date, so each pair is looked up once per report.
        Map<String,Object> paramMap  = new HashMap<>(16);
        // 应付已审核的数据：财务入账、商务入账

        DataSet fiApDataSet = queryApDataSet(mfgParam,"fi",paramMap);
        // Current-period financial bills (AP_FI) and business bills (AP_BUS), both limited to the
        // period's book dates.
        DataSet busApDataSet = queryApDataSet(mfgParam,"bus",paramMap);

        // 商务入账和财务入账的并集作为基础数据
        DataSet apDataSet = DataSetUtils.union(fiApDataSet.copy(), busApDataSet.copy());

        // 以前期间的商务入账数据
        DataSet preBusApDataSet = queryApDataSet(mfgParam,"",paramMap);

        // 工序订单
        // 组织+应付基础数据的核心单据
        Long orgId = mfgParam.getOrg().getLong("id");
        // Process orders whose entries reference the core bills and entry sequences found in
        // either bill type.
        DataSet omMftOrderDataSet = queryOmMftOrder(orgId,apDataSet);

        // 以前期间来源为商务入账的制造费用归集数据
        DataSet preMfgDataSet  = getTarAPDataSet(mfgParam,new String[]{"AP_BUS"},"<");

        // 开始计算
        DataSet resultApDataSet = resultDataDeal(fiApDataSet,busApDataSet,preBusApDataSet,omMftOrderDataSet,preMfgDataSet);


        // Current-period collection rows from either payable bill type; the earlier-period call
        // above passes "<" instead of "=" as the comparison on the period id.
        String[] srcbilltype = {"AP_BUS","AP_FI"};
        // 本期来源为应付的制造费用归集数据
        DataSet tDataSet = getTarAPDataSet(mfgParam,srcbilltype,"=");
        // One row per source line, cost center, expense item and bill type, with collected amounts
        // summed and all collection bill numbers joined into billno.
        tDataSet = tDataSet
                .groupBy(new String[]{ "accountorg","costcenter","srcbillnumber","srcbillrow","expenseitem","srcbilltype","calexpenseitem"})
                .sum("totalamount")
                .groupConcat("billno")
                .finish();

        // Payable-derived lines with their collection rows. A line is kept when no collection row
        // exists (billno null), when both expense items are 0 and the amounts differ, or when both
        // are positive and the items or amounts differ; a line with one expense item 0 and the
        // other positive meets no branch and is dropped.
        DataSet leftDs = resultApDataSet.leftJoin(tDataSet)
                .on("srcbillnumber","srcbillnumber")
                .on("srcbillrow","srcbillrow")
                .on("srcbilltype","srcbilltype")
                .select(new String[]{"accountorg","bizexpenseitem","localamt","srcbilltype"},
                        new String[] { "costcenter", "billno", "expenseitem", "totalamount", "calexpenseitem" })
                .finish()
                .filter("billno is null or (" + "" +
                        "bizexpenseitem = 0 and calexpenseitem = 0 and localamt != totalamount) or " +
                        "(bizexpenseitem > 0 and calexpenseitem > 0 and (bizexpenseitem != calexpenseitem or localamt != totalamount))");

        // Collection rows with their payable lines, filtered the same way, except that a missing
        // payable line shows as a null localamt.
        DataSet rightDs = resultApDataSet.rightJoin(tDataSet)
                .on("srcbillnumber","srcbillnumber")
                .on("srcbillrow","srcbillrow")
                .on("srcbilltype","srcbilltype")
                .select(new String[]{"bizexpenseitem","localamt"},new String[] { "accountorg", "expenseitem", "costcenter", "billno", "totalamount","srcbilltype","calexpenseitem" })
                .finish()
                .filter("localamt is null or (" + "" +
                        "bizexpenseitem = 0 and calexpenseitem = 0 and localamt != totalamount) or " +
                        "(bizexpenseitem > 0 and calexpenseitem > 0 and (bizexpenseitem != calexpenseitem or localamt != totalamount))");
        // A matched line that differs passes both filters and so appears in leftDs and rightDs;
        // grouping on every column with no aggregate collapses such repeats to one row.
        DataSet resultDataSet = DataSetUtils.union(leftDs,rightDs)
                .groupBy(new String[]{ "accountorg","localamt" ,"costcenter","bizexpenseitem","expenseitem","billno","totalamount","srcbilltype","calexpenseitem"})
                .finish()
                .orderBy(new String[] { "costcenter" });
        // Shapes rows to the ledger branch's columns: period, cost account and currency are
        // literal ids from the parameters, and accountnumber and biztotalamount are 0 because
        // payable rows have no ledger side.
        return resultDataSet.select("accountorg, " + mfgParam.getMulPeriod().getPkValue() + " AS period, 0 AS accountnumber,0 AS biztotalamount, " +
                 "localamt , costcenter, bizexpenseitem, expenseitem, billno, " + mfgParam.getCostAccount().getPkValue() + " AS costaccountfield, totalamount,"
                 + mfgParam.getCurrency().getPkValue() + " AS mfgcurrency")
                .orderBy(new String[] { "billno asc" });
    }

    /**
     * Produces one row per core bill line and expense item: financial amounts as summed, and
     * business amounts after MfgAmountDealFunction has worked on them with earlier-period figures;
     * each row carries the process order's srcbillnumber and srcbillrow, which queryAPData uses to
     * match collection rows.
     */
    private DataSet resultDataDeal(DataSet fiApDataSet, DataSet busApDataSet, DataSet preBusApDataSet, DataSet omMftOrderDataSet, DataSet preMfgDataSet) {
        // Every DataSetX below belongs to this session; the plan they form executes only when the
        // session is committed.
        JobSession session = AlgoX.createSession("mfgthm_resultDataDeal");

        // 工序订单
        // 组织+应付基础数据的核心单据
        DataSetX omMftOrderDs = session.fromInput(new DataSetInput(omMftOrderDataSet));

        // 财务入账数据
        DataSetX fiApInputDs = session.fromInput(new DataSetInput(fiApDataSet));

        // 先按照核心单据分组汇总，再用核心单据+核心单据行号关联工序订单
        DataSetX fiApDs = fiApInputDs.groupBy(new String[]{"accountorg","bizexpenseitem","corebillno","corebillentryseq","srcbilltype"}).sum("localamt");

        // 得到组织+应付基础数据的源头单据序列
        DataSetX fiApResultDs = fiApDs.join(omMftOrderDs).on("corebillno","orderbillno").on("corebillentryseq","orderentryseq")
                .select(new String[]{"accountorg","bizexpenseitem","corebillno","corebillentryseq","srcbilltype","localamt"},new String[]{"srcbillnumber","srcbillrow"});

        // 商务入账数据
        DataSetX busApInputDs = session.fromInput(new DataSetInput(busApDataSet));
        // Business lines are summed like the financial lines, then lines netting to 0 are dropped,
        // e.g. an invoice of 50 and a reversal of -50 on the same core line leave nothing; as for
        // financial lines, the inner join that follows drops lines matching no process-order
        // entry.
        DataSetX busApDs = busApInputDs.groupBy(new String[]{"accountorg","bizexpenseitem","corebillno","corebillentryseq","srcbilltype"}).sum("localamt").filter("localamt != 0");

        // 得到组织+应付基础数据的源头单据序列
        // 包含数据源单号、数据源行号
        DataSetX busApResultDs = busApDs.join(omMftOrderDs).on("corebillno","orderbillno").on("corebillentryseq","orderentryseq").select(fiApDs.getRowMeta().getFieldNames(),new String[]{"srcbillnumber","srcbillrow"});


        // 以前期间商务入账数据
        // 以组织+应付委托加工对象单据序列+费用项目
        DataSetX preBusApInputDs = session.fromInput(new DataSetInput(preBusApDataSet));
        // Earlier-period business amounts per core line and expense item, passed on to
        // MfgAmountDealFunction as prebizamount.
        DataSetX preBusApDs = preBusApInputDs.groupBy(new String[]{"accountorg","bizexpenseitem","corebillno","corebillentryseq"}).sum("prebizamount");
        // Left join, so lines with no earlier business bills keep a null prebizamount; accountorg
        // is not among the join keys.
        busApResultDs = busApResultDs.leftJoin(preBusApDs).on("bizexpenseitem","bizexpenseitem")
                .on("corebillno","corebillno").on("corebillentryseq","corebillentryseq").select(busApResultDs.getRowMeta().getFieldNames(), new String[]{"prebizamount"});


        // 以前期间来源为商务入账的制造费用归集数据
        // 以成本对象+源头单据+费用项目
        DataSetX preMfgDs = session.fromInput(new DataSetInput(preMfgDataSet));
        // Earlier collected amounts per cost object, source line and expense item; because
        // costobject stays in the key, a source line with several cost objects yields several rows
        // in the join below.
        preMfgDs = preMfgDs.groupBy(new String[]{"costobject","srcbillnumber","srcbillrow","expenseitem"}).sum("totalamount");

        // 商务入账数据按源头单据关联以前期间的归集金额
        DataSetX busDs = busApResultDs.leftJoin(preMfgDs).on("srcbillnumber","srcbillnumber").on("srcbillrow","srcbillrow").on("bizexpenseitem","expenseitem")
                .select(busApResultDs.getRowMeta().getFieldNames(),new String[]{"totalamount"});

        // Each business row, carrying localamt, prebizamount and the earlier collected
        // totalamount, is passed through MfgAmountDealFunction; financial rows do not go through
        // it.
        DataSetX busResultDs = busDs.map(new MfgAmountDealFunction());
        DataSetX allApDs = DatSetXUtils.union(fiApResultDs,busResultDs);

        // 最终输出结果
        DataSetOutput resultSet = new DataSetOutput(allApDs.getRowMeta());
        // The id is taken before output so the result can be fetched with readDataSet once the
        // commit has run.
        String resultId = resultSet.getId();
        allApDs.output(resultSet);
        try {
            // Blocks until the job finishes or the 60-minute limit passes; commit and running
            // timeouts are rethrown unchanged to the caller.
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        return session.readDataSet(resultId);
    }

    /**
     * 获取应付基础数据
     * @param mfgParam
     * @return
     */

    private DataSet queryApDataSet(MfgFeeBillLogarithmParam mfgParam,String type,Map<String,Object> paramMap){
        // type "fi" reads ap_finapbill and "bus" reads ap_busbill within the period's book dates;
        // any other value reads ap_busbill before the period's begin date and names the amount
        // prebizamount instead of localamt.
        String algoKey = getAlgoKey("queryApDataSet");

        // Conditions shared by all three queries: bill status C, the report's organization and
        // business-type domain 5.
        QFilter generalFilter = new QFilter("billstatus","=","C");
        // 组织
        Long orgId = mfgParam.getOrg().getLong("id");
        generalFilter.and("org","=",orgId);

        // 业务类型领域为5
        generalFilter.and("biztype.domain","=","5");

        // 日期范围
        DynamicObject curPeriod = mfgParam.getMulPeriod();
        Date beginDate = curPeriod.getDate("begindate");
        Date endDate = curPeriod.getDate("enddate");
        // Both ends are inclusive, so a bill booked on the period's last date counts in the
        // period.
        QFilter bookDateFilter = new QFilter("bookdate",">=",beginDate);
        bookDateFilter.and("bookdate","<=",endDate);

        String apFields = "";
        DataSet dataSet = null;
        // corebillentryseq is cast to String in every branch, the form in which queryOmMftOrder
        // collects it with getString.
        if("fi".equals(type)){

            // 组织+核心单据+核心单据行号+费用项目+财务入账的分录金额
            apFields = "org as accountorg, detailentry.expenseitem as bizexpenseitem,"
                    +"detailentry.e_amountbase as localamt, detailentry.corebillno as corebillno, "
                    + "detailentry.corebillentryseq as corebillentryseq, 'AP_FI' as srcbilltype,exratedate,exratetable";


            // 查询财务入账费用发票
            dataSet = QueryServiceHelper.queryDataSet(algoKey,"ap_finapbill",apFields,
                    new QFilter[] {generalFilter,bookDateFilter}, null).select("accountorg,bizexpenseitem,localamt,corebillno,cast(corebillentryseq as String) corebillentryseq,srcbilltype,exratedate,exratetable");

        }else if("bus".equals(type)){

            // 组织+应付委托加工对象单据序列+费用项目+商务入账金额
            apFields = "org as accountorg, entry.e_expenseitem as bizexpenseitem, "
                    + "entry.e_localamt as localamt, entry.e_corebillno as corebillno, "
                    + "entry.e_corebillentryseq as corebillentryseq, 'AP_BUS' srcbilltype,exratedate,exratetable";

            // 查询商务入账费用发票
            dataSet = QueryServiceHelper.queryDataSet(algoKey,"ap_busbill",apFields,
                    new QFilter[] {generalFilter,bookDateFilter}, null).select("accountorg,bizexpenseitem,localamt,corebillno,cast(corebillentryseq as String) corebillentryseq,srcbilltype,exratedate,exratetable");
        } else {
            // 统计以前期间的商务入账金额
            QFilter preBookDateFilter = new QFilter("bookdate","<",beginDate);

            // 组织+应付委托加工对象单据序列+费用项目+商务入账金额
            String apPreFields = "org as accountorg, entry.e_expenseitem as bizexpenseitem, "
                    + "entry.e_localamt as prebizamount, entry.e_corebillno as corebillno, "
                    + "entry.e_corebillentryseq as corebillentryseq,exratedate,exratetable";

            // 查询商务入账费用发票
            // ap_busbill
            dataSet = QueryServiceHelper.queryDataSet(algoKey,"ap_busbill",apPreFields,
                    new QFilter[] {generalFilter,preBookDateFilter}, null)
                    .select("accountorg,bizexpenseitem,prebizamount,corebillno,cast(corebillentryseq as String) corebillentryseq,exratedate,exratetable");
        }

        // 是否是汇率转换
        if (!mfgParam.getIsApExchangeRate()) {
            // Without payable rate conversion the query result is returned as is; otherwise every
            // row is read into memory and rebuilt with converted amounts.
            return dataSet;
        }

        List<Object[]> datasetlist = new ArrayList<>(10);
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] dataFields = rowMeta.getFields();


        // 核算币种
        DynamicObject currency = mfgParam.getCurrency();
        // Amounts are converted from the payable base currency to the report currency.
        Long currencyId = currency.getLong("id");
        // 本位币
        Long apBasecurrency = mfgParam.getApBasecurrency();

        Iterator<Row> rows =  dataSet.iterator();
        // 应付币的币种转核算币
        while(rows.hasNext()){
            Row row = rows.next();

            // 汇率表、汇率日期
            Date exrateDate = row.getDate("exratedate");
            Long exrateTable = row.getLong("exratetable");

            Map<String, Object> exchangeRateByRules;
            // 是否已经查询过改汇率
            String rateKey = exrateTable + "@" +exrateDate.toString();
            // Rates are cached in paramMap per table and date; queryAPData passes the same map to
            // all three calls, so a pair met again in a later call is not fetched again.
            if (paramMap.containsKey(rateKey)) {
                exchangeRateByRules = (Map<String, Object>) paramMap.get(rateKey);
            } else {
                exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(apBasecurrency, currencyId,
                        exrateTable, exrateDate);
                paramMap.put(rateKey, exchangeRateByRules);
            }

            LOGGER.info("取到汇率计算方式,汇率==>{},汇率key==>{}", exchangeRateByRules,rateKey);

            // quoteType decides the direction: true divides the amount by the rate, false
            // multiplies.
            Boolean quoteType = (Boolean) exchangeRateByRules.get("quoteType");
            BigDecimal rate = (BigDecimal) exchangeRateByRules.get("exchangeRate");

            // Copies every column in rowMeta order and replaces only the amount columns, keeping
            // the layout of the queried DataSet.
            Object[] rowData = new Object[dataFields.length];
            for(int i = 0;i<dataFields.length;i++){
                // 字段名称
                String name = dataFields[i].getName();
                Object val= row.get(name);
                if("localamt".equals(name)){
                    BigDecimal localamt = row.getBigDecimal("localamt");

                    // 无汇率或汇率为0时金额不换算
                    if (rate != null && rate.compareTo(BigDecimal.ZERO) != 0) {
                        // Worked numbers: 100 at rate 7 becomes 14.2857142857 when quoteType is
                        // true and 700.0000000000 when false, both rounded half up to 10 decimals.
                        if (quoteType){
                            localamt = localamt.divide(rate, 10, RoundingMode.HALF_UP);
                        }else{
                            localamt = localamt.multiply(rate).setScale(10,RoundingMode.HALF_UP);
                        }
                    }
                    val = localamt;
                }
                // Only earlier-period rows have prebizamount; it is converted by the same rules as
                // localamt.
                if("prebizamount".equals(name)){
                    BigDecimal prebizamount = row.getBigDecimal("prebizamount");

                    // 无汇率或汇率为0时金额不换算
                    if (rate != null && rate.compareTo(BigDecimal.ZERO) != 0) {
                        if (quoteType){
                            prebizamount = prebizamount.divide(rate, 10, RoundingMode.HALF_UP);
                        }else{
                            prebizamount = prebizamount.multiply(rate).setScale(10,RoundingMode.HALF_UP);
                        }
                    }
                    val = prebizamount;
                }
                rowData[i] = val;
            }
            datasetlist.add(rowData);
        }
        // The rebuilt rows reuse the original RowMeta, so callers see the same columns whether or
        // not conversion ran.
        return Algo.create("ap").createDataSet(datasetlist.iterator(),rowMeta);
    }

    /**
     * 获取工序订单
     * @param orgId
     * @param apDataSet
     * @return
     */
   private DataSet queryOmMftOrder(Long orgId, DataSet apDataSet){

        // Numbers and sequences are gathered as two independent sets, so the query may also return
        // entries pairing a number from one bill line with a sequence from another; resultDataDeal
        // joins on both columns together, so such pairs match no payable line.
        Set<String> srcNumbers = new HashSet<>(50);
        Set<String> seqs = new HashSet<>(50);

        Iterator<Row> iterator = apDataSet.iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            srcNumbers.add(next.getString("corebillno"));
            seqs.add(next.getString("corebillentryseq"));
        }

        // Matches process-order entries by order bill number and entry sequence, limited to bills
        // in status C.
        QFilter outFilter = new QFilter("treeentryentity.orderbillno", "in", srcNumbers);
        outFilter.and("treeentryentity.orderentryseq", "in", seqs);
        outFilter.and("billstatus", "=", "C");

        // 工序订单需要的基础字段
        String fields = "treeentryentity.orderbillno as orderbillno, treeentryentity.orderentryseq as orderentryseq, treeentryentity.seq as srcbillrow, billno AS srcbillnumber";

        // Each row maps one order entry (orderbillno, orderentryseq) to its own bill number and
        // entry seq, exposed as srcbillnumber and srcbillrow.
        return QueryServiceHelper.queryDataSet(getAlgoKey("queryOmMftOrder"), "om_mftorder", fields,
                new QFilter[] {outFilter }, null);

    }

    /**
     * 查询来源为应付的制造费用归集数据
     * @param mfgParam
     * @param srcbilltype  来源单据类型
     * @return
     */
    private DataSet getTarAPDataSet(MfgFeeBillLogarithmParam mfgParam,String[] srcbilltype,String periodFilterStr) {
        // impschid, costobject and the source-line fields are read so rows can be linked to an
        // import scheme here and to process-order lines in resultDataDeal and queryAPData.
        String fields = "org AS accountorg, billno, impschid, srcbilltype,costobject, costobject.srcbillnumber AS srcbillnumber, "
                + "costobject.srcbillrow AS srcbillrow, costcenter, costaccount, totalamount,expenseitem";

        QFilter qfFilter = new QFilter("org", "=", mfgParam.getOrg().getLong("id"));
        // periodFilterStr is the comparison applied to the period id: "=" for the current period,
        // "<" for earlier ones.
        QFilter periodFilter = new QFilter("period", periodFilterStr, mfgParam.getMulPeriod().getLong("id"));
        QFilter actFilter = new QFilter("costaccount", "=", mfgParam.getCostAccount().getLong("id"));
        QFilter currencyFilter = new QFilter("currency", "=", mfgParam.getCurrency().getLong("id"));
        QFilter typeFilter = new QFilter("srcbilltype", "in", srcbilltype);
        QFilter appFilter = new QFilter("appnum", "=", mfgParam.getAppnum());
        // The source-system and source-bill conditions are used only in the import-scheme query,
        // not on the collection rows.
        QFilter srcBizSysFilter = new QFilter("srcbizsys.number", "=", "ap");
        QFilter srcBillFilter = new QFilter("srcbill", "=", "ap_process");

        DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getTarAPDataSet"), "cad_mfgfeebill", fields,
                new QFilter[] { qfFilter, periodFilter, actFilter, currencyFilter, typeFilter, appFilter }, null);

        // Import schemes with id cast to String as impid, the key joined against impschid.
        DataSet impDataSet = QueryServiceHelper
                .queryDataSet(getAlgoKey("getTarAPDataSet"), "sca_mfgfeeimpsch", "id, billno AS impbillno",
                        new QFilter[] { qfFilter, actFilter, srcBizSysFilter, appFilter, srcBillFilter }, null)
                .select("cast(id as String) impid, impbillno");
        // After the left join, calexpenseitem keeps the row's expenseitem when no import scheme
        // matched and is 0 otherwise; the filters in queryAPData compare it with bizexpenseitem.
        dataSet = dataSet.leftJoin(impDataSet).on("impschid", "impid").select(dataSet.getRowMeta().getFieldNames(),
                new String[] { "impbillno" }).finish().select("accountorg,billno,srcbilltype,costobject,srcbillnumber,srcbillrow,costcenter,"
                +"costaccount,totalamount,expenseitem,case when impbillno is null then expenseitem else 0L end as calexpenseitem");
        return dataSet;
    }

    /**
     * 查询财务云差异表总账相关数据
     * @param mfgParam
     * @return
     */
    private DataSet queryGLData(MfgFeeBillLogarithmParam mfgParam) {
        // 来源：总账
        DataSet sDataSet = getSrcDataSet(mfgParam);
        // 按组织+会计科目汇总
        sDataSet = sDataSet.groupBy(new String[]{"accountorg","accountnumber"}).sum("biztotalamount").finish();

        // 来源：制造费用归集表
        DataSet tDataSet = getTarDataSet(mfgParam);

        // Collection rows summed by org, cost center, period, account, expense item and currency;
        // ledger rows were summed by org and account only, so one ledger account can join to many
        // collection rows.
        tDataSet = tDataSet
                .groupBy(new String[] { "bizaccountorg", "costcenter", "bizperiod", "account", "expenseitem",
                        "mfgcurrency" })
                .sum("totalamount").finish();

        // 总账有，制造费用归集无
        DataSet dataSetLeft = sDataSet.leftJoin(tDataSet).on("accountnumber", "account")
                .select(LEFT_CLOUMN_S, new String[] { "account as collectaccount" }).finish();

        // 总账无，制造费用归集有
        DataSet dataSetRight = sDataSet.rightJoin(tDataSet).on("accountnumber", "account")
                .select(new String[] { "accountnumber as bizaccountnumber" }, RIGHT_CLOUMN_T).finish();

        // 总账有，制造费用归集有
        DataSet dataSetInner = sDataSet.join(tDataSet, JoinType.INNER).on("accountnumber", "account")
                .select(ALL_CLOUMN).finish();

        // A ledger account with no collection row has a null or 0 collectaccount after the left
        // join; its collection columns are added as null.
        dataSetLeft = dataSetLeft.filter("collectaccount is null or collectaccount = 0")
                .addNullField(new String[] { "mfgaccount", "costcenter", "expenseitem", "totalamount" });
        dataSetLeft = dataSetLeft.removeFields(new String[] { "collectaccount" });
        dataSetLeft = dataSetLeft.addField("0 - biztotalamount", "diffamount");

        // Symmetric handling for collection rows whose account has no ledger balance.
        dataSetRight = dataSetRight.filter("bizaccountnumber is null or bizaccountnumber = 0").addNullField(new String[] {
                "accountnumber", "biztotalamount" });
        dataSetRight = dataSetRight.removeFields(new String[] { "bizaccountnumber" });
        dataSetRight = dataSetRight.addField("totalamount - 0", "diffamount");

        // 以会计科目加总
        DataSet groupInnerDs = dataSetInner.groupBy(new String[]{"accountnumber"}).sum("totalamount").finish();
        // Each inner row receives its account's summed collection total, so the difference is per
        // account: ledger 100 with collection rows 40 and 70 gives sumtotalamount 110 and
        // diffamount 10 on both rows.
        dataSetInner = dataSetInner.leftJoin(groupInnerDs).on("accountnumber","accountnumber")
                .select(dataSetInner.getRowMeta().getFieldNames(),new String[]{"totalamount as sumtotalamount"}).finish();

        dataSetInner = dataSetInner.addField("sumtotalamount - biztotalamount", "diffamount");
        // sumtotalamount is dropped once used so the inner rows carry the same columns as the
        // other two parts.
        dataSetInner = dataSetInner.removeFields(new String[] { "sumtotalamount" });

        DataSet dataSetAll = DataSetUtils.union(dataSetLeft, dataSetRight);
        dataSetAll = DataSetUtils.union(dataSetInner, dataSetAll);

        // accountorg, period, cost account and currency become the parameter ids as literals and
        // localamt becomes 0; distinct then removes repeated rows.
        dataSetAll = dataSetAll.select(mfgParam.getOrg().getPkValue() + " AS accountorg, "
                + mfgParam.getMulPeriod().getPkValue() + " AS period, accountnumber, biztotalamount," +
                "mfgaccount,costcenter,0 AS localamt,expenseitem," +
                mfgParam.getCostAccount().getPkValue()
                + " AS costaccountfield,totalamount,diffamount,"
                + mfgParam.getCurrency().getPkValue() + " AS mfgcurrency")
                .distinct();

        // A null diffamount is kept, so rows whose difference could not be computed still show
        // when only differences are requested.
        if (mfgParam.getOnlyShowDiff()) {
            // 勾选只显示差异
            dataSetAll = dataSetAll.filter("diffamount is null or diffamount != 0");
        }

        return dataSetAll.orderBy(new String[] { "accountnumber", "costcenter" });
    }

    private DataSet getTarDataSet(MfgFeeBillLogarithmParam mfgParam) {

        // Current-period collection rows limited to the report's accounts, the listed source types
        // and voucher-type source bills.
        String fields = "org AS bizaccountorg,"
                + "costcenter,costaccount,period AS bizperiod,account,expenseitem,totalamount,currency AS mfgcurrency,voucherentry";

        QFilter filter = new QFilter("org", "=", mfgParam.getOrg().getPkValue());
        filter.and(new QFilter("period", "=", mfgParam.getMulPeriod().getPkValue()));
        filter.and(new QFilter("costaccount", "=", mfgParam.getCostAccount().getPkValue()));
        filter.and(new QFilter("account", "in", mfgParam.getAccountViewIds()));
        filter.and(new QFilter("sourcetype", "in", new String[] { "SYS", "sys", "CONFIG" }));
        filter.and(new QFilter("srcbilltype", "in", new String[] { "VOUCHER", "gl_voucher", "" }));
        filter.and(new QFilter("appnum", "=", mfgParam.getAppnum()));
        // Cost-center and expense-item conditions are added only when the parameter holds ids; an
        // empty selection means no restriction.
        if (!CadEmptyUtils.isEmpty(mfgParam.getMulCostCenterIds())) {
            filter.and("costcenter", "in", mfgParam.getMulCostCenterIds());
        }
        if (!CadEmptyUtils.isEmpty(mfgParam.getMulExpenseItemIds())) {
            filter.and("expenseitem", "in", mfgParam.getMulExpenseItemIds());
        }

        return QueryServiceHelper.queryDataSet(getAlgoKey("getTarDataSet"), "cad_mfgfeebill", fields,
                new QFilter[] { filter }, null);
    }

    /**
     * Column list for the rows built in getSrcDataSet; the optional cost-center and expense-item
     * columns, named by the parameters, sit right after account, in the same order as the values
     * are added there, so both must stay in step.
     */
    private List<Field> getField(String costcentStr,String bizexpenseitemStr){
        List<Field> field = new ArrayList<>(33);
        field.add(new Field("org", DataType.LongType));
        field.add(new Field("period", DataType.LongType));
        field.add(new Field("account", DataType.LongType));
        if(!CadEmptyUtils.isEmpty(costcentStr)){
            field.add(new Field(costcentStr, DataType.LongType));
        }
        if(!CadEmptyUtils.isEmpty(bizexpenseitemStr)){
            field.add(new Field(bizexpenseitemStr, DataType.LongType));
        }
        field.add(new Field("currency", DataType.LongType));
        field.add(new Field("measureunit", DataType.LongType));
        field.add(new Field("endlocal", DataType.BigDecimalType));
        field.add(new Field("beginlocal", DataType.BigDecimalType));
        return field;
    }

    /**
     * 来源：总账
     * @param mfgParam
     * @return
     */
    private DataSet getSrcDataSet(MfgFeeBillLogarithmParam mfgParam){
        // Ledger balances arrive from getGlData as a JSON array of maps; a null parse result is
        // treated as no rows.
        String data = getGlData(mfgParam);

        List<Map<String,Object>> dataList =  (List) SerializationUtils.fromJsonStringToList(data,Map.class);
        if(dataList==null){
            dataList = new ArrayList<>();
        }
        List<Object[]> datasetlist = new ArrayList<>(10);
        String costcentStr = mfgParam.getCostcentStr();
        String bizexpenseitemStr = mfgParam.getBizexpenseitemStr();
        // Values are copied in getField's column order so each Object[] lines up with the RowMeta.
        for(Map<String,Object> map: dataList){
            List<Object> temp = new ArrayList<>();
            temp.add(map.get("org"));
            temp.add(map.get("period"));
            temp.add(map.get("account"));
            if(!CadEmptyUtils.isEmpty(costcentStr)){
                temp.add(map.get(costcentStr));
            }
            if(!CadEmptyUtils.isEmpty(bizexpenseitemStr)){
                temp.add(map.get(bizexpenseitemStr));
            }
            temp.add(map.get("currency"));
            temp.add(map.get("measureunit"));
            temp.add(map.get("endlocal"));
            temp.add(map.get("beginlocal"));
            datasetlist.add(temp.toArray());
        }
        // biztotalamount is the period's movement, endlocal - beginlocal, e.g. beginning 500 and
        // ending 800 give 300.
        StringBuilder selectFields = new StringBuilder("org As accountorg,period,account AS accountnumber,currency,measureunit,endlocal-beginlocal AS biztotalamount");
        StringBuilder sbFields = new StringBuilder("accountorg,period,accountnumber,biztotalamount");
        StringBuilder otherFields = new StringBuilder("accountorg,period,accountnumber");

        // When no cost-center column is configured, 0 fills bizcostcenter so the output always has
        // that column; bizexpenseitem is handled the same way below.
        if(!CadEmptyUtils.isEmpty(costcentStr)){
            selectFields.append(",").append(costcentStr);
            sbFields.append(",").append(costcentStr).append(" AS bizcostcenter");
            otherFields.append(",").append("bizcostcenter");
        } else {
            // 不存在，用0占位
            sbFields.append(",").append(0).append(" bizcostcenter");
            otherFields.append(",").append("bizcostcenter");
        }
        if(!CadEmptyUtils.isEmpty(bizexpenseitemStr)){
            selectFields.append(",").append(bizexpenseitemStr);
            sbFields.append(",").append(bizexpenseitemStr).append(" AS bizexpenseitem");
            otherFields.append(",").append("bizexpenseitem");
        } else {
            sbFields.append(",").append(0).append(" bizexpenseitem");
            otherFields.append(",").append("bizexpenseitem");
        }

        // An in-memory DataSet is built from the rows with the RowMeta from getField.
        DataSet dataSetTemp = Algo.create("mn")
                .createDataSet(datasetlist.iterator(), new RowMeta(getField(costcentStr,bizexpenseitemStr).toArray(new Field[0])))
                .select(selectFields.toString());
        QFilter assgrpFilter = getAssgrpFilter(mfgParam);
        // The dimension filter is applied as a string expression on the raw dimension columns,
        // before sbFields renames them.
        DataSet dataSet = dataSetTemp.filter(assgrpFilter.toString()).select(sbFields.toString());

        // 是否是汇率转换
		if(mfgParam.getIsExchangeRate()){
		    // The rate map comes from the parameter, so one factor applies to every ledger row; an
		    // empty map leaves amounts unconverted.
		    Map<String,Object> exchangeRateByRules = mfgParam.getExchangeRateMap();
		    if(!CadEmptyUtils.isEmpty(exchangeRateByRules)){
                Boolean quoteType = (Boolean) exchangeRateByRules.get("quoteType");
                BigDecimal rate = (BigDecimal) exchangeRateByRules.get("exchangeRate");

                // 金额换算系数，保留10位小数
                BigDecimal amountValue = BigDecimal.ONE;

                // 无汇率或汇率为0时系数为1
                if (rate != null && rate.compareTo(BigDecimal.ZERO) != 0) {
                    // The factor is derived once: quoteType true gives 1 / rate, e.g. rate 0.5
                    // gives 2.0000000000 and turns 300 into 600; false gives the rate itself at 10
                    // decimals.
                    if (quoteType) {
                        amountValue = amountValue.divide(rate, 10, RoundingMode.HALF_UP);
                    } else {
                        amountValue = amountValue.multiply(rate).setScale(10, RoundingMode.HALF_UP);
                    }
                }

                // otherFields repeats every other column of sbFields by name and appends the
                // scaled biztotalamount, so the column set is unchanged.
                otherFields.append(",").append("biztotalamount * ")
                        .append(amountValue).append(" AS biztotalamount");
                dataSet = dataSet.select(otherFields.toString());
            }
        }

        return dataSet;
    }

    /**
     * 获取核算维度过滤条件
     * @param mfgParam
     * @return
     */
    private QFilter getAssgrpFilter(MfgFeeBillLogarithmParam mfgParam){
        // Starts from an always-true 1 = 1 condition so more conditions can be added with and(); a
        // missing or empty flex map yields no restriction.
        QFilter filter = new QFilter("1","=",1);
        if(mfgParam.getFlexMap()==null || mfgParam.getFlexMap().size()<=0){
            return filter;
        }
        Map<String, HashSet> flexMap = mfgParam.getFlexMap();
        if(flexMap==null || flexMap.size()<=0){
            return filter;
        }
        // Each dimension with a non-empty value set adds key in values; dimensions with no values
        // are skipped and so stay unrestricted.
        for(Map.Entry<String,HashSet> setEntry:flexMap.entrySet()){
            if(setEntry.getValue()==null || setEntry.getValue().size()<=0){
                continue;
            }
            filter.and(new QFilter(setEntry.getKey(),"in",setEntry.getValue()));
        }
        return filter;
    }

    /**
     * 获取科目余额
     */
    private String getGlData(MfgFeeBillLogarithmParam mfgParam){
        // Builds the request for the ledger BalanceService; the reply is the JSON string parsed by
        // getSrcDataSet.
        BalanceQueryParam params = new BalanceQueryParam();
        params.setOrgId((Long) mfgParam.getOrg().getPkValue());
        params.setCurrencyId((Long) mfgParam.getCurrency().getPkValue());
        // 是否是汇率转换
		if(mfgParam.getIsExchangeRate()){
		    // With rate conversion on, balances are requested in the base currency, and
		    // getSrcDataSet then converts them with the parameter's rate map.
		    params.setCurrencyId(mfgParam.getBasecurrency());
        }

        params.setPeriodId((Long) mfgParam.getMulPeriod().getPkValue());
        params.setBookTypeId(mfgParam.getBooksTypeId());
        params.setSubstractPL(true);
        params.isSubstractPL();
        params.isSpecialAccount();

        // 科目
        Set<Long> accountViewIds = mfgParam.getAccountViewIds();
        Map<String, HashSet> flexMap = mfgParam.getFlexMap();
        List<Map<String,Long>> subList = new ArrayList<>(accountViewIds.size());
        Map<String,Long> tempMap = new HashMap<>(16);
        List<String> accountFlex = mfgParam.getAccountFlex();
        Set<String> keySet = new HashSet<>();
        // For each account, the flex-map dimensions that also appear in accountFlex are put in
        // tempMap with null values and passed through setAccountAssgrp; keySet gathers those
        // dimension keys across all accounts.
        for(Long accountId: accountViewIds){
            tempMap.clear();
            subList.clear();
            for(String key:flexMap.keySet()){
                // 只取科目有设置的核算维度
                if(accountFlex.contains(key)){
                    keySet.add(key);
                    tempMap.put(key,null);
                }
            }
            subList.add(tempMap);
            params.setAccountAssgrp(accountId, subList);
        }
        mfgParam.setKeySet(keySet);
        List<String> selectors = params.getSelector();
        List<String> groupBys = params.getGroupBy();
        // The base columns are both grouped and selected, and each dimension key is added to both
        // lists below, so balances come back per org, period, account, currency, measure unit and
        // dimension value; endlocal and beginlocal are only selected.
        groupBys.add("org");groupBys.add("period");groupBys.add("account");groupBys.add("currency");groupBys.add("measureunit");
        selectors.add("org");selectors.add("period");selectors.add("account");selectors.add("currency");selectors.add("measureunit");selectors.add("endlocal");selectors.add("beginlocal");
        for(String str: keySet){
            groupBys.add(str);selectors.add(str);
        }
        String jsonData = SerializationUtils.toJsonString(params);
        // Calls getBalance of the BalanceService in the fi/gl service with the JSON-serialized
        // params and returns its reply as a string.
        String data = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService",
                "getBalance", new Object[] { jsonData });
        return data;
    }
}
