/*
 * Runs the period-end cost calculation that follows a cost update bill, once for each org, cost
 * account book and current period linked to the bill's target cost type. doCalc resolves the
 * related key column ids and the source cost type's currency. getOrgCostAccPerid finds the
 * org/book/period rows, and dealDynamicObject picks the cost objects for each row and hands them
 * to doPeriodEndCalc. That method builds a JSON request, calls the remote sca CostCalcService
 * under a per-book mutex and marks the resulting calc reports. Progress goes to a distributed
 * cache under an "org&book&period" key: the result id or "000000" under the key itself, or the
 * error text under the key plus "_calOpErrMsg".
 */
package kd.macc.cad.algox.calc.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 该类作废
 *
 */
@Deprecated
public class CostUpdateWipCalServiceHelper {
    private Log logger = LogFactory.getLog(CostUpdateWipCalServiceHelper.class);
    /**
     * 成本更新
     */
    private DynamicObject updateBill;
    /**
     * Cost object entries of the bill; read only when isFirst is not TRUE, and then filtered by
     * org, cost account book and period in dealDynamicObject.
     */
    private DynamicObjectCollection productEntry;
    /**
     * Chooses how cost objects are selected: TRUE queries the org's cost objects, while FALSE or
     * null uses productEntry, because the Boolean.TRUE.equals checks make null behave like false.
     */
    private Boolean isFirst;

    public CostUpdateWipCalServiceHelper(DynamicObject updateBill, DynamicObjectCollection productEntry, Boolean isFirst) {
        this.updateBill = updateBill;
        this.productEntry = productEntry;
        this.isFirst = isFirst;
    }

    /**
     * Every exception is caught and logged here, so a caller gets no signal of failure beyond the
     * log and the cache entries written further down.
     */
    public void doCalc( ) {
        try {

            logger.info("自动执行期末成本计算开始...");
            // getCostObjectIds matches each cost object's calc key id against this set.
            Set<Long> keyColIds = CostUpdateHelper.getRelatedKeyCols(this.updateBill).keySet();
            //获取投入成本类型的信息
            DynamicObject srcCostType = kd.macc.cad.common.helper.CostTypeHelper.getCostType(this.updateBill
                    .getLong("srccosttype.id"), null);
            //获取投入成本类型的币别信息
            Long currencyId = srcCostType.getLong("currency.id");
            //获取参与成本计算的核算组织+成本账簿+核算期间的信息
            DynamicObjectCollection sysCtrlInfos = getOrgCostAccPerid(updateBill);
            //核算组织+成本账簿+核算期间逐条处理
            dealDynamicObjectCollection(sysCtrlInfos,  keyColIds,  currencyId);
            logger.info("自动执行期末成本计算结束...");

        } catch (Exception ex) {
            logger.error("自动执行期末成本计算出现错误："
                    + wrapExceptionErrorInfo(ex));
        }
    }
    /**
     * Joins the request's trace id, the exception message and the full stack trace into one log
     * string, using localized labels.
     */
    private String wrapExceptionErrorInfo(Throwable ex) {
        StringBuilder oSB = new StringBuilder();
        oSB.append(String.format(ResManager.loadKDString("程序异常%s", "CostUpdateWipCalServiceHelper_6", "macc-cad-algox", new Object[0]), ", s"));
        //异常信息增加traceId
        oSB.append("TraceId：").append(RequestContext.get().getTraceId()).append(", ");

        oSB.append(ResManager.loadKDString("异常消息：", "CostUpdateWipCalServiceHelper_4", "macc-cad-algox", new Object[0]))
                .append(ex.getMessage()).append("\r\n");

        String stacktrace = ExceptionUtils.getStackTrace(ex);
        oSB.append(ResManager.loadKDString("调用堆栈：", "CostUpdateWipCalServiceHelper_5", "macc-cad-algox", new Object[0])).append("\r\n");
        oSB.append(stacktrace).append("\r\n");
        return oSB.toString();
    }

