/*
 * Turns one group of fee rows into a single basic allocation bill and saves it. reduce sums
 * totalamount across the group, splits row ids into source fee bills (type feebill) and
 * non-production ids, and keeps the first row as the source of header fields. When the target
 * entity is not cad_planbasicalloc and the sum is zero, it only flags the fee bills through a
 * batch SQL update and emits nothing. Otherwise it emits one marker row and saves the bill that
 * instanceBasicAllocBill builds from paramMap values and the first row.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class NonProAndPoolToBasImpFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * The table name is filled in with String.format from entity metadata; the two placeholders
     * are bound per bill id.
     */
    private static final String MFG_REFER_UPDATE_SQL = "update %s set freferidentity=? where fid = ?";

    public RowMeta rowMeta;

    /**
     * Must hold entitytype, the bill entity to create; sourceType, appNum and planscheme are
     * copied onto the bill as they are.
     */
    public Map<String, Object> paramMap;

    /**
     * Output layout of one integer column; each group that produces a bill emits a single row
     * holding 1.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{
            new Field("row", DataType.IntegerType)});

    public NonProAndPoolToBasImpFunction(RowMeta rowMeta, Map<String, Object> param) {
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        Set<Long> srcBillIds = new HashSet<>(16);
        Set<Long> nonPrdIds = new HashSet<>(16);
        String entityType = paramMap.get("entitytype").toString();
        RowX rowX = null;
        for (RowX row : rows) {
            // Only the first row is kept; header fields of the bill are taken from it alone, and
            // values that differ in later rows are not used.
            if (rowX == null) {
                rowX = row;
            }
            // 单据体（共享池） 单据体（非生产）
            if ("feebill".equals(row.getString(this.rowMeta.getFieldIndex("type")))) {
                srcBillIds.add(row.getLong(this.rowMeta.getFieldIndex("id")));
            } else {
                // 单据体（非生产）
                nonPrdIds.add(row.getLong(this.rowMeta.getFieldIndex("id")));
            }

            totalAmount = totalAmount.add(row.getBigDecimal(this.rowMeta.getFieldIndex("totalamount")));

        }

        // 生成共享池分摊及期初分摊单 总金额为0，不生成单据
        // 如果分摊规则总金额为0,只更新来源单据，不生成单据
        if (!"cad_planbasicalloc".equals(entityType) && BigDecimal.ZERO.compareTo(totalAmount) == 0) {
            this.updateMfgFeeBillReferIndentity(srcBillIds, "cad_mfgfeebill");
            return;
        }
        RowX colRow = new RowX(1);
        colRow.set(0, 1);
        // The marker row is collected before the save runs, so it is emitted even if the save
        // later throws.
        collector.collect(colRow);
        if(rowX != null){
            DynamicObject billObject = this.instanceBasicAllocBill(rowX, totalAmount, srcBillIds, nonPrdIds, entityType);
            SaveServiceHelper.save(new DynamicObject[]{billObject});
        }
    }

    protected void updateMfgFeeBillReferIndentity(Set<Long> billIds, String entityType) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
        List<Object[]> paramsList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            SqlParameter[] params = new SqlParameter[2];
            // Type code 1 is java.sql.Types.CHAR and -5 is Types.BIGINT; every listed bill gets
            // freferidentity set to '1' in one batch on the cal route.
            params[0] = new SqlParameter("freferidentity", 1, '1');
            params[1] = new SqlParameter("fid", -5, id);
            paramsList.add(params);
        }
        String sql = String.format(MFG_REFER_UPDATE_SQL, mt.getAlias());
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    private DynamicObject instanceBasicAllocBill(RowX row, BigDecimal totalAmount, Set<Long> srcBillIds, Set<Long> nonPrdIds, String entityType) {
        Date date = TimeServiceHelper.now();
        // The current user's id.
        Long userId = RequestContext.get().getCurrUserId();

        DynamicObject basicAllocObject = BusinessDataServiceHelper.newDynamicObject(entityType);

        // One number is requested from the code rule for the login org; if none comes back, a
        // generated string id is used instead.
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(entityType, basicAllocObject, RequestContext.get().getLoginOrg(), 1);
        if (batchNumber != null && batchNumber.length > 0) {
            basicAllocObject.set("billno", batchNumber[0]);
        } else {
            basicAllocObject.set("billno", ID.genStringId());
        }

        basicAllocObject.set("org", row.getLong(this.rowMeta.getFieldIndex("org")));
        basicAllocObject.set("costaccount", row.getLong(this.rowMeta.getFieldIndex("costaccount")));
        basicAllocObject.set("manuorg", row.getLong(this.rowMeta.getFieldIndex("manuorg")));
        basicAllocObject.set("period", row.getLong(this.rowMeta.getFieldIndex("period")));
        basicAllocObject.set("allocmold", "C");
        basicAllocObject.set("costcenter", row.getLong(this.rowMeta.getFieldIndex("costcenter")));
        basicAllocObject.set("productgroup", row.getLong(this.rowMeta.getFieldIndex("productgroup")));
        basicAllocObject.set("currency", row.getLong(this.rowMeta.getFieldIndex("currency")));
        basicAllocObject.set("amount", totalAmount);
        basicAllocObject.set("expenseitem", row.getLong(this.rowMeta.getFieldIndex("expenseitem")));
        // 分摊维度，多个以逗号分割
        String allocDim = row.getString(this.rowMeta.getFieldIndex("allocdim"));
        // allocdim is a comma list of field names copied as they are; empty entries such as the
        // middle one in a,,b are skipped.
        if (!CadEmptyUtils.isEmpty(allocDim)) {
            String[] split = allocDim.split(",");
            // Each name must be a column in rowMeta and is copied to the field of the same name.
            // The copy runs only when the list splits into one or more names.
            if (split != null && split.length > 0) {
                for (String arr : split) {
                    if (!CadEmptyUtils.isEmpty(arr)) {
                        basicAllocObject.set(arr, row.get(this.rowMeta.getFieldIndex(arr)));
                    }
                }
            }
        }
        basicAllocObject.set("costdriver", row.getLong(this.rowMeta.getFieldIndex("costdriver")));
        basicAllocObject.set("srcbilltype", "A");

        basicAllocObject.set("sourcetype", paramMap.get("sourceType"));
        basicAllocObject.set("appnum", paramMap.get("appNum"));
        basicAllocObject.set("planscheme", paramMap.get("planscheme"));

        basicAllocObject.set("billstatus", "A");
        basicAllocObject.set("allocstatus", "0");

        basicAllocObject.set("creator", userId);
        basicAllocObject.set("createtime", date);
        basicAllocObject.set("modifier", userId);
        basicAllocObject.set("modifytime", date);

        DynamicObjectCollection srcBillEntry = basicAllocObject.getDynamicObjectCollection("srcbillentry");
        // Source entries are numbered from 1 for fee bills (type A) and again from 1 for
        // non-production ids (type B), so seq is unique only within each type; set iteration order
        // decides the numbering.
        int i = 1;
        for (Long id : srcBillIds) {
            DynamicObject obj = srcBillEntry.addNew();
            obj.set("seq", i++);
            obj.set("srcbill", id);
            obj.set("type", "A");
        }
        i = 1;
        for (Long id : nonPrdIds) {
            DynamicObject obj = srcBillEntry.addNew();
            obj.set("seq", i++);
            obj.set("srcbill", id);
            obj.set("type", "B");
        }

        return basicAllocObject;
    }


    /**
     * Returns the one-column marker layout, not the input layout.
     */
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }
}
