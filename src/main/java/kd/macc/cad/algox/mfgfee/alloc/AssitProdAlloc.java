/*
 * Allocates the collected expenses of auxiliary-production cost centers to beneficiary cost
 * centers, for actual or plan allocation bills, and records both the results and a check report.
 * doAssitProdAlloc builds the report parameters and loads the standards with their driver values
 * once. It then runs allocMethod once per manufacturing-org group, or once for all bills.
 * allocMethod joins the bill entries to those standards and dispatches to the public/direct,
 * algebraic or mutual routine. Each routine appends parameter rows to four instance lists and id
 * sets, and helpers split every row over parallel entries using ratios cached in comToParaMap. Old
 * detail rows are deleted and the lists batch-written only after every group is done.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.helper.CadDebugHelper;
import kd.macc.cad.algox.mfgfee.helper.DebugInfoMsgHandler;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocReportHelper;
import kd.macc.cad.algox.mfgfee.pojo.AssistAllocParaEntry;
import kd.macc.cad.algox.utils.CadDataSetXLogUtil;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

import net.sf.json.JSONObject;

/**
 * Instance fields hold the state of one run: result lists, id sets, precision, run user and time,
 * and the parallel-entry map. The allocation phase fills them and the final write phase reads
 * them. Nothing in the class clears them.
 */
public class AssitProdAlloc {

	private final static Log logger = LogFactory.getLog(AssitProdAlloc.class);

