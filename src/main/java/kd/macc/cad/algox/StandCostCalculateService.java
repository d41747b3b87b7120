/*
 * Rolls up standard costs by expanding BOMs into per-tree node sets and running AlgoX jobs that
 * compute and store each tree's cost. A run either starts at doCheckCalculate, which checks
 * legality and then calls calculate, or at calculateForStruct for tracking-number (configured BOM)
 * roll-ups. calculate runs calculateInner and then calculateForPurMaterial. calculateInner
 * computes process route costs and caches the expanded BOM as batches of whole trees. It then
 * routes each batch through batchCalByBoomTreeDataSet, after splitting off trees that hold
 * co-/by-products and dropping trees with check failures. The bizLogger field and the mutable
 * StandCostCalcParam carry state between these methods. Task progress moves 10% after route costs,
 * 70% across batches and 95 at the end of calculateInner, then 100 in the entry methods' finally
 * blocks.
 */
package kd.macc.cad.algox;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.algox.Data.BOMExpandDataSet;
import kd.macc.cad.algox.Data.BOMExpandNode;
import kd.macc.cad.algox.Data.CheckResult;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.calc.helper.CalcCheckerHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.CostTypeHelper;
import kd.macc.cad.algox.calc.helper.NewStdCalculateHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.function.BOMExpand;
import kd.macc.cad.algox.function.NewFinishFunction;
import kd.macc.cad.algox.function.ProcessRouteCost;
import kd.macc.cad.algox.function.StandCostCalculationFunction;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.lock.RedisBatchLock;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.DateUtils;

/***
 * 基于AlgoX框架的标准成本卷算服务
 */
public class StandCostCalculateService {

    private static final Log logger = LogFactory.getLog(StandCostCalculateService.class);

    /**
     * Replaced at the start of calculate, calculateForStruct and doCheckCalculate.
     * calculateForPurMaterial(StandCostCalcParam) writes to it, so that method relies on one of
     * those entry methods having set it earlier on the same instance.
     */
    private BizLogger bizLogger = null;

