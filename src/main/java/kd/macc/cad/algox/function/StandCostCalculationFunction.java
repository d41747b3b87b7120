/*
 * Rolls up standard cost for one BOM tree per reduce group. The grouped rows are built into a
 * calculation tree, which is skipped in non-tracking runs if a main result for the root's key
 * column already exists in the task. The tree is then costed by StandCostCalculate and either
 * written to the database or emitted to the collector. Database output turns qualifying nodes into
 * cad_calcsimulationresult objects through the recursive writeNode2Db; dealResult then batches
 * them by key column and, per key column, inserts a new result, extends an unchanged existing one,
 * or demotes a changed one. Tracking runs instead build cad_trackstdcalcresult objects from the
 * whole node list. The setters must run before reduce, since standCostCalcParam is dereferenced
 * unchecked and processRouteCost is called for each written node that has a material.
 */
package kd.macc.cad.algox.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.CalculationNode;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.Data.CalculationTree;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * 标准成本卷算
 * 1.读取material + bom 数据作为CalculationNode
 * 2.卷算成CalculationNode
 * 3.输出到DB or collect
 */

public class StandCostCalculationFunction extends GroupReduceFunction {
    private static final long serialVersionUID = -6582277222787152940L;
    private static final Log logger = LogFactory.getLog(StandCostCalculationFunction.class);

    /**
     * Chooses the branch in calculateOneTree: ToDB persists results and then emits only a finish
     * marker row, while any other value, including null, emits every node row to the collector.
     */
    public enum OutputType {ToCollector, ToDB }
    /**
     * Used twice: as the most distinct key columns one dealResult batch map may hold, and as the
     * list size above which writeNode2Db flushes pending results in non-tracking runs.
     */
    private int writeToDBBatch = 500;
    private CalcStandCostCalcParam standCostCalcParam = null;
    private OutputType outputType;
    private int bomTreeCount = 1;
    /**
     * Passed to the calculation and consulted by writeNode2Db, which takes the process route id
     * from the part before the first '@' of the string it returns.
     */
    private ProcessRouteCost processRouteCost = null;
    /**
     * Maps a BOM tree root id to the root ids of the trees the costed tree is copied into by
     * writeToCollector; a null map or a missing root id means nothing is emitted.
     */
    private Map<Long,Set<Long>> partBomInTrees = null;
    /**
     * Standard quantity per BOM tree path, keyed by the path string. writeNode2Db keeps the first
     * quantity seen for a path and writeToDbForTracknum reads it, falling back to one. It is never
     * cleared, so it spans every tree this instance reduces.
     */
    private Map<String,BigDecimal> pathStdQty = new HashMap<>(16);

    public Map<Long, Set<Long>> getPartBomInTrees() {
        return partBomInTrees;
    }

    public void setPartBomInTrees(Map<Long, Set<Long>> partBomInTrees) {
        this.partBomInTrees = partBomInTrees;
    }

    public ProcessRouteCost getProcessRouteCost() {
        return processRouteCost;
    }

    public void setProcessRouteCost(ProcessRouteCost processRouteCost) {
        this.processRouteCost = processRouteCost;
    }

    public OutputType getOutputType() {
        return outputType;
    }

    public void setOutputType(OutputType outputType) {
        this.outputType = outputType;
    }

    public CalcStandCostCalcParam getStandCostCalcParam() {
        return standCostCalcParam;
    }

    public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    public int getWriteToDBBatch() {
        return writeToDBBatch;
    }

    public void setWriteToDBBatch(int writeToDBBatch) {
        this.writeToDBBatch = writeToDBBatch;
    }

    public int getBomTreeCount() {
        return bomTreeCount;
    }

    public void setBomTreeCount(int bomTreeCount) {
        this.bomTreeCount = bomTreeCount;
    }

    /**
     * Any failure is also recorded in the business log when one is configured, then rethrown
     * unchanged so the job still fails.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        try {
            calculateOneTree(iterable,collector);
        }
        catch(Exception exp) {
            if(standCostCalcParam !=null && standCostCalcParam.getBizLogger() != null){
                standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算（BOM树）", "StandCostCalculationFunction_0", "macc-cad-algox", new Object[0]),exp);
            }
            throw exp;
        }
    }

    /**
     * Processes one group's rows end to end. Order matters: the tree must be initialized and
     * costed before any output, and in the database branch the finish marker is collected only
     * after the write call has returned.
     */
    public void calculateOneTree(Iterable<RowX> iterable, Collector collector) {
        //初始化BOM树，未生成则忽略
        CalculationTreeInitial treeInitial = new CalculationTreeInitial();
        treeInitial.setStandCostCalcParam(standCostCalcParam);
        CalculationTree tree = treeInitial.init(iterable);
        // A null tree means the rows produced no BOM tree; the group is skipped with no output at
        // all, not even a finish marker.
        if(tree == null) {
            logger.info("不存在计算的BOM树");
            return;
        }
        // Only non-tracking runs skip a root whose key column already has a main-data result in
        // this cost type and task; tracking runs always recalculate.
        if(!standCostCalcParam.isTrackCalc() && isCalc(standCostCalcParam.getCostTypeId(),tree.getRoot().getMaterial().getKeycol(),standCostCalcParam.getTaskId()) ){
            return;
        }
        write2Log(String.format(
                ResManager.loadKDString(
                        "初始化bom树【%1$s】节点数【%2$s】",
                        "StandCostCalculationFunction_8",
                        "macc-cad-algox", new Object[0]),tree.getRoot().getBomTreeRootId(), tree.getNodeList().size()));
        StandCostCalculate calculate = new StandCostCalculate();
        calculate.setStandCostCalcParam(standCostCalcParam);
        calculate.setTree(tree);
        calculate.setProcessRouteCost(processRouteCost);
        calculate.calculate();
        long bomTreeRootId = tree.getRoot().getBomTreeRootId();
        if(outputType == OutputType.ToDB) {
            logger.info("输出到DB");
            // Tracking runs write the separate tracking result entity and are timed; other runs go
            // through the batched insert or update path in dealResult.
            if (standCostCalcParam.isTrackCalc()){
                //卷算结果输出到DB
                final long startTime = TimeServiceHelper.now().getTime();
                writeToDbForTracknum(calculate.getTree());
                write2LogNew(ResManager.loadKDString("卷算结果输出到DB", "StandCostCalculationFunction_11", "macc-cad-algox", new Object[0]), startTime, TimeServiceHelper.now().getTime(), Boolean.TRUE);
            } else{
                //卷算结果输出到DB
                newWriteToDb(calculate.getTree());
            }
            write2Log(String.format(
                    ResManager.loadKDString("BOM树“%s”输出到DB。", "StandCostCalculationFunction_2", "macc-cad-algox", new Object[0]),  bomTreeRootId));
            // Marks that this tree's database write has finished; no cost rows are collected in
            // this branch.
            writeFinishData(tree,collector);
        }else {
            logger.info("输出collector");
            writeToCollector(calculate.getTree(), collector);
            write2Log(String.format(ResManager.loadKDString("bom树【%s】,collector", "StandCostCalculationFunction_3", "macc-cad-algox", new Object[0]), bomTreeRootId));
        }
        // Only this final message passes the TRUE flag, so it is the one that reaches the business
        // log.
        write2Log(String.format(
                ResManager.loadKDString("BOM树“%s”卷算完成。", "StandCostCalculationFunction_4", "macc-cad-algox", new Object[0]),  bomTreeRootId),Boolean.TRUE);
    }

