/*
 * Checks, before a standard cost calculation, that the routing operations used by produced,
 * outsourced or top-level virtual materials name a resource, and that each such resource has a
 * standard labor-hour rate for the cost type of its organization. doCheck picks candidate
 * materials from the config BOM list and collects the process entry ids of the routers in
 * StandCostCalcParam. It then queries the resource rows from a routing entity chosen by
 * calculation mode. getNoSetResourceRouter sorts those rows into missing-resource and missing-rate
 * lists, and getRouterMatMap ties each router to materials, so each problem becomes one detail
 * message per affected material. Any detail marks the single check context as not passed.
 */
package kd.macc.cad.algox.calc.checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;

/**
 * Writes its findings into the single check context from AbstractSingleCalcCheckAction; the shared
 * CalcCheckContext supplies the StandCostCalcParam and the failed-product keycols collection.
 */
public class ResourceRateSettingChecker extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        // Without a StandCostCalcParam under this key the method returns without adding details or
        // touching the pass flag.
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) this.getContext().getParams().get("standCostCalcParam");
        Map<Object, DynamicObject> routerIdAndRouterObjMap = standCostCalcParam.getRouterIdAndRouterObjMap();
        if (CadEmptyUtils.isEmpty(routerIdAndRouterObjMap)) {
            return;
        }
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
        List<String> matKeycols = new ArrayList<>(10);
        Set<Long> proOutSourceMaterialIds = new HashSet<>();
        if (!CadEmptyUtils.isEmpty(configBomInfoList)) {
            for (ConfigBomInfo configBomInfo : configBomInfoList) {
                // Candidates are produced or outsourced nodes at any level, plus virtual nodes
                // only at the root (pid 0). Material ids go into a set, so duplicates collapse,
                // while keycols go into a list and may repeat.
                if (configBomInfo.isProduce() || configBomInfo.isOutSource() || (configBomInfo.getPid() == 0L && configBomInfo.isVirtual())) {
                    proOutSourceMaterialIds.add(configBomInfo.getMaterial());
                    matKeycols.add(configBomInfo.getKeycol());
                }
            }
        }
        if (CadEmptyUtils.isEmpty(proOutSourceMaterialIds)) {
            return;
        }
        List<String> notSetResourceRouters = new ArrayList<>(10);
        List<String> notSetResourceRates = new ArrayList<>(10);
        List<Long> processEntryIds = new ArrayList<>(200);
        // Flattens the process entry ids of every router into one list for a single query; null
        // router objects are skipped.
        for (Map.Entry<Object, DynamicObject> routerIdAndRouterObj : routerIdAndRouterObjMap.entrySet()) {
            DynamicObject value = routerIdAndRouterObj.getValue();
            if (value == null) {
                continue;
            }
            DynamicObjectCollection processEntrys = value.getDynamicObjectCollection("processentry");
            for (DynamicObject processEntry : processEntrys) {
                processEntryIds.add(processEntry.getLong("id"));
            }
        }
        if (CadEmptyUtils.isEmpty(processEntryIds)) {
            return;
        }
        // cad_router is the default source. Track and default-config calculations read pdm_route
        // instead. Route-rule calculations read the entity named in the setting's srcroute, and
        // keep cad_router when the setting object is not found.
        String srcEntity = "cad_router";
        if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
            srcEntity = "pdm_route";
        } else if (standCostCalcParam.isStartRouteRuleCalc()) {
            DynamicObject routeRuleSettingObj = StdCalculateHelper
                .getRouteRuleSettingObj(standCostCalcParam.getRouteRuleSetting());
            if (routeRuleSettingObj != null) {
                srcEntity = routeRuleSettingObj.getString("srcroute");
            }
        }
        DynamicObjectCollection resuorceCollection = getRouterResources(srcEntity, processEntryIds);
        if (CadEmptyUtils.isEmpty(resuorceCollection)) {
            return;
        }
        // calMatInfos holds "material@auxproperty" keys; for example, material 10 with aux
        // property 0 gives "10@0". matInfoMap keeps the number and name from the first row seen
        // for each material and is used only to label messages.
        Set<String> calMatInfos = new HashSet<>(200);
        Map<Long, String[]> matInfoMap = new HashMap<>(16);
        DataSet matInfoDataSet = getBomMatDataSetByKeyCol(matKeycols, proOutSourceMaterialIds);
        while (matInfoDataSet.hasNext()) {
            Row row = matInfoDataSet.next();
            Long material = row.getLong("material");
            String matStr = material + "@" + row.getLong("auxproperty");
            calMatInfos.add(matStr);
            if (!matInfoMap.containsKey(material)) {
                matInfoMap.put(material,
                    new String[] {row.getString("matnumber"), row.getString("matname")});
            }
        }
        // The DataSet is closed only after it has been fully read; the maps built above are the
        // only data kept from it.
        matInfoDataSet.close();
        getNoSetResourceRouter(resuorceCollection, standCostCalcParam.getInSourceObjIds(), notSetResourceRouters,
            notSetResourceRates, calMatInfos, standCostCalcParam.getProcessSeqOutSourceMap(),
            standCostCalcParam.getProOrgCostTypeMap(), standCostCalcParam.getMnHsCostTypeMap());
        // Called after getNoSetResourceRouter, which only reads the candidate set. getRouterMatMap
        // removes the materials already bound to routers from proOutSourceMaterialIds, so that set
        // is not used again afterwards.
        Map<Long, Set<Long>> routerMatMap = getRouterMatMap(resuorceCollection, proOutSourceMaterialIds);
        // 获取有问题物料的顶层物料
        Map<Long, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        // The first map is keyed by material id and holds the parent pids of every BOM node of
        // that material. The second holds root nodes (pid 0) by their id. Both are parent links
        // for tracing top-level materials. configBomInfoList is non-null here: an empty candidate
        // set would already have returned.
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getMaterial(), p -> new HashSet<>());
            if (configBomInfo.getPid() != 0) {
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }
        for (String routerInfo : notSetResourceRouters) {
            // Entries have the form "number@name@processseq@operationno@routerId"; index 4 is
            // looked up in routerMatMap and index 3 is shown as the operation number.
            String[] routerInfos = routerInfo.split("@");
            String routerId = routerInfos[4];
            Set<Long> matIds = routerMatMap.get(Long.parseLong(routerId));
            if (CadEmptyUtils.isEmpty(matIds)) {
                continue;
            }
            // One message is produced per material bound to the router. A material without a
            // cad_keycol row in matInfoMap gets no message.
            for (Long matId : matIds) {
                String[] infos = matInfoMap.get(matId);
                if (infos == null) {
                    continue;
                }
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                String error = String.format(
                    ResManager.loadKDString(
                        "物料“编码：%1$s；名称：%2$s”对应的工艺路线“编码：%3$s；名称：%4$s”在工序号“%5$s”对应的工序活动中未设置资源。",
                        "ResourceRateSettingChecker_7", "macc-cad-algox", new Object[0]),
                    infos[0], infos[1], routerInfos[0], routerInfos[1], routerInfos[3]);
                detailinfo.setCheckDetailResult(error);
                this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
                // Only when calculating the current level with check level "2", the material id,
                // both parent maps and the context's failed-product keycols are handed to
                // StandCalcCheckHelper.getCalcTopLevelMat. path starts empty and tempPath starts
                // as the material id.
                if (standCostCalcParam.isCalcCurLevel()
                    && "2".equals(this.getSingleCheckContext().getCheckLevel())) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(String.valueOf(matId));
                    StandCalcCheckHelper.getCalcTopLevelMat(matId, configBomKeycolPidsMap, idConfigBomMap,
                        getContext().getFailProductKeycols(), path, tempPath);
                }
            }
        }
        for (String notSetResourceRate : notSetResourceRates) {
            // Rate entries extend the router format with two more fields: index 5 is the resource
            // number and index 6 the resource name.
            String[] resourceInfos = notSetResourceRate.split("@");
            String routerId = resourceInfos[4];
            Set<Long> matIds = routerMatMap.get(Long.parseLong(routerId));
            if (CadEmptyUtils.isEmpty(matIds)) {
                continue;
            }
            for (Long matId : matIds) {
                String[] infos = matInfoMap.get(matId);
                if (infos == null) {
                    continue;
                }
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                String error =
                    String
                        .format(
                            ResManager
                                .loadKDString(
                                    "物料“编码：%1$s；名称：%2$s”对应的工艺路线“编码：%3$s；名称：%4$s”在工序号“%5$s”对应的工序活动中设置的自制资源“编码：%6$s；名称：%7$s”没有设置标准工时费率。",
                                    "ResourceRateSettingChecker_8",
                                    "macc-cad-algox", new Object[0]),
                            infos[0], infos[1], resourceInfos[0], resourceInfos[1], resourceInfos[3],
                            resourceInfos[5], resourceInfos[6]);
                detailinfo.setCheckDetailResult(error);
                this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
                if (standCostCalcParam.isCalcCurLevel()
                    && "2".equals(this.getSingleCheckContext().getCheckLevel())) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(String.valueOf(matId));
                    StandCalcCheckHelper.getCalcTopLevelMat(matId, configBomKeycolPidsMap, idConfigBomMap,
                        getContext().getFailProductKeycols(), path, tempPath);
                }
            }
        }
        // The pass flag is set to false only when at least one detail was added, whether by this
        // run or by anything earlier in the same single check context.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "ResourceRateSettingChecker_2", "macc-cad-algox", new Object[0]);

        this.getSingleCheckContext().setCheckResult(result);
        this.getSingleCheckContext().setPass(false);
    }

    /**
     * Builds a map from router id to materials from three sources, in order: the material set
     * directly on a row; materials whose bd_materialmftinfo control entry matches a row's material
     * group (audited status C, enabled, not already bound directly); and finally every remaining
     * candidate, assigned to the first row with process type "C". Example: router 1 has material
     * 5, router 2 has group 9, and router 3 is type C. Group 9 yields materials 5 and 6. Material
     * 5 is skipped as already bound, so 6 goes to router 2. Candidates {5,6,7} minus {5,6} leave 7
     * for router 3.
     */
    private Map<Long, Set<Long>> getRouterMatMap(DynamicObjectCollection resuorceCollection,
        Set<Long> proOutSourceMaterialIds) {
        Map<Long, Set<Long>> matRouterMap = new HashMap<>(16);
        Set<Long> materialGroups = new HashSet<>(10);
        Map<Long, DynamicObject> matGroupRouterMap = new HashMap<>(16);
        DynamicObject commonRouter = null;
        for (DynamicObject dynamicObject : resuorceCollection) {
            long id = dynamicObject.getLong("id");
            long material = dynamicObject.getLong("material");
            long materialGroup = dynamicObject.getLong("materialgroup");
            if (!CadEmptyUtils.isEmpty(material)) {
                matRouterMap.computeIfAbsent(id, (p) -> new HashSet<>()).add(material);
            }
            if (!CadEmptyUtils.isEmpty(materialGroup)) {
                materialGroups.add(materialGroup);
                // Rows of the same group overwrite each other, so the last router seen for a group
                // receives that group's materials.
                matGroupRouterMap.put(materialGroup, dynamicObject);
            }
            if (commonRouter == null && "C".equals(dynamicObject.getString("processtype"))) {
                commonRouter = dynamicObject;
            }
        }
        if (!CadEmptyUtils.isEmpty(matGroupRouterMap)) {
            QFilter filter = new QFilter("mftcontrolentry.materialcontrol", "in", materialGroups);
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", "1");
            DynamicObjectCollection infos = QueryServiceHelper.query("bd_materialmftinfo",
                "mftcontrolentry.materialcontrol materialcontrol,masterid",
                new QFilter[] {filter, status, enable});
            Map<Long, List<Long>> materialGroupMap = new HashMap<>(10);
            for (DynamicObject info : infos) {
                long material = info.getLong("masterid");
                // This scans every router's set for each info row, which keeps directly bound
                // materials out of group expansion. Materials already added by group expansion are
                // not rechecked at this point.
                if (matRouterMap.values().stream().anyMatch(mats -> mats.contains(material))) {
                    continue;
                }
                materialGroupMap.computeIfAbsent(info.getLong("materialcontrol"), p -> new ArrayList<>()).add(material);
            }
            for (Map.Entry<Long, List<Long>> entry : materialGroupMap.entrySet()) {
                Long matGroup = entry.getKey();
                List<Long> matIds = entry.getValue();
                DynamicObject router = matGroupRouterMap.get(matGroup);
                if (router == null) {
                    continue;
                }
                for (Long matId : matIds) {
                    matRouterMap.computeIfAbsent(router.getLong("id"), p -> new HashSet<>()).add(matId);
                }
            }
        }
        // Removes every bound material from the caller's candidate set, so only unbound candidates
        // fall through to the common router. With no type "C" row, they stay unmapped and get no
        // messages.
        matRouterMap.values().forEach(proOutSourceMaterialIds::removeAll);
        if (commonRouter != null) {
            for (Long proOutSourceMaterialId : proOutSourceMaterialIds) {
                matRouterMap.computeIfAbsent(commonRouter.getLong("id"), p -> new HashSet<>())
                    .add(proOutSourceMaterialId);
            }
        }
        return matRouterMap;
    }

    /**
     * Both filters must match: a cad_keycol row is returned only when its keycol is among the
     * candidate keycols and its material is among the candidate materials. The caller must close
     * the returned DataSet.
     */
    public static DataSet getBomMatDataSetByKeyCol(List<String> specifyMaterialKeycols, Set<Long> proOutSourceMaterialIds) {
        QFilter kcFilter = new QFilter("keycol", "in", specifyMaterialKeycols);
        kcFilter.and(new QFilter("material", "in", proOutSourceMaterialIds));
        DataSet keyColsDataSet = QueryServiceHelper.queryDataSet("getBomMatFilterByKeyCol",
            "cad_keycol",
            "keycol,material,material.number matnumber,material.name matname,auxproperty",
            new QFilter[] {kcFilter}, null);
        return keyColsDataSet;
    }

    /**
     * Each returned row is one operation activity of one process entry, with the router header
     * fields repeated on it. Entries with machining type 1002 are excluded by the filter.
     */
    private DynamicObjectCollection getRouterResources(String entity, List<Long> processEntryIds) {
        if (CadEmptyUtils.isEmpty(processEntryIds)) {
            return new DynamicObjectCollection();
        }
        QFilter routeFilter = new QFilter("processentry.id", "in", processEntryIds);
        QFilter machiningtypeFilter = new QFilter("processentry.machiningtype", "!=", "1002");
        String fields = "manuorg,";
        // pdm_route has no manuorg field, so its createorg is aliased to manuorg; later code can
        // then read one field name for either entity.
        if ("pdm_route".equals(entity)) {
            fields = "createorg as manuorg,";
        }
        DynamicObjectCollection resuorceCollection = QueryServiceHelper.query(entity,
            new StringBuilder().append(
		"id,number,name,material,materialgroup,auxproperty,processtype,").append(fields)
            .append("processentry.workcenter workcenter,processentry.workcenter.name workcenterName,processentry.parent processseq,")
            .append("processentry.operationno operationno,processentry.machiningtype machiningtype,")
            .append("processentry.productionorg productionorg,")
            .append("processentry.actentryentity.processstage processstage,")
            .append("processentry.actentryentity.actresource.id resourceId,")
            .append("processentry.actentryentity.actresource.number resourceNum,processentry.actentryentity.actresource.name resourceName")
            .toString(),
            new QFilter[] {routeFilter, machiningtypeFilter});
        return resuorceCollection;
    }
    
    /**
     * Fills the two output lists with deduplicated router-info strings. Rows are skipped when
     * their routerId@processseq@operationno key is flagged outsourced, or when the process type
     * does not apply. A row without a resource goes to the missing-resource list. A row whose
     * resource has no rate under its organization's cost type goes to the missing-rate list.
     */
    private void getNoSetResourceRouter(DynamicObjectCollection resuorceCollection, List<Long> inResourceObjIds,
        List<String> notSetResourceRouters, List<String> notSetResourceRates, Set<String> calMatInfos,
        Map<String, Boolean> processSeqOutSourceMap, Map<Long, Long> proOrgCostTypeMap,
        Map<Long, Long> mnHsCostTypeMap) {
        Map<Long, Map<String, DynamicObject>> costTypeResourceIdAndObjMap =
            getResourceAndObjMap(inResourceObjIds);
        List<Long> matIds = new ArrayList<>(10);
        for (String calMatInfo : calMatInfos) {
            String[] split = calMatInfo.split("@");
            String matId = split[0];
            matIds.add(Long.parseLong(matId));
        }
        Set<Long> matGroupIds = getMatGroupIds(resuorceCollection, matIds);
        for (DynamicObject resuorce : resuorceCollection) {
            String isOutSourcekey = resuorce.getString("id") + "@" + resuorce.getString("processseq") + "@"
                + resuorce.getString("operationno");
            Boolean isOutSource = processSeqOutSourceMap.get(isOutSourcekey);
            if (isOutSource != null && isOutSource) {
                continue;
            }
            DynamicObject resourceObj = null;
            Long manuOrg = resuorce.getLong("manuorg");
            Long materialId = resuorce.getLong("material");
            Long auxptyId = resuorce.getLong("auxproperty");
            String key = materialId + "@" + auxptyId;
            // Process type A rows count only when their material@aux key is a candidate, unless
            // calMatInfos is empty, in which case all of them count. Type B rows count only when
            // their group appears in getMatGroupIds. Other process types are not filtered.
            if ("A".equals(resuorce.getString("processtype")) && !CadEmptyUtils.isEmpty(calMatInfos)
                && !calMatInfos.contains(key)) {
                continue;
            }
            if ("B".equals(resuorce.getString("processtype"))) {
                long materialGroup = resuorce.getLong("materialgroup");
                if (!matGroupIds.contains(materialGroup)) {
                    continue;
                }
            }
            Long resourceId = resuorce.getLong("resourceId");
            if (CadEmptyUtils.isEmpty(resourceId)) {
                String routerNumber = resuorce.getString("number");
                String routerName = resuorce.getString("name");
                String processSeq = resuorce.getString("processseq");
                String operationNo = resuorce.getString("operationno");
                String routerInfos =
                    routerNumber + "@" + routerName + "@" + processSeq + "@" + operationNo + "@" + resuorce.getLong("id");
                if (!notSetResourceRouters.contains(routerInfos)) {
                    notSetResourceRouters.add(routerInfos);
                }
                continue;
            }
            String machiningType = resuorce.getString("machiningtype");
            long workCenterId = resuorce.getLong("workcenter");
            Long prodOrg = resuorce.getLong("productionorg");
            Long costType = 0L;
            // Machining type 1003 takes its cost type from the process entry's production
            // organization; every other type uses the router's manufacturing organization. When no
            // cost type is mapped, the row is skipped and reported under neither problem.
            if ("1003".equals(machiningType)) {
                costType = proOrgCostTypeMap.get(prodOrg);
            } else {
                costType = proOrgCostTypeMap.get(manuOrg);
            }
            if (CadEmptyUtils.isEmpty(costType)) {
                continue;
            }
            Map<String, DynamicObject> resourceIdAndObjMap = costTypeResourceIdAndObjMap.get(costType);
            // When the cost type maps to a second cost type, that type's rates are added. putAll
            // writes into the map stored in costTypeResourceIdAndObjMap, so the merged entries
            // stay visible to later rows with the same cost type.
            if (mnHsCostTypeMap.containsKey(costType)) {
                Map<String, DynamicObject> subResourceIdAndObjMap =
                    costTypeResourceIdAndObjMap.get(mnHsCostTypeMap.get(costType));
                if (resourceIdAndObjMap == null) {
                    resourceIdAndObjMap = subResourceIdAndObjMap;
                } else if (subResourceIdAndObjMap != null) {
                    resourceIdAndObjMap.putAll(subResourceIdAndObjMap);
                }
            }
            if (!CadEmptyUtils.isEmpty(resourceIdAndObjMap)) {
                // A rate for the exact work center is tried first, then one stored with work
                // center 0. For example, work center 42 and resource 7 try "1@42@7" and then
                // "1@0@7".
                resourceObj = resourceIdAndObjMap.get(1 + "@" + workCenterId + "@" + resourceId);
                if (resourceObj == null) {
                    resourceObj = resourceIdAndObjMap.get(1 + "@" + 0 + "@" + resourceId);
                }
            }
            if (resourceObj == null) {
                String routerNumber = resuorce.getString("number");
                String routerName = resuorce.getString("name");
                String processSeq = resuorce.getString("processseq");
                String operationNo = resuorce.getString("operationno");
                String resourceNum = resuorce.getString("resourceNum");
                String resourceName = resuorce.getString("resourceName");
                String routerInfos = routerNumber + "@" + routerName + "@" + processSeq + "@" + operationNo + "@"
                    + resuorce.getLong("id") + "@" + resourceNum + "@" + resourceName;
                // List.contains keeps one entry per router, operation and resource, even though
                // several activities may repeat it.
                if (!notSetResourceRates.contains(routerInfos)) {
                    notSetResourceRates.add(routerInfos);
                }
            }
        }
    }

    /**
     * Returns the manufacturing control groups of the candidate materials, looked up in
     * bd_materialmftinfo under the org-control filter built from the manufacturing organizations
     * on the resource rows. Only audited, enabled records are used, and zero or empty groups are
     * dropped.
     */
    private Set<Long> getMatGroupIds(DynamicObjectCollection resuorceCollection, List<Long> matIds) {
        Set<Long> matGroupIds = new HashSet<>(10);
        Set<Long> manuOrgs = new HashSet<>(10);
        for (DynamicObject object : resuorceCollection) {
            long manuorg = object.getLong("manuorg");
            if (!CadEmptyUtils.isEmpty(manuorg)) {
                manuOrgs.add(manuorg);
            }
        }
        QFilter filter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(manuOrgs), "bd_materialmftinfo");
        QFilter matFilter = new QFilter("masterid", "in", matIds);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObjectCollection materialMftInfos =
            QueryServiceHelper.query("bd_materialmftinfo",
                "id,masterid,materialattr,mftcontrolentry.materialcontrol materialcontrol",
                new QFilter[] {filter, matFilter, status, enable});
        for (DynamicObject materialMftInfo : materialMftInfos) {
            long materialcontrol = materialMftInfo.getLong("materialcontrol");
            if (!CadEmptyUtils.isEmpty(materialcontrol)) {
                matGroupIds.add(materialcontrol);
            }
        }
        return matGroupIds;
    }

    /**
     * Loads the rate objects named by the in-resource ids through StdCalculateHelper and groups
     * them as cost type, then "1@workcenter@resource", then object. A null work center is stored
     * as 0, which is the fallback key tried in getNoSetResourceRouter. When keys repeat, the first
     * object read wins.
     */
    public Map<Long, Map<String, DynamicObject>> getResourceAndObjMap(List<Long> inResourceObjIds) {
        Map<Long, Map<String, DynamicObject>> resourceAndObjMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", inResourceObjIds);
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getInResourceObjs(filter.toArray());
        for (DynamicObject resourcePriceObj : resourceObjs) {
            Long workCenterId = resourcePriceObj.get("workcenter.id") == null ? 0l
                : resourcePriceObj.getLong("workcenter.id");
            Long resourceId = resourcePriceObj.getLong("resource.id");
            Long costtype = resourcePriceObj.getLong("costtype");
            String key = 1 + "@" + workCenterId + "@" + resourceId;
            Map<String, DynamicObject> map = resourceAndObjMap.computeIfAbsent(costtype, p -> new HashMap<>());
            if (map.containsKey(key)) {
                continue;
            }
            map.put(key, resourcePriceObj);
        }
        return resourceAndObjMap;
    }
}