    /**
     * 卷算服务入口
     *
     * @param standCostCalcParam
     */
    public void calculate(StandCostCalcParam standCostCalcParam) {
        // A fresh logger is tagged with the task and cost type and stored on the param, so helpers
        // that read it from the param log to the same task. When doCheckCalculate calls in here,
        // this replaces the logger that doCheckCalculate created, and its later error write uses
        // this one.
        this.bizLogger = new BizLogger();
        this.bizLogger.setTaskId(standCostCalcParam.getTaskId());
        this.bizLogger.setCostTypeId(standCostCalcParam.getCostTypeId());
        // Set before any BOM expansion or pricing reads the param, since those steps may depend on
        // whether material versions are in use.
        standCostCalcParam.setUseMatVersion(CostTypeHelper.isUseMatVersion(standCostCalcParam.getCostTypeId()));
        standCostCalcParam.setBizLogger(bizLogger);

        this.bizLogger.writeInfo(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"),
            ResManager.loadKDString("开始进行卷算", "StandCostCalculateService_1", "macc-cad-algox"));

        try {
            // With a null CheckResult, calculateInner runs the legality check and BOM expansion
            // itself. Otherwise it reuses the cached batches from an earlier checkData call.
            this.calculateInner(standCostCalcParam, standCostCalcParam.getCheckResult());

            // 指定产品且非当前级卷算时，存在未通过的检查项则不卷算外购件
            if (standCostCalcParam.getScopetype() == 1 && !standCostCalcParam.isCalcCurLevel()) {
                // A null item list asks for every failed check item, not a chosen subset. Any
                // failure found skips the purchased-material pass for a specified-products run.
                String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
                if (CadEmptyUtils.isEmpty(noPassCheckItem)) {
                    // Drops the param's reference to the check result and its cached batches
                    // before the purchased-material pass, which does not use them.
                    standCostCalcParam.setCheckResult(null);
                    this.calculateForPurMaterial(standCostCalcParam);
                }
            } else {
                standCostCalcParam.setCheckResult(null);
                this.calculateForPurMaterial(standCostCalcParam);
            }
        } catch (Exception exp) {
            // The exception is logged to both logs and rethrown. The finally block still updates
            // progress and the report.
            logger.error("卷算出错:" + exp.getMessage(), exp);
            this.bizLogger.writeError(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"),
                exp);
            throw exp;
        } finally {
            // 合法性检查不更新成本中心汇总计算进度
            if (CadEmptyUtils.isEmpty(standCostCalcParam.getCheckType())) {
                // Runs on success and on failure alike. calculateForPurMaterial's own finally has
                // already made the same two calls when it ran, so they repeat here.
                TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                    standCostCalcParam.getTaskId(), 100, 1);
                StdCalculateHelper.updateReport(standCostCalcParam);
            }
        }
    }

    /**
     * 根据跟踪号卷算服务入口
     *
     * @param standCostCalcParam
     */
    public void calculateForStruct(StandCostCalcParam standCostCalcParam) {
        // 配置bom为空，直接跳过
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getManuOrgConfigBomInfoJsStrList())) {
            // This early return comes before the try block, so no report is created and progress
            // is not touched.
            return;
        }

        // Purges old route-cost records before new ones are computed for this run.
        clearProcessRouterCost(standCostCalcParam);

        StdCalculateHelper.createReport(standCostCalcParam,
            ResManager.loadKDString("跟踪号成本自动卷算合法性检查", "StandCostCalculateService_10", "macc-cad-algox"),
            ResManager.loadKDString("跟踪号成本自动卷算", "StandCostCalculateService_11", "macc-cad-algox"));

        // Gets a HashSet copy of the scope infos, so clearing the list further down does not
        // change the set handed over here.
        StdCalculateHelper.updateRecordMatInfoBeforeCalc(standCostCalcParam.getTaskId(), standCostCalcParam.getCheckTaskId()
            , standCostCalcParam.getScopetype(), new HashSet<>(standCostCalcParam.getWizardMatScopInfos()));

        // The logger is created only after the report and record helpers have run, so those
        // helpers never see it.
        this.bizLogger = new BizLogger();
        this.bizLogger.setTaskId(standCostCalcParam.getTaskId());
        this.bizLogger.setCostTypeId(standCostCalcParam.getCostTypeId());
        standCostCalcParam.setBizLogger(bizLogger);

        // The struct variant of preparation is used here, followed by the same expand step that
        // checkDataInner uses.
        BOMExpand bomExpand = new BOMExpand();
        bomExpand.setStandCostCalcParam(standCostCalcParam);
        bomExpand.prepareDataForStruct();
        bomExpand.expand();
        BOMExpandDataSet dataSet = bomExpand.getBomExpandResult();

        // Checks run on the expanded trees before the tracking-number scope is cleared at the next
        // step.
        StandCalcCheckHelper.doCheckForStruct(standCostCalcParam);

        // 释放跟踪号范围过滤
        standCostCalcParam.getWizardMatScopInfos().clear();
        // Route costs for the struct run are computed after the scope is released. The router map
        // is cleared once they are computed, because only processRouteCost is passed on to the
        // batches.
        ProcessRouteCost processRouteCost = new ProcessRouteCost();
        processRouteCost.setStandCostCalcParam(standCostCalcParam);
        processRouteCost.calcAllProcessRouteCostForStruct();
        standCostCalcParam.getRouterIdAndRouterObjMap().clear();

        // countBomTree returns the number of non-common-part trees at index 0 and common-part
        // trees at index 1. Their sum is later added to progress at the end of the try block.
        int[] countArray = dataSet.countBomTree();
        int nonPartTreeCount = countArray[0];
        int partTreeCount = countArray[1];
        DataSet bomExpandDataSet = dataSet.toDataSet();
        // Everything from here runs inside the try, so the finally block sets progress to 100 and
        // updates the report even on the early returns below.
        try {
            if (bomExpandDataSet.isEmpty()) {
                return;
            }

            // Previous results are cleared only once there is expanded data to replace them.
            NewStdCalculateHelper.clearCalcResultForStruct(standCostCalcParam);
            this.bizLogger.writeInfo(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"),
                ResManager.loadKDString("清除上一次结果", "StandCostCalculateService_2", "macc-cad-algox"));

            Map<Long, Set<Long>> partBomInTrees = dataSet.getPartBomInTrees();

            this.bizLogger.writeInfo(
                ResManager.loadKDString("构建BOM树、嵌套检查", "StandCostCalculateService_3", "macc-cad-algox"),
                String.format(ResManager.loadKDString("非公共件BOM树%1$s个，公共件BOM树%2$s个",
                    "StandCostCalculateService_9", "macc-cad-algox"), nonPartTreeCount, partTreeCount));
            int bomTreeCount = nonPartTreeCount + partTreeCount;
            // The whole struct run is treated as one final batch. So each
            // batchCalByBoomTreeDataSet call below runs dealFinalResult, which means twice when
            // co-products split the data into two runs.
            standCostCalcParam.getConfigBomInfoList().clear();

            standCostCalcParam.setLastBatchCalculate(true);

            // 全部有联产品的BomTree根节点Id
            Set<String> bomTreeRootIdWithByPro = new HashSet<>(10);
            // 只用卷算的BomTree根节点Id
            Set<String> onlyCalcBomTreeRootIds = new HashSet<>(10);
            // Trees are classified by co-/by-product keycols and by the tracked
            // configured-material keycols. A copy is passed so the DataSet here stays usable for
            // the filters below.
            if (!CadEmptyUtils.isEmpty(standCostCalcParam.getCoByProductWithBom())
                    || !CadEmptyUtils.isEmpty(standCostCalcParam.getMatConfigCodeTrackNumMap().keySet())) {
                this.getBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCoByProductWithBom(), standCostCalcParam.getMatConfigCodeTrackNumMap().keySet(), bomTreeRootIdWithByPro, onlyCalcBomTreeRootIds);
            }

            // 当前级卷算时，排除检查失败物料所在的BOM树
            Set<String> notNeedCalBomTreeRootId = new HashSet<>(10);
            if (standCostCalcParam.isCalcCurLevel()) {
                // Only current-level runs exclude trees that contain materials which failed the
                // check.
                notNeedCalBomTreeRootId = getNotNeedCalBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCheckFailMaterials());
            }

            // 只用卷算的BomTree根节点Id
            onlyCalcBomTreeRootIds.removeAll(notNeedCalBomTreeRootId);
            // 全部有联产品的BomTree根节点Id
            bomTreeRootIdWithByPro.removeAll(notNeedCalBomTreeRootId);

            // In this method an empty set ends the run. calculateInner instead treats an empty set
            // as no restriction.
            if (CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                logger.info("需要卷算的跟踪号物料根节点为空，结束计算。");
                return;
            }

            // 没有联产品时，直接卷算
            if (CadEmptyUtils.isEmpty(bomTreeRootIdWithByPro)) {
                // Root ids are joined without quotes, so the set {"101","205"} gives the
                // expression bomTreeRootId in (101,205).
                bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in (" + String.join(",", onlyCalcBomTreeRootIds) + ")");
                this.batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
            } else {
                // 拆分为两部分，一部分是联产品卷算、另一部分是正产品卷算
                // 1、联产品卷算
                DataSet bomExpandDataSetWithByPro = bomExpandDataSet.copy().filter("bomTreeRootId in (" + String.join(",", bomTreeRootIdWithByPro) + ")");
                // 2、正产品卷算
                bomExpandDataSet = bomExpandDataSet.copy().filter("bomTreeRootId in (" + String.join(",", onlyCalcBomTreeRootIds) + ")");
                // 3、卷算联产品
                if (!bomExpandDataSetWithByPro.isEmpty()) {
                    this.batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSetWithByPro);
                }
                // 4、卷算正产品
                if (!bomExpandDataSet.isEmpty()) {
                    this.batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
                }
            }

            // Adds one unit per BOM tree counted earlier. The finally block then sets progress to
            // 100 regardless.
            TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), bomTreeCount);
        } catch (Exception exp) {
            logger.error("销售订单成本卷算出错:" + exp.getMessage(), exp);
            // Logged and rethrown, as in calculate.
            this.bizLogger.writeError(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"), exp);
            throw exp;
        } finally {
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100,
                    1);
            StdCalculateHelper.updateReport(standCostCalcParam);
        }
    }

    /**
     * 核心Drive程序
     *
     * @param standCostCalcParam
     * @param checkResult
     */
    public void calculateInner(StandCostCalcParam standCostCalcParam, CheckResult checkResult) {
        // 公共件BOM树成员Map，Key：物料内码，Value：所属BOM树内码列表
        Map<Long, Set<Long>> partBomInTrees = null;

        // Route costs for every route are computed once, before any batch. The same
        // ProcessRouteCost instance is then handed to each AlgoX job.
        this.clearProcessRouterCost(standCostCalcParam);
        ProcessRouteCost processRouteCost = new ProcessRouteCost();
        processRouteCost.setStandCostCalcParam(standCostCalcParam);
        processRouteCost.calcAllProcessRouteCost();
        standCostCalcParam.getRouterIdAndRouterObjMap().clear();

        // 进度增加10%
        TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 10);

        // Gets the BOM batches either from a fresh check or from the supplied CheckResult,
        // together with the map of common parts to the trees that contain them.
        List<DataSet> checkDataSetCaches = null;
        if (checkResult == null) {
            CheckResult result = this.checkDataInner(standCostCalcParam);
            checkDataSetCaches = result.getCheckDataSetCaches();
            partBomInTrees = result.getPartBomInTrees();
        } else {
            checkDataSetCaches = checkResult.getCheckDataSetCaches();
            partBomInTrees = checkResult.getPartBomInTrees();
        }

        this.bizLogger.writeInfo(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"),
            ResManager.loadKDString("从缓存中加载BOM树", "StandCostCalculateService_7", "macc-cad-algox"));

        // 各批次总共进度一共70%
        double percentPerEach = (double) 70 / checkDataSetCaches.size();

        // Clearing happens only when there is at least one batch. Tracking-number runs clear
        // through the struct variant.
        if (checkDataSetCaches.size() > 0) {
            if (standCostCalcParam.isTrackCalc()) {
                NewStdCalculateHelper.clearCalcResultForStruct(standCostCalcParam);
            } else {
                NewStdCalculateHelper.clearCalcResult(standCostCalcParam);
            }
            this.bizLogger.writeInfo(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"),
                ResManager.loadKDString("清除上一次结果", "StandCostCalculateService_2", "macc-cad-algox"));
        }

        // index counts only non-null batches and is used just for log messages.
        int index = 1;

        logger.info("卷算开始");
        for (int cacheIndex = 0; cacheIndex < checkDataSetCaches.size(); cacheIndex++) {
            logger.info("第{}批卷算开始", index);
            DataSet bomExpandDataSet = checkDataSetCaches.get(cacheIndex);
            if (bomExpandDataSet != null) {
                // The last-batch flag is set only when the final cache entry is non-null. It is
                // read later by buildCalcParam and by the dealFinalResult check.
                if (cacheIndex == checkDataSetCaches.size() - 1) {
                    standCostCalcParam.setLastBatchCalculate(true);
                }

                // This is this batch's share of the 70%, the step between the cumulative shares
                // before and after it. With 3 batches, percentPerEach is about 23.33, and
                // progressPercent comes out as 23, 24 and 23.
                long progressPercent = Math.round(percentPerEach * (cacheIndex + 1)) - Math.round(percentPerEach * cacheIndex);

                // 全部有联产品的BomTree根节点Id
                Set<String> bomTreeRootIdWithByPro = new HashSet<>(10);
                // 只用卷算的BomTree根节点Id
                Set<String> onlyCalcBomTreeRootIds = new HashSet<>(10);
                // Here the param's keycols act as the tracked set. Trees reached through one of
                // them, and not through a co-product keycol, go into onlyCalcBomTreeRootIds.
                if (!CadEmptyUtils.isEmpty(standCostCalcParam.getCoByProductWithBom())
                        || standCostCalcParam.isCalcCurLevel()) {
                    this.getBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCoByProductWithBom()
                        , new HashSet<>(standCostCalcParam.getKeycols()), bomTreeRootIdWithByPro, onlyCalcBomTreeRootIds);
                }

                // 当前级卷算时，排除检查失败物料所在的BOM树
                Set<String> notNeedCalBomTreeRootId = new HashSet<>(10);
                if (standCostCalcParam.isCalcCurLevel()) {
                    notNeedCalBomTreeRootId = getNotNeedCalBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCheckFailMaterials());
                }

                // 全部有联产品的BomTree根节点Id
                bomTreeRootIdWithByPro.removeAll(notNeedCalBomTreeRootId);

                // 没有联产品时，直接卷算
                if (CadEmptyUtils.isEmpty(bomTreeRootIdWithByPro)) {
                    logger.info("第{}批卷算，没有有BOM设置的联副产品", index);
                    if (!CadEmptyUtils.isEmpty(notNeedCalBomTreeRootId)) {
                        bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId not in (" + String.join(",", notNeedCalBomTreeRootId) + ")");
                    }
                    // 只用卷算的BomTree根节点Id
                    if (!CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                        bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in (" + String.join(",", onlyCalcBomTreeRootIds) + ")");
                    }
                    this.batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
                } else {
                    // 拆分为两部分，一部分是联产品卷算、另一部分是正产品卷算

                    // 当前级卷算时，不卷算暂不需要卷算的BOM树
                    // 1、联产品卷算
                    logger.info("第{}批卷算，存在有BOM设置的联副产品", index);
                    DataSet bomExpandDataSetWithByPro = bomExpandDataSet.filter("bomTreeRootId in (" + String.join(",", bomTreeRootIdWithByPro) + ")");
                    // 2、正产品卷算
                    bomTreeRootIdWithByPro.addAll(notNeedCalBomTreeRootId);
                    bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId not in (" + String.join(",", bomTreeRootIdWithByPro) + ")");
                    // 3、卷算联产品
                    if (!bomExpandDataSetWithByPro.isEmpty()) {
                        this.batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSetWithByPro);
                    }
                    // 只用卷算的BomTree根节点Id
                    if (!CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                        bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in (" + String.join(",", onlyCalcBomTreeRootIds) + ")");
                    }
                    // 4、卷算正产品
                    if (!bomExpandDataSet.isEmpty()) {
                        this.batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
                    }
                }

                // Progress is added only for batches that were processed. A null cache entry adds
                // nothing.
                index++;

                TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(),
                        (int) progressPercent);
            }
        }

        logger.info("卷算结束");
        // Progress is fixed at 95 whatever the batch shares summed to. calculateForPurMaterial
        // then adds 5, and the entry methods set 100.
        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 95,
                1);
    }

    /**
     * @Title: getBomTreeRootId
     * @Description: 按联副产品及指定物料获取BOM树根节点Id
     * @param bomExpandDataSet bomExpandDataSet
     * @param coByProductWithBom coByProductWithBom
     * @param matConfigKCsByTrack matConfigKCsByTrack
     * @param bomTreeRootIdWithByPro bomTreeRootIdWithByPro
     * @param onlyCalcBomTreeRootIds onlyCalcBomTreeRootIds
     * @return void
     */
    private void getBomTreeRootId(DataSet bomExpandDataSet, List<String> coByProductWithBom
        , Set<String> matConfigKCsByTrack, Set<String> bomTreeRootIdWithByPro, Set<String> onlyCalcBomTreeRootIds) {
        // Each keycol is wrapped in single quotes so it becomes a string literal in the filter
        // expression; for example, A1 becomes 'A1'.
        Set<String> keycols = new HashSet<>(10);
        for (String s : coByProductWithBom) {
            String str = "'" + s + "'";
            keycols.add(str);
        }
        for (String s : matConfigKCsByTrack) {
            String str = "'" + s + "'";
            keycols.add(str);
        }
        // With nothing to match, both output sets are left as they were.
        if (CadEmptyUtils.isEmpty(keycols)){
            return;
        }

        // Returns one row per matching node, so a tree holding several matches is seen several
        // times. The output sets remove those duplicates.
        DataSet dataSet = bomExpandDataSet.filter("keycol in (" + String.join(",", keycols) + ")").select("keycol,bomTreeRootId");
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String keycol = row.getString("keycol");
            String bomTreeRootId = row.getString("bomTreeRootId");
            if (CadEmptyUtils.isEmpty(bomTreeRootId)) {
                continue;
            }

            // A keycol that appears in both inputs counts as a co-product, so its tree goes only
            // to bomTreeRootIdWithByPro. The raw, unquoted keycol is used for the contains check.
            if (coByProductWithBom.contains(keycol) && bomTreeRootIdWithByPro != null) {
                bomTreeRootIdWithByPro.add(bomTreeRootId);
            } else if (onlyCalcBomTreeRootIds != null) {
                onlyCalcBomTreeRootIds.add(bomTreeRootId);
            }
        }
    }

    /**
     * @Title: getNotNeedCalBomTreeRootId
     * @Description: 获取暂不需要卷算的物料BOM - 检查失败的物料所在的BOM树
     * @param bomExpandDataSet bomExpandDataSet
     * @param checkFailMaterials checkFailMaterials
     * @return 暂不需要卷算的BOM树根节点Id
     */
    private Set<String> getNotNeedCalBomTreeRootId(DataSet bomExpandDataSet, Set<String> checkFailMaterials) {
        // Returns a new empty set for empty input, so callers can always call removeAll on the
        // result.
        Set<String> notNeedCalBomTreeRootId = new HashSet<>(10);
        if (CadEmptyUtils.isEmpty(checkFailMaterials)){
            return notNeedCalBomTreeRootId;
        }

        Set<String> keycols = new HashSet<>(10);
        for (String s : checkFailMaterials) {
            String str = "'" + s + "'";
            keycols.add(str);
        }

        // A failed material at any level of a tree excludes that whole tree's root.
        DataSet dataSet = bomExpandDataSet.filter("keycol in (" + String.join(",", keycols) + ")").select("bomTreeRootId");
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String bomTreeRootId = row.getString("bomTreeRootId");
            if (CadEmptyUtils.isEmpty(bomTreeRootId)) {
                continue;
            }
            notNeedCalBomTreeRootId.add(bomTreeRootId);
        }
        return notNeedCalBomTreeRootId;
    }

    /**
     * 根据BOM树数据批量卷算
     *
     * @param standCostCalcParam
     * @param partBomInTrees
     * @param processRouteCost
     * @param bomExpandDataSet
     */
    private void batchCalByBoomTreeDataSet(StandCostCalcParam standCostCalcParam, Map<Long, Set<Long>> partBomInTrees,
        ProcessRouteCost processRouteCost, DataSet bomExpandDataSet) {
        // Each call opens its own AlgoX session and commits it once, so the co-product and main
        // parts of a batch run as separate jobs.
        JobSession session = AlgoX.createSession("kd.macc.cad.algox.StandCostCal.calculate");
        Input bomExpandInput = new DataSetInput(bomExpandDataSet);
        DataSetX fullDs = session.fromInput(bomExpandInput);

        Object batch = StdCalculateHelper.getParamValue("batch");
        // Falls back to 500 when the batch parameter is absent. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        int writeToDBBatch = batch == null ? 500 : Integer.parseInt(String.valueOf(batch));
        // The snapshot is built on every call, so it takes up the last-batch flag as it stands at
        // that moment.
        CalcStandCostCalcParam calcStandCostCalcParam = this.buildCalcParam(standCostCalcParam);

        logger.info("2.计算非公共件，包括公共件");
        StandCostCalculationFunction fun2NonPart = new StandCostCalculationFunction();
        fun2NonPart.setProcessRouteCost(processRouteCost);
        fun2NonPart.setStandCostCalcParam(calcStandCostCalcParam);
        fun2NonPart.setOutputType(StandCostCalculationFunction.OutputType.ToDB);
        fun2NonPart.setPartBomInTrees(partBomInTrees);
        fun2NonPart.setWriteToDBBatch(writeToDBBatch);

        // Grouping by bomTreeRootId hands every node of a tree to a single reduce call. The
        // function writes its results to the database in chunks of writeToDBBatch.
        DataSetX mainDs = fullDs.groupBy(new String[] {"bomTreeRootId"}).reduceGroup(fun2NonPart);

        NewFinishFunction finishFunction = new NewFinishFunction();
        finishFunction.setStandCostCalcParam(calcStandCostCalcParam);
        // The finish function reduces the whole per-tree output at once, because no groupBy is
        // applied first.
        mainDs = mainDs.reduceGroup(finishFunction);

        // Results are already stored by the functions, so the job's output is discarded. commit
        // waits up to five hours for the job.
        mainDs.output(new IgnoreOutput());
        session.commit(5, TimeUnit.HOURS);

        // dealFinalResult runs only after the job commits, and only on the final batch.
        if (standCostCalcParam.isLastBatchCalculate()){
            finishFunction.dealFinalResult();
        }
    }

    /**
     * 合法性检查函数
     *
     * @param standCostCalcParam
     * @return
     */
    public CheckResult checkData(StandCostCalcParam standCostCalcParam) {
        // Public entry for running the legality check alone. The CheckResult it returns can later
        // be passed to calculateInner.
        return this.checkDataInner(standCostCalcParam);
    }

    /**
     * 合法性检查核心
     *
     * @param standCostCalcParam
     * @return
     */
    private CheckResult checkDataInner(StandCostCalcParam standCostCalcParam) {
        BOMExpand bomExpand = new BOMExpand();
        bomExpand.setStandCostCalcParam(standCostCalcParam);
        // Expansion needs both prepare steps before expand. The common-part map is taken before
        // batching.
        bomExpand.prepareData();
        bomExpand.prepareBomData(standCostCalcParam);
        bomExpand.expand();
        BOMExpandDataSet bomExpandDataSet = bomExpand.getBomExpandResult();

        CheckResult result = new CheckResult();
        result.setPartBomInTrees(bomExpandDataSet.getPartBomInTrees());
        // 按BOM树根节点分批
        this.toCachedDataSetByBoomTreeId(result, bomExpandDataSet);

        // The batches are cached before the first clear call. Price and route data are then
        // prepared against the param, and the expander is cleared again.
        bomExpand.clear();
        bomExpand.preparePriceData(standCostCalcParam);
        bomExpand.prepareRouteData(standCostCalcParam);
        bomExpand.clear();

        return result;
    }

    /**
     * 按BOM树根id分批
     *
     * @param result
     * @param bomExpandDataSet
     */
    private void toCachedDataSetByBoomTreeId(CheckResult result, BOMExpandDataSet bomExpandDataSet) {
        // Collectors.groupingBy builds a HashMap, so the trees are batched in hash order rather
        // than in BOM order.
        Map<Long, List<BOMExpandNode>> bomTreeIdAndNodesMap = bomExpandDataSet.getNodeList().stream().collect(Collectors.groupingBy(BOMExpandNode::getBomTreeRootId));
        DynamicObjectCollection batchCalcSizes = QueryServiceHelper.query("cad_stdcalbatchsizeparam", "batchsize", new QFilter[]{new QFilter("batchsize", "!=", 0)});
        result.setCheckDataSetCaches(Lists.newArrayList());
        // 卷算基准，默认按50W物料分批
        int batchCalcSize = 500000;
        // 如果卷算分批size参数不为空，按此配置处理
        if (!CadEmptyUtils.isEmpty(batchCalcSizes)){
            // Takes the first configured non-zero batch size. Without one, a batch is sized at
            // 500000 nodes.
            batchCalcSize = batchCalcSizes.get(0).getInt("batchsize");
        }

        int index = 0;
        List<BOMExpandNode> batchBomExpandNodes = new ArrayList<>(10);
        int boomTreeSize = bomTreeIdAndNodesMap.size();
        // 批次卷算BOM树数量
        int batchCalcBoomTreeSize = 0;
        for (Map.Entry<Long, List<BOMExpandNode>> entry : bomTreeIdAndNodesMap.entrySet()) {
            index++;
            batchCalcBoomTreeSize ++;
            List<BOMExpandNode> bomExpandNodes = entry.getValue();

            boolean isFirstBomTree = (index == 1);
            boolean isNotLastBomTree = (index != boomTreeSize);
            boolean isNotFirstAndLastBomTree = (index != 1) && (isNotLastBomTree);

            // The first tree, when it is not also the only one, always opens a batch without a
            // size check, even if it alone exceeds the limit.
            if (isFirstBomTree && isNotLastBomTree) {
                batchBomExpandNodes.addAll(bomExpandNodes);
            }

            int nextBatchBomExpandNodesSize = batchBomExpandNodes.size() + bomExpandNodes.size();
            if (isNotFirstAndLastBomTree
                    && (nextBatchBomExpandNodesSize < batchCalcSize)
            ){
                batchBomExpandNodes.addAll(bomExpandNodes);
            }

            // A middle tree that reaches the limit is still added before the flush, so a batch can
            // exceed batchCalcSize. With a limit of 10 and trees of 4, 3, 5 and 2 nodes, the
            // flushes are 12 nodes (3 trees) and then 2 nodes (1 tree).
            if (isNotFirstAndLastBomTree && (nextBatchBomExpandNodesSize >= batchCalcSize)){
                batchBomExpandNodes.addAll(bomExpandNodes);
                logger.info(String.format("按%s棵BOM树进行批次卷算，卷算的物料总数为：%s个", batchCalcBoomTreeSize, batchBomExpandNodes.size()));
                result.getCheckDataSetCaches().add(bomExpandDataSet.toCacheDataSet(batchBomExpandNodes));
                batchBomExpandNodes.clear();
                batchCalcBoomTreeSize = 0;
            }

            // The last tree is always added and flushed. That covers a single tree, which skips
            // every branch above. An empty map produces no batches.
            if (index == bomTreeIdAndNodesMap.size()) {
                batchBomExpandNodes.addAll(bomExpandNodes);
                logger.info(String.format("按%s棵BOM树进行批次卷算，卷算的物料总数为：%s个", batchCalcBoomTreeSize, batchBomExpandNodes.size()));
                result.getCheckDataSetCaches().add(bomExpandDataSet.toCacheDataSet(batchBomExpandNodes));
                batchCalcBoomTreeSize = 0;
            }
        }
    }

    /**
     * 处理相关物料保存
     *
     * @param standCostCalcParam
     * @param result
     * @param bomExpandDataSet
     */
    private void matIdsToCache(StandCostCalcParam standCostCalcParam, CheckResult result,
        BOMExpandDataSet bomExpandDataSet) {
        // Collects the keycol of every expanded node. Only specified-product runs (scope type 1)
        // store the set under specifyMaterialIds.
        List<BOMExpandNode> nodeList = bomExpandDataSet.getNodeList();
        if (CadEmptyUtils.isEmpty(nodeList)) {
            return;
        }
        Set<String> materialIds =
            nodeList.stream().map(item -> item.getMaterial().getKeycol()).collect(Collectors.toSet());
        if (standCostCalcParam.getScopetype() == 1) {
            standCostCalcParam.getParams().put("specifyMaterialIds", materialIds);
        }
    }

    /**
     * 清除过往工艺计算记录
     *
     * @param standCostCalcParam
     */
    private void clearProcessRouterCost(StandCostCalcParam standCostCalcParam) {
        // 删除2天前的工艺路线计算记录
        QFilter timeFilter = new QFilter("createtime", "<", DateUtils.getPreSeveralBeginDay(TimeServiceHelper.now(), 2));
        // Runs at the start of each roll-up path. Records created by the current run are newer
        // than the cutoff, so they are kept.
        DeleteServiceHelper.delete("cad_calprocessroutecost", new QFilter[]{timeFilter});
    }

    /**
     * 合法性检查卷算
     *
     * @param standCostCalcParam
     */
    public void doCheckCalculate(StandCostCalcParam standCostCalcParam) {
        try {
            // Unlike the other entry methods, this logger gets no task or cost type. calculate
            // replaces it.
            this.bizLogger = new BizLogger();
            standCostCalcParam.setUseMatVersion(CostTypeHelper.isUseMatVersion(standCostCalcParam.getCostTypeId()));

            StdCalculateHelper.createReport(standCostCalcParam,
                ResManager.loadKDString("卷算合法性检查", "StandCostCalculateService_8", "macc-cad-algox"),
                ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"));

            // 卷算前处理
            StdCalculateHelper.beforeCalc(standCostCalcParam, this.bizLogger);

            // 卷算合法性检查
            StandCalcCheckHelper.doCheck(standCostCalcParam);
            // For current-level runs, only the six items in affectAllCheckItems block the roll-up.
            // Even those are ignored when the co-/by-product checker ran and this is not a
            // tracking-number run. In that case the run still stops if no product passed the
            // check.
            if (standCostCalcParam.isCalcCurLevel()) {
                // 当前节点相关检查出错，无法卷算
                List<Long> affectAllCheckItems = Lists.newArrayList(CheckerConstant.SCA_COSTTYPEREFCOSTUPDATEBILL_ITME,
                        CheckerConstant.ACA_COSTTYPEREFCOSTUPDATEBILL_ITME, CheckerConstant.SCA_DIRECTRANKCODECYCLE_ITME,
                        CheckerConstant.ACA_DIRECTRANKCODECYCLE_ITME, CheckerConstant.SCA_RECORDCASE_ITME, CheckerConstant.ACA_RECORDCASE_ITME);
                String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), affectAllCheckItems);
                // 跟踪号卷算或未执行联副产品检查时，存在不通过的检查项则终止卷算
                if ((standCostCalcParam.isTrackCalc() || !standCostCalcParam.isExecutByProductsStdCostChecker()) && !CadEmptyUtils.isEmpty(noPassCheckItem)) {
                    // 如果有不通过的检查项，直接报错
                    standCostCalcParam.getBizLogger().writeError(
                            ResManager.loadKDString("卷算失败", "StandCostCalculateService_12", "macc-cad-algox"),
                            new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过，检查项：%s。", "StandCostCalculateService_13", "macc-cad-algox"), noPassCheckItem)));
                    // 更新进度为100%
                    TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                    // Returning here still reaches the finally block, which releases the lock and
                    // updates the report.
                    return;
                } else if (CadEmptyUtils.isEmpty(standCostCalcParam.getCheckSuccessProducts())) {
                    // 无合法产品，不进行卷算
                    TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                    return;
                }
            } else {
                // Outside current-level runs, every failed item counts. The same track or checker
                // condition decides whether a failure stops the run.
                String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
                // 跟踪号卷算或未执行联副产品检查时，存在不通过的检查项则终止卷算
                if ((standCostCalcParam.isTrackCalc() || !standCostCalcParam.isExecutByProductsStdCostChecker()) && !CadEmptyUtils.isEmpty(noPassCheckItem)) {
                    // 如果有不通过的检查项，直接报错
                    standCostCalcParam.getBizLogger().writeError(
                            ResManager.loadKDString("卷算失败", "StandCostCalculateService_12", "macc-cad-algox"),
                            new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过，检查项：%s。", "StandCostCalculateService_13", "macc-cad-algox"), noPassCheckItem)));
                    // 更新进度为100%
                    TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                    return;
                }
            }
            // 释放配置bom、跟踪号范围过滤
            standCostCalcParam.getConfigBomInfoList().clear();
            standCostCalcParam.getWizardMatScopInfos().clear();
            this.calculate(standCostCalcParam);
            // 更新进度为100%
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 1);
        } catch (Exception e) {
            // 更新进度为100%
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
            // The exception is logged and not rethrown, so callers return normally after a
            // failure. Progress is marked with status 2 instead of 1.
            logger.error(e);
            this.bizLogger.writeError(ResManager.loadKDString("卷算失败", "StandCostCalculateService_12", "macc-cad-algox")
                , e);
        } finally {
            // Scope type 0, and runs that are neither current-level nor tracking-number, release
            // the cost-type-wide mutex. Other runs unlock the Redis batch lock keyed by the
            // param's keycols and app number.
            if (standCostCalcParam.getScopetype() == 0 || (!standCostCalcParam.isCalcCurLevel() && !standCostCalcParam.isTrackCalc())) {
                // 释放互斥
                CalcMutexHelper.releaseXMutex("stdcalc", new HashSet<Long>() {
                    {
                        // The anonymous HashSet subclass's initializer fills the set with the
                        // single cost type id.
                        add(standCostCalcParam.getCostTypeId());
                    }
                });
            } else {
                // 当前级卷算、跟踪号卷算，释放物料批量锁
                RedisBatchLock rebatchLock = new RedisBatchLock("stdcalc", standCostCalcParam.getCostTypeId(), new HashSet<>(standCostCalcParam.getKeycols()), standCostCalcParam.getAppNum());
                // The same keycols that identify the lock are passed again as the set of keys to
                // unlock.
                rebatchLock.unlock(new HashSet(standCostCalcParam.getKeycols()));
            }
            StdCalculateHelper.updateReport(standCostCalcParam);
        }
    }

    /**
     * 卷算外采件（指采购价格是录入的物料）
     *
     * @param standCostCalcParam
     */
    public void calculateForPurMaterial(StandCostCalcParam standCostCalcParam) {
        // With nothing to calculate, this returns before touching progress or the report.
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getCalcPurMaterials())) {
            return;
        }
        TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 5);

        try {
            logger.error("外购件卷算：清除上一次结果");
            // 删除上一次的结果
            QFilter costtypeFilter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
            QFilter purKCFilter = new QFilter("keycol", "in", standCostCalcParam.getCalcPurMaterials());
            // 1、存储卷算记录，则删除该卷算记录产生的结果
            // 2、非存储卷算记录，则只删除无卷算记录的结果
            if (standCostCalcParam.isSaveRecord()) {
                QFilter recordFilter = new QFilter("calcrecord.name", "=", standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_calcpurprices", new QFilter[]{costtypeFilter, recordFilter, purKCFilter});
                recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[]{costtypeFilter, recordFilter, purKCFilter});
            } else {
                // 删除无卷算记录的数据
                QFilter recordFilter = new QFilter("calcrecord", "is null", null);
                recordFilter.or(new QFilter("calcrecord", "<=", 0L));
                DeleteServiceHelper.delete("cad_calcpurprices", new QFilter[]{costtypeFilter, recordFilter, purKCFilter});
            }

            bizLogger.writeInfo(ResManager.loadKDString("外购件卷算", "StandCostCalculateService_14", "macc-cad-algox"),
                ResManager.loadKDString("清除上一次结果", "StandCostCalculateService_2", "macc-cad-algox"));


            // 外购件价格查询字段
            String selectPurFields = "id,costtype,billno,currency,datasrc,material,matversion,auxpty,lot,configuredcode,tracknumber,project," +
                    "pricerule,amount,keycol,keycolid,entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate";

            // 获取外购件价格对象Id
            List<Long> purPriceObjIds = StdCalculateHelper.getPurPriceObjIds(standCostCalcParam.getCostTypeId(), standCostCalcParam.getHsCostTypeId()
                    , standCostCalcParam.getCustomSuppliedMaterials(), standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate()
                    , standCostCalcParam.getPurMatCostInfoMap());

            // 分批次处理(cad_purprices)
            int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
            // Lists.partition yields full sublists and a shorter last one; for example, 450000 ids
            // with the default size give 200000, 200000 and 50000. Each load is also limited to
            // the requested keycols.
            for (List<Long> purPriceObjIdList : Lists.partition(purPriceObjIds, calcPurPriceBatchSize)) {
                QFilter filter = new QFilter("id", "in", purPriceObjIdList);
                filter.and(new QFilter("keycol", "in", standCostCalcParam.getCalcPurMaterials()));

                DynamicObject[] purPrices = BusinessDataServiceHelper.load("cad_purprices", selectPurFields
                        , new QFilter[]{filter});
                if (CadEmptyUtils.isEmpty(purPrices)) {
                    continue;
                }

                logger.error("外购件卷算：写结果表");
                StdCalculateHelper.writeToCalcPurPrices(standCostCalcParam, purPrices);

                logger.error("外购件卷算：写物料成本信息");
                // Passes FALSE as the last argument, where the overload below that takes explicit
                // price ids passes TRUE.
                StdCalculateHelper.writeToMatCostInfo(standCostCalcParam.getCostTypeId(), new ArrayList<>(standCostCalcParam.getCalcPurMaterials()), purPrices, Boolean.FALSE);
            }

            bizLogger.writeInfo(ResManager.loadKDString("外购件卷算", "StandCostCalculateService_14", "macc-cad-algox"),
                ResManager.loadKDString("完成", "StandCostCalculateService_15", "macc-cad-algox"));
        } catch (Exception exp) {
            logger.error("外购件成本卷算出错:" + exp.getMessage(), exp);
            bizLogger.writeError(ResManager.loadKDString("外购件卷算", "StandCostCalculateService_14", "macc-cad-algox"),
                exp);
            // Rethrown after logging. The finally block still sets progress to 100 and updates the
            // report.
            throw exp;
        } finally {
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100,
                1);
            StdCalculateHelper.updateReport(standCostCalcParam);
        }
    }

    /**
     * 按采购价格对象Ids，卷算对应材料的采购价格
     *
     * @param costTypeId
     * @param purPriceObjIds
     */
    public void calculateForPurMaterial(Long costTypeId, List<Long> purPriceObjIds, Date calcDate, String entity) {
        // Takes explicit price object ids instead of run parameters. It updates neither progress
        // nor a report, and it uses no bizLogger.
        if (CadEmptyUtils.isEmpty(purPriceObjIds)) {
            return;
        }

        try {
            // 生成任务Id
            Long taskId = DB.genGlobalLongId();

            // 外购件价格查询字段
            String selectPurFields = "id,costtype,billno,datasrc,currency,material,auxpty,lot,configuredcode,tracknumber,project,pricerule,amount," +
                    "keycol,keycolid,entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate";
            // 批量调价单不加载单号和汇率字段
            if ("cad_batmodifyprice".equals(entity)) {
                // For batch price-adjustment bills, billno and entryentity.rate are left out of
                // the load.
                selectPurFields = "id,costtype,datasrc,currency,material,auxpty,lot,configuredcode,tracknumber,project,pricerule,amount," +
                        "keycol,keycolid,entryentity.element,entryentity.subelement,entryentity.price";
            }

            DynamicObject[] purPrices = BusinessDataServiceHelper.load(entity, selectPurFields,
                    new QFilter[]{new QFilter("id", "in", purPriceObjIds)});
            if (CadEmptyUtils.isEmpty(purPrices)) {
                return;
            }

            // Keycols are kept in load order and may repeat when several prices share a material.
            // Both the clear and the cost-info write use this list.
            List<String> purPricesMatKc = new ArrayList<>(10);
            for (DynamicObject purPrice : purPrices) {
                purPricesMatKc.add(purPrice.getString("keycol"));
            }

            logger.error("外购件成本卷算：清除上一次结果");
            // Previous results for exactly these materials are cleared before the new prices are
            // written. The task id generated above tags the rows written next.
            StdCalculateHelper.clearCalcPurPricesResult(costTypeId, purPricesMatKc);

            logger.error("外购件成本卷算：写结果表");
            StdCalculateHelper.writeToCalcPurPrices(calcDate, taskId, purPrices);

            logger.error("外购件成本卷算：写物料成本信息");
            // 仅处理当前价格对应物料的成本数据
            StdCalculateHelper.writeToMatCostInfo(costTypeId, purPricesMatKc, purPrices, Boolean.TRUE);
        } catch (Exception exp) {
            logger.error("外购件成本卷算出错:" + exp.getMessage(), exp);
            throw exp;
        }
    }

    /**
     * 构建卷算参数
     *
     * @param standCostCalcParam
     * @return
     */
    private CalcStandCostCalcParam buildCalcParam(StandCostCalcParam standCostCalcParam) {
        // Copies the settings the AlgoX functions need, each value read at the time of the call.
        // The check result, the purchased-material list, the check-failure set and the scope lists
        // are not passed on.
        CalcStandCostCalcParam calcStandCostCalcParam = new CalcStandCostCalcParam();
        calcStandCostCalcParam.setCostTypeId(standCostCalcParam.getCostTypeId());
        calcStandCostCalcParam.setHsCostTypeId(standCostCalcParam.getHsCostTypeId());
        calcStandCostCalcParam.setCalcDate(standCostCalcParam.getCalcDate());
        calcStandCostCalcParam.setTaskId(standCostCalcParam.getTaskId());
        calcStandCostCalcParam.setCheckTaskId(standCostCalcParam.getCheckTaskId());
        calcStandCostCalcParam.setScopetype(standCostCalcParam.getScopetype());
        calcStandCostCalcParam.setPriceRuleScheme(standCostCalcParam.getPriceRuleScheme());
        calcStandCostCalcParam.setCalcCurLevel(standCostCalcParam.isCalcCurLevel());
        calcStandCostCalcParam.setBomRuleSetting(standCostCalcParam.getBomRuleSetting());
        calcStandCostCalcParam.setTrackCalc(standCostCalcParam.isTrackCalc());
        calcStandCostCalcParam.setStartBomRuleCalc(standCostCalcParam.isStartBomRuleCalc());
        calcStandCostCalcParam.setStartRouteRuleCalc(standCostCalcParam.isStartRouteRuleCalc());
        calcStandCostCalcParam.setDebug(standCostCalcParam.isDebug());
        calcStandCostCalcParam.setBizLogger(standCostCalcParam.getBizLogger());
        calcStandCostCalcParam.setSaveRecord(standCostCalcParam.isSaveRecord());
        calcStandCostCalcParam.setRecordCount(standCostCalcParam.getRecordCount());
        calcStandCostCalcParam.setRecordName(standCostCalcParam.getRecordName());
        calcStandCostCalcParam.setAutoReplaceRecord(standCostCalcParam.isAutoReplaceRecord());
        calcStandCostCalcParam.setCoByMaterialKeycols(standCostCalcParam.getCoByMaterialKeycols());
        calcStandCostCalcParam.setKeycols(standCostCalcParam.getKeycols());
        calcStandCostCalcParam.setExecutByProductsStdCostChecker(standCostCalcParam.isExecutByProductsStdCostChecker());
        calcStandCostCalcParam.setCoByProductWithBom(standCostCalcParam.getCoByProductWithBom());
        calcStandCostCalcParam.setLastBatchCalculate(standCostCalcParam.isLastBatchCalculate());
        calcStandCostCalcParam.setMainAndCoByProductWithBomMap(standCostCalcParam.getMainAndCoByProductWithBomMap());
        calcStandCostCalcParam.setMatConfigCodeTrackNumMap(standCostCalcParam.getMatConfigCodeTrackNumMap());
        calcStandCostCalcParam.setOutPriceObjIds(standCostCalcParam.getOutPriceObjIds());
        calcStandCostCalcParam.setPriceprecision(standCostCalcParam.getPriceprecision());
        calcStandCostCalcParam.setPruPriceObjIds(standCostCalcParam.getPruPriceObjIds());
        calcStandCostCalcParam.setUseMatVersion(standCostCalcParam.isUseMatVersion());
        calcStandCostCalcParam.setPurMatCostInfoMap(standCostCalcParam.getPurMatCostInfoMap());
        calcStandCostCalcParam.setCustomSuppliedMaterials(standCostCalcParam.getCustomSuppliedMaterials());
        calcStandCostCalcParam.setMainAndCoByProductWithOutBomMap(standCostCalcParam.getMainAndCoByProductWithOutBomMap());
        calcStandCostCalcParam.setMainAndCoByProductWithPurPriceMap(standCostCalcParam.getMainAndCoByProductWithPurPriceMap());
        calcStandCostCalcParam.setResourcePriceRuleMap(standCostCalcParam.getResourcePriceRuleMap());
        calcStandCostCalcParam.setResourcePriceIdMap(standCostCalcParam.getResourcePriceIdMap());
        calcStandCostCalcParam.setAppNum(standCostCalcParam.getAppNum());
        calcStandCostCalcParam.setVirtualMaterials(standCostCalcParam.getVirtualMaterials());
        calcStandCostCalcParam.setDefaultConfigKeycols(standCostCalcParam.getDefaultConfigKeycols());
        calcStandCostCalcParam.setCheckSuccessProducts(standCostCalcParam.getCheckSuccessProducts());
        calcStandCostCalcParam.setBomIdSet(standCostCalcParam.getBomIdSet());

        return calcStandCostCalcParam;
    }
}
