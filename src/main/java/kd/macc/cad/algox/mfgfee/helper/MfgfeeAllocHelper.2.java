package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;

public class MfgfeeAllocHelper {
    private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);

    /**
     * Rework finished-goods completion quantity per cost center, taken from completeqty.
     */
    public DataSet getIsreworkFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.getIsreworkFinishInputOnCostCenter";
        // 基础过滤条件
        filters.add(orgfilter);
        // 账簿日期
        filters.add(bookDateFilter);
        // 已提交
        filters.add(basefilter);
        // 返工完工
        filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
        //成本对象-成品
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        logger.info("返工完工入库数量（成本中心）查询条件：" + filters.toString());

        DataSet isreworkFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
        // Collapses to one row per org, manuorg and costcenter. Every other column is dropped.
        isreworkFinishInput = isreworkFinishInput.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            // The driver column is a constant that depends on the app. The same columns in the
            // same order let this set be unioned with the other drivers.
            isreworkFinishInput = isreworkFinishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_SCA + " as costdriver,org,manuorg,costcenter,value");
        } else {
            isreworkFinishInput = isreworkFinishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_ACA + " as costdriver,org,manuorg,costcenter,value");
        }
        return isreworkFinishInput;
    }

    /**
     * Outsourced finished-goods completion quantity per cost center, taken from completeqty.
     */
    public DataSet getOutFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.getOutFinishInputOnCostCenter";
        // 基础过滤条件
        filters.add(orgfilter);
        // 账簿日期
        filters.add(bookDateFilter);
        // 已提交
        filters.add(basefilter);
        logger.info("+++++委外完工入库数量" + filters.toString());
        // 物料对象是否外协
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
        // 物料对象物料类型为成品
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        DataSet outFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
        // One row per org, manuorg and costcenter, with completeqty summed.
        outFinishInput = outFinishInput.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            outFinishInput = outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_SCA + " as costdriver,org,manuorg,costcenter,value");
        } else {
            outFinishInput = outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_ACA + " as costdriver,org,manuorg,costcenter,value");
        }
        return outFinishInput;
    }

    /**
     * 委外辅助完工入库量，只有ACA核算。
     */
    public DataSet getOutAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
        // Outsourced finished goods. The quantity comes from the second-unit quantity of the
        // source outsourcing receipt-notice entry.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.getReWorkAssFinInputOnCostCenter";
        // 基础过滤条件
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        //是否外协：委外
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
        //物料类型：成品
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty,sourcebillentry", filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        // 完工入库的分录id
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        //入库通知单分录数据
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // The inner join drops completion rows whose source entry is not an outsourcing
        // receipt-notice entry. The value kept is that entry's qtyunit2nd, not completeqty.
        DataSet joinData = finishInput.join(finiBillData, JoinType.INNER).on("sourcebillentry", "entryId").
                select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();
        joinData = joinData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        joinData = joinData.select(CommonConstant.OUT_ASSIST_FINISH_INPUT + " as costdriver,org,manuorg,costcenter,value");
        return joinData;
    }

    /**
     * 【返工】辅助完工入库量，只有ACA核算。按照核算单据完工入库的来源来分类
     */
    public DataSet getReWoAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
        // Rework finished goods. The quantity comes from the source entry's second-unit quantity.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.getReWoAssistFinishInputOnCostCenter";
        // 基础过滤条件
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty,sourcebillentry", filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        // 完工入库的分录id
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        // 1.生产订单
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 2.直接完工入库单（生产，委外）
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 3.委外入库通知单
        DataSet outBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);

        // Source entries are looked up in all three bill types and merged, so the join finds the
        // second-unit quantity whichever bill type the entry came from.
        DataSet srcBillData = finiBillData.union(new DataSet[]{prodBillData, outBillData});
        // The inner join drops completion rows whose source entry is in none of the three bill
        // types. The summed value is qtyunit2nd from the source entry.
        DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId").
                select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();
        joinData = joinData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        joinData = joinData.select(CommonConstant.RE_ASSIST_FINISH_INPUT + " as costdriver,org,manuorg,costcenter,value");
        return joinData;
    }

    /**
     * 辅助完工入库量，只有ACA核算。按照核算单据完工入库的来源来分类
     */
    public DataSet getAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
        // Non-outsourced finished goods. The quantity comes from the source entry's second-unit
        // quantity.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.getAssistFinishInputOnCostCenter";
        // 基础过滤条件
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        //成本对象，是否委外
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty,sourcebillentry", filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        // 完工入库的分录id
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        // 1.生产订单
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 2.直接完工入库单（生产，委外）
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // Only manufacturing and direct receipt bills are searched here, because the filter above
        // excludes outsourced cost objects.
        DataSet srcBillData = finiBillData.union(prodBillData);
        // Completion rows without a matching source entry are dropped. The value is the source
        // entry's qtyunit2nd.
        DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId").
                select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();
        joinData = joinData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        joinData = joinData.select(CommonConstant.ASSIST_FINISH_INPUT + " as costdriver,org,manuorg,costcenter,value");
        return joinData;
    }

    /**
     * 期末在产品数量，只有ACA核算，来自在产品成本检查数据，没有账簿日期的约束。
     */
    public DataSet getEndInProduceQtyOnCostCenter(Long orgId, Long costaccountId, Long periodId) {
        // Filtered only by org, cost account and period. endproducting is summed per cost center
        // and returned as value.
        DataSet endOnProduct = new WipCostCheckService().loadWipCostCheckDataSet(orgId, 0L, costaccountId
                , null, periodId);
        endOnProduct = endOnProduct.groupBy(new String[]{"org", "manuorg", "costcenter"}).
                sum("endproducting").finish();
        return endOnProduct.select(CommonConstant.END_IN_PRODUCE + " as costdriver,org,manuorg,costcenter,endproducting value");
    }

    public DataSet getEquivalentOnCostCenter(Long orgId, Long costaccountId, Long periodId) {
        // Filtered by period rather than book date. Cost object, material and cost account are
        // dropped by the grouping below.
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("costaccount", "=", costaccountId);
        QFilter periodQF = new QFilter("period", "=", periodId);
        DataSet equivalentData = QueryServiceHelper.queryDataSet("", "aca_equivalent",
                "org,manuorg,costaccount,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.totalvalen value",
                new QFilter[]{orgQF, costaccountQF, periodQF}, null);
        // totalvalen is summed per org, manuorg and costcenter.
        equivalentData = equivalentData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();

        return equivalentData.select(CommonConstant.EQUIVALENT + " as costdriver,org,manuorg,costcenter,value");
    }

    /**
     * 判断是SCA还是ACA
     */
    public static boolean isSCA(String appId) {
        // Only the exact lowercase "sca" selects SCA. Null, "SCA" or any other value is treated as
        // ACA.
        return "sca".equals(appId);
    }

    /**
     * 按成本中心汇总ACA各成本动因数据
     */
    private DataSet getAcaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId, Set<Long> costDriverIds) {
        // aca
        String appId = "aca";
        // Planned output and work-in-process bills are matched on accountorg and the cost period.
        // Completion and hour data use org and the book date.
        QFilter orgfilter = new QFilter("org", "=", orgId);
        QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
        QFilter datefilter = getDatefilter(periodId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        // 已提交
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appId);
        //完工入库成本动因
        DataSet finishInput = this.getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        DataSet outFinishInput = this.getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        DataSet assistFinishInput = this.getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        DataSet reWoAssistFinishInput = this.getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        DataSet outAssistFinishInput = this.getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        // Null datasets are skipped. All unioned sets must keep the column order
        // costdriver,org,manuorg,costcenter,value.
        List<DataSet> inputList = new ArrayList<>(10);
        addDataSet(inputList, outFinishInput);
        addDataSet(inputList, assistFinishInput);
        addDataSet(inputList, reWoAssistFinishInput);
        addDataSet(inputList, outAssistFinishInput);
        finishInput = finishInput.union(inputList.toArray(new DataSet[0]));
        DataSet plannedOutput = this.getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
        DataSet mftStock = this.getMftStockOnCostCenter(orgfilter, datefilter, basefilter, appId);
        DataSet onProduct = this.getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
        DataSet allHour = getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
        DataSet machineHour = getMachineHourOnCostCenter(allHour, appId);
        DataSet humanHour = getHumanHourOnCostCenter(allHour, appId);
        DataSet outHumanHour = getOutHumanHourOnCostCenter(allHour, appId);
        // Outsourced human hours are merged into the same human-hour set.
        humanHour = humanHour.union(outHumanHour);
        DataSet actualHour = this.getActualHourOnCostCenter(allHour, appId);
        DataSet outActualHour = this.getOutActualHourOnCostCenter(allHour, appId);
        // Outsourced actual hours are merged into the same actual-hour set.
        actualHour = actualHour.union(outActualHour);
        DataSet isreworkFinishInput = this.getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        DataSet endOnProduct = this.getEndInProduceQtyOnCostCenter(orgId, costaccountId, periodId);
        // ACA当量数来自于当量结果统计
        DataSet equivalent = this.getEquivalentOnCostCenter(orgId, costaccountId, periodId);
        // 资源使用量
        DataSet resource = this.getResourceUse(appId, orgfilter, bookDateFilter, basefilter,
                null, costaccountId, periodId, false, 0L);
        // Trims resource to the six columns that finishInput has once unit is added, so the two
        // can be unioned.
        resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");
        List<DataSet> unionList = new ArrayList<>(10);
        addDataSet(unionList, isreworkFinishInput);
        addDataSet(unionList, plannedOutput);
        addDataSet(unionList, mftStock);
        addDataSet(unionList, onProduct);
        addDataSet(unionList, machineHour);
        addDataSet(unionList, humanHour);
        addDataSet(unionList, actualHour);
        addDataSet(unionList, endOnProduct);
        addDataSet(unionList, equivalent);
        // 本期完工成本动因中没有计量单位，所以这里缺失一个单位用0表示
        finishInput = finishInput.union(unionList.toArray(new DataSet[0])).addField("0", "unit");
        finishInput = this.union(finishInput, resource);
        // 全局动因和转入动因，流程中计算得出时，放到统计结果中
        DataSet joinAndSecOnCostObject = this.getJoinAndSecOnCostObject(orgId, orgfilter
                , bookDateFilter, basefilter, costDriverIds);
        // There may be no global or transfer-in driver. Grouping keeps costdriver because this set
        // can hold several drivers.
        if (joinAndSecOnCostObject != null) {
            joinAndSecOnCostObject = joinAndSecOnCostObject.groupBy(new String[]{"costdriver", "org",
                    "manuorg", "costcenter"}).sum("value").finish();
            // Adds a unit column with "0", the same as the other non-resource drivers, so the
            // column layout still matches.
            joinAndSecOnCostObject = joinAndSecOnCostObject.addField("0", "unit");
            finishInput = this.union(finishInput, joinAndSecOnCostObject);
        }
        return finishInput;
    }

    /**
     * A null dataset is skipped so the union never receives null.
     */
    private void addDataSet(List<DataSet> unionList, DataSet ds) {
        if (ds != null) {
            unionList.add(ds);
        }
    }

    /**
     * Work-in-process quantity (wipqty) per bill and cost object. billtypenum tags each row with
     * its source bill type.
     */
    public DataSet getOnProductOnCostObject(QFilter accorgFilter, QFilter dateFilter, QFilter baseFilter, String appId) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getOnProduct";
        filters.add(accorgFilter);
        filters.add(dateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("costobject.producttype", "=", Character.valueOf('C')));
        logger.info("+++++在产品数量" + filters.toString());
        DataSet onProduct = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
                "id,billno,accountorg org,manuorg,costcenter,costobject,wipqty value,costobject.material material,costobject.auxpty auxpty", filters.toArray(new QFilter[0]), null);
        //按照id、单据编号、组织、生产组织、成本中心、成本对象、物料进行分组
        onProduct = onProduct.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter",
                "costobject", "material"}).sum("value").finish();
        if (isSCA(appId)) {
            onProduct = onProduct.select(CommonConstant.ON_PRODUCT_SCA + " costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        } else {
            onProduct = onProduct.select(CommonConstant.ON_PRODUCT_ACA + " costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        }
        return onProduct;
    }

    /**
     * Planned quantity (qty) per bill and cost object, read from the same bill type as the
     * work-in-process quantity.
     */
    public DataSet getPlannedOutputOnCostObject(QFilter accorgFilter, QFilter dateFilter, QFilter baseFilter, String appId) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getPlannedOutputDs";
        // accorg
        filters.add(accorgFilter);
        // costperiod
        filters.add(dateFilter);
        // 已提交
        filters.add(baseFilter);
        filters.add(new QFilter("costobject.producttype", "=", Character.valueOf('C')));

        logger.info("+++++计划生产数量" + filters.toString());
        DataSet plannedOutput = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
                "id,billno,accountorg org,manuorg,costcenter,costobject,qty value,costobject.material material,costobject.auxpty auxpty", filters.toArray(new QFilter[0]), null);
        //按照id、单据编号、组织、生产组织、成本中心、成本对象、物料进行分组
        plannedOutput = plannedOutput.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter",
                "costobject", "material"}).sum("value").finish();
        if (isSCA(appId)) {
            plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_SCA + " costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        } else {
            plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_ACA + " costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        }
        return plannedOutput;
    }

    /**
     * Non-outsourced finished-goods completion per bill and cost object. billtypenum tags each row
     * as coming from the completion bill.
     */
    public DataSet getFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter, String appId) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getFinishInputDs";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        // 核算对象不是委外
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
        //物料类型
        filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
                "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject," +
                        "entryentity.costobject.material material,entryentity.costobject.auxpty auxpty", filters.toArray(new QFilter[0]), null);

        // auxpty is queried but not grouped, so it is dropped. Entries of one bill with the same
        // cost object are summed.
        finishInput = finishInput.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter",
                "costobject", "material"}).sum("value").finish();
        if (isSCA(appId)) {
            finishInput = finishInput.select(CommonConstant.FINISH_INPUT_SCA + " as costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        } else {
            finishInput = finishInput.select(CommonConstant.FINISH_INPUT_ACA + " as costdriver,id,billno,org,manuorg,costcenter," +
                    "costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        }
        return finishInput;
    }

}