    /**
     * Looks for a main-data (ismaindata = 1) simulation result with the same cost type, task and
     * key column; the calculation record is not filtered, so a result under any record counts.
     */
    private Boolean isCalc(Long costType,String keycol,Long taskId){
        //当前任务下是否已存在该物料的卷算结果
        final QFilter filter = new QFilter("costtype", "=",costType);
        filter.and(new QFilter("task","=",taskId));
        filter.and(new QFilter("keycol","=",keycol));
        filter.and(new QFilter("ismaindata","=",1));
        return QueryServiceHelper.exists("cad_calcsimulationresult",new QFilter[]{filter});
    }

    /**
     * Marker row: only the first column and column 23, the BOM tree root id, are filled; every
     * other column stays null.
     */
    private void writeFinishData(CalculationTree tree, Collector collector) {
        // Sized from the same row meta the function declares as its result, so the marker row has
        // the full column layout.
        Object[] values = new Object[getResultRowMeta().getFieldCount()];
        values[0] = 999999L;
        //BOM树根节点id所在列
        values[CalculationNode.BOMTreeIDIndex] = tree.getRoot().getBomTreeRootId();
        collector.collect(new RowX(values));
    }

    /**
     * Every collected row, cost rows and the finish marker alike, uses the node row layout from
     * CalculationNode.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return CalculationNode.getRowMeta();
    }

    private void writeToDb(CalculationTree dataSet) {
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        int count = writeNode2Db(dataSet.getRoot(),dynamicObjects,Boolean.FALSE);

        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        write2Log(
                String.format(
                        ResManager.loadKDString("BOM树“%1$s”输出到DB，记录数%2$s个。","StandCostCalculationFunction_9", "macc-cad-algox", new Object[0]),
                        dataSet.getRoot().getBomTreeRootId(),
                        count));
    }

    /**
     * Leaves are never written here because isSaveLeaf is FALSE. writeNode2Db may already have
     * flushed full batches through dealResult; this call handles what remains, and an empty
     * remainder makes no database calls.
     */
    private void newWriteToDb(CalculationTree dataSet){
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        writeNode2Db(dataSet.getRoot(),dynamicObjects,Boolean.FALSE);
        if(!dynamicObjects.isEmpty()){
            dealResult(dynamicObjects);
        }
    }

