/*
 * Gathers bill-of-material header and item rows for a standard cost roll-up from one of four
 * sources: structure strings per organisation, DataSets per organisation, BOM rule settings, or
 * cost BOM settings. Each row becomes a CostBOMDyo, and the whole set is then turned into a flat
 * list of BOMExpandNode objects. Jump-level virtual items are replaced by their own children with
 * multiplied quantities, and duplicate materials under one parent are merged. Child nodes are then
 * linked to their material's BOM through expandBomId. Keycols, virtual materials, co-product maps,
 * route maps and price-list ids are written back into StandCostCalcParam, and after setCalcMap
 * moves the nodes into lookup maps the find methods walk the tree.
 */
package kd.macc.cad.algox.Data;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.algox.calc.helper.AnalysisBOMStructHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.calc.pojo.CostBOMDyo;
import kd.macc.cad.algox.function.BOMExpand;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;

/**
 * BOM子项数据集
 * 
 */
public class BOMExpandDataSet implements Serializable {

	private static final long serialVersionUID = -3323564916960422821L;
	
	private static final Log logger = LogFactory.getLog(BOMExpandDataSet.class);

    /**
     * 平铺数据
     */
    private List<BOMExpandNode> nodeList = new ArrayList<>();
    /**
     * BOM子项数据集的物料表
     */
    private Map<String/* Material.toString() */, Material> bomMaterialMap = new HashMap<String, Material>();

    /**
     * 计算子项根物料列表
     */
    private List<Material> calculateMaterials = new ArrayList<>(10);
    
    /**
     * list存储有对应bom的虚拟件
     */
    private Map<String, List<CostBOMDyo>> costBomDyoForVirtualMatMap = new HashMap<>(16);
    
    /**
     * Several private helpers read this field rather than the StandCostCalcParam passed to the
     * prepare methods, for example queryBomParent, queryBomItems and buildNodeList. It must
     * therefore be set through setCalcParam before any prepare method runs. Only toMaterial,
     * write2Log and writeDebugLog check it for null; the other readers dereference it directly.
     */
    private StandCostCalcParam calcParam = null;

    /*
     * 零部件集合
     */
    private Map<Long/* BOMId */, Set<Long>> partBomInTrees = new HashMap<>();

    /**
     * 快速查找
     *
     * <pre>
     *    bomIdAndNodeMap.put(bomId, bomNode)
     * </>
     */

    private Map<Long/* BOMId */, BOMExpandNode> bomIdAndNodeMap = new HashMap<>(16);
    
    /**
     * 快速查找
     *
     * <pre>
     *    &lt;parentBomId,List&lt;bomNode&gt;&gt;
     * </>
     */
    private Map<Long/* parentBomId */, List<BOMExpandNode>> parentBomIdAndNodeMap = new HashMap<>(16);
    
    /**
     * Filled only by setCalcMap and keyed by Material.getEqualsCondition(). findNodeInSub looks it
     * up with the same key, but findNodes uses material.getKeycol(), so findNodes returns nodes
     * only where the two strings agree for that material.
     */
    private Map<String/* material_keycol */, List<BOMExpandNode>> matKeycolAndNodeMap = new HashMap<>(16);

    /**
     * 记录已经展开过的节点，Key为节点Id
     */
    private Set<Long/* NodeId */> alreadyExpandedNodeIds = Sets.newHashSet();

    /**
     * Material ids recorded by addNode when isExpandBom is true; bomContainsMaterial reads them.
     * buildNodeList always passes false, so nodes built inside this class never land here.
     */
    private Set<Long/* MaterialId */> alreadyExpandedMatIds = Sets.newHashSet();

    /**
     * 保存所有类型的子项
     */
    private List<CostBOMDyo> costBOMDyoList = new ArrayList<>(10);

    /**
     * BOM树根
     */
    private List<BOMExpandNode> roots = new ArrayList<>();

    /**
     * 记录包含bom的联、副产品
     */
    private List<String> coByProductWithBom = new ArrayList<>(10);
    

    /**
     * Within this class the map is replaced only by the setter below. partInPart reads it to
     * decide which tree roots hold part subtrees, and returns at once when it is empty.
     */
    public Map<Long, Set<Long>> getPartBomInTrees() {
		return partBomInTrees;
	}

	public void setPartBomInTrees(Map<Long, Set<Long>> partBomInTrees) {
		this.partBomInTrees = partBomInTrees;
	}

	public StandCostCalcParam getCalcParam() {
		return calcParam;
	}
	public void setCalcParam(StandCostCalcParam calcParam) {
		this.calcParam = calcParam;
	}

	/**
	 * Appends to the flat list used by updateSubItemRelateBOM, the merge steps and setCalcMap.
	 * When isExpandBom is true it also records the node id and material id. contained() and
	 * bomContainsMaterial() can then report the node and its material as already expanded.
	 */
	public void addNode(BOMExpandNode node, boolean isExpandBom) {
        nodeList.add(node);
        if (isExpandBom) {
            getAlreadyExpandedNodeIds().add(node.getNodeId());
            getAlreadyExpandedMatIds().add(node.getMaterial().getMaterialId());
        }
    }

    /**
     * Matches by node id alone, so a copy made with a new id, as genNodeId gives in buildNodeList,
     * is not seen as contained even when its material is equal.
     */
    public boolean contained(BOMExpandNode node) {
        return alreadyExpandedNodeIds.contains(node.getNodeId());
    }


    /**
     * 判断此非根产品的bom是否被展开过
     *
     * @param materialId 物料ID
     * @return the boolean
     */
    public boolean bomContainsMaterial(long materialId) {
        return alreadyExpandedMatIds.contains(materialId);
    }

    /**
     * 增加子项的物料对象
     *
     * <p>
     * 如果子项物料没有在bomMaterialMap中，则会添加并返回新建的物料对象
     * </p>
     *
     * <p>
     * 如果子项物料在bomMaterialMap中已经存在，则不添加，并返回子项物料已经存在的对象
     * </p>
     *
     *
     * @param material 物料对象
     * @return Material 子项物料在bomMaterialMap中已经存在的物料对象
     */
    public Material addOrUpdateMaterialObject(Material material) {
        // Deduplicates by the material's toString() value. The first object registered for a
        // string is kept and handed back to later callers, so equal-looking materials end up
        // sharing one instance; a later object with the same string is discarded and never stored.
        Material existedMaterial = bomMaterialMap.get(material.toString());
        if (existedMaterial == null) {
            bomMaterialMap.put(material.toString(), material);
            existedMaterial = material;
        }
        return existedMaterial;
    }

    /**
     * Used for structure-only calculations. analysisBOMStruct fills costBOMDyoList, and
     * buildNodeList turns it into nodes and empties it. The struct merge also propagates merged
     * standard quantities down the tree, and updateSubItemRelateBOM links children to BOM headers.
     * configJumpLevel is FALSE here, so virtual items are not expanded, and the steps must run in
     * this order because each one consumes the previous one's output.
     */
    public void prepareBomDataForStruct(StandCostCalcParam standCostCalcParam) {
        analysisBOMStruct(standCostCalcParam, Boolean.FALSE);
        buildNodeList();
        mergeSameMaterialUnderSameBomForStruct();
        updateSubItemRelateBOM();
        
        if (standCostCalcParam.isDebug()) {
            writeDebugLog();
        }
    }

    /**
     * Maps bom setting id to bom id for the settings of one cost type that have status C and
     * enable 1. Settings whose matcalcprop is B are excluded, and rows with an empty bom are
     * dropped. Several settings may point at the same bom, so the values of the result can repeat.
     */
    private Map<Long, Long> getBomIdByBomsetting(Long costTypeId) {
        // bom设置
        QFilter filter = new QFilter("costtype.id", "=", costTypeId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        QFilter calcFilter = new QFilter("matcalcprop", "!=", "B");
        DataSet bomSettings =
                QueryServiceHelper.queryDataSet("getBomIdByBomsetting", "cad_bomsetting", "id,bom",
                        new QFilter[] {filter, calcFilter}, null);
        
        Map<Long, Long> bomSettingIdMap = new HashMap<>(16);
        // Each row is read once from the DataSet. A later duplicate setting id would overwrite the
        // earlier entry, leaving one bom per setting id.
        while (bomSettings.hasNext()) {
            Row row = bomSettings.next();
        
            Long bom = row.getLong("bom");
            if(CadEmptyUtils.isEmpty(bom)) {
                continue;
            }
            bomSettingIdMap.put(row.getLong("id"), bom);
        }
        
        return bomSettingIdMap;
    }
    
    /**
     * Returns the BOM parent keycols that take part in the calculation. scopeType 0 (whole range)
     * returns an empty set, and the queries that read it then skip their keycol filter. Otherwise
     * the walk starts from the given keycols, or first climbs to their top-level ancestors when
     * isCalcCurLevel is false. Example with A→B→C and keycols [C], not current level: the climb
     * yields {A}, the walk down collects A and B, and C is added only if C has its own cost BOM.
     */
    private Set<String> getCalcKeycolsByBomSetting(List<String> keycols, List<Long> bomIds, int scopeType, Boolean isCalcCurLevel){
        Set<String> calcKeycols = new HashSet<>(100);
        if(scopeType == 0) {
            return calcKeycols; 
        }
        
        // 上层物料keycol集合
        Set<String> upLevelMatIds = new HashSet<>(keycols);
        // 跳出本层计算
        if(!isCalcCurLevel) {
            // 求的更上层kecol的集合
            getMostHightLevelMaterialBySpeciMat(upLevelMatIds, new HashSet<>(upLevelMatIds), bomIds, 0);
            
            // 求所有的计算物料，包括虚拟件
            getCalcKeyCols(upLevelMatIds, calcKeycols, bomIds, 0);
            
            // Mutates the caller's list, which is standCostCalcParam.getKeycols() in
            // prepareBOMData, so the ancestor and descendant keycols stay in the parameter after
            // this call.
            keycols.addAll(calcKeycols);
        }else {
            // 求所有的计算物料，包括虚拟件
            getCalcKeyCols(new HashSet<>(keycols), calcKeycols, bomIds, 0);
        }
        
        return calcKeycols;
    } 

    /**
     * Collects the co-product entry keycols of BOMs flagged iscoproduct among the given bom ids.
     * Under partial scope (1) only BOMs whose header keycol is already in calcKeycols are read.
     * Blank entry keycols are skipped, and the set removes repeats.
     */
    private Set<String>  getByCoCalcKeycols(List<Long> bomIds, Set<String> calcKeycols, int scopeType) {
        QFilter bomFilter = new QFilter("id", "in", bomIds);
        bomFilter.and(new QFilter("iscoproduct", "=", "1"));
        if (scopeType == 1) {
            bomFilter.and(new QFilter("keycol", "in", calcKeycols));
        }
        
        // 包含联、副产品的bom
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.function.bomexpand.bom",
                "cad_costbom", "copentry.copentrykeycol copentrykeycol", new QFilter[] {bomFilter}, null);
        
        Set<String> byCoCalcKeycols = new HashSet<>(10);
        while(bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            String copentryKeycol = row.getString("copentrykeycol");
            if(CadEmptyUtils.isEmpty(copentryKeycol)) {
                continue;
            }
            byCoCalcKeycols.add(copentryKeycol);
        }
        
        return byCoCalcKeycols ;
    }
    