	/**
	 * Each subentry row binds these 13 columns in order: entry id, new detail id, seq, beneficiary
	 * cost center, expense item, cost driver, base unit, then qty, in-qty, out-qty, amount,
	 * in-amount and out-amount. The builders address these slots by index 0 to 12.
	 */
	private static final String insert_assistProdSubentry_sql = "INSERT INTO t_cad_auxpcomsubentry (FEntryId,FDetailId,FSeq,fsubcostcenterid,fsubexpenseitemid,fsubcostdriverid,fsubbaseunit,fsubqty,fsubinqty,fsuboutqty,fsubamt,fsubinamt,fsuboutamt) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Plan-data counterpart of the statement above, bound to the same 13-slot rows when planData
	 * is true.
	 */
	private static final String insert_plassistProdSubentry_sql = "INSERT INTO t_cad_plauxpcomsubentry (FEntryId,FDetailId,FSeq,fsubcostcenterid,fsubexpenseitemid,fsubcostdriverid,fsubbaseunit,fsubqty,fsubinqty,fsuboutqty,fsubamt,fsubinamt,fsuboutamt) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Binds entrys rows shaped {driver qty, actual rate, in-rate, out-rate, allocated sum, entry
	 * id}. allocMethod reads comp[0] to comp[5] in this same layout.
	 */
	private static final String update_assistProdEntry_sql = "update t_cad_auxpcomentry set fcostdriverqty=?,factualrate=?,factualinrate=?,factualoutrate=?,fallocsum=? where fentryId=?";
	/**
	 * Plan-data counterpart of the entry update, using the same six-slot rows.
	 */
	private static final String update_plassistProdEntry_sql = "update t_cad_plauxpcomentry set fcostdriverqty=?,factualrate=?,factualinrate=?,factualoutrate=?,fallocsum=? where fentryId=?";
	
	/**
	 * A parallel subentry row is a subentry row plus one slot. Slot 0 is replaced by the parallel
	 * entry id, and slot 13 holds the detail id of the subentry it was split from.
	 */
	private static final String insert_assistProdParSubentry_sql = "INSERT INTO t_cad_auxpparsubentry (FEntryId,FDetailId,FSeq,fparsubcostcenterid,fparsubexpenseitemid,fparsubcostdriverid,fparsubbaseunit,fparsubqty,fparsubinqty,fparsuboutqty,fparsubamt,fparsubinamt,fparsuboutamt,fcomsubentryid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Plan-data counterpart of the parallel subentry insert, with the same 14 slots.
	 */
	private static final String insert_plassistProdParSubentry_sql = "INSERT INTO t_cad_plauxpparsubentry (FEntryId,FDetailId,FSeq,fparsubcostcenterid,fparsubexpenseitemid,fparsubcostdriverid,fparsubbaseunit,fparsubqty,fparsubinqty,fparsuboutqty,fparsubamt,fparsubinamt,fparsuboutamt,fcomsubentryid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * parentrys rows use the entry-update layout, except that slot 5 holds the parallel entry id
	 * instead of the allocation entry id.
	 */
	private static final String update_assistProdParEntry_sql = "update t_cad_auxpparentry set fparcostdriverqty=?,fparactualrate=?,fparactualinrate=?,fparactualoutrate=?,fparallocsum=? where fentryId=?";
	/**
	 * Plan-data counterpart of the parallel entry update.
	 */
	private static final String update_plassistProdParEntry_sql = "update t_cad_plauxpparentry set fparcostdriverqty=?,fparactualrate=?,fparactualinrate=?,fparactualoutrate=?,fparallocsum=? where fentryId=?";

	/**
	 * Pending update rows for allocation entries, one per handled entry. They are flushed through
	 * the entry update statement after all groups are allocated.
	 */
	private List<Object[]> entrys = new ArrayList<>();
	/**
	 * Pending subentry inserts. The algebraic routine adds SqlParameter[] rows and the other
	 * routines add plain Object[] rows, both in the 13-column order.
	 */
	private List<Object[]> subentrys = new ArrayList<>();

	/**
	 * Pending parallel-entry updates, derived from entrys at the end of allocMethod.
	 */
	private List<Object[]> parentrys = new ArrayList<>();
	/**
	 * Pending parallel subentry inserts of 14 slots each, added by the three parallel-subentry
	 * builders.
	 */
	private List<Object[]> parsubentrys = new ArrayList<>();
	
	/**
	 * Scale used for money amounts. doAssitProdAlloc replaces it with the first bill's currency
	 * precision, so the value 10 holds only before that point.
	 */
	private int amtprecision = 10;
	/**
	 * Run start time. It is set before buildReportParamStr reads it, and it is written as the
	 * allocation time on the allocated bills.
	 */
	private Date startDate;
	/**
	 * Message of the exception caught while loading composite cost-driver values in
	 * getStdAndValue, or empty. getAssistProAllocData turns a non-empty value into a failed check
	 * line, so getStdAndValue must run first.
	 */
	private String complexDiyNestTips;
	/**
	 * Current user id, written to the report as executor and to the bills as allocator.
	 */
	private Long allocUser;

	/**
	 * Bill ids that are marked as allocated at the end. Only the per-entry handlers fill this set,
	 * so bills that produced no allocatable rows keep their old status.
	 */
	private Set<Long> idSet = new HashSet<>(128);
	/**
	 * Allocation entry ids whose old subentries are deleted before the new subentries are
	 * inserted.
	 */
	private Set<Long> entryIdSet = new HashSet<>(128);
	
	/**
	 * Parallel entry ids whose old parallel subentries are deleted. Only the split loop in
	 * allocMethod fills this set.
	 */
	private Set<Long> parEntryIdSet = new HashSet<>(128);

	/**
	 * Maps an allocation entry id to its parallel entries with their share ratios. The query sorts
	 * them by parallel amount in ascending order, so the last element, which receives every
	 * rounding remainder, is the one with the largest amount.
	 */
	private Map<Long, List<AssistAllocParaEntry>> comToParaMap = new HashMap<>(128);

	/**
	 * 分配引擎
	 * 
	 * @param ids
	 * @param appNum
	 * @param planData
	 *            是否计划数
	 * @param planschemeId
	 *            方案id
	 * @return
	 */
	public String doAssitProdAlloc(List<Long> ids, String appNum, boolean planData, Long planschemeId) {

		// Plan runs read the plan bill entity and write the plauxp tables. Every later branch on
		// planData switches tables in the same way.
		String entityType;
		if (planData) {
			entityType = "cad_planauxprodalloc";
		} else {
			entityType = "cad_auxprodalloc";
		}

		// An empty id list returns Failure before any query runs or any report is created.
		if (CadEmptyUtils.isEmpty(ids)) {
			return AllocResultEnum.Failure.getResult();
		}

		long start = System.currentTimeMillis();
		QFilter idfilter = new QFilter("id", "in", ids);
		// 判断是否是多工厂
		DynamicObjectCollection bills = QueryServiceHelper.query(entityType,
				"id,org,manuorg,costaccount,period,currency.amtprecision amtprecision,allocmethod,publicaux",
				idfilter.toArray());
		// Org, currency precision and multi-factory mode are all taken from the first returned
		// bill, so every bill in ids is treated as sharing them.
		long orgId = bills.get(0).getLong("org");
		boolean enableMulFactory = MfgfeeAllocHelper.isEnableMulFactory(orgId);

		amtprecision = bills.get(0).getInt("amtprecision");
		// User and start time must be captured before the report parameters are built, because
		// buildReportParamStr reads both fields. Built earlier, it would dereference a null
		// startDate.
		this.allocUser = RequestContext.get().getCurrUserId();
		this.startDate = new Date();

		// 按生产组织分组单据id
		Map<Long, List<Long>> manuorgAndBillMap = new HashMap<>(8);
		// Groups bill ids by manufacturing org. The groups are used only in multi-factory mode,
		// where each factory's bills get a separate allocation pass.
		for (DynamicObject bill : bills) {
			manuorgAndBillMap.computeIfAbsent(bill.getLong("manuorg"), s -> new ArrayList<>()).add(bill.getLong("id"));
		}

		// The JSON carries entity type, allocation method and publicaux to later steps.
		// allocMethod, getAssistProAllocData and getStdAndValue re-parse it rather than taking
		// those values as arguments.
		String reportParamStr = buildReportParamStr(ids, entityType);
		JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
		// The report id returned here ties every check line and the final status to this run.
		Long reportId = MfgfeeAllocReportHelper.initAllocReport(reportParamStr, appNum, planschemeId);

		// 获取分配标准、分配标准值
		DataSet stdAndValue = getStdAndValue(reportParamStr, enableMulFactory, appNum, reportId, planData,
				planschemeId);

		// Standards are loaded before this try. An exception from getStdAndValue therefore
		// propagates to the caller instead of becoming a report line; composite-driver errors are
		// the exception, since getStdAndValue catches them itself.
		try {
			if (enableMulFactory) {
				for (List<Long> value : manuorgAndBillMap.values()) {
					// Each factory group receives its own copy of the shared standards dataset.
					// The single-factory path hands over the original because it is read in only
					// one pass.
					allocMethod(value, reportParamStr, reportId, stdAndValue.copy(), planData);
				}
			} else {
				allocMethod(ids, reportParamStr, reportId, stdAndValue, planData);
			}
		} catch (Exception e) {
			// An allocation failure aborts the run before any result table is touched. A seq 99
			// report line is added with the message cut to 255 characters, and the report is
			// closed with status 3.
			logger.error("辅助生产分配失败", e);
			// 将最后一个校验错误信息写入详情。
			reportParamJs.put("seq", 99);
			reportParamJs.put("checkitem",
					ResManager.loadKDString("分配出现错误", "AssitProdAlloc_0", "macc-cad-algox", new Object[0]));
			String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。",
					"AssitProdAlloc_1", "macc-cad-algox", new Object[0]) : e.getMessage();
			reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage); 
			reportParamJs.put("allocresult", "2");
			MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
			return MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
		}
		logger.info(String.format("【辅助生产分配-分配并构造sql生成】耗时:%s", System.currentTimeMillis() - start));

		// All four lists empty means every group was skipped, so no rows are deleted or written
		// and the bills keep their status.
		if (subentrys.size() == 0 && entrys.size() == 0 && parsubentrys.size() == 0 && parentrys.size() == 0) {
			return AllocResultEnum.Failure.getResult();
		}

		String result;
		try {
			logger.info("辅助生产分配:开始执行日志插入,共" + entrys.size() + "条");
			// 先删除原有日志
			if (planData) {
				// Old subentries are removed for the entries recorded in entryIdSet, so re-running
				// an allocation replaces earlier result rows instead of adding to them.
				DB.execute(DBRoute.of("cal"), "delete from t_cad_plauxpcomsubentry where fentryid in " + MfgfeeAllocHelper.setToSql(entryIdSet));
			} else {
				DB.execute(DBRoute.of("cal"), "delete from t_cad_auxpcomsubentry where fentryid in "
						+ MfgfeeAllocHelper.setToSql(entryIdSet));
			}
			// 写入新日志
			if (subentrys.size() > 0) {
				if (planData) {
					DB.executeBatch(DBRoute.of("cal"), insert_plassistProdSubentry_sql, subentrys);
				} else {
					DB.executeBatch(DBRoute.of("cal"), insert_assistProdSubentry_sql, subentrys);
				}
			}
			// Entry headers are updated only after their subentries are rewritten. Each row binds
			// qty, rate, in-rate, out-rate and sum, followed by the entry id.
			if (entrys.size() > 0) {
				if (planData) {
					DB.executeBatch(DBRoute.of("cal"), update_plassistProdEntry_sql, entrys);
				} else {
					DB.executeBatch(DBRoute.of("cal"), update_assistProdEntry_sql, entrys);
				}
			}
			
			// Parallel subentries are cleared by parEntryIdSet. An allocation entry with no
			// parallel entries contributes no ids to it.
			if (planData) {
				DB.execute(DBRoute.of("cal"), "delete from t_cad_plauxpparsubentry where fentryid in " + MfgfeeAllocHelper.setToSql(parEntryIdSet));
			} else {
				DB.execute(DBRoute.of("cal"), "delete from t_cad_auxpparsubentry where fentryid in "
						+ MfgfeeAllocHelper.setToSql(parEntryIdSet));
			}
			
			// 写入新日志
			if (parsubentrys.size() > 0) {
				if (planData) {
					DB.executeBatch(DBRoute.of("cal"), insert_plassistProdParSubentry_sql, parsubentrys);
				} else {
					DB.executeBatch(DBRoute.of("cal"), insert_assistProdParSubentry_sql, parsubentrys);
				}
			}
			if (parentrys.size() > 0) {
				if (planData) {
					DB.executeBatch(DBRoute.of("cal"), update_plassistProdParEntry_sql, parentrys);
				} else {
					DB.executeBatch(DBRoute.of("cal"), update_assistProdParEntry_sql, parentrys);
				}
			}
			// Binds the two placeholders of the bill status update: the allocator first, then the
			// allocation time.
			Object[] date = new Object[] { allocUser, startDate };

			// Only bills recorded in idSet are marked with allocation status and type '1'.
			if (planData) {
				DB.execute(DBRoute.of("cal"),
						"update t_cad_planauxprodalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in "
								+ MfgfeeAllocHelper.setToSql(idSet),
						date);
			} else {
				DB.execute(DBRoute.of("cal"),
						"update t_cad_auxprodalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in "
								+ MfgfeeAllocHelper.setToSql(idSet),
						date);
			}
			logger.info("辅助生产分配:结束日志插入");

			// 写入成功结果
			result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "1");
		} catch (Exception e) {
			// A failed SQL step is reported like an allocation failure: a seq 99 line is added,
			// and the status-3 report result is returned instead of throwing.
			logger.error("辅助生产分配执行sql失败", e);
			// 将最后一个错误信息写入校验详情。
			reportParamJs.put("seq", 99);
			reportParamJs.put("checkitem",
					ResManager.loadKDString("分配出现错误", "AssitProdAlloc_0", "macc-cad-algox", new Object[0]));
			String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。",
					"AssitProdAlloc_1", "macc-cad-algox", new Object[0]) : e.getMessage();
			reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage); 
			reportParamJs.put("allocresult", "2");
			MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
			result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
		}
		logger.info(String.format("【辅助生产分配-执行sql】耗时:%s", System.currentTimeMillis() - start));
		return result;
	}

	/**
	 * Allocates one group of bills. It fetches their entries joined to the standards, caches the
	 * parallel-entry ratios, runs the method named in the report parameters, then splits the
	 * accumulated entry rows over their parallel entries. With publicaux false and a method other
	 * than direct, algebra or mutual, none of the three routines runs.
	 */
	private void allocMethod(List<Long> ids, String reportParamStr, Long reportId, DataSet stdAndValue,
			boolean planData) {
		// 分摊逻辑；
		String algoKey = "kd.macc.cad.algox.mfgfee.alloc.AssitProdAlloc allocMethod()";
		JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
		String allocmethod = reportParamJs.getString("allocmethod");
		boolean publicaux = reportParamJs.getBoolean("publicaux");
		QFilter idfilter = new QFilter("id", "in", ids);
		// 查询辅助生产分摊单
		DataSet assistProdBill = getAssistProAllocData(idfilter, stdAndValue, reportParamStr, reportId);
		// A null or empty result means nothing in this group matched a usable standard. The report
		// is closed with status 3 and the group adds no rows, but the other groups still run.
		if (assistProdBill == null || assistProdBill.isEmpty()) {
			MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
			return;
		}
		// 构造分配分录map以及子分录map
		buildCompAndParaMap(algoKey, idfilter, planData);
		
		// 公共辅助或直接分配法
		if (publicaux || "direct".equals(allocmethod)) {
			// comToParaMap must be filled before this point, because every subentry builder looks
			// up parallel entries there. publicaux takes precedence over the method name.
			doPublicOrDirectAlloc(publicaux, assistProdBill);
		}
		// 代数分配法
		if (!publicaux && "algebra".equals(allocmethod)) {
			// The algebraic method solves the auxiliary centers' rates as a linear system.
			doAlgebraAlloc(assistProdBill);
		}
		// 交互分配法
		if (!publicaux && "mutual".equals(allocmethod)) {
			// The mutual method uses an internal rate first, then an external rate after
			// reciprocal transfers.
			doMutualAlloc(assistProdBill);
		}
		
		// 构造参与分配
		for (Object[] comp : entrys) {
			// comp[5] is the allocation entry id, the last slot of the entry-update layout.
			// Entries without parallel entries produce no parallel rows.
			List<AssistAllocParaEntry> assistAllocParaEntries = comToParaMap.get((Long) comp[5]);
			if (CadEmptyUtils.isEmpty(assistAllocParaEntries)) {
				continue;
			}
			// Each parallel entry receives comp's rates and amount times its ratio, and the last
			// one receives comp minus what the others took, so the parallel rows add up exactly to
			// the entry. Example at precision 2: amount 100.00 with ratios 0.3333333333 and
			// 0.6666666667 gives 33.33 to the first and 66.67 to the last.
			int count = 0;
			BigDecimal totalAllocRatio = BigDecimal.ZERO;
			BigDecimal totalAllocRatioToIn = BigDecimal.ZERO;
			BigDecimal totalAllocRatioToOut = BigDecimal.ZERO;
			BigDecimal totalAllocAmt = BigDecimal.ZERO;

			for (AssistAllocParaEntry assistAllocParaEntry : assistAllocParaEntries) {
				Long parEntryId = assistAllocParaEntry.getEntryId();

				parEntryIdSet.add(parEntryId);	
				
				BigDecimal ratio = assistAllocParaEntry.getRatio();
				// The remainder goes to the last parallel entry, which has the largest parallel
				// amount because of the query's sort order.
				if (count == assistAllocParaEntries.size() - 1) {
					BigDecimal allocRatio = ((BigDecimal)comp[1]).subtract(totalAllocRatio);
					BigDecimal allocRatioToIn = ((BigDecimal)comp[2]).subtract(totalAllocRatioToIn);
					BigDecimal allocRatioToOut = ((BigDecimal)comp[3]).subtract(totalAllocRatioToOut);
					BigDecimal allocAmt = ((BigDecimal)comp[4]).subtract(totalAllocAmt);
					// comp[0], the driver quantity, is copied unchanged to every parallel row
					// rather than split.
					Object[] parentry = new Object[] {comp[0], allocRatio, allocRatioToIn, allocRatioToOut, allocAmt, parEntryId};
					parentrys.add(parentry);
					continue;
				}
				count++;
				
				// Rates keep 10 decimals and the amount uses the currency precision, the same
				// scales used when entrys was built.
				BigDecimal allocRatio = ((BigDecimal)comp[1]).multiply(ratio).setScale(10, RoundingMode.HALF_UP);		
				BigDecimal allocRatioIn = ((BigDecimal)comp[2]).multiply(ratio).setScale(10, RoundingMode.HALF_UP);
				BigDecimal allocRatioOut = ((BigDecimal)comp[3]).multiply(ratio).setScale(10, RoundingMode.HALF_UP);
				BigDecimal allocAmt = ((BigDecimal)comp[4]).multiply(ratio).setScale(amtprecision, RoundingMode.HALF_UP);
				
				totalAllocRatio = totalAllocRatio.add(allocRatio);	
				totalAllocRatioToIn = totalAllocRatioToIn.add(allocRatioIn);
				totalAllocRatioToOut = totalAllocRatioToOut.add(allocRatioOut);
				totalAllocAmt = totalAllocAmt.add(allocAmt);
				Object[] parentry = new Object[] {comp[0], allocRatio, allocRatioIn, allocRatioOut, allocAmt, parEntryId};
				parentrys.add(parentry);
			}
		}
	}

	/**
	 * Builds the JSON string that seeds the allocation report and carries run settings to later
	 * steps. All values come from one bill matched by ids, so the whole run is reported under that
	 * bill's org, manufacturing org, period and currency. It reads startDate and allocUser, which
	 * must already be set.
	 */
	private String buildReportParamStr(List<Long> ids, String entityType) {
		QFilter idfilter = new QFilter("id", "in", ids);
		DynamicObject onebill = QueryServiceHelper.queryOne(entityType,
				"org,costaccount,manuorg,period,currency,currency.amtprecision amtprecision,allocmethod,publicaux",
				idfilter.toArray());
		long orgId = onebill.getLong("org");
		long manuorgId = onebill.getLong("manuorg");
		long periodId = onebill.getLong("period");
		long costAccountId = onebill.getLong("costaccount");
		long currencyId = onebill.getLong("currency");
		String allocmethod = onebill.getString("allocmethod");
		boolean publicaux = onebill.getBoolean("publicaux");

		JSONObject reportParamJs = new JSONObject();
		reportParamJs.put("entitytype", entityType);
		// isplandata is stored as a char, while taskname is a string.
		if ("cad_planauxprodalloc".equals(entityType)) {
			reportParamJs.put("taskname", "6");// 6、计划数辅助生产分配
			reportParamJs.put("isplandata", '1');
		} else {
			reportParamJs.put("taskname", "2");// 2、辅助生产分配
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
		reportParamJs.put("allocmethod", allocmethod);
		reportParamJs.put("publicaux", publicaux);
		reportParamJs.put("detailInfo", "");

		return reportParamJs.toString();
	}

	/**
	 * Fills comToParaMap from the allocation entries and parallel entries of the bills in
	 * idfilter. Each ratio is the parallel amount divided by the entry amount at 10 decimals, or
	 * zero when the entry amount is zero; for example, 300 of 1000 gives 0.3000000000. Sorting by
	 * entry id and then parallel amount sets the list order that the split loops rely on for their
	 * remainder element.
	 */
	private void buildCompAndParaMap(String algoKey, QFilter idfilter, boolean plandata) {
		String entityType = "cad_auxprodalloc";
		if (plandata) {
			entityType = "cad_planauxprodalloc";
		}
		DataSet assitProdDs = QueryServiceHelper.queryDataSet(algoKey, entityType,
				"id,comentity.id as entryid,comentity.expenseitem as expenseitem,comentity.allocamount as allocamount,parallelentity.id as parentryid,parallelentity.seq as seq,parallelentity.parexpenseitem as parexpenseitem,parallelentity.parallocamount parallocamount",
				idfilter.toArray(), "comentity.id,parallelentity.parallocamount");

		for (Row row : assitProdDs) {
			// divide returns 0 for a zero entry amount, so such an entry yields all-zero ratios
			// instead of an exception.
			BigDecimal ratio = divide(row.getBigDecimal("parallocamount"), row.getBigDecimal("allocamount"), 10, RoundingMode.HALF_UP);
			AssistAllocParaEntry assistAllocParaEntry = new AssistAllocParaEntry();
			assistAllocParaEntry.setId(row.getLong("id"));
			assistAllocParaEntry.setEntryId(row.getLong("parentryid"));
			assistAllocParaEntry.setSeq(row.getInteger("seq"));
			assistAllocParaEntry.setParExpenseItem(row.getLong("parexpenseitem"));
			assistAllocParaEntry.setParAllocAmount(row.getBigDecimal("parallocamount"));
			// ParAllocSum starts equal to the parallel amount. buildParSubEntry uses it as the
			// target total when it trues up on the last beneficiary row.
			assistAllocParaEntry.setParAllocSum(row.getBigDecimal("parallocamount"));
			assistAllocParaEntry.setRatio(ratio);

			// Rows are appended in query order, so the list keeps the ascending parallel-amount
			// order.
			comToParaMap.computeIfAbsent(row.getLong("entryid"), s -> new ArrayList<>()).add(assistAllocParaEntry);
		}
	}

	/**
	 * Returns the allocatable entry rows, each joined to one beneficiary with its driver value and
	 * computed share, or null when nothing matched. Along the way it writes three check lines,
	 * numbered by a local counter: missing standard, composite-driver failure, and zero total.
	 * Rows come back sorted by bill, entry and ascending value, the order the allocation routines
	 * group and adjust on.
	 */
	private DataSet getAssistProAllocData(QFilter idfilter, DataSet stdAndValue, String reportParamStr, Long reportId) {
		String algoKey = "kd.macc.cad.algox.mfgfee.alloc.AssitProdAlloc allocMethod()";
		JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
		String entityType = reportParamJs.getString("entitytype");

		int reportSeq = 0;

		// One row per allocation entry, carrying its collected amount allocamount. The left join
		// that follows fans each entry out to one row per beneficiary, matching on cost center,
		// expense item, driver and manufacturing org. Entries with no standard keep a single row
		// with a null benefcostcenter.
		DataSet assistProdBill = QueryServiceHelper.queryDataSet(algoKey, entityType,
				"id,manuorg,costcenter,costcenter.name costcentername,comentity.id entryid,comentity.expenseitem expenseitem,comentity.expenseitem.name as expenseitemname,comentity.expenseitem.number as expenseitemnumber,comentity.costdriver costdriver,comentity.baseunit as baseunit,comentity.allocamount as allocamount",
				idfilter.toArray(), null);
		// 关联分配标准和分配标准值
		assistProdBill = assistProdBill.join(stdAndValue, JoinType.LEFT).on("costcenter", "costcenter")
				.on("expenseitem", "expenseitem").on("costdriver", "costdriver").on("manuorg", "manuorg")
				.select(assistProdBill.getRowMeta().getFieldNames(),
						new String[] { "benefcostcenter", "orgduty", "value" })
				.finish();

		// 1. 分配标准或者是分配标准值无值
		DataSet benefcostcenter_is_null = assistProdBill.copy().filter("benefcostcenter is null");
		// 生成校验结果
		String fcheckitem = ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值", "AssitProdAlloc_2", "macc-cad-algox", new Object[0]);
		String fcheckdetail = ResManager.loadKDString("查看详情", "AssitProdAlloc_3", "macc-cad-algox", new Object[0]);
		// Check 1 is always written with result '1', and the rows that found no standard are
		// attached as its detail dataset.
		reportSeq++;
		reportParamJs.put("seq", reportSeq);
		reportParamJs.put("checkitem", fcheckitem);
		reportParamJs.put("checkdetail", fcheckdetail);
		reportParamJs.put("allocresult", "1");
		reportParamJs.put("detailInfo", ResManager.loadKDString("没有符合的分配标准/分配标准值", "AssitProdAlloc_4", "macc-cad-algox", new Object[0]));
		MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(),
				benefcostcenter_is_null);

		// 复合成本动因无法获取分配标准值。
		fcheckitem = ResManager.loadKDString("复合成本动因无法获取分配标准值。", "AssitProdAlloc_5", "macc-cad-algox", new Object[0]);
		// Check 2 reports the message captured by getStdAndValue. A non-empty message marks the
		// line with result '2'; otherwise it is written with result '1'.
		reportSeq++;
		reportParamJs.put("seq", reportSeq);
		reportParamJs.put("checkitem", fcheckitem);
		reportParamJs.put("checkdetail", complexDiyNestTips);
		if (StringUtils.isNotEmpty(complexDiyNestTips)) {
			reportParamJs.put("allocresult", "2");
		} else {
			reportParamJs.put("allocresult", "1");
		}
		MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);

		// From here on, only rows that found a beneficiary are allocated.
		assistProdBill = assistProdBill.filter("benefcostcenter is not null");
		// 分配标准或者是分配标准值无值，跳过
		if (assistProdBill.isEmpty()) {
			// With no matched rows, the report is closed with status 3 and null is returned, which
			// allocMethod treats as a skip.
			MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, "3");
			return null;
		}
		// 2. 分配标准值合计为0
		DataSet totalnotprod = assistProdBill.copy().executeSql(
				"select manuorg,costcenter,expenseitem,sum(value) totalvalue group by manuorg,costcenter,expenseitem");
		// Each row is joined to the sum of value over its cost center and expense item, also
		// grouped by manufacturing org, which gives the denominator totalvalue for its share.
		assistProdBill = assistProdBill
				.join(totalnotprod, JoinType.INNER).on("costcenter", "costcenter").on("expenseitem", "expenseitem")
				.select(assistProdBill.getRowMeta().getFieldNames(), new String[] { "totalvalue" })
				.finish();
		// Rows whose total is zero are only reported as check 3. The filter below removes them.
		DataSet totalValueEuqalsZero = assistProdBill.copy().filter("totalvalue=0");

		// 生成校验结果
		fcheckitem = ResManager.loadKDString("成本中心分配标准值合计为0", "AssitProdAlloc_6", "macc-cad-algox", new Object[0]);
		reportSeq++;
		reportParamJs.put("seq", reportSeq);
		reportParamJs.put("checkitem", fcheckitem);
		reportParamJs.put("checkdetail", fcheckdetail);
		reportParamJs.put("allocresult", "1");
		reportParamJs.put("detailInfo", ResManager.loadKDString("分配标准值合计为0。如修改分配标准，需重新引入数据。", "AssitProdAlloc_7", "macc-cad-algox", new Object[0]));

		MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(),
				totalValueEuqalsZero);

		// A zero total would make the share divide by zero, and a zero value has nothing to
		// allocate, so both are removed before the share is added. Example: allocamount 1000 with
		// values 30 and 70 gives totalvalue 100 and shares 300 and 700.
		assistProdBill = assistProdBill.filter("totalvalue!=0 and value!=0");

		// 分摊金额=归集金额*成本动因/动因合计
		assistProdBill = assistProdBill.addField("allocamount*value/totalvalue", "allocamt");

		// Ascending value puts the largest beneficiary last within each entry, and dealCurList
		// gives that last row the rounding remainder.
		assistProdBill = assistProdBill.orderBy(new String[] { "id", "entryid", "value" });

		logger.info("辅助生产分配===分配金额成功,数据dataset处理完成。");
		return assistProdBill;
	}

	/**
	 * Builds the beneficiary table for the org: each standard (manufacturing org, cost center,
	 * expense item, driver) is paired with beneficiary cost centers and driver values from preset,
	 * custom and composite drivers. It also sets complexDiyNestTips. Only rows with a non-null
	 * value are returned. Cost centers that have no value at all get fallback values from custom
	 * values that carry no cost center.
	 */
	private DataSet getStdAndValue(String reportParamStr, boolean enableMulFactory, String appNum, Long reportId,
			boolean planData, Long planschemeId) {

		String algoKey = "kd.macc.cad.algox.mfgfee.alloc.AssitProdAlloc doAssitProdAlloc()";
		
		DebugInfoMsgHandler msgHandler = new DebugInfoMsgHandler(reportId);
		
		String entityType;
		if (planData) {
			entityType = "cad_planauxprodalloc";
		} else {
			entityType = "cad_auxprodalloc";
		}
		
		// The debug keyword has the form name=value. A keyword without '=' throws at ss[1]; that
		// error is logged, and the value part stays empty.
		String debugString = CadDebugHelper.getDebugKeyword(entityType);
		String debugColName = "";
		String debugColVal = "";
		try {
			if (StringUtils.isNotEmpty(debugString)) {
				String[] ss = debugString.split("=");
				debugColName = ss[0];
				debugColVal = ss[1];
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
		long orgId = reportParamJs.getLong("org");
		long periodId = reportParamJs.getLong("period");
		long costAccountId = reportParamJs.getLong("costaccount");
		String allocmethod = reportParamJs.getString("allocmethod");
		boolean publicaux = reportParamJs.getBoolean("publicaux");

		MfgfeeAllocHelper helper = new MfgfeeAllocHelper();
		helper.setSaveCalcReport(false);

		// 辅助生产分配标准
		DataSet assitProdStd = helper.getAssitPrdStd(orgId, appNum);
		CadDataSetXLogUtil.logDataSet(assitProdStd, debugColName, debugColVal,
				ResManager.loadKDString("辅助生产分配标准", "AssitProdAlloc_21", "macc-cad-algox", new Object[0]), msgHandler);

		// Driver ids from the standards limit which preset, custom and composite values are
		// fetched. The standards are iterated through a copy because they are joined twice later.
		Set<Long> costDriverIds = new HashSet<>();
		for (Row row : assitProdStd.copy()) {
			costDriverIds.add(row.getLong("costdriver"));
		}

		// 获取预置分配标准值
		DataSet stdValueNotDiy = helper.getStdValueNotDiy(orgId, costAccountId, periodId, appNum, costDriverIds,
				planData, planschemeId);
		CadDataSetXLogUtil.logDataSet(stdValueNotDiy, debugColName, debugColVal,
				ResManager.loadKDString("预置成本动因", "AssitProdAlloc_19", "macc-cad-algox", new Object[0]), msgHandler);

		// 获取自定义分配标准值
		DataSet stdValueDiy = helper.getStdValueDiy(orgId, costAccountId, periodId, appNum, costDriverIds, planData, planschemeId);
		// Custom values are summed per driver, org, manufacturing org, cost center, beneficiary
		// and unit, so duplicate rows collapse into one value.
		stdValueDiy = stdValueDiy.executeSql(
								"select costdriver,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter,unit");
		stdValueDiy = stdValueDiy.select("costdriver,org,manuorg,costcenter,benefcostcenter,value,unit");
		CadDataSetXLogUtil.logDataSet(stdValueDiy, debugColName, debugColVal,
				ResManager.loadKDString("自定义成本动因", "AssitProdAlloc_20", "macc-cad-algox", new Object[0]), msgHandler);
		
		// Reset before the composite lookup, so an empty value means no composite error occurred
		// in this run.
		complexDiyNestTips = "";
		// 获取复合成本动因分配标准值
		try {
			// 成本中心级复合成本动因
			DataSet complexDs = helper.getComplexValueDiy(orgId, costAccountId, periodId, appNum,
					new ArrayList<>(costDriverIds), "COSTCENTER", enableMulFactory, planData, planschemeId);
			// Cost-center-level composite values have no unit, so a constant unit of "0" is added
			// before they are unioned into the custom values.
			if (complexDs != null) {
				CadDataSetXLogUtil.logDataSet(complexDs, debugColName, debugColVal,
						ResManager.loadKDString("成本中心级复合成本动因", "AssitProdAlloc_22", "macc-cad-algox", new Object[0]), msgHandler);
				complexDs = complexDs.addField("0", "unit");
				stdValueDiy = DataSetUtils.union(complexDs, stdValueDiy);
			}
			
			// 成本核算对象级复合成本动因
			DataSet complexNotDiyDs = helper.getComplexValueNotDiy(orgId, costAccountId, periodId, appNum,
					new ArrayList<>(costDriverIds), enableMulFactory, planData, planschemeId);
			// Cost-object-level composite values are merged into the preset values in the same
			// way.
			if (complexNotDiyDs != null) {
				CadDataSetXLogUtil.logDataSet(complexNotDiyDs, debugColName, debugColVal,
						ResManager.loadKDString("成本核算对象级复合成本动因", "AssitProdAlloc_23", "macc-cad-algox", new Object[0]), msgHandler);
				complexNotDiyDs = complexNotDiyDs.addField("0", "unit");
				stdValueNotDiy = DataSetUtils.union(complexNotDiyDs, stdValueNotDiy);
			}

		} catch (Exception e) {
			// A composite-driver failure does not stop the run. Anything merged before the failure
			// stays, and the message is reported later as check 2.
			logger.error("复合成本动因无法获取分配标准值", e);
			// 复合成本动因无法获取分配标准值，记录到结果中。
			complexDiyNestTips = e.getMessage();
		}

		// Aggregated again because the composite rows may repeat keys that are already present.
		stdValueDiy = stdValueDiy
				.executeSql("select costdriver,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter,unit");
		stdValueDiy = stdValueDiy.select("costdriver,org,manuorg,costcenter,benefcostcenter,value,unit");
		CadDataSetXLogUtil.logDataSet(stdValueDiy, debugColName, debugColVal,
				ResManager.loadKDString("自定义成本动因", "AssitProdAlloc_20", "macc-cad-algox", new Object[0]), msgHandler);
		// Preset values have no beneficiary column. Their own cost center becomes the beneficiary
		// in the joins below.
		stdValueNotDiy = stdValueNotDiy
				.executeSql("select costdriver,org,manuorg,costcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,unit");
		stdValueNotDiy = stdValueNotDiy.select("costdriver,org,manuorg,costcenter,value,unit");
		CadDataSetXLogUtil.logDataSet(stdValueNotDiy, debugColName, debugColVal,
				ResManager.loadKDString("预置成本动因", "AssitProdAlloc_19", "macc-cad-algox", new Object[0]), msgHandler);

		// 关联分配标准与分配标准值
		DataSet stdAndValue;
		DataSet diyResult;
		// Preset values match a standard by driver, and custom values also by the standard's cost
		// center; in multi-factory mode both joins also match on manufacturing org. The left joins
		// keep standards with no value as null-value rows, which the fallback below may fill.
		if (enableMulFactory) {
			// 关联预置分配标准值
			stdValueNotDiy = assitProdStd
					.join(stdValueNotDiy, JoinType.LEFT)
					.on("costdriver", "costdriver").on("manuorg", "manuorg")
					.select(new String[] { "manuorg", "costcenter", "expenseitem", "costdriver" },
							new String[] { "costcenter as benefcostcenter", "value", "unit" })
					.finish();
			// 关联自定义分配标准值
			diyResult = assitProdStd
					.join(stdValueDiy, JoinType.LEFT).on("costdriver", "costdriver")
					.on("costcenter", "costcenter").on("manuorg", "manuorg")
					.select(new String[] { "manuorg", "costcenter", "expenseitem", "costdriver" },
							new String[] { "benefcostcenter", "value", "unit" })
					.finish();
			// 整合
			stdAndValue = stdValueNotDiy.union(diyResult);
		} else {
			// 关联预置分配标准值
			stdValueNotDiy = assitProdStd.join(stdValueNotDiy, JoinType.LEFT)
					.on("costdriver", "costdriver")
					.select(new String[] { "manuorg", "costcenter", "expenseitem", "costdriver" },
							new String[] { "costcenter as benefcostcenter", "value", "unit" })
					.finish();

			// 关联自定义分配标准值
			diyResult = assitProdStd.join(stdValueDiy, JoinType.LEFT)
					.on("costdriver", "costdriver").on("costcenter", "costcenter")
					.select(new String[] { "manuorg", "costcenter", "expenseitem", "costdriver" },
							new String[] { "benefcostcenter", "value", "unit" })
					.finish();
			// 整合
			stdAndValue = stdValueNotDiy.union(diyResult);
		}

		// 取核算组织下受益成本中心的职能类型
		QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
		// The orgduty of each beneficiary is looked up among the cost centers of the accounting
		// org. It drives the direct-method filter and the algebraic method's choice of adjusting
		// row.
		DataSet assitCostcenter = QueryServiceHelper.queryDataSet(algoKey, "bos_costcenter",
				"id benefcostcenter,accountorg,orgduty", accorgfilter.toArray(), null);
		stdAndValue = stdAndValue.join(assitCostcenter, JoinType.LEFT).on("benefcostcenter", "benefcostcenter")
				.select(stdAndValue.getRowMeta().getFieldNames(), new String[] { "orgduty" }).finish();

		// 如是直接分摊，分配标准值需要去除辅助生产
		if (!publicaux && "direct".equals(allocmethod)) {
			stdAndValue = stdAndValue.filter("orgduty != 5");
		}
		CadDataSetXLogUtil.logDataSet(stdAndValue, debugColName, debugColVal,
				ResManager.loadKDString("参与分配数据", "AssitProdAlloc_24", "macc-cad-algox", new Object[0]), msgHandler);

		// Custom values with a null or zero cost center apply to any cost center with a matching
		// driver and manufacturing org, and are used only as fallback.
		DataSet stdValueDiy_costcenter_is_null = stdValueDiy.filter("costcenter is null or costcenter =0");
		// 按value是否为空拆分stdAndValue
		DataSet value_is_null = stdAndValue.filter("value is null")
				.groupBy(stdAndValue.getRowMeta().getFieldNames()).finish();
		// Cost centers that already have at least one real value are excluded from the fallback,
		// so fallback values never mix with real ones.
		DataSet value_is_not_null = stdAndValue.filter("value is not null");
		Set<Long> allocCostcenters = new HashSet<>(16);
		for (Row row : value_is_not_null.copy()) {
			allocCostcenters.add(row.getLong("costcenter"));
		}
		// value为空的成本中心，过滤掉stdAndValue中已经参与分摊的成本中心
		value_is_null = value_is_null.filter("costcenter not in " + MfgfeeAllocHelper.setToSql(allocCostcenters));
		// Null-value standards are joined to fallback values by driver and manufacturing org,
		// which fills in beneficiary and value. The final select orders the columns like
		// value_is_not_null so the union lines up.
		value_is_null = value_is_null.leftJoin(stdValueDiy_costcenter_is_null)
				.on("costdriver", "costdriver").on("manuorg", "manuorg")
				.select(new String[] { "manuorg", "costcenter", "expenseitem", "costdriver", "unit", "orgduty" },
						new String[] { "benefcostcenter", "value" })
				.finish()
				.select(value_is_not_null.getRowMeta().getFieldNames());
		// Standards still without a value after the fallback are dropped. Their entries then find
		// no beneficiary and appear in check 1.
		return value_is_null.union(value_is_not_null).filter("value is not null");
	}

	/**
	 * Handles the public-auxiliary and direct methods. Rows arrive ordered by bill, entry and
	 * value, so consecutive rows with the same entry id form one entry's beneficiaries, and each
	 * such group is passed to dealCurList. The value -1 marks that no group has started yet.
	 */
	private void doPublicOrDirectAlloc(boolean publicaux, DataSet assistProdBill) {

		long flagEntryId = -1;
		List<Row> curList = new ArrayList<>(10);
		for (Row row : assistProdBill) {
			long entryid = row.getLong("entryid");
			if (flagEntryId == -1) {
				flagEntryId = entryid;
				curList.add(row);
				continue;
			}
			if (flagEntryId == entryid) {
				curList.add(row);
				continue;
			}

			flagEntryId = entryid;
			dealCurList(curList, publicaux);
			curList.clear();
			curList.add(row);
		}
		// Flushes the final group, which the loop leaves pending. An empty dataset passes an empty
		// list, which dealCurList ignores.
		dealCurList(curList, publicaux);

	}

	/**
	 * Mutual (reciprocal) method. Each auxiliary center's internal rate is its amount divided by
	 * its total driver value. Services exchanged among auxiliary centers at those rates are then
	 * added and removed, and the external rate spreads the net amount over the quantity used by
	 * the other beneficiaries. Example: A has 100 over 10 units and gives 2 to B; B has 50 over 5
	 * and gives 1 to A. Both internal rates are 10. A nets 100+10−20=90 over 8 units, rate 11.25.
	 * B nets 50+20−10=60 over 4 units, rate 15.
	 */
	private void doMutualAlloc(DataSet assistProdBill) {

		// 生成交互分配法的公用数据
		DataSet costcenters = assistProdBill.copy().groupBy(new String[] { "id", "costcenter" }).finish();
		// costcenterList indexes the matrices. It holds one element per distinct (bill, cost
		// center) pair, and indexOf returns the first match, so a cost center that appears on two
		// bills resolves to its first position.
		List<Long> costcenterList = new ArrayList<>(10);
		// <costcenter, row>
		Map<Long, Row> costCenterMap = new HashMap<>(16);
		for (Row row : costcenters) {
			costcenterList.add(row.getLong("costcenter"));
		}

		// For each auxiliary center, maps each source center (itself included) to the part of the
		// net cost that came from that source. dealMutualList uses it to split outgoing amounts by
		// source expense item.
		Map<Long, Map<Long, BigDecimal>> billExpRatioMap = new HashMap<>(16);

		// 初始化公共参数
		int size = costcenterList.size();
		// 参与分配的辅助生产成本中心分摊费用归集消耗量矩阵
		BigDecimal[][] coef = new BigDecimal[size][size];
		// 计算对内分配费率参数
		BigDecimal[] amtArray = new BigDecimal[size];
		// 计算对内分配费率参数
		BigDecimal[] valueArray = new BigDecimal[size];
		// 是否已从数据集中填入参数，防止重复处理
		Boolean[] isFillFlag = new Boolean[size];
		// 初始化
		for (int i = 0; i < size; i++) {
			amtArray[i] = BigDecimal.ZERO;
			valueArray[i] = BigDecimal.ZERO;
			isFillFlag[i] = false;
			for (int j = 0; j < size; j++) {
				coef[i][j] = BigDecimal.ZERO;
			}
		}

		// coef[x][y] holds the driver quantity that auxiliary center x provides to auxiliary
		// center y, where y may equal x. amtArray and valueArray take the collected amount and
		// total value from the first row seen for x.
		logger.info("辅助生产分配===交互分配法参数元数" + size);
		// 填充公共参数
		for (Row row : assistProdBill.copy()) {
			Long costcenterId = row.getLong("costcenter");
			Long benefcostcenterId = row.getLong("benefcostcenter");
			// The first row per cost center is kept. dealMutualList reads its entry id, expense
			// item, driver and unit.
			costCenterMap.computeIfAbsent(costcenterId, k -> row);
			// 对内分配费率
			BigDecimal allocamount = row.getBigDecimal("allocamount");
			BigDecimal totalvalue = row.getBigDecimal("totalvalue");
			int x = costcenterList.indexOf(costcenterId);
			int y = costcenterList.indexOf(benefcostcenterId);
			// Rows whose cost center is not in the list are skipped. Rows whose beneficiary is not
			// an auxiliary center only supply x's totals.
			if (x == -1) {
				continue;
			}
			if (!isFillFlag[x]) {
				amtArray[x] = allocamount;
				valueArray[x] = totalvalue;
				isFillFlag[x] = true;
			}
			if (y == -1) {
				continue;
			}
			// [x][y]
			coef[x][y] = row.getBigDecimal("value");
		}
		BigDecimal[] toIn = new BigDecimal[size];
		BigDecimal[] toOut = new BigDecimal[size];
		BigDecimal[] assistTotal = new BigDecimal[size];

		for (int i = 0; i < size; i++) {
			// Internal rate at 10 decimals, or 0 when the total value is 0.
			toIn[i] = divide(amtArray[i], valueArray[i], 10, RoundingMode.HALF_UP);
		}

		for (int i = 0; i < size; i++) {

			// 对内分配费用
			BigDecimal toAdd = BigDecimal.ZERO;
			// 使用辅助动因量
			BigDecimal toSubtract = BigDecimal.ZERO;
			// 辅助动因量合计
			BigDecimal assistQty = BigDecimal.ZERO;

			Map<Long, BigDecimal> expRatioMap = new HashMap<>(16);

			// assistQty sums everything x provides to auxiliary centers, including itself. toAdd
			// and toSubtract skip the diagonal, so self-use lowers the external quantity but moves
			// no money.
			int j = 0;
			while (j < size) {
				assistQty = assistQty.add(coef[i][j]);
				if (j != i) {
					// 对内费用 [j][i]
					BigDecimal useOther = coef[j][i].multiply(toIn[j]).setScale(amtprecision, RoundingMode.HALF_UP);
					// Only non-zero received amounts become sources in expRatioMap.
					if (useOther != null && useOther.compareTo(BigDecimal.ZERO) != 0) {
						toAdd = toAdd.add(useOther);
						// 费用追踪到对应费用归集单上
						expRatioMap.put(costcenterList.get(j), useOther);
					}
					// 用其他 [i][j]
					toSubtract = toSubtract
							.add(coef[i][j].multiply(toIn[i]).setScale(amtprecision, RoundingMode.HALF_UP));
				}
				j++;
			}
			// The center's own share is its amount minus what it gives away, so the values in the
			// map sum to the numerator below.
			expRatioMap.put(costcenterList.get(i), amtArray[i].subtract(toSubtract));
			billExpRatioMap.put(costcenterList.get(i), expRatioMap);
			// 辅助生产费用=期初费用+从其他部门转入费用-使用其他部门费用
			BigDecimal numerator = amtArray[i].add(toAdd).subtract(toSubtract);
			// 辅助生产动因数量=期初辅助动因量合计-辅助部门彼此提供数
			BigDecimal denominator = valueArray[i].subtract(assistQty);

			// Kept as the divisor for source shares in dealMutualList.
			assistTotal[i] = numerator;

			// 分母为0，无法计算
			if (denominator.compareTo(BigDecimal.ZERO) == 0) {
				// A zero external quantity, where all driver value goes to auxiliary centers,
				// gives an external rate of 0 instead of failing.
				toOut[i] = BigDecimal.ZERO;
				logger.info("辅助生产分配===交互分配,计算对外分配费率时分母为0,costcenterId" + costcenterList.get(i));
				continue;
			}
			toOut[i] = divide(numerator, denominator, 10, RoundingMode.HALF_UP);
		}

		StringBuilder coefBuilfer = new StringBuilder(
				ResManager.loadKDString("交互分配参数二维数组：", "AssitProdAlloc_8", "macc-cad-algox", new Object[0]));
		StringBuilder toInBuilfer = new StringBuilder(
				ResManager.loadKDString("交互分配对内费率：", "AssitProdAlloc_9", "macc-cad-algox", new Object[0]));
		StringBuilder toOutBuilfer = new StringBuilder(
				ResManager.loadKDString("交互分配对外费率：", "AssitProdAlloc_10", "macc-cad-algox", new Object[0]));

		for (int i = 0; i < size; i++) {
			coefBuilfer.append(ResManager.loadKDString("第", "AssitProdAlloc_11", "macc-cad-algox", new Object[0]))
					.append(i)
					.append(ResManager.loadKDString("行：", "AssitProdAlloc_12", "macc-cad-algox", new Object[0]));
			for (int j = 0; j < size; j++) {
				coefBuilfer.append(coef[i][j]).append('、');
			}
			coefBuilfer.append("\n");

			toInBuilfer.append(toIn[i]).append('、');
			toOutBuilfer.append(toOut[i]).append('、');
		}
		logger.info(coefBuilfer.toString());
		logger.info(toInBuilfer.toString());
		logger.info(toOutBuilfer.toString());

		// Rows are grouped by bill id rather than entry id, and each bill's rows go to
		// dealMutualList. The last group is flushed after the loop.
		long flagid = -1;
		List<Row> algebraList = new ArrayList<>(10);
		for (Row row : assistProdBill) {
			long billid = row.getLong("id");
			if (flagid == -1) {
				flagid = billid;
				algebraList.add(row);
				continue;
			}
			if (flagid == billid) {
				algebraList.add(row);
				continue;
			}
			flagid = billid;

			dealMutualList(algebraList, costcenterList, coef, toIn, toOut, assistTotal, costCenterMap,
					billExpRatioMap);
			algebraList.clear();
			algebraList.add(row);
		}
		dealMutualList(algebraList, costcenterList, coef, toIn, toOut, assistTotal, costCenterMap, billExpRatioMap);

	}

	// 代数分配法分配金额
	private void doAlgebraAlloc(DataSet assistProdBill) {

		// 生成代数分配法分配标准值矩阵
		DataSet costcenters = assistProdBill.copy().groupBy(new String[] { "id", "costcenter" }).finish();
		// Builds one linear equation per auxiliary cost center, whose unknown is its rate: rate ×
		// (total value − self-use) = collected amount + Σ quantity received from another center ×
		// that center's rate. Example: A (100 over 10, gives 2 to B) and B (50 over 5, gives 1 to
		// A) give −10·rA + 1·rB = −100 and 2·rA − 5·rB = −50, so rA ≈ 11.4583 and rB ≈ 14.5833.
		List<Long> costcenterList = new ArrayList<>(10);
		for (Row row : costcenters) {
			costcenterList.add(row.getLong("costcenter"));
		}
		int size = costcenterList.size();
		BigDecimal[][] coef = new BigDecimal[size][size];
		BigDecimal[][] coef_copy = new BigDecimal[size][size];

		BigDecimal[] b = new BigDecimal[size];
		BigDecimal[] b_copy = new BigDecimal[size];

		Boolean[] isFillFlag = new Boolean[size];
		// actAllocAmt[i] will hold what center i passes on to non-auxiliary beneficiaries: its own
		// amount, plus what it receives, minus what it gives.
		BigDecimal[] actAllocAmt = new BigDecimal[size];

		Map<Long, Row> costcenterInfoMap = new HashMap<>(16);

		for (int i = 0; i < size; i++) {
			b[i] = BigDecimal.ZERO;
			isFillFlag[i] = false;
			for (int j = 0; j < size; j++) {
				// 系数矩阵n * n，常数项单独存于b
				coef[i][j] = BigDecimal.ZERO;
			}
		}

		logger.info("辅助生产分配===代数分配法方程元数" + size);
		// 填充矩阵，BigDecimal直接初始化不好重复处理，统一置零再相加
		for (Row row : assistProdBill.copy()) {
			Long costcenterId = row.getLong("costcenter");
			Long benefcostcenterId = row.getLong("benefcostcenter");
			// The first row per cost center supplies the expense item, driver, unit and entry id
			// used when logging its transfers.
			costcenterInfoMap.computeIfAbsent(costcenterId, v -> row);

			BigDecimal totalvalue = row.getBigDecimal("totalvalue");
			// 归集金额，取负值作为常数项
			BigDecimal allocamount = row.getBigDecimal("allocamount");

			// Unlike the mutual method, coef is indexed [receiver][provider]: the row for provider
			// x and beneficiary y writes coef[y][x].
			int x = costcenterList.indexOf(costcenterId);
			int y = costcenterList.indexOf(benefcostcenterId);

			if (x == -1) {
				continue;
			}
			// The diagonal starts at −totalvalue and the constant at −allocamount, both from x's
			// first row. Self-use rows then add their value back onto the diagonal.
			if (!isFillFlag[x]) {
				// [x][x]位置
				coef[x][x] = totalvalue.negate();
				// b[x]
				b[x] = allocamount.negate();
				isFillFlag[x] = true;
			}
			if (y == x) {
				coef[x][y] = coef[x][y].add(row.getBigDecimal("value"));
				continue;
			}

			// Beneficiaries outside the auxiliary list add no coefficient, because they are
			// already counted in totalvalue.
			if (y == -1) {
				continue;
			}

			// [y][x]
			coef[y][x] = row.getBigDecimal("value");

		}

		// resolve pivots and eliminates in place, so it receives copies. The original coef and b
		// are still needed for the amount breakdown below.
		b_copy = Arrays.copyOf(b, size);
		for (int i = 0; i < size; i++) {
			coef_copy[i] = Arrays.copyOf(coef[i], size);
		}

		// 求解方程组，结果分别对应成本中心的分配费率
		BigDecimal[] resolve = resolve(coef_copy, b_copy);

		StringBuilder coefBuilfer = new StringBuilder(
				ResManager.loadKDString("代数分配参数二维数组：", "AssitProdAlloc_13", "macc-cad-algox", new Object[0]));
		StringBuilder resloveBuilfer = new StringBuilder(
				ResManager.loadKDString("代数分配费率结果：", "AssitProdAlloc_14", "macc-cad-algox", new Object[0]));
		for (int i = 0; i < size; i++) {
			coefBuilfer.append(ResManager.loadKDString("第", "AssitProdAlloc_11", "macc-cad-algox", new Object[0]))
					.append(i)
					.append(ResManager.loadKDString("行：", "AssitProdAlloc_12", "macc-cad-algox", new Object[0]));
			for (int j = 0; j < size; j++) {
				coefBuilfer.append(coef[i][j]).append('、');
			}
			coefBuilfer.append("\n");
			resloveBuilfer.append(resolve[i]).append('、');
		}
		logger.info(costcenterList.toString());
		logger.info(coefBuilfer.toString());
		logger.info(resloveBuilfer.toString());

		Map<Long, Map<Long, BigDecimal>> billExpenRatioMap = new HashMap<>(8);

		// For each center i, collAmt is its own amount minus what it gives at its own rate, and
		// actAmt adds what it receives at the providers' rates. In the example at precision 2, A
		// gives 2×11.4583 → 22.92 and receives 1×14.5833 → 14.58, so collAmt is 77.08 and actAmt
		// is 91.66.
		for (int i = 0; i < size; i++) {
			Map<Long, BigDecimal> expenRatioMap = new HashMap<>(8);
			BigDecimal collAmt = b[i].negate().setScale(amtprecision, RoundingMode.HALF_UP);
			BigDecimal actAmt = collAmt;
			for (int j = 0; j < size; j++) {
				if (j == i) {
					continue;
				}
				// Cost received from j is booked under source j, so outgoing amounts can later be
				// charged to j's expense item.
				BigDecimal addAmt = coef[i][j].multiply(resolve[j]).setScale(amtprecision, RoundingMode.HALF_UP);
				// 对应成本中心费用归集
				BigDecimal addRes = expenRatioMap.computeIfAbsent(costcenterList.get(j), v -> BigDecimal.ZERO)
						.add(addAmt);
				expenRatioMap.put(costcenterList.get(j), addRes);
				actAmt = actAmt.add(addAmt);

				// Cost given to j, valued at i's own rate.
				BigDecimal subAmt = coef[j][i].multiply(resolve[i]).setScale(amtprecision, RoundingMode.HALF_UP);
				collAmt = collAmt.subtract(subAmt);
				actAmt = actAmt.subtract(subAmt);
			}
			expenRatioMap.put(costcenterList.get(i), collAmt);
			billExpenRatioMap.put(costcenterList.get(i), expenRatioMap);
			actAllocAmt[i] = actAmt;
		}

		// Rows are grouped by bill id. Within a bill, the non-auxiliary row (orgduty not 5) with
		// the largest value is held back as maxRow and appended last, so dealAlgebraList gives it
		// the rounding adjustment. On equal values the earlier row is kept.
		long flagid = -1;
		Row maxRow = null;

		List<Row> algebraList = new ArrayList<>(10);
		for (Row row : assistProdBill) {
			long billid = row.getLong("id");
			if (flagid == -1) {
				flagid = billid;
				// 非辅助生产成本中心先作为最大行
				if (row.getLong("orgduty") != 5L) {
					maxRow = row;
				} else {
					algebraList.add(row);
				}
				continue;
			}
			if (flagid == billid) {
				if (row.getLong("orgduty") != 5L) {
					if (maxRow == null) {
						maxRow = row;
						continue;
					}
					// 获取成本中心中占比最大的一个成本中心
					if (row.getBigDecimal("value").compareTo(maxRow.getBigDecimal("value")) > 0) {
						algebraList.add(maxRow);
						maxRow = row;
					} else {
						algebraList.add(row);
					}
				} else {
					algebraList.add(row);
				}
				continue;
			}

			flagid = billid;
			// 最后一个参与成本中心，进行分配金额微调
			if (maxRow != null) {
				algebraList.add(maxRow);
			}
			dealAlgebraList(algebraList, costcenterList, coef, resolve, actAllocAmt, costcenterInfoMap,
					billExpenRatioMap);

			algebraList.clear();
			if (row.getLong("orgduty") != 5L) {
				maxRow = row;
			} else {
				// When a bill's first row has orgduty 5, there is no candidate yet, so maxRow is
				// reset instead of carrying over from the previous bill.
				maxRow = null;
				algebraList.add(row);
			}
		}

		// Flushes the last bill, again with its largest non-auxiliary row appended last.
		if (maxRow != null) {
			algebraList.add(maxRow);
		}
		dealAlgebraList(algebraList, costcenterList, coef, resolve, actAllocAmt, costcenterInfoMap, billExpenRatioMap);
	}

	// 公共辅助或直接分配
	private void dealCurList(List<Row> curList, Boolean publicaux) {
		// Produces one entry update row and one subentry per beneficiary row of a single
		// allocation entry. Every row except the last takes its rounded share, and the last takes
		// the collected amount minus those shares.
		if (CadEmptyUtils.isEmpty(curList)) {
			return;
		}
		int seq = 0;
		
		BigDecimal amtUnAllocated = BigDecimal.ZERO;

		// entryId, amt
		Map<Long, BigDecimal> parEntrySumAmt = new HashMap<>(128);
		int parSeq = 0;

		for (Row row : curList) {

			// Example at precision 2: 100.00 over three equal values gives 33.33 and 33.33, and
			// the last row gets 100.00 − 66.66 = 33.34.
			if (seq == curList.size() - 1) {
				// Only the last row registers the bill and entry ids, which is enough because
				// every row in the list shares them.
				idSet.add(row.getLong("id"));
				entryIdSet.add(row.getLong("entryid"));
				BigDecimal totalamt = row.getBigDecimal("allocamount");
				// 剩下的费用分配完毕
				BigDecimal lastamount = totalamt.subtract(amtUnAllocated);
				BigDecimal value = row.getBigDecimal("value").setScale(10, RoundingMode.HALF_UP);
				
				// fsubqty holds the beneficiary's value; the in and out columns stay zero for
				// these methods.
				Object[] subentry = new Object[] { row.getLong("entryid"), MfgfeeAllocHelper.getId(), seq++,
						row.getLong("benefcostcenter"), row.getLong("expenseitem"), row.getLong("costdriver"),
						row.getLong("baseunit"), value, BigDecimal.ZERO, BigDecimal.ZERO, lastamount, BigDecimal.ZERO,
						BigDecimal.ZERO };
				
				subentrys.add(subentry);

				// Passing isLastRow as true makes buildParSubEntry true up each parallel entry to
				// its own total on this row.
				buildParSubEntry(parSeq++, row, lastamount, subentry, true, parEntrySumAmt, true, row.getBigDecimal("allocamount"));
				
				BigDecimal totalValue = row.getBigDecimal("totalvalue").setScale(10, RoundingMode.HALF_UP);
				
				// Public-auxiliary entries get a rate of 0. The direct method reports allocamount
				// / totalvalue, for example 100 / 3 = 33.3333333333.
				BigDecimal ratio = 
						publicaux ? BigDecimal.ZERO : divide(row.getBigDecimal("allocamount"), row.getBigDecimal("totalvalue"), 10, RoundingMode.HALF_UP);
				
				// Entry row: qty = totalvalue, rate, zero in-rate and out-rate, sum = collected
				// amount, then the entry id.
				Object[] entry = new Object[] { totalValue, ratio, 
												BigDecimal.ZERO, BigDecimal.ZERO,
												totalamt, row.getLong("entryid") };
				
				entrys.add(entry);
				continue;
			}
			BigDecimal allocvalue = row.getBigDecimal("value").setScale(10, RoundingMode.HALF_UP);
			// allocamt is the share computed in getAssistProAllocData, rounded here to the
			// currency precision.
			BigDecimal allocamt = row.getBigDecimal("allocamt").setScale(amtprecision, RoundingMode.HALF_UP);

			amtUnAllocated = amtUnAllocated.add(allocamt);

			Object[] subentry = new Object[] { row.getLong("entryid"), MfgfeeAllocHelper.getId(), seq++,
					row.getLong("benefcostcenter"), row.getLong("expenseitem"), row.getLong("costdriver"),
					row.getLong("baseunit"), allocvalue, BigDecimal.ZERO, BigDecimal.ZERO, allocamt, BigDecimal.ZERO,
					BigDecimal.ZERO };
			subentrys.add(subentry);

			buildParSubEntry(parSeq++, row, allocamt, subentry, false, parEntrySumAmt, true, row.getBigDecimal("allocamount"));
		}

	}

	/**
	 * Writes one bill's results for the algebraic method. It adds an entry row with the solved
	 * rate and actAllocAmt, and 'in' subentries for quantities received from other auxiliary
	 * centers. Each beneficiary row then gets either a negative 'in' line (auxiliary beneficiary)
	 * or 'out' lines split by source center. The list's last row must be a non-auxiliary
	 * beneficiary, which takes the per-source remainder; otherwise a KDBizException names the cost
	 * center. Entry and cost center are taken from the first row.
	 */
	private void dealAlgebraList(List<Row> algebraList, List<Long> assistCenterList, BigDecimal[][] coef,
			BigDecimal[] resolve, BigDecimal[] actAllocAmt, Map<Long, Row> costcenterInfoMap,
			Map<Long, Map<Long, BigDecimal>> billExpenRatioMap) {

		if (CadEmptyUtils.isEmpty(algebraList)) {
			return;
		}

		int seq = 0;
		
		int parSeq = 0;

		Long entryid = algebraList.get(0).getLong("entryid");
		Long costcenter = algebraList.get(0).getLong("costcenter");
		// 当前成本中心在动因矩阵中的位置，避免后面重复查找
		int index = assistCenterList.indexOf(costcenter);

		idSet.add(algebraList.get(0).getLong("id"));
		entryIdSet.add(entryid);
		BigDecimal totalValue = algebraList.get(0).getBigDecimal("totalvalue").setScale(10, RoundingMode.HALF_UP);
		Object[] entry = new Object[] { totalValue, resolve[index], BigDecimal.ZERO, BigDecimal.ZERO,
				actAllocAmt[index], entryid };
		entrys.add(entry);

		//当前成本中心在其他单据上被分配的入账费用
		Map<String, BigDecimal> parEntrySumAmtIn = new HashMap<>(128);
		//当前成本中心将其他成本中心费用在其他单据上分配出去的费用
		Map<String, BigDecimal> parEntrySumAmtOut = new HashMap<>(128);
		
		// Seeds the 'in' totals with each parallel entry's own amount, keyed "cost center#parallel
		// expense item", so the final adjustment in buildAlgebraParSubEntry balances against them.
		List<AssistAllocParaEntry> assistAllocParaEntries = comToParaMap.get(entryid);

		for (AssistAllocParaEntry assistAllocParaEntry : assistAllocParaEntries) {
			String sumAmtInMapKey = costcenter + "#" + assistAllocParaEntry.getParExpenseItem();
			parEntrySumAmtIn.put(sumAmtInMapKey, assistAllocParaEntry.getParAllocAmount());
		}
		
		Map<Long, BigDecimal> expenRatioMap = billExpenRatioMap.get(costcenter);
		Map<Long, BigDecimal> expenAllocAmt = new HashMap<>(16);
		
		// 生成使用动因日志
		for (int i = 0; i < assistCenterList.size(); i++) {
			if (i == index) {
				continue;
			}
			Row costcenterRow = costcenterInfoMap.get(assistCenterList.get(i));
			// coef[index][i] is the quantity this center received from center i. Each non-zero
			// quantity gets an 'in' line whose amount is what billExpenRatioMap recorded for
			// source i.
			BigDecimal qty = coef[index][i].setScale(10, RoundingMode.HALF_UP);
			if (qty.compareTo(BigDecimal.ZERO) != 0) {
				
				BigDecimal subInAmt = expenRatioMap.get(assistCenterList.get(i));
				
				SqlParameter[] subentry = new SqlParameter[] { 
						new SqlParameter("FEntryId", Types.BIGINT, entryid),
						new SqlParameter("FDetailId", Types.BIGINT, MfgfeeAllocHelper.getId()),
						new SqlParameter("FSeq", Types.BIGINT, seq++),
						new SqlParameter("fsubcostcenterid", Types.BIGINT, costcenter),
						new SqlParameter("fsubexpenseitemid", Types.BIGINT, costcenterRow.getLong("expenseitem")),
						new SqlParameter("fsubcostdriverid", Types.BIGINT, costcenterRow.getLong("costdriver")),
						new SqlParameter("fsubbaseunit", Types.BIGINT, costcenterRow.getLong("baseunit")),
						new SqlParameter("fsubqty", Types.DECIMAL, BigDecimal.ZERO),
						new SqlParameter("fsubinqty", Types.DECIMAL, qty),
						new SqlParameter("fsuboutqty", Types.DECIMAL, BigDecimal.ZERO),
						new SqlParameter("fsubamt", Types.DECIMAL, BigDecimal.ZERO),
						new SqlParameter("fsubinamt", Types.DECIMAL, subInAmt),
						new SqlParameter("fsuboutamt", Types.DECIMAL, BigDecimal.ZERO)
						};
				subentrys.add(subentry);
				
				// The parallel split uses source i's entry and ratios, keyed by source i's cost
				// center.
				parSeq = buildAlgebraParSubEntry(parSeq, costcenterRow.getLong("entryid"), assistCenterList.get(i), subInAmt, true, subentry, false, parEntrySumAmtIn, parEntrySumAmtOut);
			}
		}

		// 生成使用费用日志
		int tempCount = 0;
		// tempCount identifies the last row, which is maxRow whenever the bill has a non-auxiliary
		// beneficiary.
		for (Row row : algebraList) {
			Long benefcostcenter = row.getLong("benefcostcenter");
			BigDecimal value = row.getBigDecimal("value").setScale(10, RoundingMode.HALF_UP);
			// subamt = value × this center's solved rate. It is the transferred amount for
			// auxiliary beneficiaries and the base of the split for non-auxiliary ones.
			BigDecimal subamt = value.multiply(resolve[index]).setScale(amtprecision, RoundingMode.HALF_UP);
			if (tempCount++ == algebraList.size() - 1) {
				// 最后一行仍为辅助生产成本中心，说明没有可分配费用的成本中心，报错
				if (assistCenterList.contains(benefcostcenter)) {
					DynamicObject costcenterDO = BusinessDataServiceHelper.loadSingle(costcenter, "bos_costcenter", "name");
					throw new KDBizException(String.format(ResManager.loadKDString("成本中心“%s”没有可以分配费用的成本中心，请检查分配标准值。", "AssitProdAlloc_18", "macc-cad-algox", new Object[0]), costcenterDO.getString("name")));
				}
				// The last row takes, per source center, that source's expected amount minus what
				// earlier rows already allocated from it, so the out lines add up exactly to the
				// source amounts. Example: if source A expects 77.08 and earlier rows took 60.00,
				// this row gets 17.08.
				for (Map.Entry<Long, BigDecimal> expenRatioEntry : expenRatioMap.entrySet()) {
					Long costCenterKey = expenRatioEntry.getKey();
					Long targetExpenseitem = costcenterInfoMap.get(costCenterKey).getLong("expenseitem");
					Long targetEntryId= costcenterInfoMap.get(costCenterKey).getLong("entryid");
					BigDecimal allocAmt = expenAllocAmt.computeIfAbsent(costCenterKey, v -> BigDecimal.ZERO);
					BigDecimal adjustAmt = expenRatioEntry.getValue().subtract(allocAmt);
					SqlParameter[] subentry = new SqlParameter[] { 
							new SqlParameter("FEntryId", Types.BIGINT, row.getLong("entryid")),
							new SqlParameter("FDetailId", Types.BIGINT, MfgfeeAllocHelper.getId()),
							new SqlParameter("FSeq", Types.BIGINT, seq++),
							new SqlParameter("fsubcostcenterid", Types.BIGINT, benefcostcenter),
							new SqlParameter("fsubexpenseitemid", Types.BIGINT, targetExpenseitem),
							new SqlParameter("fsubcostdriverid", Types.BIGINT, row.getLong("costdriver")),
							new SqlParameter("fsubbaseunit", Types.BIGINT, row.getLong("baseunit")),
							new SqlParameter("fsubqty", Types.DECIMAL, BigDecimal.ZERO),
							new SqlParameter("fsubinqty", Types.DECIMAL, BigDecimal.ZERO),
							new SqlParameter("fsuboutqty", Types.DECIMAL, value),
							new SqlParameter("fsubamt", Types.DECIMAL, BigDecimal.ZERO),
							new SqlParameter("fsubinamt", Types.DECIMAL, BigDecimal.ZERO),
							new SqlParameter("fsuboutamt", Types.DECIMAL, adjustAmt) };
					subentrys.add(subentry);
					parSeq = buildAlgebraParSubEntry(parSeq, targetEntryId, costCenterKey, adjustAmt,
							false, subentry, true, parEntrySumAmtIn, parEntrySumAmtOut);
				}

				continue;
			}

			// When the beneficiary is an auxiliary center, the cost flows out as a negative 'in'
			// amount at this center's rate. Self-use is logged with amount 0.
			if (assistCenterList.contains(benefcostcenter)) {
				// 设置为成本中心分配金额为0
				if (costcenter.equals(benefcostcenter)) {
					subamt = BigDecimal.ZERO;
				}

				SqlParameter[] subentry = new SqlParameter[] { 
						new SqlParameter("FEntryId", Types.BIGINT, row.getLong("entryid")),
						new SqlParameter("FDetailId", Types.BIGINT, MfgfeeAllocHelper.getId()),
						new SqlParameter("FSeq", Types.BIGINT, seq++),
						new SqlParameter("fsubcostcenterid", Types.BIGINT, benefcostcenter),
						new SqlParameter("fsubexpenseitemid", Types.BIGINT, row.getLong("expenseitem")),
						new SqlParameter("fsubcostdriverid", Types.BIGINT, row.getLong("costdriver")),
						new SqlParameter("fsubbaseunit", Types.BIGINT, row.getLong("baseunit")),
						new SqlParameter("fsubqty", Types.DECIMAL, BigDecimal.ZERO),
						new SqlParameter("fsubinqty", Types.DECIMAL, value),
						new SqlParameter("fsuboutqty", Types.DECIMAL, BigDecimal.ZERO),
						new SqlParameter("fsubamt", Types.DECIMAL, BigDecimal.ZERO),
						new SqlParameter("fsubinamt", Types.DECIMAL, subamt.negate()),
						new SqlParameter("fsuboutamt", Types.DECIMAL, BigDecimal.ZERO) };
				subentrys.add(subentry);
				parSeq = buildAlgebraParSubEntry(parSeq, entryid, costcenter, subamt.negate(), true, subentry,
						false, parEntrySumAmtIn, parEntrySumAmtOut);
				continue;
			}

			// 按费用归集比例分摊
			for (Map.Entry<Long, BigDecimal> expenRatioEntry : expenRatioMap.entrySet()) {
				Long costCenterKey = expenRatioEntry.getKey();
				Long targetExpenseitem = costcenterInfoMap.get(costCenterKey).getLong("expenseitem");
				Long targetEntryId = costcenterInfoMap.get(costCenterKey).getLong("entryid");
				// A non-auxiliary beneficiary's amount is split across source centers by source
				// amount / actAllocAmt, and each part is tallied in expenAllocAmt for the final
				// adjustment. When actAllocAmt is 0, divide returns 0 and the lines carry zero
				// amounts.
				BigDecimal ratio = divide(expenRatioEntry.getValue(), actAllocAmt[index], 10, RoundingMode.HALF_UP);
				BigDecimal actAmt = subamt.multiply(ratio).setScale(amtprecision, RoundingMode.HALF_UP);
				SqlParameter[] subentry = new SqlParameter[] { 
						new SqlParameter("FEntryId", Types.BIGINT, row.getLong("entryid")),
						new SqlParameter("FDetailId", Types.BIGINT, MfgfeeAllocHelper.getId()),
						new SqlParameter("FSeq", Types.BIGINT, seq++),
						new SqlParameter("fsubcostcenterid", Types.BIGINT, benefcostcenter),
						new SqlParameter("fsubexpenseitemid", Types.BIGINT, targetExpenseitem),
						new SqlParameter("fsubcostdriverid", Types.BIGINT, row.getLong("costdriver")),
						new SqlParameter("fsubbaseunit", Types.BIGINT, row.getLong("baseunit")),
						new SqlParameter("fsubqty", Types.DECIMAL, BigDecimal.ZERO),
						new SqlParameter("fsubinqty", Types.DECIMAL, BigDecimal.ZERO),
						new SqlParameter("fsuboutqty", Types.DECIMAL, value),
						new SqlParameter("fsubamt", Types.DECIMAL, BigDecimal.ZERO),
						new SqlParameter("fsubinamt", Types.DECIMAL, BigDecimal.ZERO),
						new SqlParameter("fsuboutamt", Types.DECIMAL, actAmt) };
				subentrys.add(subentry);

				BigDecimal alllocAmt = expenAllocAmt.computeIfAbsent(costCenterKey, v -> BigDecimal.ZERO).add(actAmt);
				expenAllocAmt.put(costCenterKey, alllocAmt);
				parSeq = buildAlgebraParSubEntry(parSeq, targetEntryId, costCenterKey, actAmt,
						false, subentry, false, parEntrySumAmtIn, parEntrySumAmtOut);
			}
		}

	}

	/**
	 * Writes one bill's results for the mutual method. It adds 'in' lines for services received
	 * from other auxiliary centers at their internal rates, negative 'in' lines for services given
	 * at this center's internal rate, and 'out' lines to non-auxiliary beneficiaries at the
	 * external rate, split by source. totalAmt tracks amount + received − given and becomes the
	 * entry's allocated sum.
	 */
	private void dealMutualList(List<Row> algebraList, List<Long> assistCenterList, BigDecimal[][] coef,
			BigDecimal[] toIn, BigDecimal[] toOut, BigDecimal[] adjustTotal, Map<Long, Row> costCenterMap,
			Map<Long, Map<Long, BigDecimal>> billExpRatioMap) {
		if (CadEmptyUtils.isEmpty(algebraList)) {
			return;
		}
		// totalAmt starts from the entry's collected amount, and transfers are added to it as they
		// are logged.
		BigDecimal totalAmt = algebraList.get(0).getBigDecimal("allocamount");

		BigDecimal totalAllocAmt = BigDecimal.ZERO;
		Map<Long, BigDecimal> expenAllocAmt = new HashMap<>(16);

		// 用于调整差异的最大动因的行信息
		Row adjustRow = null;

		// Sequences start at 1 here, while the algebraic and direct routines start at 0.
		int seq = 1;
		
		int parSeq = 1;

		Long entryid = algebraList.get(0).getLong("entryid");
		Long costcenter = algebraList.get(0).getLong("costcenter");
		algebraList.get(0).getString("expenseitem");
		idSet.add(algebraList.get(0).getLong("id"));
		entryIdSet.add(entryid);

		// A cost center missing from the list has no matrix row, so the entry is logged and no
		// rows are produced for it.
		int index = assistCenterList.indexOf(costcenter);
		if (index == -1) {
			logger.info("辅助生产分配+++ 交互分配生成子分录错误,costcenterId:" + costcenter);
			return;
		}
		Map<Long, BigDecimal> expRatioMap = billExpRatioMap.get(costcenter);
		
		//当前成本中心在其他单据上被分配的入账费用
		Map<String, BigDecimal> parEntrySumAmtIn = new HashMap<>(128);
		//当前成本中心将其他成本中心费用在其他单据上分配出去的费用
		Map<String, BigDecimal> parEntrySumAmtOut = new HashMap<>(128);
		
		List<AssistAllocParaEntry> assistAllocParaEntries = comToParaMap.get(entryid);

		for (AssistAllocParaEntry assistAllocParaEntry : assistAllocParaEntries) {
			String sumAmtInMapKey = costcenter + "#" + assistAllocParaEntry.getParExpenseItem();
			parEntrySumAmtIn.put(sumAmtInMapKey, assistAllocParaEntry.getParAllocAmount());
		}

		// 其他辅助部门提供服务
		for (int i = 0; i < assistCenterList.size(); i++) {
			if (i == index) {
				continue;
			}

			// coef[i][index] is what center i provided to this one. Its cost at i's internal rate
			// is added to totalAmt and logged as an 'in' line under this center.
			if (coef[i][index].compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal value = coef[i][index];
				BigDecimal subamt = value.multiply(toIn[i]).setScale(amtprecision, RoundingMode.HALF_UP);
				totalAmt = totalAmt.add(subamt);
				Long benefcosrcenterId = assistCenterList.get(i);

				Row row = costCenterMap.get(benefcosrcenterId);
				if (row == null) {
					logger.error("辅助生产分配+++ 交互分配处理其他成本中心子分录时,未找到受益成本中心Map信息");
					continue;
				}
				Object[] subentry = new Object[] { entryid, MfgfeeAllocHelper.getId(), seq++, costcenter,
						row.getLong("expenseitem"), row.getLong("costdriver"), row.getLong("baseunit"),
						BigDecimal.ZERO, value, BigDecimal.ZERO, BigDecimal.ZERO, subamt, BigDecimal.ZERO };
				subentrys.add(subentry);
				parSeq = buildMutualParSubEntry(parSeq, row.getLong("entryid"), 
												row.getLong("costcenter"), subamt, true, subentry, false,
												parEntrySumAmtIn, parEntrySumAmtOut);
			}
		}

		// 记录部门消耗辅助动因量
		for (Row row : algebraList) {
			Long benefcostcenter = row.getLong("benefcostcenter");
			// A service given to another auxiliary center is valued at this center's internal rate
			// and negated; self-use counts as 0.
			if (assistCenterList.contains(benefcostcenter)) {
				BigDecimal value = row.getBigDecimal("value").setScale(10, RoundingMode.HALF_UP);
				BigDecimal subamt = value.multiply(toIn[index]).setScale(amtprecision, RoundingMode.HALF_UP);
				if (costcenter.equals(benefcostcenter)) {
					subamt = BigDecimal.ZERO;
				}

				subamt = subamt.negate();
				totalAmt = totalAmt.add(subamt);
				Object[] subentry = new Object[] { entryid, MfgfeeAllocHelper.getId(), seq++, benefcostcenter,
						row.getLong("expenseitem"), row.getLong("costdriver"), row.getLong("baseunit"),
						BigDecimal.ZERO, value, BigDecimal.ZERO, BigDecimal.ZERO, subamt, BigDecimal.ZERO };
				subentrys.add(subentry);
				parSeq = buildMutualParSubEntry(parSeq, entryid, costcenter, subamt, true, subentry, false,
						parEntrySumAmtIn, parEntrySumAmtOut);
				continue;
			}

			// adjustRow keeps the largest-value non-auxiliary row seen so far. When a strictly
			// larger row arrives, the previous holder is allocated normally and replaced. The
			// largest row, or the first one on ties, is therefore held back for the final
			// remainder.
			if (adjustRow == null) {
				adjustRow = row;
				continue;
			}

			if (adjustRow.getBigDecimal("value").compareTo(row.getBigDecimal("value")) < 0) {
				// 按比例分配完
				for (Map.Entry<Long, BigDecimal> expRatioEntry : expRatioMap.entrySet()) {
					Long costcenterKey = expRatioEntry.getKey();
					Long targetExpenitem = costCenterMap.get(costcenterKey).getLong("expenseitem");
					// Each source's share of the net cost, for example source B's 10 of A's 90.
					// The amount is value × external rate × share: 3 units give 3 × 11.25 ×
					// 0.1111111111 → 3.75.
					BigDecimal ratio = divide(expRatioEntry.getValue(), adjustTotal[index], 10, RoundingMode.HALF_UP);
					BigDecimal value = adjustRow.getBigDecimal("value").setScale(10, RoundingMode.HALF_UP);
					BigDecimal subamt = value.multiply(toOut[index]).multiply(ratio).setScale(amtprecision,
							RoundingMode.HALF_UP);
					totalAllocAmt = totalAllocAmt.add(subamt);
					BigDecimal curExpenAllocAmt = expenAllocAmt.computeIfAbsent(costcenterKey, s -> BigDecimal.ZERO);
					curExpenAllocAmt = curExpenAllocAmt.add(subamt);
					expenAllocAmt.put(costcenterKey, curExpenAllocAmt);

					Object[] subentry = new Object[] { entryid, MfgfeeAllocHelper.getId(), seq++,
							adjustRow.getLong("benefcostcenter"), targetExpenitem, adjustRow.getLong("costdriver"),
							adjustRow.getLong("baseunit"), BigDecimal.ZERO, BigDecimal.ZERO, value, BigDecimal.ZERO,
							BigDecimal.ZERO, subamt };
					subentrys.add(subentry);
					parSeq = buildMutualParSubEntry(parSeq, costCenterMap.get(costcenterKey).getLong("entryid"), 
							costcenterKey, subamt, false, subentry, false,
							parEntrySumAmtIn, parEntrySumAmtOut);
				}
				adjustRow = row;
				continue;
			}

			// 按比例分配
			for (Map.Entry<Long, BigDecimal> expRatioEntry : expRatioMap.entrySet()) {
				Long costcenterKey = expRatioEntry.getKey();
				Long targetExpenitem = costCenterMap.get(costcenterKey).getLong("expenseitem");
				BigDecimal ratio = divide(expRatioEntry.getValue(), adjustTotal[index], 10, RoundingMode.HALF_UP);
				BigDecimal value = row.getBigDecimal("value").setScale(10, RoundingMode.HALF_UP);
				BigDecimal subAmtOut = value.multiply(toOut[index]).multiply(ratio).setScale(amtprecision,
						RoundingMode.HALF_UP);
				totalAllocAmt = totalAllocAmt.add(subAmtOut);

				BigDecimal curExpenAllocAmt = expenAllocAmt.computeIfAbsent(costcenterKey, s -> BigDecimal.ZERO);
				curExpenAllocAmt = curExpenAllocAmt.add(subAmtOut);
				expenAllocAmt.put(costcenterKey, curExpenAllocAmt);

				Object[] subentry = new Object[] { entryid, MfgfeeAllocHelper.getId(), seq++, benefcostcenter,
						targetExpenitem, row.getLong("costdriver"), row.getLong("baseunit"), BigDecimal.ZERO,
						BigDecimal.ZERO, value, BigDecimal.ZERO, BigDecimal.ZERO, subAmtOut };
				subentrys.add(subentry);
				parSeq = buildMutualParSubEntry(parSeq, costCenterMap.get(costcenterKey).getLong("entryid"), 
						costcenterKey, subAmtOut, false, subentry, false,
						parEntrySumAmtIn, parEntrySumAmtOut);
			}
		}

		// 最后一条是最大分配比例成本中心
		if (adjustRow == null) {
			// Without a non-auxiliary beneficiary no out lines are written, but the entry row
			// below is still added.
			logger.info("没有非辅助的受益成本中心");
		} else {
			// 以费用归集,调整分配金额
			for (Map.Entry<Long, BigDecimal> expRatioEntry : expRatioMap.entrySet()) {
				Long costcenterKey = expRatioEntry.getKey();

				BigDecimal value = adjustRow.getBigDecimal("value").setScale(10, RoundingMode.HALF_UP);

				BigDecimal curExpenAllocAmt = expenAllocAmt.get(costcenterKey) == null ? BigDecimal.ZERO
						: expenAllocAmt.get(costcenterKey);

				// Remainder per source is its expected amount minus earlier out lines, so the
				// bill's out lines sum to the source amounts. Passing isLastRow as true also trues
				// up the parallel entries.
				BigDecimal subamt = expRatioEntry.getValue().subtract(curExpenAllocAmt);

				totalAllocAmt = totalAllocAmt.add(subamt);

				Object[] subentry = new Object[] { entryid, MfgfeeAllocHelper.getId(), seq++,
						adjustRow.getLong("benefcostcenter"), costCenterMap.get(costcenterKey).getLong("expenseitem"),
						adjustRow.getLong("costdriver"), adjustRow.getLong("baseunit"), BigDecimal.ZERO,
						BigDecimal.ZERO, value, BigDecimal.ZERO, BigDecimal.ZERO, subamt };
				subentrys.add(subentry);
				parSeq = buildMutualParSubEntry(parSeq, costCenterMap.get(costcenterKey).getLong("entryid"), 
						costcenterKey, subamt, false, subentry, true,
						parEntrySumAmtIn, parEntrySumAmtOut);
			}
		}

		BigDecimal totalvalue = algebraList.get(0).getBigDecimal("totalvalue").setScale(10, RoundingMode.HALF_UP);
		// Entry row: qty = totalvalue, rate 0, in-rate and out-rate from the matrices, allocated
		// sum = totalAmt.
		Object[] entry = new Object[] { totalvalue, BigDecimal.ZERO, toIn[index], toOut[index], totalAmt, entryid };
		entrys.add(entry);

	}

	/**
	 * Splits one subentry over the parallel entries of the row's allocation entry and appends one
	 * 14-slot row per parallel entry. Each row copies the subentry and overrides entry id, detail
	 * id, seq, expense item and amount, with slot 13 pointing back to the subentry. The last
	 * parallel entry takes allocAmt minus the others. parEntrySumAmt keeps running totals per
	 * parallel entry across the rows of one allocation entry. On the last beneficiary row, the
	 * non-last parallel entries take their target total minus that running total.
	 */
	private void buildParSubEntry(int parSeq, Row row, BigDecimal allocAmt, Object[] subentry, 
			Boolean isLastRow, Map<Long, BigDecimal> parEntrySumAmt,
			Boolean isDirect, BigDecimal totalAllocAmt) {
		List<AssistAllocParaEntry> parEntrys = comToParaMap.get(row.getLong("entryid"));
		if (CadEmptyUtils.isEmpty(parEntrys)) {
			return;
		}
		BigDecimal allocAmtSum = BigDecimal.ZERO;
		int count = 0;
		for (AssistAllocParaEntry parEntry : parEntrys) {
			Long parEntryId = parEntry.getEntryId();
			Long parExpen = parEntry.getParExpenseItem();
			BigDecimal parRatio = parEntry.getRatio();
			
			if (count == parEntrys.size() - 1) {
				BigDecimal parAllocAmt = allocAmt.subtract(allocAmtSum);
				Object[] parentry = new Object[subentry.length + 1];
				
				BigDecimal sumForAdjust = parEntrySumAmt.computeIfAbsent(parEntryId, s -> BigDecimal.ZERO).add(parAllocAmt);
				parEntrySumAmt.put(parEntryId, sumForAdjust);
				
				// The copy keeps the subentry's beneficiary, driver, unit and quantity columns.
				System.arraycopy(subentry, 0, parentry, 0, subentry.length);
				parentry[0] = parEntryId;
				parentry[1] = MfgfeeAllocHelper.getId();
				parentry[2] = parSeq++;
				parentry[4] = parExpen;
				parentry[10] = parAllocAmt;
				// 关联分配子分录id
				parentry[13] = subentry[1];
				
				parsubentrys.add(parentry);
				continue;
			}
			count++;
			// Example: allocAmt 33.33 with ratios 0.4 and 0.6 gives 13.33 to the first (13.332
			// rounded) and 20.00 to the last.
			BigDecimal parAllocAmt = allocAmt.multiply(parRatio).setScale(amtprecision, RoundingMode.HALF_UP);
			//按费用归集
			if (isLastRow) {
				BigDecimal parAllocAmtTotal = parEntrySumAmt.get(parEntryId) == null ? BigDecimal.ZERO : parEntrySumAmt.get(parEntryId);
				// isDirect sets the amount to the parallel entry's own amount minus what earlier
				// rows gave it. Otherwise the target is totalAllocAmt × ratio.
				if (isDirect) {
					//直接分配修正到辅助生产分配单上的分配金额
					parAllocAmt = parEntry.getParAllocSum().subtract(parAllocAmtTotal);
				} else {
					//公式法修正到分配单上的分配比例
					BigDecimal parEntryAmt = totalAllocAmt.multiply(parRatio).setScale(amtprecision, RoundingMode.HALF_UP);
					parAllocAmt = parEntryAmt.subtract(parAllocAmtTotal);
				}
			}else {
				BigDecimal sumForAdjust = parEntrySumAmt.computeIfAbsent(parEntryId, s -> BigDecimal.ZERO).add(parAllocAmt);
				parEntrySumAmt.put(parEntryId, sumForAdjust);
			}
			allocAmtSum = allocAmtSum.add(parAllocAmt);
			Object[] parentry = new Object[subentry.length + 1];
			System.arraycopy(subentry, 0, parentry, 0, subentry.length);
			parentry[0] = parEntryId;
			parentry[1] = MfgfeeAllocHelper.getId();
			parentry[2] = parSeq++;
			parentry[4] = parExpen;
			parentry[10] = parAllocAmt;
			
			// 关联分配子分录id
			parentry[13] = subentry[1];
			
			parsubentrys.add(parentry);
		}
	}
	
	/**
	 * Splits a mutual-method subentry by the ratios of entryId's parallel entries, but writes
	 * every part under the smallest-seq parallel entry of the subentry's own entry (slot 0).
	 * Amounts go to slot 11 or 12 depending on isToInAmt and are tallied in the in or out map
	 * under "costcenterKey#parallel expense item". It returns parSeq advanced by the number of
	 * rows added, or unchanged when entryId has no parallel entries.
	 */
	private int buildMutualParSubEntry(int parSeq, Long entryId, Long costcenterKey, BigDecimal allocAmt,
			Boolean isToInAmt, Object[] subentry, Boolean isLastRow, 
			Map<String, BigDecimal> parEntrySumAmtIn, Map<String, BigDecimal> parEntrySumAmtOut) {
		List<AssistAllocParaEntry> parEntrys = comToParaMap.get(entryId);
		if (CadEmptyUtils.isEmpty(parEntrys)) {
			return parSeq;
		}
		
		long entryIdForParEntryId = (Long) subentry[0];
		
		List<AssistAllocParaEntry> parEntrysForParEntryId = comToParaMap.get(entryIdForParEntryId);
		BigDecimal allocAmtSum = BigDecimal.ZERO;
		int count = 0;
		
		//取序号最小的分录
		int seqq = parEntrysForParEntryId.get(0).getSeq();
		Long smallParEntryId = parEntrysForParEntryId.get(0).getEntryId();
		
		// Minimum-seq search over the subentry's own entry. On equal seq, the first listed
		// parallel entry wins.
		for (AssistAllocParaEntry parEntry : parEntrysForParEntryId) {
			if (parEntry.getSeq() < seqq) {
				seqq = parEntry.getSeq();
				smallParEntryId = parEntry.getEntryId();
			}
		}
		
		for (AssistAllocParaEntry parEntry : parEntrys) {
			Long parExpen = parEntry.getParExpenseItem();
			
			String parEntrySumAmtKey = costcenterKey + "#" + parExpen;
			BigDecimal parRatio = parEntry.getRatio();
			
			// The last parallel entry takes allocAmt minus the other parts, so the split always
			// adds up to allocAmt.
			if (count == parEntrys.size() - 1) {
				BigDecimal parAllocAmt = allocAmt.subtract(allocAmtSum);
				Object[] parentry = new Object[subentry.length + 1];
				
				if (isToInAmt) {
					BigDecimal sumForAdjust = parEntrySumAmtIn.computeIfAbsent(parEntrySumAmtKey, s -> BigDecimal.ZERO).add(parAllocAmt);
					parEntrySumAmtIn.put(parEntrySumAmtKey, sumForAdjust);
				}else {
					BigDecimal sumForAdjust = parEntrySumAmtOut.computeIfAbsent(parEntrySumAmtKey, s -> BigDecimal.ZERO).add(parAllocAmt);
					parEntrySumAmtOut.put(parEntrySumAmtKey, sumForAdjust);
				}
				
				System.arraycopy(subentry, 0, parentry, 0, subentry.length);
				parentry[0] = smallParEntryId;
				parentry[1] = MfgfeeAllocHelper.getId();
				parentry[2] = parSeq++;
				parentry[4] = parExpen;
				parentry[11] = isToInAmt ? parAllocAmt : BigDecimal.ZERO;
				parentry[12] = isToInAmt ? BigDecimal.ZERO : parAllocAmt;
				parentry[13] = subentry[1];
				
				parsubentrys.add(parentry);
				continue;
			}
			count++;
			BigDecimal parAllocAmt = allocAmt.multiply(parRatio).setScale(amtprecision, RoundingMode.HALF_UP);
			//按费用归集调整分摊比例
			if (isLastRow) {
				// On the final adjustment row, each non-last part becomes the accumulated 'in'
				// minus the already-'out' amount for its key, which leaves that key balanced. For
				// example, in 80.00 and out 62.50 give 17.50.
				BigDecimal totalAmtIn = parEntrySumAmtIn.get(parEntrySumAmtKey) == null ? BigDecimal.ZERO : parEntrySumAmtIn.get(parEntrySumAmtKey);
				BigDecimal allocAmtOut = parEntrySumAmtOut.get(parEntrySumAmtKey) == null ? BigDecimal.ZERO : parEntrySumAmtOut.get(parEntrySumAmtKey);
				parAllocAmt = totalAmtIn.subtract(allocAmtOut);
			}
			if (isToInAmt) {
				BigDecimal sumForAdjust = parEntrySumAmtIn.computeIfAbsent(parEntrySumAmtKey, s -> BigDecimal.ZERO).add(parAllocAmt);
				parEntrySumAmtIn.put(parEntrySumAmtKey, sumForAdjust);
			}else {
				BigDecimal sumForAdjust = parEntrySumAmtOut.computeIfAbsent(parEntrySumAmtKey, s -> BigDecimal.ZERO).add(parAllocAmt);
				parEntrySumAmtOut.put(parEntrySumAmtKey, sumForAdjust);
			}
			allocAmtSum = allocAmtSum.add(parAllocAmt);
			Object[] parentry = new Object[subentry.length + 1];
			System.arraycopy(subentry, 0, parentry, 0, subentry.length);
			parentry[0] = smallParEntryId;
			parentry[1] = MfgfeeAllocHelper.getId();
			parentry[2] = parSeq++;
			parentry[4] = parExpen;
			parentry[11] = isToInAmt ? parAllocAmt : BigDecimal.ZERO;
			parentry[12] = isToInAmt ? BigDecimal.ZERO : parAllocAmt;
			parentry[13] = subentry[1];
			
			parsubentrys.add(parentry);
		}
		return parSeq;
	}
	
	/**
	 * Performs the same split as buildMutualParSubEntry for the algebraic method, whose subentries
	 * are SqlParameter arrays. Ids are read through getValue, and replaced slots get new
	 * SqlParameter objects named after the subentry columns, with slot 13 named fcomsubentryid.
	 */
	private int buildAlgebraParSubEntry(int parSeq, Long entryId, Long costcenterKey, BigDecimal allocAmt,
			Boolean isToInAmt, Object[] subentry, Boolean isLastRow, 
			Map<String, BigDecimal> parEntrySumAmtIn, Map<String, BigDecimal> parEntrySumAmtOut) {
		List<AssistAllocParaEntry> parEntrys = comToParaMap.get(entryId);
		if (CadEmptyUtils.isEmpty(parEntrys)) {
			return parSeq;
		}
		
		// Slot 0 of a SqlParameter row is the owning entry id wrapped in a parameter, so its value
		// is unwrapped before the lookup.
		long entryIdForParEntryId = (Long) ((SqlParameter) subentry[0]).getValue();
		
		List<AssistAllocParaEntry> parEntrysForParEntryId = comToParaMap.get(entryIdForParEntryId);
		BigDecimal allocAmtSum = BigDecimal.ZERO;
		int count = 0;
		
		//取序号最小的分录
		int tempSeq = parEntrysForParEntryId.get(0).getSeq();
		Long smallParEntryId = parEntrysForParEntryId.get(0).getEntryId();
		
		for (AssistAllocParaEntry parEntry : parEntrysForParEntryId) {
			if (parEntry.getSeq() < tempSeq) {
				tempSeq = parEntry.getSeq();
				smallParEntryId = parEntry.getEntryId();
			}
		}

		for (AssistAllocParaEntry parEntry : parEntrys) {
			Long parExpen = parEntry.getParExpenseItem();
			
			String parEntrySumAmtKey = costcenterKey + "#" + parExpen;
			BigDecimal parRatio = parEntry.getRatio();
			
			if (count == parEntrys.size() - 1) {
				BigDecimal parAllocAmt = allocAmt.subtract(allocAmtSum);
				Object[] parentry = new Object[subentry.length + 1];
				
				if (isToInAmt) {
					BigDecimal sumForAdjust = parEntrySumAmtIn.computeIfAbsent(parEntrySumAmtKey, s -> BigDecimal.ZERO).add(parAllocAmt);
					parEntrySumAmtIn.put(parEntrySumAmtKey, sumForAdjust);
				}else {
					BigDecimal sumForAdjust = parEntrySumAmtOut.computeIfAbsent(parEntrySumAmtKey, s -> BigDecimal.ZERO).add(parAllocAmt);
					parEntrySumAmtOut.put(parEntrySumAmtKey, sumForAdjust);
				}
				
				System.arraycopy(subentry, 0, parentry, 0, subentry.length);
				// Only slots 0, 1, 2, 4, 11, 12 and 13 are replaced. The remaining SqlParameter
				// objects are shared with the source subentry.
				parentry[0] = new SqlParameter("FEntryId", Types.BIGINT, smallParEntryId);
				parentry[1] = new SqlParameter("FDetailId", Types.BIGINT, MfgfeeAllocHelper.getId());
				parentry[2] = new SqlParameter("FSeq", Types.BIGINT, parSeq++);
				parentry[4] = new SqlParameter("fsubexpenseitemid", Types.BIGINT, parExpen);
				parentry[11] = new SqlParameter("fsubinamt", Types.DECIMAL, isToInAmt? parAllocAmt : BigDecimal.ZERO);
				parentry[12] = new SqlParameter("fsuboutamt", Types.DECIMAL, isToInAmt? BigDecimal.ZERO : parAllocAmt);
				parentry[13] = new SqlParameter("fcomsubentryid", Types.BIGINT, ((SqlParameter) subentry[1]).getValue());
				
				parsubentrys.add(parentry);
				continue;
			}
			count++;
			BigDecimal parAllocAmt = allocAmt.multiply(parRatio).setScale(amtprecision, RoundingMode.HALF_UP);
			//按费用归集调整分摊比例
			if (isLastRow) {
				// On the final row, a non-last part is replaced by the in-minus-out balance of its
				// key, as in the mutual builder.
				BigDecimal totalAmtIn = parEntrySumAmtIn.get(parEntrySumAmtKey) == null ? BigDecimal.ZERO : parEntrySumAmtIn.get(parEntrySumAmtKey);
				BigDecimal allocAmtOut = parEntrySumAmtOut.get(parEntrySumAmtKey) == null ? BigDecimal.ZERO : parEntrySumAmtOut.get(parEntrySumAmtKey);
				parAllocAmt = totalAmtIn.subtract(allocAmtOut);
			}
			
			if (isToInAmt) {
				BigDecimal sumForAdjust = parEntrySumAmtIn.computeIfAbsent(parEntrySumAmtKey, s -> BigDecimal.ZERO).add(parAllocAmt);
				parEntrySumAmtIn.put(parEntrySumAmtKey, sumForAdjust);
			}else {
				BigDecimal sumForAdjust = parEntrySumAmtOut.computeIfAbsent(parEntrySumAmtKey, s -> BigDecimal.ZERO).add(parAllocAmt);
				parEntrySumAmtOut.put(parEntrySumAmtKey, sumForAdjust);
			}
			allocAmtSum = allocAmtSum.add(parAllocAmt);
			Object[] parentry = new Object[subentry.length + 1];
			System.arraycopy(subentry, 0, parentry, 0, subentry.length);
			parentry[0] = new SqlParameter("FEntryId", Types.BIGINT, smallParEntryId);
			parentry[1] = new SqlParameter("FDetailId", Types.BIGINT, MfgfeeAllocHelper.getId());
			parentry[2] = new SqlParameter("FSeq", Types.BIGINT, parSeq++);
			parentry[4] = new SqlParameter("fsubexpenseitemid", Types.BIGINT, parExpen);
			parentry[11] = new SqlParameter("fsubinamt", Types.DECIMAL, isToInAmt? parAllocAmt : BigDecimal.ZERO);
			parentry[12] = new SqlParameter("fsuboutamt", Types.DECIMAL, isToInAmt? BigDecimal.ZERO : parAllocAmt);
			parentry[13] = new SqlParameter("fcomsubentryid", Types.BIGINT, ((SqlParameter) subentry[1]).getValue());
			
			parsubentrys.add(parentry);
		}
		return parSeq;
	}

	/**
	 * Solves coef·x = b by Gauss-Jordan elimination with full pivoting, changing both arrays in
	 * place. Each step picks the largest absolute value in the remaining block, swaps it onto the
	 * diagonal, and clears its column in every other row, which leaves a diagonal system. shift[k]
	 * records which unknown now sits in column k, so results are written back to their original
	 * positions. Multipliers and results use 16 decimals.
	 */
	private BigDecimal[] resolve(BigDecimal[][] coef, BigDecimal[] b) {

		int n = coef.length;
		int shift[] = new int[n];
		for (int i = 0; i < n; i++) {
			shift[i] = i;
		}

		int rows = 0;
		while (rows < n) {
			BigDecimal rightLowMax = BigDecimal.ZERO;
			int pickedRow = 0;
			int pickedColumn = 0;
			for (int i = rows; i < n; i++) {
				for (int j = rows; j < n; j++) {

					// The strict comparison keeps the first maximum. If the whole block is zero,
					// pickedRow and pickedColumn stay 0.
					if (rightLowMax.compareTo(coef[i][j].abs()) < 0) {
						rightLowMax = coef[i][j].abs();
						pickedRow = i;
						pickedColumn = j;
					}
				}
			}

			// Column swaps run over all rows and are mirrored in shift, because they reorder the
			// unknowns.
			if (pickedColumn != rows) {
				for (int i = 0; i < n; i++) {
					swap(coef, i, rows, i, pickedColumn);
				}

				swap(shift, rows, pickedColumn);
			}

			// Row swaps start at column rows because the earlier columns of both rows are already
			// zero after elimination. b is swapped along with the row.
			if (pickedRow != rows) {
				for (int j = rows; j < n; j++) {
					swap(coef, rows, j, pickedRow, j);
				}
				swap(b, rows, pickedRow);
			}

			// 划0
			for (int subrows = 0; subrows < n; subrows++) {
				if (subrows == rows) {
					continue;
				}
				// A zero pivot means the remaining block is all zero and there is no unique
				// solution. The check sits inside the loop over other rows, so a 1×1 system with a
				// zero coefficient reaches back-substitution and yields 0.
				if (BigDecimal.ZERO.compareTo(coef[rows][rows]) == 0) {
					String errorStr = ResManager.loadKDString("主元系数为零,方程组无解。", "AssitProdAlloc_15", "macc-cad-algox", new Object[0]);
					throw new KDBizException(errorStr);
				}
				// m = entry / pivot, and subtracting m × pivot row clears the entry. For example,
				// entry 2 with pivot −10 gives m = −0.2, and 2 − (−10)(−0.2) = 0. The loop starts
				// at column rows because the pivot row is zero to its left.
				BigDecimal m = divide(coef[subrows][rows], coef[rows][rows], 16, RoundingMode.HALF_UP);

				for (int rowsRight = rows; rowsRight < n; rowsRight++) {
					coef[subrows][rowsRight] = coef[subrows][rowsRight]
							.subtract(coef[rows][rowsRight].multiply(m));
				}

				b[subrows] = b[subrows].subtract(b[rows].multiply(m));
			}

			rows++;
		}

		// After elimination only diagonal entries remain, so each unknown is b[i] / coef[i][i],
		// stored at index shift[i]; a zero diagonal gives 0. The outer loop only orders the
		// writes.
		BigDecimal[] x = new BigDecimal[n];
		rows = 0;
		while (rows < n) {
			for (int i = 0; i < n; i++) {
				if (shift[i] == rows) {
					if (BigDecimal.ZERO.compareTo(coef[i][i]) == 0) {
						x[shift[i]] = BigDecimal.ZERO;
						continue;
					}
					x[shift[i]] = divide(b[i], coef[i][i], 16, RoundingMode.HALF_UP);
				}
			}
			rows++;
		}

		return x;
	}

	private static void swap(BigDecimal[] a, int x, int y) {
		BigDecimal tmp = a[x];
		a[x] = a[y];
		a[y] = tmp;
	}

	private static void swap(int[] a, int x, int y) {
		int tmp = a[x];
		a[x] = a[y];
		a[y] = tmp;
	}

	/**
	 * Swaps two arbitrary cells. resolve calls it once per row for a column swap and once per
	 * column for a row swap.
	 */
	private static void swap(BigDecimal[][] a, int x1, int y1, int x2, int y2) {
		BigDecimal tmp = a[x1][y1];
		a[x1][y1] = a[x2][y2];
		a[x2][y2] = tmp;
	}
	/**
	 * 除法。若除数为0，直接返回0。
	 * @param a
	 * @param b
	 * @param scale
	 * @param roundModel
	 * @return
	 */
	private static BigDecimal divide(BigDecimal a, BigDecimal b, int scale, RoundingMode roundModel) {
		// compareTo treats a zero of any scale, such as 0.00, as zero. A non-zero divisor gives a
		// result rounded to exactly scale decimals.
		if (BigDecimal.ZERO.compareTo(b) == 0) {
			return BigDecimal.ZERO;
		}		
		return a.divide(b, scale, roundModel);
	}
}