    /**
     * Persists pending result objects in key column batches. Each batch map holds at most
     * writeToDBBatch distinct key columns, and all objects of one key column land in the same
     * list, because a later object joins whichever map already has its key. Example with batch
     * size 2 and key columns A, B, A, C: A and B fill map 1, the second A opens an empty map 2 but
     * is appended to map 1's A list, and C then goes into map 2.
     */
    private void dealResult(List<DynamicObject> dynamicObjects){
        List<Map<String, List<DynamicObject>>> keyColDyoMapList = new ArrayList<>(10);
        for(DynamicObject dyo : dynamicObjects){
            //批量入库按批次入不同的集合
            Map<String, List<DynamicObject>> keyColDyoMap = getCurKeyColDyoMap(keyColDyoMapList,getWriteToDBBatch());
            // A map returned by getCurKeyColDyoMap may be new; it joins the list here even if the
            // current object then goes to an older map.
            if(!keyColDyoMapList.contains(keyColDyoMap)){
                keyColDyoMapList.add(keyColDyoMap);
            }
            String key = dyo.getString("keycol");
            // Searched across all batch maps, not just the current one, so one key column never
            // splits across batches.
            Map<String, List<DynamicObject>> existKeyColDyoMap = getExistKeyColDyoMap(keyColDyoMapList, key);
            if(existKeyColDyoMap == null){
                List<DynamicObject> list = keyColDyoMap.computeIfAbsent(key, k -> Lists.newArrayListWithCapacity(16));
                list.add(dyo);
            }else{
                List<DynamicObject> existList = existKeyColDyoMap.get(key);
                existList.add(dyo);
            }
        }
        Map<String, DynamicObject> calcRecordDyoMap = new HashMap<>(16);
        // Calculation records are prepared from the full pending list before it is cleared; with
        // saving disabled the map stays empty and the final save receives an empty array.
        if(standCostCalcParam.isSaveRecord()){
            calcRecordDyoMap = getCalcRecord(dynamicObjects,standCostCalcParam);
        }
        // Empties the caller's list; all further work uses the batch maps.
        dynamicObjects.clear();
        Iterator<Map<String, List<DynamicObject>>> iterator = keyColDyoMapList.iterator();
        while (iterator.hasNext()){
            Map<String, List<DynamicObject>> subKeyColDyoMap = iterator.next();
            // Existing main results for this batch's key columns in the current cost type and
            // task, limited to the named calculation record when records are saved, otherwise to
            // results with no record (null or id <= 0).
            QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
            filter.and( new QFilter("keycol", "in",subKeyColDyoMap.keySet()));
            filter.and(new QFilter("ismaindata", "=", 1));
            filter.and(new QFilter("task", "=", standCostCalcParam.getTaskId()));
            if(standCostCalcParam.isSaveRecord()){
                final QFilter recordFilter = new QFilter("calcrecord.name", "=",
                        standCostCalcParam.getRecordName());
                filter.and(recordFilter);
            }else{
                final QFilter recordFilter = new QFilter("calcrecord", "is null", null);
                recordFilter.or(new QFilter("calcrecord", "<=",0L));
                filter.and(recordFilter);
            }
            // The selected fields are what isSameCost compares and what an existing result needs
            // before tree entries are appended and it is updated.
            DynamicObject[] dyos = BusinessDataServiceHelper.load("cad_calcsimulationresult",
                    "id,task,ismaindata,iscalccurlevel,costtype,material,keycol,keycolid,entryentity.resource,entryentity.subelement,entryentity.stdprice,entryentity.submaterial,entryentity.datatype,entryentity.subkeycol,entryentity.subkeycolid,entryentity.activity,entryentity.priceid,treeentry.subcosttype,treeentry.subroot,treeentry.subtreepath,treeentry.subcalcdate",
                    filter.toArray());
            Map<String, DynamicObject> existDyoMap = Maps.newHashMapWithExpectedSize(64);
            for(DynamicObject dyo : dyos){
                // If several loaded results share a key column, the last one loaded wins.
                existDyoMap.put(dyo.getString("keycol"), dyo);
            }
            List<DynamicObject> addObjs = Lists.newArrayListWithCapacity(64);
            List<DynamicObject> updateObjs = Lists.newArrayListWithCapacity(64);
            List<DynamicObject> faildObjs = Lists.newArrayListWithCapacity(64);
            for(Map.Entry<String, List<DynamicObject>> entry : subKeyColDyoMap.entrySet()){
                String keycol = entry.getKey();
                List<DynamicObject> listValue = entry.getValue();
                DynamicObject exists = existDyoMap.get(keycol);
                // With no existing result, the first object of the key column becomes the new main
                // result and gets a tree entry for every path in its list.
                if(exists == null){
                    //库里没有数据，新增
                    DynamicObject newObj = generateNewObjs(listValue);
                    //成本核算计算记录随附
                    if(calcRecordDyoMap.get(keycol)!=null) {
                        final DynamicObject record = calcRecordDyoMap.get(keycol);
                        newObj.set("calcrecord", record.getLong("id"));
                    }
                    addObjs.add(newObj);
                    // Lists are flushed once they pass 1000 objects; the save helper empties the
                    // list so collection continues in it.
                    if(addObjs.size() > 1000){
                        saveResultObjs(addObjs);
                    }
                    existDyoMap.put(keycol, newObj);
                }else{
                    // Only the first object of the list is compared; the others share its key
                    // column and differ in tree path.
                    DynamicObject newObj = listValue.get(0);
                    // Unchanged costs keep the existing result, which only gains tree entries for
                    // the new paths and is then updated.
                    if(isSameCost(newObj, exists)){
                        generateNewTreepath(listValue, exists);
                        updateObjs.add(exists);
                        if(updateObjs.size() > 1000){
                            updateResultObjs(updateObjs);
                        }
                    }else{
                        // Changed costs insert a new main result and demote the loaded one to
                        // ismaindata = 0, saving it as well.
                        newObj = generateNewObjs(listValue);
                        //成本核算计算记录随附
                        if(calcRecordDyoMap.get(keycol)!=null) {
                            final DynamicObject record = calcRecordDyoMap.get(keycol);
                            newObj.set("calcrecord", record.getLong("id"));
                        }
                        addObjs.add(newObj);
                        if(addObjs.size() > 1000){
                            saveResultObjs(addObjs);
                        }

                        exists.set("ismaindata", 0);
                        faildObjs.add(exists);
                        if(faildObjs.size() > 1000){
                            saveResultObjs(faildObjs);
                        }
                    }
                }
            }
            if(!addObjs.isEmpty()){
                saveResultObjs(addObjs);
            }
            if(!updateObjs.isEmpty()){
                updateResultObjs(updateObjs);
            }
            if(!faildObjs.isEmpty()){
                saveResultObjs(faildObjs);
            }
            // Each finished batch is removed so its objects can be released while later batches
            // run.
            iterator.remove();
        }
        // All calculation records prepared for this call are saved after the results that
        // reference them.
        SaveServiceHelper.save(calcRecordDyoMap.values().toArray(new DynamicObject[0]));
    }

    private void saveResultObjs(List<DynamicObject> objs){
        // Each chunk is saved in its own new transaction. A failure is logged and rethrown, so the
        // run fails instead of going on without the chunk.
        try {
            try (final TXHandle  tx = TX.requiresNew()) {
                SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
            }
        }catch (Exception e){
            logger.error("卷算结果保存失败", e);
            throw e;
        }
        // Cleared only after a successful save, so the caller's running list starts empty for the
        // next chunk.
        objs.clear();
    }

    /**
     * Same chunk handling as saveResultObjs but calls update, for existing results that only
     * gained tree entries.
     */
    private void updateResultObjs(List<DynamicObject> objs){
        try {
            try (final TXHandle  tx = TX.requiresNew()) {
                SaveServiceHelper.update(objs.toArray(new DynamicObject[0]));
            }
        }catch (Exception e){
            logger.error("卷算结果更新失败", e);
            throw e;
        }
        objs.clear();
    }

