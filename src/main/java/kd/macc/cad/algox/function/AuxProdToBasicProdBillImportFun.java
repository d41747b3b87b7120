/*
 * Turns grouped auxiliary-production allocation rows into basic-production allocation bills, one
 * bill per expense item. reduce buffers the group's rows and links each expense item to the source
 * bill ids and comprehensive sub-entry ids of its "comprehensive" rows. It then gathers every row
 * of those source bills, and mergeBill and mergeParBill fold them into comprehensive and parallel
 * totals. instanceBasicAllocBill builds the bill, which is saved only when its amount is non-zero.
 * paramMap supplies the target entity type, app number, plan scheme and the lookup strings that
 * mergeParBill parses.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.AuxAllocData;

/**
 * 辅助生产分摊到基本生产，按费用项目生成分摊单
 */
public class AuxProdToBasicProdBillImportFun extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * 输入结果集的行结构
     */
    public RowMeta rowMeta;
    /**
     * 读取参数
     */
    public Map<String, Object> paramMap;
    /**
     * 输出结果集的行结构
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("row", DataType.IntegerType)});
    /**
     * 分摊单实体标识
     */
    private static final String BASIC_ALLOC_ENTITY = "cad_basicalloc";

    /**
     * 输入结果集的行结构、参数
     *
     * @param rowMeta
     * @param param
     */
    public AuxProdToBasicProdBillImportFun(RowMeta rowMeta, Map<String, Object> param) {
        // Every column is looked up by name through this meta, so it is expected to hold id, type,
        // expenseitem, comsubentryid, amount, costdriver, baseunit, org, costaccount, manuorg,
        // period, benefcostcenter and currency.
        this.rowMeta = rowMeta;
        // Besides entitytype, appNum and planscheme, the map holds strings keyed by a row's id
        // followed by its benefcostcenter, which mergeParBill reads.
        this.paramMap = param;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The rows are scanned several times below, once to index them and once per source bill
        // id, so they are first copied into a list.
        List<RowX> rowsList = new ArrayList<>();
        for (RowX row : rows) {
            rowsList.add(row);
        }
        //同一项费用汇总成一个单据，即一个费用一个单据
        Map<Long, Set<Long>> expBillIdMap = new HashMap<>();
        //费用项目对应的综合分录ID
        Map<Long, Set<Long>> expComSubIdMap = new HashMap<>();
        //分摊单实体
        String entityType = paramMap.get("entitytype").toString();
        // Only comprehensive rows decide which expense items get a bill; e.g. comprehensive rows
        // (id 1, item 7, sub-entry 11) and (id 2, item 7, sub-entry 12) give 7 -> {1, 2} and 7 ->
        // {11, 12}.
        for (RowX row : rowsList) {
            //同项费用下原单合并
            if (StringUtils.equals("comprehensive", row.getString(rowMeta.getFieldIndex("type")))) {
                Long expenseItem = row.getLong(rowMeta.getFieldIndex("expenseitem"));
                Long id = row.getLong(rowMeta.getFieldIndex("id"));
                Long comsubentryid = row.getLong(rowMeta.getFieldIndex("comsubentryid"));
                expBillIdMap.computeIfAbsent(expenseItem, t -> new HashSet<>()).add(id);
                expComSubIdMap.computeIfAbsent(expenseItem, t -> new HashSet<>()).add(comsubentryid);
            }
        }
        Map<Long, List<RowX>> expRowMap = new HashMap<>(16);
        // For each expense item, every row of any type whose source id is in the item's id set is
        // collected, so parallel rows travel with their source bill; a row can land in several
        // lists when its bill has comprehensive rows for several items.
        for (Map.Entry<Long, Set<Long>> expBillElement : expBillIdMap.entrySet()) {
            Set<Long> idSet = expBillElement.getValue();
            List<RowX> rowList = new ArrayList<>();
            for (Long id : idSet) {
                for (RowX row : rowsList) {
                    if (row.getLong(rowMeta.getFieldIndex("id")).equals(id)) {
                        rowList.add(row);
                    }
                }
            }
            expRowMap.put(expBillElement.getKey(), rowList);
        }
        for (Map.Entry<Long, List<RowX>> expRowEle : expRowMap.entrySet()) {
            List<RowX> rowList = expRowEle.getValue();
            //源单
            Set<Long> srcBillIds = new HashSet<>(16);
            //综合分配数据
            Map<Long, AuxAllocData> comMap = new HashMap<>();
            Map<String, AuxAllocData> parMap = new HashMap<>();
            RowX rowX = null;
            // The first row supplies the header fields (org, period, cost center and so on), so
            // all rows of one bill are taken to share them.
            for (RowX row : rowList) {
                if (rowX == null) {
                    rowX = row;
                }
                srcBillIds.add(row.getLong(rowMeta.getFieldIndex("id")));
                if (StringUtils.equals("comprehensive", row.getString(rowMeta.getFieldIndex("type")))) {
                    // A source bill may carry comprehensive rows for other expense items; only
                    // rows matching this bill's item are summed, so comMap ends up with at most
                    // one entry.
                    if (expRowEle.getKey().equals(row.getLong(rowMeta.getFieldIndex("expenseitem")))) {
                        mergeBill(comMap, row);
                    }
                } else {
                    // Parallel rows are kept only when their sub-entry id belongs to a
                    // comprehensive row of this item; the lookup finds a set because every key of
                    // expRowMap came from expBillIdMap, which was filled together with
                    // expComSubIdMap.
                    if (expComSubIdMap.get(expRowEle.getKey()).contains(row.getLong(rowMeta.getFieldIndex("comsubentryid")))) {
                        mergeParBill(parMap, row);
                    }
                }
            }
            //给后续算法传递的结果集
            RowX colRow = new RowX(1);
            // One marker row holding 1 is emitted per expense item before the save check, so
            // downstream counts expense items, not saved bills.
            colRow.set(0, 1);
            collector.collect(colRow);
            if (rowX != null) {
                DynamicObject billObject = instanceBasicAllocBill(rowX, comMap, parMap, srcBillIds, expRowEle.getKey(), entityType);
                //金额不为空且不为零时保存单据
                if (billObject.getBigDecimal("amount") != null && billObject.getBigDecimal("amount").compareTo(BigDecimal.ZERO) != 0) {
                    SaveServiceHelper.save(new DynamicObject[]{billObject});
                }
            }

        }

    }

    /**
     * 组装分摊单
     *
     * @param row
     * @param comMap
     * @param srcBillIds
     * @return
     */
    private DynamicObject instanceBasicAllocBill(RowX row, Map<Long, AuxAllocData> comMap, Map<String, AuxAllocData> parMap,
                                                 Set<Long> srcBillIds, Long expenseItem, String entityType) {
        // Creation and modification times share this single instant.
        Date date = TimeServiceHelper.now();
        // The creator and modifier are recorded as the current user.
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject basicAllocObject = BusinessDataServiceHelper.newDynamicObject(entityType);
        // One number is requested from the entity's coding rule for the login org; when none comes
        // back, a generated string id becomes the bill number.
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(entityType, basicAllocObject,
                RequestContext.get().getLoginOrg(), 1);
        // The header amount sums comprehensive totals only; parallel amounts stay on their
        // entries, e.g. a comprehensive total of 150 with parallel rows of 40 gives amount 150.
        BigDecimal amount = BigDecimal.ZERO;
        for (Map.Entry<Long, AuxAllocData> entry : comMap.entrySet()) {
            amount = amount.add(entry.getValue().getAmount());
        }
        if (batchNumber != null && batchNumber.length > 0) {
            basicAllocObject.set("billno", batchNumber[0]);
        } else {
            basicAllocObject.set("billno", ID.genStringId());
        }
        basicAllocObject.set("org", row.getLong(rowMeta.getFieldIndex("org")));
        basicAllocObject.set("costaccount", row.getLong(rowMeta.getFieldIndex("costaccount")));
        basicAllocObject.set("manuorg", row.getLong(rowMeta.getFieldIndex("manuorg")));
        basicAllocObject.set("period", row.getLong(rowMeta.getFieldIndex("period")));
        // allocmold, srcbilltype, billstatus, allocstatus and sourcetype get the same fixed codes
        // on every bill built here.
        basicAllocObject.set("allocmold", "C");
        basicAllocObject.set("costcenter", row.getLong(rowMeta.getFieldIndex("benefcostcenter")));
        basicAllocObject.set("currency", row.getLong(rowMeta.getFieldIndex("currency")));
        basicAllocObject.set("amount", amount);
        basicAllocObject.set("srcbilltype", "B");
        basicAllocObject.set("expenseitem", expenseItem);
        basicAllocObject.set("billstatus", "A");
        basicAllocObject.set("allocstatus", "0");
        basicAllocObject.set("creator", userId);
        basicAllocObject.set("createtime", date);
        basicAllocObject.set("modifier", userId);
        basicAllocObject.set("modifytime", date);
        basicAllocObject.set("sourcetype", "D");
        basicAllocObject.set("appnum", paramMap.get("appNum"));
        basicAllocObject.set("planscheme", paramMap.get("planscheme"));
        //综分录
        DynamicObjectCollection comEntity = basicAllocObject.getDynamicObjectCollection("comentity");
        int i = 1;
        for (Map.Entry<Long, AuxAllocData> entry : comMap.entrySet()) {
            DynamicObject dynamicObject = comEntity.addNew();
            AuxAllocData value = entry.getValue();
            dynamicObject.set("seq", i);
            dynamicObject.set("comexpenseitem", value.getExpenseitem());
            dynamicObject.set("comcostdriver", value.getCostdriver());
            // The header cost driver is overwritten per comprehensive entry and keeps the last
            // one; with at most one entry in comMap, that is the cost driver of the first
            // comprehensive row merged.
            basicAllocObject.set("costdriver", value.getCostdriver());
            dynamicObject.set("allocamount", value.getAmount());
            dynamicObject.set("baseunit", value.getBaseUnit());
            i++;
        }
        // Sequence numbers restart at 1 for each entry collection.
        i = 1;
        DynamicObjectCollection parEntity = basicAllocObject.getDynamicObjectCollection("parallelentity");
        for (Map.Entry<String, AuxAllocData> entry : parMap.entrySet()) {
            DynamicObject dynamicObject = parEntity.addNew();
            AuxAllocData value = entry.getValue();
            dynamicObject.set("seq", i);
            dynamicObject.set("parexpenseitem", value.getExpenseitem());
            dynamicObject.set("parcostdriver", value.getCostdriver());
            dynamicObject.set("parallocamount", value.getAmount());
            dynamicObject.set("parbaseunit", value.getBaseUnit());
            dynamicObject.set("comparexpitem", value.getComExpenseitem());
            i++;
        }
        //源单分录
        DynamicObjectCollection srcBillEntry = basicAllocObject.getDynamicObjectCollection("srcbillentry");
        i = 1;
        // Each source bill id becomes one entry of type C, with no repeats because srcBillIds is a
        // set.
        for (Long id : srcBillIds) {
            DynamicObject obj = srcBillEntry.addNew();
            obj.set("seq", i++);
            obj.set("srcbill", id);
            obj.set("type", "C");
        }
        return basicAllocObject;
    }

    /**
     * Cost driver and base unit come from the first row seen for an item; later rows only add
     * their amount, e.g. amounts 100 then 50 give one entry of 150.
     */
    private void mergeBill(Map<Long, AuxAllocData> comMap, RowX row) {
        Long expenSeitem = row.getLong(rowMeta.getFieldIndex("expenseitem"));
        Long costDriver = row.getLong(rowMeta.getFieldIndex("costdriver"));
        Long baseUnit = row.getLong(rowMeta.getFieldIndex("baseunit"));
        BigDecimal amount = row.getBigDecimal(rowMeta.getFieldIndex("amount"));
        AuxAllocData auxAllocData = comMap.get(expenSeitem);
        if (auxAllocData != null) {
            auxAllocData.setAmount(auxAllocData.getAmount().add(amount));
        } else {
            AuxAllocData data = new AuxAllocData();
            data.setAmount(amount);
            data.setCostdriver(costDriver);
            data.setExpenseitem(expenSeitem);
            data.setBaseUnit(baseUnit);
            comMap.put(expenSeitem, data);
        }
    }

    /**
     * Cost driver, base unit and comprehensive expense item come from paramMap rather than the
     * row, looked up by the row's id string followed directly by its benefcostcenter string, so
     * paramMap needs an entry for every parallel row merged here.
     */
    private void mergeParBill(Map<String, AuxAllocData> parMap, RowX row) {
        //综合费用项目@成本动因@计量单位
        String costDriverAndBaseUnit = (String) paramMap.get(row.getString(rowMeta.getFieldIndex("id"))
                + row.getString(rowMeta.getFieldIndex("benefcostcenter")));
        // E.g. a value of "5@9@3" yields comprehensive item 5, cost driver 9 and base unit 3.
        String[] split = costDriverAndBaseUnit.split("@");
        Long comExpenSeitem = Long.valueOf(split[0]);
        Long costDriver = Long.valueOf(split[1]);
        Long baseUnit = Long.valueOf(split[2]);
        Long expenSeitem = row.getLong(rowMeta.getFieldIndex("expenseitem"));
        BigDecimal amount = row.getBigDecimal(rowMeta.getFieldIndex("amount"));
        // Rows with the same item and cost driver sum into one entry even if their comprehensive
        // items differ; the first row's comprehensive item and base unit are kept.
        AuxAllocData auxAllocData = parMap.get(expenSeitem + "@" + costDriver);
        if (auxAllocData != null) {
            auxAllocData.setAmount(auxAllocData.getAmount().add(amount));
        } else {
            AuxAllocData data = new AuxAllocData();
            data.setAmount(amount);
            data.setCostdriver(costDriver);
            data.setExpenseitem(expenSeitem);
            data.setBaseUnit(baseUnit);
            data.setComExpenseitem(comExpenSeitem);
            parMap.put(expenSeitem + "@" + costDriver, data);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The single integer column of the marker rows emitted by reduce.
        return targetRowMeta;
    }
}
