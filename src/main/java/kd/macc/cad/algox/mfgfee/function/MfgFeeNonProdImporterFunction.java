/*
 * Turns each group of source rows into one saved non-production collection bill whose entity type
 * comes from the entitytype parameter. reduce totals the group's amounts and gathers its distinct
 * source ids; getDynObjFromRow then builds the bill header from the first row and adds one
 * source-bill line per id. A zero total builds nothing and, unless the entity is
 * cad_plannonprodalloc, flags the sources as referenced through updateMfgFeeBillReferIndentity.
 * Each saved bill is matched by one emitted result row holding 1.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;
import java.sql.Types;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 生成非生产性数据归集表
 */
public class MfgFeeNonProdImporterFunction extends GroupReduceFunction {
	private static final Log LOG = LogFactory.getLog(MfgFeeNonProdImporterFunction.class);
	// 更新来源数据是否已被生成下游数据
	private static final String MFG_REFER_UPDATE_SQL = "update %s set freferidentity=? where fid = ?";
	private static final long serialVersionUID = 1L;
	/**
	 * Incoming row layout; every row field is read by name through it.
	 */
	private RowMeta rowMeta = null;
	/**
	 * Caller options: entitytype (required, since toString is called on it), and appnum and
	 * planscheme, which are copied onto the bill.
	 */
	private Map<String, Object> paramMap = null;
	// 返回表结构
	public static RowMeta targetRowMeta = new RowMeta(new Field[] { 
			new Field("row", DataType.IntegerType) 
	});

	public MfgFeeNonProdImporterFunction(RowMeta rowMeta, Map<String, Object> param) {
		this.rowMeta = rowMeta;
		this.paramMap = param;
	}

	/**
	 * A single integer column named row; one row with value 1 is emitted per saved bill.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return targetRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		String entityType = paramMap.get("entitytype").toString();
		BigDecimal sum = BigDecimal.ZERO;//汇总金额
		// A set, so rows sharing an id give a single source line; ids 11, 11 and 12 give two
		// lines.
		Set<Long> colids = new HashSet<>(16);
		RowX row1 = null;
		DynamicObject dynObj = null;
		for (RowX row : rows) {
			if (null == row1) {
				row1 = row;
			}
			colids.add(row.getLong(rowMeta.getFieldIndex("id")));
			sum = sum.add(row.getBigDecimal(rowMeta.getFieldIndex("totalamount")));
		}
		if (BigDecimal.ZERO.compareTo(sum) == 0) {// 合计金额为零，不生成归集表
			// Plan bills leave their sources unflagged; for every other entity type the collected
			// ids are flagged in the table of cad_mfgfeebill.
			if (!"cad_plannonprodalloc".equals(entityType)) {
				updateMfgFeeBillReferIndentity(colids, "cad_mfgfeebill");
			}
			return;
		}
		// Guards the build step, which reads its entire header from the first row.
		if (row1 == null) {
			return;
		}
		RowX colRow = new RowX(1);
		colRow.set(0, 1);
		collector.collect(colRow);
		dynObj = getDynObjFromRow(row1, sum, colids, entityType);
		LOG.info(String.format("成本中心：%1$s,归集金额：%2$s", row1.getLong(rowMeta.getFieldIndex("costcenter")), sum));
		SaveServiceHelper.save(new DynamicObject[] { dynObj });
	}

	/**
	 * 更新来源单据的是否已被生成下游数据标识
	 */
	protected void updateMfgFeeBillReferIndentity(Set<Long> billIds, String entityType) {
		// Null or empty sets skip the database; otherwise one batch on the cal route sets
		// freferidentity to '1' for each id in the entity's aliased table.
		if (null == billIds || billIds.isEmpty()) {
			return;
		}
		MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
		List<Object[]> paramsList = new ArrayList<>(billIds.size());
		for (Long id : billIds) {
			SqlParameter[] params = new SqlParameter[2];
			params[0] = new SqlParameter("freferidentity", Types.CHAR, '1');
			params[1] = new SqlParameter("fid", Types.BIGINT, id);
			paramsList.add(params);
		}
		String sql = String.format(MFG_REFER_UPDATE_SQL, mt.getAlias());
		DB.executeBatch(new DBRoute("cal"), sql, paramsList);
	}