    /**
     * 核算组织+成本账簿+核算期间逐条处理
     * @param sysCtrlInfos
     * @param keyColIds
     * @param currencyId
     */
    private void dealDynamicObjectCollection(DynamicObjectCollection sysCtrlInfos, Set<Long> keyColIds, Long currencyId) {

        // getOrgCostAccPerid returns null when no initialized org/book pair exists, so both null
        // and empty input end here with nothing cached.
        if(sysCtrlInfos == null || sysCtrlInfos.isEmpty()){
            return;
        }

        logger.info("核算组织+成本账簿+核算期间的集合数据：" + sysCtrlInfos.size());
        // One distributed cache handle is shared by all rows and passed down to every status
        // write.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // 逐条处理
        for (DynamicObject sysCtrlInfo : sysCtrlInfos) {
            // Each row has its own try, so a failure in one org/book/period records its message
            // and the loop goes on with the next row.
            try {
                dealDynamicObject(sysCtrlInfo, keyColIds, currencyId, cache);
            } catch (Exception ex) {
                // Rebuilds the same key dealDynamicObject uses, e.g. org 10, book 20, period 30
                // gives "10&20&30", so the error is stored beside that row's status.
                String joinStrKey = String.join("&", String.valueOf(sysCtrlInfo.getLong("orgid")),
                        String.valueOf(sysCtrlInfo.getLong("costaccountid")), String.valueOf(sysCtrlInfo.getLong("currentperiod")));
                dealCache(cache, joinStrKey, joinStrKey + "_calOpErrMsg", ex.getMessage());
                logger.error("自动执行期末成本计算出现错误：" + wrapExceptionErrorInfo(ex));
            }
        }
    }

    /**
     * Writes message under cachePueKey, then deletes joinStrKey. Callers swap the keys: on failure
     * the error goes under "..._calOpErrMsg" and the plain key is cleared, and on success the
     * result id goes under the plain key and the error key is cleared.
     */
    private void dealCache(DistributeSessionlessCache cache, String joinStrKey, String cachePueKey, String message) {
        cache.put(cachePueKey, message);
        cache.remove(joinStrKey);
    }

