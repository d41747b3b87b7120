/*
 * Turns each group of cost-collection rows into one saved auxiliary production cost allocation
 * bill of the entity type named in paramMap. reduce splits row ids by type into fee-bill ids and
 * other source ids, and totals totalamount both overall and per expenseitem. When a planned
 * allocation group sums to zero, it only marks the fee bills as referenced. Otherwise it emits a
 * row holding 1 and saves a bill built by getDynObjFromRow. paramMap must hold non-null entitytype
 * and publicaux values and also supplies planscheme and appnum.
 */
package kd.macc.cad.algox.mfgfee.function;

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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 * @Description  生产辅助成本引入 -- 生成辅助生产成本分摊
 *
 */
@SuppressWarnings("deprecation")
public class MfgFeeAuxProdImporterFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	private static final Log LOG = LogFactory.getLog(MfgFeeAuxProdImporterFunction.class);
	/**
	 * %s is filled with the entity's table alias; both placeholders are bound per id in
	 * updateMfgFeeBillReferIndentity.
	 */
	private static final String MFG_REFER_UPDATE_SQL = "update %s set freferidentity=? where fid = ?";

	/**
	 * Layout of the incoming rows; reduce and getDynObjFromRow take all field indexes from it, not
	 * from sourceRowMeta.
	 */
	private RowMeta rowMeta = null;
	private Map<String, Object> paramMap = null;

	public MfgFeeAuxProdImporterFunction(RowMeta rowMeta,Map<String, Object> param) {
		this.rowMeta = rowMeta;
		this.paramMap = param;
	}

	/**
	 * Output layout: a single integer column named row.
	 */
	public static RowMeta targetRowMeta = new RowMeta(new Field[] { new Field("row", DataType.IntegerType) });

	@Override
	public RowMeta getResultRowMeta() {
		return targetRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		
		String entityType = paramMap.get("entitytype").toString();

		BigDecimal sum = BigDecimal.ZERO;
		Set<Long> colids = new HashSet<>(16);
		Set<Long> nonPids = new HashSet<>(16);
		RowX firstRow = null;
		// [费用项目： 金额]
		Map<Long, BigDecimal> expenseitemAmtMap = new HashMap<>(16);
		
		DynamicObject dynObj = null;

		// The group's first row supplies the bill header fields. Rows typed feebill go to colids
		// and all others go to nonPids; the sets drop duplicate ids.
		for (RowX row : rows) {
			if (firstRow == null) {
				firstRow = row;
			}
			if ("feebill".equals(row.getString(rowMeta.getFieldIndex("type")))) {
				colids.add(row.getLong(rowMeta.getFieldIndex("id")));
			} else {
				nonPids.add(row.getLong(rowMeta.getFieldIndex("id")));
			}
			
			BigDecimal totalamount = row.getBigDecimal(rowMeta.getFieldIndex("totalamount"));
			sum = sum.add(totalamount);
			
			// 按费用项目汇总金额
			Long expenseitem = row.getLong(rowMeta.getFieldIndex("expenseitem"));
			// computeIfAbsent seeds 0 and the put replaces it with the running total; e.g. rows of
			// 40 and 60 on item 7 and 25 on item 9 give {7: 100, 9: 25} and a sum of 125.
			BigDecimal exAmt = expenseitemAmtMap.computeIfAbsent(expenseitem, t -> BigDecimal.ZERO);
			expenseitemAmtMap.put(expenseitem, exAmt.add(totalamount));
		}
		
		// A zero total for a planned allocation creates no bill and emits nothing; only the
		// fee-bill ids are flagged as referenced.
		if (BigDecimal.ZERO.compareTo(sum) == 0 && "cad_planauxprodalloc".equals(entityType)) {
			this.updateMfgFeeBillReferIndentity(colids, "cad_mfgfeebill");
			return;
		}
		
		// An empty group reaches this check only for other entity types, since its sum is zero and
		// the planned type has already returned.
		if (firstRow == null) return;		
		
		// One row holding 1 is collected for each group that gets this far, before the bill is
		// built and saved.
		RowX colRow = new RowX(1);
		//行标记
		colRow.set(0, 1);
		collector.collect(colRow);
		
		dynObj = getDynObjFromRow(firstRow, sum, colids, nonPids, expenseitemAmtMap, entityType);
		
		LOG.info(String.format("成本中心：%1$s,归集金额：%2$s", firstRow.getLong(rowMeta.getFieldIndex("costcenter")), sum));
		
		SaveServiceHelper.save(new DynamicObject[] { dynObj });
	}

	/**
	 * 更新参考标识
	 * @param billIds 单据id
	 * @param entityType 实体类型
	 */
	protected void updateMfgFeeBillReferIndentity(Set<Long> billIds,String entityType) {
		if (billIds == null || billIds.isEmpty()) {
			return;
		}

		// The table name comes from the entity's alias. Each id gets one parameter pair, and all
		// pairs go in a single batch on the cal route that sets freferidentity to '1'.
		MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
		List<Object[]> paramsList = new ArrayList<>(billIds.size());

		for (Long id : billIds) {
			SqlParameter[] params = new SqlParameter[2];
			params[0] = new SqlParameter("freferidentity", 1, '1');
			params[1] = new SqlParameter("fid", -5, id);
			paramsList.add(params);
		}

		String sql = String.format(MFG_REFER_UPDATE_SQL, mt.getAlias());
		DB.executeBatch(new DBRoute("cal"), sql, paramsList);

	}

	/**
	 * Builds the unsaved bill. Header values come from the group's first row and paramMap, and
	 * source entries come from the two id sets. It adds one common entry carrying the total and
	 * one parallel entry per expense item.
	 */
	private DynamicObject getDynObjFromRow(RowX row, BigDecimal amount, Set<Long> colids, Set<Long> nonPids, Map<Long, BigDecimal> expenseitemAmtMap,String entityType) {
		
		Date date = TimeServiceHelper.now();
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		Long orgId = row.getLong(rowMeta.getFieldIndex("org"));

    	DynamicObject auxProdAllocDyn = BusinessDataServiceHelper.newDynamicObject(entityType);
		// Asks the code rule for one number for this org; when none comes back, a generated string
		// id becomes the bill number.
		String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(entityType, auxProdAllocDyn, orgId.toString(), 1);
		if (null != batchNumber && batchNumber.length > 0) {
			auxProdAllocDyn.set("billno", batchNumber[0]);
		} else {
			auxProdAllocDyn.set("billno", ID.genStringId());
		}

		auxProdAllocDyn.set("org", orgId);
		auxProdAllocDyn.set("costaccount", row.getLong(rowMeta.getFieldIndex("costaccount")));
		auxProdAllocDyn.set("manuorg", row.getLong(rowMeta.getFieldIndex("manuorg")));
		auxProdAllocDyn.set("period", row.getLong(rowMeta.getFieldIndex("period")));
		auxProdAllocDyn.set("costcenter", row.getLong(rowMeta.getFieldIndex("costcenter")));
		auxProdAllocDyn.set("currency", row.getLong(rowMeta.getFieldIndex("currency")));
		auxProdAllocDyn.set("allocmold", "B"); // 辅助生产成本分摊
		auxProdAllocDyn.set("planscheme", paramMap.get("planscheme"));
		
		// An empty method on the row falls back to direct. A publicaux of "true" then clears it
		// whatever the row held, so no parallel entry gets id or pid links.
		String allocmethod = row.getString(rowMeta.getFieldIndex("allocmethod"));
		if(StringUtils.isEmpty(allocmethod)) {
			allocmethod = "direct"; // 缺省取直接分配
		}
		
		// 公共辅助费用不取方案的分配方法
		if ("true".equals(paramMap.get("publicaux").toString())) {
            allocmethod = "";
		}
		auxProdAllocDyn.set("allocmethod", allocmethod);

		// srcbillentry
		DynamicObjectCollection srcbillentry = auxProdAllocDyn.getDynamicObjectCollection("srcbillentry");
		// seq runs across both loops, with fee bills first as type A and then other sources as
		// type B. Two fee bills and one other give seq 1 and 2 as A and 3 as B; order within each
		// set follows HashSet iteration.
		int i = 0;
		for (Long id : colids) {
			DynamicObject obj = srcbillentry.addNew();
			obj.set("seq", ++i);
			obj.set("srcbill", id);
			obj.set("type", "A");
		}
		for (Long id : nonPids) {
			DynamicObject obj = srcbillentry.addNew();
			obj.set("seq", ++i);
			obj.set("srcbill", id);
			obj.set("type", "B");
		}

		// The common entry uses expenseitemstd, not the grouped expenseitem.
		Long expenseitem = row.getLong(rowMeta.getFieldIndex("expenseitemstd"));
		Long costdriver = row.getLong(rowMeta.getFieldIndex("costdriver"));
		Long unit = row.getLong(rowMeta.getFieldIndex("unit"));
		
		// comentitys
		DynamicObjectCollection comentity = auxProdAllocDyn.getDynamicObjectCollection("comentity");
		DynamicObject comentitySub = comentity.addNew();
        comentitySub.set("seq", 1);
        comentitySub.set("expenseitem", expenseitem);
		comentitySub.set("costdriver", costdriver);
		comentitySub.set("baseunit", unit);
		comentitySub.set("allocamount", amount);
		
		// parallelentity
		DynamicObjectCollection parallelentity = auxProdAllocDyn.getDynamicObjectCollection("parallelentity");
        // One parallel row per expense item carries that item's summed amount, with seq starting
        // at 1. For the mutual or algebra methods the first row takes a new id and every other row
        // points to it by pid. Which item comes first follows HashMap iteration.
        i = 0;
        Long mainId = ID.genLongId();
        for (Map.Entry<Long, BigDecimal> entry : expenseitemAmtMap.entrySet()) {
            DynamicObject parallelentitySub = parallelentity.addNew();

            if ("mutual".equals(allocmethod) || "algebra".equals(allocmethod)) {
                // 第一行为主行，其余行关联主行
                if (i == 0) {
                    parallelentitySub.set("id", mainId);
                } else {
                    parallelentitySub.set("pid", mainId);
                }
            }
            i++;
            parallelentitySub.set("seq", i);
            // 辅助费用项目
            parallelentitySub.set("parexpenseitem", entry.getKey());
            // 成本动因
            parallelentitySub.set("parcostdriver", costdriver);
            // 计量单位
            parallelentitySub.set("parbaseunit", unit);
            // 总分配金额
            parallelentitySub.set("parallocamount", entry.getValue());
        }
		auxProdAllocDyn.set("publicaux", paramMap.get("publicaux"));
		// New bills start with billstatus A and allocstatus 0.
		auxProdAllocDyn.set("billstatus", "A");
		auxProdAllocDyn.set("allocstatus", "0");
		auxProdAllocDyn.set("createtime", date);
		auxProdAllocDyn.set("creator_id", userId);
		auxProdAllocDyn.set("appnum", paramMap.get("appnum"));
		
		return auxProdAllocDyn;
	}

}