	/**
	 * 生成非生产性数据归集表对象
	 */
	private DynamicObject getDynObjFromRow(RowX row, BigDecimal amount, Set<Long> colids, String entityType) {
		Date date = TimeServiceHelper.now();
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		Long orgId = row.getLong(rowMeta.getFieldIndex("org"));
		DynamicObject nonProdAllocDyn = BusinessDataServiceHelper.newDynamicObject(entityType);
		// Takes the bill number from the entity's coding rule under the row organization, falling
		// back to a generated string id when no number comes back.
		String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(entityType, nonProdAllocDyn, orgId.toString(), 1);
		if (null != batchNumber && batchNumber.length > 0) {
			nonProdAllocDyn.set("billno", batchNumber[0]);
		} else {
			nonProdAllocDyn.set("billno", ID.genStringId());
		}
		nonProdAllocDyn.set("org", orgId);// 组织
		nonProdAllocDyn.set("costaccount", row.getLong(rowMeta.getFieldIndex("costaccount")));// 成本账簿
		nonProdAllocDyn.set("manuorg", row.getLong(rowMeta.getFieldIndex("manuorg")));// 核算成本中心
		nonProdAllocDyn.set("period", row.getLong(rowMeta.getFieldIndex("period")));// 会计期间
		nonProdAllocDyn.set("costcenter", row.getLong(rowMeta.getFieldIndex("costcenter")));// 成本中心
		nonProdAllocDyn.set("currency", row.getLong(rowMeta.getFieldIndex("currency")));// 币别
		nonProdAllocDyn.set("expenseitem", row.getLong(rowMeta.getFieldIndex("expenseitem")));// 费用项目
		nonProdAllocDyn.set("allocmold", "A");// 分摊模式
		nonProdAllocDyn.set("amount", amount);// 分摊金额
		nonProdAllocDyn.set("costdriver", row.getLong(rowMeta.getFieldIndex("costdriver")));// 成本动因
		nonProdAllocDyn.set("baseunit", row.getLong(rowMeta.getFieldIndex("unit")));// 单位
		// allocdim names row fields to copy under the same names.
		String allocDim = row.getString(rowMeta.getFieldIndex("allocdim"));
		if (!CadEmptyUtils.isEmpty(allocDim)) {
			String[] split = allocDim.split(",");
			if (null != split && split.length > 0) {
				for (String arr : split) {
					if (!CadEmptyUtils.isEmpty(arr)) {
						nonProdAllocDyn.set(arr, row.get(rowMeta.getFieldIndex(arr)));
					}
				}
			}
		}
		// 生成源单据
		DynamicObjectCollection srcbillentry = nonProdAllocDyn.getDynamicObjectCollection("srcbillentry");
		// seq is post-incremented, so lines are numbered from 0, in HashSet order; ids 11 and 12
		// with amounts 10 and 5 give a bill of 15 with two lines, seq 0 and 1, both of type A.
		int i = 0;
		for (Long id : colids) {
			DynamicObject obj = srcbillentry.addNew();
			obj.set("seq", i++);
			obj.set("srcbill", id);
			obj.set("type", "A");
		}
		// Every bill is saved with allocation status 0 (unallocated) and stamped with the current
		// time and user.
		nonProdAllocDyn.set("billstatus", "A");// 单据状态
		nonProdAllocDyn.set("allocstatus", "0");// 分摊状态:未分摊
		nonProdAllocDyn.set("createtime", date);// 创建时间
		nonProdAllocDyn.set("creator_id", userId);
		nonProdAllocDyn.set("appnum", paramMap.get("appnum"));//导入单
		nonProdAllocDyn.set("planscheme", paramMap.get("planscheme"));//方案
		return nonProdAllocDyn;
	}
}
