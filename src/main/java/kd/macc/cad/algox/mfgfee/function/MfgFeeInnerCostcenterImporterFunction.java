/*
 * Turns each group of collected cost rows into one saved internal cost-center allocation bill
 * (entity cad_mfgfeeallocco). reduce walks the group once, totalling the amounts, summing them per
 * source type and expense item, and keeping one record per row. getDynObjFromRow then builds the
 * bill header from the group's first row and its entry lines from those collections. A group whose
 * total is zero produces no bill; instead its feebill rows are flagged as referenced through
 * updateMfgFeeBillReferIndentity. Each saved bill is matched by one emitted result row holding 1.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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

import org.apache.commons.lang.StringUtils;

/**
 * 转内部核算中心分摊归集表
 */
public class MfgFeeInnerCostcenterImporterFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;
	private static final Log LOG = LogFactory.getLog(MfgFeeInnerCostcenterImporterFunction.class);
	private static final String MFG_REFER_UPDATE_SQL = "update %s set freferidentity=? where fid = ?";
	/**
	 * Layout of the incoming rows; every row field read below is located by name through it.
	 */
	private RowMeta rowMeta = null;
	/**
	 * Caller options; getDynObjFromRow reads isMergeBill, which must be present as a Boolean
	 * because it is unboxed, and appnum, which is copied onto the bill.
	 */
	private Map<String, Object> paramMap = null;
	// 返回表结构
	public static RowMeta targetRowMeta = new RowMeta(new Field[] { 
			new Field("row", DataType.IntegerType) 
	});
	public MfgFeeInnerCostcenterImporterFunction(RowMeta rowMeta, Map<String, Object> param) {
		this.rowMeta = rowMeta;
		this.paramMap = param;
	}
	
	/**
	 * The result holds a single integer column named row; reduce emits one row with value 1 per
	 * bill it saves, so the result row count equals the number of bills created.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return targetRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// Group total; it is tested with compareTo, so 0.00 also counts as zero and means no bill
		// is built.
		BigDecimal sum = BigDecimal.ZERO;
		// Holds ids of feebill rows only; these are the source bills flagged as referenced when
		// the group total is zero.
		Set<Long> colids = new HashSet<>(16);
		// First row of the group; header fields such as org, period, cost center, cost object and
		// material come from it alone.
		RowX row1 = null;
		// One array per input row in group order, holding expense item, amount, per-row source
		// type code and source id; these become the srcexpentry lines.
		List<Object[]> expArrList = new ArrayList<>();
		// Amount per source type and expense item, keyed like A@100; feebill rows of item 100 with
		// 30 and 20 plus an aux row of item 200 with 5 give A@100=50 and D@200=5.
		Map<String, BigDecimal> expAmtMap = new HashMap<>();
		DynamicObject dynObj = null;
		for (RowX row : rows) {
			if (null == row1) {
				row1 = row;
			}
			Object[] expArr = new Object[4];
			String type = row.getString(rowMeta.getFieldIndex("type"));
			Long id = row.getLong(rowMeta.getFieldIndex("id"));
			Long expenseitem = row.getLong(rowMeta.getFieldIndex("expenseitem"));
			BigDecimal totalamount = row.getBigDecimal(rowMeta.getFieldIndex("totalamount"));
			String colSrcType = null;
			// This coding (feebill A, nonprod C, aux D, anything else E) feeds the per-item
			// summary; the switch below codes the same types differently for the per-row lines.
			if ("feebill".equals(type)) {// 制造费用归集表
				colSrcType = "A";
			} else if ("nonprod".equals(type)) {// 非生产数据归集表
				colSrcType = "C";
			} else if ("aux".equals(type)) {// 辅助生产数据归集表
				colSrcType = "D";
			} else {// 基本生产数据归集表
				colSrcType = "E";
			}
			String key = String.format("%s@%s", colSrcType,expenseitem);
			if (expAmtMap.containsKey(key)) {
				expAmtMap.put(key, expAmtMap.get(key).add(totalamount));
			} else {
				expAmtMap.put(key, totalamount);
			}
			// Per-row source type: feebill A, nonprod B, aux C, basic D, anything else E; only
			// feebill ids are kept for the referenced flag.
			switch (type) {
			case "feebill":
				colids.add(id);
				expArr[2] = "A";// 来源类型
				break;
			case "nonprod":
				expArr[2] = "B";
				break;
			case "aux":
				expArr[2] = "C";
				break;
			default:
				if (StringUtils.equals(type, "basic")) {
					expArr[2] = "D";
				} else {
					expArr[2] = "E";
				}
			}
			expArr[0] = expenseitem;
			expArr[1] = totalamount;
			expArr[3] = id;
			sum = sum.add(totalamount);
			expArrList.add(expArr);
		}
		// A zero-total group saves nothing and emits no row; only its feebill sources are marked,
		// and with no feebill rows the update returns at once.
		if (BigDecimal.ZERO.compareTo(sum) == 0) {
			updateMfgFeeBillReferIndentity(colids, "cad_mfgfeebill");
			return;
		}
		// The result row is collected before the bill is built and saved.
		RowX colRow = new RowX(1);
		colRow.set(0, 1);
		collector.collect(colRow);
		dynObj = getDynObjFromRow(row1, sum, expArrList, expAmtMap);
		if (null != row1) {
			LOG.info(String.format("成本中心：%1$s,归集金额：%2$s", row1.getLong(rowMeta.getFieldIndex("costcenter")), sum));
		}
		SaveServiceHelper.save(new DynamicObject[] { dynObj });
	}
	
	/**
	 * 更新来源单据的是否已被生成下游数据标识
	 */
	protected void updateMfgFeeBillReferIndentity(Set<Long> billIds, String entityType) {
		// Null or empty sets return without touching the database, which covers groups with no
		// feebill rows.
		if (null == billIds || billIds.isEmpty()) {
			return;
		}
		// The table name comes from the entity's metadata alias; each id gets its own parameter
		// pair in one batch on the cal route, setting freferidentity to '1'.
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
	
	
	private DynamicObject getDynObjFromRow(RowX row, BigDecimal amount, List<Object[]> expArrList, Map<String, BigDecimal> expAmtMap) {
		Date date = TimeServiceHelper.now();
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		DynamicObject innerCSDyn = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeeallocco");
		Long orgId = row.getLong(rowMeta.getFieldIndex("org"));
		// Asks the coding rule of the allocation entity for one number under the row's
		// organization; when none comes back, a generated string id becomes the bill number.
		String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_mfgfeeallocco", innerCSDyn, orgId.toString(), 1);
		if (null != batchNumber && batchNumber.length > 0) {
			innerCSDyn.set("billno", batchNumber[0]);
		} else {
			innerCSDyn.set("billno", ID.genStringId());
		}
		innerCSDyn.set("org", orgId);
		innerCSDyn.set("costaccount", row.getLong(rowMeta.getFieldIndex("costaccount")));
		innerCSDyn.set("manuorg", row.getLong(rowMeta.getFieldIndex("manuorg")));// 核算成本中心
		innerCSDyn.set("period", row.getLong(rowMeta.getFieldIndex("period")));// 会计期间
		innerCSDyn.set("allocmold", "D");// 分摊模式
		innerCSDyn.set("productgroup", row.getLong(rowMeta.getFieldIndex("productgroup")));// 产品组
		innerCSDyn.set("benefcostcenter", row.getLong(rowMeta.getFieldIndex("costcenter")));// 受益成本中心
		innerCSDyn.set("currency", row.getLong(rowMeta.getFieldIndex("currency")));// 币别
		innerCSDyn.set("costdriver", row.getLong(rowMeta.getFieldIndex("costdriver")));// 产量基准
		innerCSDyn.set("element", row.getLong(rowMeta.getFieldIndex("element")));// 成本要素
		innerCSDyn.set("subelement", row.getLong(rowMeta.getFieldIndex("subelement")));// 材料要素
		// allocdim lists row field names to copy onto the bill under the same names. Each name
		// must be a field of rowMeta.
		String allocDim = row.getString(rowMeta.getFieldIndex("allocdim"));
		if (!CadEmptyUtils.isEmpty(allocDim)) {
			String[] split = allocDim.split(",");
			if (null != split && split.length > 0) {
				for (String arr : split) {
					if (!CadEmptyUtils.isEmpty(arr)) {
						innerCSDyn.set(arr, row.get(rowMeta.getFieldIndex(arr)));
					}
				}
			}
		}
		//归集数据，费用项目字段置空
		boolean isMergeBill = (Boolean) paramMap.get("isMergeBill");
		// Unless bills are merged, the first row's expense item becomes the allocation expense
		// item; a merged bill leaves it unset.
		if(!isMergeBill){
			innerCSDyn.set("allocexpenseitem", row.getLong(rowMeta.getFieldIndex("expenseitem")));// 分摊费用项目
		}
		innerCSDyn.set("amount",amount);//分摊金额
		// 设置来源费用
		int i = 0;
		// Lines follow HashMap iteration, so their order is not the input order; seq starts at 1,
		// and each key splits back at @ into source type and expense item.
		DynamicObjectCollection comexpentry = innerCSDyn.getDynamicObjectCollection("comexpentry");
		i = 0;
		for (Entry<String, BigDecimal> entry : expAmtMap.entrySet()) {
			DynamicObject obj = comexpentry.addNew();
			String key = entry.getKey();
			String[] vals = key.split("@");
			i++;
			obj.set("seq", i);
			obj.set("srcexpenseitem", Long.valueOf(vals[1]));
			obj.set("srcamt", entry.getValue());
			obj.set("colsrctype", vals[0]);
		}
		// 设置来源单据
		DynamicObjectCollection srcexpentry = innerCSDyn.getDynamicObjectCollection("srcexpentry");
		i = 0;
		// One line per input row, in group order, carrying the per-row source type code and the
		// source id.
		for (Object[] expArr : expArrList) {
			DynamicObject dynObj = srcexpentry.addNew();
			i++;
			dynObj.set("seq", i);
			dynObj.set("expenseitem", expArr[0]);
			dynObj.set("colamt", expArr[1]);
			dynObj.set("srctype", expArr[2]);
			dynObj.set("expbillid", expArr[3]);
		}
		// 设置分配结果等
		Long costobjectId = row.getLong(rowMeta.getFieldIndex("costobject"));
		Long materialId = row.getLong(rowMeta.getFieldIndex("material"));
		// With a positive cost object, the whole amount goes to one allocation line for that
		// object and material, and the bill is stored as allocated and audited by the current
		// user; otherwise it is stored unallocated with no allocation lines.
		if (null != costobjectId && costobjectId > 0) {
			// 分摊金额
			DynamicObjectCollection entryentity = innerCSDyn.getDynamicObjectCollection("entryentity");
			DynamicObject obj = entryentity.addNew();
			obj.set("seq", 1);
			obj.set("material", materialId);
			obj.set("costobject", costobjectId);
			obj.set("allocamt", amount);
			String outSourceType = row.getString(rowMeta.getFieldIndex("outsourcetype"));//委外来源类型，用于处理生产订单类型为委外的情况
			// An explicit outsource type wins; when it is blank, outsourcetype is set to C only if
			// isoutsource is true and is left unset otherwise.
			if(StringUtils.isBlank(outSourceType)){
				Boolean isOutSource = row.getBoolean(rowMeta.getFieldIndex("isoutsource"));
				if(isOutSource){
					obj.set("outsourcetype", "C");//污染项
				}
			}else{
				obj.set("outsourcetype", outSourceType);
			}
			//单据状态---已审核直接分摊
			innerCSDyn.set("billstatus", "A");
			innerCSDyn.set("allocstatus","1");//已分摊
			innerCSDyn.set("createtime", date);// 创建时间
			innerCSDyn.set("creator_id", userId);
			innerCSDyn.set("alloctype", "1");//手工
			innerCSDyn.set("allocor", userId);
			innerCSDyn.set("alloctime", date);//分摊时间
			innerCSDyn.set("auditor", userId);
			innerCSDyn.set("auditdate", date);//审核
			innerCSDyn.set("directalloc", true);//是否直接分摊
			// Clears the cost driver copied from the row earlier, since the amount has already
			// been allocated directly.
			innerCSDyn.set("costdriver", 0L);//成本动因
		} else {
			innerCSDyn.set("billstatus", "A");
			innerCSDyn.set("allocstatus", "0");// 未分摊
			innerCSDyn.set("createtime", date);// 创建时间
			innerCSDyn.set("creator_id", userId);
		}
		innerCSDyn.set("appnum", paramMap.get("appnum"));//导入单
		return innerCSDyn;
	}
}