    /**
     * Builds tracking results for a whole costed tree, leaves included. Objects are grouped by
     * their rootnode field; a group yields a cad_trackstdcalcresult only when one object's tree
     * path equals the group key and that object's key column is both requested and has a non-empty
     * tracking number set. Each distinct tree path in the group becomes one orig entry row with
     * its level, standard quantity and copied cost lines. All results are saved in one call at the
     * end.
     */
    private void writeToDbForTracknum(CalculationTree dataSet) {
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        writeNode2Db(dataSet.getRoot(),dynamicObjects,Boolean.TRUE);
        Map<String, List<DynamicObject>> nodeDyoMap = new HashMap<>(16);
        List<String> rootNodeList = new ArrayList<>(10);
        // Collects root values from the first '@' segment of each tree path. A single-segment path
        // is skipped unless it is the only object, so for a tree with children the roots come from
        // deeper paths.
        for(DynamicObject dynamicObject : dynamicObjects){
            final String treepath = dynamicObject.getString("treepath");
            if(CadEmptyUtils.isEmpty(treepath)){
                continue;
            }
            final String[] split = treepath.split("@");
            if(split.length == 1 && dynamicObjects.size() > 1){
                continue;
            }
            final String rootNode = split[0];
            if(CadEmptyUtils.isEmpty(rootNode)){
                continue;
            }
            rootNodeList.add(rootNode);
        }

        // Only objects whose rootnode value appeared as a first path segment are grouped.
        for(DynamicObject dynamicObject : dynamicObjects){
            final String rootNode = dynamicObject.getString("rootnode");
            if(CadEmptyUtils.isEmpty(rootNode) || !rootNodeList.contains(rootNode)){
                continue;
            }
            nodeDyoMap.computeIfAbsent(rootNode, (rootNodeKey) -> new ArrayList<>()).add(dynamicObject);
        }

        List<DynamicObject> resultList = new ArrayList<>(200);
        for(Map.Entry<String, List<DynamicObject>> dyo : nodeDyoMap.entrySet()){
            final String node = dyo.getKey();
            final List<DynamicObject> resDyos = dyo.getValue();
            if(CadEmptyUtils.isEmpty(resDyos)){
                continue;
            }
            DynamicObject mainDyo = null;
            // The main object is the one at the root itself, whose whole tree path equals the root
            // value.
            for(DynamicObject resDyo : resDyos){
                final String treepath = resDyo.getString("treepath");
                if(node.equals(treepath)){
                    mainDyo = resDyo;
                    break;
                }
            }
            if(mainDyo!=null){
                // Key columns with at least one tracking number; those mapped to a null or empty
                // set are left out.
                final Map<String, Set<Long>> matConfigCodeTrackNumMap = standCostCalcParam.getMatConfigCodeTrackNumMap();
                final List<String> existTrackNumKc = new ArrayList<>(10);
                for(Map.Entry<String, Set<Long>> entry:matConfigCodeTrackNumMap.entrySet()){
                    final String key = entry.getKey();
                    final Set<Long> value = entry.getValue();
                    if(CadEmptyUtils.isEmpty(value)){
                        continue;
                    }
                    existTrackNumKc.add(key);
                }
                if(standCostCalcParam.getKeycols().contains(mainDyo.getString("keycol"))
                        && existTrackNumKc.contains(mainDyo.getString("keycol"))){
                    DynamicObject trackStdCalcResult = BusinessDataServiceHelper.newDynamicObject("cad_trackstdcalcresult");
                    trackStdCalcResult.set("calcdate", mainDyo.get("calcdate"));
                    trackStdCalcResult.set("costtype", mainDyo.get("costtype"));
                    trackStdCalcResult.set("task", mainDyo.get("task"));
                    trackStdCalcResult.set("material", mainDyo.get("material"));
                    trackStdCalcResult.set("auxproperty", mainDyo.get("auxproperty"));
                    trackStdCalcResult.set("matvers", mainDyo.get("matvers"));
                    trackStdCalcResult.set("project", mainDyo.get("project"));
                    trackStdCalcResult.set("tracknumber", mainDyo.get("tracknumber"));
                    trackStdCalcResult.set("configuredcode", mainDyo.get("configuredcode"));
                    trackStdCalcResult.set("lot", mainDyo.get("lot"));
                    trackStdCalcResult.set("keycol", mainDyo.get("keycol"));
                    trackStdCalcResult.set("keycolid", mainDyo.get("keycolid"));
                    trackStdCalcResult.set("bomid", mainDyo.get("bom"));
                    trackStdCalcResult.set("processrouteid", mainDyo.get("processroute"));
                    trackStdCalcResult.set("rootnode", mainDyo.get("rootnode"));
                    trackStdCalcResult.set("treepath", mainDyo.get("treepath"));
                    trackStdCalcResult.set("isleaf", mainDyo.get("isleaf"));
                    trackStdCalcResult.set("ismaindata", 1);
                    trackStdCalcResult.set("iscalccurlevel", mainDyo.get("iscalccurlevel"));
                    trackStdCalcResult.set("priceplan", mainDyo.get("priceplan"));
                    final DynamicObjectCollection entryEntity = trackStdCalcResult.getDynamicObjectCollection("origentryentity");
                    // Objects sharing a tree path yield a single entry row, taken from the first
                    // one seen.
                    final List<String> existTreePath = new ArrayList<>(10);
                    for(DynamicObject resDyo : resDyos){
                        final String treepath = resDyo.getString("treepath");
                        if(existTreePath.contains(treepath)){
                            continue;
                        }
                        existTreePath.add(treepath);
                        final DynamicObject row = entryEntity.addNew();
                        row.set("origentrymaterial", resDyo.get("material"));
                        row.set("origentryauxproperty", resDyo.get("auxproperty"));
                        row.set("origentrymatvers", resDyo.get("matvers"));
                        row.set("origentryproject", resDyo.get("project"));
                        row.set("origentrytracknumber", resDyo.get("tracknumber"));
                        row.set("origentryconfiguredcode", resDyo.get("configuredcode"));
                        row.set("origentrylot", resDyo.get("lot"));
                        row.set("origentrykeycol", resDyo.get("keycol"));
                        row.set("origentrykeycolid", resDyo.get("keycolid"));
                        row.set("origentrybomid", resDyo.get("bom"));
                        row.set("origentryprocessrouteid", resDyo.get("processroute"));
                        row.set("origentryrootnode", resDyo.get("rootnode"));
                        row.set("origentrytreepath", resDyo.get("treepath"));
                        row.set("origentryisleaf", resDyo.get("isleaf"));
                        row.set("origentryismaindata", 1);
                        row.set("origentrymaterialattr", resDyo.get("materialattr"));
                        // Standard quantity recorded by writeNode2Db for this path, or one when
                        // none was recorded.
                        row.set("origentrystdqty",pathStdQty.get(resDyo.getString("treepath"))==null?BigDecimal.ONE:pathStdQty.get(resDyo.getString("treepath")));
                        final String[] split = treepath.split("@");
                        // Level is the number of '@' separators: path 100@200@300 gives level 2,
                        // and the root path gives 0.
                        row.set("origentrylevel", split.length - 1);
                        final DynamicObjectCollection subEntryEntity = row.getDynamicObjectCollection("origsubentryentity");
                        final DynamicObjectCollection entryEntityDyos = resDyo.getDynamicObjectCollection("entryentity");
                        for(DynamicObject entryEntityDyo : entryEntityDyos){
                            final DynamicObject subRow = subEntryEntity.addNew();
                            subRow.set("origresource", entryEntityDyo.get("resource"));
                            subRow.set("origelement", entryEntityDyo.get("element"));
                            subRow.set("origsubelement", entryEntityDyo.get("subelement"));
                            subRow.set("origqty", entryEntityDyo.get("qty"));
                            subRow.set("origprice", entryEntityDyo.get("price"));
                            subRow.set("origstdprice", entryEntityDyo.get("stdprice"));
                            subRow.set("origdatatype", entryEntityDyo.get("datatype"));
                            subRow.set("origactivity", entryEntityDyo.get("activity"));
                            subRow.set("origcalcbasis", entryEntityDyo.get("calcbasis"));
                            subRow.set("origsubmaterial", entryEntityDyo.get("submaterial"));
                            subRow.set("origsubmatvers", entryEntityDyo.get("submatvers"));
                            subRow.set("origsubauxproperty", entryEntityDyo.get("subauxproperty"));
                            subRow.set("origsubproject", entryEntityDyo.get("subproject"));
                            subRow.set("origsubtracknumber", entryEntityDyo.get("subtracknumber"));
                            subRow.set("origsubconfiguredcode", entryEntityDyo.get("subconfiguredcode"));
                            subRow.set("origsublot", entryEntityDyo.get("sublot"));
                            subRow.set("origsubkeycol", entryEntityDyo.get("subkeycol"));
                            subRow.set("origsubkeycolid", entryEntityDyo.get("subkeycolid"));
                            subRow.set("origresourcetype", entryEntityDyo.get("resourcetype"));
                            subRow.set("origpricerule", entryEntityDyo.get("pricerule"));
                            subRow.set("origpriceid", entryEntityDyo.get("priceid"));
                            subRow.set("origoperation", entryEntityDyo.get("operation"));
                            subRow.set("origoperationdesc", entryEntityDyo.get("operationdesc"));
                            subRow.set("origworkcenter", entryEntityDyo.get("workcenter"));
                            subRow.set("origprocessseq", entryEntityDyo.get("processseq"));
                            subRow.set("origoperationno", entryEntityDyo.get("operationno"));
                        }
                    }
                    resultList.add(trackStdCalcResult);
                }
            }
        }
        // Saved in one call outside any new transaction; when no group qualified, an empty array
        // is saved.
        SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
    }

