/*
 * Runs the configured validity checks before a standard cost calculation and records their outcome
 * on the StandCostCalcParam it is given. doCheck and doCheckForStruct load the selected check
 * items, set the by-product check flag, build a CalcCheckContext and execute each check action.
 * They then remove failed product keys from the success set, store the task's latest log timestamp
 * in the params, and set the check task's progress to a final status. The getCalcTopLevelMat
 * overloads climb configured-BOM parent links recursively, collecting top-level keys and
 * '->'-joined path strings, and getAppointMat extracts keys from '@'-separated scope strings.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;

/**
 * description: 执行标准成本计算合法性检查
 */
public class StandCalcCheckHelper {

    private static final Log logger = LogFactory.getLog(StandCalcCheckHelper.class);

    /**
     * Mutates standCostCalcParam in place: the by-product flag, the success product set, the
     * failed materials and the checkLogTimeStamp param are all written here.
     */
    public static void doCheck(StandCostCalcParam standCostCalcParam) {
        //检查计算任务
        String calType = "cad_stdcalcnew";
        //获取检查项
        DynamicObjectCollection checkItems = CalcCheckHelper.getCheckItems(calType, new ArrayList<>(standCostCalcParam.getCheckItemIdSet()), standCostCalcParam.getAppNum());
        //包含副产品标准成本检查项时启用该检查
        for(DynamicObject checkItem : checkItems){
            // Either the ACA or the SCA by-product item id sets the flag; the loop stops at the
            // first match.
            if(CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid")) || CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid"))){
                standCostCalcParam.setExecutByProductsStdCostChecker(true);
                break;
            }
        }


        CalcCheckContext calcCheckContext = new CalcCheckContext();
        calcCheckContext.setCheckResultId(standCostCalcParam.getCheckTaskId());
        calcCheckContext.setTaskId(standCostCalcParam.getTaskId());
        calcCheckContext.setTaskType(calType);
        calcCheckContext.setGlobalId(DBServiceHelper.genGlobalLongId());
        // Check type 2 maps to check mode 1; any other value maps to mode 2.
        calcCheckContext.setCheckMode(standCostCalcParam.getCheckType() == 2 ? 1 : 2);
        calcCheckContext.setCostTypeId(standCostCalcParam.getCostTypeId());
        calcCheckContext.setAppNum(standCostCalcParam.getAppNum());
        calcCheckContext.getParams().put("calcDate", standCostCalcParam.getCalcDate());
        calcCheckContext.getParams().put("standCostCalcParam", standCostCalcParam);//传递运行参数
        List<AbstractCalcCheckAction> checkActionList = new ArrayList<>(10);
        // Tracking calculations load their actions from the item set registered under the "_sale"
        // suffix, while the context keeps the base task type; otherwise the base item set is used.
        if(standCostCalcParam.isTrackCalc()){
            List<AbstractCalcCheckAction> saleCheckActionList = CalcCheckHelper.getCheckActionList(calcCheckContext, new ArrayList<>(standCostCalcParam.getCheckItemIdSet()), calType + "_sale", standCostCalcParam.getAppNum());
            checkActionList.addAll(saleCheckActionList);
        } else{
            List<AbstractCalcCheckAction> comCheckActionList = CalcCheckHelper.getCheckActionList(calcCheckContext, new ArrayList<>(standCostCalcParam.getCheckItemIdSet()), calType, standCostCalcParam.getAppNum());
            checkActionList.addAll(comCheckActionList);
        }

        // Actions run one after another in list order; an exception from one stops the rest and
        // skips the progress update below.
        for(AbstractCalcCheckAction action : checkActionList){
            action.execute();
        }
        // With no actions the counts stay zero, nothing is removed from the success set, and the
        // task ends with status 3.
        Long failCount = 0L;
        Long remindCount = 0L;
        if(!CadEmptyUtils.isEmpty(checkActionList) ){
            // Counts and failed keys are read only from the first action's context; all actions
            // were created from the same calcCheckContext instance passed above.
            failCount = checkActionList.get(0).getContext().getFailCount();
            remindCount = checkActionList.get(0).getContext().getRemindCount();
            // Failed product keys are removed from the success set first, and the same collection
            // is then stored as the failed materials.
            standCostCalcParam.getCheckSuccessProducts().removeAll(checkActionList.get(0).getContext().getFailProductKeycols());
            standCostCalcParam.setCheckFailMaterials(checkActionList.get(0).getContext().getFailProductKeycols());
        }
        standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("合法性检查", "StandCalcCheckHelper_0", "macc-cad-algox", new Object[0]),ResManager.loadKDString("检查成功","StandCalcCheckHelper_1","macc-cad-algox", new Object[0]));
        // Stored as 0 when the task has no execution log yet.
        Long latestTimeStamp = getLatestTimeStamp(standCostCalcParam.getTaskId());
        standCostCalcParam.getParams().put("checkLogTimeStamp", latestTimeStamp);
        // Failures take priority over reminders. For example, 2 failures and 4 reminders give
        // status 2, 0 failures and 4 reminders give 5, and no findings give 3; progress is set to
        // 100 in every case.
        if(failCount>0L){
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 2);
        }else if(remindCount>0L){
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 5);
        }
        else{
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 3);
        }

    }
    /**
     * Sorts the task's execution logs by timestamp, descending, and returns the first row's value,
     * which is the largest timestamp, or 0 when none exist.
     */
    private static Long getLatestTimeStamp(Long taskId) {
        // 取该任务最近一条执行日志的时间戳
        QFilter filter = new QFilter("task", "=", taskId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_taskexecutelog","timestamp",new QFilter[]{filter},"timestamp desc");
        if(CadEmptyUtils.isEmpty(dynamicObjects)){
            return 0L;
        }
        return dynamicObjects.get(0).getLong("timestamp");
    }

    /**
     * Follows the same sequence as doCheck's tracking branch: items and actions always come from
     * the "_sale" item set while the context task type stays "cad_stdcalcnew", and isTrackCalc is
     * not consulted.
     */
    public static void doCheckForStruct(StandCostCalcParam standCostCalcParam) {
        //检查计算任务
        String calType = "cad_stdcalcnew_sale";
        //获取检查项
        DynamicObjectCollection checkItems = CalcCheckHelper.getCheckItems(calType, new ArrayList<>(standCostCalcParam.getCheckItemIdSet()), standCostCalcParam.getAppNum());
        //包含副产品标准成本检查项时启用该检查
        for(DynamicObject checkItem : checkItems){
            if(CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid")) || CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid"))){
                standCostCalcParam.setExecutByProductsStdCostChecker(true);
                break;
            }
        }


        CalcCheckContext calcCheckContext = new CalcCheckContext();
        calcCheckContext.setCheckResultId(standCostCalcParam.getCheckTaskId());
        calcCheckContext.setTaskId(standCostCalcParam.getTaskId());
        calcCheckContext.setTaskType("cad_stdcalcnew");
        calcCheckContext.setGlobalId(DBServiceHelper.genGlobalLongId());
        calcCheckContext.setCheckMode(standCostCalcParam.getCheckType() == 2 ? 1 : 2);
        calcCheckContext.setCostTypeId(standCostCalcParam.getCostTypeId());
        calcCheckContext.setAppNum(standCostCalcParam.getAppNum());
        calcCheckContext.getParams().put("calcDate", standCostCalcParam.getCalcDate());
        calcCheckContext.getParams().put("standCostCalcParam", standCostCalcParam);//传递运行参数
        List<AbstractCalcCheckAction> checkActionList = CalcCheckHelper.getCheckActionList(calcCheckContext, new ArrayList<>(standCostCalcParam.getCheckItemIdSet()), calType, standCostCalcParam.getAppNum());

        for(AbstractCalcCheckAction action : checkActionList){
            action.execute();
        }
        // Result handling below matches doCheck, including status codes 2, 5 and 3.
        Long failCount = 0L;
        Long remindCount = 0L;
        if(!CadEmptyUtils.isEmpty(checkActionList) ){
            failCount = checkActionList.get(0).getContext().getFailCount();
            remindCount = checkActionList.get(0).getContext().getRemindCount();
            standCostCalcParam.getCheckSuccessProducts().removeAll(checkActionList.get(0).getContext().getFailProductKeycols());
            standCostCalcParam.setCheckFailMaterials(checkActionList.get(0).getContext().getFailProductKeycols());
        }
        standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("合法性检查", "StandCalcCheckHelper_0", "macc-cad-algox", new Object[0]),ResManager.loadKDString("检查成功","StandCalcCheckHelper_1","macc-cad-algox", new Object[0]));
        Long latestTimeStamp = getLatestTimeStamp(standCostCalcParam.getTaskId());
        standCostCalcParam.getParams().put("checkLogTimeStamp", latestTimeStamp);
        if(failCount>0L){
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 2);
        }else if(remindCount>0L){
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 5);
        }
        else{
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), Long.valueOf(standCostCalcParam.getCheckTaskId()), 100, 3);
        }
    }


    /**
     * Walks from keycol up through parent config BOM ids, where configBomKeycolPidsMap maps a
     * keycol to its parents' ids and idConfigBomInfoMap resolves those ids. Top-level keycols are
     * collected into calcLevelMats, and each finished chain held in tempPath is appended to path;
     * tempPath is shared across the recursion as a stack of '->'-joined keycols.
     */
    public static void getCalcTopLevelMat(String keycol, Map<String, Set<Long>> configBomKeycolPidsMap, Map<Long, ConfigBomInfo> idConfigBomInfoMap,Set<String> calcLevelMats,
                                          StringBuilder path,StringBuilder tempPath) {
        // A null or empty map returns at once, without marking keycol as top level.
        if (CadEmptyUtils.isEmpty(configBomKeycolPidsMap))
            return;
        Set<Long> pids = configBomKeycolPidsMap.get(keycol);
        // No parents means keycol ends the chain. For example, with tempPath "A->B->C", path gets
        // "A->B->C；" and tempPath is cut back to "A->B", so the next sibling parent extends from
        // B.
        if (CadEmptyUtils.isEmpty(pids)) {
            calcLevelMats.add(keycol);
            path.append(tempPath).append("；");
            // A single-segment tempPath such as "A" splits to length 1 and is left untouched, so
            // the starting key is never removed.
            if(!CadEmptyUtils.isEmpty(tempPath.toString()) && tempPath.toString().split("->").length>1){
                tempPath.delete(tempPath.toString().lastIndexOf("->"),tempPath.toString().length());
            }
            return;
        }
        for (Long pid : pids) {
            ConfigBomInfo configBomInfo = idConfigBomInfoMap.get(pid);
            if (configBomInfo == null)
                continue;
            // A parent whose own pid is empty is added as a top-level keycol right away;
            // calcLevelMats is a Set, so adding it again later has no effect.
            if (CadEmptyUtils.isEmpty(configBomInfo.getPid()))
                calcLevelMats.add(configBomInfo.getKeycol());
            // A parent with the same keycol as the current node is not followed, which stops a
            // node from recursing into itself.
            if (!keycol.equals(configBomInfo.getKeycol())){
                tempPath.append("->").append(configBomInfo.getKeycol());
                getCalcTopLevelMat(configBomInfo.getKeycol(), configBomKeycolPidsMap, idConfigBomInfoMap, calcLevelMats,path,tempPath);
            }
        }
    }

    /**
     * Material-id variant of the walk above: the parent map is keyed by material id, parents are
     * compared by material rather than keycol, and at the top every ConfigBomInfo whose material
     * equals materialId is recorded.
     */
    public static void getCalcTopLevelMat(Long materialId, Map<Long, Set<Long>> configBomKeycolPidsMap, Map<Long, ConfigBomInfo> idConfigBomInfoMap,Set<String> calcLevelMats,
                                          StringBuilder path,StringBuilder tempPath) {
        if (CadEmptyUtils.isEmpty(configBomKeycolPidsMap))
            return;
        Set<Long> pids = configBomKeycolPidsMap.get(materialId);
        if (CadEmptyUtils.isEmpty(pids)){
            // Scans all config BOM entries. Each match adds its keycol and appends the current
            // tempPath to path, so a material with three config entries writes the same chain
            // three times.
            for (Map.Entry<Long, ConfigBomInfo> entry :idConfigBomInfoMap.entrySet()){
                ConfigBomInfo value = entry.getValue();
                if (materialId.equals(value.getMaterial())){
                    calcLevelMats.add(value.getKeycol());
                    path.append(tempPath).append("；");
                }
            }
            // Trimmed once after the scan, using the same single-segment rule as the keycol
            // variant.
            if(!CadEmptyUtils.isEmpty(tempPath.toString()) && tempPath.toString().split("->").length>1){
                tempPath.delete(tempPath.toString().lastIndexOf("->"),tempPath.toString().length());
            }
        }else {
            for (Long pid : pids) {
                ConfigBomInfo configBomInfo = idConfigBomInfoMap.get(pid);
                if (configBomInfo == null)
                    continue;
                if (CadEmptyUtils.isEmpty(configBomInfo.getPid()))
                    calcLevelMats.add(configBomInfo.getKeycol());
                if (!materialId.equals(configBomInfo.getMaterial())){
                    tempPath.append("->").append(configBomInfo.getKeycol());
                    getCalcTopLevelMat(configBomInfo.getMaterial(), configBomKeycolPidsMap, idConfigBomInfoMap, calcLevelMats,path,tempPath);
                }
            }
        }

    }


    /**
     * Returns keys picked from each scope string. An empty matCalcProps keeps every entry;
     * otherwise only entries whose seventh segment is in matCalcProps are kept, and repeated keys
     * collapse in the Set.
     */
    public static Set<String> getAppointMat(List<String> wizardMatScopInfos,List<String> matCalcProps) {
        Set<String> appointMats = new HashSet<>(10);
        if (CadEmptyUtils.isEmpty(wizardMatScopInfos))
            return appointMats;
        for (String wizardMatScopInfo : wizardMatScopInfos) {
            // 以"@"分隔：第4段为跟踪号ID，第7段为计算属性；无跟踪号取第8段，否则取第9段
            String[] split = wizardMatScopInfo.split("@");
            // The fourth segment must parse as a long, or NumberFormatException is thrown; entries
            // with a track number need at least nine segments, and others at least eight.
            Long trackNumId = Long.parseLong(split[3]);
            if (CadEmptyUtils.isEmpty(matCalcProps)) {
                if (CadEmptyUtils.isEmpty(trackNumId)) {
                    appointMats.add(split[7]);
                } else {
                    appointMats.add(split[8]);
                }
            } else {
                if (matCalcProps.contains(split[6])) {
                    if (CadEmptyUtils.isEmpty(trackNumId)) {
                        appointMats.add(split[7]);
                    } else {
                        appointMats.add(split[8]);
                    }
                }
            }
        }
        return appointMats;
    }
}
