/*
 * Runs the clean-up and follow-up work around a standard-cost roll-up. Before a run,
 * clearCalcResult and clearCalcResultForStruct delete earlier simulation results, save records and
 * material cost info. After a run, afterCalc picks updateMatCostInfoByCalcRs or
 * updateMatCostInfoByTrackNumCalcRs, and both end in saveMatCostInfo, which merges consecutive
 * rows sharing a keycol into one cad_matcostinfo record. Other public methods mark main data,
 * build or deduct co/by-product results, write check results and task records, and query latest
 * effective or expiry dates. Several steps act only when the parameter reports the last batch, and
 * the methods share state only through the parameter objects and the database.
 */
package kd.macc.cad.algox.calc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.calc.pojo.CoByMatInfoClassification;
import kd.macc.cad.algox.calc.pojo.CoByMaterialInfo;
import kd.macc.cad.algox.constants.MatCostInfoDataSourceEnum;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DataSetUtils;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class NewStdCalculateHelper {

    private static final Log logger = LogFactory.getLog(NewStdCalculateHelper.class);


    //算法标识
    private static String ALGOKEY = "kd.macc.cad.algox.calc.helper.StdCalculateHelper";

    //物料保存实体
    private static final String ENTITY_BD_MATCOSTINFO = "cad_matcostinfo";
    /**
     * Deletes earlier results of the cost type before a roll-up. The record filter matches either
     * rows linked to the named save record or, in overwrite mode, rows whose calcrecord is null or
     * <= 0. Scope type 0 removes every matching result. Other scopes narrow the delete to the
     * chosen keycols and, unless only the current level is rolled or a record is saved, delete
     * whole result trees through deleteTreeEntry. The save record or the material cost info
     * written by this roll-up goes last.
     */
    public static void clearCalcResult(StandCostCalcParam standCostCalcParam) {
        QFilter costtypeFilter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        QFilter srcFilter = new QFilter("datasource", "=", "stdcostcalculate");//只清理标准成本卷算的成本信息
        // First filters cad_calcsimulationresult by its calcrecord link. Later it is overwritten
        // with a name filter for cad_stdcalcrecord, so each use depends on which assignment came
        // before it.
        QFilter recordFilter = null;
        if (standCostCalcParam.isSaveRecord()) {//刷新保存名
            recordFilter = new QFilter("calcrecord.name", "=", standCostCalcParam.getRecordName());
        } else {//覆盖
            recordFilter = new QFilter("calcrecord", QCP.is_null, null);
            // Overwrite mode treats a null link and any link id of zero or below as having no
            // saved record.
            recordFilter.or(new QFilter("calcrecord", "<=", 0L));
        }

        if (standCostCalcParam.getScopetype() == 0) {//全部物料
            // Scope type 0 deletes every result of the cost type that passes the record filter,
            // whatever its material.
            DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[]{costtypeFilter, recordFilter});
            if (standCostCalcParam.isSaveRecord()) {
                recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[]{costtypeFilter, recordFilter});
            } else {
                // Without a save record, only material cost info whose datasource is
                // stdcostcalculate is deleted. Info from other sources, such as cost updates or
                // manual outsourcing, is kept.
                DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{costtypeFilter, srcFilter});
            }
        } else {//指定物料
            QFilter matFilter = new QFilter("keycol", "in", standCostCalcParam.getKeycols());
            // Default-configuration roll-ups replace the keycol list with the
            // default-configuration keycols, so getKeycols has no effect in that case.
            if(standCostCalcParam.isDefaultConfigCalc()){
                matFilter = new QFilter("keycol", "in", standCostCalcParam.getDefaultConfigKeycols());
            }
            // In these two cases only the result rows of the chosen keycols are deleted, and the
            // trees they belong to are not walked.
            if (standCostCalcParam.isCalcCurLevel() || standCostCalcParam.isSaveRecord()) {//只卷算当前物料或刷新保存名：计算结果只删这些物料的
                DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[]{costtypeFilter, recordFilter, matFilter});
            } else {//需要下钻卷算：该物料所在树的成本记录都删
                //加载卷算物料是否允许下钻
                Set<String> isNotDownCalcMatIds = DownCalculateHelper.getIsNotDownCalcMatKeycols(standCostCalcParam.getCostTypeId(), standCostCalcParam.getBizLogger());
                //取卷算结果中的根节点进行删除
                Set<String> rootNodes = new HashSet<>(10);
                // Collects the distinct subroot of every tree entry on results for the chosen
                // keycols. Empty subroots are skipped. When none is found, the method returns at
                // once, which also skips the save record or material cost info delete at its end.
                DataSet resultColl = QueryServiceHelper.queryDataSet("clearCalcResult#1",
                        "cad_calcsimulationresult", "treeentry.subroot subroot", new QFilter[]{matFilter}, null);
                resultColl = resultColl.distinct();
                while (resultColl.hasNext()){
                    Row row = resultColl.next();
                    String subroot = row.getString("subroot");
                    if (CadEmptyUtils.isEmpty(subroot)) {
                        continue;
                    }
                    rootNodes.add(subroot);
                }
                if (CadEmptyUtils.isEmpty(rootNodes)) {
                    return;
                }
                QFilter rootFilter = new QFilter("treeentry.subroot", "in", rootNodes);
                // Loads every tree entry of the cost type under those roots, with its keycol and
                // path, to decide how far down each tree the delete goes.
                DataSet calResults = QueryServiceHelper.queryDataSet("clearCalcResult#2", "cad_calcsimulationresult",
                        "keycol,treeentry.subroot subroot,treeentry.subtreepath subtreepath", new QFilter[]{rootFilter, costtypeFilter}, null);
                calResults = calResults.distinct();
                if (calResults.isEmpty()) {
                    return;
                }
                Set<String> isNotDownCalcMatRoots = Sets.newHashSetWithExpectedSize(16);
                // The rows are needed twice, so a copy is read first to find stop nodes and the
                // original is iterated afterwards.
                DataSet copyCalResults = calResults.copy();
                while (copyCalResults.hasNext()) {
                    Row row = copyCalResults.next();
                    String keycol = row.getString("keycol");
                    String subroot = row.getString("subroot");
                    String subtreepath = row.getString("subtreepath");
                    // A subroot becomes a stop node when the row's keycol is flagged as not
                    // drilled down and the row is the tree root itself, that is, subroot equals
                    // subtreepath. Example: flagged keycol K with subroot "K" and subtreepath "K"
                    // adds "K".
                    if (isNotDownCalcMatIds.contains(keycol) && subroot != null && subroot.equals(subtreepath)) {
                        isNotDownCalcMatRoots.add(subroot);
                    }
                }

                Set<String> root = new HashSet<>(10);
                while (calResults.hasNext()) {
                    Row row = calResults.next();
                    String treepath = row.getString("subtreepath");
                    // Paths are "@"-joined node keys starting at the root, such as "A@B@C". Each
                    // node is collected for deletion, and the walk stops right after the first
                    // stop node. With B as a stop node, A and B are collected and C is kept.
                    String[] strs = treepath.split("@");
                    //如果树路径经过标识为不允许下钻计算的物料，删除到该物料为止
                    for (int i = 0; i < strs.length; i++) {
                        if (isNotDownCalcMatRoots.contains(strs[i])) {
                            root.add(strs[i]);
                            break;
                        }
                        root.add(strs[i]);
                        // Once the set holds more than 5000 keys, it is flushed to deleteTreeEntry
                        // and cleared, which keeps the literal IN list of the generated statement
                        // bounded.
                        if (root.size() > 5000) {
                            deleteTreeEntry(root, standCostCalcParam.getCostTypeId());
                            root.clear();
                        }
                    }
                }

                // Flushes the last partial batch of keys.
                if (!CadEmptyUtils.isEmpty(root)) {
                    deleteTreeEntry(root, standCostCalcParam.getCostTypeId());
                }

            }
            // Runs after the tree clean-up as well. The save record table is filtered by name and
            // by the chosen keycols.
            if (standCostCalcParam.isSaveRecord()) {//刷新保存名
                recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[]{costtypeFilter, recordFilter, matFilter});
            } else {//物料成本只删除选中的
                DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{costtypeFilter, matFilter, srcFilter});
            }
        }
    }

    /**
     * Deletes tree entry rows whose subroot is in the set for one cost type. It then deletes
     * simulation results of that cost type that have no tree entry left and no save record
     * (fcalcrecordid <= 0). The delete runs in a transaction of its own, and the whole method runs
     * under a sharding hint; each is closed in a finally block that attaches any close error to
     * the first failure as suppressed.
     */
    private static void deleteTreeEntry(Set<String> roots, Long costType) {
        DBRoute dbRoute = new DBRoute("cal");
        // Builds a quoted, comma-separated literal list. Example: keys a and b'c give 'a','b''c'.
        // Empty keys are skipped, and the order follows the set's iteration order.
        String str = "";
        for (String root : roots) {
            if (CadEmptyUtils.isEmpty(root)) {
                continue;
            }
            //转义单引号，防止拼接语句被注入
            String escapedRoot = root.replace("'", "''");
            if (CadEmptyUtils.isEmpty(str)) {
                str = "'" + escapedRoot + "'";
                continue;
            }
            str = str + "," + "'" + escapedRoot + "'";
        }
        // The hint routes sharded access to t_cad_calcsimulars by fcosttypeid, the same cost type
        // used in both statements below.
        ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_calcsimulars",
                new HintCondition[]{new HintCondition("fcosttypeid", "=", costType)});
        Throwable ctxError = null;

        try {
            String deleteSql = "delete from t_cad_calcsimtreeentry where fsubroot in (" + str + ") and fsubcosttypeid=" + costType;
            // requiresNew runs the tree delete in a separate transaction, which is closed before
            // the orphan query below runs.
            TXHandle tx = TX.requiresNew();
            Throwable txError = null;

            try {
                DB.execute(dbRoute, deleteSql);
            } catch (Throwable e) {
                // The failure is kept so that a failing close in finally is attached to it as
                // suppressed rather than hiding it.
                txError = e;
                throw e;
            } finally {
                if (tx != null) {
                    if (txError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeError) {
                            txError.addSuppressed(closeError);
                        }
                    } else {
                        tx.close();
                    }
                }
            }

            // Finds results of this cost type with no tree entry left and no save record link.
            // They are then deleted by id through the entity delete service rather than by raw
            // SQL.
            DataSet effectDs = DB.queryDataSet(ALGOKEY + ".getEffectIds", dbRoute,
                    "select fid from t_cad_calcsimulars t1 where not exists (select 1 from t_cad_calcsimtreeentry t2 where t1.fid=t2.fid) and fcalcrecordid <= 0 and fcosttypeid=" + costType);
            Set<Long> effIdSet = Sets.newHashSetWithExpectedSize(16);
            Iterator<Row> it = effectDs.iterator();

            while (it.hasNext()) {
                Row row = it.next();
                effIdSet.add(row.getLong("fid"));
            }

            // The entity delete runs only when at least one orphan result was found.
            if (effIdSet.size() > 0) {
                DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[]{new QFilter("id", "in", effIdSet)});
            }
        } catch (Throwable e) {
            ctxError = e;
            throw e;
        } finally {
            if (ctx != null) {
                if (ctxError != null) {
                    try {
                        ctx.close();
                    } catch (Throwable closeError) {
                        ctxError.addSuppressed(closeError);
                    }
                } else {
                    ctx.close();
                }
            }

        }

    }

    /**
     * Clears tracking-number results before a structure roll-up. Only keycols whose
     * tracking-number set is non-empty count. Their dimensions are loaded, and a new keycol is
     * built for every pairing of a collected tracking number with each loaded keycol, so N
     * tracking numbers and M keycols give up to N×M keycols. Tracking results with empty effective
     * and expiry dates, and material cost info, are then deleted for those keycols and tracking
     * numbers.
     */
    public static void clearCalcResultForStruct(StandCostCalcParam standCostCalcParam) {
        //将要删除的物料keycol和跟踪号id取出来
        Map<String, Set<Long>> matConfigCodeTrackNumMap = standCostCalcParam.getMatConfigCodeTrackNumMap();
        if (CadEmptyUtils.isEmpty(matConfigCodeTrackNumMap)) {//没有数据，直接返回
            return;
        }
        Set<Long> trackNumIds = new HashSet<>(200);
        Set<String> keycols = new HashSet<>(200);
        for (Map.Entry<String, Set<Long>> entry : matConfigCodeTrackNumMap.entrySet()) {
            Set<Long> trackNums = entry.getValue();
            if (!CadEmptyUtils.isEmpty(trackNums)) {
                trackNumIds.addAll(trackNums);//所有的跟踪号id
                keycols.add(entry.getKey());//所有要删除的物料keycol
            }
        }
        //没有跟踪号的物料，直接返回
        if (CadEmptyUtils.isEmpty(trackNumIds)) {
            return;
        }

        //按物料keycol查询成本对象，再结合跟踪号重新计算keycol
        QFilter kcFilter = new QFilter("keycol", QCP.in, keycols);
        DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol",
                "material,matvers mversion,auxproperty assist,project,tracknumber,configuredcode,lot",
                new QFilter[]{kcFilter});
        // From here on the set holds the rebuilt keycols, not the input ones, and the delete
        // filters below use only the rebuilt values.
        keycols.clear();//重复使用
        Map<String, Object> values = new HashMap<>(7);
        // Every tracking number is paired with every loaded keycol, not only the keycol it was
        // listed under. The values map is cleared and refilled on each pass.
        for (Long trackNumId : trackNumIds) {
            for (DynamicObject entry : dyKeyCols) {
                values.clear();
                values.put("material", entry.getLong("material"));
                values.put("auxproperty", entry.getLong("assist"));
                values.put("project", entry.getLong("project"));
                values.put("tracknumber", trackNumId);
                values.put("configuredcode", entry.getLong("configuredcode"));
                values.put("lot", entry.getString("lot"));
                // Rebuilds the keycol with the tracking number swapped in. Pairs that produce the
                // same keycol collapse into one set entry.
                String keycol = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), Boolean.FALSE).getKeycol();
                keycols.add(keycol);
            }
        }

        QFilter filter = new QFilter("costtype", QCP.equals, standCostCalcParam.getCostTypeId());
        filter.and(new QFilter("tracknumber", QCP.in, trackNumIds));
        filter.and(new QFilter("keycol", QCP.in, keycols));
        //跟踪号物料的生效时间、失效时间都为空
        QFilter dateFilter = new QFilter("effectdate", QCP.is_null, null);
        dateFilter.and(new QFilter("expdate", QCP.is_null, null));
        //跟踪号计算结果
        DeleteServiceHelper.delete("cad_trackstdcalcresult", new QFilter[]{filter, dateFilter});
        //物料成本信息
        QFilter deleteFilter = new QFilter("keycol", QCP.in, keycols);
        // Unlike the tracking-result delete, this one has no date condition, so material cost info
        // for these keycols and tracking numbers is deleted whatever its effective and expiry
        // dates.
        DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter, deleteFilter});
    }

    /**
     * Entry point after a roll-up, and null input is ignored. Tracking-number roll-ups rebuild
     * material cost info from cad_trackstdcalcresult, and all others rebuild it from
     * cad_calcsimulationresult. The success message is written whenever a logger is present, even
     * when the chosen update returned early without saving anything.
     */
    public static void afterCalc(CalcStandCostCalcParam standCostCalcParam) {
        if (standCostCalcParam == null) {
            return;
        }
        BizLogger bizLogger = standCostCalcParam.getBizLogger();
        // 跟踪号卷算
        if (standCostCalcParam.isTrackCalc()) {
            updateMatCostInfoByTrackNumCalcRs(standCostCalcParam);
        } else {
            // 更新物料成本表
            updateMatCostInfoByCalcRs(standCostCalcParam);
        }
        if (bizLogger != null) {
            bizLogger.writeInfo(
                    ResManager.loadKDString("卷算后续处理", "NewStdCalculateHelper_0", "macc-cad-algox", new Object[0]),
                    ResManager.loadKDString("更新物料成本信息成功。", "NewStdCalculateHelper_1", "macc-cad-algox",
                            new Object[0]));
        }
    }

    /**
     * 返写卷算结果的主数据标识
     *
     * @param standCostCalcParam
     */
    public static void updateMainData(StandCostCalcParam standCostCalcParam) {
        // Acts only on the last batch with a cost type. This task's results are read newest
        // calcdate first, and for each material master, aux property and version the first id
        // seen, which is the newest, becomes main data. All results of the cost type for the
        // touched materials are set to ismaindata 0 first, and then the chosen ids are set to 1.
        if (!standCostCalcParam.isLastBatchCalculate()) {
            return;
        }
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getCostTypeId())) {
            return;
        }
        //加入成本类型逻辑
        QFilter filter = new QFilter("costtype", QCP.equals, standCostCalcParam.getCostTypeId());
        DataSet calcResultDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.calc.helper.StdCalculateHelper.updateMainData",
                "cad_calcsimulationresult", "id,material.masterid materialid,auxproperty,matvers", new QFilter[]{filter, new QFilter("task", QCP.equals, standCostCalcParam.getTaskId())}, "calcdate desc");
        if (calcResultDataSet == null) {
            return;
        }
        Map<String, Long> matCalcResultIdsMap = new HashMap<>();
        Set<Long> materials = new HashSet<>(10);
        String split = "@";
        for (Row row : calcResultDataSet) {
            // Key example: material 10, aux property 0 and version 5 give "10@0@5". Rows arrive
            // newest first, so a later row with the same key is ignored.
            String key = row.getLong("materialid") + split + row.getLong("auxproperty") + split + row.getLong("matvers");
            //只取最新保留的那条数据
            if (!matCalcResultIdsMap.containsKey(key)) {
                matCalcResultIdsMap.put(key, row.getLong("id"));
            }
            materials.add(row.getLong("materialid"));
        }
        //先把卷算结果所有的返写为0
        List<String> calcResultMats = new ArrayList<>(matCalcResultIdsMap.keySet());
        //分批执行
        Lists.partition(calcResultMats, 10000).forEach(list -> {
            // The reset uses the material set and the cost type filter, without the task filter,
            // so results of earlier tasks for these materials also lose their main-data flag.
            QFilter matFilter = new QFilter("material", QCP.in, materials);
            DynamicObject[] calcResults = BusinessDataServiceHelper.load("cad_calcsimulationresult", "id,ismaindata", new QFilter[]{matFilter, filter});
            for (DynamicObject calcResult : calcResults) {
                calcResult.set("ismaindata", 0);
            }
            SaveServiceHelper.update(calcResults);
        });
        List<Long> calcResultIds = new ArrayList<>(matCalcResultIdsMap.values());
        Lists.partition(calcResultIds, 10000).forEach(list -> {
            //然后把主数据找出来，返写为1
            QFilter idFilter = new QFilter("id", QCP.in, matCalcResultIdsMap.values());
            DynamicObject[] calcResultInfos = BusinessDataServiceHelper.load("cad_calcsimulationresult",
                    "id,ismaindata", new QFilter[]{idFilter});
            for (DynamicObject calcResultInfo : calcResultInfos) {
                calcResultInfo.set("ismaindata", 1);
            }
            SaveServiceHelper.save(calcResultInfos);
        });
    }

    /**
     * 含有联副产品的主产品标准成本小于0，联副产品生成物料成本信息表
     *
     * @param standCostCalcParam
     * @param calMatWithCopProByLessZero
     * @return
     */
    public static Set<String> deductCoByProductCost(CalcStandCostCalcParam standCostCalcParam, Set<String> calMatWithCopProByLessZero) {
        // Acts only on the last batch with a cost type. Main products are the keycols of the three
        // co/by-product maps, and their main-data results of this task are loaded in batches sized
        // by the deductCoByProductCostBatch parameter, default 1000. A main product whose
        // datatype-1 stdprice total is negative is logged and collected. Every main product with
        // co/by-products that have no BOM gets one new result per co/by-product. The collected
        // keycols are added to the input set, which is also the return value.
        if (!standCostCalcParam.isLastBatchCalculate()) {
            return calMatWithCopProByLessZero;
        }
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getCostTypeId())) {
            return calMatWithCopProByLessZero;
        }
        // Keycols from the without-BOM, with-BOM and purchase-price maps are merged, and
        // duplicates collapse.
        Set<String> keycols = new HashSet<>(standCostCalcParam.getMainAndCoByProductWithOutBomMap().keySet());
        keycols.addAll(standCostCalcParam.getMainAndCoByProductWithBomMap().keySet());
        keycols.addAll(standCostCalcParam.getMainAndCoByProductWithPurPriceMap().keySet());
        if (CadEmptyUtils.isEmpty(keycols)) {
            return calMatWithCopProByLessZero;
        }
        QFilter filter = new QFilter("costtype", QCP.equals, standCostCalcParam.getCostTypeId());
        QFilter taskFilter = new QFilter("task", QCP.equals, standCostCalcParam.getTaskId());
        QFilter matFilter = new QFilter("keycol", QCP.in, keycols);
        QFilter ismaindata = new QFilter("ismaindata", QCP.equals, 1);
        DynamicObjectCollection mainMaterialResults = QueryServiceHelper.query("cad_calcsimulationresult",
                "id", new QFilter[]{matFilter, filter, taskFilter, ismaindata});
        List<Long> resulIds = DynamicObjectHelper.getIdList(mainMaterialResults, "id");
        int deductCoByProductCostBatch = CadBgParamUtils.getCadParamForInt("deductCoByProductCostBatch", 1000);
        for (List<Long> ids : Lists.partition(resulIds, deductCoByProductCostBatch)) {
            Set<String> subCalMatWithCopProByLessZero = new HashSet<>(10);
            // Loads the full entry and tree entry fields because createCoByProductCosts copies
            // them into the new results.
            String selectPropertiesForMainMaterial = "id,calcdate,costtype,task,keycol,material.masterid,auxproperty,configuredcode,tracknumber,project,lot,rootnode,treepath,iscalccurlevel,priceplan,entryentity.resource,entryentity.element,"
                    + "entryentity.subelement,entryentity.submaterial,entryentity.submatvers,entryentity.subauxproperty,entryentity.subkeycol,entryentity.subkeycolid,entryentity.qty,entryentity.stdprice,entryentity.price,entryentity.activity,"
                    + "entryentity.datatype,entryentity.calcbasis,calcrecord,entryentity.resourcetype,entryentity.pricerule,entryentity.priceid,entryentity.operation,entryentity.operationdesc,entryentity.workcenter,entryentity.processseq,entryentity.operationno,"
                    + "treeentry.subcosttype,treeentry.subroot,treeentry.subtreepath,treeentry.subcalcdate";
            DynamicObject[] mainMaterialCostInfoList = BusinessDataServiceHelper.load("cad_calcsimulationresult", selectPropertiesForMainMaterial, new QFilter[]{new QFilter("id", QCP.in, ids)});
            if (CadEmptyUtils.isEmpty(mainMaterialCostInfoList)) {
                continue;
            }
            //判断主产品标准成本小于0
            for (DynamicObject mainMaterialCost : mainMaterialCostInfoList) {
                DynamicObjectCollection mainEntrys = mainMaterialCost.getDynamicObjectCollection("entryentity");
                BigDecimal subTotal = BigDecimal.ZERO;
                for (DynamicObject mainEntry : mainEntrys) {
                    // Only datatype "1" rows are summed. Example: rows with 30 and -50 give -20,
                    // which marks the product as failing.
                    if (mainEntry.getString("datatype").equals("1")) {
                        subTotal = subTotal.add(mainEntry.getBigDecimal("stdprice"));
                    }
                }
                if (subTotal.compareTo(BigDecimal.ZERO) < 0) {
                    subCalMatWithCopProByLessZero.add(mainMaterialCost.getString("keycol"));
                    standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("卷算", "NewStdCalculateHelper_2", "macc-cad-algox", new Object[0]),
                            String.format(ResManager.loadKDString("含有联副产品的主产品标准成本小于0，物料%s卷算失败。", "NewStdCalculateHelper_3", "macc-cad-algox", new Object[0]),
                                    mainMaterialCost.getString("material.number")
                            ));
                }
            }
            //组装联副产品物料成本信息
            List<DynamicObject> copMaterialCosts = new ArrayList<>(10);
            for (DynamicObject mainMaterialCost : mainMaterialCostInfoList) {
                //含有无BOM联副产品的主产品
                Map<String, BigDecimal> mainAndCoByProductWithOutBomMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap().get(mainMaterialCost.getString("keycol"));
                if (!CadEmptyUtils.isEmpty(mainAndCoByProductWithOutBomMap)) {
                    // Resolves the material and aux property of each co/by-product keycol in one
                    // query. Keycols not found in cad_keycol are skipped.
                    Map<String, Object[]> keycolMatMap = getKeycolMatMap(mainAndCoByProductWithOutBomMap.keySet());
                    for (Map.Entry<String, BigDecimal> entry : mainAndCoByProductWithOutBomMap.entrySet()) {//建立联副产品物料成本信息
                        String coByProductKeycol = entry.getKey();
                        Object[] coByProductInfo = keycolMatMap.get(coByProductKeycol);
                        if (CadEmptyUtils.isEmpty(coByProductInfo)) {
                            continue;
                        }
                        // The map value is the co/by-product quantity. createCoByProductCosts
                        // divides every main-product entry quantity by it.
                        BigDecimal qty = entry.getValue();
                        DynamicObject coByProductCosts = createCoByProductCosts(coByProductInfo, qty, mainMaterialCost, standCostCalcParam.getPriceprecision());
                        copMaterialCosts.add(coByProductCosts);
                    }
                }
            }
            //保存联副产品成本信息
            if (!CadEmptyUtils.isEmpty(copMaterialCosts)) {
                SaveServiceHelper.save(copMaterialCosts.toArray(new DynamicObject[0]));
            }

            // Reads the check level of the by-product check item, choosing the sca item when the
            // app number is "sca" and the other item otherwise. It is an empty string when no
            // check task configures the item.
            String stdCalcCheckLevel = getStdCalcCheckLevel("sca".equals(standCostCalcParam.getAppNum()) ? CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME : CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME);
            // Failing main products are deleted, with their results for this task and their
            // material cost info, only when the check runs and its level is "2". Otherwise they
            // remain and are only reported through the returned set. Results just saved for their
            // co/by-products are not touched either way.
            if (standCostCalcParam.isExecutByProductsStdCostChecker() && !CadEmptyUtils.isEmpty(subCalMatWithCopProByLessZero) && "2".equals(stdCalcCheckLevel)) {
                //删除这些主产品的计算结果和物料成本
                QFilter copMatfilter = new QFilter("keycol", QCP.in, subCalMatWithCopProByLessZero);
                DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[]{filter, taskFilter, copMatfilter});
                DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter, copMatfilter});
            }
            calMatWithCopProByLessZero.addAll(subCalMatWithCopProByLessZero);
        }
        return calMatWithCopProByLessZero;
    }

    /**
     * 汇总物料，一次性加载物料信息
     *
     * @param keycols
     * @return
     */
    private static Map<String, Object[]> getKeycolMatMap(Set<String> keycols) {
        // Uses one query for all keycols, and each value is {material id, aux property id}. A
        // keycol returned twice keeps its last row.
        QFilter filter = new QFilter("keycol", QCP.in, keycols);
        DynamicObjectCollection dyos = QueryServiceHelper.query("cad_keycol", "id,keycol,material,auxproperty",
                new QFilter[]{filter});
        Map<String, Object[]> keycolMatMap = new HashMap<>(16);
        for (DynamicObject dyo : dyos) {
            Object[] value = new Object[2];
            value[0] = dyo.getLong("material");
            value[1] = dyo.getLong("auxproperty");
            keycolMatMap.put(dyo.getString("keycol"), value);
        }
        return keycolMatMap;
    }


    /**
     * 以联副产品物料为维度，组装物料成本信息数据
     *
     * @param coByProductInfo
     * @param qty
     * @param mainMaterialCost
     * @param priceprecision
     * @return
     */
    private static DynamicObject createCoByProductCosts(Object[] coByProductInfo, BigDecimal qty, DynamicObject mainMaterialCost, int priceprecision) {
        // Builds an unsaved result for one co/by-product from a main-product result. Header fields
        // and tree entries are copied, the material and aux property come from coByProductInfo,
        // and a keycol is derived. Each entry's qty is divided by the co/by-product quantity, and
        // stdPrice becomes qty × price, both rounded half-up at price precision. Any gap between
        // the datatype-4 and datatype-3 stdPrice totals is then moved onto the largest datatype-3
        // row.
        DynamicObject copMaterialCost = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
        copMaterialCost.set("task", mainMaterialCost.getLong("task"));
        copMaterialCost.set("calcdate", mainMaterialCost.getDate("calcdate"));
        copMaterialCost.set("costtype", mainMaterialCost.getLong("costtype.id"));
        copMaterialCost.set("material", coByProductInfo[0]);
        copMaterialCost.set("auxproperty", coByProductInfo[1]);
        copMaterialCost.set("configuredcode", mainMaterialCost.getLong("configuredcode.id"));
        copMaterialCost.set("tracknumber", mainMaterialCost.getLong("tracknumber.id"));
        copMaterialCost.set("lot", mainMaterialCost.getString("lot"));
        copMaterialCost.set("project", mainMaterialCost.getLong("project.id"));
        copMaterialCost.set("rootnode", mainMaterialCost.getString("rootnode"));
        copMaterialCost.set("treepath", mainMaterialCost.getString("treepath"));
        copMaterialCost.set("iscalccurlevel", mainMaterialCost.get("iscalccurlevel"));
        copMaterialCost.set("ismaindata", 1);
        copMaterialCost.set("isleaf", "0");
        copMaterialCost.set("calcrecord", mainMaterialCost.getLong("calcrecord.id"));
        // The keycol is derived from the object as filled so far, so this call comes after the
        // dimension fields are set and before keycol and keycolid are stored.
        Keycol calcKey = CalcKeyHelper.getCalcKey(copMaterialCost, true);
        copMaterialCost.set("keycol", calcKey.getKeycol());
        copMaterialCost.set("keycolid", calcKey.getId());

        copMaterialCost.set("priceplan", mainMaterialCost.getLong("priceplan.id"));

        DynamicObjectCollection mainEntrys = mainMaterialCost.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entrys = copMaterialCost.getDynamicObjectCollection("entryentity");
        BigDecimal subImteTotal = BigDecimal.ZERO;
        BigDecimal subSumTotal = BigDecimal.ZERO;
        int maxIndex = 0;
        BigDecimal maxStdPrice = BigDecimal.ZERO;
        for (DynamicObject mainEntry : mainEntrys) {
            DynamicObject entry = entrys.addNew();
            entry.set("resource", mainEntry.getLong("resource.id"));
            entry.set("element", mainEntry.getLong("element.id"));
            entry.set("subelement", mainEntry.getLong("subelement.id"));
            entry.set("submaterial", mainEntry.getLong("submaterial.id"));
            entry.set("submatvers", mainEntry.getLong("submatvers.id"));
            entry.set("subauxproperty", mainEntry.getLong("subauxproperty.id"));
            entry.set("datatype", mainEntry.getString("datatype"));
            entry.set("activity", mainEntry.getString("activity"));

            entry.set("calcbasis", mainEntry.getString("calcbasis"));
            entry.set("subkeycol", mainEntry.getString("subkeycol"));
            entry.set("subkeycolid", mainEntry.getLong("subkeycolid.id"));
            entry.set("resourcetype", mainEntry.getString("resourcetype"));
            entry.set("pricerule", mainEntry.getLong("pricerule.id"));
            entry.set("priceid", mainEntry.getLong("priceid"));
            entry.set("operation", mainEntry.getLong("operation.id"));
            entry.set("operationdesc", mainEntry.getString("operationdesc"));
            entry.set("workcenter", mainEntry.getLong("workcenter.id"));
            //数量
            BigDecimal newQty = BigDecimal.ZERO;
            // Zero quantities are left unset. The int rounding mode 4 is BigDecimal.ROUND_HALF_UP.
            // Example: qty 6 with co/by-product qty 3 gives 6 × 0.3333333333 = 1.9999999998,
            // stored as 2.00 at precision 2.
            if ((mainEntry.getBigDecimal("qty")).compareTo(BigDecimal.ZERO) < 0 || (mainEntry.getBigDecimal("qty")).compareTo(BigDecimal.ZERO) > 0) {
                newQty = mainEntry.getBigDecimal("qty").multiply(BigDecimal.ONE.divide(qty, 10, 4));
                entry.set("qty", newQty.setScale(priceprecision, 4));
            }
            entry.set("price", mainEntry.getBigDecimal("price"));
            if ((mainEntry.getBigDecimal("stdPrice")).compareTo(BigDecimal.ZERO) < 0 || (mainEntry.getBigDecimal("stdPrice")).compareTo(BigDecimal.ZERO) > 0) {
                // stdPrice is rebuilt as new qty × price at price precision, for example 2.00 ×
                // 5.5 = 11.00. It reads the qty just set on the new entry, so it depends on the
                // step above.
                entry.set("stdPrice", entry.getBigDecimal("qty").multiply(entry.getBigDecimal("price")).setScale(priceprecision, 4));
            }
            if ("4".equals(entry.getString("datatype"))) {//所有阶梯合计
                subSumTotal = subSumTotal.add(entry.getBigDecimal("stdPrice"));
            }
            if ("3".equals(entry.getString("datatype"))) {//一阶材料
                subImteTotal = subImteTotal.add(entry.getBigDecimal("stdPrice"));
            }
            // Tracks the datatype-3 row with the largest stdPrice above zero. If no such row is
            // positive, maxIndex stays 0 and points at the first entry.
            if (maxStdPrice.compareTo(entry.getBigDecimal("stdPrice")) < 0 && "3".equals(entry.getString("datatype"))) {
                maxStdPrice = entry.getBigDecimal("stdPrice");
                maxIndex = entrys.size() - 1;
            }
        }
        //合计差异调整
        if (subImteTotal.compareTo(subSumTotal) != 0) {//有差异，取标准成本最大的那行调整
            // Example: a datatype-4 total of 100.00 against a datatype-3 total of 99.98 adds 0.02
            // to the chosen row. The row changes only when its new stdprice is positive and its
            // qty non-zero, and its price becomes stdprice / qty at price precision.
            DynamicObject needAdjDiff = entrys.get(maxIndex);
            BigDecimal diffAmt = subSumTotal.subtract(subImteTotal);
            BigDecimal entryQty = needAdjDiff.getBigDecimal("qty");
            BigDecimal stdPrice = needAdjDiff.getBigDecimal("stdprice").add(diffAmt);
            if (stdPrice.compareTo(BigDecimal.ZERO) > 0 && entryQty.compareTo(BigDecimal.ZERO) != 0) {
                needAdjDiff.set("stdprice", stdPrice);
                needAdjDiff.set("price", stdPrice.divide(entryQty, priceprecision, 4));
            }
        }
        DynamicObjectCollection mainTreeEntrys = mainMaterialCost.getDynamicObjectCollection("treeentry");
        DynamicObjectCollection treeEntrys = copMaterialCost.getDynamicObjectCollection("treeentry");
        // Tree entries are copied one to one, so the new result belongs to the same roll-up trees
        // as its main product.
        for (DynamicObject mainTreeEntry : mainTreeEntrys) {
            DynamicObject treeEntry = treeEntrys.addNew();
            treeEntry.set("subcosttype", mainTreeEntry.getLong("subcosttype.id"));
            treeEntry.set("subroot", mainTreeEntry.getString("subroot"));
            treeEntry.set("subtreepath", mainTreeEntry.getString("subtreepath"));
            treeEntry.set("subcalcdate", mainTreeEntry.getDate("subcalcdate"));
        }
        return copMaterialCost;
    }

    /**
     * 主产品分摊联副产品采购价格卷算结果
     * @param standCostCalcParam
     */
    public static void dealByProductCost(CalcStandCostCalcParam standCostCalcParam) {
        // Acts only on the last batch. It first maps each by-product keycol to a cad_purprices id
        // among the run's purchase-price ids. Then, for each batch of main keycols, it loads this
        // task's main-data results and the matching purchase-price records. Each purchase-priced
        // by-product gets a result with one qty-1 row per purchase-price element plus a datatype-1
        // total row, reusing the main product's header and tree entries.
        if (!standCostCalcParam.isLastBatchCalculate()) {
            return;
        }
        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap();
        if (CadEmptyUtils.isEmpty(mainAndCoByProductWithPurPriceMap)) {
            return;
        }
        Set<String> byProducts = new HashSet<>(10);
        for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap.entrySet()) {
            Map<String, BigDecimal> value = entry.getValue();
            byProducts.addAll(value.keySet());
        }
        if (CadEmptyUtils.isEmpty(byProducts)) {
            return;
        }
        //获取联副产品keycol对应的采购成本id
        Map<String, Long> keycolPurIdMap = new HashMap<>(16);
        // The batch size comes from the calcPurPriceBatchSize parameter, default 200000. A keycol
        // seen in several purchase-price records keeps the id of the last one read.
        int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
        for (List<Long> pruPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(), calcPurPriceBatchSize)) {
            QFilter idFilter = new QFilter("id", QCP.in, pruPriceObjIds);
            DataSet purprices = QueryServiceHelper.queryDataSet("", "cad_purprices", "id,keycol", new QFilter[]{idFilter}, null);
            while (purprices.hasNext()) {
                Row row = purprices.next();
                String keycol = row.getString("keycol");
                if (CadEmptyUtils.isEmpty(keycol) || !byProducts.contains(keycol)) {
                    continue;
                }
                keycolPurIdMap.put(keycol, row.getLong("id"));
            }
        }
        // The by-product set is not read after the lookup above, and each batch builds its own set
        // below.
        byProducts.clear();

        //主分摊联副产品采购成本信息
        QFilter filter = new QFilter("costtype", QCP.equals, standCostCalcParam.getCostTypeId());
        QFilter taskFilter = new QFilter("task", QCP.equals, standCostCalcParam.getTaskId());
        QFilter ismaindata = new QFilter("ismaindata", QCP.equals, 1);
        // Batch size for main keycols comes from the dealByProductCostBatch parameter, default
        // 1000.
        int dealByProductCostBatch = CadBgParamUtils.getCadParamForInt("dealByProductCostBatch", 1000);
        //分批处理
        for (List<String> mainMatKeycols : Lists.partition(new ArrayList<>(mainAndCoByProductWithPurPriceMap.keySet()), dealByProductCostBatch)) {
            QFilter mainFilter = new QFilter("keycol", QCP.in, mainMatKeycols);
            //查询主产品的成本信息
            String selectPropertiesForMainMaterial = "id,calcdate,costtype,task,keycol,material,auxproperty,configuredcode,tracknumber,project,lot,rootnode,treepath,iscalccurlevel,calcrecord,treeentry.subcosttype,treeentry.subroot,treeentry.subtreepath,treeentry.subcalcdate";
            DynamicObject[] mainMaterialCostInfoList = BusinessDataServiceHelper.load("cad_calcsimulationresult", selectPropertiesForMainMaterial, new QFilter[]{filter, mainFilter, taskFilter, ismaindata});
            Map<String, DynamicObject> mainMatResultInfoMap = new HashMap<>(16);
            // If several main-data results share a keycol, the last one loaded is used.
            for (DynamicObject dynamicObject : mainMaterialCostInfoList) {
                String keycol = dynamicObject.getString("keycol");
                mainMatResultInfoMap.put(keycol, dynamicObject);
            }
            Set<String> byProductSet = new HashSet<>(10);
            for (String mainMatKeycol : mainMatKeycols) {
                Map<String, BigDecimal> byProductMap = mainAndCoByProductWithPurPriceMap.get(mainMatKeycol);
                if (byProductMap == null) {
                    continue;
                }
                byProductSet.addAll(byProductMap.keySet());
            }

            Set<Long> pruPriceObjIds = new HashSet<>(10);
            // Only by-products with a known purchase-price id go into the id filter. If no
            // purchase-price record loads, the whole batch is skipped.
            for (String byProduct : byProductSet) {
                if (!keycolPurIdMap.containsKey(byProduct)) {
                    continue;
                }
                Long purId = keycolPurIdMap.get(byProduct);
                if (CadEmptyUtils.isEmpty(purId)) {
                    continue;
                }
                pruPriceObjIds.add(purId);
            }
            QFilter idFilter = new QFilter("id", QCP.in, pruPriceObjIds);
            DynamicObject[] purprices = BusinessDataServiceHelper.load("cad_purprices", "id,keycol,material,auxpty,matversion,configuredcode,tracknumber,project,lot,entryentity.element,entryentity.subelement,entryentity.price", new QFilter[]{idFilter});
            if (CadEmptyUtils.isEmpty(purprices)) {
                continue;
            }
            Map<String, DynamicObject> purPriceObjMap = new HashMap<>(16);
            for (DynamicObject purPrice : purprices) {
                String keycol = purPrice.getString("keycol");
                purPriceObjMap.put(keycol, purPrice);
            }

            List<DynamicObject> results = new ArrayList<>(10);
            for (String mainMatKeycol : mainMatKeycols) {
                DynamicObject mainMaterialCost = mainMatResultInfoMap.get(mainMatKeycol);
                if (mainMaterialCost == null) {
                    continue;
                }
                // remove takes the entry out of the parameter's map, so each main keycol is
                // handled at most once, and later readers of that map see only keycols not yet
                // handled.
                Map<String, BigDecimal> purPriceObj = mainAndCoByProductWithPurPriceMap.remove(mainMatKeycol);
                if (purPriceObj == null) {
                    continue;
                }
                for (Map.Entry<String, BigDecimal> purpriceInfo : purPriceObj.entrySet()) {
                    String purkey = purpriceInfo.getKey();
                    DynamicObject purprice = purPriceObjMap.get(purkey);
                    if (purprice == null) {
                        continue;
                    }
                    long material = purprice.getLong("material.id");
                    long auxpty = purprice.getLong("auxpty.id");
                    DynamicObject copMaterialCost = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
                    // The task comes from the parameter, while date, cost type, tree, path and
                    // record come from the main result. Configured code, tracking number, lot and
                    // project come from the purchase-price record.
                    copMaterialCost.set("task", standCostCalcParam.getTaskId());
                    copMaterialCost.set("calcdate", mainMaterialCost.getDate("calcdate"));
                    copMaterialCost.set("costtype", mainMaterialCost.getLong("costtype.id"));
                    copMaterialCost.set("material", material);
                    copMaterialCost.set("auxproperty", auxpty);
                    copMaterialCost.set("configuredcode", purprice.getLong("configuredcode.id"));
                    copMaterialCost.set("tracknumber", purprice.getLong("tracknumber.id"));
                    copMaterialCost.set("lot", purprice.getString("lot"));
                    copMaterialCost.set("project", purprice.getLong("project.id"));
                    copMaterialCost.set("rootnode", mainMaterialCost.getString("rootnode"));
                    copMaterialCost.set("treepath", mainMaterialCost.getString("treepath"));
                    copMaterialCost.set("iscalccurlevel", mainMaterialCost.get("iscalccurlevel"));
                    copMaterialCost.set("ismaindata", 1);
                    copMaterialCost.set("isleaf", "0");
                    copMaterialCost.set("calcrecord", mainMaterialCost.getLong("calcrecord.id"));
                    Keycol calcKey = CalcKeyHelper.getCalcKey(copMaterialCost, true);
                    copMaterialCost.set("keycol", calcKey.getKeycol());
                    copMaterialCost.set("keycolid", calcKey.getId());
                    DynamicObjectCollection entryEntitys = purprice.getDynamicObjectCollection("entryentity");
                    DynamicObjectCollection entrys = copMaterialCost.getDynamicObjectCollection("entryentity");
                    BigDecimal sumPrice = BigDecimal.ZERO;
                    for (DynamicObject entryEntity : entryEntitys) {
                        DynamicObject entry = entrys.addNew();
                        entry.set("element", entryEntity.getLong("element.id"));
                        entry.set("subelement", entryEntity.getLong("subelement.id"));
                        entry.set("submaterial", material);
                        entry.set("submatvers", purprice.getLong("matversion.id"));
                        entry.set("subauxproperty", auxpty);
                        // Each purchase-price element becomes a datatype "2" row with qty 1, so
                        // its stdPrice is the price rounded half-up at the cost type's precision,
                        // for example 3.14159 giving 3.14 at precision 2.
                        entry.set("datatype", "2");
                        entry.set("subkeycol", calcKey.getKeycol());
                        entry.set("subkeycolid", calcKey.getId());
                        entry.set("qty", BigDecimal.ONE);
                        entry.set("price", entryEntity.getBigDecimal("price"));
                        BigDecimal stdPrice = entryEntity.getBigDecimal("price").setScale(standCostCalcParam.getPriceprecision(), 4);
                        entry.set("stdPrice", stdPrice);
                        sumPrice = sumPrice.add(entry.getBigDecimal("stdPrice"));
                    }
                    DynamicObject sumentry = entrys.addNew();
                    // The total row is datatype "1" with fixed element and subelement ids and qty
                    // 1, and both its price and stdPrice equal the summed row stdPrices. Example:
                    // rows 3.14 and 2.00 give 5.14.
                    sumentry.set("element", 773126985240072192L);
                    sumentry.set("subelement", 773175233367685120L);
                    sumentry.set("datatype", "1");
                    sumentry.set("qty", 1L);
                    sumentry.set("price", sumPrice);
                    sumentry.set("stdPrice", sumPrice);
                    DynamicObjectCollection mainTreeEntrys = mainMaterialCost.getDynamicObjectCollection("treeentry");
                    DynamicObjectCollection treeEntrys = copMaterialCost.getDynamicObjectCollection("treeentry");
                    for (DynamicObject mainTreeEntry : mainTreeEntrys) {
                        DynamicObject treeEntry = treeEntrys.addNew();
                        treeEntry.set("subcosttype", mainTreeEntry.getLong("subcosttype.id"));
                        treeEntry.set("subroot", mainTreeEntry.getString("subroot"));
                        treeEntry.set("subtreepath", mainTreeEntry.getString("subtreepath"));
                        treeEntry.set("subcalcdate", mainTreeEntry.getDate("subcalcdate"));
                    }
                    results.add(copMaterialCost);
                }
            }
            if (!CadEmptyUtils.isEmpty(results)) {
                SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 更新物料成本表
     *
     * @param standCostCalcParam
     */
    public static void updateMatCostInfoByCalcRs(CalcStandCostCalcParam standCostCalcParam) {

        // Rebuilds cad_matcostinfo from this task's roll-up results. On the last batch,
        // not-drilled materials of a specified-material run first get purchase-price info.
        // Main-data, non-leaf results with datatype 2, 3 or 4 are grouped per keycol and element,
        // old info for those keycols (or all of it for scope 0) is deleted, and new info is saved.
        // On the last batch, scope 1 then removes out-of-range purchased info and purchase-price
        // info is written for purchased materials.
        if (standCostCalcParam == null) {
            return;
        }

        Long costTypeId = standCostCalcParam.getCostTypeId();
        standCostCalcParam.getCalcDate();
        boolean iscalccurlevel = standCostCalcParam.isCalcCurLevel();

        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, null);
        String costtypeAtrr = costType.getString("type");

        // Only cost types whose type attribute is neither "0" nor missing continue; for the others
        // nothing is rebuilt.
        if ("0".equals(costtypeAtrr) || costtypeAtrr == null) {
            return;
        }
        DataSet calcResultDateSet = null;
        GroupbyDataSet groupbyDataSet = null;
        DataSet dealedDateSet = null;
        try {
            // Must run before the results below are saved, because it deletes and rewrites info
            // for not-drilled keycols that this later step may also write.
            if (standCostCalcParam.isLastBatchCalculate()){
                //指定物料卷算时，按外购价格更新不允许下钻物料的成本
                updateCostInfoForSpecificMatCalc(standCostCalcParam, costTypeId, costType);
            }
            //从卷算结果表里取数
            QFilter tarcostTypeFilter = new QFilter("costtype", QCP.equals, costTypeId);
            // Rows of datatype "1", the type dealByProductCost uses for its total row, are
            // excluded. Datatypes 2, 3 and 4 feed the sums below.
            QFilter datatype = new QFilter("entryentity.datatype", QCP.in, new String[]{"2","3","4"});
            //ismaindata为1的才是主数据
            datatype.and(new QFilter("ismaindata", QCP.equals, 1));
            // 只保留父物料时过滤无用子物料数据
            QFilter isLeaf = new QFilter("isleaf", QCP.equals, "0");
            QFilter taskFilter = new QFilter("task", QCP.equals, standCostCalcParam.getTaskId());
            // 只卷算本级时过滤非本级数据
            if (standCostCalcParam.isCalcCurLevel()) {
                taskFilter.and("iscalccurlevel", QCP.equals, 1);
            }
            calcResultDateSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_calcsimulationresult",
                    "calcdate,costtype,costtype.currency,level,keycol,keycolid,ismaindata,material,auxproperty,matvers,project,tracknumber,configuredcode,lot," +
                            "bom,processroute,treepath,isleaf,rootnode,entryentity.calcbasis,entryentity.resource,entryentity.element,entryentity.subelement,entryentity.qty,entryentity.price," +
                            "entryentity.stdprice,entryentity.subkeycol,entryentity.submaterial,entryentity.submatvers,entryentity.subauxproperty,entryentity.subproject,entryentity.subtracknumber," +
                            "entryentity.subconfiguredcode,entryentity.sublot,entryentity.datatype",
                    new QFilter[]{tarcostTypeFilter, taskFilter,datatype,isLeaf}, null);
            if (calcResultDateSet == null || calcResultDateSet.isEmpty()) {
                return;
            }
            //按物料汇总数据
            groupbyDataSet = calcResultDateSet.groupBy(("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber,configuredcode,lot,bom,entryentity.element,entryentity.subelement").split(","));
            if (groupbyDataSet == null){
                return;
            }
            // For each group, stdprice sums the stdprice of datatype 2 and 3 rows, qty sums their
            // quantities, and stepamt sums the stdprice of datatype 2 and 4 rows. Example: rows
            // (2, 10), (3, 5) and (4, 7) give stdprice 15 and stepamt 17.
            groupbyDataSet.sum("case when entryentity.datatype in ('2','3') then entryentity.stdprice else 0 end", "stdprice");
            groupbyDataSet.sum("case when entryentity.datatype in ('2','3') then entryentity.qty else 0 end", "qty");
            groupbyDataSet.sum("case when entryentity.datatype in ('2','4') then entryentity.stdprice else 0 end", "stepamt");
            // saveMatCostInfo starts a new record whenever keycol changes between consecutive
            // rows, so this ordering decides which rows are merged into one record.
            dealedDateSet = groupbyDataSet.finish().select("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber,"
                    + "configuredcode,lot,bom,entryentity.element,entryentity.subelement,stdprice,stepamt").orderBy("material,auxproperty,matvers".split(","));
            // The copy is consumed to collect keycols, which leaves dealedDateSet unread for
            // saveMatCostInfo.
            DataSet cpDateSet = dealedDateSet.copy();
            if (dealedDateSet.isEmpty()) {
                return;
            }
            //清除历史记录
            List<String> keycolForDelete = new ArrayList<>(10);
            while (cpDateSet.hasNext()) {
                Row row = cpDateSet.next();
                //待删除物料keycol
                String keycol = row.getString("keycol");
                if (StringUtils.isNotEmpty(keycol)){
                    keycolForDelete.add(keycol);
                }
            }

            QFilter filter1 = new QFilter("costtype", QCP.equals, costTypeId);
            //按keycol分批删除物料成本信息
            for (List<String> keycols : Lists.partition(keycolForDelete, 10000)) {
                // Deletes existing info for every keycol about to be saved, in batches of 10000,
                // whatever its datasource or dates.
                QFilter deleteFilter = new QFilter("keycol", QCP.in, keycols);
                DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter1, deleteFilter});
            }
            // Scope type 0 then also removes every remaining info of the cost type, including
            // keycols not in this result.
            if(standCostCalcParam.getScopetype() == 0) {
                //全部物料清除历史数据
                DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO, new QFilter[]{filter1});
            }
            //BOM关联参数
            Map<String, String> bomSetRelatParam = getBomSetRelatPara(costTypeId);
            //工艺路线关联参数
            Map<String, String> ruteSetRelatParam = getRuteSetRelatPara(costTypeId);
            //与calcsimulationresult表信息存入物料成本信息表
            saveMatCostInfo(dealedDateSet, bomSetRelatParam, ruteSetRelatParam, costType, false, new Date(),iscalccurlevel, false);
            // Non-last batches stop here, so out-of-range clean-up and purchase-price info are
            // handled once, by the last batch.
            if (!standCostCalcParam.isLastBatchCalculate()) {
                return;
            }
            // Scope type 1 deletes info of purchased materials that the roll-up results do not
            // cover.
            if(standCostCalcParam.getScopetype() == 1) {
                deletePurPriceMatCostInfo(standCostCalcParam, costTypeId, costtypeAtrr, tarcostTypeFilter, filter1);
            }
            //保存外购的物料-更新外购物料信息
            QFilter statusFilter = new QFilter("billstatus", QCP.equals, "C");
            if(standCostCalcParam.isCalcCurLevel()){
                statusFilter.and("keycol", QCP.in, standCostCalcParam.getKeycols());
            }

            DataSet purPriceDataSet = null;
            int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
            for (List<Long> pruPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(), calcPurPriceBatchSize)) {
                QFilter idFilter = new QFilter("id", QCP.in, pruPriceObjIds);
                // The price is selected as both stdprice and stepamt, so an outsourced element's
                // step amount equals its price. updateCostInfoForSpecificMatCalc writes 0 instead.
                DataSet resultDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_purprices",
                        "costtype,costtype.currency,material,keycol,keycolid,matversion matvers,auxpty auxproperty,project,tracknumber,"
                                + "configuredcode,lot,entryentity.element,entryentity.subelement,entryentity.price stdprice,entryentity.price as stepamt",
                        new QFilter[]{idFilter, statusFilter}, "material,auxpty,matversion");
                // Each batch of ids is queried separately and unioned into one dataset. With no
                // ids at all, the dataset stays null and nothing is saved.
                if(purPriceDataSet == null){
                    purPriceDataSet = resultDataSet;
                } else {
                    purPriceDataSet = purPriceDataSet.union(resultDataSet);
                }
            }
            if(purPriceDataSet == null){
                return;
            }
            // Saved as outsourced: for simulated cost types, saveMatCostInfo skips keycols that
            // already exist as parent results, and it leaves BOM and routing fields unset.
            saveMatCostInfo(purPriceDataSet, bomSetRelatParam, ruteSetRelatParam, costType, true, new Date(),iscalccurlevel, false);
        } finally {
            // Runs on every return above as well as when an exception is thrown.
            DataSetUtils.colse(new DataSet[]{dealedDateSet, calcResultDateSet});
        }
    }

    /**
     * 跟踪号卷算-更新物料成本表
     *
     * @param standCostCalcParam
     */
    public static void updateMatCostInfoByTrackNumCalcRs(CalcStandCostCalcParam standCostCalcParam) {

        // Follows the same flow as updateMatCostInfoByCalcRs for tracking-number roll-ups, reading
        // the nested rows of cad_trackstdcalcresult at entry level 0. BOM and routing strings are
        // built from each result row instead of from settings. There are no scope-0,
        // specified-material or purchase-price steps, and the last batch flag is not consulted.
        if (standCostCalcParam == null) {
            return;
        }

        Long costTypeId = standCostCalcParam.getCostTypeId();
        standCostCalcParam.getCalcDate();
        boolean iscalccurlevel = standCostCalcParam.isCalcCurLevel();

        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, null);
        String costtypeAtrr = costType.getString("type");

        if ("0".equals(costtypeAtrr) || costtypeAtrr == null) {
            return;
        }
        DataSet calcResultDateSet = null;
        //跟踪号卷算结果表结构多一层entryentity
        GroupbyDataSet groupbyDataSet = null;
        DataSet dealedDateSet = null;
        try {
            //从跟踪号卷算结果表里取数
            QFilter tarcostTypeFilter = new QFilter("costtype", QCP.equals, costTypeId);
            // Filters reach two levels down: datatype belongs to subentryentity and the level to
            // entryentity, and only entry rows at level 0 are read.
            QFilter datatype = new QFilter("entryentity.subentryentity.datatype", QCP.in, new String[]{"2", "3","4"});
            QFilter levelFilter = new QFilter("entryentity.entrylevel", QCP.equals, 0);
            QFilter taskFilter = new QFilter("task", QCP.equals, standCostCalcParam.getTaskId());

            logger.info("跟踪号卷算-物料成本信息处理，查询跟踪号结果表。");
            // Aliases flatten the nested fields onto the names saveMatCostInfo reads, such as
            // keycol, material, matvers and entryentity.element, so both update paths can share
            // it.
            calcResultDateSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_trackstdcalcresult",
                    "calcdate,costtype,costtype.currency,entryentity.entrykeycol keycol,entryentity.entrykeycolid keycolid," +
                            "entryentity.entryismaindata ismaindata," +
                            "entryentity.entrymaterial material,entryentity.entryauxproperty auxproperty,entryentity.entrymatvers matvers," +
                            "entryentity.entryproject project,entryentity.entrytracknumber tracknumber," +
                            "entryentity.entryconfiguredcode configuredcode,entryentity.entrylot lot," +
                            "entryentity.entrybomid bom,entryentity.entryprocessrouteid processroute," +
                            "entryentity.entrytreepath treepath,entryentity.entryisleaf isleaf," +
                            "entryentity.entryrootnode rootnode," +
                            "entryentity.subentryentity.calcbasis,entryentity.subentryentity.resource," +
                            "entryentity.subentryentity.element entryentity.element," +
                            "entryentity.subentryentity.subelement entryentity.subelement," +
                            "entryentity.subentryentity.qty,entryentity.subentryentity.price," +
                            "entryentity.subentryentity.stdprice,entryentity.subentryentity.subkeycol," +
                            "entryentity.subentryentity.submaterial,entryentity.subentryentity.submatvers," +
                            "entryentity.subentryentity.subauxproperty,entryentity.subentryentity.subproject," +
                            "entryentity.subentryentity.subtracknumber,entryentity.subentryentity.subconfiguredcode," +
                            "entryentity.subentryentity.sublot,entryentity.subentryentity.datatype",
                    new QFilter[]{tarcostTypeFilter, datatype, levelFilter, taskFilter}, null);
            if (calcResultDateSet == null || calcResultDateSet.isEmpty()) {
                return;
            }
            //按物料汇总数据
            groupbyDataSet = calcResultDateSet.groupBy(("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber,configuredcode,lot," +
                    "bom,processroute,entryentity.element,entryentity.subelement").split(","));
            if (groupbyDataSet == null) {
                return;
            }
            // These are the same three sums as in the other path, applied to the subentry rows.
            groupbyDataSet.sum("case when entryentity.subentryentity.datatype in ('2','3') then entryentity.subentryentity.stdprice else 0 end", "stdprice");
            groupbyDataSet.sum("case when entryentity.subentryentity.datatype in ('2','3') then entryentity.subentryentity.qty else 0 end", "qty");
            groupbyDataSet.sum("case when entryentity.subentryentity.datatype in ('2','4') then entryentity.subentryentity.stdprice else 0 end", "stepamt");
            dealedDateSet = groupbyDataSet.finish().select("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber," +
                    "configuredcode,lot,bom,processroute,entryentity.element,entryentity.subelement,stdprice,stepamt").orderBy("material,auxproperty,matvers".split(","));
            if (dealedDateSet == null || dealedDateSet.isEmpty()) {
                return;
            }
            //BOM关联参数
            Map<String, String> bomSetRelatParam = new HashMap<>(16);
            //工艺路线关联参数
            Map<String, String> ruteSetRelatParam = new HashMap<>(16);
            List<String> keycolForDelete = new ArrayList<>(10);
            // Iterates a copy so that the dataset stays readable for saveMatCostInfo. The first
            // row of each keycol sets that keycol's BOM and routing strings.
            for (Row row : dealedDateSet.copy()) {
                //物料keycol
                String keycol = row.getString("keycol");
                if (StringUtils.isNotEmpty(keycol)){
                    keycolForDelete.add(keycol);
                }
                if (!bomSetRelatParam.containsKey(keycol)) {
                    // Uses the layout of getBomSetRelatPara: yield rate, sub-material loss and
                    // valid period all "1", BOM type "0", then the row's BOM id. Example: BOM 42
                    // gives "1@1@1@0@42". A null BOM yields the text "null", which saveMatCostInfo
                    // stores as 0.
                    String matVal = "1@1@1@0@" + row.getString("bom");
                    bomSetRelatParam.put(keycol, matVal);
                }
                if (!ruteSetRelatParam.containsKey(keycol)) {
                    // The routing string is prepare time "1" and the row's routing id, for example
                    // "1@77".
                    ruteSetRelatParam.put(keycol, "1@" + row.getString("processroute"));
                }
            }

            logger.info("跟踪号卷算-物料成本信息处理，清除原有物料成本信息。");
            // 清除物料成本信息表原有记录
            QFilter filter = new QFilter("costtype", QCP.equals, costTypeId);
            //按keycol分批删除物料成本信息
            for (List<String> keycols : Lists.partition(keycolForDelete, 10000)) {
                QFilter deleteFilter = new QFilter("keycol", QCP.in, keycols);
                DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter, deleteFilter});
            }
            logger.info("跟踪号卷算-物料成本信息处理，保存物料成本信息。");
            //存入物料成本信息表
            saveMatCostInfo(dealedDateSet, bomSetRelatParam, ruteSetRelatParam, costType, false, new Date(), iscalccurlevel, false);
        } finally {
            DataSetUtils.colse(new DataSet[]{dealedDateSet, calcResultDateSet});
        }
    }

    /**
     * 指定物料卷算时，以外购价格重建不允许下钻物料的成本信息
     *
     * @param standCostCalcParam
     * @param costTypeId
     * @param costType
     */
    private static void updateCostInfoForSpecificMatCalc(CalcStandCostCalcParam standCostCalcParam, Long costTypeId, DynamicObject costType) {
        // Applies to scope types 1 and 2 only. Takes the not-drilled keycols that are also among
        // the chosen keycols, deletes their material cost info, and rewrites it from audited
        // purchase prices with stepamt 0. The cost type's BOM and routing settings are passed in,
        // but saveMatCostInfo ignores them for outsourced saves.
        if (standCostCalcParam.getScopetype() != 1 && standCostCalcParam.getScopetype() != 2) {
            return;
        }
        Set<String> isNotDownCalcMaterialIds = DownCalculateHelper.getIsNotDownCalcMatKeycols(standCostCalcParam.getCostTypeId(), standCostCalcParam.getBizLogger());
        List<String> matKeycols = standCostCalcParam.getKeycols();
        // Keeps the intersection, so not-drilled {A, B} and chosen [B, C] leave {B}. An empty
        // intersection ends the method with nothing deleted.
        isNotDownCalcMaterialIds.retainAll(matKeycols);
        if (CadEmptyUtils.isEmpty(isNotDownCalcMaterialIds)) {
            return;
        }
        QFilter costTypeFilter = new QFilter("costtype", QCP.equals, costTypeId);
        QFilter materialIdFilter = new QFilter("keycol", QCP.in, isNotDownCalcMaterialIds);
        if (standCostCalcParam.isCalcCurLevel()) {
            materialIdFilter.and("keycol", QCP.in, standCostCalcParam.getKeycols());
        }
        DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{costTypeFilter, materialIdFilter});
        //BOM关联参数
        Map<String, String> bomSetRelatParam = getBomSetRelatPara(costTypeId);
        //工艺路线关联参数
        Map<String, String> ruteSetRelatParam = getRuteSetRelatPara(costTypeId);
        QFilter statusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter matIdsFilter = new QFilter("keycol", QCP.in, isNotDownCalcMaterialIds);
        if (standCostCalcParam.isCalcCurLevel()) {
            matIdsFilter.and("keycol", QCP.in, standCostCalcParam.getKeycols());
        }
        // stepamt is fixed at 0 here, while the purchase-price write in updateMatCostInfoByCalcRs
        // copies the price into it.
        String selectFields = "costtype,costtype.currency,keycol,keycolid,material,matversion matvers,auxpty auxproperty,project,tracknumber,configuredcode,lot,"
                + "entryentity.element,entryentity.subelement,entryentity.price stdprice,0 as stepamt";
        boolean iscalccurlevel = standCostCalcParam.isCalcCurLevel();
        DataSet purPriceDataSet = null;
        int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
        for (List<Long> pruPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(), calcPurPriceBatchSize)) {
            QFilter idFilter = new QFilter("id", QCP.in, pruPriceObjIds);
            DataSet resultDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_purprices", selectFields,
                    new QFilter[]{idFilter, statusFilter, matIdsFilter}, null);
            if(purPriceDataSet == null){
                purPriceDataSet = resultDataSet;
            } else {
                purPriceDataSet = purPriceDataSet.union(resultDataSet);
            }
        }
        if(purPriceDataSet == null){
            return;
        }
        saveMatCostInfo(purPriceDataSet, bomSetRelatParam, ruteSetRelatParam, costType, true, new Date(), iscalccurlevel, false);
    }

    /**
     * 设置物料成本信息的数据来源
     */
    private static void setMaterialCostInfoDataSource(boolean isOutSource, DynamicObject materialCostInfo, String costTypeAttr, Row row, boolean isUpdateExecute) {
        // Outsourced info gets MANUAL_OUTSOURCE when written as an update and STDCOSTCALCULATE
        // otherwise. Calculated info is marked only for non-leaf rows: STDCOSTCALCULATE for cost
        // type "1" and COSTUPDATE for "0". Leaf rows and other types leave datasource unset, and
        // clearCalcResult deletes only STDCOSTCALCULATE info.
        if (isOutSource) {//外购
            if(isUpdateExecute){
                //执行更新操作
                materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.MANUAL_OUTSOURCE.getValue());
            } else {
                materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.STDCOSTCALCULATE.getValue());
            }
        } else {
            // Outsourced rows never reach this read, and the purchase-price datasets do not select
            // isleaf.
            Boolean isLeaf = row.getBoolean("isleaf");
            if (isLeaf == false && "1".equals(costTypeAttr)) {
                materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.STDCOSTCALCULATE.getValue());
            }
            if (isLeaf == false && "0".equals(costTypeAttr)) {
                materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.COSTUPDATE.getValue());
            }
        }
    }

    /**
     * 指定物料卷算-删除外购物料的成本信息
     * @param standCostCalcParam
     * @param costTypeId
     * @param costtypeAtrr
     * @param tarcostTypeFilter
     * @param filter
     */
    private static void deletePurPriceMatCostInfo(CalcStandCostCalcParam standCostCalcParam, Long costTypeId, String costtypeAtrr, QFilter tarcostTypeFilter, QFilter filter) {
        // For specified-material roll-ups, lists the purchase-price keycols in range and deletes
        // their material cost info. For simulated cost types (type "1"), keycols that are parent
        // results of the cost type are kept. For other types the exclusion set is empty, so every
        // listed keycol is deleted.
        logger.info("指定物料卷算-删除外购物料的成本信息-开始");
        //指定物料卷算时，物料成本表要删除非限定范围的外购物料
        boolean isUpdateBySimulated = "1".equals(costtypeAtrr);//模拟类型的成本类型才需要比较外购物料范围
        Set<String> matIdBitSet = new HashSet<>(2000);
        if (isUpdateBySimulated) {
            matIdBitSet = getMatIdForSimulatedResult(costTypeId);
        }
        logger.info("指定物料卷算-删除外购物料的成本信息-模拟表中存在的物料："+matIdBitSet.toString());
        //卷算范围的外购物料
        QFilter matFilter = null;
        if (standCostCalcParam.isCalcCurLevel()) {//限制卷算物料时就用传过来的物料范围，否则用卷算范围全部物料
            // When not limited to the current level, matFilter stays null and only the id filter
            // restricts the query.
            matFilter = new QFilter("keycol", QCP.in, standCostCalcParam.getKeycols());
        }
        DataSet purPriceDataSet = null;
        int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
        for (List<Long> pruPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(), calcPurPriceBatchSize)) {
            QFilter idFilter = new QFilter("id", QCP.in, pruPriceObjIds);
            DataSet resultDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_purprices", "keycol",
                    new QFilter[]{idFilter, matFilter}, null);
            if(purPriceDataSet == null){
                purPriceDataSet = resultDataSet;
            } else {
                purPriceDataSet = purPriceDataSet.union(resultDataSet);
            }
        }
        if(purPriceDataSet == null){
            return;
        }
        List<String> purPriceMatIdsForDelete = new ArrayList<>(10);
        for (Row row : purPriceDataSet) {
            String materialId = row.getString("keycol");
            // Keycols that exist as parent results in the simulation table are kept, and all
            // others go into the delete list.
            boolean isExist = matIdBitSet.contains(row.getString("keycol"));
            if (isExist) {
                continue;
            }
            purPriceMatIdsForDelete.add(materialId);
        }
        logger.info("指定物料卷算-删除外购物料的成本信息-需要删除的外购物料："+purPriceMatIdsForDelete.toString());
        // Deletes in batches of 10000 keycols, combined with the cost type filter passed in.
        for (List<String> materialKeycols : Lists.partition(purPriceMatIdsForDelete, 10000)) {
            QFilter materialIdFilter = new QFilter("keycol", QCP.in, materialKeycols);
            DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter, materialIdFilter});
        }
        logger.info("指定物料卷算-删除外购物料的成本信息-结束");
    }

    /**
     * 卷算结果存入物料成本信息表
     *  @param matcostDataSet      卷算结果
     * @param bomSetRelatParam    BOM关联参数
     * @param ruteSetRelatParam   工艺路线关联参数
     * @param costType
     * @param isUpdateExecute 是否是更新
     * @return
     */
    public static Map<String, Long> saveMatCostInfo(DataSet matcostDataSet, Map<String, String> bomSetRelatParam,
                                                     Map<String, String> ruteSetRelatParam, DynamicObject costType, boolean isOutSource,
                                                     Date effectedDate, boolean isCalcCurLevel,boolean isUpdateExecute) {
        // Turns dataset rows into cad_matcostinfo records and saves them all in one call.
        // Consecutive rows with the same keycol form one record. The first row sets the header:
        // one new global id serves as both id and masterid, plus dimensions, status "C", dates,
        // and BOM and routing fields. Every row adds one element entry whose stdprice and stepamt
        // are rounded half-up at price precision. Returns "costTypeId@keycol" mapped to the new
        // id.
        HashMap<String, Long> matCostInfo = new HashMap<String, Long>(10);

        //成本类型属性
        String costTypeAttr = costType.getString("type");
        //成本类型
        Long costTypeId = Long.valueOf(costType.getPkValue().toString());
        //计算人
        Long executorId = RequestContext.getOrCreate().getCurrUserId();

        //模拟类型成本类型保存外购信息时，需排除卷算结果中已有的物料
        boolean isUpdateOutSourceBySimulated = "1".equals(costTypeAttr) && isOutSource;
        Set<String> matIdBitSet = new HashSet<>(2000);
        // The parent-result keycol set is loaded only for outsourced saves on type "1" cost types.
        // Otherwise it stays empty and no row is skipped.
        if (isUpdateOutSourceBySimulated) {
            matIdBitSet = getMatIdForSimulatedResult(costTypeId);
        }

        //精度
        int priceprecision = CostTypeHelper.getPriceprecision(costTypeId);


        String lastkey = "";
        String currkey = "";
        List<DynamicObject> materialCostinfolist = new ArrayList<DynamicObject>();
        DynamicObject materialCostInfo = null;
        // Sequence number of the entry within the current record, reset to 1 whenever a new record
        // starts.
        int index = 1;
        //是否使用物料版本
        boolean useMatVersion = CostTypeHelper.isUseMatVersion(costTypeId);

        //成本类型属性为0时，取已有的最大失效日期
        Map<Long, Date> existExpdates = new HashMap<>(16);
        //当前卷算所有成本对象的主键集合
        Set<Long> calcKeyColIds = new HashSet<>(16);
        // For type "0" cost types, collects every row's keycolid from a copy and looks up each
        // keycolid's latest expiry date before the far-future cutoff. For other types
        // calcKeyColIds stays empty.
        if ("0".equals(costTypeAttr)){
            //获取当前卷算结果集所有成本对象的主键集合
            DataSet keyColIdDataSet = matcostDataSet.copy().select("keycolid");
            for (Row row : keyColIdDataSet) {
                calcKeyColIds.add(row.getLong("keycolid"));
            }
            //获取当前成本类型下已存在的最晚失效日期。返回 Map(keyColId,date)
            existExpdates = getExistMaxExpdate(ENTITY_BD_MATCOSTINFO,costTypeId,calcKeyColIds);
        }

        //获取当前成本类型下已有的keycol集合
        Set<String> curCostTypeKeycolSet = getMatCostInfoByCostType(costTypeId, calcKeyColIds);

        // Rows must arrive grouped by keycol. If one keycol shows up in two separate runs of rows,
        // two records are created for it.
        for (Row row : matcostDataSet) {
            if (isUpdateOutSourceBySimulated) {
                boolean isExist = matIdBitSet.contains(row.getString("keycol"));
                if (isExist) {//卷算结果中已存在，跳过
                    continue;
                }
            }

            String materialid = row.getString("material");
            String matvers = row.getString("matvers");
            String auxproperty = row.getString("auxproperty");
            currkey = row.getString("keycol");

            // A new record starts on the first row or when keycol changes, and the finished record
            // is added to the list only once a previous one exists. Example: keycols A, A, B give
            // record A with entries 1 and 2, then record B with entry 1.
            if ("".equals(lastkey) || !(lastkey.equals(currkey))) {

                if (!"".equals(lastkey) && !(lastkey.equals(currkey))) {
                    materialCostinfolist.add(materialCostInfo);
                }

                //创建物料成本信息
                materialCostInfo = BusinessDataServiceHelper.newDynamicObject(ENTITY_BD_MATCOSTINFO);
                setMaterialCostInfoDataSource(isOutSource, materialCostInfo, costTypeAttr, row, isUpdateExecute);

                index = 1;
                Long id = DBServiceHelper.genGlobalLongId();
                materialCostInfo.set("id", id);
                materialCostInfo.set("masterid", id);

                // Material, version and aux property are parsed from strings, so a null in the row
                // fails with NumberFormatException.
                materialCostInfo.set("material", Long.parseLong(materialid));
                materialCostInfo.set("costtype", costTypeId);
                materialCostInfo.set("currency", row.getLong("costtype.currency"));
                // The version is stored only when the cost type uses material versions.
                if (useMatVersion) {
                    materialCostInfo.set("matversion", Long.parseLong(matvers));
                }
                materialCostInfo.set("auxpty", Long.parseLong(auxproperty));

                materialCostInfo.set("project", row.get("project"));
                materialCostInfo.set("tracknumber", row.get("tracknumber"));
                materialCostInfo.set("configuredcode", row.get("configuredcode"));
                materialCostInfo.set("lot", row.get("lot"));
                Long keycolId = 0L;
                // A row without a keycol gets a keycol and id built from the record's dimensions.
                // Otherwise the row's keycol and keycolid are reused as they are.
                if (org.apache.commons.lang3.StringUtils.isEmpty(currkey)){
                    //获取keycol keycolid 保存物料
                    Keycol calcKey = CalcKeyHelper.getCalcKey(materialCostInfo,true);
                    keycolId = calcKey.getId();
                    materialCostInfo.set("keycol",calcKey.getKeycol());
                    materialCostInfo.set("keycolid",keycolId);
                }else {
                    keycolId = row.getLong("keycolid");
                    materialCostInfo.set("keycol",currkey);
                    materialCostInfo.set("keycolid",keycolId);
                }
                materialCostInfo.set("status", "C");
                materialCostInfo.set("enable", "1");
                materialCostInfo.set("creator",executorId);
                materialCostInfo.set("auditor",executorId);
                materialCostInfo.set("source", "1");
                materialCostInfo.set("createtime", new Date());
                materialCostInfo.set("audittime", new Date());
                // 计算生效日期：keycol首次保存时取默认生效日期；否则取已有失效日期，没有则取传入日期
                Date effectDate = null;
                // A keycol that already has info takes its latest expiry date when one is known,
                // and the passed date otherwise. A new keycol takes the default effective date.
                // curCostTypeKeycolSet holds only info of type "0" cost types, so other types
                // always get the default. The expiry date is always the default.
                if (curCostTypeKeycolSet.contains(currkey)){
                    effectDate = existExpdates.get(keycolId) == null ? effectedDate : existExpdates.get(keycolId);
                }else {
                    effectDate = TimeUtils.getDefaultEffectDate();
                }
                materialCostInfo.set("effectdate", effectDate);
                materialCostInfo.set("expdate",  TimeUtils.getDeFaultExpDate());
                //设置本级字段
                if(isCalcCurLevel){
                    materialCostInfo.set("iscalccurlevel", 1);
                }
                //设置BOM关联参数，外购时不需要
                String bomRelatParams = bomSetRelatParam.get(currkey);
                if (isOutSource==Boolean.FALSE && bomRelatParams!= null  && bomRelatParams.length()>1) {
                    String[] bomRelatParamInfos = bomRelatParams.split("@");
                    materialCostInfo.set("consideryieldrate", bomRelatParamInfos[0]);
                    materialCostInfo.set("considersubmaterialloss", bomRelatParamInfos[1]);
                    materialCostInfo.set("considervalidperiod", bomRelatParamInfos[2]);
                    materialCostInfo.set("bomtype", bomRelatParamInfos[3].equals("null") ? 0l : Long.parseLong(bomRelatParamInfos[3]));
                    materialCostInfo.set("bom", bomRelatParamInfos[4].equals("null") ? 0l : Long.parseLong(bomRelatParamInfos[4]));
                }

                //设置工艺路线关联参数，外购时不需要；通用工艺路线没有keycol，优先取通用工艺路线
                String comRuteSetParaInfo = ruteSetRelatParam.get("0");
                String ruteSetRelatParamInfo = (comRuteSetParaInfo != null && comRuteSetParaInfo.length()>1) ? comRuteSetParaInfo : ruteSetRelatParam.get(currkey);
                if (isOutSource==Boolean.FALSE && ruteSetRelatParamInfo != null && ruteSetRelatParamInfo.length()>1) {
                    String[] routerInfos = ruteSetRelatParamInfo.split("@");
                    materialCostInfo.set("considerpreparetime", routerInfos[0]);
                    materialCostInfo.set("processroute", routerInfos[1].equals("null") ? 0l : Long.parseLong(routerInfos[1]));
                }
                // Keyed by cost type and keycol, for example "5@K1", so callers can find the id of
                // each saved record.
                matCostInfo.put(costTypeId+"@"+currkey, id);
            }
            if (materialCostInfo == null){
                continue;
            }
            DynamicObjectCollection matGroupColl = materialCostInfo.getDynamicObjectCollection("entryentity");
            DynamicObject advconap = matGroupColl.addNew();
            advconap.set("seq", index++);
            advconap.set("element", row.getLong("entryentity.element"));
            advconap.set("subelement", row.getLong("entryentity.subelement"));
            BigDecimal stdprice = row.getBigDecimal("stdprice");
            advconap.set("standardcost", stdprice != null? stdprice.setScale(priceprecision, RoundingMode.HALF_UP) : BigDecimal.ZERO.setScale(priceprecision));
            BigDecimal stepamt = row.getBigDecimal("stepamt");
            advconap.set("stepamt", stepamt != null? stepamt.setScale(priceprecision, RoundingMode.HALF_UP) : BigDecimal.ZERO.setScale(priceprecision));
            // lastkey advances only for rows that were not skipped, so skipped rows never split or
            // close a record.
            lastkey = currkey;
        }
        // 追加最后一条数据
        if(materialCostInfo != null) {
            materialCostinfolist.add(materialCostInfo);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ENTITY_BD_MATCOSTINFO);
            SaveServiceHelper.save(mainEntityType,materialCostinfolist.toArray(new DynamicObject[0]));
        }
        logger.info("跟踪号卷算-物料成本信息处理，保存物料成本信息成功。条数：{}",materialCostinfolist.size());
        return matCostInfo;
    }

    /**
     * Collects the keycols of all parent (isleaf "0") results of the cost type, across every task
     * and record. Callers use it to exclude purchase-price keycols already covered by roll-up
     * results.
     */
    private static Set<String> getMatIdForSimulatedResult(Long costTypeId) {

        Set<String> matIdBitSet = new HashSet<>(2000);
        QFilter costTypeFilter = new QFilter("costtype", QCP.equals, costTypeId);
        QFilter isLeaf = new QFilter("isleaf", QCP.equals, "0");//只获取父物料
        DataSet rows = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.calc.helper.StdCalculateHelper.getMatIdForSimulatedResult",
                "cad_calcsimulationresult", "material,keycol", new QFilter[]{costTypeFilter, isLeaf}, null);
        if (rows != null) {
            for (Row row : rows) {
                //用来比对外购物料是否已在卷算结果中
                matIdBitSet.add(row.getString("keycol"));
            }
        }
        return matIdBitSet;
    }

    /**
     * 获取当前成本类型下已有物料成本信息的keycol
     * @param costTypeId
     * @return
     */
    private static Set<String> getMatCostInfoByCostType(Long costTypeId, Set<Long> calkeyColIds) {

        // Returns the keycols of existing info for this cost type among the given keycolids, but
        // only when the cost type's own type is "0". For other types the type condition matches no
        // row.
        Set<String> matInfo = new HashSet<>(16);
        String algoKey = "kd.macc.cad.algox.calc.helper.getMatCostInfoByCostType";
        QFilter qfCostType = new QFilter("costtype",QCP.equals, costTypeId);
        QFilter qfType = new QFilter("costtype.type", QCP.equals, "0");
        QFilter keyColIds = new QFilter("keycolid", QCP.in, calkeyColIds);

        String selectFields = "material,matversion,auxpty,keycol";

        DataSet matCostInfo = QueryServiceHelper.queryDataSet(algoKey,ENTITY_BD_MATCOSTINFO, selectFields,
                new QFilter[]{qfCostType,qfType,keyColIds}, null);

        Iterator<Row> it = matCostInfo.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            matInfo.add(row.getString("keycol"));
        }
        return matInfo;
    }

    /**
     * 扣减联副产品成本
     *
     * @param standCostCalcParam
     * @return
     */
    public static Set<Long> deductByProductCost(StandCostCalcParam standCostCalcParam) {
        // Deducts co-product cost by material master id. On the last batch, it reads audited BOM
        // settings of co-product BOMs and splits each main product's co-products into those with
        // and without a drilled BOM setting of their own. It attaches results to the with-BOM
        // co-products and runs deductCost for each of this task's main-data results. Returns the
        // co-product material ids whose deduction made a main entry negative.
        Set<Long> calCopProCostLqMat = new HashSet<>(10);
        if (!standCostCalcParam.isLastBatchCalculate()) {
            return calCopProCostLqMat;
        }
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getCostTypeId())) {
            return calCopProCostLqMat;
        }
        QFilter filter = new QFilter("costtype", QCP.equals, standCostCalcParam.getCostTypeId());
        //加载BOM为联产品且已审核的BOM设置
        QFilter bomFilter = new QFilter("bom.iscoproduct", QCP.equals, "1");
        bomFilter.and("status", QCP.equals, "C");
        String selectFields = "material.masterid materialid,bom,bom.copentry.copentrymaterial.masterid copentrymaterialid,"
                + " bom.copentry.copentryqty copentryqty";
        // Only the BOM id is read from this query, and the co-product lines are then reloaded from
        // cad_costbom by those ids.
        DynamicObjectCollection bomSettingInfoLists = QueryServiceHelper.query("cad_bomsetting",
                selectFields, new QFilter[]{filter, bomFilter});

        Set<Long> boms = new HashSet<>(10);
        //获取联副产品BOM ID
        bomSettingInfoLists.forEach(p -> boms.add(p.getLong("bom")));
        DynamicObjectCollection bomSettingInfoList = QueryServiceHelper.query("cad_costbom",
                "material.masterid materialid,copentry.copentrymaterial.masterid copentrymaterialid,"
                        + " copentry.copentryqty copentryqty", new QFilter[]{new QFilter("id", QCP.in, boms)});
        //所有联副产品物料ID
        Set<Long> coByMaterialIds = new HashSet<>();
        //联副产品物料分类成有bom和无bom两种情况
        Map<Long, CoByMatInfoClassification> mainMatAndCoByMatClassificationMap = new HashMap<>();
        //获取有BOM的联副产品物料ID
        Set<Long> materialIdsWithBom = getMaterialIdsWithBom(filter, bomSettingInfoList);
        // Each main material gets one classification. Each co-product line goes into the with-BOM
        // or the without-BOM list, and also into the totals.
        assembleClassificationMap(bomSettingInfoList, mainMatAndCoByMatClassificationMap, materialIdsWithBom);

        for (Map.Entry<Long, CoByMatInfoClassification> entrySet : mainMatAndCoByMatClassificationMap.entrySet()) {
            CoByMatInfoClassification coByMatInfoClassification = entrySet.getValue();
            coByMaterialIds.addAll(coByMatInfoClassification.getTotalCoByMaterialIds());
        }
        // Attaches cost results to with-BOM co-products using only the cost type and ismaindata 1,
        // without the task condition.
        setCostInfoForCoByMaterials(filter, coByMaterialIds, mainMatAndCoByMatClassificationMap);
        //加载各个主产品物料的成本信息
        QFilter mainResultFilter = new QFilter("costtype", QCP.equals, standCostCalcParam.getCostTypeId());
        mainResultFilter.and(new QFilter("task", QCP.equals, standCostCalcParam.getTaskId()));
        mainResultFilter.and(new QFilter("ismaindata", QCP.equals, 1));
        // Loads only results of main materials that have co-products, limited to this task's main
        // data.
        DynamicObject[] mainMaterialCostInfoList = getMainMaterialsCostInfo(mainResultFilter, mainMatAndCoByMatClassificationMap);
        for (DynamicObject mainMaterialCost : mainMaterialCostInfoList) {
            CoByMatInfoClassification coByMatInfoClassification = mainMatAndCoByMatClassificationMap.get(mainMaterialCost.getLong("material.masterid"));
            // Each main result is deducted and saved on its own, and deductCost deletes materials
            // that went negative before returning.
            Set<Long> copProCostLqMat = deductCost(filter, mainMaterialCost, coByMatInfoClassification, standCostCalcParam.getBizLogger());
            calCopProCostLqMat.addAll(copProCostLqMat);
        }

        return calCopProCostLqMat;
    }

    /**
     * 执行联副产品成本的扣减
     *
     * @param filter
     * @param mainMaterialCost
     * @param coByMatInfoClassification
     * @return
     */
    private static Set<Long> deductCost(QFilter filter, DynamicObject mainMaterialCost, CoByMatInfoClassification coByMatInfoClassification, BizLogger bizLogger) {
        // Works on one main result. It subtracts each with-BOM co-product's matching entries,
        // multiplied by its co-product quantity, and collects unmatched co-product entries to add
        // as negative rows. For without-BOM co-products it scales each main entry by mutipleQty /
        // totalCount and builds their own results. It saves the main and new results; if any main
        // entry went negative, it logs and deletes that material's results and info for the cost
        // type.
        DynamicObjectCollection mianEntrys = mainMaterialCost.getDynamicObjectCollection("entryentity");
        List<DynamicObject> copMaterialCosts = new ArrayList<>(10);
        Set<DynamicObject> addMainEntrys = new HashSet<>();
        //处理过的联副产品成本
        Set<DynamicObject> deductedCopEntrys = new HashSet<>();
        //联副产品成本经过扣减后为负数的物料
        Set<Long> calMatWithCopProByLessZero = new HashSet<>(10);
        //联副产品成本经过扣减后为负数的联副产品物料
        Set<Long> calCopProCostLqMat = new HashSet<>(10);

        //无BOM的联副产品按数量比例分摊主产品成本：
        //mutipleQty为各联副产品数量的乘积，totalCount为mutipleQty加上mutipleQty与各数量倒数的乘积之和
        BigDecimal mutipleQty = BigDecimal.ONE;
        BigDecimal totalCount = BigDecimal.ONE;
        //先存储可分摊的数量比例
        if (!coByMatInfoClassification.getCoByMaterialWithoutBomIdAndQtyMap().isEmpty()) {
            for (Map.Entry<Long, BigDecimal> bomIdAndQty : coByMatInfoClassification.getCoByMaterialWithoutBomIdAndQtyMap().entrySet()) {
                BigDecimal cqty = bomIdAndQty.getValue();
                mutipleQty = mutipleQty.multiply(cqty);
            }
            totalCount = mutipleQty;
            for (Map.Entry<Long, BigDecimal> bomIdAndQty : coByMatInfoClassification.getCoByMaterialWithoutBomIdAndQtyMap().entrySet()) {
                // 1/qty is taken at 10 places HALF_UP, so for quantities such as 3 totalCount can
                // differ slightly from the exact sum.
                BigDecimal cqty = BigDecimal.ONE.divide(bomIdAndQty.getValue(), 10, RoundingMode.HALF_UP);
                totalCount = totalCount.add(mutipleQty.multiply(cqty));
            }
        }

        //存在联副产品有成本的情况，遍历主产品的每个成本行,找出每个联副产品对应的项，进行扣减
        for (DynamicObject mainEntry : mianEntrys) {
            for (DynamicObject copProductCostInfo : coByMatInfoClassification.getCostInfoSetForCoByMaterialWithBom()) {
                // The scan of with-BOM co-products for this entry stops at the first one without
                // cost info, so later ones are not deducted from it.
                if (copProductCostInfo == null) {
                    break;
                }
                Long coByMaterialId = copProductCostInfo.getLong("material_id");
                BigDecimal coByMaterialQty = coByMatInfoClassification.getCoByMaterialWithBomIdAndQtyMap().get(coByMaterialId);
                DynamicObjectCollection copEntrys = copProductCostInfo.getDynamicObjectCollection("entryentity");
                for (DynamicObject copEntry : copEntrys) {
                    // Entries match on element, subelement, sub-material master, version, aux
                    // property, datatype and calcbasis. Example: main qty 10 minus co entry qty 2
                    // × co-product qty 3 leaves 4, and the same is done for stdprice.
                    if (isEqualEntry(mainEntry, copEntry)) {
                        mainEntry.set("qty", mainEntry.getBigDecimal("qty").subtract(copEntry.getBigDecimal("qty").multiply(coByMaterialQty)));
                        mainEntry.set("stdprice", mainEntry.getBigDecimal("stdprice").subtract(copEntry.getBigDecimal("stdprice").multiply(coByMaterialQty)));
                        if (mainEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) < 0 || mainEntry.getBigDecimal("stdprice").compareTo(BigDecimal.ZERO) < 0) {
                            calMatWithCopProByLessZero.add(mainMaterialCost.getLong("material_id"));
                            calCopProCostLqMat.add(coByMaterialId);
                        }
                        deductedCopEntrys.add(copEntry);
                        // Once a co-product entry matches any main entry, it leaves the to-add set
                        // for good, so only entries that match no main entry become negative rows.
                        addMainEntrys.remove(copEntry);
                    } else {
                        if (!deductedCopEntrys.contains(copEntry)) {
                            addMainEntrys.add(copEntry);
                        }
                    }
                }
            }
            if (!coByMatInfoClassification.getCoByMaterialWithoutBomIdAndQtyMap().isEmpty()) {
                BigDecimal qty = mainEntry.getBigDecimal("qty");
                BigDecimal stdPrice = mainEntry.getBigDecimal("stdprice");
                if ((qty).compareTo(BigDecimal.ZERO) < 0 || (qty).compareTo(BigDecimal.ZERO) > 0) {
                    // Scaling happens after the deductions and only for non-zero values, and the
                    // results keep 10 decimal places.
                    mainEntry.set("qty", qty.multiply(mutipleQty).divide(totalCount, 10, RoundingMode.HALF_UP));
                }
                if ((stdPrice).compareTo(BigDecimal.ZERO) < 0 || (stdPrice).compareTo(BigDecimal.ZERO) > 0) {
                    mainEntry.set("stdprice", stdPrice.multiply(mutipleQty).divide(totalCount, 10, RoundingMode.HALF_UP));
                }
            }
        }
        //如果存在无BOM的联副产品
        if (!coByMatInfoClassification.getCoByMaterialWithoutBomIdAndQtyMap().isEmpty()) {
            Set<DynamicObject> copProductCosts = getCopProductCosts(mainMaterialCost, coByMatInfoClassification);
            copMaterialCosts.addAll(copProductCosts);
        }

        //主产品没有的联副产品项新增负值分录
        for (DynamicObject addMainEntry : addMainEntrys) {
            // Each unmatched co-product entry becomes a main entry with negated qty and stdprice,
            // while price holds the positive stdprice.
            DynamicObject newMainEntry = mianEntrys.addNew();
            List<String> fields = Arrays.asList("element.id", "subelement.id", "submaterial.masterid", "submatvers.id", "subauxproperty.id", "datatype", "calcbasis");
            for (String field : fields) {
                // "." in these regexes matches any character, so "submaterial.masterid" loses
                // "rid" and then ".maste" and ends as "submaterial", while "element.id" becomes
                // "element". Datatype and calcbasis stay unchanged.
                newMainEntry.set(field.replaceAll(".id", "").replaceAll(".maste", ""), addMainEntry.get(field));
            }
            newMainEntry.set("qty", BigDecimal.ZERO.subtract(addMainEntry.getBigDecimal("qty")));
            newMainEntry.set("stdprice", BigDecimal.ZERO.subtract(addMainEntry.getBigDecimal("stdprice")));
            newMainEntry.set("price", addMainEntry.getBigDecimal("stdprice"));
        }
        //保存到数据库
        SaveServiceHelper.save(new DynamicObject[]{mainMaterialCost});
        SaveServiceHelper.save(copMaterialCosts.toArray(new DynamicObject[0]));

        if (!CadEmptyUtils.isEmpty(calMatWithCopProByLessZero)) {
            bizLogger.writeInfo(ResManager.loadKDString("卷算", "NewStdCalculateHelper_2", "macc-cad-algox", new Object[0]),
                    String.format(ResManager.loadKDString("含有联副产品的主产品标准成本小于0，物料%s卷算失败。", "NewStdCalculateHelper_3", "macc-cad-algox", new Object[0]),
                            mainMaterialCost.getString("material.number")
                    ));
            // The delete goes by material id across every task of the cost type, for both results
            // and material cost info.
            QFilter matFilter = new QFilter("material", QCP.in, calMatWithCopProByLessZero);
            DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[]{filter, matFilter});
            DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter, matFilter});
        }
        return calCopProCostLqMat;
    }

    /**
     * 联副产品设置不正确的产品，生成校验结果明细
     *
     * @param srcEntity
     * @param checkTaskId
     * @param materialKcs
     * @param standCostCalcParam
     * @param appNum
     */
    public static void dealCheckResultInfo(String srcEntity, Long checkTaskId, Set<String> materialKcs,
                                           CalcStandCostCalcParam standCostCalcParam, String appNum) {
        // Writes one check detail per failing product. The message names the product's code and
        // name, plus its aux property and configured code when present. When only the current
        // level is rolled, the failing products and the higher-level products found for them are
        // removed from the check-success set. Details are appended to the existing check result of
        // this check task, or to a new one, and the result is set to the configured check level.
        if (CadEmptyUtils.isEmpty(materialKcs)) {
            return;
        }
        List<CalcCheckDetailResultInfo> infos = new ArrayList<>(10);
        Set<String> upperMats = new HashSet<>(10);
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(materialKcs);
        Set<Long> auxptyIds = new HashSet<>(16);
        // A copy is scanned first to collect aux property ids, so their display texts load in one
        // call before the main pass.
        DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
        while (cpDataSet.hasNext()){
            Row row = cpDataSet.next();
            Long auxpty = row.getLong("auxproperty");
            if (CadEmptyUtils.isEmpty(auxpty)){
                continue;
            }
            auxptyIds.add(auxpty);
        }

        Map<Long, String> auxptyMap = new HashMap<>(16);
        Map<String, String> typeNameMap = new HashMap<>(16);
        Map<Long, String> auxpValueMap = new HashMap<>(16);
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds,auxptyMap,typeNameMap,auxpValueMap);
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            Long material = row.getLong("material");
            Long auxpropId = row.getLong("auxproperty");
            Long configuredCode = row.getLong("configuredcode");
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            String error = "";
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                // Aux values are JSON objects from a type key to a value, and rows whose text does
                // not parse to an object are skipped. Example: {"k":"5"} with type name "Color"
                // and 5 mapped to "Red" gives "Color:Red;", and the last ";" is cut off in the
                // message.
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if (value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':');
                    // Only all-digit values are looked up as value ids. Any other value is shown
                    // as stored.
                    if (String.valueOf(val.getValue()).matches("[0-9]+")
                            && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                        auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    } else {
                        auxStr.append(val.getValue()).append(';');
                    }

                }
                error = String.format(ResManager.loadKDString("产品“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”对应BOM的联副产品设置不正确。", "NewStdCalculateHelper_10", "macc-cad-algox", new Object[0])
                        , row.getString("matnumber"), row.getString("matname"), auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")), row.getString("configuredcodenum"));
            } else if (!CadEmptyUtils.isEmpty(auxpropId)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if (value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':');
                    if (String.valueOf(val.getValue()).matches("[0-9]+")
                            && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))){
                        auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    }else {
                        auxStr.append(val.getValue()).append(';');
                    }
                }
                error = String.format(ResManager.loadKDString("产品“编码：%1$s；名称：%2$s；辅助属性：%3$s”对应BOM的联副产品设置不正确。", "NewStdCalculateHelper_11", "macc-cad-algox", new Object[0])
                        , row.getString("matnumber"), row.getString("matname"), auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
            } else if (!CadEmptyUtils.isEmpty(configuredCode)) {
                error = String.format(ResManager.loadKDString("产品“编码：%1$s；名称：%2$s；配置号：%3$s”对应BOM的联副产品设置不正确。", "NewStdCalculateHelper_12", "macc-cad-algox", new Object[0])
                        , row.getString("matnumber"), row.getString("matname"), row.getString("configuredcodenum"));
            } else {
                error = String.format(ResManager.loadKDString("产品“编码：%1$s；名称：%2$s”对应BOM的联副产品设置不正确。", "NewStdCalculateHelper_13", "macc-cad-algox", new Object[0])
                        , row.getString("matnumber"), row.getString("matname"));
            }
            detailinfo.setCheckDetailResult(error);
            infos.add(detailinfo);
            upperMats.add(keycol);
        }
        if (standCostCalcParam.isCalcCurLevel() && !CadEmptyUtils.isEmpty(upperMats)) {
            // upperMats is passed as the target set with a copy as the start set, and whatever it
            // holds afterwards is removed from the check-success products.
            BomRuleSettingStdCalcHelper.getMostHightLevelMaterialBySpeciMatNew(srcEntity, new HashSet<>(upperMats), upperMats, standCostCalcParam.getBomIdSet(), 0);
            standCostCalcParam.getCheckSuccessProducts().removeAll(upperMats);
        }
        // Looks for a result under either app's check item for this task, so an existing one is
        // reused whichever app wrote it, and checkitem is then set for the current app.
        QFilter checkItmeFilter = new QFilter("checkitem", QCP.in, new Long[]{CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME, CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME});
        QFilter taskFilter = new QFilter("calctaskrecord", QCP.equals, checkTaskId);
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle("cad_calccheckresult",
                "checkitem,calctaskrecord,checkresult,checkresultdesc,entryentity.seq,entryentity.errordesc,entryentity.suggest",
                new QFilter[]{checkItmeFilter, taskFilter});
        if (checkResult == null) {
            checkResult = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
        }
        checkResult.set("checkitem", "sca".equals(appNum) ? CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME : CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME);
        checkResult.set("calctaskrecord", checkTaskId);
        DynamicObjectCollection checkRsDetails = checkResult.getDynamicObjectCollection("entryentity");
        // Sequence numbers continue after existing details, so with 3 existing rows the new ones
        // get 4, 5 and so on.
        int index = checkRsDetails.size();
        for (CalcCheckDetailResultInfo info : infos) {
            DynamicObject detailInfo = checkRsDetails.addNew();
            detailInfo.set("seq", ++index);
            detailInfo.set("errordesc", info.getCheckDetailResult());
            detailInfo.set("suggest", ResManager.loadKDString("请检查主联副产品对应的“BOM”是否正确。", "NewStdCalculateHelper_14", "macc-cad-algox", new Object[0]));
        }
        checkResult.set("checkresultdesc", ResManager.loadKDString("查看详情", "NewStdCalculateHelper_6", "macc-cad-algox", new Object[0]));
        checkResult.set("checkresult", getStdCalcCheckLevel("sca".equals(appNum) ? CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME : CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME));
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
    }

    /**
     * Returns the level set for the check item in the cad_stdcalcnew check task, or an empty
     * string when none exists. deductCoByProductCost compares it with "2", and dealCheckResultInfo
     * stores it as the check result.
     */
    private static String getStdCalcCheckLevel(Long id) {
        QFilter filter = new QFilter("caltype", QCP.equals, "cad_stdcalcnew");
        filter.and(new QFilter("entryentity.checkitem", QCP.equals, id));
        DynamicObject checkTask = QueryServiceHelper.queryOne("cad_checktask", "entryentity.level level", new QFilter[]{filter});
        if (checkTask == null) {
            return "";
        }
        return checkTask.getString("level");
    }

    /**
     * 获取基于主产品的无BOM联副产品物料成本
     *
     * @param mainMaterialCost
     * @param coByMatInfoClassification
     * @return
     */
    private static Set<DynamicObject> getCopProductCosts(DynamicObject mainMaterialCost, CoByMatInfoClassification coByMatInfoClassification) {

        // Creates one result per without-BOM co-product by copying the main entries divided by its
        // quantity, for example a scaled main stdPrice of 4 with qty 2 giving 2. Unlike
        // createCoByProductCosts, it sets no keycol, aux property or tree entries, and price is
        // copied unchanged.
        List<CoByMaterialInfo> coByMaterialInfoListWithoutBom = coByMatInfoClassification.getCoByMaterialInfoListWithoutBom();
        Set<DynamicObject> copMaterialCosts = new HashSet<>(10);
        for (CoByMaterialInfo coByMaterialInfo : coByMaterialInfoListWithoutBom) {
            DynamicObject copMaterialCost = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
            //沿用主产品的卷算任务、卷算日期、成本类型
            copMaterialCost.set("task", mainMaterialCost.getLong("task"));
            copMaterialCost.set("calcdate", mainMaterialCost.getDate("calcdate"));
            copMaterialCost.set("costtype", mainMaterialCost.getLong("costtype.id"));
            copMaterialCost.set("material", coByMaterialInfo.getId());
            copMaterialCost.set("rootnode", mainMaterialCost.getString("rootnode"));
            copMaterialCost.set("treepath", mainMaterialCost.getString("treepath"));
            copMaterialCost.set("iscalccurlevel", mainMaterialCost.get("iscalccurlevel"));
            copMaterialCost.set("ismaindata", 1);
            copMaterialCost.set("isleaf", "0");
            DynamicObjectCollection mainEntrys = mainMaterialCost.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection entrys = copMaterialCost.getDynamicObjectCollection("entryentity");
            for (DynamicObject mainEntry : mainEntrys) {
                DynamicObject entry = entrys.addNew();
                entry.set("resource", mainEntry.getLong("resource.id"));
                entry.set("element", mainEntry.getLong("element.id"));
                entry.set("subelement", mainEntry.getLong("subelement.id"));
                entry.set("datatype", mainEntry.getString("datatype"));
                entry.set("activity", mainEntry.getString("activity"));
                entry.set("calcbasis", mainEntry.getString("calcbasis"));
                if ((mainEntry.getBigDecimal("qty")).compareTo(BigDecimal.ZERO) < 0 || (mainEntry.getBigDecimal("qty")).compareTo(BigDecimal.ZERO) > 0) {
                    entry.set("qty", mainEntry.getBigDecimal("qty").multiply(BigDecimal.ONE.divide(coByMaterialInfo.getQty(), 10, RoundingMode.HALF_UP)));
                }
                entry.set("price", mainEntry.getBigDecimal("price"));
                if ((mainEntry.getBigDecimal("stdPrice")).compareTo(BigDecimal.ZERO) < 0 || (mainEntry.getBigDecimal("stdPrice")).compareTo(BigDecimal.ZERO) > 0) {
                    entry.set("stdPrice", mainEntry.getBigDecimal("stdPrice").multiply(BigDecimal.ONE.divide(coByMaterialInfo.getQty(), 10, RoundingMode.HALF_UP)));
                }
            }
            copMaterialCosts.add(copMaterialCost);
        }
        return copMaterialCosts;
    }

    /**
     * Compares the seven fields as strings and treats null as "0", so a missing reference matches
     * an id of 0.
     */
    private static boolean isEqualEntry(DynamicObject mainEntry, DynamicObject copEntry) {
        List<String> fields = Arrays.asList("element.id", "subelement.id", "submaterial.masterid", "submatvers.id", "subauxproperty.id", "datatype", "calcbasis");
        for (String field : fields) {
            String mainEntryValue = mainEntry.getString(field) == null ? "0" : mainEntry.getString(field);
            String copEntryValue = copEntry.getString(field) == null ? "0" : copEntry.getString(field);
            if (!mainEntryValue.equals(copEntryValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The keys of the map are material master ids, so only results whose material is one of those
     * main products are loaded.
     */
    private static DynamicObject[] getMainMaterialsCostInfo(QFilter filter, Map<Long, CoByMatInfoClassification> mainMatAndCoByMatClassificationMap) {

        // Loads the results of these main materials that match the passed filter.
        QFilter matFilter = new QFilter("material", QCP.in, mainMatAndCoByMatClassificationMap.keySet());
        String selectPropertiesForMainMaterial = "id,calcdate,costtype,task,material.masterid materialId,rootnode,treepath,iscalccurlevel,entryentity.resource,entryentity.element,"
                + "entryentity.subelement,entryentity.submaterial,entryentity.submatvers,entryentity.subauxproperty,entryentity.qty,entryentity.stdprice,entryentity.price,entryentity.activity,"
                + "entryentity.datatype,entryentity.calcbasis";
        return BusinessDataServiceHelper.load("cad_calcsimulationresult", selectPropertiesForMainMaterial, new QFilter[]{matFilter, filter});
    }

    /**
     * Loads all co-product results in one call. Each with-BOM co-product info then gets the result
     * whose material master id equals its id, and when several match, the last one wins. The
     * nested loops compare classifications × co-products × results.
     */
    private static void setCostInfoForCoByMaterials(QFilter filter, Set<Long> coByMaterialIds, Map<Long, CoByMatInfoClassification> mainMatAndCoByMatClassificationMap) {
        QFilter coByMaterialIdsFilter = new QFilter("material", QCP.in, coByMaterialIds);
        coByMaterialIdsFilter.and(new QFilter("ismaindata", QCP.equals, 1));
        String selectProperties = "id,material.masterid copmaterialid,entryentity.element,entryentity.subelement,entryentity.submaterial,entryentity.submatvers,"
                + "entryentity.subauxproperty,entryentity.qty,entryentity.stdprice,entryentity.price,entryentity.datatype,entryentity.calcbasis";
        DynamicObject[] coByMaterialCostInfoList = BusinessDataServiceHelper.load("cad_calcsimulationresult", selectProperties, new QFilter[]{coByMaterialIdsFilter, filter});
        for (Map.Entry<Long, CoByMatInfoClassification> entrySet : mainMatAndCoByMatClassificationMap.entrySet()) {
            CoByMatInfoClassification coByMatInfoClassification = entrySet.getValue();
            for (CoByMaterialInfo coByMaterialInfo : coByMatInfoClassification.getCoByMaterialInfoListWithBom()) {
                for (DynamicObject coByMaterialCostInfo : coByMaterialCostInfoList) {
                    if (coByMaterialCostInfo.getString("material.masterid").equals(String.valueOf(coByMaterialInfo.getId()))) {
                        coByMaterialInfo.setCostInfo(coByMaterialCostInfo);
                    }
                }
            }
        }
    }

    /**
     * Each BOM line (main material, co-product, qty) becomes a CoByMaterialInfo filed under its
     * main material. A co-product listed twice is added twice to the lists and the info list.
     */
    private static void assembleClassificationMap(DynamicObjectCollection bomSettingInfoList, Map<Long, CoByMatInfoClassification> mainMatAndCoByMatClassificationMap, Set<Long> materialIdsWithBom) {
        for (DynamicObject bomSettingInfo : bomSettingInfoList) {
            Long mainMaterialId = bomSettingInfo.getLong("materialid");
            Long coByMaterialId = bomSettingInfo.getLong("copentrymaterialid");
            BigDecimal coByMaterialQty = bomSettingInfo.getBigDecimal("copentryqty");
            CoByMaterialInfo coByMaterialInfo = new CoByMaterialInfo();
            coByMaterialInfo.setId(coByMaterialId);
            coByMaterialInfo.setQty(coByMaterialQty);
            CoByMatInfoClassification coByMatInfoClassification = mainMatAndCoByMatClassificationMap.get(mainMaterialId);
            if (coByMatInfoClassification == null) {
                coByMatInfoClassification = new CoByMatInfoClassification();
                mainMatAndCoByMatClassificationMap.put(mainMaterialId, coByMatInfoClassification);
            }
            if (materialIdsWithBom.contains(coByMaterialId)) {
                coByMatInfoClassification.getCoByMaterialInfoListWithBom().add(coByMaterialInfo);
            } else {
                coByMatInfoClassification.getCoByMaterialInfoListWithoutBom().add(coByMaterialInfo);
            }
            coByMatInfoClassification.getTotalCoByMaterialIds().add(coByMaterialId);
            coByMatInfoClassification.getTotalCoByMaterialInfoList().add(coByMaterialInfo);
        }

    }

    /**
     * 返回有BOM的联副产品物料ID
     *
     * @param filter
     * @param bomSettingInfoList
     * @return
     */
    private static Set<Long> getMaterialIdsWithBom(QFilter filter, DynamicObjectCollection bomSettingInfoList) {
        // A co-product counts as having a BOM when the cost type has an audited, enabled,
        // drill-down BOM setting for it. The result holds the material master ids of those
        // settings' BOMs.
        Set<Long> totalCoByMaterialBomSettings = new HashSet<>();
        for (DynamicObject bomSettingInfo : bomSettingInfoList) {
            Long coByMaterialId = bomSettingInfo.getLong("copentrymaterialid");
            totalCoByMaterialBomSettings.add(coByMaterialId);
        }
        QFilter matFilter = new QFilter("material", QCP.in, totalCoByMaterialBomSettings);
        matFilter.and("status", QCP.equals, "C");
        matFilter.and("enable", QCP.equals, "1");
        matFilter.and("isdowncalc", QCP.equals, "1");
        DynamicObjectCollection bomSettingList = QueryServiceHelper.query("cad_bomsetting", "bom", new QFilter[]{filter, matFilter});
        Set<Long> totalCoByMaterialBomList = new HashSet<>();
        for (DynamicObject bomSettingInfo : bomSettingList) {
            Long coByMaterialId = bomSettingInfo.getLong("bom");
            totalCoByMaterialBomList.add(coByMaterialId);
        }
        DynamicObjectCollection coByMaterialIdListWithBom = QueryServiceHelper.query("cad_costbom", "material.masterid material",
                new QFilter[]{new QFilter("id", QCP.in, totalCoByMaterialBomList)});
        return coByMaterialIdListWithBom.stream().map(item -> item.getLong("material")).collect(Collectors.toSet());
    }

    /**
     * 获取BOM用料清单关联参数
     */
    public static Map<String, String> getBomSetRelatPara(Long costTypeId) {
        // Maps keycol to "yield@loss@validperiod@bomtype@bom" from audited, enabled BOM settings
        // of the cost type. The first setting seen per keycol wins, and a null or 0 cost type
        // gives an empty map. Null values are appended as the text "null", which saveMatCostInfo
        // reads as 0 for bomtype and bom.
        Map<String, String> relatedParams = new HashMap<>(10);
        if (costTypeId == null || costTypeId == 0) {
            return relatedParams;
        }
        QFilter filter = new QFilter("costtype", QCP.equals, costTypeId);
        filter.and(new QFilter("status", QCP.equals, "C"));
        filter.and(new QFilter("enable", QCP.equals, "1"));
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting",
                "keycol,material,bomversion,auxprop,consideryieldrate,considersubmaterialloss,considervalidperiod,bomtype,bom", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(bomSettings)) {
            return relatedParams;
        }
        for (DynamicObject bomSetting : bomSettings) {
            String matkey = bomSetting.getString("keycol");
            if (!relatedParams.containsKey(matkey)) {
                StringBuilder matVal = new StringBuilder();
                matVal.append(bomSetting.getString("consideryieldrate")).append("@");
                matVal.append(bomSetting.getString("considersubmaterialloss")).append("@");
                matVal.append(bomSetting.getString("considervalidperiod")).append("@");
                matVal.append(bomSetting.getString("bomtype")).append("@");
                matVal.append(bomSetting.getString("bom"));
                relatedParams.put(matkey, matVal.toString());
            }
        }
        return relatedParams;
    }

    /**
     * 获取工艺路线关联参数
     */
    public static Map<String, String> getRuteSetRelatPara(Long costTypeId) {
        // Maps keycol to "preparetime@router". Settings of router type "C" go under key "0", with
        // later ones overwriting earlier ones, and saveMatCostInfo prefers that entry for every
        // keycol. For other settings the first one per keycol wins.
        Map<String, String> relatedParams = new HashMap<>(10);
        if (costTypeId == null || costTypeId == 0) {
            return relatedParams;
        }
        QFilter filter = new QFilter("costtype", QCP.equals, costTypeId);
        filter.and(new QFilter("status", QCP.equals, "C"));
        filter.and(new QFilter("enable", QCP.equals, "1"));
        DynamicObjectCollection ruteSettings = QueryServiceHelper.query("cad_routersetting",
                "materialentry.material.masterid matid,materialentry.auxpty auxpty,materialentry.keycol keycol,considerpreparetime,routertype,router", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(ruteSettings)) {
            return relatedParams;
        }
        for (DynamicObject ruteSetting : ruteSettings) {
            if ("C".equals(ruteSetting.getString("routertype"))) {
                relatedParams.put("0", ruteSetting.getString("considerpreparetime") + "@" + ruteSetting.getString("router"));
                continue;
            }
            if (!(relatedParams.containsKey(ruteSetting.getString("keycol")))) {
                relatedParams.put(ruteSetting.getString("keycol"), ruteSetting.getString("considerpreparetime") + "@" + ruteSetting.getString("router"));
            }
        }
        return relatedParams;
    }

    /**
     * 联副产品扣减成本之后校验，检查含联副产品的主产品标准成本不小于0
     *
     * @param standCostCalcParam
     * @param byProductCostUvaliSet
     * @return
     */
    public static String dealCheckResultForAfterCalc(CalcStandCostCalcParam standCostCalcParam, Set<String> byProductCostUvaliSet) {
        // When the by-product check is on, it writes details for failing products, with the source
        // BOM entity taken from the rule setting and cad_costbom by default. It then asks for the
        // first failing check item. If there is one, it deletes this task's results, tracking
        // results and purchase-price results for the cost type, plus the named save record.
        // Returns that item, or null when the check is off.
        String noPassCheckItem = null;
        if (standCostCalcParam.isExecutByProductsStdCostChecker() && !CadEmptyUtils.isEmpty(byProductCostUvaliSet)) {
            DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());
            String srcEntity = "cad_costbom";
            if (bomRuleSettingObj != null) {
                srcEntity = bomRuleSettingObj.getString("srcbom");
            }
            dealCheckResultInfo(srcEntity, standCostCalcParam.getCheckTaskId(), byProductCostUvaliSet, standCostCalcParam, standCostCalcParam.getAppNum());
        }

        if (standCostCalcParam.isExecutByProductsStdCostChecker()) {
            noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
            if (CadEmptyUtils.isEmpty(noPassCheckItem)) {
                return noPassCheckItem;
            }
            QFilter filter = new QFilter("costtype", QCP.equals, standCostCalcParam.getCostTypeId());
            if (standCostCalcParam.isCalcCurLevel()) {
                // not_in the success set keeps the results of products that passed when only the
                // current level was rolled.
                filter.and(new QFilter("keycol", QCP.not_in, standCostCalcParam.getCheckSuccessProducts()));
            }

            QFilter taskFilter = new QFilter("task", QCP.equals, standCostCalcParam.getTaskId());

            DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[]{filter, taskFilter});
            DeleteServiceHelper.delete("cad_trackstdcalcresult", new QFilter[]{filter,taskFilter});
            if (standCostCalcParam.isSaveRecord()) {
                QFilter recordFilter = new QFilter("name", QCP.equals, standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[]{filter, recordFilter});
            }
            DeleteServiceHelper.delete("cad_calcpurprices", new QFilter[]{filter, taskFilter});
        }
        return noPassCheckItem;
    }

    /**
     * 返写卷算任务和校验任务的执行记录
     *
     * @param taskId
     * @param checkTaskId
     * @param successCount
     * @param failMatCount
     * @param failCheckCount
     */
    public static void updateRecord(Long taskId, Long checkTaskId, Long successCount, Long failMatCount, int[] failCheckCount) {
        // Updates the roll-up task record and the check task record. failCheckCount holds the
        // failed count, the reminder count and the check time in ms at indexes 0, 1 and 2. The
        // task record gets its elapsed seconds since starttime and a JSON of counts, and the check
        // record gets the check time rounded up. Both get status "2" when any check failed, else
        // "4" with reminders, else "3". TX.notSupported runs the update outside any surrounding
        // transaction.
        TXHandle h = TX.notSupported();
        Throwable txError = null;
        try {
            QFilter filter = new QFilter("id", QCP.in, Arrays.asList(taskId, checkTaskId));
            DynamicObject[] records = BusinessDataServiceHelper.load("cad_calctaskrecord", "id,starttime,time,status,nextpagepara", new QFilter[]{filter});
            if (CadEmptyUtils.isEmpty(records)) {
                return;
            }
            net.sf.json.JSONObject jsonObject = new net.sf.json.JSONObject();
            jsonObject.put("successCount", successCount);
            jsonObject.put("failMatCount", failMatCount);
            jsonObject.put("failCheckCount", failCheckCount[0]);
            jsonObject.put("remaindCheckCount", failCheckCount[1]);

            for (DynamicObject record : records) {
                long time = TimeUtils.getSecond(record.getDate("starttime"), new Date());
                if (taskId.equals(record.getLong("id"))) {
                    //卷算时间为0，默认为1s
                    record.set("time", time == 0 ? 1 : time);
                    record.set("nextpagepara", jsonObject.toString());
                } else {
                    //校验耗时按毫秒向上取整为秒，至少1s
                    int custime = failCheckCount[2];
                    // Examples: 2500 ms gives 2 s plus 1 for the remainder, so 3. 3000 ms gives 3,
                    // and 0 ms gives 1.
                    long sec = custime / 1000;
                    long submsec = custime % 1000;
                    if (sec == 0 || submsec != 0) {
                        sec = sec + 1;
                    }
                    record.set("time", sec);
                }
                //存在校验失败项
                if (failCheckCount[0] > 0) {
                    record.set("status", "2");
                    continue;
                }
                //存在提醒项
                if (failCheckCount[1] > 0) {
                    record.set("status", "4");
                    continue;
                }
                //全部通过
                record.set("status", "3");
            }
            SaveServiceHelper.update(records);
        } catch (Throwable e) {
            txError = e;
            throw e;
        } finally {
            if (h != null) {
                if (txError != null) {
                    try {
                        h.close();
                    } catch (Throwable closeError) {
                        txError.addSuppressed(closeError);
                    }
                } else {
                    h.close();
                }

            }
        }

    }

    /**
     * 获取当前成本类型已生成成本的keycol最大生效日期
     * @param tarCostTypeId 目标成本类型
     * @return
     */
    public static Map<Long, Date> getMatCostMaxEffectDate(Long tarCostTypeId, Set<Long> keyColIds) {
        // Returns the latest effective date per keycolid in T_BD_MATCOSTINFO for the cost type. It
        // uses raw SQL in batches of 10000 ids written into the statement as numbers, with the
        // cost type bound as a parameter. Empty input gives an empty map.
        Map<Long, Date> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(keyColIds)) return result;
        // 1.拼接keyColId
        Set<String> colIds = new HashSet<>(keyColIds.size());
        for (Long keyColId : keyColIds) colIds.add(String.valueOf(keyColId));
        for (List<String> colIdList : Lists.partition(new ArrayList<>(colIds), 10000)) {
            // 2.语句执行
            String sql = "SELECT FKEYCOLID,MAX(FEFFECTDATE) FEFFECTDATE FROM T_BD_MATCOSTINFO WHERE FCOSTTYPEID = ? AND FKEYCOLID IN ("
                    + String.join(",", colIdList) + ") GROUP BY FKEYCOLID;";
            Object[] params = {
                    new SqlParameter(":FCOSTTYPEID", Types.BIGINT, tarCostTypeId)
            };
            String algoKey = "NewStdCalculateHelper.getMatCostMaxEffectDate.T_BD_MATCOSTINFO";
            DBRoute route = DBRoute.of("cal");
            DataSet datas = DB.queryDataSet(algoKey, route, sql, params);
            if (datas == null || datas.isEmpty()) continue;
            // 3.数据封装
            for (Iterator<Row> it = datas.iterator(); it.hasNext();) {
                Row row = it.next();
                result.put(row.getLong("FKEYCOLID"), row.getDate("FEFFECTDATE"));
            }
            DataSetUtils.colse(datas);
        }

        return result;
    }

    /**
     * 获取各种成本对象当前成本类型的最大失效日期
     * @return
     */
    public static Map<Long, Date> getExistMaxExpdate(String entityName, Long tarCostTypeId , Set<Long> keyColIds) {
        // Returns the latest expiry date per keycolid among rows before the far-future cutoff, so
        // open-ended rows are ignored and a keycolid with only such rows is absent. An empty
        // entity name or empty id set gives an empty map.
        Map<Long, Date> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(entityName) || CadEmptyUtils.isEmpty(keyColIds)) return result;
        // 1.获取实体对应表名
        String tableName = null;
        // Maps entity name to table name. Any name not listed leaves tableName null, and the
        // method returns an empty map.
        switch (entityName) {
            case "cad_matcostinfo":
                tableName = "T_BD_MATCOSTINFO";
                break;
            case "cad_calceffectiveresult":
                tableName = "T_CAD_CALCEFFECTIVERESULT";
                break;
            case "cad_trackstdcalcresult":
                tableName = "T_CAD_TRACKCALCRESUT";
                break;
            case "cad_bomsetting":
                tableName = "T_CAD_BOMSETTING";
                break;
            case "cad_calcpurprices":
                tableName = "T_CAD_PURPRICES";
                break;
            case "cad_outsourceprice":
                tableName = "T_CAD_OUTSOURCEPRICE";
                break;
        }
        if (CadEmptyUtils.isEmpty(tableName)) return result;

        String algoKey = "NewStdCalculateHelper.getExistMaxExpdate." + tableName;
        DBRoute route = DBRoute.of("cal");

        // 2.拼接keyColId
        Set<String> colIds = new HashSet<>(keyColIds.size());
        for (Long keyColId : keyColIds) colIds.add(String.valueOf(keyColId));

        // Ids are inlined in batches of 10000, and each batch's rows are added to one result map.
        for (List<String> colIdList : Lists.partition(new ArrayList<>(colIds), 10000)) {
            // 3.语句执行
            String sql = "SELECT FKEYCOLID,MAX(FEXPDATE) FEXPDATE "
                    + " FROM " + tableName + " WHERE FCOSTTYPEID = ? AND FKEYCOLID IN ("
                    + String.join(",", colIdList) + ") AND FEXPDATE<'2999-12-31 23:59:59' "
                    + " GROUP BY FKEYCOLID;";
            Object[] params = {
                    new SqlParameter(":FCOSTTYPEID", Types.BIGINT, tarCostTypeId)
            };
            DataSet datas = DB.queryDataSet(algoKey, route, sql, params);
            if (datas == null || datas.isEmpty()) continue;

            // 4.数据封装
            for (Iterator<Row> it = datas.iterator(); it.hasNext();) {
                Row row = it.next();
                result.put(row.getLong("FKEYCOLID"), row.getDate("FEXPDATE"));
            }
            DataSetUtils.colse(datas);
        }
        return result;
    }

    /**
     * 获取资源产出、资源费率的最大失效日期
     * @param entityName
     * @param tarCostTypeId
     * @return
     */
    public static Map<String, Date> getExistMaxExpdateByResource(String entityName, Long tarCostTypeId){
        // For the resource output and resource rate entities, returns the latest expiry date per
        // dimension combination for the cost type, keyed by getKey over the grouping columns. Any
        // other entity gives an empty map. Example key: material 1, null aux property and resource
        // 9 give "1#0#9#".
        Map<String, Date> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(entityName) ) return result;
        if (!"cad_resourcerate".equals(entityName) && !"cad_resourceout".equals(entityName)) return result;

        // 1.获取实体对应表名
        String tableName = null;
        String sql = "";
        String fields = "";
        switch (entityName) {
            case "cad_resourceout":
                tableName = "T_CAD_RESOURCEOUT";
                fields = "fmaterialid,fauxptyid,fresourceid";
                sql = "SELECT " + fields + ",MAX(fexpdate) FEXPDATE FROM " + tableName + " WHERE FCOSTTYPEID = ?"
                        +" GROUP BY " + fields ;
                break;
            case "cad_resourcerate":
                tableName = "T_CAD_RESOURCERATE";
                fields = "fworkcenterid,fresourceid";
                sql = "SELECT " + fields + ",MAX(fexpdate) FEXPDATE FROM " + tableName + " WHERE FCOSTTYPEID = ?"
                        +" GROUP BY " + fields ;
                break;
        }
        if (CadEmptyUtils.isEmpty(tableName)) return result;

        // 2.语句执行
        String algoKey = "NewStdCalculateHelper.getExistMaxExpdateByResource." + tableName;
        DBRoute route = DBRoute.of("cal");
        Object[] params = {
                new SqlParameter(":FCOSTTYPEID", Types.BIGINT, tarCostTypeId)
        };
        DataSet datas = DB.queryDataSet(algoKey, route, sql, params);
        if (datas == null || datas.isEmpty()) return result;
        // 3.数据封装
        for (Iterator<Row> it = datas.iterator(); it.hasNext();) {
            Row row = it.next();
            result.put(getKey(fields.split(","), row), row.getDate("FEXPDATE"));
        }
        DataSetUtils.colse(datas);
        return result;
    }

    /**
     * Appends each field's value followed by "#", with a null value written as "0".
     */
    private static String getKey(String[] fields,Row row) {
        StringBuilder sg = new StringBuilder();
        for (String field : fields) {
            sg.append(row.get(field)!= null ? row.getString(field) : "0");
            sg.append("#");
        }
        return sg.toString();
    }
}