    /**
     * Treats two results as the same cost when they have equally many cost lines and each line of
     * the new object has a line in the existing one with the same composite key and an equal
     * stdprice. The new side reads raw ids while the loaded side reads them through the reference
     * (resource.id and so on), so equal ids give equal keys. Only new keys are checked against the
     * existing map.
     */
    private boolean isSameCost(DynamicObject newObj, DynamicObject exists){
        DynamicObjectCollection newEntryColl = newObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection existsEntryColl = exists.getDynamicObjectCollection("entryentity");
        if(newEntryColl.size() != existsEntryColl.size()){
            return false;
        }
        Map<String, BigDecimal> newMap = new HashMap<>(16);
        Map<String, BigDecimal> existsMap = new HashMap<>(16);
        for(int i = 0; i < newEntryColl.size(); i++){
            DynamicObject newEntry = (DynamicObject)newEntryColl.get(i);
            DynamicObject existsEntry = (DynamicObject)existsEntryColl.get(i);
            String newKey = newEntry.getString("datatype") + "@" + newEntry.getLong("resource") + "@" + newEntry.getLong("subelement") + "@" + newEntry.getLong("submaterial") + "@" + newEntry.getString("subkeycol") + "@" + newEntry.getLong("activity") + "@" + newEntry.getLong("priceid");
            String existsKey = existsEntry.getString("datatype") + "@" + existsEntry.getLong("resource.id") + "@" + existsEntry.getLong("subelement.id") + "@" + existsEntry.getLong("submaterial.id") + "@" + existsEntry.getString("subkeycol") + "@" + existsEntry.getLong("activity.id") + "@" + existsEntry.getLong("priceid");
            // The new price is rounded to 10 places with legacy rounding mode 4 (half up), so
            // 1.23456789015 becomes 1.2345678902; compareTo ignores scale, so 2.5 and 2.5000000000
            // match.
            BigDecimal newDecimal = newEntry.getBigDecimal("stdprice").setScale(10, 4);
            BigDecimal existsDecimal = existsEntry.getBigDecimal("stdprice");
            newMap.put(newKey, newDecimal);
            existsMap.put(existsKey, existsDecimal);
        }
        for(Map.Entry<String, BigDecimal> entry : newMap.entrySet()){
            String key = entry.getKey();
            BigDecimal newDecimal = entry.getValue();
            if(existsMap.get(key) == null){
                return false;
            }
            if(newDecimal.compareTo(existsMap.get(key)) != 0){
                return false;
            }
        }
        return true;
    }

    /**
     * Reuses the first object of the key column as the result to insert rather than creating a
     * fresh one, and gives it tree entries for every object in the list, itself included.
     */
    private DynamicObject generateNewObjs(List<DynamicObject> listValue){
        DynamicObject newObj = listValue.get(0);
        generateNewTreepath(listValue, newObj);
        return newObj;
    }

    /**
     * Marks the target as main data for the current task and appends one treeentry row per object
     * with its cost type, root, tree path and calculation date, so a single result lists every BOM
     * path where the key column occurs. On an existing result the rows are added after those
     * already loaded.
     */
    private void generateNewTreepath(List<DynamicObject> listValue, DynamicObject dyno){
        dyno.set("task", standCostCalcParam.getTaskId());
        dyno.set("ismaindata", 1);
        dyno.set("iscalccurlevel", dyno.get("iscalccurlevel"));
        DynamicObjectCollection treeEntry = dyno.getDynamicObjectCollection("treeentry");
        for(DynamicObject dynamicObject : listValue) {
            DynamicObject entryObj = treeEntry.addNew();
            entryObj.set("subcosttype", dynamicObject.get("costtype"));
            entryObj.set("subroot", dynamicObject.get("rootnode"));
            entryObj.set("subtreepath", dynamicObject.get("treepath"));
            entryObj.set("subcalcdate", dynamicObject.get("calcdate"));
        }
    }

