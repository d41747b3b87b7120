/*
 * Computes standard costs of process routes and saves them as cost rows. Once standCostCalcParam
 * is set, calcAllProcessRouteCost or calcAllProcessRouteCostForStruct loads in-house and
 * outsourced resource price entries and their attached overhead, grouped by cost type. It then
 * decides which route each material keycol uses and passes every route to calcProcessRouteCost.
 * That method walks the route's operations, turns activity minutes and per-batch or per-material
 * amounts into CalculationNodeSubElement rows, and saves them in batches. The keycol-to-route map
 * built along the way, the common route id and a cost map supplied through setProcessRouteCost
 * serve the public find methods.
 */
package kd.macc.cad.algox.function;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * 计算成本工艺路线的成本
 */

public class ProcessRouteCost implements Serializable {

    /**
     * Used for info-level trace messages in the application log, separate from the business log
     * that write2Log writes to.
     */
    private static final Log logger = LogFactory.getLog(ProcessRouteCost.class);

    /**
     * Subelement type codes accepted by the attached-overhead query in
     * getResourceRateIdAndAttachCostMap; price list rows whose subelement type is outside this
     * list bring no attached overhead into the calculation.
     */
    private List<String> resourceAndOutSourcingProcess = new ArrayList<String>(10) {{
        add("004");
        add("005");
    }};

    private static final long serialVersionUID = 1L;

    /**
     * Holds the run's inputs and shared lookup maps. Every calc and load method dereferences it,
     * so it must be set before any of them is called. The load methods also write price rule and
     * price list id entries back into it.
     */
    private StandCostCalcParam standCostCalcParam;

    public StandCostCalcParam getStandCostCalcParam() {
        return standCostCalcParam;
    }

    public void setStandCostCalcParam(StandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    /**
     * Maps a material keycol to the string routeId@materialId@auxptyId chosen for it. Later puts
     * overwrite earlier ones, so the order in which the calc methods fill it decides which route
     * wins for a keycol.
     */
    private Map<String, String> materialKeycolRouteMap = new HashMap<>();

    /**
     * Route key to cost rows, read by the two find methods. Within this class it is replaced only
     * through setProcessRouteCost; the calc methods save their rows to the database instead of
     * adding them here.
     */
    private Map<String, List<CalculationNodeSubElement>> processRouteCost = new HashMap<>();
    /**
     * Id of the first type C route priced by calcRouteForSetting or calcRouteForRule. Zero means
     * none was found, and findProcessRoute then falls back to the key 0@0@0.
     */
    private long commonProcessRouteId = 0L;

    /**
     * Returns the route key for a keycol, or commonRouteId@0@0 when the keycol has no entry.
     * Example: with commonProcessRouteId 42 and an unknown keycol, the result is 42@0@0.
     */
    public String findProcessRoute(String materialKeycol) {
        return materialKeycolRouteMap.getOrDefault(materialKeycol, commonProcessRouteId + "@" + 0L + "@" + 0L);
    }

    /**
     * Plain lookup with no route-level fallback; returns null when the key is absent, unlike
     * findProcessRouteCostNew.
     */
    public List<CalculationNodeSubElement> findProcessRouteCost(String routeKey) {
        return processRouteCost.get(routeKey);
    }

    /**
     * Builds a fresh list on each call, so callers can change it without touching the stored
     * lists. An empty key gives an empty list.
     */
    public List<CalculationNodeSubElement> findProcessRouteCostNew(String routeKey) {
        List<CalculationNodeSubElement> calculationNodeSubElementList = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(routeKey)) {
            return calculationNodeSubElementList;
        }
        if (processRouteCost.containsKey(routeKey)) {
            calculationNodeSubElementList.addAll(processRouteCost.get(routeKey));
        }
        // Derives the route-level key by keeping only the route id. Example: routeKey 7@100@5
        // gives 7@0@0, so the result holds the rows for 7@100@5 followed by the rows for 7@0@0.
        String nrouteKey = "";
        String[] split = routeKey.split("@");
        if (!CadEmptyUtils.isEmpty(split)) {
            nrouteKey = split[0] + "@" + 0L + "@" + 0L;
        }
        // When the given key is already route-level, its rows were added above; returning here
        // keeps them from being added twice.
        if (routeKey.equals(nrouteKey)) {
            return calculationNodeSubElementList;
        }
        if (processRouteCost.containsKey(nrouteKey)) {
            calculationNodeSubElementList.addAll(processRouteCost.get(nrouteKey));
        }
        return calculationNodeSubElementList;
    }


    /**
     * 结构传入时计算所有工艺路线的成本
     */

    public void calcAllProcessRouteCostForStruct() {
        // Struct-input variant. Every route in the param's router map is priced, and keycols come
        // only from the config BOM keycol map, with no setting or rule lookup and no common route.
        // This call and the closing one pass TRUE, so the messages reach the business log.
        write2Log(ResManager.loadKDString("\u7ed3\u6784\u4f20\u5165-\u5f00\u59cb\u8ba1\u7b97\u6210\u672c\u5de5\u827a\u8def\u7ebf\u7684\u6210\u672c", "ProcessRouteCost_29", "macc-cad-algox", new Object[0]), Boolean.TRUE);
        // An empty router map ends the run after logging, before any price data is queried.
        Map<Object, DynamicObject> routerIdAndRouterObjMapForStruct = standCostCalcParam.getRouterIdAndRouterObjMap();
        if (CadEmptyUtils.isEmpty(routerIdAndRouterObjMapForStruct)) {
            write2Log(ResManager.loadKDString("\u6ca1\u6709\u9700\u8981\u8ba1\u7b97\u7684\u6210\u672c\u5de5\u827a\u8def\u7ebf\u3002", "ProcessRouteCost_33", "macc-cad-algox", new Object[0]), Boolean.TRUE);
            return;
        }
        //附加制造费用
        Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = getResourceRateIdAndAttachCostMap();
        //成本类型id和相应自制资源标准费用价目表数据
        Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap = getResourceAndObjMap();
        //成本类型id和相应外协资源标准费用价目表
        Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap = getOutResourceAndObjMap();
        //routeid，物料keycol
        Map<Long, List<String>> routeIdKeyColMap = new HashMap<>(16);
        // Inverts configBomKeycolRouteMap (keycol to route id) into route id to keycols, so each
        // route can tag every keycol that points to it. Example: {k1:7, k2:7} becomes {7:[k1,k2]}.
        for (Map.Entry<String, Long> configBomKeycolRoute : standCostCalcParam.getConfigBomKeycolRouteMap().entrySet()) {
            routeIdKeyColMap.computeIfAbsent(configBomKeycolRoute.getValue(), p -> new ArrayList<>()).add(configBomKeycolRoute.getKey());
        }
        for (Map.Entry<Object, DynamicObject> routerIdAndRouterObjMap : routerIdAndRouterObjMapForStruct.entrySet()) {
            DynamicObject processRoute = routerIdAndRouterObjMap.getValue();
            // getCostProcessRoute also records the route's own keycol in materialKeycolRouteMap
            // before the config keycols below are added.
            CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
            if (routeIdKeyColMap.containsKey(costProcessRoute.getId())) {
                List<String> matKeyCols = routeIdKeyColMap.get(costProcessRoute.getId());
                for (String matKeyCol : matKeyCols) {
                    // Each config keycol gets the route's own material and auxpty, not values of
                    // its own, so findProcessRoute returns the same key for all of them.
                    materialKeycolRouteMap.put(matKeyCol, costProcessRoute.getId() + "@" + costProcessRoute.getMaterial() + "@" + costProcessRoute.getAuxpty());
                }
            }
            // Prices the route at once with the price maps loaded above; its rows are saved inside
            // this call.
            calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
        }
        write2Log(ResManager.loadKDString("\u7ed3\u6784\u4f20\u5165-\u7ed3\u675f\u8ba1\u7b97\u6210\u672c\u5de5\u827a\u8def\u7ebf\u7684\u6210\u672c", "ProcessRouteCost_30", "macc-cad-algox", new Object[0]), Boolean.TRUE);
    }

