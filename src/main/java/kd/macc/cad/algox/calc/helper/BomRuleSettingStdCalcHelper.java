/*
 * Picks the BOM and the process route that each material spec uses in a standard cost roll-up,
 * narrows them to the calculation scope, and records which operations are outsourced. BOMs come
 * either from the BOM rule setting (getMatBomIdMap) or from manufacturing versions
 * (getMatProduceVerBomIdMap), keyed material@auxproperty@configuredcode. The scope overload of
 * getMatBomIdMap then keeps only in-scope BOMs, using keycol sets that
 * getKeyColDataSetBySpecifyMat grows up and down the BOM structure through cad_keycol rows, and
 * stores the BOM ids on StandCostCalcParam. getProcessRouteNew combines rule-based and
 * version-based route lookups by the configured priority. getRouterIdAndRouterObjMap or
 * getRouterIdAndRouterObjMapForStruct load the routes, and dealRoute writes outsourcing flags and
 * per-org cost types into the maps held by the same StandCostCalcParam.
 */
package kd.macc.cad.algox.calc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * BOM规则设置相关
 */
public class BomRuleSettingStdCalcHelper {

    private static final Log logger = LogFactory.getLog(BomRuleSettingStdCalcHelper.class);


    /**
     * 根据BOM规则设置，获取物料所取BOM
     *
     * @param entity
     * @param bomRuleSettingObj
     * @param productOrgs
     * @param notQueryBomIdMap
     * @return
     */
    public static Map<String, Long> getMatBomIdMap(String entity, DynamicObject bomRuleSettingObj, Set<Long> productOrgs, Map<String, Long> notQueryBomIdMap) {

        // Keys have the form material@auxproperty@configuredcode, for example "100@0@0", and
        // values are BOM ids. Every later insert checks containsKey first, so the first BOM stored
        // for a key is the one kept.
        Map<String, Long> matBomIdMap = new HashMap(16);
        // With no rule object the result is empty, and the entries of notQueryBomIdMap are not
        // returned either.
        if (bomRuleSettingObj == null) {
            return matBomIdMap;
        }
        // The rule keeps its extra conditions as a serialized FilterCondition in filter_tag. Only
        // a condition with at least one filter row is turned into a QFilter, built against the
        // metadata of the queried entity.
        String filterStr = bomRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList(10);
        // 过滤条件不为空则添加对应的过滤条件
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }
        //基础资料使用组织-封装过滤条件的方法
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList(productOrgs), entity);
        filterList.add(orgFilter);
        filterList.add(new QFilter("enable", "=", "1"));
        filterList.add(new QFilter("status", "=", "C"));

        // BOMs that were already chosen are left out of the query by id, and their keys are seeded
        // into the result first. The containsKey test in the loop below then keeps those earlier
        // choices over anything found here.
        if (!CadEmptyUtils.isEmpty(notQueryBomIdMap)) {
            filterList.add(new QFilter("id", QCP.not_in, notQueryBomIdMap.values()));
            matBomIdMap.putAll(notQueryBomIdMap);
        }

        DynamicObjectCollection entryEntitys = bomRuleSettingObj.getDynamicObjectCollection("entryentity");
        // The order string is the priority used to pick a BOM. It starts with ctrlstrategy desc,
        // then adds one "srcfield sequence" term for each rule entry, in entry order. For entries
        // (fieldA, asc) and (fieldB, desc) the result is "ctrlstrategy desc,fieldA asc,fieldB
        // desc". Because the builder is never empty here, each entry takes the comma branch.
        StringBuilder orderStr = new StringBuilder();
        // 先按控制策略降序
        orderStr.append("ctrlstrategy desc");
        //通过分录上面的顺序对原字段进行排列
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            // 字段为空则不加入排序
            String srcfield = dynamicObject.getString("srcfield");
            // sequence is appended as written, so the rule must store a direction the query
            // accepts. Entries with an empty srcfield add no sort term.
            String sequence = dynamicObject.getString("sequence");
            if (CadEmptyUtils.isEmpty(srcfield)) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(orderStr.toString())) {
                orderStr.append(srcfield).append(" ").append(sequence);
            } else {
                orderStr.append(",").append(srcfield).append(" ").append(sequence);
            }
        }

        // For pdm_mftbom the material reference is followed through one more masterid hop. Either
        // way the column is aliased "material", so keys and joins further on use the same name.
        String matFields = "material.masterid material";
        if ("pdm_mftbom".equals(entity)) { // 物料需再取一层masterid
            matFields = "material.masterid.masterid material";
        }

        //加载筛选结果
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMatBomIdMap", entity, "id,auxproperty,configuredcode," + matFields, filterList.toArray(new QFilter[0]), orderStr.toString());
        //若物料属性是外购件则直接排除
        DataSet copy = bomDataSet.copy();
        Set<Long> matIds = new HashSet<>(10);

        while (copy.hasNext()) {
            Row row = copy.next();
            Long material = row.getLong("material");
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            matIds.add(material);
        }
        //排除属性为外购的物料
        Set<Long> purMatIdsByProduceInfo = getPurMatIdsByProduceInfo(productOrgs, matIds);
        //获取每一个物料对应的BOM,数据集为按优先级排列好数据,每个物料挑选优先级最高的BOM使用
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            if (row == null) {
                continue;
            }

            // Rows with no material are dropped before getLong, so a null material never turns
            // into a key.
            Object value = row.get("material");
            if (value == null) {
                continue;
            }

            long material = row.getLong("material");
            if (purMatIdsByProduceInfo.contains(material)) {
                logger.info("物料id：{},对应BOM为外购物料的BOM，排除。", material);
                continue;
            }

            long auxproperty = row.getLong("auxproperty");
            long configuredcode = row.getLong("configuredcode");
            // 构建物料 + 辅助属性 + 配置
            String key = material + "@" + auxproperty + "@" + configuredcode;
            if (matBomIdMap.containsKey(key)) {
                continue;
            }
            matBomIdMap.put(key, row.getLong("id"));
        }
        purMatIdsByProduceInfo.clear();
        return matBomIdMap;
    }

    /**
     * 根据制造生产版本获取物料所取BOM
     *
     * @param bomRuleSettingObj
     * @param productOrgs
     * @param calcDate
     * @param notQueryBomIdMap
     * @return
     */
    public static Map<String, Long> getMatProduceVerBomIdMap(DynamicObject bomRuleSettingObj, Set<Long> productOrgs, Date calcDate, Map<String, Long> notQueryBomIdMap) {
        // The result uses the same material@auxproperty@configuredcode key as getMatBomIdMap, so
        // the two can feed each other through notQueryBomIdMap.
        Map<String, Long> matBomIdMap = new HashMap(16);
        if (bomRuleSettingObj == null) {
            return matBomIdMap;
        }
        List<QFilter> filterList = new ArrayList(10);
        //基础资料使用组织-封装过滤条件的方法
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList(productOrgs), "pdm_manuversion");
        filterList.add(orgFilter);
        filterList.add(new QFilter("enable", "=", "1"));
        filterList.add(new QFilter("status", "=", "C"));
        // The calc date is formatted and parsed back before it is used. The version must then
        // satisfy begindate <= date < enddate, so a version whose enddate equals the date is
        // already out.
        String dateStr = DateUtils.formatDate(calcDate, null);
        Date date = DateUtils.parseShortDate(dateStr);
        QFilter timeFilter = new QFilter("begindate", QCP.less_equals, date);
        timeFilter.and(new QFilter("enddate", QCP.large_than, date));
        filterList.add(timeFilter);
        // Versions that point at an already chosen BOM are excluded through their bom field, and
        // the chosen entries are copied into the result so they take precedence.
        if (!CadEmptyUtils.isEmpty(notQueryBomIdMap)) {
            filterList.add(new QFilter("bom", QCP.not_in, notQueryBomIdMap.values()));
            matBomIdMap.putAll(notQueryBomIdMap);
        }
        //加载筛选结果
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMatProduceVersionBomIdMap", "pdm_manuversion", "createorg,material.masterid material", filterList.toArray(new QFilter[0]), "audittime desc");
        bomDataSet = bomDataSet.distinct();
        List<Map<String, Object>> params = new ArrayList(16);
        Set<Long> matIds = new HashSet(10);
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            Long createOrg = row.getLong("createorg");
            Long material = row.getLong("material");
            if (CadEmptyUtils.isEmpty(createOrg) || CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            // Each request gives the version service the org (bizorg), the material, the calc date
            // as bomdate and a quantity of 1.
            Map<String, Object> map = new HashMap(16);
            map.put("bizorg", createOrg);
            map.put("material", material);
            map.put("bomdate", calcDate);
            map.put("qty", new BigDecimal(1));
            params.add(map);
            matIds.add(material);
        }
        // The version is resolved remotely through the mpdm getBatchManuVersion service. Any
        // exception is logged and rethrown, so a failed call aborts the whole BOM lookup instead
        // of returning partial data.
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = null;
        try {
            logger.info("调用制造生产版本取值接口-开始");
            resMap = (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
        } catch (Exception e) {
            logger.error("调用制造生产版本取值接口异常：", e);
            throw e;
        }
        // No version result means only the preloaded entries of notQueryBomIdMap are returned.
        if (CadEmptyUtils.isEmpty(resMap)) {
            logger.info("调用制造生产版本取值接口，未获取到生产版本");
            return matBomIdMap;
        }

        // Despite its name, this map holds the BOM id taken from each chosen version, keyed by
        // material@0@0.
        Map<String, Long> proMatRouteIdMap = new HashMap(16);
        //排除属性为外购的物料
        Set<Long> purMatIdsByProduceInfo = getPurMatIdsByProduceInfo(productOrgs, matIds);
        // 生产版本未区分辅助属性和配置，键中按0处理
        for (Map.Entry<Object, Map<Object, Set<DynamicObject>>> mapEntry : resMap.entrySet()) {
            Map<Object, Set<DynamicObject>> value = mapEntry.getValue();
            if (CadEmptyUtils.isEmpty(value)) {
                continue;
            }
            for (Map.Entry<Object, Set<DynamicObject>> entry : value.entrySet()) {
                Long material = Long.parseLong(entry.getKey().toString());
                Set<DynamicObject> produceVers = entry.getValue();
                if (CadEmptyUtils.isEmpty(produceVers)) {
                    continue;
                }
                List<DynamicObject> produceVerList = new ArrayList(produceVers);
                // 按照审核时间升序排列
                produceVerList.sort(Comparator.comparing(o4 -> o4.getLong("audittime")));
                if (purMatIdsByProduceInfo.contains(material)) {
                    logger.info("物料id：{},对应BOM为外购物料的BOM，排除。", material);
                    continue;
                }
                // 构建物料 + 辅助属性 + 配置
                String key = material + "@" + 0 + "@" + 0;
                if (proMatRouteIdMap.containsKey(key)) {
                    continue;
                }
                DynamicObject dynamicObject = produceVerList.get(0);
                if (dynamicObject == null) {
                    continue;
                }
                proMatRouteIdMap.put(key, dynamicObject.getLong("bom"));
            }
        }
        purMatIdsByProduceInfo.clear();
        // The chosen BOM ids are reloaded from pdm_mftbom so that keys can be rebuilt with the
        // BOM's real auxproperty and configuredcode instead of the zeros used above.
        bomDataSet = QueryServiceHelper.queryDataSet("getMatProduceVersionBomIdMap", "pdm_mftbom", "id,auxproperty,configuredcode,material.masterid.masterid material", new QFilter[]{new QFilter("id", QCP.in, proMatRouteIdMap.values())}, null);
        proMatRouteIdMap.clear();
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            if (row == null) {
                continue;
            }

            Object value = row.get("material");
            if (value == null) {
                continue;
            }

            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            long configuredcode = row.getLong("configuredcode");
            // 构建物料 + 辅助属性 + 配置
            String key = material + "@" + auxproperty + "@" + configuredcode;
            // Keys preloaded from notQueryBomIdMap keep their BOM even when a version BOM has the
            // same material, aux and config.
            if (matBomIdMap.containsKey(key)) {
                continue;
            }
            matBomIdMap.put(key, row.getLong("id"));
        }

        return matBomIdMap;
    }

    /**
     * 按计算范围筛选已取到的BOM，返回物料+辅助属性+配置对应的BOM，并记录BOM id
     *
     * @param entity
     * @param matBomIdMap
     * @param standCostCalcParam
     * @return
     */
    public static Map<String, Long> getMatBomIdMap(String entity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam) {

        // Takes the BOMs already picked for each key and keeps only those whose own spec lies in
        // the calculation scope. It also stores the surviving ids on the param.
        Map<String, Long> calMatBomIdMap = new HashMap(16);
        // Empty input returns an empty map and leaves the BOM id set on standCostCalcParam
        // unchanged.
        if (CadEmptyUtils.isEmpty(matBomIdMap)) {
            return calMatBomIdMap;
        }

        String matFields = "material.masterid material";
        if ("pdm_mftbom".equals(entity)) { // 物料需再取一层masterid
            matFields = "material.masterid.masterid material";
        }

        // The picked BOMs are reloaded only to get their material, auxproperty and configuredcode,
        // which are needed for the scope join.
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("getMatBomIdMap", entity, "id,auxproperty,configuredcode," + matFields, new QFilter[]{new QFilter("id", QCP.in, matBomIdMap.values())}, null);
        DataSet keyColDataSetBySpecifyMat = getKeyColDataSetBySpecifyMat(entity, matBomIdMap, standCostCalcParam);

        // 筛选出计算范围内的物料对应的BOM
        resultDataSet = resultDataSet.join(keyColDataSetBySpecifyMat, JoinType.INNER).on("material", "material").on("auxproperty", "auxproperty").on("configuredcode", "configuredcode").select(resultDataSet.getRowMeta().getFieldNames()).finish();

        Set<Long> bomIds = new HashSet<>(200);
        //获取每一个物料对应的BOM
        while (resultDataSet.hasNext()) {
            Row row = resultDataSet.next();
            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            long configuredcode = row.getLong("configuredcode");

            // 构建物料 + 辅助属性 + 配置
            String key = material + "@" + auxproperty + "@" + configuredcode;
            // One BOM per key is kept. bomIds gets only the ids that were actually kept.
            if (calMatBomIdMap.containsKey(key)) {
                continue;
            }
            calMatBomIdMap.put(key, row.getLong("id"));
            bomIds.add(row.getLong("id"));
        }

        // The id set on the param is replaced, not merged, by the BOMs that survived the scope
        // filter.
        standCostCalcParam.setBomIdSet(bomIds);
        // The caller's map is cleared on return, so the caller has to use the returned map from
        // then on.
        matBomIdMap.clear();
        return calMatBomIdMap;
    }

    /**
     * 根据指定的计算物料获取计算的物料范围
     *
     * @param srcEntity
     * @param matBomIdMap
     * @param standCostCalcParam
     * @return
     */
    public static DataSet getKeyColDataSetBySpecifyMat(String srcEntity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam) {
        // Scope type 0 passes an empty keycol set to the keycol query.
        if (standCostCalcParam.getScopetype() == 0) {
            return getBomMatDataSetByKeyCol(new HashSet<>());
        }

        // Both recursions below search only the BOMs picked earlier, so the structure is walked
        // through those BOMs and no others.
        Set<Long> bomIds = new HashSet<>(200);
        bomIds.addAll(matBomIdMap.values());
        // For the current level, the start set is the requested keycols minus the purchased
        // materials being calculated, and minus the default-config keycols when calculating by
        // default config. That set is then grown downward to every component spec.
        if (standCostCalcParam.isCalcCurLevel()) {
            Set<String> calcKeycols = new HashSet<>(100);
            calcKeycols.addAll(standCostCalcParam.getKeycols());
            calcKeycols.removeAll(standCostCalcParam.getCalcPurMaterials());
            // 按默认配置计算时移除默认配置的规格
            if (standCostCalcParam.isDefaultConfigCalc()) {
                calcKeycols.removeAll(standCostCalcParam.getDefaultConfigKeycols());
            }
            // 从指定规格向下递归获取组件规格
            getCalcKeyColsNew(srcEntity, new HashSet<>(calcKeycols), calcKeycols, bomIds, 0);
            return getBomMatDataSetByKeyCol(new HashSet<>(calcKeycols));
        } else {
            // 先向上递归得到最高层级的物料，再向下递归获取组件规格
            Set<String> upLevelMatIds = new HashSet<>(standCostCalcParam.getKeycols());
            // The copy is the moving frontier. upLevelMatIds ends up holding the top-most specs,
            // because each spec found to have a parent is replaced by that parent.
            getMostHightLevelMaterialBySpeciMatNew(srcEntity, new HashSet<>(upLevelMatIds), upLevelMatIds, bomIds, 0);
            Set<String> calcKeycols = new HashSet<>(100);
            // calcKeycols is filled before the downward pass, because that call uses upLevelMatIds
            // itself as its frontier and clears it.
            calcKeycols.addAll(upLevelMatIds);
            getCalcKeyColsNew(srcEntity, upLevelMatIds, calcKeycols, bomIds, 0);
            // The expanded set is also added to the param's own keycols, so later steps that read
            // getKeycols see the whole structure.
            standCostCalcParam.getKeycols().addAll(calcKeycols);

            return getBomMatDataSetByKeyCol(new HashSet<>(calcKeycols));
        }
    }

    /**
     * 物料维度计算，根据指定的计算物料，获取到自身为计算物料的最高层级物料，循环向上递归
     *
     * @param srcEntity
     * @param specifyMaterialKeycols
     * @param upLevelMatKeycols
     * @param bomIds
     * @param count
     */
    public static void getMostHightLevelMaterialBySpeciMatNew(String srcEntity, Set<String> specifyMaterialKeycols, Set<String> upLevelMatKeycols, Set<Long> bomIds, int count) {
        // An empty frontier ends the recursion. This is the normal stop, reached when no picked
        // BOM uses any current spec as a component.
        if (CadEmptyUtils.isEmpty(specifyMaterialKeycols)) {
            return;
        }

        // The cad_keycol rows of the frontier give the material, auxproperty and configuredcode
        // values that component entries must match.
        DataSet bomMatDataSetByKeyCol = getBomMatDataSetByKeyCol(specifyMaterialKeycols);

        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(16);

        // A copy is read for the material ids so that the original dataset is still available for
        // the join below.
        for (Row row : bomMatDataSetByKeyCol.copy()) {
            materialIds.add(row.getLong("material"));
        }

        // The query looks only at picked BOMs that have a component entry with one of the frontier
        // materials. For pdm_mftbom both header and component materials go through masterid, so
        // they compare with the master ids held in cad_keycol.
        QFilter filter = new QFilter("id", QCP.in, bomIds);
        String matFields = "material,entry.entrymaterial entrymaterial";
        if ("pdm_mftbom".equals(srcEntity)) { // 物料需再取一层masterid
            matFields = "material.masterid material,entry.entrymaterial.masterid entrymaterial";
            filter.and(new QFilter("entry.entrymaterial.masterid", QCP.in, materialIds));
        } else {
            filter.and(new QFilter("entry.entrymaterial", QCP.in, materialIds));
        }

        // One row comes back per BOM component entry, carrying the parent's key fields and the
        // component's key fields side by side.
        DataSet bomsDataSet = QueryServiceHelper.queryDataSet("getMostHightLevelMaterialBySpeciMatNew", srcEntity, "id,auxproperty,configuredcode,entry.entryauxproperty entryauxproperty,entry.entryconfiguredcode entryconfiguredcode,"
                + matFields, new QFilter[]{filter}, null);

        // 筛选出组件在指定范围内的BOM
        bomsDataSet = bomsDataSet.join(bomMatDataSetByKeyCol, JoinType.INNER).on("entrymaterial", "material").on("entryauxproperty", "auxproperty").on("entryconfiguredcode", "configuredcode").select(bomsDataSet.getRowMeta().getFieldNames()).finish();

        // The frontier is cleared and refilled with the parent specs found, so the next call
        // climbs one level higher.
        specifyMaterialKeycols.clear();
        while (bomsDataSet.hasNext()) {
            Row row = bomsDataSet.next();

            Map<String, Object> keycolMap = new HashMap(16);
            keycolMap.put("material", row.getLong("material"));
            keycolMap.put("auxproperty", row.getLong("auxproperty"));
            keycolMap.put("configuredcode", row.getLong("configuredcode"));

            // The parent's keycol is built from material, auxproperty and configuredcode only,
            // with no extra columns, so it can be compared with the component keys built the same
            // way.
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();

            // 生成组件规格的key
            Map<String, Object> coKeycolMap = new HashMap(16);
            coKeycolMap.put("material", row.getLong("entrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("entryauxproperty"));
            coKeycolMap.put("configuredcode", row.getLong("entryconfiguredcode"));
            String entryKeycol = CalcKeyHelper.getCalcKey(coKeycolMap, new ArrayList(), true).getKeycol();

            // 删除指定的物料keycol
            upLevelMatKeycols.remove(entryKeycol);
            specifyMaterialKeycols.add(keycol);
        }

        upLevelMatKeycols.addAll(specifyMaterialKeycols);
        // Together with count starting at 0, this cap allows at most 22 passes (count 0 through
        // 21). A BOM cycle therefore stops after 22 levels instead of recursing without end.
        if (count > 20) { // 限制递归层数
            return;
        }
        count = count + 1;

        getMostHightLevelMaterialBySpeciMatNew(srcEntity, specifyMaterialKeycols, upLevelMatKeycols, bomIds, count);
    }


    /**
     * 组件维度计算，如果组件本身在指定计算物料里面，同样按照组件递归，所有该组件的组件都要算
     *
     * @param srcEntity
     * @param specifyKeycols
     * @param calcKeycols
     * @param bomIds
     * @param count
     */
    public static void getCalcKeyColsNew(String srcEntity, Set<String> specifyKeycols, Set<String> calcKeycols, Set<Long> bomIds, int count) {
        // An empty frontier ends the downward walk. This happens once no picked BOM has a current
        // spec as its header.
        if (CadEmptyUtils.isEmpty(specifyKeycols)) {
            return;
        }

        // The search stays inside the picked BOMs, the same as the upward walk.
        QFilter filter = new QFilter("id", QCP.in, bomIds);

        DataSet bomMatDataSetByKeyCol = getBomMatDataSetByKeyCol(specifyKeycols);

        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(16);

        for (Row row : bomMatDataSetByKeyCol.copy()) {
            materialIds.add(row.getLong("material"));
        }

        String matFields = "material,entry.entrymaterial entrymaterial";
        // This walks downward, so it filters on the BOM header material, where the upward walk
        // filters on the component material. pdm_mftbom again goes through masterid.
        if ("pdm_mftbom".equals(srcEntity)) { // 物料需再取一层masterid
            matFields = "material.masterid material,entry.entrymaterial.masterid entrymaterial";
            filter.and(new QFilter("material.masterid", QCP.in, materialIds));
        } else {
            filter.and(new QFilter("material", QCP.in, materialIds));
        }

        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getCalcKeyColsNew", srcEntity, "auxproperty,configuredcode,entry.entryauxproperty entryauxproperty,entry.entryconfiguredcode entryconfiguredcode,"
                + matFields, new QFilter[]{filter}, null);

        // 筛选出指定范围内物料的BOM
        bomDataSet = bomDataSet.join(bomMatDataSetByKeyCol, JoinType.INNER).on("material", "material").on("auxproperty", "auxproperty").on("configuredcode", "configuredcode").select(bomDataSet.getRowMeta().getFieldNames()).finish();

        // The frontier is replaced by the components just found, and calcKeycols keeps collecting
        // them, so calcKeycols ends up holding every level reached.
        specifyKeycols.clear();
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();

            // 生成组件规格的key
            Map<String, Object> coKeycolMap = new HashMap(16);
            coKeycolMap.put("material", row.getLong("entrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("entryauxproperty"));
            coKeycolMap.put("configuredcode", row.getLong("entryconfiguredcode"));
            String entryKeycol = CalcKeyHelper.getCalcKey(coKeycolMap, new ArrayList(), true).getKeycol();
            specifyKeycols.add(entryKeycol);
            calcKeycols.add(entryKeycol);
        }

        // The same cap as the upward walk: at most 22 passes when count starts at 0, which bounds
        // cyclic BOMs.
        if (count > 20) { // 限制递归层数
            return;
        }
        count = count + 1;
        getCalcKeyColsNew(srcEntity, specifyKeycols, calcKeycols, bomIds, count);

    }

    /**
     * 通过物料范围获取范围内的物料对应的唯一item(物料+辅助属性+配置)
     *
     * @param specifyMaterialKeycols
     * @return
     */
    public static DataSet getBomMatDataSetByKeyCol(Set<String> specifyMaterialKeycols) {
        // Reads cad_keycol rows by keycol string. These rows carry material, auxproperty,
        // configuredcode, project, tracknumber and lot plus display numbers, and every BOM and
        // route join in this class matches against them.
        QFilter kcFilter = new QFilter("keycol", QCP.in, specifyMaterialKeycols);
        DataSet keyColsDataSet = QueryServiceHelper.queryDataSet("getBomMatFilterByKeyCol", "cad_keycol", "id,keycol,material,material.number matnumber,material.name matname,matvers,auxproperty,project,project.number projectnum,tracknumber,tracknumber.number tracknumbernum,configuredcode,configuredcode.number configuredcodenum,lot", new QFilter[]{kcFilter}, null);
        return keyColsDataSet;
    }

    /**
     * 根据物料规则的设置和保存的计算单元的key生成维度的keyCol
     *
     * @param materialKeyColObjMap
     * @param dimensionByMatIdMap
     * @return
     */
    public static Map<String, String> getActualKeycolMap(Map<Long, List<DynamicObject>> materialKeyColObjMap, Map<Long, DynamicObject> dimensionByMatIdMap) {
        // Maps each stored keycol to a keycol rebuilt from the material's dimension setting. A
        // material without a dimension setting falls back to a key built from the material alone.
        Map<String, String> materialPriceKeycolMap = new HashMap(16);
        for (Map.Entry<Long, List<DynamicObject>> materialKeyColObj : materialKeyColObjMap.entrySet()) {
            Long material = materialKeyColObj.getKey();
            // keyColMap is created once per material and reused for each of its keycol objects.
            // Each pass overwrites the dimension fields and extra fields before a key is built
            // from it.
            Map<String, Object> keyColMap = new HashMap(10);
            keyColMap.put("material", material);
            List<DynamicObject> keycolList = materialKeyColObj.getValue();
            if (dimensionByMatIdMap.containsKey(material)) {
                DynamicObject dimObj = dimensionByMatIdMap.get(material);
                List<String> extColList = new ArrayList<>(10);
                // The dimension string is split into field names by getDimensions. The field
                // "assist" is stored under auxproperty, and every other field is stored under its
                // own name.
                Set<String> dimensionsFields = getDimensions(dimObj.getString("dimension"));
                for (DynamicObject keycolObj : keycolList) {
                    boolean flag = true;

                    for (String field : dimensionsFields) {
                        Object value = keycolObj.get(field);
                        // 如果当前维度的规格为空则跳过当前规格的匹配
                        if (value == null || CadEmptyUtils.isEmpty(value.toString())) {
                            logger.info("当前物料==>{},对应的卷算维度值为空==>{}", material, field);
                            flag = false;
                            break;
                        }
                        if ("assist".equals(field)) {
                            keyColMap.put("auxproperty", value);
                        } else {
                            keyColMap.put(field, value);
                        }
                    }

                    // The extra fields listed in the dimension's entry rows are copied from the
                    // keycol object and passed to CalcKeyHelper as extension columns.
                    DynamicObjectCollection entryEntity = dimObj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject obj : entryEntity) {
                        String field = obj.getString("field");
                        extColList.add(field);
                        keyColMap.put(field, keycolObj.get(field));
                    }

                    // 如果维度值不为空则根据组装之后的维度
                    if (flag) {
                        String matKeycol = keycolObj.getString("keycol");
                        // A stored keycol that already has a mapping keeps its first one.
                        if (materialPriceKeycolMap.containsKey(matKeycol)) {
                            continue;
                        }
                        String keyCol = CalcKeyHelper.getCalcKey(keyColMap, extColList, true).getKeycol();
                        if (logger.isDebugEnabled()) {
                            logger.debug("当前物料==>{},获取到keyCol为 ==>{}", material, keyCol);
                        }
                        materialPriceKeycolMap.put(matKeycol, keyCol);
                    }
                }

            } else {
                // Without a dimension setting, one key is built from {material} only and shared by
                // all of that material's keycols. For example, material 100 with keycols k1 and k2
                // maps both to the key of {material: 100}.
                if (keycolList.size() <= 0) {
                    continue;
                }
                // 如果维度不存在则用自身对应的规格保留一份
                String keyCol = CalcKeyHelper.getCalcKey(keyColMap, new ArrayList(), true).getKeycol();
                for (DynamicObject dynamicObject : keycolList) {
                    String matKeycol = dynamicObject.getString("keycol");
                    if (materialPriceKeycolMap.containsKey(matKeycol)) {
                        continue;
                    }
                    materialPriceKeycolMap.put(matKeycol, keyCol);
                }
            }
        }
        return materialPriceKeycolMap;
    }

    /**
     * 分解当前维度数组
     *
     * @param dimension
     * @return
     */
    private static Set<String> getDimensions(String dimension) {
        // The first and last characters are dropped and the rest is split on commas. For example,
        // "[a,b]" gives {a, b}, and "[a, b]" gives "a" and " b" with the space kept. A string
        // shorter than two characters throws StringIndexOutOfBoundsException, and null throws
        // NullPointerException.
        dimension = dimension.substring(1, dimension.length() - 1);
        String[] split = dimension.split(",");
        Set<String> set = new HashSet<>(split.length + 3);
        for (String item : split) {
            set.add(item);
        }
        return set;
    }


    /************************************************工艺路线处理********************************************************************************************************/

    /**
     * 工艺路线处理
     * 根据工艺路线优先级顺序获取相关的工艺路线；此处取得的工艺路线支持多个
     *
     * @param routeRuleSettingObj
     * @param srcEntity
     * @param bomIds
     * @param matKeyCols
     * @param costTypeId
     * @param calcDate
     * @param appNum
     * @return
     */
    public static Set<Long> getProcessRouteNew(DynamicObject routeRuleSettingObj, String srcEntity, Set<Long> bomIds, Set<String> matKeyCols, Long costTypeId,
                                               Date calcDate, String appNum) {

        // Returns the set of route ids chosen. There can be several per material, one for each
        // processtype@material@auxproperty@materialgroup key.
        Set<Long> routeIds = new HashSet<>(200);

        // No rule object or no keycols gives an empty set, and no production orgs are resolved.
        if (routeRuleSettingObj == null || CadEmptyUtils.isEmpty(matKeyCols)) {
            return routeIds;
        }
        Map<String, Long> matRouteIdMap;
        Set<Long> productOrgs = new HashSet<>(10);
        // For appNum "aca", the production orgs are the orgs with view type "04" that the user may
        // access under the cost type's create org, and a missing cost type passes 0L. Other apps
        // take them from the simulation cost type at the calc date.
        if ("aca".equals(appNum)) { // 取成本类型创建组织下用户有权限的生产组织
            DynamicObject costType = kd.macc.cad.common.helper.CostTypeHelper.getCostType(costTypeId, "createorg");
            productOrgs.addAll(ImportServiceHelper.getUserHasPermOrgs(
                    costType == null ? 0L : costType.getLong("createorg.id"), "04"));
        } else {
            //按模拟成本类型获取生产组织
            productOrgs.addAll(StdCalculateHelper.getProductOrgsByImitateCostType(costTypeId, calcDate));
        }

        logger.info("工艺路线规则-获取工艺路线，生产组织：{}", productOrgs);
        // routeprioritisation picks how the two lookups combine. "1" takes manufacturing versions
        // first and then lets the rules fill the remaining keys. "2" runs the rules first and then
        // lets versions fill in. "3" uses versions only. Any other value, including null, uses the
        // rules only. Both lookups build the same four-part key, so passing one result as notQuery
        // to the other merges them and the first source wins.
        String routePrio = routeRuleSettingObj.getString("routeprioritisation");

        if ("1".equals(routePrio)) { //1.制造生产版本优先
            Map<String, Long> matProduceVerRouteIdMap = getMatProduceVerRouteIdMap(bomIds, productOrgs, matKeyCols, calcDate, null);
            //未找到的话，再按工艺路线规则取值
            matRouteIdMap = getMatRouteIdMap(srcEntity, routeRuleSettingObj, productOrgs, matKeyCols, matProduceVerRouteIdMap);
        } else if ("2".equals(routePrio)) { //2.工艺路线优先
            Map<String, Long> proMatRouteIdMap = getMatRouteIdMap(srcEntity, routeRuleSettingObj, productOrgs, matKeyCols, null);
            //未找到的话，再通过BOM关联的生产版本取值
            matRouteIdMap = getMatProduceVerRouteIdMap(bomIds, productOrgs, matKeyCols, calcDate, proMatRouteIdMap);
        } else if ("3".equals(routePrio)) {//3.仅制造生产版本
            matRouteIdMap = getMatProduceVerRouteIdMap(bomIds, productOrgs, matKeyCols, calcDate, null);
        } else {
            //4.仅工艺路线
            matRouteIdMap = getMatRouteIdMap(srcEntity, routeRuleSettingObj, productOrgs, matKeyCols, null);

        }

        // Only the ids are returned. The per-key choice is lost here, and two keys pointing at one
        // route give a single id.
        if (!CadEmptyUtils.isEmpty(matRouteIdMap)) {
            routeIds.addAll(matRouteIdMap.values());
        }

        return routeIds;
    }

    /**
     * 根据工艺路线设置，获取物料所取工艺路线的规则
     *
     * @param entity
     * @param routeRuleSettingObj
     * @param productOrgs
     * @param specifyMaterialKcs
     * @param notQueryRouteIdMap
     * @return
     */
    public static Map<String, Long> getMatRouteIdMap(String entity, DynamicObject routeRuleSettingObj, Set<Long> productOrgs, Set<String> specifyMaterialKcs, Map<String, Long> notQueryRouteIdMap) {

        // Keys have the form processtype@material@auxproperty@materialgroup, for example
        // "A@100@0@0", and each key keeps the first route met in priority order.
        Map<String, Long> matRouteIdMap = new HashMap(16);
        if (routeRuleSettingObj == null) {
            return matRouteIdMap;
        }
        // Extra conditions come from filter_tag as a serialized FilterCondition, handled as for
        // BOMs.
        String filterStr = routeRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList(10);
        // 过滤条件不为空则添加对应的过滤条件
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }
        //基础资料使用组织-封装过滤条件的方法
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList(productOrgs), entity);
        filterList.add(orgFilter);
        filterList.add(new QFilter("enable", "=", "1"));
        filterList.add(new QFilter("status", "=", "C"));

        // Routes already chosen by the other lookup are excluded by id, and their keys are seeded
        // so they win.
        if (!CadEmptyUtils.isEmpty(notQueryRouteIdMap)) {
            filterList.add(new QFilter("id", QCP.not_in, notQueryRouteIdMap.values()));
            matRouteIdMap.putAll(notQueryRouteIdMap);
        }

        // Priority is ctrlstrategy desc, then ismainprocess desc so that main routes come first,
        // then each rule entry's "srcfield sequence" in entry order.
        StringBuilder orderStr = new StringBuilder();
        // 排序先按照控制策略，其次是否主工艺路线
        orderStr.append("ctrlstrategy desc");

        if (CadEmptyUtils.isEmpty(orderStr.toString())) {
            orderStr.append("ismainprocess desc");
        } else {
            orderStr.append(",").append("ismainprocess desc");
        }

        DynamicObjectCollection entryEntitys = routeRuleSettingObj.getDynamicObjectCollection("entryentity");
        //通过分录上面的顺序对原字段进行排列
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (CadEmptyUtils.isEmpty(srcfield)) {
                continue;
            }

            if (CadEmptyUtils.isEmpty(orderStr.toString())) {
                orderStr.append(srcfield).append(" ").append(sequence);
            } else {
                orderStr.append(",").append(srcfield).append(" ").append(sequence);
            }
        }
        //加载筛选结果
        DataSet routeDataSet = QueryServiceHelper.queryDataSet("getMatRouteIdMap", entity, "id,processtype,materialgroup,material,auxproperty", filterList.toArray(new QFilter[0]), orderStr.toString());
        // With no matching route, the map holds only the preloaded entries.
        if (routeDataSet.isEmpty()) {
            return matRouteIdMap;
        }

        if (!CadEmptyUtils.isEmpty(specifyMaterialKcs)) {
            DataSet keyColDataSetBySpecifyMat = getBomMatDataSetByKeyCol(specifyMaterialKcs);

            // Only scope keycols with a non-zero configuredcode, tracknumber or project, or a lot
            // that is not a single space, take part in the match below.
            keyColDataSetBySpecifyMat = keyColDataSetBySpecifyMat.filter("configuredcode!=0 or tracknumber!=0 or project!=0 or lot!=' '");
            // The left join adds keycolid on material and auxproperty. Type A rows are kept only
            // when they matched a keycol row that passed the filter above. Type B and C rows are
            // kept whether they matched or not, and rows of any other type are dropped by the
            // union.
            routeDataSet = routeDataSet.join(keyColDataSetBySpecifyMat, JoinType.LEFT).on("material", "material").on("auxproperty", "auxproperty").select(routeDataSet.getRowMeta().getFieldNames(), new String[]{"id as keycolid"}).finish();

            DataSet matDataSet = routeDataSet.filter("processtype='A' and keycolid is not null").select(routeDataSet.getRowMeta().getFieldNames());
            DataSet matGroupDataSet = routeDataSet.filter("processtype='B'").select(routeDataSet.getRowMeta().getFieldNames());
            DataSet commonDataSet = routeDataSet.filter("processtype='C'").select(routeDataSet.getRowMeta().getFieldNames());
            routeDataSet = matDataSet.union(matGroupDataSet).union(commonDataSet);
        }

        //数据集为按优先级排列好数据,每个键挑选优先级最高的工艺路线使用
        while (routeDataSet.hasNext()) {
            Row row = routeDataSet.next();
            if (row == null) {
                continue;
            }
            String processtype = row.getString("processtype");
            long materialgroup = row.getLong("materialgroup");
            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            // 构建工艺路线类型 + 物料 + 辅助属性 + 物料分组
            String key = processtype + "@" + material + "@" + auxproperty + "@" + materialgroup;
            if (matRouteIdMap.containsKey(key)) {
                continue;
            }
            matRouteIdMap.put(key, row.getLong("id"));
        }

        return matRouteIdMap;
    }

    /**
     * 通过制造生产版本获取相关工艺路线
     *
     * @param bomIds
     * @param productOrgs
     * @param specifyMaterialKcs
     * @param calcDate
     * @param notQueryRouteIdMap
     * @return
     */
    public static Map<String, Long> getMatProduceVerRouteIdMap(Set<Long> bomIds, Set<Long> productOrgs, Set<String> specifyMaterialKcs, Date calcDate, Map<String, Long> notQueryRouteIdMap) {
        // Returns route ids keyed like getMatRouteIdMap,
        // processtype@material@auxproperty@materialgroup, so the two results can be merged.
        Map<String, Long> matRouteIdMap = new HashMap(16);
        // Versions are looked up by BOM, so with no BOM ids only the preloaded entries are
        // returned.
        if (CadEmptyUtils.isEmpty(bomIds)) {
            if (!CadEmptyUtils.isEmpty(notQueryRouteIdMap)) {
                matRouteIdMap.putAll(notQueryRouteIdMap);
            }
            return matRouteIdMap;
        }
        // Versions must belong to the picked BOMs, be usable by the production orgs, and pass the
        // enable "1" and status "C" filters.
        List<QFilter> filterList = new ArrayList(10);
        //基础资料使用组织-封装过滤条件的方法
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList(productOrgs), "pdm_manuversion");
        filterList.add(orgFilter);
        QFilter filter = new QFilter("bom", QCP.in, bomIds);
        filterList.add(filter);
        filterList.add(new QFilter("enable", "=", "1"));
        filterList.add(new QFilter("status", "=", "C"));
        // When formatting the date gives an empty string, the raw calcDate is used as it is.
        // Otherwise the re-parsed short date is used for begindate <= date < enddate.
        String dateStr = DateUtils.formatDate(calcDate, null);
        Date date = calcDate;
        if (!CadEmptyUtils.isEmpty(dateStr)) {
            date = DateUtils.parseShortDate(dateStr);
        }

        QFilter timeFilter = new QFilter("begindate", QCP.less_equals, date);
        timeFilter.and(new QFilter("enddate", QCP.large_than, date));
        filterList.add(timeFilter);

        // Versions whose processroute is already chosen are excluded, and those entries are copied
        // into the result.
        if (notQueryRouteIdMap != null && !CadEmptyUtils.isEmpty(notQueryRouteIdMap)) {
            filterList.add(new QFilter("processroute", QCP.not_in, notQueryRouteIdMap.values()));
            matRouteIdMap.putAll(notQueryRouteIdMap);
        }
        //加载筛选结果
        Set<Long> materialIds = new HashSet(10);

        // The master material ids of the scope keycols narrow the versions further. With no
        // keycols, or no materials found, every version of the picked BOMs is considered.
        if (!CadEmptyUtils.isEmpty(specifyMaterialKcs)) {
            DataSet keyColDataSetBySpecifyMat = getBomMatDataSetByKeyCol(specifyMaterialKcs);

            while (keyColDataSetBySpecifyMat.hasNext()) {
                Row row = keyColDataSetBySpecifyMat.next();
                if (row == null) {
                    continue;
                }
                materialIds.add(row.getLong("material"));
            }
        }

        if (!CadEmptyUtils.isEmpty(materialIds)) {
            filterList.add(new QFilter("material.masterid", QCP.in, materialIds));
        }

        // Each distinct create org and material pair becomes one request with quantity 1 and the
        // calc date as bomdate.
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMatProduceVerRouteIdMap", "pdm_manuversion", "createorg,material.masterid material", filterList.toArray(new QFilter[0]), "audittime desc");
        bomDataSet = bomDataSet.distinct();
        List<Map<String, Object>> params = new ArrayList(16);

        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            Long createOrg = row.getLong("createorg");
            Long material = row.getLong("material");
            if (CadEmptyUtils.isEmpty(createOrg) || CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            Map<String, Object> map = new HashMap(16);
            map.put("bizorg", createOrg);
            map.put("material", material);
            map.put("bomdate", calcDate);
            map.put("qty", new BigDecimal(1));
            params.add(map);
        }

        // A failing service call is logged and rethrown, so route selection stops instead of
        // continuing with partial results.
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = null;
        try {
            logger.info("调用制造生产版本取值接口-开始");
            resMap = (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
        } catch (Exception e) {
            logger.error("调用制造生产版本取值接口异常：", e);
            throw e;
        }
        // No versions found returns only the preloaded entries.
        if (CadEmptyUtils.isEmpty(resMap)) {
            logger.info("调用制造生产版本取值接口，未获取到生产版本");
            return matRouteIdMap;
        }
        Map<String, Long> proMatRouteIdMap = new HashMap(16);
        for (Map.Entry<Object, Map<Object, Set<DynamicObject>>> mapEntry : resMap.entrySet()) {
            Map<Object, Set<DynamicObject>> value = mapEntry.getValue();
            if (CadEmptyUtils.isEmpty(value)) {
                continue;
            }
            for (Map.Entry<Object, Set<DynamicObject>> entry : value.entrySet()) {
                Long material = Long.parseLong(entry.getKey().toString());
                Set<DynamicObject> produceVers = entry.getValue();
                if (CadEmptyUtils.isEmpty(produceVers)) {
                    continue;
                }
                List<DynamicObject> produceVerList = new ArrayList(produceVers);
                // 按照审核时间升序排列
                produceVerList.sort(Comparator.comparing(o4 -> o4.getLong("audittime")));

                // 构建物料 + 辅助属性 + 配置
                String key = material + "@" + 0 + "@" + 0;
                if (proMatRouteIdMap.containsKey(key)) {
                    continue;
                }
                DynamicObject dynamicObject = produceVerList.get(0);
                if (dynamicObject == null) {
                    continue;
                }
                proMatRouteIdMap.put(key, dynamicObject.getLong("processroute"));
            }
        }

        // The chosen routes are reloaded from pdm_route, limited to processtype "A", so that real
        // keys with material, auxproperty and materialgroup can be built. A version route of type
        // B or C is therefore not returned.
        filter = new QFilter("id", QCP.in, proMatRouteIdMap.values());
        filter.and(new QFilter("processtype", "=", "A"));

        bomDataSet = QueryServiceHelper.queryDataSet("getMatProduceVerRouteIdMap", "pdm_route", "id,processtype,materialgroup,material,auxproperty", new QFilter[]{filter}, null);
        proMatRouteIdMap.clear();
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            if (row == null) {
                continue;
            }
            String processtype = row.getString("processtype");
            long materialgroup = row.getLong("materialgroup");
            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            // 构建工艺路线类型 + 物料 + 辅助属性 + 物料分组
            String key = processtype + "@" + material + "@" + auxproperty + "@" + materialgroup;
            // Preloaded keys keep their route over a version route with the same key.
            if (matRouteIdMap.containsKey(key)) {
                continue;
            }
            matRouteIdMap.put(key, row.getLong("id"));
        }

        return matRouteIdMap;
    }

    /**
     * 获取物料组(B)和通用(C)类型的工艺路线
     *
     * @param entity
     * @param routeRuleSettingObj
     * @param productOrgs
     * @return
     */
    private static Map<String, Long> getCommonRoute(String entity, DynamicObject routeRuleSettingObj, Set<Long> productOrgs) {
        // Collects routes of processtype B and C for the production orgs, keyed
        // processtype@material@auxproperty@materialgroup, with the first route per key kept.
        Map<String, Long> matRouteIdMap = new HashMap(16);

        if (routeRuleSettingObj == null) {
            return matRouteIdMap;
        }
        String filterStr = routeRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList(10);
        // 过滤条件不为空则添加对应的过滤条件
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            // All QFilters built from the condition are added here, where the other lookups add
            // the single combined QFilter.
            filterList.addAll(filterBuilder.getQFilters());
        }

        // cad_router is matched on manuorg and other entities on createorg, with a plain "in"
        // filter on productOrgs instead of the org-control helper.
        String orgField = "cad_router".equals(entity) ? "manuorg" : "createorg";
        filterList.add(new QFilter(orgField, QCP.in, productOrgs));
        filterList.add(new QFilter("enable", "=", "1"));
        filterList.add(new QFilter("status", "=", "C"));

        // The order has no ctrlstrategy prefix, so the first non-empty rule entry starts the
        // string without a comma. For example, entries (fieldA, asc), (fieldB, desc) give "fieldA
        // asc,fieldB desc".
        StringBuilder orderStr = new StringBuilder();
        filterList.add(new QFilter("processtype", QCP.in, new String[]{"B", "C"}));
        DynamicObjectCollection entryEntitys = routeRuleSettingObj.getDynamicObjectCollection("entryentity");
        //通过分录上面的顺序对原字段进行排列
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (CadEmptyUtils.isEmpty(srcfield)) {
                continue;
            }

            if (CadEmptyUtils.isEmpty(orderStr.toString())) {
                orderStr.append(srcfield).append(" ").append(sequence);
            } else {
                orderStr.append(",").append(srcfield).append(" ").append(sequence);
            }
        }
        //加载筛选结果
        DynamicObjectCollection results = QueryServiceHelper.query(entity, "id,processtype,materialgroup,material,auxproperty", filterList.toArray(new QFilter[0]), orderStr.toString());
        for (DynamicObject res : results) {
            String processtype = res.getString("processtype");
            long materialgroup = res.getLong("materialgroup");
            long material = res.getLong("material");
            long auxproperty = res.getLong("auxproperty");
            // 构建工艺路线类型 + 物料 + 辅助属性 + 物料分组
            String key = processtype + "@" + material + "@" + auxproperty + "@" + materialgroup;
            if (matRouteIdMap.containsKey(key)) {
                continue;
            }
            matRouteIdMap.put(key, res.getLong("id"));
        }
        return matRouteIdMap;

    }

    /**
     * 获取工艺路线id与工艺路线对象的map，只保留计算日期内有效的工序分录
     *
     * @param routeIds
     * @param srcEntity
     * @param calcDate
     * @param filterList
     * @return
     */
    public static Map<Object, DynamicObject> getRouterIdAndRouterObjMap(Set<Long> routeIds, String srcEntity,
                                                                        Date calcDate, List<QFilter> filterList) {
        // Loads the given routes and keeps only the process entries that pass the caller's filters
        // and are valid on calcDate.
        if (CadEmptyUtils.isEmpty(routeIds)) {
            return new HashMap(16);
        }

        QFilter idFilter = new QFilter("id", QCP.in, routeIds);
        // The id filter is added to the caller's list, so the list passed in is changed and now
        // also holds this filter.
        filterList.add(idFilter);
        // The first query runs the caller's filters together with the id filter and returns only
        // the process entry ids that pass them. These ids decide which entries survive the pruning
        // below.
        final DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(srcEntity, "processentry.id processentryid", filterList.toArray(new QFilter[0]));

        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
            return new HashMap(16);
        }

        Set<Long> processEntryIds = DynamicObjectHelper.getIdSet(dynamicObjects, "processentryid");

        // Full route objects are loaded by id alone, with the field list from getRouteFields, so
        // their entry collections hold every entry until they are pruned.
        DynamicObject[] cadRouters = BusinessDataServiceHelper.load(srcEntity, getRouteFields(srcEntity), new QFilter[]{idFilter});

        if (CadEmptyUtils.isEmpty(cadRouters)) {
            return new HashMap(16);
        }

        Map<Object, DynamicObject> cadRouterMap = new HashMap(16);
        for (DynamicObject cadRouter : cadRouters) {
            Object routerId = cadRouter.getPkValue();
            // A route without process entries is left out of the result. A route whose entries are
            // all pruned is still returned, with an empty collection.
            DynamicObjectCollection processEntrys = cadRouter.getDynamicObjectCollection("processentry");
            if (CadEmptyUtils.isEmpty(processEntrys)) {
                continue;
            }
            Iterator<DynamicObject> iterator = processEntrys.iterator();
            while (iterator.hasNext()) {
                DynamicObject processEntry = iterator.next();
                long id = processEntry.getLong("id");
                // Entries the caller's filters rejected are removed through the iterator, which
                // changes the loaded object's collection in place.
                if (!processEntryIds.contains(id)) {
                    iterator.remove();
                    continue;
                }
                Date entryValiddate = processEntry.getDate("entryvaliddate");
                Date entryInvaliddate = processEntry.getDate("entryinvaliddate");
                // Both validity dates must be present, and calcDate must lie between them with
                // both ends included. For example, valid from D to D keeps the entry on day D,
                // while a missing invalid date removes it.
                if (entryValiddate == null || entryInvaliddate == null ||
                        entryValiddate.getTime() > calcDate.getTime() || entryInvaliddate.getTime() < calcDate.getTime()) {
                    iterator.remove();
                }
            }
            cadRouterMap.put(routerId, cadRouter);
        }

        return cadRouterMap;
    }

    /**
     * 获取成本类型下指定物料以及物料组、通用类型的工艺路线
     *
     * @param costTypeId
     * @param calcRouteMaterials
     * @return
     */
    public static Set<Long> getProcessRoutes(Long costTypeId, Set<String> calcRouteMaterials) {

        // The empty set made here is replaced by the ids read from the router column.
        Set<Long> processRouteIds = new HashSet(10);

        // Route settings of the given cost type with status "C" and enable "1" are considered.
        QFilter filter = new QFilter("costtype", QCP.equals, costTypeId);
        filter.and("status", QCP.equals, "C");
        filter.and("enable", QCP.equals, "1");
        QFilter matFilter = new QFilter("materialentry.keycol", QCP.in, calcRouteMaterials);
        // A setting qualifies when one of its material entries has a requested keycol, or when its
        // routertype is B or C, whatever its materials.
        matFilter.or(new QFilter("routertype", QCP.in, new String[]{"B", "C"}));
        DynamicObjectCollection processRoutes = QueryServiceHelper.query("cad_routersetting", "router", new QFilter[]{filter, matFilter}, null);
        processRouteIds = DynamicObjectHelper.getIdSet(processRoutes, "router");

        return processRouteIds;
    }

    /**
     * 获取工艺路线id与工艺路线对象的map
     * 用于结构层指定规则，工艺路线的取值
     *
     * @param configBomKeycolRouteMap
     * @return
     */
    public static Map<Object, DynamicObject> getRouterIdAndRouterObjMapForStruct(Map<String, Long> configBomKeycolRouteMap) {
        if (CadEmptyUtils.isEmpty(configBomKeycolRouteMap)) {
            return new HashMap(16);
        }
        // The route ids are taken from the map values. Several keys may point at the same route,
        // and the "in" filter loads it once.
        List<Object> routerIds = new ArrayList<>(10);
        for (Map.Entry<String, Long> entry : configBomKeycolRouteMap.entrySet()) {
            Long value = entry.getValue();
            routerIds.add(value);
        }
        if (CadEmptyUtils.isEmpty(routerIds)) {
            return new HashMap(16);
        }

        // These routes are loaded from pdm_route in full, and unlike getRouterIdAndRouterObjMap
        // their process entries are not pruned by date.
        DynamicObject[] processRoutes = BusinessDataServiceHelper.load("pdm_route", getRouteFields("pdm_route"), new QFilter[]{new QFilter("id", QCP.in, routerIds)});

        if (CadEmptyUtils.isEmpty(processRoutes)) {
            return new HashMap(16);
        }

        Map<Object, DynamicObject> cadRouterMap = new HashMap(16);
        for (DynamicObject processRoute : processRoutes) {
            Object routerId = processRoute.getPkValue();
            cadRouterMap.put(routerId, processRoute);
        }

        return cadRouterMap;
    }

    /**
     * 处理工艺路线：判断各工序是否外发，记录组织对应的成本类型，返回非外发工序的活动资源
     *
     * @param routerMap, standCostCalcParam
     * @return
     */
    public static Set<Long> dealRoute(Map<Object, DynamicObject> routerMap, StandCostCalcParam standCostCalcParam) {
        // For each route, each operation is flagged as outsourced or not in the param's
        // processSeqOutSourceMap, and the cost type of the org involved is stored in
        // proOrgCostTypeMap. The activity resources of operations that are not outsourced are
        // returned.
        Set<Long> resourceIds = new HashSet<>(10);
        logger.info("工艺路线处理-是否开启多工厂：{}", standCostCalcParam.isEnableMulFactory());
        if (CadEmptyUtils.isEmpty(routerMap)) {
            return resourceIds;
        }
        // Cache from a manufacturing or production org id to the id of its company from
        // getCompanyByOrg, with 0 stored when no company id comes back. isEqualForManuProOrg and
        // getHsCostType read this cache.
        Map<Long, Long> manuCalcOrgMap = new HashMap(16);

        for (Map.Entry<Object, DynamicObject> route : routerMap.entrySet()) {
            DynamicObject routeObject = route.getValue();
            if (routeObject == null) {
                continue;
            }
            // 处理工艺路线
            CostProcessRouteDyo costProcessRoute = null;
            // Operation-plan entities (sfc_manftech, om_mfttechnics) are converted with
            // getCostProcessRouteByWork. All other entities go through getCostProcessRoute, which
            // also needs the config BOM keycol map to resolve the keycol.
            String name = routeObject.getDataEntityType().getName();
            if ("sfc_manftech".equals(name) || "om_mfttechnics".equals(name)) { // 工序对象转换成工艺路线对象
                costProcessRoute = getCostProcessRouteByWork(routeObject);
            } else {
                costProcessRoute = getCostProcessRoute(routeObject, standCostCalcParam.getConfigBomKeycolRouteMap());
            }
            long id = costProcessRoute.getId();
            long manuOrg = costProcessRoute.getManuOrg();
            // Each org's company is looked up once per call, and every later operation reads it
            // from the cache.
            if (!manuCalcOrgMap.containsKey(manuOrg)) {
                Map<String, Object> org = OrgUnitServiceHelper.getCompanyByOrg(manuOrg, Boolean.FALSE, Boolean.TRUE);
                logger.info("method：dealRoute。result：manuOrg：{}，org：id:{}", manuOrg, org.get("id"));
                Long calOrg = org.get("id") == null ? 0L : Long.parseLong(org.get("id").toString());
                manuCalcOrgMap.put(manuOrg, calOrg);

            }
            List<CostProcessRouteDyo.processEntryRow> processEntryRows = costProcessRoute.getProcessEntryRows();
            for (CostProcessRouteDyo.processEntryRow process : processEntryRows) {
                String processSeq = process.getParent();
                String operationNo = process.getOperationNo();
                long productionOrg = process.getProductionOrg();
                String machiningType = process.getMachiningType();
                if (!manuCalcOrgMap.containsKey(productionOrg)) {
                    Map<String, Object> entryOrg = OrgUnitServiceHelper.getCompanyByOrg(productionOrg, Boolean.FALSE, Boolean.TRUE);
                    logger.info("method：dealRoute。result：productionOrg：{}，entryOrg：id:{}", productionOrg, entryOrg.get("id"));
                    Long calOrg = entryOrg.get("id") == null ? 0L : Long.parseLong(entryOrg.get("id").toString());
                    manuCalcOrgMap.put(productionOrg, calOrg);
                }

                // The flag key is route id@operation parent@operation number, for example
                // "5001@10@20". The flag map lives on the param, so the same key coming from
                // another call would be overwritten.
                String key = id + "@" + processSeq + "@" + operationNo;
                // 加工类型 1002、1003 可能外发
                if (standCostCalcParam.isEnableMulFactory()) { // 开启多工厂逻辑
                    if ("1002".equals(machiningType)) {
                        standCostCalcParam.getProcessSeqOutSourceMap().put(key, true);
                    } else if ("1003".equals(machiningType) && !isEqualForManuProOrg(manuCalcOrgMap, manuOrg, productionOrg)) { // 制造组织与生产组织不属于同一核算组织，外发
                        standCostCalcParam.getProcessSeqOutSourceMap().put(key, true);
                    } else { // 本组织消耗
                        standCostCalcParam.getProcessSeqOutSourceMap().put(key, false);
                    }
                    // An outsourced operation registers the manufacturing org's cost type through
                    // getHsCostType, once per org. Otherwise, including an outsourced operation
                    // whose manufacturing org is already registered, the production org's cost
                    // type is registered if it is missing.
                    Boolean isOutSource = standCostCalcParam.getProcessSeqOutSourceMap().get(key);
                    if (isOutSource != null && isOutSource && !standCostCalcParam.getProOrgCostTypeMap().containsKey(manuOrg)) { // 外发，取制造组织对应的成本类型
                        standCostCalcParam.getProOrgCostTypeMap().put(manuOrg, getHsCostType(manuOrg, standCostCalcParam.getCalcDate(), standCostCalcParam.isPlanCost(), manuCalcOrgMap));
                    } else if (!standCostCalcParam.getProOrgCostTypeMap().containsKey(productionOrg)) { // 取本工序生产组织对应的成本类型
                        standCostCalcParam.getProOrgCostTypeMap().put(productionOrg, getHsCostType(productionOrg, standCostCalcParam.getCalcDate(), standCostCalcParam.isPlanCost(), manuCalcOrgMap));
                    }
                } else {
                    // Without multiple factories, "1003" is outsourced when there is no
                    // manufacturing org and the production org is not among the production orgs of
                    // the route's create org, or when the two orgs resolve to different companies.
                    if ("1002".equals(machiningType)) { // 走外发逻辑
                        standCostCalcParam.getProcessSeqOutSourceMap().put(key, true);
                    } else if ("1003".equals(machiningType)) { // 根据组织判断是否外发
                        // 制造组织为空时，判断生产组织是否属于创建组织下的生产组织
                        if (CadEmptyUtils.isEmpty(Long.valueOf(manuOrg)) && !OrgHelper.getProOrgIdsByCalcOrg(costProcessRoute.getCreateOrg()).contains(productionOrg)) {
                            standCostCalcParam.getProcessSeqOutSourceMap().put(key, true);
                        } else if (!isEqualForManuProOrg(manuCalcOrgMap, manuOrg, productionOrg)) {
                            standCostCalcParam.getProcessSeqOutSourceMap().put(key, true);
                        } else {
                            standCostCalcParam.getProcessSeqOutSourceMap().put(key, false);
                        }
                    } else {
                        standCostCalcParam.getProcessSeqOutSourceMap().put(key, false);
                    }
                    Boolean isOutSource = standCostCalcParam.getProcessSeqOutSourceMap().get(key);
                    // In this mode both the manufacturing org and the production org are mapped to
                    // the param's own cost type, not to one found through getHsCostType.
                    if (isOutSource != null && isOutSource && !standCostCalcParam.getProOrgCostTypeMap().containsKey(manuOrg)) { // 外发，制造组织使用当前成本类型
                        standCostCalcParam.getProOrgCostTypeMap().put(manuOrg, standCostCalcParam.getCostTypeId());
                    } else if (!standCostCalcParam.getProOrgCostTypeMap().containsKey(productionOrg)) { // 生产组织使用当前成本类型
                        standCostCalcParam.getProOrgCostTypeMap().put(productionOrg, standCostCalcParam.getCostTypeId());
                    }
                }
                // 外发工序不收集活动资源
                if (standCostCalcParam.getProcessSeqOutSourceMap().get(key)) {
                    continue;
                }
                List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows = process.getActEntryRows();
                // Activity rows with a zero or empty resource id are skipped.
                for (CostProcessRouteDyo.processEntryRow.ActEntryRow actentry : actEntryRows) {
                    long actResource = actentry.getActResource(); // 活动资源
                    if (!CadEmptyUtils.isEmpty(Long.valueOf(actResource))) {
                        resourceIds.add(actResource);
                    }
                }
            }
        }
        return resourceIds;
    }

    /**
     * 将工序计划数据转换为工艺路线对象
     *
     * @param dynamicObject 工序计划数据
     */
    public static CostProcessRouteDyo getCostProcessRouteByWork(DynamicObject dynamicObject) {
        // Copies an operation-plan record into the route model. Its org is used as both create org
        // and manufacturing org, and no keycol, name or version is set.
        CostProcessRouteDyo costProcessRouteDyo = new CostProcessRouteDyo();
        costProcessRouteDyo.setId(dynamicObject.getLong("id"));
        costProcessRouteDyo.setProcessRouteId(dynamicObject.getLong("processroute.id"));
        costProcessRouteDyo.setNumber(dynamicObject.getString("billno"));
        costProcessRouteDyo.setMaterial(dynamicObject.getLong("material.id"));
        costProcessRouteDyo.setAuxpty(dynamicObject.getLong("mftentryseq.auxproperty.id"));
        costProcessRouteDyo.setCreateOrg(dynamicObject.getLong("org.id"));
        costProcessRouteDyo.setManuOrg(dynamicObject.getLong("org.id"));
        // proentryentity rows become sequence rows, and oprentryentity rows become operation rows
        // with their source entry id and activity sub-rows. getGxRouteFields lists the same fields
        // for loading.
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("proentryentity");
        for (DynamicObject entry : entryEntity) {
            CostProcessRouteDyo.EntryRow entryRow = costProcessRouteDyo.addNewEntryRow();
            entryRow.setProcessSeq(entry.getString("processseq"));
            entryRow.setProcessseqtype(entry.getString("processseqtype"));
        }
        DynamicObjectCollection processEntryEntity = dynamicObject.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject processEntry : processEntryEntity) {
            CostProcessRouteDyo.processEntryRow processEntryRow = costProcessRouteDyo.addNewProcessEntryRow();
            processEntryRow.setParent(processEntry.getString("oprparent"));
            processEntryRow.setBaseBatchQty(processEntry.getBigDecimal("basebatchqty"));
            processEntryRow.setOperation(processEntry.getLong("oproperation.id"));
            processEntryRow.setMachiningType(processEntry.getString("machiningtype"));
            processEntryRow.setWorkCenterId(processEntry.getLong("oprworkcenter.id"));
            processEntryRow.setProductionOrg(processEntry.getLong("oprorg.id"));
            processEntryRow.setOperationNo(processEntry.getString("oprno"));
            processEntryRow.setOprSourceEntryId(processEntry.getString("oprsourceentryid"));
            DynamicObjectCollection actEntryEntity = processEntry.getDynamicObjectCollection("actsubentryentity");
            for (DynamicObject actEntry : actEntryEntity) {
                CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow = processEntryRow.addNewActEntryRow();
                actEntryRow.setProcessStage(actEntry.getString("processstage"));
                actEntryRow.setActivity(actEntry.getLong("actactivity.id"));
                actEntryRow.setActivityUnit(actEntry.getLong("actactivity.unit.id"));
                actEntryRow.setBaseQty(actEntry.getBigDecimal("actqty"));
                actEntryRow.setActResource(actEntry.getLong("actresources.id"));
            }
        }
        return costProcessRouteDyo;
    }

    /**
     * 将工艺路线数据转换为工艺路线对象
     *
     * @param processRoute 工艺路线数据
     */
    public static CostProcessRouteDyo getCostProcessRoute(DynamicObject processRoute, Map<String, Long> configBomKeycolRouteMap) {
        // The entity name decides where the manufacturing org and the activity's process stage are
        // read from, further down.
        String name = processRoute.getDataEntityType().getName();
        CostProcessRouteDyo costProcessRouteDyo = new CostProcessRouteDyo();
        costProcessRouteDyo.setId(processRoute.getLong("id"));
        costProcessRouteDyo.setNumber(processRoute.getString("number"));
        costProcessRouteDyo.setName(processRoute.getString("name"));
        costProcessRouteDyo.setMainProcess(processRoute.getBoolean("ismainprocess"));
        costProcessRouteDyo.setMaterial(processRoute.getLong("material.id"));
        costProcessRouteDyo.setAuxpty(processRoute.getLong("auxproperty.id"));
        // Entities that store keycol, such as cad_router, use it as it is. Otherwise the key whose
        // value is this route id is taken from configBomKeycolRouteMap, and the first match in
        // iteration order wins.
        if (processRoute.containsProperty("keycol")) {
            costProcessRouteDyo.setKeycol(processRoute.getString("keycol"));
        } else {
            String keycol = "";
            if (!CadEmptyUtils.isEmpty(configBomKeycolRouteMap)) {
                for (Map.Entry<String, Long> entry : configBomKeycolRouteMap.entrySet()) {
                    Long value = entry.getValue();
                    long id = processRoute.getLong("id");
                    if (id == value) {
                        keycol = entry.getKey();
                        break;
                    }
                }
            }

            // With no stored or mapped keycol, the key is built from the route's material and
            // auxproperty only.
            if (CadEmptyUtils.isEmpty(keycol)) {
                Map<String, Object> keycolMap = new HashMap(16);
                keycolMap.put("material", costProcessRouteDyo.getMaterial());
                keycolMap.put("auxproperty", costProcessRouteDyo.getAuxpty());
                keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();
            }
            costProcessRouteDyo.setKeycol(keycol);
        }
        costProcessRouteDyo.setCreateOrg(processRoute.getLong("createorg.id"));
        // pdm_route 取创建组织作为制造组织
        if ("pdm_route".equals(name)) {
            costProcessRouteDyo.setManuOrg(processRoute.getLong("createorg.id"));
        } else {
            costProcessRouteDyo.setManuOrg(processRoute.getLong("manuorg.id"));
        }
        costProcessRouteDyo.setVersion(processRoute.getLong("version.id"));
        DynamicObjectCollection entryEntity = processRoute.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            CostProcessRouteDyo.EntryRow entryRow = costProcessRouteDyo.addNewEntryRow();
            entryRow.setProcessSeq(entry.getString("processseq"));
            entryRow.setProcessseqtype(entry.getString("processseqtype"));
        }
        DynamicObjectCollection processEntryEntity = processRoute.getDynamicObjectCollection("processentry");
        for (DynamicObject processEntry : processEntryEntity) {
            CostProcessRouteDyo.processEntryRow processEntryRow = costProcessRouteDyo.addNewProcessEntryRow();
            processEntryRow.setParent(processEntry.getString("parent"));
            processEntryRow.setBaseBatchQty(processEntry.getBigDecimal("basebatchqty"));
            processEntryRow.setOperation(processEntry.getLong("operation.id"));
            processEntryRow.setOperationDesc(processEntry.getString("operationdesc"));
            processEntryRow.setMachiningType(processEntry.getString("machiningtype"));
            processEntryRow.setWorkCenterId(processEntry.getLong("workcenter.id"));
            processEntryRow.setProductionOrg(processEntry.getLong("productionorg.id"));
            processEntryRow.setOperationNo(processEntry.getString("operationno"));

            DynamicObjectCollection actEntryEntity = processEntry.getDynamicObjectCollection("actentryentity");
            for (DynamicObject actEntry : actEntryEntity) {
                CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow = processEntryRow.addNewActEntryRow();
                // For pdm_route the process stage is read from the activity. For other entities it
                // is read from the activity row itself, matching the extra
                // actentryentity.processstage field requested for cad_router.
                if ("pdm_route".equals(name)) {
                    actEntryRow.setProcessStage(actEntry.getString("activity.processstage"));
                } else {
                    actEntryRow.setProcessStage(actEntry.getString("processstage"));
                }
                actEntryRow.setActivity(actEntry.getLong("activity.id"));
                actEntryRow.setActivityUnit(actEntry.getLong("activity.unit.id"));
                actEntryRow.setBaseQty(actEntry.getBigDecimal("baseqty"));
                actEntryRow.setActResource(actEntry.getLong("actresource.id"));
            }
        }
        return costProcessRouteDyo;
    }

    /**
     * 根据组织获取对应的成本类型
     *
     * @param manuOrg
     * @param calcDate
     * @param isPlanCost
     * @param manuCalcOrgMap
     * @return
     */
    private static Long getHsCostType(Long manuOrg, Date calcDate, boolean isPlanCost, Map<Long, Long> manuCalcOrgMap) {
        // Returns 0L whenever no cost type can be resolved. Callers store that 0 in
        // proOrgCostTypeMap like any other value.
        logger.info("method：getHsCostType，param：manuorg:{}", manuOrg);
        // The org must already be in the company cache that dealRoute fills. An org that is not
        // cached gets 0L.
        if (!manuCalcOrgMap.containsKey(manuOrg)) {
            return 0L;
        }
        Long org = manuCalcOrgMap.get(manuOrg);

        logger.info("method：getHsCostType，param：manuorg:{}；org:{}", manuOrg, org);
        // 判断组织是否启用多工厂
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org);
        if (isEnableMultiFactory) { // 组织启用多工厂
            // The relation must have costtype.type "0" and bizstatus "1", and effectdate <=
            // calcDate < invaliddate.
            QFilter filter = new QFilter("costtype.type", QCP.equals, "0");
            filter.and("bizstatus", QCP.equals, "1");
            filter.and("effectdate", QCP.less_equals, calcDate);
            filter.and("invaliddate", QCP.large_than, calcDate);
            // Orgs related to the given org are taken from view "04" to view "05", the org itself
            // included. If it is among them it is used as the storage org, otherwise the first
            // related org is used, or 0 when none come back.
            OrgRelationParam param = new OrgRelationParam();
            param.setFromViewType("04");
            param.setToViewType("05");
            param.setOrgId(manuOrg);
            param.setIncludeSelf(true);
            param.setDirectViewType("toorg");
            List<Long> allToOrg = OrgUnitServiceHelper.getBizRelationOrgIds(param);
            if (!kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(allToOrg) && allToOrg.contains(manuOrg)) { // 关联组织包含自身，取自身
                filter.and("storageorgunit", "=", manuOrg);
            } else { // 否则取第一个返回的组织
                filter.and("storageorgunit", "=", CadEmptyUtils.isEmpty(allToOrg) ? Long.valueOf(0L) : allToOrg.get(0));
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype.id as costType", new QFilter[]{filter});
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                logger.info("工艺路线处理-根据生产组织{}和卷算时间{}，未找到成本类型与组织的对应关系。", manuOrg, calcDate);
                return 0L;
            }
            // 计划成本处理直接返回对应的成本类型
            if (isPlanCost) {
                long costType = dynamicObjects.get(0).getLong("costType");
                logger.info("计划成本处理-根据生产组织获取对应的核算成本类型，生产组织==>{},核算成本类型==>{}。", manuOrg, costType);
                return costType;
            }
            // 取核算成本类型对应的模拟成本类型
            QFilter costTypeFilter = new QFilter("id", QCP.equals, dynamicObjects.get(0).getLong("costType"));
            costTypeFilter.and("enable", QCP.equals, "1");
            costTypeFilter.and("costtypeentry.costtypeattr", QCP.equals, "1");
            DynamicObjectCollection costTypeObjs = QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype.id as costtype", new QFilter[]{costTypeFilter});
            if (CadEmptyUtils.isEmpty(costTypeObjs)) {
                logger.info("工艺路线处理-根据核算成本类型{}，未找到对应的模拟成本类型。", dynamicObjects.get(0).getLong("costType"));
                return 0L;
            }
            logger.info("工艺路线处理-根据生产组织{}和卷算时间{}，找到模拟成本类型{}。", manuOrg, calcDate, costTypeObjs.get(0).getLong("costtype"));
            return costTypeObjs.get(0).getLong("costtype");
        } else {
            // The first enabled cad_costtype of type "1" created by the company is returned.
            QFilter costTypeFilter = new QFilter("createorg", QCP.equals, org);
            costTypeFilter.and("enable", QCP.equals, "1");
            costTypeFilter.and("type", QCP.equals, "1");
            DynamicObjectCollection costTypeObjs = QueryServiceHelper.query("cad_costtype", "id", new QFilter[]{costTypeFilter});
            if (CadEmptyUtils.isEmpty(costTypeObjs)) {
                return 0L;
            }
            return costTypeObjs.get(0).getLong("id");
        }
    }

    // 判断两个组织对应的核算组织是否相同
    private static Boolean isEqualForManuProOrg(Map<Long, Long> manuCalcOrgMap, Long manuOrg, Long prodOrg) {
        // Returns TRUE only when both orgs are cached and their company ids are equal. For
        // example, {10→1, 20→1} gives TRUE and {10→1, 20→2} gives FALSE. Two orgs that both got 0
        // because no company was found also compare equal.
        if (CadEmptyUtils.isEmpty(manuCalcOrgMap)) {
            return Boolean.FALSE;
        }
        if (manuCalcOrgMap.get(manuOrg) != null && manuCalcOrgMap.get(prodOrg) != null &&
                manuCalcOrgMap.get(manuOrg).equals(manuCalcOrgMap.get(prodOrg))) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * 合并组件明细，键已存在时合并其内容
     *
     * @param map1
     * @param map2
     */
    public static void mergeMap(Map<Long, Map<String, DynamicObject>> map1, Map<Long, Map<String, DynamicObject>> map2) {
        // Merges the entries of map2 into map1. Nothing happens when map2 is empty.
        if (CadEmptyUtils.isEmpty(map2)) {
            return;
        }
        if (map1 == null) {
            map1 = new HashMap(16);
        }

        for (Map.Entry<Long, Map<String, DynamicObject>> mapEntry : map2.entrySet()) {
            Long key = mapEntry.getKey();
            Map<String, DynamicObject> value = mapEntry.getValue();
            // For a key present in both, the inner map of map2 is poured into map1's inner map,
            // and on matching string keys the objects from map2 replace those already there. A new
            // key stores map2's inner map by reference, so both outer maps then share it.
            if (map1.containsKey(key)) {
                map1.get(key).putAll(value);
            } else {
                map1.put(key, value);
            }
        }
    }

    /**
     * 根据工艺路线获取要查询的数据信息的范围
     *
     * @param entity
     * @return
     */
    public static String getRouteFields(String entity) {
        // These fields must cover everything getCostProcessRoute reads and the entry validity
        // dates that getRouterIdAndRouterObjMap checks. cad_router also needs keycol, manuorg and
        // the activity's process stage, which getCostProcessRoute reads only for that kind of
        // entity.
        String selectFields = "id,createorg,number,name,ismainprocess,material,auxproperty,version," +
                "processtype,materialgroup,entryentity.processseq,entryentity.processseqtype,processentry.id,processentry.parent," +
                "processentry.basebatchqty,processentry.operation,processentry.operationdesc,processentry.machiningtype,processentry.workcenter,processentry.productionorg," +
                "processentry.operationno,processentry.productionorg,processentry.entryvaliddate,processentry.entryinvaliddate,actentryentity.activity,actentryentity.baseqty,actentryentity.actresource";
        if ("cad_router".equals(entity)) {
            selectFields += ",keycol,manuorg,actentryentity.processstage";
        }
        return selectFields;
    }

    /**
     * 获取工序计划的查询字段
     *
     * @return
     */
    public static String getGxRouteFields() {
        // The field list for operation-plan records, matching what getCostProcessRouteByWork reads
        // from them.
        String selectFields = "id,billno,material,mftentryseq.auxproperty,org,processroute,mftentryseq," +
                "proentryentity.processseq,proentryentity.processseqtype,oprentryentity.id,oprentryentity.oprparent,oprentryentity.basebatchqty,oprentryentity.oproperation," +
                "oprentryentity.machiningtype,oprentryentity.oprworkcenter,oprentryentity.oprorg,oprentryentity.oprno,oprentryentity.oprsourceentryid," +
                "actsubentryentity.processstage,actsubentryentity.actactivity,actsubentryentity.actqty,actsubentryentity.actresources";
        return selectFields;
    }

    /********************公共调用***********************************************************************************************/


    /**
     * 通过生产属性中的物料属性获取外购物料
     *
     * @param productOrgs
     * @param materialIds
     * @return
     */
    public static Set<Long> getPurMatIdsByProduceInfo(Set<Long> productOrgs, Set<Long> materialIds) {
        // A material counts here when its selected production-info row has materialattr "10040".
        // Which row is selected per material is decided in getMatProduceInfo.
        DataSet matProduceInfo = getMatProduceInfo(productOrgs, materialIds);
        Set<Long> matIds = new HashSet<>(10);
        while (matProduceInfo.hasNext()) {
            Row row = matProduceInfo.next();
            if (row == null) {
                continue;
            }
            String materialAttr = row.getString("materialattr");
            if ("10040".equals(materialAttr)) {
                matIds.add(row.getLong("masterid"));
            }
        }
        return matIds;
    }

    /**
     * 批量获取物料基本信息，辅助属性是否影响价格按物料取最大值
     *
     * @param materialIds
     * @return
     */
    public static DataSet getMatInfo(Set<Long> materialIds) {
        // Material rows are read by master id, with one row for each auxiliary-property entry, so
        // a material can appear several times.
        QFilter matInfoFilter = new QFilter("masterid", QCP.in, materialIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("getMatInfo", "bd_material", "masterid material,number,name,enableproduct,enableoutsource," +
                "isuseauxpty,auxptyentry.isaffectprice isaffectprice,isenablematerialversion", new QFilter[]{matInfoFilter}, null);
        // isaffectprice is turned into 1L when true and 0L otherwise, so that it can be
        // aggregated.
        dataSet = dataSet.select("material,number,name,enableproduct,enableoutsource,isuseauxpty,isaffectprice,isenablematerialversion," +
                "case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");
        // Grouping on the material columns with a maximum gives one row per material whose
        // isaffectprice is 1 if any entry affects price. For example, entries (false, true) give
        // 1.
        return dataSet.groupBy(new String[]{"material", "number", "name", "enableproduct", "enableoutsource", "isuseauxpty", "isenablematerialversion"}).
                maxP("affectprice", "isaffectprice").finish();
    }

    /**
     * 获取生产属性信息
     *
     * @param productOrgs
     * @param materialIds
     * @return
     */
    public static DataSet getMatProduceInfo(Set<Long> productOrgs, Set<Long> materialIds) {
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList(productOrgs), "bd_materialmftinfo");
        QFilter matInfoFilter = new QFilter("masterid", QCP.in, materialIds);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The level column ranks materialattr: '10030' is 1, '10020' is 2, '10050' is 3, and
        // '10040' or anything else is 4.
        DataSet materialmftinfos = QueryServiceHelper.queryDataSet("getMatProduceInfo#1", "bd_materialmftinfo", "id,masterid,materialattr,ctrlstrategy," +
                "case when materialattr = '10030' then '1' when materialattr = '10020' then '2' when materialattr = '10050' then '3' when materialattr = '10040' then '4' else '4' end level",
                new QFilter[]{orgFilter, matInfoFilter, statusFilter, enableFilter}, null);
        // Rows are ordered by ctrlstrategy descending, then by level ascending, so the first row
        // seen for a master id is its preferred production info. For example, rows '10040' and
        // '10030' under the same strategy keep the '10030' row.
        materialmftinfos = materialmftinfos.select("id,masterid,materialattr,ctrlstrategy,level").orderBy(new String[]{"ctrlstrategy desc", "level asc"});
        List<Long> existMat = new ArrayList<>(10);
        List<Long> matInfoIds = new ArrayList<>(10);
        while (materialmftinfos.hasNext()) {
            Row row = materialmftinfos.next();
            Long material = row.getLong("masterid");
            if (existMat.contains(material)) {
                continue;
            }
            existMat.add(material);
            matInfoIds.add(row.getLong("id"));
        }
        // Only the preferred row per material is reloaded, with createorg, masterid, materialattr
        // and the isoutsource flag.
        return getMatProduceInfo(matInfoIds);
    }


    /**
     * 获取生产属性信息
     *
     * @param matInfoIds
     * @return
     */
    public static DataSet getMatProduceInfo(List<Long> matInfoIds) {
        QFilter filter = new QFilter("id", QCP.in, matInfoIds);
        // isoutsource is '1' when materialattr is '10050' and '0' otherwise.
        return QueryServiceHelper.queryDataSet("getMatProduceInfo", "bd_materialmftinfo", "createorg,masterid,materialattr," +
                "case when materialattr=='10050' then '1' else '0' end isoutsource", new QFilter[]{filter}, null);
    }


    /**
     * 获取辅助属性信息
     *
     * @param auxptyIds
     * @param auxptyMap
     * @param typeNameMap
     * @param auxpValueMap
     */
    public static void getMatAuxptyInfo(Set<Long> auxptyIds, Map<Long, String> auxptyMap, Map<String, String> typeNameMap, Map<Long, String> auxpValueMap) {
        // Fills three maps owned by the caller: auxiliary property id to raw JSON value, flex
        // field to type name, and value id to value name. Missing ids or any null map returns
        // without changing anything.
        if (CadEmptyUtils.isEmpty(auxptyIds)) {
            return;
        }
        if (auxptyMap == null || typeNameMap == null || auxpValueMap == null) {
            return;
        }
        DynamicObjectCollection auxPropObj = QueryServiceHelper.query("bd_flexauxprop", "id,value", new QFilter[]{new QFilter("id", QCP.in, auxptyIds)});

        Set<String> auxptyTypes = new HashSet<>(16);
        Set<Long> auxptyValue = new HashSet<>(16);

        // Each value is a JSON object from flex field to value. Properties with a blank value are
        // skipped, and returning from the lambda moves on to the next property.
        auxPropObj.forEach(aux -> {
            if (CadEmptyUtils.isEmpty(aux.getString("value"))) {
                return;
            }
            JSONObject value = (JSONObject) JSON.parse(aux.getString("value"));
            for (Map.Entry<String, Object> val : value.entrySet()) {
                Object valValue = val.getValue();
                if (valValue == null) {
                    continue;
                }
                auxptyTypes.add(val.getKey());
                // Only values made of digits are treated as assistant-data ids. For example,
                // {"f1":"123","f2":"abc"} adds types f1 and f2 but only id 123. A digit string too
                // long for a long throws NumberFormatException.
                if (String.valueOf(valValue).matches("[0-9]+")) {
                    Long auxValueId = Long.parseLong(String.valueOf(valValue));
                    auxptyValue.add(auxValueId);
                }
            }
            auxptyMap.put(aux.getLong("id"), aux.getString("value"));

        });

        // Type names are looked up by flex field in bd_auxproperty, and value names by id in
        // bos_assistantdata_detail.
        DynamicObjectCollection auxProptys = QueryServiceHelper.query("bd_auxproperty", "flexfield,name", new QFilter[]{new QFilter("flexfield", QCP.in, auxptyTypes)});
        auxProptys.forEach(aux -> typeNameMap.put(aux.getString("flexfield"), aux.getString("name")));
        DynamicObjectCollection auxProptyValues = QueryServiceHelper.query("bos_assistantdata_detail", "id,name", new QFilter[]{new QFilter("id", QCP.in, auxptyValue)});

        auxProptyValues.forEach(aux -> auxpValueMap.put(aux.getLong("id"), aux.getString("name")));
    }

    /**
     * 获取工艺路线中委外加工以及跨核算组织外协加工的工序数据
     *
     * @param srcRoute
     * @param routeIds
     * @return
     */
    public static DataSet getWxRouteDataSet(String srcRoute, List<Long> routeIds) {
        // cad_router rows have their own sourceid and manuorg. For other route entities the row id
        // stands in as sourceid and createorg as manuorg.
        String otherFields = ",id as sourceid,createorg manuorg";
        if ("cad_router".equals(srcRoute)) {
            otherFields = ",sourceid,manuorg";
        }
        QFilter filter = new QFilter("id", QCP.in, routeIds);
        // Only routes of processtype A or B with an operation of machining type "1002" or "1003"
        // are read, one row per process entry.
        filter.and(new QFilter("processtype", QCP.in, new String[]{"A", "B"}));
        filter.and(new QFilter("processentry.machiningtype", QCP.in, new String[]{"1002", "1003"}));
        String selectFields = "id,number,name,createorg,processtype,materialgroup,material,auxproperty,processentry.machiningtype machiningtype," +
                "processentry.productionorg productionorg,processentry.parent processseq,processentry.operationno operationno,processentry.operation operation,processentry.operationdesc operationdesc," +
                "processentry.workstation workstation,processentry.id as processentryid" + otherFields;
        DataSet routeDatSet = QueryServiceHelper.queryDataSet("getRouteInfoMap", srcRoute, selectFields, new QFilter[]{filter}, null);

        // Every "1002" entry counts as outsourced with no further check.
        DataSet wwDataSet = routeDatSet.filter("machiningtype='1002'");

        // A "1003" entry is checked further only when its manufacturing org differs from its
        // production org. Entries with equal orgs never count.
        DataSet nxDataSet = routeDatSet.filter("machiningtype='1003' and manuorg!=productionorg");
        Map<Long, List<Long>> createProOrgMap = new HashMap<>(10);
        Map<Long, Long> manuCalcOrgMap = new HashMap(16);
        List<Long> wwProcessEntryIds = new ArrayList<>(10);

        while (nxDataSet.hasNext()) {
            Row row = nxDataSet.next();
            Long createOrg = row.getLong("createorg");
            Long manuOrg = row.getLong("manuorg");
            Long productionOrg = row.getLong("productionorg");
            // With no manufacturing org, the entry counts when its production org is not among the
            // production orgs of the create org, looked up once per create org.
            if (CadEmptyUtils.isEmpty(manuOrg)) { // 制造组织为空，判断生产组织是否属于创建组织下的生产组织，不是则放入外发数据中
                if (!createProOrgMap.containsKey(createOrg)) {
                    List<Long> proOrgIds = OrgHelper.getProOrgIdsByCalcOrg(createOrg);
                    createProOrgMap.put(createOrg, proOrgIds);
                }
                if (!createProOrgMap.get(createOrg).contains(productionOrg)) {
                    wwProcessEntryIds.add(row.getLong("processentryid"));
                }
                continue;
            }
            // Both orgs are resolved to their company ids, cached for the rest of the loop, and
            // the entry counts when the two ids differ.
            if (!manuCalcOrgMap.containsKey(manuOrg)) {
                Map<String, Object> org = OrgUnitServiceHelper.getCompanyByOrg(manuOrg, Boolean.FALSE, Boolean.TRUE);
                Long calOrg = org.get("id") == null ? 0L : Long.parseLong(org.get("id").toString());
                manuCalcOrgMap.put(manuOrg, calOrg);
            }
            if (!manuCalcOrgMap.containsKey(productionOrg)) {
                Map<String, Object> entryOrg = OrgUnitServiceHelper.getCompanyByOrg(productionOrg, Boolean.FALSE, Boolean.TRUE);
                Long calOrg = entryOrg.get("id") == null ? 0L : Long.parseLong(entryOrg.get("id").toString());
                manuCalcOrgMap.put(productionOrg, calOrg);
            }
            // 判断制造组织和生产组织对应的核算组织是否是同一个，若不同则加入外发中
            if (!manuCalcOrgMap.get(manuOrg).equals(manuCalcOrgMap.get(productionOrg))) {
                wwProcessEntryIds.add(row.getLong("processentryid"));
            }
        }
        // The counted "1003" entries are read again by process entry id with the same fields and
        // added to the "1002" rows. Without any, only the "1002" rows are returned.
        if (!CadEmptyUtils.isEmpty(wwProcessEntryIds)) {
            filter = new QFilter("processentry.id", QCP.in, wwProcessEntryIds);
            nxDataSet = QueryServiceHelper.queryDataSet("getRouteInfoMap", srcRoute, selectFields, new QFilter[]{filter}, null);
            wwDataSet = wwDataSet.union(nxDataSet);
        }
        return wwDataSet;
    }


}