    //写入DB
    private int writeNode2Db(CalculationNode node, List<DynamicObject> dynamicObjects, Boolean isSaveLeaf) {
        // Walks the tree depth first, parent before children. Leaves are dropped unless isSaveLeaf
        // is TRUE. A node whose key column falls outside the configured filter is not written, but
        // its children are still visited. The return value counts the cost lines written in this
        // subtree.
        if(node.isLeaf() && !isSaveLeaf){
            return 0;
        }
        //默认配置的keycol不为空 且节点本身的keycol不在集合内
        if(!CadEmptyUtils.isEmpty(standCostCalcParam.getDefaultConfigKeycols())){
            if(!standCostCalcParam.getDefaultConfigKeycols().contains(node.getMaterial().getKeycol())){
                int count = 0;
                for(CalculationNode node1: node.getSubNodes()) {
                    count += writeNode2Db(node1,dynamicObjects,isSaveLeaf);
                }
                return count;
            }
        }else if(standCostCalcParam.isCalcCurLevel() && !standCostCalcParam.getKeycols().contains(node.getMaterial().getKeycol()) && !standCostCalcParam.getCoByMaterialKeycols().contains(node.getMaterial().getKeycol())) {
            // When no default key columns are configured and only the current level is calculated,
            // nodes outside both getKeycols and getCoByMaterialKeycols are passed through the same
            // way.
            int count = 0;
            for(CalculationNode node1: node.getSubNodes()) {
                count += writeNode2Db(node1,dynamicObjects,isSaveLeaf);
            }
            return count;
        }
        // The first node written for a path sets its quantity; later nodes on the same path do not
        // overwrite it.
        if (!pathStdQty.containsKey(node.getBomTreePath())){
            pathStdQty.put(node.getBomTreePath(), node.getStdQty());
        }
        DynamicObject resultObj = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
        resultObj.set("calcdate", standCostCalcParam.getCalcDate());
        resultObj.set("costtype", standCostCalcParam.getCostTypeId());
        resultObj.set("task", standCostCalcParam.getTaskId());
        resultObj.set("level", node.getLevel());
        resultObj.set("material", node.getMaterial().getMaterialId());
        resultObj.set("auxproperty", node.getMaterial().getMaterialAuxPropId());
        resultObj.set("matvers", node.getMaterial().getMaterialVer());
        resultObj.set("project", node.getMaterial().getProject());
        resultObj.set("tracknumber", node.getMaterial().getTracknumber());
        resultObj.set("configuredcode", node.getMaterial().getConfiguredcode());
        resultObj.set("lot", node.getMaterial().getLot());
        resultObj.set("materialattr", node.getMaterial().getMaterialAttr());
        resultObj.set("priceplan", standCostCalcParam.getPriceRuleScheme());
        // The key column is derived from the header fields set above, so they must be filled
        // before this call.
        final Keycol calcKey = CalcKeyHelper.getCalcKey(resultObj,true);
        resultObj.set("keycol", calcKey.getKeycol());
        resultObj.set("keycolid", calcKey.getId());
        // A zero BOM id falls back to the expanded BOM id.
        resultObj.set("bom", node.getBomId() == 0L ? node.getExpandBomId() :node.getBomId());
        Long route = 0L;
        // The first '@' segment of the route string is its id, so a string starting 123@ gives
        // 123; no route leaves 0.
        final String processRoute = node.getMaterial() == null?"":processRouteCost.findProcessRoute(node.getMaterial().getKeycol());
        if(!CadEmptyUtils.isEmpty(processRoute)){
            final String[] split = processRoute.split("@");
            route = Long.parseLong(split[0]);
        }
        resultObj.set("processroute", route);
        resultObj.set("rootnode", node.getBomTreeRootId());
        resultObj.set("treepath", node.getBomTreePath());
        resultObj.set("isleaf", node.isLeaf() ? "1" : "0");
        resultObj.set("ispubmat", node.isPart() ? 1 : 0 );
        // Set only when calculating the current level; otherwise the field keeps its default.
        if(standCostCalcParam.isCalcCurLevel()){
            resultObj.set("iscalccurlevel",1);
        }
        DynamicObjectCollection entry = resultObj.getDynamicObjectCollection("entryentity");
        BigDecimal subImteTotal = BigDecimal.ZERO;
        BigDecimal subSumTotal = BigDecimal.ZERO;
        int maxIndex = 0;
        BigDecimal maxStdPrice = BigDecimal.ZERO;
        // Material maps are keyed by sub key column; resource maps are keyed first by cost type
        // and then by a resource key built below, and a cost type missing from them gives null
        // maps, which the checks below tolerate.
        Map<String, Long> materialPriceRuleMap = standCostCalcParam.getMaterialPriceRuleMap();
        Map<String, Long> materialPriceIdMap = standCostCalcParam.getMaterialPriceIdMap();
        Map<Long, Map<String, Long>> costTypeResourcePriceRuleMap = standCostCalcParam.getResourcePriceRuleMap();
        Map<Long, Map<String,Long>> mcostTypeResourcePriceIdMap = standCostCalcParam.getResourcePriceIdMap();
        Map<String, Long> resourcePriceRuleMap  = costTypeResourcePriceRuleMap.get(standCostCalcParam.getCostTypeId());
        Map<String, Long> resourcePriceIdMap  = mcostTypeResourcePriceIdMap.get(standCostCalcParam.getCostTypeId());
        for(CalculationNodeSubElement subElement : node.getSubElementList()) {
            DynamicObject entryObj = entry.addNew();
            entryObj.set("resource", subElement.getResourceId());
            entryObj.set("element", subElement.getElement());
            entryObj.set("subelement", subElement.getSubElement());
            entryObj.set("qty", subElement.getQty());
            entryObj.set("price", subElement.getPrice());
            entryObj.set("stdprice", subElement.getCost());
            entryObj.set("datatype", subElement.getType());
            entryObj.set("activity", subElement.getActivityId());
            entryObj.set("calcbasis", subElement.getCalcbasis());
            entryObj.set("resourcetype", subElement.getResourceType());
            entryObj.set("operation", subElement.getOperationId());
            entryObj.set("operationdesc", subElement.getOperationDesc());
            entryObj.set("workcenter", subElement.getResWorkCenterId());
            entryObj.set("processseq", subElement.getProcessSeq());
            entryObj.set("operationno", subElement.getOperationNo());
            if(subElement.getMaterial() != null) {
                entryObj.set("submaterial", subElement.getMaterial().getMaterialId());
                entryObj.set("submatvers", subElement.getMaterial().getMaterialVer());
                entryObj.set("subauxproperty", subElement.getMaterial().getMaterialAuxPropId());
                entryObj.set("subproject", subElement.getMaterial().getProject());
                entryObj.set("subtracknumber", subElement.getMaterial().getTracknumber());
                entryObj.set("subconfiguredcode", subElement.getMaterial().getConfiguredcode());
                entryObj.set("sublot", subElement.getMaterial().getLot());
                final Keycol subCalcKey = CalcKeyHelper.getCalcKey(entryObj, false);
                entryObj.set("subkeycol", subCalcKey.getKeycol());
                entryObj.set("subkeycolid", subCalcKey.getId());
                // Price rule and price id are each set only when the sub key column is present in
                // the matching map.
                if(materialPriceRuleMap.containsKey(subCalcKey.getKeycol())){
                    entryObj.set("pricerule",materialPriceRuleMap.get(subCalcKey.getKeycol()));
                }
                if(materialPriceIdMap.containsKey(subCalcKey.getKeycol())){
                    entryObj.set("priceid",materialPriceIdMap.get(subCalcKey.getKeycol()));
                }
            }else{
                String key = "";
                // Type 1 resources key on work centre and resource, e.g. 1@7@42, falling back to
                // 1@0@42 when the rule map lacks the first key; the fallback is not tried when the
                // rule map is null. Type 2 resources key on route, process sequence, operation
                // number and resource.
                if("1".equals(subElement.getResourceType())){
                    key = "1@" + subElement.getResWorkCenterId() + "@" + subElement.getResourceId();
                    if(resourcePriceRuleMap!=null && !resourcePriceRuleMap.containsKey(key)){
                        key = "1@0@" + subElement.getResourceId();
                    }
                }else if("2".equals(subElement.getResourceType())){
                    key = "2@" + route + "@" + subElement.getProcessSeq() + "@" + subElement.getOperationNo() + "@" + subElement.getResourceId();
                }
                if(resourcePriceRuleMap!=null && resourcePriceRuleMap.containsKey(key)){
                    entryObj.set("pricerule",resourcePriceRuleMap.get(key));
                }
                if(resourcePriceIdMap!=null && resourcePriceIdMap.containsKey(key)){
                    entryObj.set("priceid",resourcePriceIdMap.get(key));
                }
            }

            //类型4为小计，类型3为子项明细
            if(4 == subElement.getType()) {
                subSumTotal = subSumTotal.add(subElement.getCost());
            }
            if(3 == subElement.getType()) {
                subImteTotal = subImteTotal.add(subElement.getCost());
            }
            // Tracks the largest positive detail (type 3) cost and its row index; the comparison
            // is strict, so the first of equal maxima is kept.
            if(maxStdPrice.compareTo(subElement.getCost()) < 0 && 3 == subElement.getType()){
                maxStdPrice = subElement.getCost();
                maxIndex = entry.size() - 1;
            }
        }
        // Detail lines can fail to sum to the subtotal; the gap goes into the largest detail line.
        // Example: subtotal 10.00, details 3.33 and 6.66, gap 0.01, so 6.66 becomes 6.67, and with
        // qty 2 and price precision 2 the price becomes 3.34 (3.335 half up). Skipped if the new
        // stdprice is not positive or qty is zero; with no positive detail line, row 0 is the one
        // adjusted.
        if(subImteTotal.compareTo(subSumTotal) != 0){
            DynamicObject needAdjDiff = (DynamicObject)entry.get(maxIndex);
            BigDecimal diffAmt = subSumTotal.subtract(subImteTotal);
            BigDecimal qty = needAdjDiff.getBigDecimal("qty");
            BigDecimal stdPrice = needAdjDiff.getBigDecimal("stdprice").add(diffAmt);
            if(stdPrice.compareTo(BigDecimal.ZERO) > 0 && qty.compareTo(BigDecimal.ZERO) != 0){
                needAdjDiff.set("stdprice", stdPrice);
                needAdjDiff.set("price", stdPrice.divide(qty, standCostCalcParam.getPriceprecision(),RoundingMode.HALF_UP));
            }
        }
        dynamicObjects.add(resultObj);
        // Non-tracking runs flush once the list exceeds the batch size, bounding memory; tracking
        // runs keep every object because writeToDbForTracknum needs the whole tree at once.
        if (!standCostCalcParam.isTrackCalc() && dynamicObjects.size() > getWriteToDBBatch()){
            dealResult(dynamicObjects);
            dynamicObjects.clear();
        }
        // Counts this node's cost lines, subtotal lines included, then adds the counts returned by
        // its children.
        int count = node.getSubElementList().size();
        for(CalculationNode node1: node.getSubNodes()) {
            count += writeNode2Db(node1,dynamicObjects,isSaveLeaf);
        }
        return count;
    }