    /**
     * 计算所有工艺路线的成本
     */
    public void calcAllProcessRouteCost() {
        // Main entry point. Track calculation and default-config calculation follow the same
        // config-keycol path as the struct variant; otherwise routes are chosen either by a route
        // rule or by the route settings of the cost type.
        write2Log(ResManager.loadKDString("\u5f00\u59cb\u8ba1\u7b97\u6210\u672c\u5de5\u827a\u8def\u7ebf\u7684\u6210\u672c", "ProcessRouteCost_0", "macc-cad-algox", new Object[0]), Boolean.TRUE);
        Map<Object, DynamicObject> routerMap = standCostCalcParam.getRouterIdAndRouterObjMap();
        if (CadEmptyUtils.isEmpty(routerMap)) {
            write2Log(ResManager.loadKDString("\u6ca1\u6709\u9700\u8981\u8ba1\u7b97\u7684\u6210\u672c\u5de5\u827a\u8def\u7ebf\u3002", "ProcessRouteCost_33", "macc-cad-algox", new Object[0]), Boolean.TRUE);
            return;
        }
        //附加制造费用
        Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = getResourceRateIdAndAttachCostMap();
        //成本类型id和相应自制资源标准费用价目表数据
        Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap = getResourceAndObjMap();
        //成本类型id和相应外协资源标准费用价目表
        Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap = getOutResourceAndObjMap();
        // Track and default-config runs bypass route rules and route settings; keycols come only
        // from configBomKeycolRouteMap.
        if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
            //工艺路线id，物料keycol
            Map<Long, List<String>> routeIdKeyColMap = new HashMap<>(16);
            for (Map.Entry<String, Long> configBomKeycolRoute : standCostCalcParam.getConfigBomKeycolRouteMap().entrySet()) {
                routeIdKeyColMap.computeIfAbsent(configBomKeycolRoute.getValue(), p -> new ArrayList<>()).add(configBomKeycolRoute.getKey());
            }
            for (Map.Entry<Object, DynamicObject> routerIdAndRouterObjMap : routerMap.entrySet()) {
                DynamicObject processRoute = routerIdAndRouterObjMap.getValue();
                CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
                if (routeIdKeyColMap.containsKey(costProcessRoute.getId())) {
                    List<String> matKeyCols = routeIdKeyColMap.get(costProcessRoute.getId());
                    for (String matKeyCol : matKeyCols) {
                        materialKeycolRouteMap.put(matKeyCol, costProcessRoute.getId() + "@" + costProcessRoute.getMaterial() + "@" + costProcessRoute.getAuxpty());
                    }
                }
                calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
            }
        } else {
            // The rule path reads route types from the router objects themselves; the setting path
            // reads them from cad_routersetting records.
            if (standCostCalcParam.isStartRouteRuleCalc()) {
                calcRouteForRule(standCostCalcParam, routerMap, resourceRateIdAndAttachCostMap, resourceIdAndObjMap, outResourceAndObjMap);
            } else {
                calcRouteForSetting(standCostCalcParam, routerMap, resourceRateIdAndAttachCostMap, resourceIdAndObjMap, outResourceAndObjMap);
            }
        }
        write2Log(ResManager.loadKDString("\u7ed3\u675f\u8ba1\u7b97\u6210\u672c\u5de5\u827a\u8def\u7ebf\u7684\u6210\u672c", "ProcessRouteCost_3", "macc-cad-algox", new Object[0]), Boolean.TRUE);
    }

    /**
     * Assigns keycols to routes from the cad_routersetting records of the current cost type, then
     * prices each route that has a setting. Type B settings cover their own material entries, type
     * C is the common route for whatever keycols are left, and every other type covers its
     * material entries directly.
     */
    private void calcRouteForSetting(StandCostCalcParam standCostCalcParam, Map<Object, DynamicObject> cadRouterMap, Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap, Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap, Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap) {
        if (CadEmptyUtils.isEmpty(cadRouterMap)) {
            return;
        }
        // Only settings for the given router ids, the current cost type, status C and enable 1 are
        // loaded; in this path a router without such a setting is never priced.
        DynamicObject[] routesSetting = getProcessRoute(standCostCalcParam.getCostTypeId(), cadRouterMap.keySet());
        //物料组通用工艺路线物料keycol
        Map<Long, Set<String>> matGroupCommonRouteKeycolsMap = new HashMap<>(16);
        // This set comes from standCostCalcParam and is narrowed in place by removeAll below, so
        // after this method it holds only the keycols sent to the common route.
        Set<String> calcRouteMaterials = standCostCalcParam.getCalcRouteMaterials();
        // Stays 0 when no type C setting exists; the remaining keycols are then mapped to
        // 0@material@auxproperty.
        Long commonRoute = 0L;
        //先处理通用路线和B类
        for (DynamicObject routeSet : routesSetting) {
            // Type B settings are handled first, so the pass over the other types below can
            // overwrite their keycol mappings.
            if ("B".equals(routeSet.getString("routertype"))) {
                DynamicObjectCollection materialEntry = routeSet.getDynamicObjectCollection("materialentry");
                for (DynamicObject matObj : materialEntry) {
                    matGroupCommonRouteKeycolsMap.computeIfAbsent(routeSet.getLong("router.id"), p -> new HashSet<>()).add(matObj.getString("keycol"));
                    materialKeycolRouteMap.put(matObj.getString("keycol"),
                            routeSet.getLong("router.id") + "@" + matObj.getLong("material.id") + "@" + matObj.getLong("auxpty.id"));
                }
            }
            // With several type C settings, the last one in load order becomes commonRoute here.
            if ("C".equals(routeSet.getString("routertype"))) {
                commonRoute = routeSet.getLong("router.id");
            }
        }
        // Keycols claimed by routes of other types; these take precedence over both the B groups
        // and the common route.
        Set<String> matRouteKeycol = new HashSet<>(10);
        //非通用路线和非B类
        for (DynamicObject routeSet : routesSetting) {
            if ("B".equals(routeSet.getString("routertype")) || "C".equals(routeSet.getString("routertype"))) {
                continue;
            }
            DynamicObjectCollection materialEntry = routeSet.getDynamicObjectCollection("materialentry");
            for (DynamicObject matObj : materialEntry) {
                matRouteKeycol.add(matObj.getString("keycol"));
                materialKeycolRouteMap.put(matObj.getString("keycol"),
                        routeSet.getLong("router.id") + "@" + matObj.getLong("material.id") + "@" + matObj.getLong("auxpty.id"));
            }
        }
        //剩下的物料keycol走通用工艺路线
        calcRouteMaterials.removeAll(matRouteKeycol);
        // Narrows each B group to keycols not claimed by other routes, then takes those keycols
        // out of the common set. Example: materials {k1,k2,k3}, other routes claim k1, a B group
        // lists k1 and k2; the group becomes {k2} and the common set becomes {k3}.
        for (Map.Entry<Long, Set<String>> entry : matGroupCommonRouteKeycolsMap.entrySet()) {
            Set<String> value = entry.getValue();
            value.removeAll(matRouteKeycol);
            calcRouteMaterials.removeAll(value);
        }
        // The remaining keycols are filed under the common route id; this set object is the one
        // shared with standCostCalcParam.
        matGroupCommonRouteKeycolsMap.put(commonRoute, calcRouteMaterials);
        // Looks up material and auxiliary property for each remaining keycol, so the common route
        // key carries real values instead of zeros. The DataSet is closed in finally even if
        // reading a row fails.
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(calcRouteMaterials);
        try {
            while (bomMatDataSetByKeyCol.hasNext()) {
                Row row = bomMatDataSetByKeyCol.next();
                if (row == null) {
                    continue;
                }
                // Values are read as strings and put into the key as the query returns them; null
                // rows are skipped.
                materialKeycolRouteMap.put(row.getString("keycol"), commonRoute + "@" + row.getString("material") + "@" + row.getString("auxproperty"));
            }
        } finally {
            bomMatDataSetByKeyCol.close();
        }
        // Pricing pass. Each setting's considerpreparetime flag decides whether time outside
        // process stage C counts for its route. Settings whose router is missing from the router
        // map are skipped.
        for (DynamicObject routeSet : routesSetting) {
            boolean includePrepareTime = routeSet.getBoolean("considerpreparetime");
            DynamicObject processRoute = cadRouterMap.get(routeSet.get("router.id"));
            if (processRoute == null) {
                continue;
            }
            // Only the first type C route priced sets commonProcessRouteId. A later one just calls
            // write2Log without the TRUE flag, so that message does not reach the business log.
            if ("C".equals(routeSet.getString("routertype")) && commonProcessRouteId == 0L) {
                commonProcessRouteId = processRoute.getLong("id");
            } else if ("C".equals(routeSet.getString("routertype"))) {
                write2Log(ResManager.loadKDString("\u5b58\u5728\u591a\u4e2a\u901a\u7528\u5de5\u827a\u8def\u7ebf", "ProcessRouteCost_1", "macc-cad-algox", new Object[0]));
            }
            CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
            costProcessRoute.setIncludePrepareTime(includePrepareTime);
            calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, matGroupCommonRouteKeycolsMap);
        }
        if (commonProcessRouteId == 0L) {
            write2Log(ResManager.loadKDString("\u6ca1\u6709\u901a\u7528\u5de5\u827a\u8def\u7ebf", "ProcessRouteCost_2", "macc-cad-algox", new Object[0]));
        }
        // Clearing the local map leaves the route choices only in materialKeycolRouteMap.
        matGroupCommonRouteKeycolsMap.clear();
    }

    /**
     * Rule path. Route types come from the router objects' processtype, and the prepare-time flag
     * is read once from the rule setting and applies to every route. B routes reach their
     * materials through a material group instead of material entries.
     */
    private void calcRouteForRule(StandCostCalcParam standCostCalcParam, Map<Object, DynamicObject> routerMap, Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap, Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap, Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap) {
        if (CadEmptyUtils.isEmpty(routerMap)) {
            return;
        }
        // Without a resolvable rule setting, no route is priced and no keycol is mapped.
        DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(standCostCalcParam.getRouteRuleSetting());
        if (routeRuleSettingObj == null) {
            return;
        }
        Set<String> calcRouteMaterials = standCostCalcParam.getCalcRouteMaterials();
        //物料组通用工艺路线物料keycol
        Map<Long, Set<String>> matGroupCommonRouteKeycolsMap = new HashMap<>(16);
        // One flag for all routes here, whereas the setting path reads it per setting.
        boolean includePrepareTime = routeRuleSettingObj.getBoolean("considerpreparetime");
        Long commonRoute = 0L;
        //先处理B类
        Map<Object, Long> routeMatGroupMap = new HashMap<>(16);
        // Type B routes are collected by material group id.
        for (Map.Entry<Object, DynamicObject> cadRouter : routerMap.entrySet()) {
            DynamicObject value = cadRouter.getValue();
            if ("B".equals(value.getString("processtype"))) {
                routeMatGroupMap.put(cadRouter.getKey(), value.getLong("materialgroup.id"));
            }
            if ("C".equals(value.getString("processtype"))) {
                // The router map key is parsed as a long, so it must print as a number.
                commonRoute = Long.parseLong(cadRouter.getKey().toString());
            }
        }

        // Must run before the pass over the other types, so that specific routes overwrite group
        // mappings for the same keycol.
        setMatKeyColRouteMap(routeMatGroupMap, matGroupCommonRouteKeycolsMap, calcRouteMaterials);

        //非通用路线和非B类
        Set<String> matRouteKeycol = new HashSet<>(10);
        for (Map.Entry<Object, DynamicObject> cadRouter : routerMap.entrySet()) {
            DynamicObject value = cadRouter.getValue();
            if ("B".equals(value.getString("processtype")) || "C".equals(value.getString("processtype"))) {
                continue;
            }
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", value.get("material.masterid"));
            keycolMap.put("auxproperty", value.get("auxproperty.id"));
            // The keycol is built through CalcKeyHelper from the master material id and the
            // auxiliary property, whereas setMatKeyColRouteMap builds it from the material alone.
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();
            matRouteKeycol.add(keycol);
            // Uses the router's own id with the master material id, so the key matches what
            // findProcessRoute callers split on @.
            materialKeycolRouteMap.put(keycol,
                    value.getLong("id") + "@" + value.get("material.masterid") + "@" + value.get("auxproperty.id"));
        }
        //剩下的物料keycol走通用工艺路线
        calcRouteMaterials.removeAll(matRouteKeycol);
        // Same narrowing as in calcRouteForSetting: group sets lose keycols claimed by specific
        // routes, and group keycols leave the common set.
        for (Map.Entry<Long, Set<String>> entry : matGroupCommonRouteKeycolsMap.entrySet()) {
            Set<String> value = entry.getValue();
            value.removeAll(matRouteKeycol);
            calcRouteMaterials.removeAll(value);
        }
        // With no type C router, commonRoute stays 0 and the remaining keycols map to
        // 0@material@auxproperty.
        matGroupCommonRouteKeycolsMap.put(commonRoute, calcRouteMaterials);
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(calcRouteMaterials);
        try {
            while (bomMatDataSetByKeyCol.hasNext()) {
                Row row = bomMatDataSetByKeyCol.next();
                if (row == null) {
                    continue;
                }
                materialKeycolRouteMap.put(row.getString("keycol"), commonRoute + "@" + row.getString("material") + "@" + row.getString("auxproperty"));
            }
        } finally {
            bomMatDataSetByKeyCol.close();
        }

        // Every router object is priced, including type B and type C ones.
        for (Map.Entry<Object, DynamicObject> route : routerMap.entrySet()) {
            DynamicObject processRoute = route.getValue();
            if (processRoute == null) {
                continue;
            }
            // The router map's iteration order decides which of several type C routes becomes
            // commonProcessRouteId.
            if ("C".equals(processRoute.getString("processtype")) && commonProcessRouteId == 0L) {
                commonProcessRouteId = processRoute.getLong("id");
            } else if ("C".equals(processRoute.getString("processtype"))) {
                write2Log(ResManager.loadKDString("\u5b58\u5728\u591a\u4e2a\u901a\u7528\u5de5\u827a\u8def\u7ebf", "ProcessRouteCost_1", "macc-cad-algox", new Object[0]));
            }
            CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
            costProcessRoute.setIncludePrepareTime(includePrepareTime);
            calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, matGroupCommonRouteKeycolsMap);
        }
        if (commonProcessRouteId == 0L) {
            write2Log(ResManager.loadKDString("\u6ca1\u6709\u901a\u7528\u5de5\u827a\u8def\u7ebf", "ProcessRouteCost_2", "macc-cad-algox", new Object[0]));
        }
        // Only materialKeycolRouteMap keeps the route choices after this.
        matGroupCommonRouteKeycolsMap.clear();
    }

    //按物料组工艺路线取物料组下需要计算的物料keycol
    private void setMatKeyColRouteMap(Map<Object, Long> routeMatGroupMap, Map<Long, Set<String>> matGroupCommonRouteKeycolsMap, Set<String> calcRouteMaterials) {
        // Nothing to do without B routes; the group map then stays empty.
        if (CadEmptyUtils.isEmpty(routeMatGroupMap)) {
            return;
        }
        // Material group id to (keycol to master material id), limited to keycols in
        // calcRouteMaterials.
        Map<Long, Map<String, Long>> groupIdMats = new HashMap<>(16);
        //先查物料组物料
        QFilter mftFilter = new QFilter("mftcontrolentry.materialcontrol.id", "in", routeMatGroupMap.values());
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        // Reads manufacturing info rows whose control entry matches one of the groups, with status
        // C and enable 1. The control entry's group id is aliased as materialcontrol for grouping.
        DynamicObjectCollection materialMftInfos = QueryServiceHelper.query("bd_materialmftinfo", "id,masterid,materialattr,mftcontrolentry.materialcontrol materialcontrol",
                new QFilter[]{mftFilter, status, enable});
        for (DynamicObject materialMftInfo : materialMftInfos) {
            long material = materialMftInfo.getLong("masterid");
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", material);
            // The keycol is built from the master id only, without auxiliary property, which
            // matches the auxpty of 0 used below.
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();
            //判断是不是需要计算的物料
            if (!calcRouteMaterials.contains(keycol)) {
                continue;
            }
            // A material listed in several control entries lands in each matching group.
            groupIdMats.computeIfAbsent(materialMftInfo.getLong("materialcontrol"), p -> new HashMap<>()).put(keycol, material);
        }
        // One pass per B route: a group without matching materials only produces an info log and
        // gets no keycol set.
        for (Map.Entry<Object, Long> entry : routeMatGroupMap.entrySet()) {
            Object key = entry.getKey();
            Long value = entry.getValue();
            Map<String, Long> matInfos = groupIdMats.get(value);
            if (CadEmptyUtils.isEmpty(matInfos)) {
                logger.info("routeMatGroupMap\u7684key\uff1a{}\uff0cvalue\uff1a{}\uff0c\u7269\u6599\u7ec4id\u96c6\u5408\uff1a{}\uff0c\u8be5\u7269\u6599\u7ec4\u5de5\u827a\u8def\u7ebf\u5904\u7406\u7ed3\u675f\u3002", key, value, matInfos);
                continue;
            }
            for (Map.Entry<String, Long> matInfo : matInfos.entrySet()) {
                String keycol = matInfo.getKey();
                Long material = matInfo.getValue();
                //先不考虑辅助属性
                Long auxpty = 0L;
                // An already mapped keycol is left unchanged, so when two B routes share a group,
                // the first in iteration order keeps the keycols.
                if (materialKeycolRouteMap.containsKey(keycol)) {
                    continue;
                }
                materialKeycolRouteMap.put(keycol, Long.parseLong(key.toString()) + "@" + material + "@" + auxpty);
            }
            // keySet is a live view of matInfos, so the later removeAll calls on this set also
            // remove entries from that map.
            matGroupCommonRouteKeycolsMap.put(Long.parseLong(key.toString()), matInfos.keySet());
        }
    }


    /**
     * Converts a router object through the helper, passing the config keycol map, and records the
     * route's own keycol as routeId@material@auxpty. In calcRouteForSetting and calcRouteForRule
     * it runs after their mapping passes, so this entry overwrites any earlier mapping of the same
     * keycol.
     */
    public CostProcessRouteDyo getCostProcessRoute(DynamicObject processRoute) {
        CostProcessRouteDyo costProcessRoute = BomRuleSettingStdCalcHelper.getCostProcessRoute(processRoute, standCostCalcParam.getConfigBomKeycolRouteMap());
        materialKeycolRouteMap.put(costProcessRoute.getKeycol(), costProcessRoute.getId() + "@" + costProcessRoute.getMaterial() + "@" + costProcessRoute.getAuxpty());
        return costProcessRoute;
    }

    /**
     * Prices one route. Operations marked outsourced in processSeqOutSourceMap under
     * routeId@parent@operationNo go to calcOutSourceOperation. All others have their activity
     * minutes summed by calcOperationTime and are priced by calcOperation. The route's rows
     * collect in one list that is saved at the end.
     */
    public void calcProcessRouteCost(CostProcessRouteDyo costProcessRoute,
                                     Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap,
                                     Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap,
                                     Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap, Map<Long, Set<String>> matGroupCommonRouteKeycolsMap) {

        // Shared by every operation of the route, so one save call covers them all.
        List<CalculationNodeSubElement> listCost = new ArrayList<>();
        List<CostProcessRouteDyo.processEntryRow> processEntryRows = costProcessRoute.getProcessEntryRows();
        logger.info("\u5de5\u827a\u8def\u7ebfid\uff1a{}\uff0c\u5de5\u5e8f\u4e2a\u6570\uff1a{}", costProcessRoute.getId(), processEntryRows.size());
        // A route without operations returns before the save step, so no rows are written for it.
        if (CadEmptyUtils.isEmpty(processEntryRows)) {
            return;
        }

        Long manuOrg = costProcessRoute.getManuOrg();
        Long materialId = costProcessRoute.getMaterial();
        Long auxptyId = costProcessRoute.getAuxpty();
        Long id = costProcessRoute.getId();
        Long processRouteId = costProcessRoute.getProcessRouteId();
        // Operations are priced in list order, which is the order their rows are saved.
        for (CostProcessRouteDyo.processEntryRow processEntryRow : processEntryRows) {
            String parent = processEntryRow.getParent();
            String operationNo = processEntryRow.getOperationNo();
            // A missing entry counts as in-house here. calcOperation then reads the same key with
            // a default of TRUE to choose the manufacturing org's cost type.
            Boolean isOutSource = standCostCalcParam.getProcessSeqOutSourceMap().get(id + "@" + parent + "@" + operationNo);
            if (isOutSource == null || !isOutSource) {
                //非外协工序
                List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows = processEntryRow.getActEntryRows();
                // Times are computed per operation, so activity minutes never mix across
                // operations of the same route.
                Map<String, BigDecimal> activityTimeMap = calcOperationTime(actEntryRows, costProcessRoute.getIncludePrepareTime());
                // Called without the TRUE flag, so write2Log drops this message.
                write2Log(String.format(ResManager.loadKDString("\u6d3b\u52a8\u5de5\u65f6\u4fe1\u606f\uff1a%s", "ProcessRouteCost_21", "macc-cad-algox", new Object[0]), activityTimeMap));
                calcOperation(id, manuOrg, materialId, auxptyId, processEntryRow, resourceIdAndObjMap, resourceRateIdAndAttachCostMap, activityTimeMap, listCost);
            } else {
                //外协工序
                calcOutSourceOperation(id, processRouteId, manuOrg, materialId, auxptyId, processEntryRow, outResourceAndObjMap, resourceRateIdAndAttachCostMap, listCost);
            }
        }
        //保存计算成本工艺路线的活动成本数据
        saveProcessRouteCosts(costProcessRoute.getId(), listCost);
        write2Log(String.format(ResManager.loadKDString("\u8ba1\u7b97\u5de5\u827a\u8def\u7ebf[%s]", "ProcessRouteCost_22", "macc-cad-algox", new Object[0]), costProcessRoute.getId()));
    }

    //计算非外协工序总成本
    private void calcOperation(Long id, Long manuOrg, Long materialId, Long auxptyId, CostProcessRouteDyo.processEntryRow processEntryRow,
                               Map<Long, Map<String, DynamicObject>> costTypeResourceIdAndObjMap, Map<Long, Map<Long, List<DynamicObject>>> costTypeResourceRateIdAndAttachCostMap,
                               Map<String, BigDecimal> activityTimeMap, List<CalculationNodeSubElement> listCost) {
        // Base batch quantity divides per-material amounts in the 003 branch and in
        // calcAttachCost.
        BigDecimal batchQty = processEntryRow.getBaseBatchQty();

        String machiningType = processEntryRow.getMachiningType();
        // Checked before any lookup, so such an operation yields no rows at all, attached overhead
        // included.
        if ("1004".equals(machiningType)) {
            //加工类型为不限制的工序不参与计算
            logger.info("\u5de5\u827a\u8def\u7ebfid\uff1a{}\uff0c\u5de5\u5e8f\u53f7\uff1a{}\uff0c\u5de5\u5e8f\u52a0\u5de5\u7c7b\u578b\u4e3a\u4e0d\u9650\u5236\uff0c\u4e0d\u53c2\u4e0e\u8ba1\u7b97\u3002", id, processEntryRow.getOperationNo());
            return;
        }
        Long workCenterId = processEntryRow.getWorkCenterId();
        Long productionOrg = processEntryRow.getProductionOrg();

        // Deduplicates activity rows by activity@resource, keeping the last row for each pair.
        // calcOperationTime has already summed the time of all rows of a pair, so each pair is
        // priced once.
        Map<String, CostProcessRouteDyo.processEntryRow.ActEntryRow> activityMap = new HashMap<>(16);
        List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows = processEntryRow.getActEntryRows();
        for (CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow : actEntryRows) {
            activityMap.put(actEntryRow.getActivity() + "@" + actEntryRow.getActResource(), actEntryRow);
        }
        // An operation without activity rows produces no cost.
        if (CadEmptyUtils.isEmpty(activityMap)) {
            return;
        }
        String outSourceKey = id + "@" + processEntryRow.getParent() + "@" + processEntryRow.getOperationNo();
        // Cost type source: a key stored as FALSE uses the operation's production org, while a
        // missing key defaults to TRUE and uses the route's manufacturing org. Example: key absent
        // and manuOrg 10 give the cost type mapped to org 10.
        Boolean isOutSource = standCostCalcParam.getProcessSeqOutSourceMap().getOrDefault(outSourceKey, Boolean.TRUE);
        Long costType = 0L;

        if (isOutSource) {
            costType = standCostCalcParam.getProOrgCostTypeMap().get(manuOrg);
        } else {
            costType = standCostCalcParam.getProOrgCostTypeMap().get(productionOrg);
        }
        logger.info("\u5de5\u827a\u8def\u7ebfid\uff1a{}\uff0c\u5de5\u5e8f\uff1a{}\uff0c\u6210\u672c\u7c7b\u578bid\uff1a{}", id, processEntryRow.getOperationNo(), costType);
        // Without a cost type for the chosen org, the operation is skipped and only an info log is
        // written.
        if (CadEmptyUtils.isEmpty(costType)) {
            logger.info("\u8ba1\u7b97\u5de5\u827a\u8def\u7ebf-\u5f53\u524d\u751f\u4ea7\u7ec4\u7ec7{}\u6ca1\u6709\u627e\u5230\u5bf9\u5e94\u7684\u6210\u672c\u7c7b\u578b\uff0c\u7ed3\u675f\u8ba1\u7b97\u3002", isOutSource ? manuOrg : productionOrg);
            return;
        }
        // Either map may be null when the cost type has no price data; findResourcePrice and
        // calcAttachCost then find nothing.
        Map<String, DynamicObject> resourceIdAndObjMap = costTypeResourceIdAndObjMap.get(costType);
        Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(costType);
        Map<Long, Long> mnHsCostTypeMap = standCostCalcParam.getMnHsCostTypeMap();
        // When the cost type has an entry in mnHsCostTypeMap, the mapped cost type's entries are
        // merged in. putAll writes into the map held by the outer per-cost-type map, so equal keys
        // take the mapped entries and the merge stays for later operations of this cost type. If
        // the primary map is missing, the mapped one is used as is.
        if (mnHsCostTypeMap.containsKey(costType)) {
            Map<String, DynamicObject> subResourceIdAndObjMap = costTypeResourceIdAndObjMap.get(mnHsCostTypeMap.get(costType));
            if (resourceIdAndObjMap == null) {
                resourceIdAndObjMap = subResourceIdAndObjMap;
            } else if (subResourceIdAndObjMap != null) {
                resourceIdAndObjMap.putAll(subResourceIdAndObjMap);
            }
            Map<Long, List<DynamicObject>> subResourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(mnHsCostTypeMap.get(costType));
            if (resourceRateIdAndAttachCostMap == null) {
                resourceRateIdAndAttachCostMap = subResourceRateIdAndAttachCostMap;
            } else if (subResourceRateIdAndAttachCostMap != null) {
                resourceRateIdAndAttachCostMap.putAll(subResourceRateIdAndAttachCostMap);
            }
        }
        // Each distinct activity@resource pair is priced from its resource price entry. Basis 001
        // multiplies by activity time, 002 takes the amount once, and 003 spreads the amount over
        // the base batch. Any other basis adds no base row, but attached overhead is still added.
        for (Map.Entry<String, CostProcessRouteDyo.processEntryRow.ActEntryRow> activity : activityMap.entrySet()) {
            CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow = activity.getValue();
            long resourceId = actEntryRow.getActResource();
            String processStage = actEntryRow.getProcessStage();
            // Tries the workcenter-specific entry first, then the one without a workcenter.
            // Without an entry, the resource is only logged and skipped, overhead included.
            DynamicObject resourcePriceObj = findResourcePrice(workCenterId, resourceId, resourceIdAndObjMap);
            write2Log(String.format(ResManager.loadKDString("\u5f53\u524d\u8ba1\u7b97\u8d44\u6e90\u83b7\u53d6\u7684\u4ef7\u76ee\u8868\u6570\u636e\uff1a%s", "ProcessRouteCost_7", "macc-cad-algox", new Object[0]), resourcePriceObj));
            if (resourcePriceObj != null) {
                BigDecimal resourceQty = BigDecimal.ZERO;
                write2Log(String.format(ResManager.loadKDString("\u5f53\u524d\u8ba1\u7b97\u8d44\u6e90\u83b7\u53d6\u7684\u8ba1\u7b97\u4f9d\u636e\uff1a%s\u3002", "ProcessRouteCost_8", "macc-cad-algox", new Object[0]), resourcePriceObj.getString("calcbasis")));
                // calcbasis is trimmed before every comparison, here and in the pricing helpers.
                if ("001".equals(resourcePriceObj.getString("calcbasis").trim())) {
                    //资源工时
                    resourceQty = resourcePriceObj.getBigDecimal("qty");
                    // The entry's qty is passed as the price that calActitityCost converts to a
                    // per-minute value and multiplies by the summed activity minutes.
                    write2Log(String.format(ResManager.loadKDString("\u4f9d\u636e\u4e3a\u3010\u8d44\u6e90\u5de5\u65f6\u3011\u65f6\uff0c\u8d44\u6e90\u3010%1$s\u3011\u8d44\u6e90\u6807\u51c6\u8d39\u7528\u4ef7\u76ee\u8868\u7684\u5355\u4ef7\uff1a%2$s", "ProcessRouteCost_23", "macc-cad-algox", new Object[0]), resourceId, resourceQty));
                    calActitityCost(resourcePriceObj, activityTimeMap, resourceQty, resourcePriceObj.getLong("element.id"),
                            resourcePriceObj.getLong("subelement.id"), listCost, processEntryRow, actEntryRow, "1", workCenterId, materialId, auxptyId);
                } else if ("002".equals(resourcePriceObj.getString("calcbasis").trim())) {
                    //按批次计算
                    resourceQty = resourcePriceObj.getBigDecimal("amount");
                    // The amount is charged once for the operation: one row with quantity 1 and
                    // price and cost both equal to the amount, with no activity id.
                    CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                    subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                    subElement.setResourceType("1");
                    subElement.setElement(resourcePriceObj.getLong("element.id"));
                    subElement.setSubElement(resourcePriceObj.getLong("subelement.id"));
                    subElement.setQty(BigDecimal.ONE);
                    subElement.setPrice(resourceQty);
                    subElement.setCost(resourceQty);
                    subElement.setProcessStage(processStage);
                    subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                    setResourceInfo(subElement, workCenterId, materialId, auxptyId, processEntryRow.getOperation(), processEntryRow.getOperationDesc(), processEntryRow.getParent(), processEntryRow.getOperationNo());
                    listCost.add(subElement);
                } else if ("003".equals(resourcePriceObj.getString("calcbasis").trim())) {
                    //按物料计算
                    resourceQty = resourcePriceObj.getBigDecimal("amount");
                    CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                    subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                    subElement.setResourceType("1");
                    subElement.setElement(resourcePriceObj.getLong("element.id"));
                    subElement.setSubElement(resourcePriceObj.getLong("subelement.id"));
                    subElement.setQty(BigDecimal.ONE);
                    // The amount is spread over the base batch. Example: amount 120 and batch 40
                    // give 3, at price precision. NumberUtils.divide also receives the bizLogger
                    // and a message naming the operation, for the case of a zero batch.
                    resourceQty = NumberUtils.divide(resourceQty, batchQty, standCostCalcParam.getBizLogger(),
                            String.format(ResManager.loadKDString("\u5de5\u5e8f\u201c%s\u201d\u57fa\u672c\u6279\u91cf\u4e3a0\u3002", "ProcessRouteCost_10", "macc-cad-algox", new Object[0]),
                                    processEntryRow.getOperation()), standCostCalcParam.getPriceprecision());
                    subElement.setPrice(resourceQty);
                    subElement.setCost(resourceQty);
                    subElement.setProcessStage(processStage);
                    subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                    setResourceInfo(subElement, workCenterId, materialId, auxptyId, processEntryRow.getOperation(), processEntryRow.getOperationDesc(), processEntryRow.getParent(), processEntryRow.getOperationNo());
                    listCost.add(subElement);
                }
                //附加制造费用
                calcAttachCost(resourcePriceObj, resourceRateIdAndAttachCostMap, activityTimeMap, listCost, processEntryRow, actEntryRow, "1", workCenterId, materialId, auxptyId);
            } else {
                write2Log(String.format(ResManager.loadKDString("\u8d44\u6e90%s\u6ca1\u6709\u8d44\u6e90\u6807\u51c6\u8d39\u7528\u4ef7\u76ee\u8868\u3002", "ProcessRouteCost_11", "macc-cad-algox", new Object[0]), resourceId));
            }
        }
    }

    //计算外协工序总成本
    private void calcOutSourceOperation(Long id, Long processRouteId, Long manuOrg, Long materialId, Long auxptyId,
                                        CostProcessRouteDyo.processEntryRow processEntryRow, Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap,
                                        Map<Long, Map<Long, List<DynamicObject>>> costTypeResourceRateIdAndAttachCostMap, List<CalculationNodeSubElement> listCost) {
        // Outsourced operations are priced from outsourced price lists keyed by route, process
        // sequence and operation number, not from activity time. Each price entry yields a row of
        // resource type 2 with quantity 1.
        String machiningType = processEntryRow.getMachiningType();
        if ("1004".equals(machiningType)) {
            //加工类型为不限制的工序不参与计算
            logger.info("\u5de5\u827a\u8def\u7ebfid\uff1a{}\uff0c\u5de5\u5e8f\u53f7\uff1a{}\uff0c\u5de5\u5e8f\u52a0\u5de5\u7c7b\u578b\u4e3a\u4e0d\u9650\u5236\uff0c\u4e0d\u53c2\u4e0e\u8ba1\u7b97\u3002", id, processEntryRow.getOperationNo());
            return;
        }
        //外协工序
        String outSourceKey = id + "@" + processEntryRow.getParent() + "@" + processEntryRow.getOperationNo();
        // A non-empty source entry id switches the key to processRouteId, so the price lists are
        // looked up under that id instead of the cost route id.
        String oprSourceEntryId = processEntryRow.getOprSourceEntryId();
        if (!CadEmptyUtils.isEmpty(oprSourceEntryId)) {
            outSourceKey = processRouteId + "@" + processEntryRow.getParent() + "@" + processEntryRow.getOperationNo();
        }
        // This method takes the cost type only from the manufacturing org.
        Long costType = standCostCalcParam.getProOrgCostTypeMap().get(manuOrg);
        if (CadEmptyUtils.isEmpty(costType)) {
            logger.info("\u8ba1\u7b97\u5de5\u827a\u8def\u7ebf\u5916\u534f\u8d44\u6e90-\u5f53\u524d\u751f\u4ea7\u7ec4\u7ec7{}\u6ca1\u6709\u627e\u5230\u5bf9\u5e94\u7684\u6210\u672c\u7c7b\u578b\uff0c\u7ed3\u675f\u8ba1\u7b97\u3002", manuOrg);
            return;
        }
        logger.info("\u5de5\u827a\u8def\u7ebfid\uff1a{}\uff0c\u5de5\u5e8f\uff1a{}\uff0c\u6210\u672c\u7c7b\u578bid\uff1a{}", id, processEntryRow.getOperationNo(), costType);
        Map<String, List<DynamicObject>> resourceKeyAndObjMap = outResourceAndObjMap.get(costType);
        Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(costType);
        Map<Long, Long> mnHsCostTypeMap = standCostCalcParam.getMnHsCostTypeMap();
        // Same merge of the mapped cost type's entries as in calcOperation, written into the
        // shared per-cost-type maps.
        if (mnHsCostTypeMap.containsKey(costType)) {
            Map<String, List<DynamicObject>> subResourceIdAndObjMap = outResourceAndObjMap.get(mnHsCostTypeMap.get(costType));
            if (resourceKeyAndObjMap == null) {
                resourceKeyAndObjMap = subResourceIdAndObjMap;
            } else if (subResourceIdAndObjMap != null) {
                resourceKeyAndObjMap.putAll(subResourceIdAndObjMap);
            }
            Map<Long, List<DynamicObject>> subResourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(mnHsCostTypeMap.get(costType));
            if (resourceRateIdAndAttachCostMap == null) {
                resourceRateIdAndAttachCostMap = subResourceRateIdAndAttachCostMap;
            } else if (subResourceRateIdAndAttachCostMap != null) {
                resourceRateIdAndAttachCostMap.putAll(subResourceRateIdAndAttachCostMap);
            }
        }
        // No outsourced price data for this cost type means no rows for the operation.
        if (CadEmptyUtils.isEmpty(resourceKeyAndObjMap)) {
            return;
        }
        // All price entries stored under routeId@processSeq@operationNo are priced; a missing key
        // produces no rows.
        List<DynamicObject> dynamicObjects = resourceKeyAndObjMap.get(outSourceKey);
        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
            return;
        }
        // Process stage is not set on outsourced rows, unlike in-house ones.
        for (DynamicObject resourcePriceObj : dynamicObjects) {
            CalculationNodeSubElement subElement = new CalculationNodeSubElement();
            subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
            subElement.setResourceType("2");
            subElement.setElement(resourcePriceObj.getLong("element.id"));
            subElement.setSubElement(resourcePriceObj.getLong("subelement.id"));
            subElement.setQty(BigDecimal.ONE);
            subElement.setPrice(resourcePriceObj.getBigDecimal("amount"));
            subElement.setCost(resourcePriceObj.getBigDecimal("amount"));
            subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
            setResourceInfo(subElement, processEntryRow.getWorkCenterId(), materialId, auxptyId, processEntryRow.getOperation(), processEntryRow.getOperationDesc(), processEntryRow.getParent(), processEntryRow.getOperationNo());

            listCost.add(subElement);
            // Attached overhead is keyed by the price list's own id. Its rows are added right
            // after their resource row.
            long recId = resourcePriceObj.getLong("id");
            List<DynamicObject> attachList = resourceRateIdAndAttachCostMap == null ? null : resourceRateIdAndAttachCostMap.get(recId);
            if (attachList == null || CadEmptyUtils.isEmpty(attachList)) {
                continue;
            }
            //附加制造费用，外协按数量1计算
            for (DynamicObject obj : attachList) {
                // Each overhead row is added at quantity 1, with price and cost equal to attaamt
                // whatever the calcbasis.
                long subElementId = obj.getLong("entryentity.attasubelement.id");
                long elementId = obj.getLong("entryentity.attaelement.id");
                BigDecimal value = obj.getBigDecimal("entryentity.attaamt");
                CalculationNodeSubElement attSubElement = new CalculationNodeSubElement();
                attSubElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                attSubElement.setResourceType("2");
                attSubElement.setElement(elementId);
                attSubElement.setSubElement(subElementId);
                attSubElement.setQty(BigDecimal.ONE);
                attSubElement.setPrice(value);
                attSubElement.setCost(value);
                attSubElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                setResourceInfo(attSubElement, processEntryRow.getWorkCenterId(), materialId, auxptyId, processEntryRow.getOperation(), processEntryRow.getOperationDesc(), processEntryRow.getParent(), processEntryRow.getOperationNo());
                listCost.add(attSubElement);
                write2Log(String.format(ResManager.loadKDString("\u6309\u7269\u6599\u8ba1\u7b97\u6d3b\u52a8\u6210\u672c\u56e0\u5b50\u2014>\u6210\u672c\u8981\u7d20\uff1a%1$s\u6210\u672c\u5b50\u8981\u7d20\uff1a%2$s\u5355\u4ef7\uff1a%3$s\u6570\u91cf\uff1a%4$s", "ProcessRouteCost_34", "macc-cad-algox", new Object[0]), elementId, subElementId, value, 1));
            }
        }
    }

    /**
     * Stamps the route-level material and auxpty plus the operation's workcenter, operation,
     * description, sequence (taken from parent) and number onto a row; saveProcessRouteCosts
     * copies these fields into the saved record.
     */
    private void setResourceInfo(CalculationNodeSubElement subElement, Long workCenterId, Long materialId, Long auxptyId,
                                 Long operation, String operationDesc, String processSeq, String operationNo) {
        subElement.setResMaterialId(materialId);
        subElement.setResMaterialAuxptyId(auxptyId);
        subElement.setResWorkCenterId(workCenterId);
        subElement.setOperationId(operation);
        subElement.setOperationDesc(operationDesc);
        subElement.setProcessSeq(processSeq);
        subElement.setOperationNo(operationNo);
    }

    /**
     * Builds activity@resource to entry row from a raw process entry object; an empty entry
     * collection gives an empty map.
     */
    private Map<String, DynamicObject> getUnRepeatedActivities(DynamicObject processEntryObj) {
        DynamicObjectCollection actEntryEntity = processEntryObj.getDynamicObjectCollection("actentryentity");
        if (CadEmptyUtils.isEmpty(actEntryEntity)) {
            return new HashMap<>(16);
        }
        // The merge function keeps v1, so the first row wins for a repeated pair, unlike the
        // last-wins map in calcOperation.
        Map<String, DynamicObject> activityMap = actEntryEntity.stream().collect(
                Collectors.toMap(item -> item.getLong("activity.id") + "@" + item.getLong("actresource.id"),
                        (item -> item), (v1, v2) -> v1));
        return activityMap;
    }

    /**
     * Adds cost rows for each attached overhead entry of a resource's price list. The overhead's
     * own calcbasis picks the value: 001 uses attaqty, 003 divides attaamt by the base batch, and
     * anything else uses attaamt. The value then goes to calActitityCost, whose branch depends on
     * the resource price entry's calcbasis, not the overhead's.
     */
    private void calcAttachCost(DynamicObject resourcePriceObj,
                                Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap,
                                Map<String, BigDecimal> activityTimeMap,
                                List<CalculationNodeSubElement> listCost, CostProcessRouteDyo.processEntryRow processEntryRow,
                                CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow, String resourceType, Long workCenterId, Long materialId, Long auxptyId) {
        // Overhead rows are keyed by the price list id, so the resource entry's id selects them.
        long recId = resourcePriceObj.getLong("id");
        List<DynamicObject> attachList = resourceRateIdAndAttachCostMap == null ? null : resourceRateIdAndAttachCostMap.get(recId);
        // A missing map for the cost type or an empty list means no extra rows.
        if (attachList == null || attachList.isEmpty()) {
            return;
        }
        //一个资源可有多条附加费用
        for (DynamicObject obj : attachList) {
            long subElementId = obj.getLong("entryentity.attasubelement.id");
            long elementId = obj.getLong("entryentity.attaelement.id");
            // Values of a basis not covered below still reach calActitityCost from the final
            // branch.
            BigDecimal value = BigDecimal.ZERO;
            //按数量计算
            if ("001".equals(obj.getString("calcbasis").trim())) {
                value = obj.getBigDecimal("entryentity.attaqty");
            } else if ("003".equals(obj.getString("calcbasis").trim())) {
                // Example: attaamt 50 and base batch 25 give 2, at price precision.
                BigDecimal batchQty = processEntryRow.getBaseBatchQty();
                value = obj.getBigDecimal("entryentity.attaamt");
                value = NumberUtils.divide(value, batchQty, standCostCalcParam.getBizLogger(),
                        String.format(ResManager.loadKDString("\u5de5\u5e8f\u201c%s\u201d\u57fa\u672c\u6279\u91cf\u4e3a0\u3002", "ProcessRouteCost_10", "macc-cad-algox", new Object[0]),
                                processEntryRow.getOperation()), standCostCalcParam.getPriceprecision());
            } else {
                value = obj.getBigDecimal("entryentity.attaamt");
            }
            // When the resource is priced by time, the value is used as a rate per resource unit
            // and multiplied by the activity minutes; otherwise it becomes a single row at
            // quantity 1.
            calActitityCost(resourcePriceObj, activityTimeMap, value, elementId, subElementId, listCost, processEntryRow, actEntryRow, resourceType, workCenterId, materialId, auxptyId);
        }
    }

    /**
     * Creates cost rows for one activity row. With calcbasis 001 the price is converted to a
     * per-minute price and matched against the operation's activity time map. Otherwise one row is
     * added with quantity 1 and price and cost equal to resourceQty.
     */
    private void calActitityCost(DynamicObject resourcePriceObj,
                                 Map<String, BigDecimal> activityTimeMap,
                                 BigDecimal resourceQty, long elementId, long subElementId,
                                 List<CalculationNodeSubElement> listCost, CostProcessRouteDyo.processEntryRow processEntryRow, CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow, String resourceType, Long workCenterId, Long materialId, Long auxptyId) {
        // Copied onto every row built here, so saved rows keep the stage of the activity row that
        // was priced.
        String processStage = actEntryRow.getProcessStage();
        // The branch follows the resource price entry even when resourceQty is an overhead value
        // from calcAttachCost.
        if ("001".equals(resourcePriceObj.getString("calcbasis").trim())) {
            long resourceId = actEntryRow.getActResource();
            long activityId = actEntryRow.getActivity();
            // resourceunit.id is the unit the price refers to; converting it to minutes lets it
            // multiply the minute totals from calcOperationTime.
            BigDecimal minuteValue = TimeConverter.convertPriceByConversionFactor(resourcePriceObj.getLong("resourceunit.id"),
                    TimeConverter.MINUTE, resourceQty);
            write2Log(String.format(ResManager.loadKDString("\u8d44\u6e90\u6807\u51c6\u8d39\u7528\u4ef7\u76ee\u8868\u7684\u8f6c\u6362\u6210\u672c\u5355\u4f4d\u5206\u949f\u7684\u5355\u4ef7\uff1a%s", "ProcessRouteCost_12", "macc-cad-algox", new Object[0]), minuteValue));
            // Only the entry for this row's activity and resource matches, since map keys are
            // activity@resource. Empty keys and keys with fewer than two parts are skipped.
            for (Map.Entry<String, BigDecimal> activityTime : activityTimeMap.entrySet()) {
                if (CadEmptyUtils.isEmpty(activityTime.getKey())) {
                    continue;
                }
                //活动+资源
                String[] activityIdAndResourceId = activityTime.getKey().split("@");
                // Key parts are parsed as longs: the first is the activity id and the second the
                // resource id, the order calcOperationTime builds.
                if (activityIdAndResourceId.length >= 2) {
                    long resourceIdInMap = Long.parseLong(activityIdAndResourceId[1]);
                    long activityIdInMap = Long.parseLong(activityIdAndResourceId[0]);
                    // At most one key matches, because the time map holds one entry per pair.
                    if (resourceIdInMap == resourceId && activityIdInMap == activityId) {
                        BigDecimal totalTime = activityTime.getValue();
                        // Cost is minutes times per-minute price, rounded half up to price
                        // precision. Example: 40 minutes at 1.25 per minute give 50.00 with
                        // precision 2. Quantity and price are stored unrounded.
                        BigDecimal resourceCost = totalTime.multiply(minuteValue).setScale(
                                standCostCalcParam.getPriceprecision(), BigDecimal.ROUND_HALF_UP);

                        CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                        subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                        subElement.setResourceType(resourceType);
                        subElement.setElement(elementId);
                        subElement.setSubElement(subElementId);
                        subElement.setQty(totalTime);
                        subElement.setPrice(minuteValue);
                        subElement.setCost(resourceCost);
                        subElement.setActivityId(Long.parseLong(activityIdAndResourceId[0]));
                        subElement.setProcessStage(processStage);
                        subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                        setResourceInfo(subElement, workCenterId, materialId, auxptyId, processEntryRow.getOperation(),
                                processEntryRow.getOperationDesc(), processEntryRow.getParent(), processEntryRow.getOperationNo());
                        listCost.add(subElement);
                        write2Log(String.format(ResManager.loadKDString("\u8ba1\u7b97\u6d3b\u52a8\u6210\u672c\u56e0\u5b50\u2014>\u6d3b\u52a8\uff1a%1$s\u6210\u672c\u8981\u7d20\uff1a%2$s\u6210\u672c\u5b50\u8981\u7d20\uff1a%3$s\u5355\u4ef7\uff1a%4$s\u6570\u91cf\uff1a%5$s",
                                "ProcessRouteCost_24", "macc-cad-algox", new Object[0]), activityTime.getKey(),
                                elementId, subElementId, minuteValue, totalTime));
                    }
                }
            }
        } else {
            // Branch for any basis other than 001: no activity id is set on this row.
            CalculationNodeSubElement subElement = new CalculationNodeSubElement();
            subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
            subElement.setResourceType(resourceType);
            subElement.setElement(elementId);
            subElement.setSubElement(subElementId);
            subElement.setQty(BigDecimal.ONE);
            subElement.setPrice(resourceQty);
            subElement.setCost(resourceQty);
            subElement.setProcessStage(processStage);
            subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
            setResourceInfo(subElement, workCenterId, materialId, auxptyId, processEntryRow.getOperation(),
                    processEntryRow.getOperationDesc(), processEntryRow.getParent(), processEntryRow.getOperationNo());
            listCost.add(subElement);
            write2Log(String.format(ResManager.loadKDString("\u6309\u6279\u6b21\u6216\u7269\u6599\u8ba1\u7b97\u6d3b\u52a8\u6210\u672c\u56e0\u5b50\u2014>\u6210\u672c\u8981\u7d20\uff1a%1$s\u6210\u672c\u5b50\u8981\u7d20\uff1a%2$s\u5355\u4ef7\uff1a%3$s\u6570\u91cf\uff1a%4$s",
                    "ProcessRouteCost_25", "macc-cad-algox", new Object[0]), elementId, subElementId, resourceQty, 1));
        }
    }

    /**
     * Sums activity time in minutes per activity@resource pair. Rows in process stage C always
     * count; other stages count only when includePrepareTime is true, though their key is still
     * stored. Example: two rows of one pair, stage C with 30 minutes and another stage with 10,
     * give 30 without prepare time and 40 with it.
     */
    private Map<String, BigDecimal> calcOperationTime(List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows, boolean includePrepareTime) {
        Map<String, BigDecimal> activityTimeMap = new HashMap<>(16);
        for (CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow : actEntryRows) {
            long activeId = actEntryRow.getActivity();
            long actResourceId = actEntryRow.getActResource();
            // Same key format that calcOperation and calActitityCost use, so totals line up with
            // price lookups.
            String key = activeId + "@" + actResourceId;
            BigDecimal ts;
            // Starts from the running total, so several rows of one pair add up.
            if (activityTimeMap.containsKey(key)) {
                ts = activityTimeMap.get(key);
            } else {
                ts = BigDecimal.ZERO;
            }
            // Converts the row's base quantity from its activity unit to minutes, so rows in
            // different units add up.
            BigDecimal minuteQty = TimeConverter.convertHourByConversionFactor(actEntryRow.getActivityUnit(),
                    TimeConverter.MINUTE, actEntryRow.getBaseQty());
            // A null process stage falls into the else branch and counts only with prepare time.
            if ("C".equals(actEntryRow.getProcessStage())) {
                //加工工时算
                ts = ts.add(minuteQty);
            } else {
                if (includePrepareTime) {
                    ts = ts.add(minuteQty);
                }
            }
            // Stored even when nothing was added, so a pair with only prepare-stage rows gets a
            // total of zero when prepare time is excluded.
            activityTimeMap.put(key, ts);
        }
        write2Log(String.format(ResManager.loadKDString("\u6d3b\u52a8\u5de5\u65f6\u6570\u636e\u4e2a\u6570\uff1a%s", "ProcessRouteCost_15", "macc-cad-algox", new Object[0]), activityTimeMap.size()));
        return activityTimeMap;
    }


    /**
     * Loads route settings for a cost type and a set of router ids, limited to status C and enable
     * 1.
     */
    public DynamicObject[] getProcessRoute(Long costTypeId, Set<Object> routerIds) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("router", "in", routerIds);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        // Selects the material entry, router id, prepare-time flag and route type fields that
        // calcRouteForSetting reads.
        DynamicObject[] processRoute = BusinessDataServiceHelper.load("cad_routersetting", "materialentry.keycol,materialentry.material,materialentry.auxpty,router.id,considerpreparetime,routertype", new QFilter[]{filter}, null);
        write2Log(String.format(ResManager.loadKDString("\u83b7\u53d6\u5de5\u827a\u8def\u7ebf%s\u4e2a\u3002", "ProcessRouteCost_26", "macc-cad-algox", new Object[0]), processRoute.length));
        return processRoute;
    }


    /**
     * Lookup order matches the keys built in getResourceAndObjMap. Example: workcenter 5 and
     * resource 9 try 1@5@9 first, then 1@0@9.
     */
    private DynamicObject findResourcePrice(Long workCenterId, Long resourceId, Map<String, DynamicObject> resourceIdAndObjMap) {
        DynamicObject resourceObj = null;
        if (CadEmptyUtils.isEmpty(resourceIdAndObjMap)) {
            return resourceObj;
        }
        //先按工作中心+资源取，取不到再取不区分工作中心的
        resourceObj = resourceIdAndObjMap.get("1@" + workCenterId + "@" + resourceId);
        // The fallback key with workcenter 0 covers entries stored without a workcenter.
        if (resourceObj == null) {
            resourceObj = resourceIdAndObjMap.get("1@0@" + resourceId);
        }
        return resourceObj;
    }

    /**
     * Returns the attached overhead rows of a price list id, or a new empty list; the map itself
     * must not be null.
     */
    private List<DynamicObject> findAttachCostListByResource(long recId, Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap) {
        List<DynamicObject> attachCostList = resourceRateIdAndAttachCostMap.get(recId);
        if (!CadEmptyUtils.isEmpty(attachCostList)) {
            return attachCostList;
        }
        return new ArrayList<>(10);
    }

    /**
     * Loads attached overhead for the in-house and outsourced price lists named in the param and
     * merges the two results. Rows are grouped by cost type, then by price list id, which is the
     * key calcAttachCost and calcOutSourceOperation use.
     */
    public Map<Long, Map<Long, List<DynamicObject>>> getResourceRateIdAndAttachCostMap() {
        //成本类型id -> 价目表id -> 附加费用行
        Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", standCostCalcParam.getInSourceObjIds());
        QFilter outFilter = new QFilter("id", "in", standCostCalcParam.getOutSourceObjIds());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter typeFilter = new QFilter("subelement.type", "in", resourceAndOutSourcingProcess);
        // The is not null filter on the attached element drops rows without an attached overhead
        // entry.
        QFilter attFilter = new QFilter("entryentity.attaelement.id", "is not null", null);
        // The in-house query uses the param's in-source ids and the outsourced one its out-source
        // ids; both share the status, type and attachment filters.
        DynamicObjectCollection priceList = QueryServiceHelper.query("cad_resourcerate", "id,costtype,resource.id,calcbasis," +
                "entryentity.attaelement.id," +
                "entryentity.attasubelement.id," +
                "entryentity.attaamt," +
                "entryentity.attaqty", new QFilter[]{filter, statusFilter, typeFilter, attFilter});
        DynamicObjectCollection outPriceList = QueryServiceHelper.query("cad_resourceout", "id,costtype,resource.id,calcbasis," +
                "entryentity.attaelement.id," +
                "entryentity.attasubelement.id," +
                "entryentity.attaamt," +
                "entryentity.attaqty", new QFilter[]{outFilter, statusFilter, typeFilter, attFilter});
        logger.info("\u81ea\u5236\u8d44\u6e90-\u4ef7\u76ee\u8868id\uff1a{}\uff0c\u9644\u52a0\u5236\u9020\u8d39\u7528{}\u4e2a\u3002", standCostCalcParam.getInSourceObjIds(), priceList.size());
        logger.info("\u5916\u534f\u8d44\u6e90-\u4ef7\u76ee\u8868id\uff1a{}\uff0c\u9644\u52a0\u5236\u9020\u8d39\u7528{}\u4e2a\u3002", standCostCalcParam.getOutSourceObjIds(), outPriceList.size());
        //自制、外协
        priceList.addAll(outPriceList);
        // A price list id can collect several rows, and the pricing methods turn each into its own
        // cost row.
        for (DynamicObject resourcePriceObj : priceList) {
            Long id = resourcePriceObj.getLong("id");
            // Cost type is the outer key, so calcOperation can also merge in the mapped cost
            // type's overhead.
            Map<Long, List<DynamicObject>> costTypeAttrResourceMap = resourceRateIdAndAttachCostMap.computeIfAbsent(
                    resourcePriceObj.getLong("costtype"), (p) -> new HashMap<>());
            costTypeAttrResourceMap.computeIfAbsent(id, (p) -> new ArrayList<DynamicObject>()).add(resourcePriceObj);
        }
        write2Log(String.format(ResManager.loadKDString("\u9644\u52a0\u5236\u9020\u8d39\u7528%s\u4e2a", "ProcessRouteCost_27", "macc-cad-algox", new Object[0]), priceList.size()));
        return resourceRateIdAndAttachCostMap;
    }

    //自制资源
    public Map<Long, Map<String, DynamicObject>> getResourceAndObjMap() {
        // In-house price entries grouped by cost type and keyed 1@workCenterId@resourceId.
        Map<Long, Map<String, DynamicObject>> resourceAndObjMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", standCostCalcParam.getInSourceObjIds());
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getInResourceObjs(filter.toArray());
        for (DynamicObject resourcePriceObj : resourceObjs) {
            // A null workcenter becomes 0, the fallback key findResourcePrice tries second.
            Long workCenterId = resourcePriceObj.get("workcenter.id") == null ? 0L : resourcePriceObj.getLong("workcenter.id");
            Long resourceId = resourcePriceObj.getLong("resource.id");
            Long costtype = resourcePriceObj.getLong("costtype");
            String key = "1@" + workCenterId + "@" + resourceId;
            Map<String, DynamicObject> map = resourceAndObjMap.computeIfAbsent(costtype, (p) -> new HashMap<>());
            // For duplicate keys within a cost type the first entry returned wins, and the price
            // rule and id maps are written only for that first entry.
            if (map.containsKey(key)) {
                continue;
            }
            // Cost types not in mnHsCostTypeMap record the fixed in-house standard rule id, while
            // mapped ones record the entry's own pricerule. The rule and id maps are shared
            // through standCostCalcParam, keyed by cost type and then by this key.
            map.put(key, resourcePriceObj);
            //存标准成本资源的价目表使用的计价规则
            if (!standCostCalcParam.getMnHsCostTypeMap().containsKey(costtype)) {
                ((Map) standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>())).put(key, PriceRuleConstants.SELFRES_STDCOST_ID);
            } else {
                ((Map) standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>())).put(key, resourcePriceObj.getLong("pricerule"));
            }
            //存标准成本价目表id
            ((Map) standCostCalcParam.getResourcePriceIdMap().computeIfAbsent(costtype, p -> new HashMap<>())).put(key, resourcePriceObj.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("\u81ea\u5236\u8d44\u6e90\u6807\u51c6\u8d39\u7528\u4ef7\u76ee\u8868\u6570\u636e\u4e2a\u6570\uff1a%s", "ProcessRouteCost_31", "macc-cad-algox", new Object[0]), resourceObjs.size()));
        return resourceAndObjMap;
    }

    //外协资源
    public Map<Long, Map<String, List<DynamicObject>>> getOutResourceAndObjMap() {
        // Outsourced price entries grouped by cost type and then by
        // routeId@processSeq@operationNo, the key calcOutSourceOperation builds; all entries with
        // the same key are kept in one list.
        Map<Long, Map<String, List<DynamicObject>>> resourceAndObjMap = new HashMap<>(16);
        //外协
        QFilter filter = new QFilter("id", "in", standCostCalcParam.getOutSourceObjIds());
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getOutResourceObjs(filter.toArray());
        for (DynamicObject resourcePriceObj : resourceObjs) {
            // A null route becomes 0, so such entries sit under 0@processSeq@operationNo.
            Long routeId = (resourcePriceObj.get("route.id") == null) ? 0L : resourcePriceObj.getLong("route.id");
            String processSeq = resourcePriceObj.getString("processseq");
            String operationNo = resourcePriceObj.getString("operationno");

            Long resourceId = resourcePriceObj.getLong("resource.id");
            Long costtype = resourcePriceObj.getLong("costtype");
            // The rule and id maps use a longer key that adds the 2@ prefix and the resource id.
            String key = "2@" + routeId + "@" + processSeq + "@" + operationNo + "@" + resourceId;
            Map<String, List<DynamicObject>> map = resourceAndObjMap.computeIfAbsent(costtype, (p) -> new HashMap<>());
            // Unlike the in-house map, every entry is kept, and a repeated rule or id key is
            // overwritten by the later entry.
            map.computeIfAbsent(routeId + "@" + processSeq + "@" + operationNo, (p) -> new ArrayList<>()).add(resourcePriceObj);
            //存标准成本资源的价目表使用的计价规则
            if (!standCostCalcParam.getMnHsCostTypeMap().containsKey(costtype)) {
                ((Map) standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>())).put(key, PriceRuleConstants.OUTRES_STDCOST_ID);
            } else {
                ((Map) standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>())).put(key, resourcePriceObj.getLong("pricerule"));
            }
            //存标准成本价目表id
            ((Map) standCostCalcParam.getResourcePriceIdMap().computeIfAbsent(costtype, (p) -> new HashMap<>())).put(key, resourcePriceObj.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("\u5916\u534f\u8d44\u6e90\u6807\u51c6\u8d39\u7528\u4ef7\u76ee\u8868\u6570\u636e\u4e2a\u6570\uff1a%s", "ProcessRouteCost_32", "macc-cad-algox", new Object[0]), resourceObjs.size()));
        return resourceAndObjMap;
    }

    /**
     * Writes the rows of one route in batches of up to 1000 via Guava's Lists.partition, one save
     * call per batch. An empty list gives no batch and no save. Example: 2500 rows give saves of
     * 1000, 1000 and 500.
     */
    private void saveProcessRouteCosts(Long processRouteId, List<CalculationNodeSubElement> listCost) {
        // Each batch builds new objects, so no object is saved twice.
        Lists.partition(listCost, 1000).forEach(list -> {
            List<DynamicObject> processRouteCosts = new ArrayList<>(10);
            for (CalculationNodeSubElement subElement : list) {
                DynamicObject processRouteCost = BusinessDataServiceHelper.newDynamicObject("cad_calprocessroutecost");
                processRouteCost.set("costtype", standCostCalcParam.getCostTypeId());
                processRouteCost.set("router", processRouteId);
                processRouteCost.set("resource", subElement.getResourceId());
                processRouteCost.set("resourcetype", subElement.getResourceType());
                processRouteCost.set("element", subElement.getElement());
                processRouteCost.set("subelement", subElement.getSubElement());
                processRouteCost.set("qty", subElement.getQty());
                processRouteCost.set("price", subElement.getPrice());
                processRouteCost.set("cost", subElement.getCost());
                processRouteCost.set("activity", subElement.getActivityId());
                processRouteCost.set("calcbasis", subElement.getCalcbasis());
                // Every record is created with billstatus A, the run's cost type and task, the
                // current user and the current time.
                processRouteCost.set("billstatus", "A");
                processRouteCost.set("task", standCostCalcParam.getTaskId());
                processRouteCost.set("creator", RequestContext.get().getCurrUserId());
                processRouteCost.set("workcenter", subElement.getResWorkCenterId());
                processRouteCost.set("operation", subElement.getOperationId());
                processRouteCost.set("operationdesc", subElement.getOperationDesc());
                processRouteCost.set("material", subElement.getResMaterialId());
                processRouteCost.set("auxpty", subElement.getResMaterialAuxptyId());
                processRouteCost.set("createtime", new Date());
                processRouteCost.set("processstage", subElement.getProcessStage());
                processRouteCost.set("processSeq", subElement.getProcessSeq());
                processRouteCost.set("operationno", subElement.getOperationNo());
                processRouteCosts.add(processRouteCost);
            }
            // Each save call gets the whole batch as one array.
            SaveServiceHelper.save(processRouteCosts.toArray(new DynamicObject[]{}));
        });
    }

    /**
     * Writes to the business log only when exactly one flag is passed, that flag is TRUE, and the
     * param and its bizLogger exist; calls without a flag, as most in this class are, write
     * nothing.
     */
    private void write2Log(String desc, Boolean... isWriteToDb) {
        // The message is filed under a fixed localized title, with desc as its content.
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE) && standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
            standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("\u8ba1\u7b97\u5de5\u827a\u8def\u7ebf\u7684\u5de5\u8d39\u6210\u672c", "ProcessRouteCost_20", "macc-cad-algox", new Object[0]), desc);
        }
    }

    /**
     * Replaces the map the find methods read; the given map is stored as is, not copied.
     */
    public void setProcessRouteCost(Map<String, List<CalculationNodeSubElement>> processRouteCost) {
        this.processRouteCost = processRouteCost;
    }

}