    /**
     * Fills costBOMDyoList through one of three paths and then turns it into nodes. Track and
     * default-config calculations parse externally supplied structures, with DataSets for default
     * config and JSON strings otherwise. A BOM rule setting selects BOMs through
     * BomRuleSettingStdCalcHelper, and anything else reads the cost BOM settings of the cost type.
     * Early returns in the rule path skip node building entirely, leaving nodeList and
     * calculateMaterials as they were.
     */
    public void prepareBOMData(StandCostCalcParam standCostCalcParam) {
        if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
            if (standCostCalcParam.isDefaultConfigCalc()) {
                analysisBOMStructExt(standCostCalcParam, Boolean.FALSE);
            } else {
                analysisBOMStruct(standCostCalcParam, Boolean.FALSE);
            }
        } else {
            if (standCostCalcParam.isStartBomRuleCalc()) {
                // Keys start with the material id before the first @. structCoByProduct probes the
                // map with material@auxproperty@configuredcode, so the helpers are expected to
                // build keys in that shape.
                Map<String, Long> matBomIdMap = new HashMap<>(16);
                //获取BOM规则设置
                DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());
                // Logs 0 as the id when no rule setting is found, so the log line is still written
                // before the early return below.
                logger.info("卷算-BOM展开：获取BOM规则设置id：{}",bomRuleSettingObj==null ? 0L : bomRuleSettingObj.getLong("id"));
                if (bomRuleSettingObj == null) {
                    return;
                }
                String srcBomEntity = bomRuleSettingObj.getString("srcbom");
    
                //获取生产组织
                Set<Long> productOrgs = standCostCalcParam.getProductOrgs();
                logger.info("卷算-BOM展开：根据核算成本类型对应的核算组织找到的其委托的生产组织：{}",productOrgs);
                //bom优先级
                String bomPrio = bomRuleSettingObj.getString("bomprioritisation");
                // The priority codes choose the lookup order. 1 looks up production versions first
                // and passes that map into the BOM lookup; 2 does the reverse; 3 uses production
                // versions only; any other value uses the BOM lookup only. What the second call
                // does with the map it receives is decided inside the helper.
                if ("1".equals(bomPrio)) {
                    //先按生产版本获取BOM
                    Map<String, Long> matProduceVersionBomIdMap = BomRuleSettingStdCalcHelper.getMatProduceVerBomIdMap(bomRuleSettingObj, productOrgs,
                            standCostCalcParam.getCalcDate(), null);
                    //再按BOM获取
                    matBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity, bomRuleSettingObj, productOrgs,
                            matProduceVersionBomIdMap);
                } else if ("2".equals(bomPrio)) {
                    //先按BOM获取
                    Map<String, Long> proMatBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity, bomRuleSettingObj, productOrgs,
                            null);
                    //再按生产版本获取BOM
                    matBomIdMap = BomRuleSettingStdCalcHelper.getMatProduceVerBomIdMap(bomRuleSettingObj, productOrgs, standCostCalcParam.getCalcDate(),
                            proMatBomIdMap);
                } else if ("3".equals(bomPrio)) {
                    //只按生产版本获取BOM
                    matBomIdMap = BomRuleSettingStdCalcHelper.getMatProduceVerBomIdMap(bomRuleSettingObj, productOrgs, standCostCalcParam.getCalcDate(),
                            null);
                } else {
                    //只按BOM获取
                    matBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity, bomRuleSettingObj, productOrgs,
                            null);
                }
                logger.info("卷算-BOM展开：根据BOM规则设置获取符合条件的BOM个数：{}",matBomIdMap.size());
                // With no BOM selected nothing is built: the method returns before buildNodeList,
                // so the node list, roots and virtual materials stay unchanged.
                if (CadEmptyUtils.isEmpty(matBomIdMap)) {
                    return;
                }

                // Narrows the selection when the caller named specific keycols. The helper
                // receives the whole parameter object and returns a replacement map.
                if (!CadEmptyUtils.isEmpty(standCostCalcParam.getKeycols())) {
                    //指定了计算物料，再次获取matBomIdMap
                    matBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity, matBomIdMap, standCostCalcParam);
                }
                logger.info("卷算-BOM展开：参与计算的BOMid：{}",matBomIdMap.values());
                //materialIds
                Set<Long> materialIds = new HashSet<>(200);
                //bomIdSet
                Set<Long> bomIds = new HashSet<>(200);
                //获取BOM主产品物料
                for (Map.Entry<String, Long> entry : matBomIdMap.entrySet()) {
                    String key = entry.getKey();
                    String[] split = key.split("@");
                    materialIds.add(Long.parseLong(split[0]));
                    bomIds.add(entry.getValue());
                }
                // Stored before the next line because getBomItemMaterials reads it back through
                // the getter. prepareRouteData later passes the same set to the route lookup.
                standCostCalcParam.setBomIdSet(bomIds);
                //获取BOM主产品的子项物料
                materialIds.addAll(getBomItemMaterials(srcBomEntity, standCostCalcParam.getBomIdSet()));
                //获取物料信息
                DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);
                //获取物料在生产组织的物料信息
                DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(productOrgs,
                        materialIds);
                //是否跳层计算
                boolean isJumpLevel = bomRuleSettingObj.getBoolean("isjumplevel");
                // Jump-level handling must come before structBomItems, because that method checks
                // virtualMaterials and expands virtual children from costBomDyoForVirtualMatMap,
                // both filled here. The copies go to the earlier consumers and structBomItems
                // takes the original DataSets, so each DataSet instance is read by one consumer
                // only.
                if (isJumpLevel) {
                    queryCalcVirtualMaterialInfoNew(srcBomEntity, matBomIdMap, standCostCalcParam);
                    structBomVirtualItems(srcBomEntity, matBomIdMap, matInfoDataSet.copy(), matProduceInfoDataSet.copy(), bomRuleSettingObj, standCostCalcParam);
                }
                // Headers come first, items second and co-products last. Items and headers both
                // append to costBOMDyoList, and structCoByProduct only fills co-product maps, not
                // nodes.
                structBom(srcBomEntity, matBomIdMap, matInfoDataSet.copy(), matProduceInfoDataSet.copy());
                structBomItems(srcBomEntity, matBomIdMap, bomRuleSettingObj, standCostCalcParam, matInfoDataSet, matProduceInfoDataSet);
                structCoByProduct(srcBomEntity, matBomIdMap, bomRuleSettingObj, standCostCalcParam);
            } else {
                // The cost BOM setting path. The ids of the enabled settings of the cost type
                // bound every later query, and their bom ids drive the keycol walk.
                Map<Long, Long> bomSettingIdMap = getBomIdByBomsetting(standCostCalcParam.getCostTypeId());
                List<Long> bomIds = new ArrayList<>(bomSettingIdMap.values());

                // 求所有计算物料key
                Set<String> calcKeycols =
                        this.getCalcKeycolsByBomSetting(standCostCalcParam.getKeycols(), bomIds, standCostCalcParam.getScopetype(),
                                standCostCalcParam.isCalcCurLevel());

                // 获取联副产品
                Set<String> byCoCalcKeycols = this.getByCoCalcKeycols(bomIds, calcKeycols, standCostCalcParam.getScopetype());
                // Co-product keycols are merged in so that queryBomParent, under partial scope,
                // also loads the settings of co-products as parents.
                calcKeycols.addAll(byCoCalcKeycols);
                
                // bom列表信息，包括id，有效期是否匹配，以及是否为外购
                Map<Long, Tuple<Boolean, Boolean>> bomInfoMap = new HashMap<>(16);
                
                // bom父项数据，无虚拟件
                this.queryBomParent(standCostCalcParam, calcKeycols, bomInfoMap, bomSettingIdMap.keySet());
                
                // 求虚拟物料跳层计算信息
                this.queryCalcVirtualMaterialInfo(standCostCalcParam, bomInfoMap.keySet());

                // 虚拟子项数据
                this.queryBomVirtualItems(standCostCalcParam, bomInfoMap, bomSettingIdMap.keySet());

                // bom子项数据
                this.queryBomItems(standCostCalcParam, bomInfoMap, bomSettingIdMap.keySet());

                // 联副产品的bom数据
                this.queryCoByProduct(standCostCalcParam, calcKeycols, bomInfoMap, bomSettingIdMap.keySet());
            }
        }



        // Shared tail for every path that did not return early. It converts the collected
        // CostBOMDyo rows into nodes and empties costBOMDyoList.
        buildNodeList();

        // Track calculations use the struct merge, which also pushes merged standard quantities
        // down through redundBomId. Default-config calculations parse structures too, but they
        // take the plain merge here.
        if (!standCostCalcParam.isTrackCalc()) {
            mergeSameMaterialUnderSameBom();
        } else {
            mergeSameMaterialUnderSameBomForStruct();
        }

        // Run after merging so that only surviving child nodes receive an expandBomId pointing at
        // their material's BOM header.
        updateSubItemRelateBOM();

        if (standCostCalcParam.isDebug()) {
            writeDebugLog();
        }

    }

    /**
     * Returns the master ids of every item material in the given BOMs. The manufacturing-BOM
     * entity needs one more masterid hop to reach the same id, and an empty result stays an empty
     * set.
     */
    private Set<Long> getBomItemMaterials(String srcEntity, Set<Long> bomIdSet) {
        QFilter filter = new QFilter("id", "in", bomIdSet);
        String matFields = "entry.entrymaterial.masterid MaterialId";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "entry.entrymaterial.masterid.masterid MaterialId";
        }
        DynamicObjectCollection bomDyos = QueryServiceHelper.query(srcEntity, matFields, new QFilter[] {filter});
        Set<Long> materialIds = new HashSet<>(200);
        bomDyos.forEach(p -> {
            materialIds.add(p.getLong("MaterialId"));
        });
        return materialIds;
    }

    /**
     * Resolves the purchase and outsourced-processing price lists from the cost types,
     * customer-supplied materials, price rule scheme and calc date. It stores both lists on the
     * parameter for the later price step.
     */
    public void preparePriceData(StandCostCalcParam standCostCalcParam) {
        //获取采购价格来源价目表id
        List<Long> purPriceObjIds = StdCalculateHelper.getPurPriceObjIds(standCostCalcParam.getCostTypeId(),
                standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getCustomSuppliedMaterials(), standCostCalcParam.getPriceRuleScheme(),
                standCostCalcParam.getCalcDate(), standCostCalcParam.getPurMatCostInfoMap());
        //外协加工价格来源价目表
        List<Long> outPriceObjIds = StdCalculateHelper.getOutPriceObjIds(standCostCalcParam.getCostTypeId(),
                standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getCustomSuppliedMaterials(), standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate());

        standCostCalcParam.setPruPriceObjIds(purPriceObjIds);
        standCostCalcParam.setOutPriceObjIds(outPriceObjIds);
    }

    /**
     * Run after prepareBOMData, since the route materials come from the ConfigBomInfo list that
     * transferConfigBomInfo fills. Normal calculations take routes from a route rule setting or
     * from cad_router by cost type. Track and default-config calculations take routes from
     * configBomKeycolRouteMap in pdm_route. Route and resource rate price-list ids are then stored
     * on the parameter.
     */
    public void prepareRouteData(StandCostCalcParam standCostCalcParam) {
        Set<Long> processRouteIds = new HashSet<>(10);
        Set<String> calcRouteMaterials = getCalcRouteMaterials(standCostCalcParam.getConfigBomInfoList());
        Map<Object, DynamicObject> routerIdAndRouterObjMap = new HashMap<>(16);
        if (!standCostCalcParam.isTrackCalc() && !standCostCalcParam.isDefaultConfigCalc()) {
            if (standCostCalcParam.isStartRouteRuleCalc()) {
                //查询路线规则设置
                DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(standCostCalcParam.getRouteRuleSetting());
                if (routeRuleSettingObj == null) {
                    return;
                }
                String srcEntity = routeRuleSettingObj.getString("srcroute");
                processRouteIds = BomRuleSettingStdCalcHelper.getProcessRouteNew(routeRuleSettingObj, srcEntity, standCostCalcParam.getBomIdSet(), calcRouteMaterials,
                        standCostCalcParam.getCostTypeId(), standCostCalcParam.getCalcDate(), standCostCalcParam.getAppNum());
                //工艺路线筛选条件
                String filterStr = routeRuleSettingObj.getString("filter_tag");
                //转换为条件对象filtercondition
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                List<QFilter> filterList = new ArrayList<>(10);
                if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(srcEntity);
                    //构建qfilter
                    FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                    filterBuilder.buildFilter();
                    filterList.add(filterBuilder.getQFilter());
                }
                //查询路线数据
                routerIdAndRouterObjMap = BomRuleSettingStdCalcHelper.getRouterIdAndRouterObjMap(processRouteIds, srcEntity, standCostCalcParam.getCalcDate(), filterList);
            } else {
                //通过costtypeId查询路线
                processRouteIds = BomRuleSettingStdCalcHelper.getProcessRoutes(standCostCalcParam.getCostTypeId(), calcRouteMaterials);
                List<QFilter> filterList = new ArrayList<>(10);
                // Only process sequence types A and B are loaded from the route entries; the same
                // restriction is used in the track path below.
                filterList.add(new QFilter("entryentity.processseqtype", "in", new String[]{"A", "B"}));
                //通过cad_router查询路线数据
                routerIdAndRouterObjMap = BomRuleSettingStdCalcHelper.getRouterIdAndRouterObjMap(processRouteIds,
                        "cad_router", standCostCalcParam.getCalcDate(), filterList);
            }
            standCostCalcParam.setRouterIdAndRouterObjMap(routerIdAndRouterObjMap);
        } else {
            // With no keycol-to-route pairs there is nothing to load. The router map on the
            // parameter is then left as it was.
            if (CadEmptyUtils.isEmpty(standCostCalcParam.getConfigBomKeycolRouteMap())) {
                logger.info("没有需要计算的工艺路线");
                return;
            }
            Set<Long> routerIds = new HashSet<>(10);
            for (Map.Entry<String, Long> entry : standCostCalcParam.getConfigBomKeycolRouteMap().entrySet()) {
                Long value = entry.getValue();
                routerIds.add(value);
            }
            List<QFilter> filterList = new ArrayList<>(10);
            filterList.add(new QFilter("entryentity.processseqtype", "in", new String[]{"A", "B"}));
            //通过pdm_route查询路线数据
            routerIdAndRouterObjMap = BomRuleSettingStdCalcHelper.getRouterIdAndRouterObjMap(routerIds,
                    "pdm_route", standCostCalcParam.getCalcDate(), filterList);
            standCostCalcParam.setRouterIdAndRouterObjMap(routerIdAndRouterObjMap);
        }
        // The normal paths have already stored the (possibly empty) router map before this check.
        // Returning here skips resource and price-list resolution, so those parameter lists keep
        // their earlier values.
        if (CadEmptyUtils.isEmpty(routerIdAndRouterObjMap)) {
            logger.info("没有需要计算的工艺路线");
            return;
        }
        //获取资源对象
        Set<Long> resourceIds = BomRuleSettingStdCalcHelper.dealRoute(routerIdAndRouterObjMap, standCostCalcParam);
        //获取委托核算组织的成本核算方案对应的成本类型
        Set<Long> costTypes = new HashSet<>(10);
        // Cost types come from the production-organisation map. Empty values are skipped and the
        // Set removes repeats, so each cost type is queried once.
        Map<Long, Long> proOrgCostTypeMap = standCostCalcParam.getProOrgCostTypeMap();
        for (Map.Entry<Long, Long> entry : proOrgCostTypeMap.entrySet()) {
            Long costType = entry.getValue();
            if (CadEmptyUtils.isEmpty(costType)) {
                continue;
            }
            costTypes.add(costType);
        }
        logger.info("卷算-工艺路线处理，涉及的模拟成本类型：{}", SerializationUtils.toJsonString(costTypes));
        //模拟成本类型与核算成本类型的映射
        Map<Long, Long> mnHsCostMapByMn = CostTypeHelper.getMnHsCostMapByMn(new ArrayList<>(costTypes));
        //获取自制资源费率价目表id、外协资源费率价目表id
        List<Long> inResourcObjIds = new ArrayList<>(10);
        List<Long> outResourcObjIds = new ArrayList<>(10);
        // Price-list ids are appended per cost type into one list each. Ids returned for more than
        // one cost type appear once per cost type.
        for (Long costType : costTypes) {
            inResourcObjIds.addAll(StdCalculateHelper.getInResourcObjIds(costType, standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate(), resourceIds,
                    mnHsCostMapByMn));
            outResourcObjIds.addAll(StdCalculateHelper.getOutResourcObjIds(costType, standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate(),
                    routerIdAndRouterObjMap.keySet(), mnHsCostMapByMn));
        }
        standCostCalcParam.setMnHsCostTypeMap(mnHsCostMapByMn);
        standCostCalcParam.setInSourceObjIds(inResourcObjIds);
        standCostCalcParam.setOutSourceObjIds(outResourcObjIds);
        standCostCalcParam.setCalcRouteMaterials(calcRouteMaterials);
        logger.info("卷算-自制资源费率价目表id：{}", SerializationUtils.toJsonString(inResourcObjIds));
        logger.info("卷算-外协资源费率价目表id：{}", SerializationUtils.toJsonString(outResourcObjIds));
    }

    /**
     * Structure-only counterpart of the track branch of prepareRouteData. It reads routes from
     * pdm_route for the keycol-to-route map and stores the router map only when it is not empty.
     * Resource and price-list ids are then resolved exactly as in the normal path.
     */
    public void prepareRouteDataForStruct(StandCostCalcParam standCostCalcParam) {
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getConfigBomKeycolRouteMap())) {
            logger.info("没有需要计算的工艺路线");
            return;
        }
        Set<Long> routerIds = new HashSet<>(10);
        for (Map.Entry<String, Long> entry : standCostCalcParam.getConfigBomKeycolRouteMap().entrySet()) {
            Long value = entry.getValue();
            routerIds.add(value);
        }
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(new QFilter("entryentity.processseqtype", "in", new String[]{"A", "B"}));
        //通过路线查询工艺路线
        Map<Object, DynamicObject> routerIdAndRouterObjMap = BomRuleSettingStdCalcHelper.getRouterIdAndRouterObjMap(routerIds,
                "pdm_route", standCostCalcParam.getCalcDate(), filterList);
        if (CadEmptyUtils.isEmpty(routerIdAndRouterObjMap)) {
            logger.info("没有需要计算的工艺路线");
            return;
        }
        //获取资源对象
        Set<Long> resourceIds = BomRuleSettingStdCalcHelper.dealRoute(routerIdAndRouterObjMap, standCostCalcParam);
        //获取委托核算组织的成本核算方案对应的成本类型
        Set<Long> costTypes = new HashSet<>(10);
        Map<Long, Long> proOrgCostTypeMap = standCostCalcParam.getProOrgCostTypeMap();
        for (Map.Entry<Long, Long> entry : proOrgCostTypeMap.entrySet()) {
            Long costType = entry.getValue();
            if (CadEmptyUtils.isEmpty(costType)) {
                continue;
            }
            costTypes.add(costType);
        }
        logger.info("卷算-工艺路线处理，涉及的模拟成本类型：{}", SerializationUtils.toJsonString(costTypes));
        //模拟成本类型与核算成本类型的映射
        Map<Long, Long> mnHsCostMapByMn = CostTypeHelper.getMnHsCostMapByMn(new ArrayList<>(costTypes));
        //获取需要计算路线的物料keycol
        Set<String> calcRouteMaterials = getCalcRouteMaterials(standCostCalcParam.getConfigBomInfoList());
        //获取自制资源费率价目表id、外协资源费率价目表id
        List<Long> inResourcObjIds = new ArrayList<>(10);
        List<Long> outResourcObjIds = new ArrayList<>(10);
        for (Long costType : costTypes) {
            inResourcObjIds.addAll(StdCalculateHelper.getInResourcObjIds(costType, standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate(), resourceIds,
                    mnHsCostMapByMn));
            outResourcObjIds.addAll(StdCalculateHelper.getOutResourcObjIds(costType, standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate(),
                    routerIdAndRouterObjMap.keySet(), mnHsCostMapByMn));
        }
        standCostCalcParam.setMnHsCostTypeMap(mnHsCostMapByMn);
        standCostCalcParam.setRouterIdAndRouterObjMap(routerIdAndRouterObjMap);
        standCostCalcParam.setInSourceObjIds(inResourcObjIds);
        standCostCalcParam.setOutSourceObjIds(outResourcObjIds);
        standCostCalcParam.setCalcRouteMaterials(calcRouteMaterials);
        logger.info("卷算-自制资源费率价目表id：{}", SerializationUtils.toJsonString(inResourcObjIds));
        logger.info("卷算-外协资源费率价目表id：{}", SerializationUtils.toJsonString(outResourcObjIds));
    }

    /**
     * Returns the keycols that need route costing. Since && binds tighter than ||, the test reads:
     * produced, or outsourced, or (root with pid 0 and virtual). A virtual item with pid 7 is
     * skipped, while a produced item at any level is kept.
     */
    private Set<String> getCalcRouteMaterials(List<ConfigBomInfo> configBomInfoList) {
        Set<String> calcRouteMaterials = new HashSet<>(16);
        if (CadEmptyUtils.isEmpty(configBomInfoList)) {
            return calcRouteMaterials;
        }
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            //委外或者自制  或者根节点虚拟件
            if (configBomInfo.isProduce() || configBomInfo.isOutSource() || configBomInfo.getPid() == 0L && configBomInfo.isVirtual()) {
                calcRouteMaterials.add(configBomInfo.getKeycol());
            }
        }
        return calcRouteMaterials;
    }

    /**
     * Default-config variant of analysisBOMStruct. For each manufacturing organisation, a copy of
     * its DataSet is scanned for configured-code and material ids. The original is then
     * left-joined with configured-code numbers, material data and that organisation's production
     * data. The results are unioned across organisations, and the map on the parameter is cleared
     * once the rows are turned into CostBOMDyo objects.
     */
    protected void analysisBOMStructExt(StandCostCalcParam calcParam, Boolean configJumpLevel) {
        Date start = TimeServiceHelper.now();
        logger.info("解析外部传入的BOM结构开始。时间：" + start);
        //获取所有物料id，需要查询物料、生产信息
        Set<Long> materialIds = new HashSet<>(200);
        //获取所有涉及到的配置编码id，需要查询配置编码
        List<Long> configCodeIds = new ArrayList<>(10);
        //初始化后的bom结构
        Map<Long, DataSet> manuOrgConfigBomInfoDataSet = calcParam.getManuOrgConfigBomInfoDataSet();
        if (CadEmptyUtils.isEmpty(manuOrgConfigBomInfoDataSet)) {
            return;
        }
        DataSet configBomDataSet = null;
        for (Map.Entry<Long, DataSet> entry : manuOrgConfigBomInfoDataSet.entrySet()) {
            Long manuOrg = entry.getKey();
            DataSet subConfigBomDataSet = entry.getValue();
            // An empty DataSet for an organization is skipped; the other organizations are still
            // processed.
            if(subConfigBomDataSet.isEmpty()){
                // An empty organisation adds nothing to the union, and the id collections are not
                // touched, since they are cleared only at the end of a processed organisation.
                continue;
            }
            //解析
            DataSet subCopy = subConfigBomDataSet.copy();
            while (subCopy.hasNext()) {
                Row row = subCopy.next();
                Long configuredCode = row.getLong("configuredcode");
                if (!CadEmptyUtils.isEmpty(configuredCode) && !configCodeIds.contains(configuredCode)) {
                    configCodeIds.add(configuredCode);
                }
                Long materialId = row.getLong("MaterialId");
                if (!CadEmptyUtils.isEmpty(materialId)) {
                    materialIds.add(materialId);
                }
            }
            DataSet configCodeInfoDataSet = queryConfigCodeInfo(configCodeIds);
            // Each join keeps every existing column and adds the named ones. The left join leaves
            // rows without a match in place with empty added columns.
            subConfigBomDataSet = subConfigBomDataSet.join(configCodeInfoDataSet, JoinType.LEFT).on("configuredcode", "id")
                    .select(subConfigBomDataSet.getRowMeta().getFieldNames(), new String[]{"configuredcodenumber"}).finish();
            DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);
            DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(Collections.singleton(manuOrg),
                    materialIds);
            subConfigBomDataSet = subConfigBomDataSet.join(matInfoDataSet, JoinType.LEFT).on("MaterialId", "material")
                    .select(subConfigBomDataSet.getRowMeta().getFieldNames(), new String[]{"number", "name", "enableproduct",
                            "enableoutsource", "isuseauxpty", "isaffectprice", "isenablematerialversion"}).finish();
            subConfigBomDataSet = subConfigBomDataSet.join(matProduceInfoDataSet, JoinType.LEFT).on("MaterialId", "masterid")
                    .select(subConfigBomDataSet.getRowMeta().getFieldNames(), new String[]{"materialattr", "isoutsource"}).finish();
            // The first organisation's DataSet seeds the result; later ones are appended by union,
            // so all organisations must produce the same columns.
            if (configBomDataSet == null) {
                configBomDataSet = subConfigBomDataSet;
            } else {
                configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
            }
            // Cleared so that the next organisation's lookups cover only its own materials and
            // configured codes.
            materialIds.clear();
            configCodeIds.clear();
        }
        if (configBomDataSet == null) {
            return;
        }
        // 跳层计算
        if (configJumpLevel) {
            // Rows with a parent and attribute 10020 are the jump-level virtual items. Their ids,
            // as strings, become the virtual set, and their pid@id ratios go into the quantity map
            // that structSubMatDataSet reads.
            DataSet jumpLevelDataSet = configBomDataSet.copy().filter("pid>0 and materialattr==\'10020\'");
            // 展开虚拟物料
            queryCalcVirtualMaterialInfoForStruct(calcParam, jumpLevelDataSet.copy());
            structVirtualMatDataSet(calcParam, configBomDataSet.copy());
        }
        // 构建主项数据
        DataSet mainMatDataSet = configBomDataSet.copy().filter("pid == 0 or materialattr!='10040'");
        structMainMatDataSet(mainMatDataSet);
        // 构建子项数据
        DataSet subMatDataSet = configBomDataSet.copy().filter("pid > 0");
        structSubMatDataSet(subMatDataSet);

        // Empties the consumed input on the parameter, so a second call finds nothing and returns
        // at the isEmpty check above.
        calcParam.getManuOrgConfigBomInfoDataSet().clear();
        Date end = TimeServiceHelper.now();
        logger.info("解析外部传入的BOM结构结束。时间：" + end + "；耗时" + (end.getTime() - start.getTime()));
    }

    /**
     * Track-calculation parser. Each JSON structure string per manufacturing organisation goes
     * through AnalysisBOMStructHelper, which returns rows and fills the id collections. The rows
     * are joined with configured-code, material and production data and unioned. Root and child
     * rows then go to structMainMatDataSet and structSubMatDataSet, and the string map on the
     * parameter is cleared at the end.
     */
    protected void analysisBOMStruct(StandCostCalcParam calcParam, Boolean configJumpLevel) {
        Date start = TimeServiceHelper.now();
        logger.info("解析外部传入的BOM结构开始。时间：" + start);
        //获取所有物料id，需要查询物料、生产信息
        Set<Long> materialIds = new HashSet<>(200);
        //获取所有生产组织id
        Set<Long> productOrgs = new HashSet<>(10);
        //获取所有涉及到的配置编码id，需要查询配置编码
        List<Long> configCodeIds = new ArrayList<>(10);
        //初始化后的bom结构
        Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = calcParam.getManuOrgConfigBomInfoJsStrList();
        if (CadEmptyUtils.isEmpty(manuOrgConfigBomInfoJsStrList)) {
            return;
        }
        DataSet configBomDataSet = null;
        for (Map.Entry<Long, List<String>> entry : manuOrgConfigBomInfoJsStrList.entrySet()) {
            Long manuOrg = entry.getKey();
            List<String> configBomInfoJsStrList = entry.getValue();
            // Each string is joined and unioned on its own, and the id collections are cleared
            // after it. The lookups for one string therefore cover only the ids that its own parse
            // collected.
            for (String configBomInfoJsStr : configBomInfoJsStrList) {
                //解析
                List<Object[]> objects = AnalysisBOMStructHelper.analysisBOMResult(calcParam, configBomInfoJsStr, materialIds, productOrgs, configCodeIds);
                DataSet subConfigBomDataSet = AnalysisBOMStructHelper.creatConfigBomDataSet(objects);
                DataSet configCodeInfoDataSet = queryConfigCodeInfo(configCodeIds);
                subConfigBomDataSet = subConfigBomDataSet.join(configCodeInfoDataSet, JoinType.LEFT).on("configuredcode", "id")
                        .select(subConfigBomDataSet.getRowMeta().getFieldNames(), new String[]{"configuredcodenumber"}).finish();
                DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);
                DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(Collections.singleton(manuOrg),
                        materialIds);
                subConfigBomDataSet = subConfigBomDataSet.join(matInfoDataSet, JoinType.LEFT).on("MaterialId", "material")
                        .select(subConfigBomDataSet.getRowMeta().getFieldNames(), new String[]{"number", "name", "enableproduct",
                                "enableoutsource", "isuseauxpty", "isaffectprice", "isenablematerialversion"}).finish();
                subConfigBomDataSet = subConfigBomDataSet.join(matProduceInfoDataSet, JoinType.LEFT).on("MaterialId", "masterid")
                        .select(subConfigBomDataSet.getRowMeta().getFieldNames(), new String[]{"materialattr", "isoutsource"}).finish();
                if (configBomDataSet == null) {
                    configBomDataSet = subConfigBomDataSet;
                } else {
                    configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
                }
                materialIds.clear();
                // productOrgs is filled by the parser but not used here. The production lookup
                // uses the organisation key of the outer loop.
                productOrgs.clear();
                configCodeIds.clear();
            }
        }
        if (configBomDataSet == null) {
            return;
        }
        // 跳层计算
        if (configJumpLevel) {
            DataSet jumpLevelDataSet = configBomDataSet.copy().filter("pid>0 and materialattr==\'10020\'");
            // 展开虚拟物料
            queryCalcVirtualMaterialInfoForStruct(calcParam, jumpLevelDataSet.copy());
            structVirtualMatDataSet(calcParam, configBomDataSet.copy());
        }
        // 构建主项数据
        DataSet mainMatDataSet = configBomDataSet.copy().filter("pid == 0 or materialattr!='10040'");
        structMainMatDataSet(mainMatDataSet);
        // 构建子项数据
        DataSet subMatDataSet = configBomDataSet.copy().filter("pid > 0");
        structSubMatDataSet(subMatDataSet);

        calcParam.getManuOrgConfigBomInfoJsStrList().clear();
        Date end = TimeServiceHelper.now();
        logger.info("解析外部传入的BOM结构结束。时间：" + end + "；耗时" + (end.getTime() - start.getTime()));
    }

    /**
     * Returns id and number for the given configured codes; the callers left-join it on
     * configuredcode to add configuredcodenumber.
     */
    private DataSet queryConfigCodeInfo(List<Long> configCodeIds) {
        QFilter filter = new QFilter("id", "in", configCodeIds);
        return QueryServiceHelper.queryDataSet("queryConfigCodeInfo", "bd_configuredcode",
                "id,number configuredcodenumber", new QFilter[]{filter}, null);
    }

    /**
     * Records one ConfigBomInfo per row in calcParam.getConfigBomInfoList(), which
     * getCalcRouteMaterials later reads. The attribute sets exactly one flag: 10030 or A is
     * produced, 10040 or B is purchased, 10050 or C is outsourced, 10020 is virtual, and anything
     * else, null included, is purchased. In track or default-config mode, produced, outsourced and
     * virtual rows get pid 0 so they count as route roots.
     */
    private void transferConfigBomInfo(StandCostCalcParam calcParam, Row row) {
        if (row == null) {
            return;
        }
        ConfigBomInfo configBomInfo = new ConfigBomInfo();
        configBomInfo.setId(row.getLong("id"));
        configBomInfo.setPid(row.getLong("pid"));
        configBomInfo.setMaterial(row.getLong("MaterialId"));
        configBomInfo.setMatNumber(row.getString("number"));
        configBomInfo.setMatName(row.getString("name"));
        configBomInfo.setVersion(row.getLong("MaterialVer"));
        configBomInfo.setAuxpty(row.getLong("AuxPropId"));
        configBomInfo.setConfiguredCode(row.getLong("configuredcode"));
        configBomInfo.setConfiguredCodeNumber(row.getString("configuredcodenumber"));
        Boolean isUseAuxpty = row.getBoolean("isuseauxpty");
        if (isUseAuxpty != null) {
            configBomInfo.setUseAuxpty(isUseAuxpty);
        }
        configBomInfo.setAffectPrice(true);
        configBomInfo.setEnableMaterialVersion(row.getBoolean("isenablematerialversion"));
        if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc()) {
            // The original pid is saved before the branches below may reset it to 0, so the track
            // list keeps the real parent.
            calcParam.getBomPidsForTrackCalc().add(configBomInfo.getPid());
        }
        String materialAttr = row.getString("materialattr");
        if ("10030".equals(materialAttr) || "A".equals(materialAttr)) {
            configBomInfo.setProduce(Boolean.TRUE);
            if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc()) {
                configBomInfo.setPid(0L);
            }
        } else if ("10040".equals(materialAttr) || "B".equals(materialAttr)) {
            configBomInfo.setPurPrice(Boolean.TRUE);
        } else if ("10050".equals(materialAttr) || "C".equals(materialAttr)) {
            configBomInfo.setOutSource(Boolean.TRUE);
            if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc()) {
                configBomInfo.setPid(0L);
            }
        } else {
            if ("10020".equals(materialAttr)) {
                configBomInfo.setVirtual(Boolean.TRUE);
                if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc()) {
                    configBomInfo.setPid(0L);
                }
            } else {
                configBomInfo.setPurPrice(Boolean.TRUE);
            }
        }
        Map<String, Object> values = new HashMap<>(5);
        values.put("material", configBomInfo.getMaterial());
        values.put("auxproperty", configBomInfo.getAuxpty());
        if (isUseAuxpty != null && isUseAuxpty.booleanValue()) {
            values.put("auxproperty", configBomInfo.getAuxpty());
        }
        values.put("configuredcode", configBomInfo.getConfiguredCode());
        // The keycol is built from material, aux property and configured code; the third argument
        // here is false, while the other keycol builders in this class pass true.
        Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), false);
        configBomInfo.setKeycol(calcKey.getKeycol());

        calcParam.getConfigBomInfoList().add(configBomInfo);

    }

    /**
     * Stores templates for the children of jump-level virtual items in structure mode. A row is
     * kept only when its pid is one of the virtual ids and its entry is valid on the calc date.
     * The template is keyed by that pid string, and createCostBomDyoForVirtualStruct later copies
     * it under the real parent. Templates are not added to costBOMDyoList.
     */
    private void structVirtualMatDataSet(StandCostCalcParam calcParam, DataSet dataSet) {
        long calcDate = getCalcParam().getCalcDate().getTime();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long pid = row.getLong("pid");
            if(CadEmptyUtils.isEmpty(pid)|| !calcParam.getVirtualMaterials().contains(String.valueOf(pid))){
                continue;
            }
            // 判断明细有效期
            boolean isValid =
                    row.getDate("entryvaliddate").getTime() <= calcDate && row.getDate("entryinvaliddate").getTime() >= calcDate;
            if (!isValid) {
                continue;
            }
            boolean isSupplierCustomerMat =
                    "bd_supplier".equals(row.getString("ownertype")) || "bd_customer".equals(row.getString("ownertype"));
            CostBOMDyo costBomDyo = createCostBomDyo(row, true, false);
            costBomDyo.setId(row.getLong("id"));
            // A zero entry quantity is read as one, so 0 becomes 1 while 2.5 stays 2.5.
            costBomDyo.setStdQty(BigDecimal.ZERO.compareTo(row.getBigDecimal("entryqty")) == 0 ? BigDecimal.ONE : row.getBigDecimal("entryqty"));
            // 供应商物料
            if (isSupplierCustomerMat) {
                calcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
            }
            // keycols is a List, so the contains check keeps each keycol once.
            if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                calcParam.getKeycols().add(costBomDyo.getKeycol());
            }
            costBomDyoForVirtualMatMap.computeIfAbsent(String.valueOf(pid), p -> new ArrayList<>()).add(costBomDyo);
        }
    }

    /**
     * Builds a keycol from material, configured code and, only when the item uses aux properties,
     * its aux property. createCostBomDyo uses it when the row carries no keycol of its own.
     */
    private String getKeyCol(CostBOMDyo costBOMDyo) {
        Map<String, Object> values = new HashMap<>(5);
        values.put("material", costBOMDyo.getMaterial());
        Boolean isUseAuxpty = costBOMDyo.isUseAuxpty();
        if (isUseAuxpty != null && isUseAuxpty.booleanValue()) {
            values.put("auxproperty", costBOMDyo.getMatAuxpty());
        }
        values.put("configuredcode", costBOMDyo.getConfiguredcode());
        Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
        return calcKey.getKeycol();
    }

    /**
     * Turns child rows valid on the calc date into CostBOMDyo children. A row whose id is a
     * jump-level virtual item is replaced by that item's template children, scaled by the pid@id
     * ratio, with 0 when the ratio is missing. Other rows become children whose parentId is the
     * row's bomId. Every valid row, virtual or not, is also passed to transferConfigBomInfo.
     */
    private void structSubMatDataSet(DataSet subMatDataSet) {
        if (subMatDataSet == null) {
            return;
        }
        int count = 0;
        long calcDate = calcParam.getCalcDate().getTime();
        while (subMatDataSet.hasNext()) {
            Row row = subMatDataSet.next();
            // 判断明细有效期
            boolean isValid =
                    row.getDate("entryvaliddate").getTime() <= calcDate && row.getDate("entryinvaliddate").getTime() >= calcDate;
            if (!isValid) {
                continue;
            }
            boolean isSupplierCustomerMat =
                    "bd_supplier".equals(row.getString("ownertype")) || "bd_customer".equals(row.getString("ownertype"));
            Long pid = row.getLong("pid");
            Long id = row.getLong("id");
            Long bomId = row.getLong("bomId");
            if (calcParam.getVirtualMaterials().contains(String.valueOf(id))) {
                // 虚拟件物料key = 父项id@子项id
                String key = pid + "@" + id;
                BigDecimal qty = calcParam.getVirtualMaterialQtyMap().getOrDefault(key, BigDecimal.ZERO);
                // count is passed by value, so the increments inside the expansion do not change
                // the number logged below, which counts rows rather than produced children.
                createCostBomDyoForVirtualStruct(String.valueOf(id), qty, bomId, calcParam.getVirtualMaterials(), count);
            } else {
                CostBOMDyo costBomDyo = createCostBomDyo(row, true, true);
                // Id 0 marks a child rather than a header, which is why updateSubItemRelateBOM and
                // findSubNodes treat it as needing an expandBomId.
                costBomDyo.setId(0L);
                // The row's own structure id is kept here. mergeSameMaterialUnderSameBomForStruct
                // and resetStdQty use it to follow the chain of structure rows downward.
                costBomDyo.setRedundBomId(id);
                costBomDyo.setParentId(bomId);
                costBomDyo.setBomSettingId(0L);
                costBomDyo.setStdQty(row.getBigDecimal("entryqty"));
                // 供应商物料
                if (isSupplierCustomerMat) {
                    calcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
                }
                if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                    calcParam.getKeycols().add(costBomDyo.getKeycol());
                }
            }
            transferConfigBomInfo(calcParam, row);
            ++count;
        }
        write2Log(String.format(ResManager.loadKDString("获取订单BOM子项数据%s个",
            "BOMExpandDataSet_13",
            "macc-cad-algox",
            new Object[0]), count));
    }

    /**
     * Turns root and header rows into CostBOMDyo headers. Rows without a bomId are logged and
     * skipped. The node id is the row's id, and children link to it through their own bomId
     * column, which becomes parentBomId. A zero quantity is read as one, as for virtual templates.
     */
    private void structMainMatDataSet(DataSet mainMatDataSet) {
        if (mainMatDataSet == null) {
            return;
        }
        int count = 0;
        while (mainMatDataSet.hasNext()) {
            Row row = mainMatDataSet.next();
            Long bomId = row.getLong("bomId");
            if (bomId == null) {
                logger.error(String.format("物料Id：%s对应的订单bom不存在。", row.getLong("MaterialId")));
                continue;
            }
            CostBOMDyo costBomDyo = createCostBomDyo(row, false, true);
            // Overrides the bomId set by createCostBomDyo. For findSubNodes to match, a child's
            // bomId column must equal its parent row's id.
            costBomDyo.setId(row.getLong("id"));
            costBomDyo.setStdQty(BigDecimal.ZERO.compareTo(row.getBigDecimal("entryqty")) == 0 ? BigDecimal.ONE : row.getBigDecimal("entryqty"));
            if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                calcParam.getKeycols().add(costBomDyo.getKeycol());
            }
            transferConfigBomInfo(calcParam, row);
            ++count;
        }
        write2Log(String.format(ResManager.loadKDString("获取订单BOM父项数据%s个。",
            "BOMExpandDataSet_14",
            "macc-cad-algox",
            new Object[0]), count));
    }

    /**
     * Turns every collected CostBOMDyo into a node and then empties the list. Nodes with
     * parentBomId 0 are roots and also go into calculateMaterials. On an empty list it returns
     * before clearing virtualMaterials, so the previous virtual set survives.
     */
    private void buildNodeList() {
        if (CadEmptyUtils.isEmpty(costBOMDyoList)) {
            return;
        }
        // From here on the virtual set holds the keycols of nodes whose attribute maps to D,
        // replacing the ids or keycols stored by the query steps.
        calcParam.getVirtualMaterials().clear();
        // Shared across the loop so that materials with the same dimensions reuse one keycol
        // string (see toMaterial); it is cleared after the loop.
        Map<String, String> matDimKeycolMap = new HashMap<>(16);
        for (CostBOMDyo costBOMDyo : costBOMDyoList) {
            BOMExpandNode node = new BOMExpandNode();
            node.setNodeId(BOMExpandNode.genNodeId());
            node.setBomId(costBOMDyo.getId());
            node.setRedundBomId(costBOMDyo.getRedundBomId());
            node.setBomSettingID(costBOMDyo.getBomSettingId());
            Material material = toMaterial(costBOMDyo, matDimKeycolMap);
            node.setMaterial(material);
            node.setParentBomId(costBOMDyo.getParentId());
            node.setYieldrate(costBOMDyo.getYieldRate());
            node.setUnitId(costBOMDyo.getBaseUnit());
            node.setQtytype(costBOMDyo.getQtyType());
            node.setQtynumerator(costBOMDyo.getQtyNumerator());
            node.setQtydenominator(costBOMDyo.getQtyDenominator());
            node.setFixscrap(costBOMDyo.getFixScrap());
            node.setScraprate(costBOMDyo.getScrapRate());
            node.setStdQty(costBOMDyo.getStdQty());
            addNode(node, false);
            if (node.getParentBomId() == 0L) {
                this.calculateMaterials.add(material);
            }

            if ("D".equals(material.getMaterialAttr())) {
                calcParam.getVirtualMaterials().add(material.getKeycol());
            }
        }
        // Emptied so that a second call does not turn the same rows into nodes again.
        costBOMDyoList.clear();
        matDimKeycolMap.clear();
        write2Log(String.format(ResManager.loadKDString("获取计算物料%s个。",
            "BOMExpandDataSet_10",
            "macc-cad-algox",
            new Object[0]), this.calculateMaterials.size()));
    }

    /**
     * Sorts the co-products of the calculated BOMs. Each co-product entry valid on the calc date
     * is left-joined to the settings by keycol; when the BOM's ispurprices flag is set and the
     * entry type is 10730, it goes to the purchase-price map. Otherwise a co-product with its own
     * setting is listed as having a BOM and linked to its main keycol. Co-products without a
     * setting have their quantities summed per main and co-product keycol.
     */
    private void queryCoByProduct(StandCostCalcParam standCostCalcParam, Set<String> calcKeycols, Map<Long, Tuple<Boolean, Boolean>> bomInfoMap,
        Set<Long> bomSettingIds) {

        QFilter filter = new QFilter("id", "in", bomSettingIds);
        if (standCostCalcParam.getScopetype() == 1) {
            // 计算范围（0-全部，1-部分）
            filter.and(new QFilter("keycol", "in", calcKeycols));
        }
        DataSet bomSetting = QueryServiceHelper.queryDataSet("queryCoByProduct1", "cad_bomsetting",
                "keycol bskeycol,auxprop,ispurprices,considervalidperiod,bom", new QFilter[] {filter}, null);
        
        // 包含联、副产品的bom
        QFilter bomFilter = new QFilter("id", "in", bomInfoMap.keySet());
        bomFilter.and(new QFilter("iscoproduct", "=", "1"));
        
        QFilter timeFilter = new QFilter("copentry.copentryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("copentry.copentryinvaliddate", ">=", standCostCalcParam.getCalcDate()));
        
        DataSet bomDataSet =
            QueryServiceHelper.queryDataSet("queryCoByProduct2", "cad_costbom",
                "id,id bomId,keycol bkeycol,configuredcode,copentry.copentrytype copentrytype,copentry.copentrykeycol copentrykeycol,"
                    + "copentry.copentryqty copentryqty,copentry.copentryvaliddate copentryvaliddate,copentry.copentryinvaliddate copentryinvaliddate",
                new QFilter[] {bomFilter, timeFilter}, null);

        // The copy is joined so that bomDataSet itself stays unread for the main-to-co-product
        // pass below.
        DataSet dataSet = bomDataSet.copy().join(bomSetting, JoinType.LEFT).on("copentrykeycol", "bskeycol")
                .select(bomDataSet.getRowMeta().getFieldNames(), bomSetting.getRowMeta().getFieldNames()).finish();
        
        // 处理存在bom的联副产品数据
        DataSet coByProductWithBomDataSet = dataSet.copy().filter("bskeycol is not null");
        while(coByProductWithBomDataSet.hasNext()) {
            Row row = coByProductWithBomDataSet.next();
            
            Long bomId = row.getLong("bomId");
            if(CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }
            
            // Never null here, because bomFilter limits rows to ids that are keys of bomInfoMap.
            Tuple<Boolean, Boolean> bomInfo = bomInfoMap.get(bomId);
            
            // 有采购价格
            if(bomInfo.item2 && "10730".equals(row.getString("copentrytype"))) {
                // put overwrites, so a second entry for the same main and co-product pair replaces
                // the first quantity instead of adding to it.
                standCostCalcParam.getMainAndCoByProductWithPurPriceMap().computeIfAbsent(row.getString("bkeycol"), p -> new HashMap<>())
                    .put(row.getString("copentrykeycol"), row.getBigDecimal("copentryqty"));
            }else {
                // A List, so a co-product appearing under several BOMs is recorded once per
                // occurrence.
                this.coByProductWithBom.add(row.getString("copentrykeycol"));
            }
        }
        standCostCalcParam.setCoByProductWithBom(this.coByProductWithBom);
        
        // 记录主产品与包含bom的联副产品的关系
        while(bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            
            // 只包含bom
            if(!this.coByProductWithBom.contains(row.getString("copentrykeycol"))) {
                continue;
            }
            
            standCostCalcParam.getMainAndCoByProductWithBomMap().computeIfAbsent(row.getString("bkeycol"), p -> new ArrayList<>())
                .add(row.getString("copentrykeycol"));
        }
        
        DataSet coByProductDataSet = dataSet.filter("bskeycol is null");
        while (coByProductDataSet.hasNext()) {
            Row row = coByProductDataSet.next();
            
            Long bomId = row.getLong("bomId");
            if(CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }
            
            Tuple<Boolean, Boolean> bomInfo = bomInfoMap.get(bomId);
            
            // 有采购价格
            if(bomInfo.item2 && "10730".equals(row.getString("copentrytype"))) {
                standCostCalcParam.getMainAndCoByProductWithPurPriceMap().computeIfAbsent(row.getString("bkeycol"), p -> new HashMap<>())
                    .put(row.getString("copentrykeycol"), row.getBigDecimal("copentryqty"));
            }else {
                // 分组、数量累加
                Map<String, BigDecimal> materialInfo = standCostCalcParam.getMainAndCoByProductWithOutBomMap()
                    .computeIfAbsent(row.getString("bkeycol"), p -> new HashMap<>());
                // Sums quantities per pair; entries of 2 and 3 for the same main and co-product
                // keycols give 5.
                BigDecimal newValue = materialInfo.computeIfAbsent(row.getString("copentrykeycol"), v -> BigDecimal.ZERO)
                    .add(row.getBigDecimal("copentryqty"));
                materialInfo.put(row.getString("copentrykeycol"), newValue);
            }
        }
    }

    /**
     * BOM-rule counterpart of queryCoByProduct. Main and co-product keycols are built from
     * material, aux property and the header's configured code. The rule's byproductpricerule 1
     * sends entries of type 10730 to the purchase-price map. Other co-products count as having a
     * BOM when matBomIdMap holds their material@auxproperty@configuredcode key, and are summed
     * otherwise.
     */
    private void structCoByProduct(String srcEntity, Map<String, Long> matBomIdMap, DynamicObject bomRuleSettingObj, StandCostCalcParam standCostCalcParam) {
        String matFields = "material.masterid material,copentry.copentrymaterial.masterid copentrymaterial";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "material.masterid.masterid material,copentry.copentrymaterial.masterid.masterid copentrymaterial";
        }
        QFilter bomFilter = new QFilter("id", "in", matBomIdMap.values());
        bomFilter.and(new QFilter("iscoproduct", "=", "1"));

        QFilter timeFilter = new QFilter("copentry.copentryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("copentry.copentryinvaliddate", ">=", standCostCalcParam.getCalcDate()));

        DataSet bomDataSet = QueryServiceHelper.queryDataSet("structCoByProduct", srcEntity,
                "id,auxproperty,configuredcode,copentry.copentrytype copentrytype,copentry.copentryauxproperty copentryauxproperty," +
                        "copentry.copentryqty copentryqty,copentry.copentryvaliddate copentryvaliddate,copentry.copentryinvaliddate copentryinvaliddate,"
                        + matFields,
                new QFilter[]{bomFilter, timeFilter}, null);
        String byProductPriceRule = bomRuleSettingObj.getString("byproductpricerule");
        boolean isPurPrices = "1".equals(byProductPriceRule);
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.get("material"));
            keycolMap.put("auxproperty", row.getLong("auxproperty"));
            keycolMap.put("configuredcode", row.get("configuredcode"));
            String mainKeycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();

            Map<String, Object> coKeycolMap = new HashMap<>(16);
            coKeycolMap.put("material", row.get("copentrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("copentryauxproperty"));
            // The co-product keycol uses the header's configured code, not a per-entry one.
            coKeycolMap.put("configuredcode", row.get("configuredcode"));
            String coKeycol = CalcKeyHelper.getCalcKey(coKeycolMap, new ArrayList<>(), true).getKeycol();

            if (isPurPrices && "10730".equals(row.getString("copentrytype"))) {
                standCostCalcParam.getMainAndCoByProductWithPurPriceMap().computeIfAbsent(mainKeycol, p -> new HashMap<>()).put(coKeycol, row.getBigDecimal("copentryqty"));
            } else {
                // The lookup key matches the shape of matBomIdMap keys. A null field appears as
                // the text null, so such a key only matches if the map holds the same text.
                String key = row.getLong("copentrymaterial") + "@" + row.getLong("copentryauxproperty") + "@" + row.getLong("configuredcode");
                if (matBomIdMap.containsKey(key)) {
                    this.coByProductWithBom.add(coKeycol);
                    standCostCalcParam.getMainAndCoByProductWithBomMap().computeIfAbsent(mainKeycol, p -> new ArrayList<>()).add(coKeycol);
                } else {
                    // 分组数据累加
                    Map<String, BigDecimal> materialInfo = (Map)standCostCalcParam.getMainAndCoByProductWithOutBomMap().computeIfAbsent(mainKeycol, p -> new HashMap<>());
                    BigDecimal newValue = materialInfo.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                    materialInfo.put(coKeycol, newValue);
                }
            }
        }
        standCostCalcParam.setCoByProductWithBom(this.coByProductWithBom);
    }


    /**
     * Loads template children for the virtual materials found by queryCalcVirtualMaterialInfo. It
     * reads entries of cost BOMs whose header keycol is virtual and valid on the calc date, and
     * attaches setting data by entry keycol. Each template is stored under the header keycol and
     * not added to costBOMDyoList; queryBomItems later copies it under the real parent.
     */
    private void queryBomVirtualItems(StandCostCalcParam standCostCalcParam, Map<Long, Tuple<Boolean, Boolean>> bomInfoMap,
        Set<Long> bomSettingIds) {
        QFilter filter = new QFilter("id", "in", bomSettingIds);
        filter.and(new QFilter("keycol", "in", standCostCalcParam.getVirtualMaterials()));
        // 缓存bom设置id，key=计算物料key
        DataSet bomSettingDataSet = QueryServiceHelper.queryDataSet("queryBomVirtualItems", "cad_bomsetting",
                "id,keycol,material,bom,considervalidperiod,"
                        + "matcalcprop materialattr,case when matcalcprop='C' then '1' else '0' end isoutsource",
                new QFilter[] {filter}, null);
        // With no settings for the virtual keycols the method stops before querying entries, so no
        // templates exist and queryBomItems finds no children for those virtual items.
        if (bomSettingDataSet.isEmpty()) {
            return;
        }
        // 虚拟件子项数据
        QFilter qFilter = new QFilter("id", "in", bomInfoMap.keySet());
        qFilter.and(new QFilter("keycol", "in", standCostCalcParam.getVirtualMaterials()));
        QFilter timeFilter = new QFilter("entry.entryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", standCostCalcParam.getCalcDate()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.function.bomexpand.buildVirtualMatConstruct",
            "cad_costbom",
            "id bomId,keycol mainkeycol,material mainmaterial,yieldrate yieldrate,entry.id bomEntryId,"
                + "entry.entrymaterial.masterid MaterialId,entry.entrymaterial.enableproduct enableproduct,"
                + "entry.entrymaterial.enableoutsource enableoutsource,entry.entrymaterial.isuseauxpty isuseauxpty,"
                + "entry.entrymaterial.auxptyentry.isaffectprice isaffectprice,entry.entrymaterial.isenablematerialversion isenablematerialversion,"
                + "entry.entryversion.id MaterialVer,entry.entryauxproperty.id AuxPropId,entry.entryunit.id unitId,"
                + "entry.entryqtytype entryqtytype,entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator,"
                + "entry.entryfixscrap entryfixscrap,entry.entryscraprate entryscraprate,entry.entryvaliddate,entry.entryinvaliddate,"
                + "entry.entrykeycol keycol,entry.entryconfiguredcode configuredcode,entry.ownertype ownertype",
                new QFilter[]{qFilter, timeFilter}, null);
        //按分录分组合并，辅助属性是否影响价格取最大值
        dataSet = dataSet.select("bomId,mainmaterial,mainkeycol,yieldrate,bomEntryId,keycol,MaterialId,enableproduct,enableoutsource,isuseauxpty," +
                "isaffectprice,isenablematerialversion,MaterialVer,AuxPropId,unitId,entryqtytype,entryqtynumerator,entryqtydenominator," +
                "entryfixscrap,entryscraprate,entry.entryvaliddate,entry.entryinvaliddate,configuredcode,ownertype,case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");
        // Grouping on every other column and keeping the max collapses rows that differ only in
        // isaffectprice. The merged row reports true if any of them was true.
        dataSet = dataSet.groupBy(new String[]{"bomId","mainmaterial","mainkeycol","yieldrate",
                "bomEntryId","keycol","MaterialId","enableproduct",
                "enableoutsource","isuseauxpty","isenablematerialversion","MaterialVer","AuxPropId",
                "unitId","entryqtytype","entryqtynumerator","entryqtydenominator","entryfixscrap",
                "entryscraprate","entry.entryvaliddate","entry.entryinvaliddate","configuredcode",
                "ownertype"
        }).maxP("affectprice", "isaffectprice").finish();
        dataSet =
            dataSet.leftJoin(bomSettingDataSet).on("keycol", "keycol").select(dataSet.getRowMeta().getFieldNames(),
                new String[] {"id as bomSettingId", "materialattr", "isoutsource"}).finish();

        // The query, grouping and join may leave nothing, in which case no templates are stored.
        if (dataSet.isEmpty()) {
            return;
        }
        
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            
            Long bomId = row.getLong("bomId");
            if(CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }
            
            boolean isSupplierCustomerMat = "bd_supplier".equals(row.getString("ownertype"))
                || "bd_customer".equals(row.getString("ownertype"));
            // 虚拟件key，用于计算累加已计算的虚拟件子项qty
            String mainkeycol = row.getString("mainkeycol");
            CostBOMDyo costBomDyo = createCostBomDyo(row, true, false);
            // 供应商物料
            if (isSupplierCustomerMat) {
                standCostCalcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
            }
            
            // Templates are grouped by the virtual header's keycol, which is the key
            // createCostBomDyoForVirtual looks up.
            costBomDyoForVirtualMatMap.computeIfAbsent(mainkeycol, p -> new ArrayList<>()).add(costBomDyo);
        }
    }

    /**
     * BOM-rule counterpart of queryBomVirtualItems. Entries valid on the calc date are read from
     * the selected BOMs and inner-joined so only headers matching a virtual material's material,
     * aux property and configured code remain. Material and production data are added. A header
     * keycol is then rebuilt and rows whose header is not in the virtual set are dropped; each
     * kept row becomes a template under that keycol.
     */
    private void structBomVirtualItems(String srcEntity, Map<String, Long> matBomIdMap, DataSet matInfoDataSet,
                                       DataSet matProduceInfoDataSet, DynamicObject bomRuleSettingObj, StandCostCalcParam standCostCalcParam) {
        Set<String> virtualMaterials = standCostCalcParam.getVirtualMaterials();
        QFilter qFilter = new QFilter("id", "in", matBomIdMap.values());
        DataSet bomVirtualMatFilterByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(virtualMaterials);
        String matFields = "manuorg,material.masterid mainmaterial,entry.entrymaterial.masterid MaterialId,entry.ownertype ownertype";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "createorg manuorg,material.masterid.masterid mainmaterial,entry.entrymaterial.masterid.masterid MaterialId,entry.entryownertype ownertype";
        }
        QFilter timeFilter = new QFilter("entry.entryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", standCostCalcParam.getCalcDate()));

         DataSet dataSet = QueryServiceHelper.queryDataSet("structBomVirtualItems", srcEntity,
                "id,id bomId,id pid,0L bomSettingId,auxproperty mainauxproperty,configuredcode mainconfiguredcode,yieldrate,entry.id bomEntryId,entry.entryversion.id MaterialVer," +
                        "entry.entryauxproperty.id AuxPropId,entry.entryunit.id unitId,entry.entryqtytype entryqtytype,entry.entryqtynumerator entryqtynumerator," +
                        "entry.entryqtydenominator entryqtydenominator,entry.entryfixscrap entryfixscrap,entry.entryscraprate entryscraprate,entry.entryvaliddate entryvaliddate," +
                        "entry.entryinvaliddate entryinvaliddate,entry.entryconfiguredcode configuredcode,entry.entryconfiguredcode.number configuredcodenumber," +
                        "' ' keycol,"
                        + matFields,
                new QFilter[] {qFilter, timeFilter}, null);
        dataSet = dataSet.join(bomVirtualMatFilterByKeyCol, JoinType.INNER).on("mainmaterial", "material").on("mainauxproperty", "auxproperty").
                on("mainconfiguredcode", "configuredcode").select(dataSet.getRowMeta().getFieldNames()).finish();
        // Nothing matched a virtual header, so there is no need to join material data.
        if (dataSet.isEmpty()) {
            return;
        }
        dataSet = dataSet.join(matInfoDataSet, JoinType.LEFT).on("MaterialId", "material")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"number", "name", "enableproduct",
                        "enableoutsource", "isuseauxpty", "isaffectprice", "isenablematerialversion"}).finish();
        dataSet = dataSet.join(matProduceInfoDataSet, JoinType.LEFT).on("MaterialId", "masterid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialattr", "isoutsource"}).finish();

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            boolean isSupplierCustomerMat = "bd_supplier".equals(row.getString("ownertype"))
                    || "bd_customer".equals(row.getString("ownertype"));
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.get("mainmaterial"));
            keycolMap.put("auxproperty", row.getLong("mainauxproperty"));
            keycolMap.put("configuredcode", row.get("mainconfiguredcode"));
            String mainkeycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
            // Second guard: the rebuilt keycol must itself be in the virtual set, beyond the join
            // on its parts.
            if(!virtualMaterials.contains(mainkeycol)){
                continue;
            }
            CostBOMDyo costBomDyo = createCostBomDyo(row, true, false);
            if (isSupplierCustomerMat) {
                standCostCalcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
            }
            costBomDyoForVirtualMatMap.computeIfAbsent(mainkeycol, p -> new ArrayList<>()).add(costBomDyo);
        }
    }

    /**
     * 合并BOM树同一层相同物料的分子和分母
     */
    private void mergeSameMaterialUnderSameBom() {
        // Groups nodes first by parent BOM, then by material equality condition. For each group
        // with more than one node, the numerator/denominator ratios (10 places, half-up) are
        // summed into the first node, its denominator becomes 1 and the standard quantities are
        // summed. The other nodes are marked deleted. Example: 1/2 and 3/4 give 1.25/1. Roots
        // share parent id 0, so roots of the same material are merged too.
        Map<Long, List<BOMExpandNode>> nodeListGroupByParentBomId
                = getNodeList().stream().collect(Collectors.groupingBy(BOMExpandNode::getParentBomId));
        long needMergeBomCount = 0;
        for (Map.Entry<Long, List<BOMExpandNode>> entry : nodeListGroupByParentBomId.entrySet()) {
            List<BOMExpandNode> nodeListWithSameBomId = entry.getValue();
            Map<String, List<BOMExpandNode>> nodeListGroupByMatId
                    = nodeListWithSameBomId.stream().collect(Collectors.groupingBy(item -> item.getMaterial().getEqualsCondition()));

            for (Map.Entry<String, List<BOMExpandNode>> entryNodes : nodeListGroupByMatId.entrySet()) {
                List<BOMExpandNode> bomExpandNodes = entryNodes.getValue();
                if (bomExpandNodes.size() > 1) {
                    BigDecimal totalQtyNumerator = BigDecimal.ZERO;
                    BigDecimal totalQtyDenominator = BigDecimal.ONE;
                    BigDecimal stdQty = BigDecimal.ZERO;
                    for (int index = 0; index < bomExpandNodes.size(); index++) {
                        BOMExpandNode calculationNode = bomExpandNodes.get(index);
                        // A node with a null or zero denominator adds nothing, is not marked
                        // deleted and its stdQty is not summed. If it is the first node, it still
                        // receives the totals below.
                        if (calculationNode.getQtydenominator() == null || BigDecimal.ZERO.compareTo(calculationNode.getQtydenominator()) == 0) {
                            continue;
                        }
                        BigDecimal qty = calculationNode.getQtynumerator().divide(
                                calculationNode.getQtydenominator(), 10, BigDecimal.ROUND_HALF_UP);
                        totalQtyNumerator = totalQtyNumerator.add(qty);
                        if (index != 0) {
                            calculationNode.setDelete(true);
                            needMergeBomCount++;
                        }
                        
                        stdQty = stdQty.add(calculationNode.getStdQty());
                    }
                    bomExpandNodes.get(0).setQtynumerator(totalQtyNumerator);
                    bomExpandNodes.get(0).setQtydenominator(totalQtyDenominator);
                    bomExpandNodes.get(0).setStdQty(stdQty);
                }
            }
        }

        // The list is rebuilt only when something was marked, keeping the original order of the
        // survivors.
        if (needMergeBomCount > 0L) {
            nodeList = nodeList.stream().filter(item -> !item.isDelete()).collect(Collectors.toList());
        }
        write2Log(String.format(
                ResManager.loadKDString("合并同一BOM下相同物料组件的分子和分母，一共合并%s个BOM", "BOMExpandDataSet_0", "macc-cad-algox",
                        new Object[0]), needMergeBomCount));
        logger.info("合并同一BOM下相同物料组件的分子和分母，一共合并{}个BOM", needMergeBomCount);
    }

    /**
     * Struct variant of the merge above. Each merged group also records its total stdQty under the
     * first node's redundBomId. After the deleted nodes are dropped, resetStdQty multiplies that
     * total down the chain of nodes whose parentBomId equals the previous node's redundBomId.
     */
    private void mergeSameMaterialUnderSameBomForStruct() {
        Map<Long, List<BOMExpandNode>> nodeListGroupByParentBomId
                = getNodeList().stream().collect(Collectors.groupingBy(BOMExpandNode::getParentBomId));
        long needMergeBomCount = 0;
        Map<Long, BigDecimal> bomStdQtyMap = new HashMap<>(16);
        for (Map.Entry<Long, List<BOMExpandNode>> entry : nodeListGroupByParentBomId.entrySet()) {
            List<BOMExpandNode> nodeListWithSameBomId = entry.getValue();
            Map<String, List<BOMExpandNode>> nodeListGroupByMatId
                    = nodeListWithSameBomId.stream().collect(Collectors.groupingBy(item -> item.getMaterial().getEqualsCondition()));

            for (Map.Entry<String, List<BOMExpandNode>> entryNodes : nodeListGroupByMatId.entrySet()) {
                List<BOMExpandNode> bomExpandNodes = entryNodes.getValue();
                if (bomExpandNodes.size() > 1) {
                    BigDecimal totalQtyNumerator = BigDecimal.ZERO;
                    BigDecimal totalQtyDenominator = BigDecimal.ONE;
                    BigDecimal stdQty = BigDecimal.ZERO;
                    for (int index = 0; index < bomExpandNodes.size(); index++) {
                        BOMExpandNode calculationNode = bomExpandNodes.get(index);
                        if (calculationNode.getQtydenominator() == null || BigDecimal.ZERO.compareTo(calculationNode.getQtydenominator()) == 0) {
                            continue;
                        }
                        BigDecimal qty = calculationNode.getQtynumerator().divide(
                                calculationNode.getQtydenominator(), 10, BigDecimal.ROUND_HALF_UP);
                        totalQtyNumerator = totalQtyNumerator.add(qty);
                        if (index != 0) {
                            calculationNode.setDelete(true);
                            needMergeBomCount++;
                        }

                        stdQty = stdQty.add(calculationNode.getStdQty());
                    }
                    bomExpandNodes.get(0).setQtynumerator(totalQtyNumerator);
                    bomExpandNodes.get(0).setQtydenominator(totalQtyDenominator);
                    bomExpandNodes.get(0).setStdQty(stdQty);
                    long redundBomId = bomExpandNodes.get(0).getRedundBomId();
                    // Only groups whose first node carries a structure id can propagate; ids
                    // counted empty by CadEmptyUtils are skipped.
                    if(!CadEmptyUtils.isEmpty(Long.valueOf(redundBomId))) {
                        bomStdQtyMap.put(redundBomId, stdQty);
                    }
                }
            }
        }

        if (needMergeBomCount > 0L) {
            nodeList = nodeList.stream().filter(item -> !item.isDelete()).collect(Collectors.toList());
        }
        
        if(!CadEmptyUtils.isEmpty(bomStdQtyMap)) {
            // Maps a parent id to a node under it. When several nodes share a parent the last one
            // put is kept, so each step of resetStdQty follows one node.
            Map<Long, BOMExpandNode> map = new HashMap<>(16);
            for(BOMExpandNode bomExpandNode : nodeList) {
                long redundBomId = bomExpandNode.getRedundBomId();
                if(CadEmptyUtils.isEmpty(Long.valueOf(redundBomId))) {
                    continue;
                }
                
                long parentBomId = bomExpandNode.getParentBomId();
                map.put(parentBomId, bomExpandNode);
            }
            
            for(Map.Entry<Long, BigDecimal> entry : bomStdQtyMap.entrySet()) {
                Long key = entry.getKey();
                BigDecimal value = entry.getValue();
                
                this.resetStdQty(map, key, value);
            }
        }
        
        write2Log(String.format(
                ResManager.loadKDString("合并同一BOM下相同物料组件的分子和分母，一共合并%s个BOM", "BOMExpandDataSet_0", "macc-cad-algox",
                        new Object[0]), needMergeBomCount));
        logger.info("合并同一BOM下相同物料组件的分子和分母，一共合并{}个BOM", needMergeBomCount);
    }
    
    /**
     * Multiplies the node found under key by value, then recurses with that node's redundBomId and
     * its new quantity. Example: merged total 3, child stdQty 2 becomes 6, and a grandchild of 4
     * becomes 24. It stops when no node sits under the next id.
     */
    private void resetStdQty(Map<Long, BOMExpandNode> map, Long key, BigDecimal value) {
        BOMExpandNode bomExpandNode = map.get(key);
        if(bomExpandNode == null) {
            return;
        }
        
        bomExpandNode.setStdQty(bomExpandNode.getStdQty().multiply(value));
        this.resetStdQty(map, bomExpandNode.getRedundBomId(), bomExpandNode.getStdQty());
    }
    
    private Set<Long> getRootMaterialIds(QFilter filter) {
        // 父项映射
        DataSet parentDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.function.bomexpand.bom", "cad_bomsetting",
                "id,material.id MaterialId,bom.id BomId", new QFilter[] {filter}, "bom.id");
        Map<Long, Long> bomSettingIdMap = new HashMap<>();
        for (Row row : parentDataSet.copy()) {
            Long bomId = row.getLong("BomId");
            Long id = row.getLong("id");
            bomSettingIdMap.put(bomId, id);
        }

        // 子项映射，用于剔除非根项
        QFilter subMatFilter = new QFilter("id", "in", bomSettingIdMap.keySet());
        subMatFilter.and(new QFilter("entry.ownertype", "=", "bos_org"));
        DataSet subDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.function.bomexpand.bom", "cad_costbom",
                "entry.id bomEntryId,entry.entrymaterial.masterid MaterialId", new QFilter[] {subMatFilter}, "id");

        // 非根项物料，剔除后得到的就是根项物料
        DataSet nonRootDs = parentDataSet.copy().rightJoin(subDataSet).on("MaterialId", "MaterialId")
                .select(new String[] {"MaterialId"}).finish();

        Set<Long> nonRootMaterialIds = new HashSet<>();
        for (Row nonRootD : nonRootDs) {
            Long materialId = nonRootD.getLong("MaterialId");
            nonRootMaterialIds.add(materialId);
        }

        Set<Long> rootMaterialIds = new HashSet<>();
        for (Row parentRow : parentDataSet) {
            Long materialId = parentRow.getLong("MaterialId");
            if (!nonRootMaterialIds.contains(materialId)) {
                rootMaterialIds.add(materialId);
            }
        }

        return rootMaterialIds;
    }

    private DataSet queryBomSettingDataSet(Long costTypeId) {
        QFilter qFilter = new QFilter("costtype.id", "=", costTypeId);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        // 缓存bom设置id，key=计算物料key
        DataSet bomSettingDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.function.bomexpand.queryBomSetting",
            "cad_bomsetting",
            "id,keycol,matcalcprop materialattr,case when matcalcprop='C' then '1' else '0' end isoutsource", qFilter.toArray(),
            null);
        return bomSettingDataSet;
    }

    /**
     * Reads jump-level entries of the given cost BOMs and records each quantity ratio under
     * headerKeycol@entryKeycol, with 0 when the denominator is 0. For example, 1/4 gives 0.25.
     * Each entry keycol joins the virtual set. When nothing is found the method returns before
     * replacing the parameter's quantity map, so the previous map stays.
     */
    private void queryCalcVirtualMaterialInfo(StandCostCalcParam standCostCalcParam, Set<Long> bomIds) {
        // 须在根节点material赋值前
        Map<String, BigDecimal> virtualMaterialQtyMap = new HashMap<>(16);
        
        // 获取虚拟物料基本信息
        QFilter filter = new QFilter("id", "in", bomIds);
        filter.and(new QFilter("entry.entryisjumplevel", "=", Boolean.TRUE));
        // 数量定义:entryqtynumerator/entryqtydenominator,计算物料:keycol,entry.entrykeycol
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.function.bomexpand.queryCalculateVirtualMaterials",
                "cad_costbom",
                "keycol,entry.entrykeycol entrykeycol,entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator",
                new QFilter[] {filter}, null);
        if (dataSet.isEmpty()) {
            return;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            
            BigDecimal qtyNumerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal qtyDenominator = row.getBigDecimal("entryqtydenominator");
            BigDecimal unitQty =
                    qtyDenominator.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : qtyNumerator.divide(qtyDenominator, 10, BigDecimal.ROUND_HALF_UP);
            virtualMaterialQtyMap.put(row.getString("keycol") + "@" + row.getString("entrykeycol"), unitQty);
            standCostCalcParam.getVirtualMaterials().add(row.getString("entrykeycol"));
        }
        standCostCalcParam.setVirtualMaterialQtyMap(virtualMaterialQtyMap);
    }

    /**
     * BOM-rule counterpart of queryCalcVirtualMaterialInfo. Header and entry keycols are rebuilt
     * from material, aux property and configured code, with an extra masterid hop for the
     * manufacturing-BOM entity. Each entry's ratio is stored under header@entry, and the entry
     * keycol joins the virtual set.
     */
    private void queryCalcVirtualMaterialInfoNew(String srcEntity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam) {
        Map<String, BigDecimal> virtualMaterialQtyMap = new HashMap<>(16);
        // 获取虚拟物料基本信息
        QFilter filter = new QFilter("id", "in", matBomIdMap.values());
        filter.and(new QFilter("entry.entryisjumplevel", "=", Boolean.TRUE));
        // 数量定义:entryqtynumerator/entryqtydenominator
        String matFields = "material.masterid mainmaterial,entry.entrymaterial.masterid entrymaterial";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "material.masterid.masterid mainmaterial,entry.entrymaterial.masterid.masterid entrymaterial";
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryCalcVirtualMaterialInfoNew",
                srcEntity,
                "auxproperty mainauxproperty,configuredcode mainconfiguredcode," +
                        "entry.entryauxproperty entryauxproperty,entry.entryconfiguredcode entryconfiguredcode," +
                        "entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator," +
                        matFields,
                new QFilter[]{filter}, null);
        if (dataSet.isEmpty()) {
            logger.info("卷算-BOM展开，本次计算没有获取到虚拟件，虚拟件处理结束。");
            return;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.get("mainmaterial"));
            keycolMap.put("auxproperty", row.getLong("mainauxproperty"));
            keycolMap.put("configuredcode", row.get("mainconfiguredcode"));
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();

            Map<String, Object> coKeycolMap = new HashMap<>(16);
            coKeycolMap.put("material", row.get("entrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("entryauxproperty"));
            coKeycolMap.put("configuredcode", row.get("entryconfiguredcode"));
            String entryKeycol = CalcKeyHelper.getCalcKey(coKeycolMap, new ArrayList<>(), true).getKeycol();

            String key = keycol + "@" + entryKeycol;
            BigDecimal qtyNumerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal qtyDenominator = row.getBigDecimal("entryqtydenominator");
            BigDecimal unitQty =
                    qtyDenominator.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : qtyNumerator.divide(qtyDenominator, 10, BigDecimal.ROUND_HALF_UP);
            virtualMaterialQtyMap.put(key, unitQty);
            standCostCalcParam.getVirtualMaterials().add(entryKeycol);
        }
        logger.info("卷算-BOM展开，虚拟件：{}", standCostCalcParam.getVirtualMaterials());
        standCostCalcParam.setVirtualMaterialQtyMap(virtualMaterialQtyMap);
    }

    /**
     * Structure-mode counterpart. The DataSet is already filtered to jump-level virtual rows;
     * ratios are stored under pid@id and ids go into the virtual set as strings. These are the
     * keys structSubMatDataSet and createCostBomDyoForVirtualStruct look up.
     */
    private void queryCalcVirtualMaterialInfoForStruct(StandCostCalcParam standCostCalcParam, DataSet dataSet) {
        // 须在根节点material赋值前
        Map<String, BigDecimal> virtualMaterialQtyMap = new HashMap<>(16);

        if (dataSet.isEmpty()) {
            return;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long id = row.getLong("id");
            Long pid = row.getLong("pid");
            if(CadEmptyUtils.isEmpty(id)){
                continue;
            }
            BigDecimal qtyNumerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal qtyDenominator = row.getBigDecimal("entryqtydenominator");
            BigDecimal unitQty =
                    qtyDenominator.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : qtyNumerator.divide(qtyDenominator, 10, BigDecimal.ROUND_HALF_UP);
            // For example, a row with pid 12, id 15 and 2/4 stores key 12@15 with ratio 0.5.
            virtualMaterialQtyMap.put(pid + "@" + id, unitQty);
            standCostCalcParam.getVirtualMaterials().add(String.valueOf(id));
        }
        standCostCalcParam.setVirtualMaterialQtyMap(virtualMaterialQtyMap);
    }
    
    /**
     * Loads parent rows from the enabled cost BOM settings, narrowed to calcKeycols under partial
     * scope. Rows repeated by the aux-property join are collapsed as in the item queries. Each row
     * with a bom becomes a header in costBOMDyoList and records its trace number, project and lot.
     * Its flags go into bomInfoMap, and the collected bom ids are stored on the parameter for
     * later route lookup.
     */
    public void queryBomParent(StandCostCalcParam standCostCalcParam, Set<String> calcKeycols,
        Map<Long, Tuple<Boolean, Boolean>> bomInfoMap, Set<Long> bomSettingIds) {
        QFilter filter = new QFilter("id", "in", bomSettingIds);
        if (standCostCalcParam.getScopetype() == 1) {
            // 计算范围（0-全部，1-部分）
            filter.and(new QFilter("keycol", "in", calcKeycols));
        }
        
        // id: bom id，父项id:0，bomSettingId: bom设置id
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryBomParent", "cad_bomsetting",
            "bom id,0L pid,id as bomSettingId,keycol,material.id MaterialId,material.number number,material.name name,bomversion.id MaterialVer,"
                + "auxprop.id AuxPropId,"
                + "ispurprices,considervalidperiod,"
                + "material.enableproduct enableproduct,material.enableoutsource enableoutsource,matcalcprop materialattr,case when matcalcprop='C' then '1' else '0' end isoutsource,"
                + "material.isuseauxpty isuseauxpty,material.auxptyentry.isaffectprice isaffectprice,material.isenablematerialversion isenablematerialversion,"
                + "bom.id bomId,bom.yieldrate yieldrate,bom.material.baseunit unitId,configuredcode,configuredcode.number configuredcodenumber,"
                + "tracknumber,project,lot",
            new QFilter[] {filter}, null);
        //分组合并重复行，辅助属性是否影响价格取最大值
        dataSet = dataSet.select("id,pid,bomSettingId,keycol,MaterialId,number,name,MaterialVer," +
                "AuxPropId," +
                "ispurprices,considervalidperiod," +
                "enableproduct,enableoutsource,materialattr,isoutsource," +
                "isuseauxpty,isaffectprice,isenablematerialversion," +
                "bomId,yieldrate,unitId,configuredcode,configuredcodenumber," +
                "tracknumber,project,lot,case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");
        dataSet = dataSet.groupBy(new String[]{"id","pid","bomSettingId","keycol","MaterialId","number","name","MaterialVer",
                "AuxPropId",
                "ispurprices","considervalidperiod",
                "enableproduct","enableoutsource","materialattr","isoutsource",
                "isuseauxpty","isenablematerialversion",
                "bomId","yieldrate","unitId","configuredcode","configuredcodenumber",
                "tracknumber","project","lot"
        }).maxP("affectprice","isaffectprice").finish();
        
        int count = 0;
        Set<Long> bomIds = new HashSet<Long>(200);
        for (Row row : dataSet) {
            Long bomId = row.getLong("bomId");
            if (bomId == null) {
                logger.error(String.format("物料Id：%s对应的bom不存在。", row.getLong("MaterialId")));
                continue;
            }
            CostBOMDyo costBomDyo = createCostBomDyo(row, false, true);
            costBomDyo.setTracknumber(row.getLong("tracknumber"));
            costBomDyo.setProject(row.getLong("project"));
            costBomDyo.setLot(row.getString("lot"));
            // Only non-empty trace numbers are grouped per keycol in the parameter's trace-number
            // map.
            if(!CadEmptyUtils.isEmpty(Long.valueOf(costBomDyo.getTracknumber()))) {
                standCostCalcParam.getMatConfigCodeTrackNumMap().computeIfAbsent(costBomDyo.getKeycol(), t -> new HashSet<>()).add(costBomDyo.getTracknumber());
            }
            // If two settings point at the same bom, the later row's flags replace the earlier
            // ones.
            bomInfoMap.put(row.getLong("bomId"), new Tuple<Boolean, Boolean>(row.getBoolean("considervalidperiod"),row.getBoolean("ispurprices")));
            bomIds.add(bomId);
            // Uses the field calcParam, not the argument, so both must refer to the same parameter
            // for the ConfigBomInfo list to be the one the route step reads.
            transferConfigBomInfo(calcParam, row);
            ++count;
        }
        
        standCostCalcParam.setBomIdSet(bomIds);
        
        write2Log(String.format(ResManager.loadKDString("获取BOM父项数据%s个。",
            "BOMExpandDataSet_11",
            "macc-cad-algox",
            new Object[0]), count));
        
    }
    
    /**
     * Builds headers for the BOMs a rule setting selected, adding material and production data by
     * left join. Headers whose attribute is 10040 are skipped. Every kept row becomes a parent
     * CostBOMDyo and a ConfigBomInfo.
     */
    public void structBom(String srcEntity, Map<String, Long> matBomIdMap, DataSet matInfoDataSet, DataSet matProduceInfoDataSet) {
        QFilter calcFilter = new QFilter("id", "in", matBomIdMap.values());
        String matFields = "manuorg,material.masterid MaterialId,material.baseunit unitId";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "createorg manuorg,material.masterid.masterid MaterialId,material.masterid.baseunit unitId";
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("structBom", srcEntity,
                "id,0L pid,id bomId,0L bomSettingId,version.id MaterialVer," +
                        "auxproperty.id AuxPropId,configuredcode,configuredcode.number configuredcodenumber," +
                        "' ' keycol,yieldrate,"
                        + matFields,
                new QFilter[]{calcFilter}, null);
        
        dataSet = dataSet.join(matInfoDataSet, JoinType.LEFT).on("MaterialId", "material").
                select(dataSet.getRowMeta().getFieldNames(), new String[]{"number", "name", "enableproduct",
                        "enableoutsource", "isuseauxpty", "isaffectprice", "isenablematerialversion"}).finish();
        dataSet = dataSet.join(matProduceInfoDataSet, JoinType.LEFT).on("MaterialId", "masterid").
                select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialattr", "isoutsource"}).finish();
        
        int count = 0;
        for (Row row : dataSet) {
            Long bomId = row.getLong("bomId");
            if (bomId == null) {
                logger.error(String.format("物料Id：%s对应的bom不存在。", row.getLong("MaterialId")));
                continue;
            }
            String materialattr = row.getString("materialattr");
            // 外购物料不作为父项
            if ("10040".equals(materialattr)) {
                continue;
            }
            CostBOMDyo costBomDyo = createCostBomDyo(row, false, true);
            costBomDyo.setId(bomId);
            transferConfigBomInfo(calcParam, row);
            ++count;
        }
        write2Log(String.format(ResManager.loadKDString("获取BOM父项数据%s个。",
                "BOMExpandDataSet_11",
                "macc-cad-algox",
                new Object[0]), count));
    }

    /**
     * Climbs one level per round. Each round finds cost BOMs having an entry in the current set,
     * removes those entries from upLevelMatKeycols and adds their header keycols, which are
     * searched next. Example: {C} becomes {B} when B holds C, then {A}, and stops when no header
     * holds A. count ends the climb after at most 22 rounds, which also bounds cyclic BOMs.
     */
    private void getMostHightLevelMaterialBySpeciMat(Set<String> upLevelMatKeycols, Set<String> specifyMaterialKeycols,
        List<Long> allBomIds, int count) {
        if (CadEmptyUtils.isEmpty(specifyMaterialKeycols)) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", allBomIds);
        QFilter kcFilter = new QFilter("entry.entrykeycol", "in", specifyMaterialKeycols);
        DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom", "id,keycol,entry.entrykeycol entrykeycol",
            new QFilter[] {idFilter, kcFilter});
        specifyMaterialKeycols.clear();
        boms.forEach(bom -> {
            // 去除作为子项出现的物料
            upLevelMatKeycols.remove(bom.getString("entrykeycol"));
            // 父项
            specifyMaterialKeycols.add(bom.getString("keycol"));
        });
        // 存在上层物料
        upLevelMatKeycols.addAll(specifyMaterialKeycols);

        if (count > 20) {
            return;
        }
        // 继续向上查找
        getMostHightLevelMaterialBySpeciMat(upLevelMatKeycols, specifyMaterialKeycols, allBomIds, ++count);
    }
    
    /**
     * Walks down one level per round. Each round records the header keycols of cost BOMs matching
     * the current set and moves on to their entry keycols. A keycol is collected only when it
     * heads a BOM in bomIds. Like the climb, it ends on an empty level or after at most 22 rounds.
     */
    private void getCalcKeyCols(Set<String> specifyKeycols, Set<String> calcKeycols, List<Long> bomIds, int count) {
        if(CadEmptyUtils.isEmpty(specifyKeycols)) {
            return;
        }
        
        QFilter idFilter = new QFilter("id", "in", bomIds);
        QFilter kcFilter = new QFilter("keycol", "in", specifyKeycols);
        
        DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom", "keycol,entry.entrykeycol entrykeycol", new QFilter[] {idFilter, kcFilter});
        
        specifyKeycols.clear();
        boms.forEach(bom -> {
            calcKeycols.add(bom.getString("keycol"));
            specifyKeycols.add(bom.getString("entrykeycol"));
        });
        
        if(count > 20) {
            return;
        }
        
        getCalcKeyCols(specifyKeycols, calcKeycols, bomIds, ++count);
    }
    
    /**
     * Loads entries, valid on the calc date, of every BOM in bomInfoMap, collapses repeated rows,
     * and left-joins setting data by child keycol. A child whose keycol is virtual is replaced by
     * its template children scaled by the parent@child ratio. Others become children with id 0
     * under their BOM and keep the setting id. Every row, virtual or not, also yields a
     * ConfigBomInfo.
     */
    public void queryBomItems(StandCostCalcParam standCostCalcParam, Map<Long, Tuple<Boolean, Boolean>> bomInfoMap, Set<Long> bomSettingIds) {
        // queryBomParent found no bom, so there are no parents to attach items to.
        if (CadEmptyUtils.isEmpty(bomInfoMap)) {
            return;
        }

        QFilter filter = new QFilter("id", "in", bomSettingIds);
        // 缓存bom设置id，key=计算物料key
        DataSet bomSettingDataSet = QueryServiceHelper.queryDataSet("queryBomItems", "cad_bomsetting",
                "id,keycol,"
                        + "material,bom,considervalidperiod,"
                        + "matcalcprop materialattr,case when matcalcprop='C' then '1' else '0' end isoutsource",
                new QFilter[] {filter}, null);

        // bom子项数据
        QFilter qFilter = new QFilter("id", "in", bomInfoMap.keySet());
        QFilter timeFilter = new QFilter("entry.entryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", standCostCalcParam.getCalcDate()));
        DataSet dataSet =
                QueryServiceHelper.queryDataSet("queryBomItems", "cad_costbom",
                        "id,id pid,id bomId,material mainmaterial,keycol mainkeycol,yieldrate yieldrate,"
                                + "entry.id bomEntryId,entry.entrykeycol keycol,entry.entrymaterial.masterid MaterialId,"
                                + "entry.entrymaterial.number number,entry.entrymaterial.name name,entry.entrymaterial.enableproduct enableproduct,entry.entrymaterial.enableoutsource enableoutsource,entry.entrymaterial.isuseauxpty isuseauxpty,"
                                + "entry.entrymaterial.auxptyentry.isaffectprice isaffectprice,entry.entrymaterial.isenablematerialversion isenablematerialversion,"
                                + "entry.entryversion.id MaterialVer,entry.entryauxproperty.id AuxPropId,entry.entryunit.id unitId,entry.entryqtytype entryqtytype,entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator,"
                                + "entry.entryfixscrap entryfixscrap,entry.entryscraprate entryscraprate,entry.entryvaliddate,entry.entryinvaliddate,"
                                + "entry.entryconfiguredcode configuredcode,entry.entryconfiguredcode.number configuredcodenumber,entry.ownertype ownertype", new QFilter[]{qFilter, timeFilter}, null);

        //整理数据，相同组合下辅助属性是否影响价格取最大值
        dataSet = dataSet.select("id,pid,bomId,mainmaterial,mainkeycol,yieldrate," +
                "bomEntryId,keycol,MaterialId," +
                "number,name,enableproduct,enableoutsource," +
                "isuseauxpty,isaffectprice,isenablematerialversion," +
                "MaterialVer,AuxPropId," +
                "unitId,entryqtytype,entryqtynumerator,entryqtydenominator," +
                "entryfixscrap,entryscraprate," +
                "entry.entryvaliddate,entry.entryinvaliddate," +
                "configuredcode,configuredcodenumber," +
                "ownertype,case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");
        dataSet = dataSet.groupBy(new String[]{"id","pid","bomId","mainmaterial","mainkeycol","yieldrate",
                "bomEntryId","keycol","MaterialId",
                "number","name",
                "enableproduct","enableoutsource",
                "isuseauxpty","isenablematerialversion",
                "MaterialVer","AuxPropId",
                "unitId","entryqtytype","entryqtynumerator","entryqtydenominator",
                "entryfixscrap","entryscraprate",
                "entry.entryvaliddate","entry.entryinvaliddate",
                "configuredcode","configuredcodenumber",
                "ownertype"
        }).maxP("affectprice", "isaffectprice").finish();
        dataSet =
                dataSet.leftJoin(bomSettingDataSet).on("keycol", "keycol").select(dataSet.getRowMeta().getFieldNames(),
                        new String[]{"id as bomSettingId", "materialattr", "isoutsource"}).finish();

        int count = 0;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            
            Long bomId = row.getLong("bomId");
            if(CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }
            
            boolean isSupplierCustomerMat =
                    "bd_supplier".equals(row.getString("ownertype")) || "bd_customer".equals(row.getString("ownertype"));

            Long bomSettingId = row.getLong("bomSettingId");

            if (standCostCalcParam.getVirtualMaterials().contains(row.getString("keycol"))){
                // 虚拟件物料key = 虚拟件物料key@计算虚拟件子项key
                String keycol = row.getString("keycol");
                String mainKeycol = row.getString("mainkeycol");
                String key = mainKeycol + "@" + keycol;
                // A missing ratio gives 0, and every expanded child's numerator then becomes 0.
                BigDecimal qty = calcParam.getVirtualMaterialQtyMap().getOrDefault(key, BigDecimal.ZERO);
                
                createCostBomDyoForVirtual(keycol, qty, bomId, bomSettingId, standCostCalcParam.getVirtualMaterials(), count);
            }else {
                CostBOMDyo costBomDyo = createCostBomDyo(row, true, true);
                costBomDyo.setId(0L);
                costBomDyo.setParentId(bomId);
                costBomDyo.setBomSettingId(bomSettingId);
                
                // 供应商物料
                if (isSupplierCustomerMat) {
                    calcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
                }
            }

            transferConfigBomInfo(calcParam, row);
            ++count;
        }
        write2Log(String.format(ResManager.loadKDString("获取BOM子项数据%s个。",
            "BOMExpandDataSet_12",
            "macc-cad-algox",
            new Object[0]), count));
    }

    /**
     * BOM-rule counterpart of queryBomItems. Header and child keycols are built from material, aux
     * property and configured code, because the source rows carry only a blank keycol. Children
     * get setting id 0, and virtual children are expanded from the templates that
     * structBomVirtualItems stored.
     */
    public void structBomItems(String srcEntity, Map<String, Long> matBomIdMap, DynamicObject bomRuleSettingObj, StandCostCalcParam standCostCalcParam,
                               DataSet matInfoDataSet, DataSet matProduceInfoDataSet) {
        QFilter calcFilter = new QFilter("id", "in", matBomIdMap.values());
        String matFields = "manuorg,material.masterid mainmaterial,entry.entrymaterial.masterid MaterialId,entry.ownertype ownertype";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "createorg manuorg,material.masterid.masterid mainmaterial,entry.entrymaterial.masterid.masterid MaterialId,entry.entryownertype ownertype";
        }
        QFilter timeFilter = new QFilter("entry.entryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", standCostCalcParam.getCalcDate()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("structBomItems", srcEntity,
                "id,id bomId,id pid,0L bomSettingId,auxproperty mainauxproperty,configuredcode mainconfiguredcode,yieldrate,entry.id bomEntryId,entry.entryversion.id MaterialVer," +
                        "entry.entryauxproperty.id AuxPropId,entry.entryunit.id unitId,entry.entryqtytype entryqtytype,entry.entryqtynumerator entryqtynumerator," +
                        "entry.entryqtydenominator entryqtydenominator,entry.entryfixscrap entryfixscrap,entry.entryscraprate entryscraprate,entry.entryvaliddate entryvaliddate," +
                        "entry.entryinvaliddate entryinvaliddate,entry.entryconfiguredcode configuredcode,entry.entryconfiguredcode.number configuredcodenumber," +
                        "' ' keycol,"
                        + matFields,
                new QFilter[]{calcFilter, timeFilter}, null);

        dataSet = dataSet.join(matInfoDataSet, JoinType.LEFT).on("MaterialId", "material").
                select(dataSet.getRowMeta().getFieldNames(), new String[]{"number", "name", "enableproduct",
                        "enableoutsource", "isuseauxpty", "isaffectprice", "isenablematerialversion"}).finish();
        dataSet = dataSet.join(matProduceInfoDataSet, JoinType.LEFT).on("MaterialId", "masterid").
                select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialattr", "isoutsource"}).finish();
        int count = 0;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            boolean isSupplierCustomerMat =
                    "bd_supplier".equals(row.getString("ownertype")) || "bd_customer".equals(row.getString("ownertype"));

            Long bomId = row.getLong("bomId");
            
            Map<String, Object> mainKeycolMap = new HashMap<>(16);
            mainKeycolMap.put("material", row.get("mainmaterial"));
            mainKeycolMap.put("auxproperty", row.getLong("mainauxproperty"));
            mainKeycolMap.put("configuredcode", row.get("mainconfiguredcode"));
            String mainKeycol = CalcKeyHelper.getCalcKey(mainKeycolMap, new ArrayList<>(), true).getKeycol();

            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.get("MaterialId"));
            keycolMap.put("auxproperty", row.getLong("AuxPropId"));
            keycolMap.put("configuredcode", row.get("configuredcode"));
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();

            if (standCostCalcParam.getVirtualMaterials().contains(keycol)){
                String key = mainKeycol + "@" + keycol;
                BigDecimal qty = calcParam.getVirtualMaterialQtyMap().getOrDefault(key, BigDecimal.ZERO);
                createCostBomDyoForVirtual(keycol, qty, bomId, 0L, standCostCalcParam.getVirtualMaterials(), count);
            }else {
                CostBOMDyo costBomDyo = createCostBomDyo(row, true, true);
                costBomDyo.setId(0L);
                costBomDyo.setParentId(bomId);
                costBomDyo.setBomSettingId(0L);
                // 供应商物料
                if (isSupplierCustomerMat) {
                    calcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
                }
            }
            transferConfigBomInfo(calcParam, row);
            ++count;
        }
        write2Log(String.format(ResManager.loadKDString("获取BOM子项数据%s个。",
                "BOMExpandDataSet_12",
                "macc-cad-algox",
                new Object[0]), count));
    }
    
    /**
     * Maps one row to a CostBOMDyo. Nullable boolean columns are copied only when present,
     * affect-price is always true, and the version is kept only when material versions are
     * enabled. The keycol is taken from the row or built by getKeyCol when empty. Quantity and
     * scrap fields are read only for items. The object joins costBOMDyoList only when
     * isAddNodeList is true, which is how virtual templates stay out of the node list.
     */
    private CostBOMDyo createCostBomDyo(Row row, Boolean isBomItem, Boolean isAddNodeList) {
        if (row == null) {
            return null;
        }
        
        CostBOMDyo costBOMDyo = new CostBOMDyo();
        costBOMDyo.setId(row.getLong("bomId"));
        costBOMDyo.setBomSettingId(row.getLong("bomSettingId"));
        costBOMDyo.setMaterial(row.getLong("MaterialId"));
        costBOMDyo.setEnableProduct(row.getBoolean("enableproduct"));
        
        if (row.getBoolean("isoutsource") != null) {
            costBOMDyo.setOutSource(row.getBoolean("isoutsource"));
        }
        
        if (row.getBoolean("isenablematerialversion") != null) {
            costBOMDyo.setEnableMatversion(row.getBoolean("isenablematerialversion"));
        }
        
        if (row.getBoolean("isuseauxpty") != null) {
            costBOMDyo.setUseAuxpty(row.getBoolean("isuseauxpty"));
        }
        
        costBOMDyo.setAffectPrice(true);
        costBOMDyo.setMaterialAttr(row.getString("materialattr"));
        costBOMDyo.setMatAuxpty(row.getLong("AuxPropId"));
        if (costBOMDyo.isEnableMatversion()) {
            costBOMDyo.setMatVersion(row.getLong("MaterialVer"));
        }
        costBOMDyo.setConfiguredcode(row.getLong("configuredcode"));
        costBOMDyo.setYieldRate(row.getBigDecimal("yieldrate"));
        costBOMDyo.setBaseUnit(row.getLong("unitId"));
        
        String keycol = row.getString("keycol");
        if (CadEmptyUtils.isEmpty(keycol)) {
            keycol = this.getKeyCol(costBOMDyo);
        }
        costBOMDyo.setKeycol(keycol);
        
        if (isBomItem) {
            costBOMDyo.setBaseUnit(row.getLong("unitId"));
            costBOMDyo.setQtyType(row.getString("entryqtytype"));
            costBOMDyo.setQtyNumerator(row.getBigDecimal("entryqtynumerator"));
            costBOMDyo.setQtyDenominator(row.getBigDecimal("entryqtydenominator"));
            costBOMDyo.setFixScrap(row.getBigDecimal("entryfixscrap"));
            costBOMDyo.setScrapRate(row.getBigDecimal("entryscraprate"));
        }
        
        if(isAddNodeList) {
            costBOMDyoList.add(costBOMDyo);
        }
        return costBOMDyo;
    }
    
    /**
     * Copies the template children of a virtual keycol under the real parent, multiplying each
     * numerator by qty; the denominator is kept. A child that is itself virtual and has templates
     * is expanded recursively with qty times its own ratio. Example: P uses V at 2, V holds X at
     * 3/2, so X is added under P as 6/2. If V holds W at 0.5 and W holds Y at 4, Y is added with
     * 4.
     */
    private CostBOMDyo createCostBomDyoForVirtual(String materialKeycol, BigDecimal qty, Long parentBomId, Long bomSettingId, Set<String> virtualMaterials, int count) {
        if(CadEmptyUtils.isEmpty(materialKeycol)) {
            return null;        
        }
        List<CostBOMDyo> costBOMDyoList = costBomDyoForVirtualMatMap.get(materialKeycol);
        if(CadEmptyUtils.isEmpty(costBOMDyoList)) {
            return null;
        }
        
        for(CostBOMDyo costBOMDyo : costBOMDyoList) {
            String matKeycol = costBOMDyo.getKeycol();
            
            // 子项仍是虚拟件，继续展开
            if (virtualMaterials.contains(matKeycol)
                && !CadEmptyUtils.isEmpty(costBomDyoForVirtualMatMap.get(matKeycol))) {
                String key = materialKeycol + "@" + matKeycol;
                BigDecimal subQty = calcParam.getVirtualMaterialQtyMap().getOrDefault(key, BigDecimal.ZERO);
                BigDecimal newQty = qty.multiply(subQty);
                createCostBomDyoForVirtual(matKeycol, newQty, parentBomId, bomSettingId, virtualMaterials, count);
            } else {
                CostBOMDyo costBOMDyo1 = costBOMDyo.copy();
                costBOMDyo1.setId(0L);
                costBOMDyo1.setParentId(parentBomId);
                costBOMDyo1.setBomSettingId(bomSettingId);
                // Each child is a copy, so the stored template keeps its original numerator for
                // the next parent that uses the same virtual item.
                costBOMDyo1.setQtyNumerator(costBOMDyo1.getQtyNumerator().multiply(qty));
                count++;
                this.costBOMDyoList.add(costBOMDyo1);
            }
        }
        
        return null;
    }
    
    /**
     * Structure-mode counterpart keyed by string ids instead of keycols. Ratios are looked up
     * under id@childId, and the copies get setting id 0 with the given parent id.
     */
    private CostBOMDyo createCostBomDyoForVirtualStruct(String id, BigDecimal qty, Long parentId, Set<String> virtualMaterials, int count) {
        if(CadEmptyUtils.isEmpty(id)) {
            return null;        
        }
        List<CostBOMDyo> costBOMDyoList = costBomDyoForVirtualMatMap.get(id);
        if(CadEmptyUtils.isEmpty(costBOMDyoList)) {
            return null;
        }

        for(CostBOMDyo costBOMDyo : costBOMDyoList) {
            String sid = String.valueOf(costBOMDyo.getId());
            // 子项仍是虚拟件，继续展开
            if (virtualMaterials.contains(sid)
                    && !CadEmptyUtils.isEmpty(costBomDyoForVirtualMatMap.get(sid))) {
                String key = id + "@" + sid;
                BigDecimal subqty = calcParam.getVirtualMaterialQtyMap().getOrDefault(key, BigDecimal.ZERO);
                BigDecimal newQty = qty.multiply(subqty);
                createCostBomDyoForVirtualStruct(sid, newQty, parentId, virtualMaterials, count);
            } else {
                CostBOMDyo costBOMDyo1 = costBOMDyo.copy();
                costBOMDyo1.setId(0L);
                costBOMDyo1.setParentId(parentId);
                costBOMDyo1.setBomSettingId(0L);
                costBOMDyo1.setQtyNumerator(costBOMDyo1.getQtyNumerator().multiply(qty));
                count++;
                this.costBOMDyoList.add(costBOMDyo1);
            }
        }

        return null;
    }
    
    /**
     * Builds the node's Material. The aux property is kept only when the material uses aux
     * properties, since affect-price is always true. The version is kept only when versions are
     * enabled and the calculation uses them, and is 0 otherwise. Materials with the same material,
     * aux property, configured code, trace number, project and lot reuse the keycol first
     * generated for them. Attribute codes are then mapped to letters.
     */
    private Material toMaterial(CostBOMDyo costBOMDyo, Map<String, String> matDimKeycolMap) {
        Material material = new Material();
        material.setMaterialId(costBOMDyo.getMaterial());
        if (costBOMDyo.isEnableProduct() != null) {
            material.setEnableproduct(costBOMDyo.isEnableProduct());
        }
        if (costBOMDyo.isOutSource() != null) {
            material.setEnableoutsource(costBOMDyo.isOutSource());
        }
        if (costBOMDyo.isEnableMatversion() != null) {
            material.setIsenablematerialversion(costBOMDyo.isEnableMatversion());
        }
        if (costBOMDyo.isUseAuxpty() != null) {
            material.setIsuseauxpty(costBOMDyo.isUseAuxpty());
        }
        material.setAffectPrice(true);
        if (material.isIsuseauxpty() && material.isAffectPrice()) {
            material.setMaterialAuxPropId(costBOMDyo.getMatAuxpty());
        }
        if (material.isIsenablematerialversion()) {
            material.setMaterialVer(costBOMDyo.getMatVersion());
        }
        // 计算策略：是否启用物料版本属性，启用则取该属性，不启用物料版本id = 0L
        if (material.isIsenablematerialversion() && calcParam != null && !calcParam.isUseMatVersion()) {
            material.setMaterialVer(0L);
        }
        material.setConfiguredcode(costBOMDyo.getConfiguredcode());
        material.setTracknumber(costBOMDyo.getTracknumber());
        material.setProject(costBOMDyo.getProject());
        material.setLot(costBOMDyo.getLot());
        
        // 相同的物料维度，使用同一物料keycol
        String key = material.getMaterialId() + "@" + material.getMaterialAuxPropId() + "@" + material.getConfiguredcode() + "@"
            + material.getTracknumber() + "@" + material.getProject() + "@" + material.getLot();
        // Reusing the stored string makes equal-dimension nodes share one keycol, which the
        // keycol-keyed maps and updateSubItemRelateBOM match on.
        if (matDimKeycolMap.containsKey(key)) {
            material.setKeycol(matDimKeycolMap.get(key));
        } else {
            material.setKeycol();
            matDimKeycolMap.put(key, material.getKeycol());
        }
        
        String materialAttr = costBOMDyo.getMaterialAttr();
        material.setMaterialAttr(materialAttr);
        
        // 根据物料属性，标准成本计算修改
        if ("10030".equals(materialAttr)) {
            material.setMaterialAttr("A");
        } else if ("10040".equals(materialAttr)) {
            material.setMaterialAttr("B");
        } else if ("10050".equals(materialAttr)) {
            material.setMaterialAttr("C");
        } else if ("10020".equals(materialAttr)) {
            material.setMaterialAttr("D");
        } else if (CadEmptyUtils.isEmpty(material.getMaterialAttr())) {
            // 其他单据的物料
            material.setMaterialAttr("B");
        }
        
        return material;
    }

    public List<Material> getCalculateMaterials() {
        return calculateMaterials;
    }

    public void setCalculateMaterials(List<Material> calculateMaterials) {
        this.calculateMaterials = calculateMaterials;
    }

    /**
     * 更新子项和父项的关系，子项的bomId， 来自于 父项根物料的 bomId
     * <p>复杂度：O(2N)</p>
     */
    public void updateSubItemRelateBOM() {
        // First pass: collect children still lacking an expandBomId and all nodes with a bomId
        // (headers). Children are then indexed by equality condition, and each header looks up its
        // own keycol there. Every child found gets the header's bomId as expandBomId, so
        // findSubNodes can descend into that BOM. Example: header M with bomId 501 gives each
        // unlinked child node of M expandBomId 501. When several headers share a keycol, the last
        // one wins.
        List<Integer> subMatItemsIndexInNodeList = new ArrayList<>(nodeList.size());
        List<BOMExpandNode> matItemsWithBomId = new ArrayList<>(nodeList.size());
        for (int index = 0; index < nodeList.size(); index++) {

            BOMExpandNode bomExpandNode = nodeList.get(index);

            long parentBomId = bomExpandNode.getParentBomId();
            // Children that already have an expandBomId are left alone, so repeated calls do not
            // relink them.
            if (parentBomId != 0 && bomExpandNode.getExpandBomId() == 0L) {
                subMatItemsIndexInNodeList.add(index);
            }
            long bomId = bomExpandNode.getBomId();
            if (bomId != 0L) {
                matItemsWithBomId.add(bomExpandNode);
            }
        }
        Map<String, List<BOMExpandNode>> subMatItemIndexMap = Maps.newHashMapWithExpectedSize(subMatItemsIndexInNodeList.size());
        for (int index = 0; index < subMatItemsIndexInNodeList.size(); index++) {
            Integer indexInNodeList = subMatItemsIndexInNodeList.get(index);
            BOMExpandNode bomExpandNode = nodeList.get(indexInNodeList);
            // 记录子项物料与节点的映射关系，为了后面更新子项中的bomId
            setMatKeycolAndNodeMap(bomExpandNode, subMatItemIndexMap);
        }

        for (BOMExpandNode matItemWithBomId : matItemsWithBomId) {
            String materialKeycol = matItemWithBomId.getMaterial().getKeycol();
            List<BOMExpandNode> subMatItemList = subMatItemIndexMap.get(materialKeycol);
            if (!CadEmptyUtils.isEmpty(subMatItemList)) {
                for (BOMExpandNode bomExpandNode : subMatItemList) {
                    bomExpandNode.setExpandBomId(matItemWithBomId.getBomId());
                }
            }
        }
        subMatItemsIndexInNodeList.clear();
        subMatItemIndexMap.clear();
        write2Log(ResManager.loadKDString("关联所有子项于父项关系", "BOMExpandDataSet_6", "macc-cad-algox", new Object[0]));
    }

    /**
     * 填充各个Map
     */
    public void setCalcMap() {
        // Builds the three lookup maps from nodeList and then empties it. bomIdAndNodeMap keeps
        // one node per bomId, so the many children with bomId 0 leave only the last one under 0.
        // After this call, methods that iterate nodeList, such as findParts and toDataSet, see
        // only nodes added later.
        for (int index = 0; index < nodeList.size(); index++) {
            BOMExpandNode bomExpandNode = nodeList.get(index);
            long bomId = bomExpandNode.getBomId();
            bomIdAndNodeMap.put(bomId, bomExpandNode);

            setMatKeycolAndNodeMap(bomExpandNode, matKeycolAndNodeMap);
            setParentBomIdAndNodeMap(bomExpandNode, parentBomIdAndNodeMap);
        }
        nodeList.clear();
    }

    private void setMatKeycolAndNodeMap(BOMExpandNode bomExpandNode,
                                        Map<String, List<BOMExpandNode>> bomIdKeycolAndNodeMap) {
        // The equality condition is the key, which findNodeInSub also uses.
        String matKey = bomExpandNode.getMaterial().getEqualsCondition();

        bomIdKeycolAndNodeMap.computeIfAbsent(matKey, p -> new ArrayList<>()).add(bomExpandNode);

    }

    /**
     * Children of a header are found under its own bomId, and those of a child under its
     * expandBomId. With neither set, an empty list comes back. The result is a new list, so
     * callers may change it without touching the map.
     */
    public List<BOMExpandNode> findSubNodes(BOMExpandNode parentNode) {
        List<BOMExpandNode> subNodes = new ArrayList<>();
        long bomId = parentNode.getBomId() != 0L ? parentNode.getBomId() : parentNode.getExpandBomId();
        if (bomId == 0L) {
            return subNodes;
        }
        List<BOMExpandNode> bomExpandNodes = parentBomIdAndNodeMap.get(bomId);
        if (!CadEmptyUtils.isEmpty(bomExpandNodes)) {
            subNodes.addAll(bomExpandNodes);
        }
        return subNodes;
    }

    /**
     * 找到所有相同物料的根
     *
     * @param material 物料对象
     * @return List RootList
     */
    public List<BOMExpandNode> findRoots(Material material) {
        // Starts from every node of the material's keycol and climbs to the roots through
        // findParent, returning each root once.
        List<BOMExpandNode> nodes = findNodes(material);
        return this.findRootsByOneNodes(nodes, null);
    }

    /**
     * 根据节点找到根
     *
     * <pre>
     *     逻辑要处理两点：
     *     （1）BOM之间嵌套（A中有B,B中有A）
     *     （2）BOM中存在相同的子项物料
     * </p>
     *
     * @param nodes 节点列表
     * @param path  遍历过的路径，主要使用于防止bom嵌套，如果重复中断迭代
     * @return List list
     */
    private List<BOMExpandNode> findRootsByOneNodes(List<BOMExpandNode> nodes, String path) {
        // Collects the roots reached from each node. List.contains relies on BOMExpandNode.equals
        // to skip a root already found.
        List<BOMExpandNode> roots = new ArrayList<>();
        for (BOMExpandNode node : nodes) {
            List<BOMExpandNode> parentList = findParent(node, path);
            for (BOMExpandNode parentNode : parentList) {
                if (!roots.contains(parentNode)) {
                    roots.add(parentNode);
                }
            }
        }
        return roots;
    }

    /**
     * 找到多层父节点
     *
     * <pre>
     *     逻辑要处理两点：
     *     （1）BOM之间嵌套（A中有B,B中有A）
     *     （2）BOM中存在相同的子项物料
     * </p>
     *
     * @param node 节点列表
     * @param path 遍历过的路径，主要使用于防止bom嵌套，如果重复中断迭代
     * @return List list
     */
    private List<BOMExpandNode> findParent(BOMExpandNode node, String path) {
        // Climbs one BOM level. A node with parent 0 is its own root. Otherwise the parent id
        // joins the path, for example 300 then 300@200, and BOMExpand.isNest stops the climb on a
        // nested path. The parent's root header comes from findNodeByBOM; if none exists the
        // branch yields nothing. If the header's material appears nowhere as a child it is the
        // root; else the climb continues from those occurrences.
        List<BOMExpandNode> roots = new ArrayList<>();

        // 1.找根物料BOM的父节点，0是根
        if (node.getParentBomId() == 0) {
            roots.add(node);
            return roots;
        }

        if (path == null) {
            path = String.valueOf(node.getParentBomId());
        } else {
            path = path + "@" + node.getParentBomId();
        }

        // 处理BOM嵌套
        if (BOMExpand.isNest(path)) {
            return roots;
        }

        // 2.查找父项BOM对应的根节点
        BOMExpandNode parentNode = findNodeByBOM(node.getParentBomId());

        if (parentNode == null) {
            return new ArrayList<>(10);
        }

        List<BOMExpandNode> subItems = findNodeInSub(parentNode);
        // 3.父物料本身就是根
        if (subItems.isEmpty()) {
            roots.add(parentNode);
            return roots;
        }

        // 4.从父寻找根
        return this.findRootsByOneNodes(subItems, path);
    }

    /**
     * 根据物料找到所有的节点
     *
     * @param material 物料对象
     * @return 物料keycol对应的节点列表
     */
    public List<BOMExpandNode> findNodes(Material material) {

        // Looks up by keycol in the map built by setCalcMap; the result is a copy and is empty
        // before setCalcMap runs.
        List<BOMExpandNode> nodes = new ArrayList<>();
        List<BOMExpandNode> bomExpandNodes = matKeycolAndNodeMap.get(material.getKeycol());
        if (!CadEmptyUtils.isEmpty(bomExpandNodes)) {
            nodes.addAll(bomExpandNodes);
        }
        return nodes;
    }

    /**
     * Linear scan of nodeList for another node with an equal material and the same expandBomId;
     * the first match is returned, or null.
     */
    public BOMExpandNode findParts(BOMExpandNode partNode) {
        for (BOMExpandNode node : nodeList) {
            if (!node.equals(partNode)
                    && partNode.getMaterial().equals(node.getMaterial())
                    && partNode.getExpandBomId() == node.getExpandBomId()) {
                return node;
            }
        }
        return null;
    }

    /**
     * 找到某个子节点中所有相同的物料
     *
     * <pre>
     *       多层BOM内的物料嵌套，可能导致子节点嵌套引用了自己，不能加入结果列表
     * </p>
     *
     * @param findNode 查找的BOM树中的节点
     * @return List of BOMExpandNode 子节点中相同物料的BOM列表
     */
    public List<BOMExpandNode> findNodeInSub(BOMExpandNode findNode) {
        // Returns the other non-root occurrences of the node's material, excluding the node
        // itself. findParent uses them to keep climbing.
        List<BOMExpandNode> nodes = new ArrayList<>();

        List<BOMExpandNode> bomExpandNodes = matKeycolAndNodeMap.get(findNode.getMaterial().getEqualsCondition());
        if (!CadEmptyUtils.isEmpty(bomExpandNodes)) {
            for (BOMExpandNode bomExpandNode : bomExpandNodes) {
                if (!findNode.equals(bomExpandNode) && bomExpandNode.getParentBomId() != 0L) {
                    nodes.add(bomExpandNode);
                }
            }
        }
        return nodes;
    }

    /**
     * 根据树路径前缀查找所有的子节点
     *
     * @param treePathPrefix BOM树路径前缀
     * @return List list
     */
    public List<BOMExpandNode> findNodeByTreePath(String treePathPrefix) {
        // Plain string prefix test over nodeList. The prefix 100@ matches 100@205@7, while 100
        // without the separator would also match 1000@3.
        List<BOMExpandNode> nodes = new ArrayList<>();
        for (BOMExpandNode node : nodeList) {
            if (node.getBomTreePath() != null
                    && node.getBomTreePath().startsWith(treePathPrefix)) {
                nodes.add(node);
            }
        }

        return nodes;
    }

    /**
     * 根据BOMId查询模型
     */
    public BOMExpandNode findNodeByBOM(long bomId) {
        // Returns only root headers. A node found under the id whose parentBomId is not 0 gives
        // null, which findParent treats as no way up.
        BOMExpandNode bomExpandNode = bomIdAndNodeMap.get(bomId);
        // 必须是最上层的BOM对应的根
        if (bomExpandNode != null && bomExpandNode.getParentBomId() == 0) {
            return bomExpandNode;
        }
        return null;
    }

    /**
     * Groups the non-root nodes of each tree listed in partBomInTrees by their root id. For every
     * listed tree, the nodes of part subtrees are copied in under their parent, through
     * copySubPartTree2BigPart and merge.
     */
    public void partInPart() {
        Map<Long, Set<Long>> partInTreeMap = getPartBomInTrees();
        if (partInTreeMap.isEmpty()) {
            return;
        }

        Map<Long, List<BOMExpandNode>> listMap = new HashMap<>();
        for (BOMExpandNode node : nodeList) {
            // A tree's own root, whose root id equals its bomId, is not copied.
            if (node.getBomTreeRootId() == node.getBomId()) {
                continue;
            }

            if (getPartBomInTrees().containsKey(node.getBomTreeRootId())) {
                if (listMap.containsKey(node.getBomTreeRootId())) {
                    listMap.get(node.getBomTreeRootId()).add(node);
                } else {
                    List<BOMExpandNode> list = new ArrayList<>();
                    list.add(node);
                    listMap.put(node.getBomTreeRootId(), list);
                }
            }
        }

        for (Long treeId : partBomInTrees.keySet()) {
            copySubPartTree2BigPart(treeId, listMap);
        }
    }

    private void copySubPartTree2BigPart(long bigPartTreeId, Map<Long, List<BOMExpandNode>> listMap) {
        for (BOMExpandNode node : listMap.get(bigPartTreeId)) {
            // 合并实现
            merge(node, node.getBomTreePath(), listMap);
        }

    }

    /**
     * 递归合并零部件
     *
     * @param node    零件树的单个零部件
     * @param rootPth 零件树根路径前缀
     * @param listMap treeId - node
     */
    private void merge(BOMExpandNode node, String rootPth, Map<Long, List<BOMExpandNode>> listMap) {
        // 1. 如果零件有子零件树，复制到根零件树
        if (node.getExpandBomId() != 0 && listMap.containsKey(node.getExpandBomId())) {
            // Copies every node of the part tree that this node expands into, rewriting the path
            // segment 30@ to the node's path. Example: node path 10@20 with expandBomId 30 and sub
            // path 30@31 gives 10@20@31 at level 2. Copies are appended to nodeList and then
            // merged in turn, so nested parts are copied recursively.
            String oldBomTreePathPrex = node.getExpandBomId() + "@";
            String newBomTreePathPrex = rootPth + "@";
            for (BOMExpandNode subNode : listMap.get(node.getExpandBomId())) {
                // 生成新的零件
                BOMExpandNode subNodeNew = subNode.copy();
                String treePath = subNodeNew.getBomTreePath();
                treePath = treePath.replace(oldBomTreePathPrex, newBomTreePathPrex);
                String[] children = treePath.split("@");
                subNodeNew.setBomTreeRootId(node.getBomTreeRootId());
                subNodeNew.setBomTreePath(treePath);
                subNodeNew.setLevel(children.length - 1);
                nodeList.add(subNodeNew);
                // 递归
                merge(subNodeNew, subNodeNew.getBomTreePath(), listMap);
            }
        }
    }

    /**
     * Counts distinct tree root ids. Each tree is classified by the first of its nodes met: node
     * type 10 is non-part, anything else is part. Returns {non-part count, part count}.
     */
    public int[] countBomTree() {
        int nonPartTreeCount = 0;
        int partTreeCount = 0;
        Set<Long> bomTreeRootIdMap = new HashSet<>();
        for (BOMExpandNode node : nodeList) {
            // 根节点
            if (node.getBomTreeRootId() != 0L
                    && !bomTreeRootIdMap.contains(node.getBomTreeRootId())) {
                bomTreeRootIdMap.add(node.getBomTreeRootId());
                // 10：非零部件节点
                if (node.getNodeType() == 10) {
                    nonPartTreeCount++;
                } else {
                    partTreeCount++;
                }
            }
        }
        return new int[]{nonPartTreeCount, partTreeCount};
    }

    /**
     * BOM数据集转成行集
     *
     * @return the row set
     */
    public DataSet toDataSet() {
        // One row per node in nodeList in its current order, using the shared row meta.
        Algo algo = Algo.create("kd.macc.cad.algox.Data.BOMExpandDataSet.toDataSet");
        DataSetBuilder builder = algo.createDataSetBuilder(BOMExpandNode.getRowMeta());

        for (BOMExpandNode node : nodeList) {
            builder.append(node.toRow());
        }

        return builder.build();
    }

    /**
     * Works on the list passed in, not on the field. When the system parameter calBomDistinct is
     * 1, only the first node of each material keycol is kept; otherwise every node is written.
     */
    public DataSet toCacheDataSet(List<BOMExpandNode> nodeList) {
        DataSetBuilder dsb = Algo.create("kd.macc.cad.algox.Data.BOMExpandDataSet.fromCacheId").
                createDataSetBuilder(BOMExpandNode.getRowMeta());
        List<String> existKcs = new ArrayList<>(200);
        Object calBomDistinct = StdCalculateHelper.getParamValue("calBomDistinct");
        Boolean isDistinct = "1".equals(calBomDistinct) ? Boolean.TRUE : Boolean.FALSE;
        for (BOMExpandNode bomExpandNode : nodeList) {
            // 按物料keycol去重
            if (isDistinct) {
                if (existKcs.contains(bomExpandNode.getMaterial().getKeycol())) {
                    continue;
                }
                existKcs.add(bomExpandNode.getMaterial().getKeycol());
            }
            dsb.append(bomExpandNode.values());
        }
        return dsb.build();
    }

    /**
     * Writes under the build-BOM-tree title; nothing is written when there is no parameter or
     * business logger.
     */
    private void write2Log(String desc) {
        if (calcParam != null && calcParam.getBizLogger() != null) {
            calcParam.getBizLogger().writeInfo(
                    ResManager.loadKDString("构建BOM树", "BOMExpandDataSet_7", "macc-cad-algox", new Object[0]), desc);
        }
    }

    /**
     * Writes a header line and then one line per node in nodeList, so after setCalcMap it writes
     * only the header.
     */
    public void writeDebugLog() {
        if (calcParam != null && calcParam.getBizLogger() != null) {
            calcParam.getBizLogger().writeDebug(ResManager.loadKDString("BOM树", "BOMExpandDataSet_8", "macc-cad-algox", new Object[0]),
                    ResManager.loadKDString("Node ID\tBOM ID\t Material \t ParentBomId \tExpandBomId\tBOM TreeID\tBOM TreePath\tLevel\tIs Part\tIs Leaf\t成品率\t分子\t分母\t",
                            "BOMExpandDataSet_9", "macc-cad-algox", new Object[0]));
            for (BOMExpandNode node : nodeList) {
                calcParam.getBizLogger().writeDebug(ResManager.loadKDString("BOM树", "BOMExpandDataSet_8",
                        "macc-cad-algox", new Object[0]), node.toDebugLog());
            }
        }
    }

    public List<BOMExpandNode> getNodeList() {
        return nodeList;
    }

    /**
     * Groups by parent BOM id; roots land under 0, which is why findSubNodes rejects bomId 0.
     */
    private void setParentBomIdAndNodeMap(BOMExpandNode bomExpandNode, Map<Long, List<BOMExpandNode>> nodeMap) {

        long parentBomId = bomExpandNode.getParentBomId();
        nodeMap.computeIfAbsent(parentBomId, p -> new ArrayList<>()).add(bomExpandNode);
    }

    /**
     * Returns the live set, so callers that add to it change what contained() reports.
     */
    public Set<Long> getAlreadyExpandedNodeIds() {
        return alreadyExpandedNodeIds;
    }

    public Set<Long> getAlreadyExpandedMatIds() {
        return alreadyExpandedMatIds;
    }

    public List<BOMExpandNode> getRoots() {
        return roots;
    }

    /**
     * These setters replace the lookup maps wholesale, so whatever setCalcMap filled earlier is
     * dropped, and the next setCalcMap adds to the maps given here.
     */
    public void setBomIdAndNodeMap(Map<Long, BOMExpandNode> bomIdAndNodeMap) {
        this.bomIdAndNodeMap = bomIdAndNodeMap;
    }

    public void setMatKeycolAndNodeMap(Map<String, List<BOMExpandNode>> matKeycolAndNodeMap) {
        this.matKeycolAndNodeMap = matKeycolAndNodeMap;
    }

    public void setParentBomIdAndNodeMap(Map<Long, List<BOMExpandNode>> parentBomIdAndNodeMap) {
        this.parentBomIdAndNodeMap = parentBomIdAndNodeMap;
    }
}