    /**
     * Returns one new calculation record per distinct key column of dyos, built by
     * StdCalculateHelper but not saved here. When automatic replacement is on, key columns that
     * already have at least getRecordCount differently named records lose their oldest record and
     * every simulation result attached to it. Example: with a limit of 3, a key column holding
     * records R1, R2 and R3 reaches 3, so the earliest-created one is deleted. Deletion runs at
     * once, before dealResult saves the new records.
     */
    private Map<String, DynamicObject> getCalcRecord(List<DynamicObject> dyos, CalcStandCostCalcParam standCostCalcParam){
        Map<String, DynamicObject> calcRecordDyoMap = new HashMap<>(16);
        if(CadEmptyUtils.isEmpty(dyos)){
            return calcRecordDyoMap;
        }
        Set<String> keycols = new HashSet<>(200);
        dyos.forEach(dyo -> keycols.add(dyo.getString("keycol")));
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        QFilter kcFilter = new QFilter("keycol", "in", keycols);
        DataSet calcRecordDataSet = QueryServiceHelper.queryDataSet("getCalcRecord", "cad_stdcalcrecord",
                "keycol,name", new QFilter[] {filter, kcFilter}, null);
        // distinct followed by countDistinct on name gives the number of differently named records
        // per key column.
        calcRecordDataSet = calcRecordDataSet.distinct();
        calcRecordDataSet = calcRecordDataSet.groupBy(new String[] {"keycol"})
                .countDistinct(new String[] {"name"}, "count").finish();
        calcRecordDataSet = calcRecordDataSet.filter("count >= " + standCostCalcParam.getRecordCount() + "");
        // The set is reused to hold only the key columns that reached the limit.
        keycols.clear();
        try {
            while(calcRecordDataSet.hasNext()){
                final Row row = calcRecordDataSet.next();
                keycols.add(row.getString("keycol"));
            }
        } finally {
            calcRecordDataSet.close();
        }
        Map<String, DynamicObject> keyColRecordMap = new HashMap<>(16);
        if(standCostCalcParam.isAutoReplaceRecord() && !CadEmptyUtils.isEmpty(keycols)){
            kcFilter = new QFilter("keycol", "in", keycols);
            final DynamicObject[] oldCalcRecords = BusinessDataServiceHelper.load("cad_stdcalcrecord",
                    "id,number,name,costtype,createtime,creator,material,keycol", new QFilter[] {filter, kcFilter}, "createtime asc");
            if(!CadEmptyUtils.isEmpty(oldCalcRecords)){
                for(DynamicObject oldCalcRecord : oldCalcRecords){
                    String key = oldCalcRecord.getString("keycol");
                    // Rows arrive in ascending creation time, so putIfAbsent keeps the oldest
                    // record per key column.
                    keyColRecordMap.putIfAbsent(key, oldCalcRecord);
                }
            }
        }
        List<Long> recordIds = new ArrayList<>(10);
        for(Map.Entry<String, DynamicObject> entry : keyColRecordMap.entrySet()){
            DynamicObject value = entry.getValue();
            long id = value.getLong("id");
            recordIds.add(id);
        }
        for(DynamicObject dyo : dyos){
            String key = dyo.getString("keycol");
            // Only the first object of a key column creates a record; later objects share it.
            DynamicObject dynamicObject = calcRecordDyoMap.get(key);
            if(dynamicObject != null) {
                continue;
            }
            final DynamicObject record = StdCalculateHelper.generateStdCalcRecord(dyo, standCostCalcParam.getCostTypeId(), standCostCalcParam.getRecordName(), standCostCalcParam.getCalcDate());
            calcRecordDyoMap.put(key, record);
        }
        if(!CadEmptyUtils.isEmpty(recordIds)){
            QFilter idFilter = new QFilter("id", "in", recordIds);
            QFilter reckFilter = new QFilter("calcrecord", "in", recordIds);
            // Results pointing at the replaced records are deleted before the records themselves.
            DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] {reckFilter});
            DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[] {idFilter});
        }
        return calcRecordDyoMap;
    }

    /**
     * Emits the costed tree once per target root id listed for this tree's root, relabelling every
     * node with that id; if the map is null or lacks the root, nothing is collected.
     */
    private void writeToCollector(CalculationTree tree, Collector collector) {
        if(partBomInTrees != null && partBomInTrees.containsKey(tree.getRoot().getBomTreeRootId())) {
            int count = 0;
            for (long treeRootId : partBomInTrees.get(tree.getRoot().getBomTreeRootId())) {
                count += writeNodeToCollector(tree.getRoot(), treeRootId, collector);
            }
            write2Log(String.format(
                    ResManager.loadKDString(
                            "输出到Colletor,复制到%1$s颗树，记录数%2$s", "StandCostCalculationFunction_10", "macc-cad-algox",
                            new Object[0]),partBomInTrees.size(),count));
        }
    }

    /**
     * Mutates the nodes in place: root id and node type are overwritten before toRowX, so each
     * pass over the same tree yields rows carrying the current target root. Returns the number of
     * rows collected for the subtree.
     */
    private int writeNodeToCollector(CalculationNode node, long treeRootId, Collector collector) {
        node.setBomTreeRootId(treeRootId);
        //节点类型：子节点
        node.setNodeType(20);
        write2DebugLog(node.toDebugLog());
        int count = 0;
        for(RowX rowX:node.toRowX()) {
            collector.collect(rowX);
            count++;
        }
        for(CalculationNode subNode : node.getSubNodes()){
            count += writeNodeToCollector(subNode, treeRootId, collector);
        }
        return count;
    }

    /**
     * Logs only when exactly one flag is given: FALSE goes to the application log with a prefix,
     * TRUE goes to the business log if one is configured. A call with no flag matches neither
     * branch and writes nothing.
     */
    private void write2Log(String desc, Boolean... isWriteToDb) {

        if(isWriteToDb.length == 1  && isWriteToDb[0].equals(Boolean.FALSE)) {
            logger.info(String.format("BOM展开:%s", desc));
        }
        if(isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE)) {
            if(standCostCalcParam != null && standCostCalcParam.getBizLogger() != null){
                standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("BOM展开", "StandCostCalculationFunction_7", "macc-cad-algox", new Object[0]),desc);
            }
        }
    }

    /**
     * Same flag rule as write2Log, but the business log entry also carries the start and end
     * times.
     */
    private void write2LogNew(String desc, long startTime, long endTime, Boolean... isWriteToDb) {

        if(isWriteToDb.length == 1  && isWriteToDb[0].equals(Boolean.FALSE)) {
            logger.info(String.format("卷算（BOM树）:%s", desc));
        }
        if(isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE)) {
            if(standCostCalcParam != null && standCostCalcParam.getBizLogger() != null){
                standCostCalcParam.getBizLogger().writeInfoNew(ResManager.loadKDString("卷算（BOM树）", "StandCostCalculationFunction_0", "macc-cad-algox", new Object[0]), desc, startTime, endTime);
            }
        }
    }

    /**
     * Writes only at the business log's debug level and does nothing when no business log is
     * configured.
     */
    private void write2DebugLog(String desc)
    {
        if(standCostCalcParam != null && standCostCalcParam.getBizLogger() != null){
            standCostCalcParam.getBizLogger().writeDebug(ResManager.loadKDString("卷算（BOM树）", "StandCostCalculationFunction_0", "macc-cad-algox", new Object[0]), desc);
        }
    }

    /**
     * Returns the first batch map that already holds the key, or null when none does or the list
     * is empty.
     */
    private Map<String, List<DynamicObject>> getExistKeyColDyoMap(List<Map<String, List<DynamicObject>>> keyColDyoMapList, String key){
        if(CadEmptyUtils.isEmpty(keyColDyoMapList)){
            return null;
        }
        for(Map<String, List<DynamicObject>> map : keyColDyoMapList){
            if(map.containsKey(key)){
                return map;
            }
        }
        return null;
    }

    /**
     * Returns the first batch map holding fewer than size keys, or a new map when all are full or
     * the list is empty; the caller then adds a new map to the list. With the default batch, a map
     * is full at 500 distinct keys.
     */
    private Map<String, List<DynamicObject>> getCurKeyColDyoMap(List<Map<String, List<DynamicObject>>> keyColDyoMapList, int size){
        if(CadEmptyUtils.isEmpty(keyColDyoMapList)){
            return new HashMap<>(200);
        }
        for(Map<String, List<DynamicObject>> map : keyColDyoMapList){
            if(map.size() < size){
                return map;
            }
        }
        return new HashMap<>(200);
    }
}