    /**
     * 正式核算组织+正式账簿+正式期间
     * @param sysCtrlInfo
     * @param keyColIds
     * @param currencyId
     * @param cache
     */
    private void dealDynamicObject(DynamicObject sysCtrlInfo, Set<Long> keyColIds, Long currencyId, DistributeSessionlessCache cache) {
        //正式核算组织
        long orgId =sysCtrlInfo.getLong("orgid");
        //成本账簿id
        long costAccountId = sysCtrlInfo.getLong("costaccountid");

        // When the bill names an effective period and the org/book pair updates by period, the
        // calculation runs only if that period is the book's current period; otherwise the row is
        // skipped with a log line and no cache entry.
        DynamicObject effectPeriod = updateBill.getDynamicObject("period");
        if (effectPeriod != null && Boolean.TRUE.equals(CostUpdateHelper.isUpdateByPeriod(orgId, costAccountId))) {
            //当前账簿期间
            DynamicObject currPeriodId = PeriodHelper.getCurrentPeriod(costAccountId);
            if (!currPeriodId.getPkValue().equals(effectPeriod.getPkValue())) {
                logger.info(String.format("按期更新下，核算组织%s 成本账簿%s 生效期间%s 成本账簿当前期间%s，不调用计算",
                        orgId, costAccountId, effectPeriod.getPkValue(), currPeriodId.getPkValue()));
                return;
            }
        }
        //正式核算期间
        long periodId = sysCtrlInfo.getLong("currentperiod");
        //核算组织&成本账簿&核算期间拼接的joinStrKey
        String joinStrKey = String.join("&", String.valueOf(orgId), String.valueOf(costAccountId), String.valueOf(periodId));
        logger.info("核算组织&成本账簿&核算期间拼接的joinStrKey: " + joinStrKey);

        if (Boolean.TRUE.equals(isFirst)) {
            List<QFilter> filters = new ArrayList<>(4);
            //核算组织的过滤条件
            filters.add(new QFilter("org", "=", orgId));
            //通过使用的核算关键字的信息获取成本对象的id集合
            List<Long> costObjectIds = getCostObjectIds(orgId, keyColIds);
            // The id filter is added only when both the key column set and the matched ids are
            // non-empty; otherwise the query returns every cost object of the org.
            if (!CadEmptyUtils.isEmpty(keyColIds) && !CadEmptyUtils.isEmpty(costObjectIds)) {
                //成本对象id的过滤条件
                filters.add(new QFilter("id", "in", costObjectIds));
            }
            //查询参与成本核算的成本对象
            DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "id,manuorg,costcenter", filters.toArray(new QFilter[0]));
            // With no cost objects, "000000" is written under the key and no calculation is
            // called.
            if (costObjects.isEmpty()) {
                cache.put(joinStrKey, "000000");
                return;
            }
            doPeriodEndCalc(sysCtrlInfo, costObjects, currencyId, cache, joinStrKey);
        } else {
            // Keeps only the bill's entries for this exact org, book and period, then collects
            // their distinct cost object ids.
            List<DynamicObject> productEntrys = productEntry.stream()
                    .filter(p -> p.getLong("org.id") == orgId)
                    .filter(p -> p.getLong("costaccountbook.id") == costAccountId)
                    .filter(p -> p.getLong("period.id") == periodId)
                    .collect(Collectors.toList());
            Set<Long> ids = new HashSet<>(productEntrys.size());
            productEntrys.forEach(p -> ids.add(p.getLong("costobject.id")));
            // Empty ids end the row with a log line only; unlike the empty-query case below,
            // nothing is written to the cache.
            if (ids.isEmpty()) {
                logger.info(String.format("核算组织%s 成本账簿%s 期间%s下无成本核算对象", orgId, costAccountId, periodId));
                return;
            }
            //查询成本账簿下的成本对象
            QFilter[] filters = new QFilter[]{new QFilter("costaccount", "=", costAccountId),
                    new QFilter("costobject", "in", ids)};
            // Reads each cost object's per-book record and aliases the fields to id, manuorg and
            // costcenter, the same names the isFirst branch gets from cad_costobject and that
            // doPeriodEndCalc reads.
            DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobjectaccount",
                    "costobject.id AS id,bizstatus,costobject.manuorg.id AS manuorg,costobject.costcenter.id AS costcenter", filters);
            if (costObjects.isEmpty()) {
                cache.put(joinStrKey, "000000");
                return;
            }
            // 过滤出A状态的成本对象
            List<DynamicObject> aCostObjects = new ArrayList<>(16);
            // Only rows whose bizstatus is exactly "A" are passed on; if none qualify, no
            // calculation runs and the cache is left untouched.
            for (DynamicObject costObject : costObjects) {
                // 判断成本对象是否A状态
                if ("A".equals(costObject.getString("bizstatus"))) {
                    aCostObjects.add(costObject);
                }
            }
            logger.info(String.format("aCostObjects = %s", aCostObjects.size()));
            // 若有A状态成本对象，调用计算
            if (!CadEmptyUtils.isEmpty(aCostObjects)) {
                doPeriodEndCalc(sysCtrlInfo, aCostObjects, currencyId, cache, joinStrKey);
            }
        }
    }

    /**
     * Loads the two sca_calcreport records whose ids come from the service reply (checkResultId
     * and calcReportId) and saves the given reporttype on each.
     */
    private void updateCalcReportType(JSONObject jsonObj, String reportType) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", new Long[]{jsonObj.getLong("checkResultId"), jsonObj.getLong("calcReportId")})};
        DynamicObject[] calcReports = BusinessDataServiceHelper.load("sca_calcreport", "reporttype", filters);

        for (DynamicObject calcReport : calcReports) {
            calcReport.set("reporttype", reportType);
        }
        SaveServiceHelper.update(calcReports);
    }

    /**
     * Builds the calculation request from the row and its cost objects, calls the remote
     * period-end calculation, then records the outcome in the cache and on the calc reports.
     */
    private void doPeriodEndCalc(DynamicObject sysCtrlInfo, List<DynamicObject> costObjects, Long currencyId, DistributeSessionlessCache cache, String joinStrKey) {
        //核算组织
        long orgId =sysCtrlInfo.getLong("orgid");
        //成本账簿
        long costAccountId = sysCtrlInfo.getLong("costaccountid");
        //核算期间
        long periodId = sysCtrlInfo.getLong("currentperiod");
        Set<Long> costObjSet = new HashSet<>(costObjects.size());
        Set<Long> costCenterSet = new HashSet<>(costObjects.size());
        Set<Long> manuOrgIds = new HashSet<>(16);
        //按成本中心分组的成本对象
        Map<Long, Set<Long>> costCenterGroup = new HashMap<>(8);
        //收集成本对象ID、成本中心及相同成本中心下的成本对象
        costObjects.forEach(p -> {
            costObjSet.add(p.getLong("id"));
            //收集成本中心
            costCenterSet.add(p.getLong("costcenter"));
            //取成本中心下的成本对象集合
            Set<Long> longSet = costCenterGroup.computeIfAbsent(p.getLong("costcenter"), r -> new HashSet<>());
            //放入相同成本中心下的所有成本对象的集合数据
            longSet.add(p.getLong("id"));
            // 成本对象的制造工厂
            Long manuOrgId = p.getLong("manuorg");
            // Only positive manufacturing org ids are collected, so an object whose manuorg is 0
            // adds nothing.
            if(manuOrgId > 0){
                manuOrgIds.add(manuOrgId);
            }
        });

        //拼接核算的参数
        JSONObject json = new JSONObject();
        //组织id
        json.accumulate("orgId", orgId);
        //组织启用多工厂时传入制造工厂集合
        if(OrgHelper.isOrgEnableMultiFactory(orgId)) {
            json.accumulate("manuOrgIds", manuOrgIds);
            json.accumulate("manuOrgId", 0L);
        }else{
            // For an org without multi-factory, manuOrgIds is sent as null; both paths send
            // manuOrgId 0.
            json.accumulate("manuOrgIds", null);
            json.accumulate("manuOrgId", 0L);
        }
        //成本账簿
        json.accumulate("costAccountId", costAccountId);
        //核算期间
        json.accumulate("periodId", periodId);
        //核算期间的开始时间
        json.accumulate("startDate", sysCtrlInfo.getString("begindate"));
        //核算期间的结束时间
        json.accumulate("endDate", sysCtrlInfo.getString("enddate"));
        //币别，投入成本类型的币别
        json.accumulate("currencyId", currencyId);
        // 成本中心集合
        json.accumulate("costCenterIds", Lists.newArrayList(costCenterSet));
        // 成本中心及其下的成本对象数量
        Map<String, Integer> ccAndCoInfos = new HashMap<>(costCenterGroup.size());
        // Sends each cost center's object count keyed by the center id as text, e.g. center 1001
        // holding objects 1, 2 and 3 gives "1001" -> 3.
        for(Map.Entry<Long, Set<Long>> entry : costCenterGroup.entrySet()){
            ccAndCoInfos.put(String.valueOf(entry.getKey()), entry.getValue().size());
        }
        json.accumulate("ccAndCoInfos", ccAndCoInfos);
        // 成本对象集合
        json.accumulate("costObjectIds", costObjSet);
        // Fixed options sent unchanged in every request from this helper.
        json.accumulate("checkWay", 1);
        json.accumulate("matCalType", "1");
        json.accumulate("mfgCalType", "2");
        json.accumulate("appNum", "sca");
        //标记由成本更新发起
        json.accumulate("isSourceUpdate", Boolean.TRUE);
        Object result = null;
        // The mutex is keyed by "pdend" and the one cost account book of this row.
        Set<Long> costAcctSet = new HashSet<>(1);
        costAcctSet.add(costAccountId);
        try{
            //获取当前账簿期末成本计算的互斥锁
            String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("pdend", costAcctSet);
            // A non-empty message means the book's lock could not be taken; the row is then
            // skipped with a log line and no cache write.
            if (StringUtils.isNotEmpty(lockErr)) {
                logger.info("期末成本计算(costAccountId=" + costAccountId + ")仍然在锁状态中，请继续等待....");
                return;
            }
            // Calls CostCalcService.periodEndCalc in the sca app with the JSON text; the returned
            // value is parsed below.
            result = DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService", "periodEndCalc", new Object[]{json.toString()});
        }catch(Exception e){
            // On failure result stays null, so after the error is cached the method returns at the
            // null check below.
            dealCache(cache, joinStrKey, joinStrKey + "_calOpErrMsg", e.getMessage());
            logger.error("自动执行期末成本计算异常: " + e.getMessage());
        }finally{
            //释放当前账簿期末成本计算的互斥锁
            CalcMutexHelper.releaseXMutex("pdend", costAcctSet);
        }

        if(result == null){
            return ;
        }

        logger.info("调用期末成本计算微服务返回结果result=" + result);
        // The reply is read as JSON holding checkResultId and calcReportId; checkResultId becomes
        // the success value under the plain key, and the error key is cleared.
        JSONObject jsonObj = SerializationUtils.fromJsonString(String.valueOf(result), JSONObject.class);
        dealCache(cache, joinStrKey + "_calOpErrMsg", joinStrKey, jsonObj.getString("checkResultId"));
        // Both report records named in the reply get reporttype "4".
        updateCalcReportType(jsonObj, "4");
    }

    /**
     * 获取核算组织下+启用的成本账簿+存在核算期间的数据
     *
     * @param updateBill
     * @return
     */
    private DynamicObjectCollection getOrgCostAccPerid(DynamicObject updateBill) {

        DynamicObject targetDyn = updateBill.getDynamicObject("targetcosttype");
        List<Long> costAccPkIdList = new ArrayList<>(16);
        // A book mapped to the target cost type counts only when its bizstatus is "1" and the
        // current server time lies between its effectdate and invaliddate.
        Date date = TimeServiceHelper.now();
        //目标成本类型下生效的成本账簿的条件
        QFilter[] filters = new QFilter[]{new QFilter("costtype", "=", targetDyn.getPkValue()), new QFilter("bizstatus", "=",
                "1"), new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">=", date)};
        //查询成本账簿
        DynamicObjectCollection costAccount = QueryServiceHelper.query("cal_bd_costtypeorg", "costaccount.id costaccount", filters);
        //添加入成本账簿id的集合
        costAccount.forEach(p -> costAccPkIdList.add(p.getLong("costaccount")));
        // 找到已初始化的核算组织+成本账簿
        QFilter costaccountFilter = new QFilter("entryentity.costaccount", "in", costAccPkIdList);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", "1");

        // Keeps only org/book pairs whose sca_startstdcost entry has isinit "1"; the org is read
        // as its masterid.
        DynamicObjectCollection startstdcosts = QueryServiceHelper.query("sca_startstdcost", "org.masterid orgid,entryentity.costaccount.id costaccountid", new QFilter[]{costaccountFilter, isInitFilter});

        // 按核算组织+成本账簿拼接过滤条件
        QFilter filter = null;
        // Builds one OR of (org AND book) pairs, e.g. pairs (10,20) and (11,21) give org=10 and
        // book=20, or org=11 and book=21.
        for (DynamicObject startstdcost : startstdcosts) {
            QFilter itemFilter = new QFilter("org", "=", startstdcost.get("orgid"));
            itemFilter.and("entry.costaccount", "=", startstdcost.get("costaccountid"));
            if (filter == null) {
                filter = itemFilter;
            } else {
                filter.or(itemFilter);
            }
        }
        // With no initialized pair, filter stays null and null is returned, which
        // dealDynamicObjectCollection treats as nothing to do.
        if (filter == null) {
            return null;
        }
        // Each row holds the org, the book, the book's current period and that period's begin and
        // end dates, which doPeriodEndCalc copies into the request.
        return QueryServiceHelper.query("cal_sysctrlentity", "id,org.id orgid,entry.costaccount.id costaccountid, entry.currentperiod currentperiod,entry.currentperiod.begindate begindate,entry.currentperiod.enddate enddate", new QFilter[]{filter});
    }

    public DynamicObject getUpdateBill() {
        return updateBill;
    }

    public void setUpdateBill(DynamicObject updateBill) {
        this.updateBill = updateBill;
    }

    /**
     * Computes the calc key of each cost object in the org from its material, BOM version,
     * auxiliary property, project, track number, configured code and lot, and keeps the ids whose
     * key id is in keyColIds.
     */
    private List<Long> getCostObjectIds(Long orgId, Set<Long> keyColIds) {
        List<Long> costObjectIds = new ArrayList<>(keyColIds.size());
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId)};
        DataSet costObjects = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "id,material,bomversion,auxpty,configuredcode,tracknumber,projectnumber,lot", filters, null);
        try {
        for (Row costObject : costObjects) {
            // 按成本对象的维度计算核算关键字
            Map<String, Object> values = null;
            values = new HashMap<>(7);
            //料品ID
            values.put("material", costObject.getLong("material"));
            //BOM版本
            values.put("matvers", costObject.getLong("bomversion"));
            //辅助属性
            values.put("auxproperty", costObject.getLong("auxpty"));
            //项目
            values.put("project", costObject.getLong("projectnumber"));
            //跟踪号
            values.put("tracknumber", costObject.getLong("tracknumber"));
            //配置码
            values.put("configuredcode", costObject.getLong("configuredcode"));
            values.put("lot", costObject.getString("lot"));
            // getCalcKey gets a fresh empty list and false; only the id of the returned key is
            // compared.
            Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList(1), false).getId();
            if (keyColIds.contains(keyColId)) {
                costObjectIds.add(costObject.getLong("id"));
            }
        }
        } finally {
            // The DataSet is closed in finally, so it is released even when a key calculation
            // throws.
            costObjects.close();
        }
        return costObjectIds;
    }
}
