/*
 * Rolls up standard cost over a single BOM tree, summing each node from its leaves upward.
 * calculate() first loads sub-element settings and cost elements, then works out each node's unit
 * consumption. sumCalculate() then fills per-keycol maps of purchase prices, outsourcing prices
 * and co/by-product costs, and recurses through sumOneNode. Each node's sub-element list gets
 * own-level rows (type 2), children's own-level and previous-level rows merged as type 3,
 * children's totals as type 4, and one total row (type 1). deductCost writes adjusted
 * main-material quantities into mainMaterilAndQty, which the parent reads. The param, the route
 * cost object and the tree must be set before calculate.
 */
package kd.macc.cad.algox.function;

import static java.math.BigDecimal.ROUND_HALF_UP;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.algox.Data.CalculationNode;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.Data.CalculationTree;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.calc.helper.CalcPriceHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * 标准成本计算-单个BOM树卷算
 */
public class StandCostCalculate {
    private static final Log logger = LogFactory.getLog(StandCostCalculate.class);
    /**
     * Holds 100, not 1000: partMaterialCost divides by it, so a BOM's chargestdrate works as a
     * per-hundred rate. For example, leaf cost 22 at rate 5 gives 22 × 5 / 100 = 1.1.
     */
    private static final BigDecimal THOUSAND = new BigDecimal(100);
    /**
     * Scale for intermediate quantity and rate divisions: unit quantity, price per batch and the
     * co-product rate. Money amounts are rounded instead to the param's price precision.
     */
    public static final int CALC_SCALE = 10;
    /**
     * 计算参数
     */
    private CalcStandCostCalcParam standCostCalcParam = null;
    /**
     * 计算BOM树
     */
    private CalculationTree tree = null;
    /**
     * 工艺路线成本对象
     */
    private ProcessRouteCost processRouteCost = null;

    public ProcessRouteCost getProcessRouteCost() {
        return processRouteCost;
    }

    /**
     * Must be set before calculate. prepareProcessRouterCost and calcMaterialCost call this object
     * without a null check, and prepareProcessRouterCost also replaces its cost map.
     */
    public void setProcessRouteCost(ProcessRouteCost processRouteCost) {
        this.processRouteCost = processRouteCost;
    }


    public CalcStandCostCalcParam getStandCostCalcParam() {
        return standCostCalcParam;
    }

    /**
     * Set this before setTree, because setTree reads the debug flag from the param.
     */
    public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    /**
     * 委外成本map Key：物料keycol
     */
    private Map<String, List<DynamicObject>> matKeycolOutPriceMap = new HashMap<>(16);
    /**
     * 采购。物料标准价map Key：物料keycol
     */
    private Map<String, List<DynamicObject>> matKeycolPurPriceMap = new HashMap<>(16);

    /**
     * 联副产品成本信息Key：keycol
     */
    private Map<String, List<CalculationNodeSubElement>> byMatKeycolByProdPriceObjMap = new HashMap<>(16);
    /**
     * 外购件联产品自身入账成本map Key：物料keycol
     */
    private Map<String, List<CalculationNodeSubElement>> mainMatKeycolByProdPurPriceObjMap = new HashMap<>(16);
    /**
     * 主物料调整后的合计数量 Key：物料keycol
     */
    private Map<String, BigDecimal> mainMaterilAndQty = new HashMap<>(16);
    /**
     * 子要素对应的类型
     */
    private Map<Long, String> subElementTypeMap = new HashMap<>(16);
    /**
     * 成本要素 Key：要素id
     */
    private Map<Long, DynamicObject> itemMap = null;
    /**
     * 物料默认子要素数组
     */
    private Map<Long, Long[]> materialSubElementMap = null;
    /**
     * 默认公共要素
     */
    private long commonElement = 0;
    /**
     * 默认公共子要素
     */
    private long commonSubElement = 0;
    /**
     * 子要素对应要素
     */
    private Map<Long, Long> subElement2ElementMap = null;
    /**
     * 是否考虑前阶段工序的费用
     */
    private Boolean consiPrepareProcessSatge = Boolean.FALSE;

    public void setTree(CalculationTree tree) {
        this.tree = tree;
        // getStandCostCalcParam() is dereferenced here, so a tree set before the param throws a
        // NullPointerException.
        if (this.getStandCostCalcParam().isDebug()) {
            logger.info("计算BOM树=======");
            tree.toLog();
        }
    }

    public CalculationTree getTree() {
        return tree;
    }

    /**
     * 计算BOM树
     **/
    public void calculate() {
        // Loads the sub-element to element map, the sub-element type map and the common default
        // element. It throws KDBizException when the cost type is not found with status C.
        // partMaterialCost, setSubElement and sumOneNode all read these, so this must come first.
        getSubItemList();
        getItemList();
        // Unit quantities must exist before sumCalculate, because the recursion multiplies child
        // rows by getUnitQty().
        calcUnitQty();
        Long startTime = TimeServiceHelper.now().getTime();
        sumCalculate();
        // The timing entry is written to the business log only when track calculation is on.
        if (standCostCalcParam.isTrackCalc()) {
            write2LogNew(ResManager.loadKDString("单个BOM树卷算", "StandCostCalculate_25", "macc-cad-algox"), startTime, TimeServiceHelper.now().getTime(), true);
        }
    }

    /**
     * 汇总计算
     */
    private void sumCalculate() {
        //联产品成本信息
        Long startTime = TimeServiceHelper.now().getTime();
        // Both co/by-product maps must be filled before sumOneNode, because deductCost looks up
        // by-product rows in them at every node.
        byMatKeycolByProdPriceObjMap = getByMatKeycolByProdPriceObjMap();
        mainMatKeycolByProdPurPriceObjMap = getMatKeycolAndByProdPurPriceObjMap();

        if (standCostCalcParam.isTrackCalc()) {
            write2LogNew(ResManager.loadKDString("获取工艺路线成本", "StandCostCalculate_26", "macc-cad-algox"), startTime, TimeServiceHelper.now().getTime(), true);
        }

        // The root's material is collected like any other node, so a root with children counts as
        // self-made.
        CalculationNode root = tree.getRoot();

        List<String> purMaterialKeyCols = new ArrayList<>(10);
        List<String> selfMaterialKeyCols = new ArrayList<>(10);
        Set<Long> materialIds = new HashSet<>(10);
        // Leaves go to the purchase list and non-leaves to the self-made list. The lists may hold
        // the same keycol more than once when a material appears at several nodes; materialIds is
        // a set.
        getPurMaterialKeyCols(root, purMaterialKeyCols, selfMaterialKeyCols, materialIds);

        //按照BOM树中的物料需要，提前过滤出工艺路线中的物料，减少无用的数据查询
        prepareProcessRouterCost(selfMaterialKeyCols);

        //通过物料获取子要素
        materialSubElementMap = getSubItemList(materialIds, standCostCalcParam.getCostTypeId());

        // Customer-supplied materials were just removed, so no purchase price is loaded for them
        // and findPurPriceByMaterial yields a single null entry.
        startTime = TimeServiceHelper.now().getTime();
        //过滤价格
        purMaterialKeyCols.removeAll(standCostCalcParam.getCustomSuppliedMaterials());
        // Under the "sca" app, each keycol is first mapped to an actual keycol, prices are read by
        // that actual keycol, and they are stored back under the original keycol. Otherwise prices
        // are read by the keycol directly.
        if ("sca".equals(standCostCalcParam.getAppNum())) {
            Map<String, String> actualKeycolMap = CalcPriceHelper.getActualKeycolMap(standCostCalcParam.getCostTypeId(), purMaterialKeyCols);
            matKeycolPurPriceMap = this.getMatKeycolPurPriceMapForDimension(purMaterialKeyCols, actualKeycolMap);
            // Keycols already priced from price lists are removed, so material cost info only
            // fills the gaps. For a given material a price-list price wins over cost info.
            purMaterialKeyCols.removeAll(matKeycolPurPriceMap.keySet());
            matKeycolPurPriceMap.putAll(this.getMatKeycolPurMatCostInfoForDimension(purMaterialKeyCols, standCostCalcParam.getPurMatCostInfoMap(), actualKeycolMap));
        } else {
            matKeycolPurPriceMap = this.getMatKeycolPurPriceMap(purMaterialKeyCols);
            // Same gap-filling order as the "sca" branch: price-list rows first, then material
            // cost info for what is still unpriced.
            purMaterialKeyCols.removeAll(matKeycolPurPriceMap.keySet());
            matKeycolPurPriceMap.putAll(this.getMatKeycolPurPriceMapByMatCostInfo(purMaterialKeyCols, standCostCalcParam.getPurMatCostInfoMap()));
        }

        if (standCostCalcParam.isTrackCalc()) {
            write2LogNew(ResManager.loadKDString("获取外购价", "StandCostCalculate_27", "macc-cad-algox"), startTime, TimeServiceHelper.now().getTime(), true);
        }

        startTime = TimeServiceHelper.now().getTime();
        // Customer-supplied and virtual materials get no outsourcing price lookup.
        selfMaterialKeyCols.removeAll(standCostCalcParam.getCustomSuppliedMaterials());
        selfMaterialKeyCols.removeAll(standCostCalcParam.getVirtualMaterials());
        if ("sca".equals(standCostCalcParam.getAppNum())) {
            Map<String, String> actualKeycolMap = CalcPriceHelper.getActualKeycolMap(standCostCalcParam.getCostTypeId(), selfMaterialKeyCols);
            matKeycolOutPriceMap = this.getMatKeycolOutPriceMapForDimension(selfMaterialKeyCols, actualKeycolMap);
        } else {
            matKeycolOutPriceMap = this.getMatKeycolOutPriceMap(selfMaterialKeyCols);
        }

        if (standCostCalcParam.isTrackCalc()) {
            write2LogNew(ResManager.loadKDString("获取委外价", "StandCostCalculate_28", "macc-cad-algox"), startTime, TimeServiceHelper.now().getTime(), true);
        }

        // The background parameter switches on special handling of process stage "B" rows, but
        // only when it is exactly "1". It must be set before sumOneNode, because calcQty,
        // reCalcCost and mergeSubItems read it during the recursion.
        consiPrepareProcessSatge = CadBgParamUtils.getCadBgParamForString("consiPrepareProcessSatge", "0").equals("1") ? Boolean.TRUE : Boolean.FALSE;
        startTime = TimeServiceHelper.now().getTime();
        // The whole tree is summed from the root. Children are computed inside the recursion
        // before their parents.
        sumOneNode(root);
        if (standCostCalcParam.isTrackCalc()) {
            write2LogNew(ResManager.loadKDString("计算", "StandCostCalculate_29", "macc-cad-algox"), startTime, TimeServiceHelper.now().getTime(), true);
        }
        // Called without a flag argument, write2Log writes nothing.
        write2Log(String.format(ResManager.loadKDString("计算BOM树%s", "StandCostCalculate_0", "macc-cad-algox"), tree.getRoot().getBomTreeRootId()));

    }

    /**
     * 递归获取物料：末级物料为外购件，其余为自制件
     *
     * @param node
     * @param purMaterials
     * @param selfMaterialKeyCols
     * @param materialIds
     */
    private void getPurMaterialKeyCols(CalculationNode node, List<String> purMaterials, List<String> selfMaterialKeyCols, Set<Long> materialIds) {
        // Leaf means purchased and non-leaf means self-made. The recursion visits every node,
        // including repeated materials.
        if (node.isLeaf()) {
            purMaterials.add(node.getMaterial().getKeycol());
        } else {
            selfMaterialKeyCols.add(node.getMaterial().getKeycol());
        }
        materialIds.add(node.getMaterial().getMaterialId());
        if (!node.getSubNodes().isEmpty()) {
            for (CalculationNode subNode : node.getSubNodes()) {
                getPurMaterialKeyCols(subNode, purMaterials, selfMaterialKeyCols, materialIds);
            }
        }
    }

    /**
     * 合计数据
     *
     * @param node
     **/
    private void sumOneNode(CalculationNode node) {
        // A node already summed is skipped. Its rows, total row and any mainMaterilAndQty entry
        // from the first pass stay as they are.
        if (node.isCalculated()) {
            return;
        }
        //先清空子项,防止其他地方重复赋值
        node.getSubElementList().clear();

        // 获取当前节点的价格列表
        calcMaterialCost(node);

        // 如果有子节点
        if (!node.getSubNodes().isEmpty()) {
            //先卷算子节点
            for (CalculationNode subNode : node.getSubNodes()) {
                // Children are summed first, so their total and own-level rows exist before this
                // parent reads them below.
                sumOneNode(subNode);
            }

            // One merge map serves all children of this node. Previous-level rows with the same
            // key from different children are added together into one row.
            Map<String, CalculationNodeSubElement> mergeMap = new HashMap<>();

            for (CalculationNode subNode : node.getSubNodes()) {
                // The child's type 2 and 3 rows are scaled by its unit quantity and merged as type
                // 3 rows of this node.
                mergeSubItems(mergeMap, subNode, subNode.getUnitQty());

                //直接归类,归类完成后在进行拼接
                Map<String, Map<Material, List<CalculationNodeSubElement>>> directLevelMap = new HashMap<>(16);

                //区分子节点的第一步骤，进行二次成本的重新计算。
                CalculationNode calculationNode = reCalcCost(subNode);
                // reCalcCost returns a recomputed copy only when the stage option is on and the
                // child has a stage "B" own-level row. Otherwise it returns the child itself, so
                // its total row is read unchanged.
                for (CalculationNodeSubElement subElement : calculationNode.getSubElementList()) {
                    //子节点有下级时取其合计行，子节点为末级时取其本阶费用
                    if ((subElement.getType() == 1 && !subNode.getSubNodes().isEmpty()) || (subElement.getType() == 2 && subNode.getSubNodes().isEmpty())) {

                        // A non-leaf child contributes its total row and a leaf child its
                        // own-level rows. Each is copied so the child's own list is not altered.
                        CalculationNodeSubElement subElement1 = subElement.copy();
                        subElement1.setMaterial(subNode.getMaterial());
                        subElement1.setType(4); // 本阶半品

                        // The quantity is the child's unit quantity, or 1 for a stage "B" row when
                        // the option is on.
                        subElement1.setQty(calcQty(subElement.getProcessStage(), subNode.getUnitQty()));

                        // If deductCost adjusted this child's total quantity, the child price is
                        // scaled by it. For example, price 25 with adjusted quantity 0.8 becomes
                        // 20.
                        if (mainMaterilAndQty.containsKey(subNode.getMaterial().getKeycol())) {
                            subElement1.setPrice(subElement.getPrice().multiply(mainMaterilAndQty.get(subNode.getMaterial().getKeycol())).setScale(standCostCalcParam.getPriceprecision(), ROUND_HALF_UP));
                        } else {
                            subElement1.setPrice(subElement.getPrice().setScale(standCostCalcParam.getPriceprecision(), ROUND_HALF_UP));
                        }

                        // Cost is price times quantity, rounded to price precision. For example,
                        // price 8 × quantity 2.5 = 20.
                        subElement1.setCost(subElement1.getPrice().multiply(subElement1.getQty()).setScale(standCostCalcParam.getPriceprecision(), ROUND_HALF_UP));
                        // Rows whose sub-element is missing from subElementTypeMap are dropped;
                        // that map only holds enabled sub-elements of the cost type's element
                        // type.
                        if (subElementTypeMap.get(subElement1.getSubElement()) == null) {
                            continue;
                        }

                        // Rows are grouped first by sub-element type, then by material, so fees
                        // can be matched to the material row of the same child.
                        directLevelMap.computeIfAbsent(subElementTypeMap.get(subElement1.getSubElement()), p -> new HashMap<>()).computeIfAbsent(subElement1.getMaterial(), p -> new ArrayList<>()).add(subElement1);
                    }
                }

                // Without a "002" group, every grouped row is appended unchanged and the loop
                // moves to the next child.
                if (directLevelMap.get("002") == null) {
                    for (Map.Entry<String, Map<Material, List<CalculationNodeSubElement>>> directLevel : directLevelMap.entrySet()) {
                        Map<Material, List<CalculationNodeSubElement>> value = directLevel.getValue();
                        Collection<List<CalculationNodeSubElement>> values = value.values();
                        values.forEach(p -> node.getSubElementList().addAll(p));
                    }
                    continue;
                }
                for (Map.Entry<String, Map<Material, List<CalculationNodeSubElement>>> directLevel : directLevelMap.entrySet()) {
                    String key = directLevel.getKey();
                    Map<Material, List<CalculationNodeSubElement>> subElementValues = directLevel.getValue();
                    // "002" rows are folded into the "001" row of the same material and are not
                    // appended themselves. If "002" exists but "001" does not, the "002" rows fall
                    // through and are appended as they are.
                    if ("002".equals(key) && directLevelMap.containsKey("001")) {
                        Map<Material, List<CalculationNodeSubElement>> subElementForMatMap = directLevelMap.get("001");
                        Map<Material, List<CalculationNodeSubElement>> subElementForMatFeeMap = directLevelMap.get("002");
                        for (Map.Entry<Material, List<CalculationNodeSubElement>> subElementForMat : subElementForMatMap.entrySet()) {
                            Material matKey = subElementForMat.getKey();
                            List<CalculationNodeSubElement> subElementForFeeList = subElementForMatFeeMap.get(matKey);
                            if (subElementForFeeList == null)
                                continue;
                            // Only the first "001" row of a material receives the fees. That row
                            // object is changed in place, so the change shows even if the "001"
                            // group was already appended.
                            CalculationNodeSubElement value = subElementForMat.getValue().get(0);
                            for (CalculationNodeSubElement subElementForFee : subElementForFeeList) {
                                // Fee costs are added one by one. For example, a "001" cost of 20
                                // plus fees of 4 and 6 gives 30.
                                value.setCost(value.getCost().add(subElementForFee.getCost()));
                            }
                            BigDecimal qty = value.getQty();
                            // With a zero quantity the price is left as it was, which avoids a
                            // division by zero. Otherwise, for example, 30 / 2 gives a price of
                            // 15.
                            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                                value.setPrice(value.getCost().divide(qty, standCostCalcParam.getPriceprecision(), ROUND_HALF_UP));
                            }
                            subElementForMatMap.put(matKey, Collections.singletonList(value));
                        }
                        continue;
                    }
                    Collection<List<CalculationNodeSubElement>> values = subElementValues.values();
                    values.forEach(subElement -> node.getSubElementList().addAll(subElement));
                }
            }

            // Merged previous-level rows are added after all children have been processed, once
            // per node.
            node.getSubElementList().addAll(mergeMap.values());
        }

        BigDecimal cost = BigDecimal.ZERO;

        // A non-leaf total sums the cost of type 2 and type 4 rows, and type 3 rows are not
        // counted. For example, own-level 5 plus semi-finished 30 gives 35.
        if (!node.isLeaf()) {
            for (CalculationNodeSubElement subElement : node.getSubElementList()) {
                // 本阶费用项或本阶半品 计算费用
                if (subElement.getType() == 2 || subElement.getType() == 4) {
                    cost = cost.add(subElement.getCost());
                }
            }
        } else {
            // A leaf total sums the price of every row. For example, rows priced 3 and 4 give 7;
            // with no rows the total is zero.
            if (node.getSubElementList() != null && node.getSubElementList().size() > 0) {
                for (int index = 0; index < node.getSubElementList().size(); index++) {
                    cost = cost.add(node.getSubElementList().get(index).getPrice());
                }
            } else {
                cost = BigDecimal.ZERO;
            }
        }
        // The total row has quantity 1 and price equal to cost. Its element comes from the
        // material's default sub-element or the common default.
        CalculationNodeSubElement sumElement = new CalculationNodeSubElement();
        sumElement.setType(1); // 合计
        sumElement.setQty(BigDecimal.ONE);
        sumElement.setPrice(cost);
        sumElement.setCost(cost);
        setSubElement(sumElement, node.getMaterial());
        node.getSubElementList().add(sumElement);
        // Marked before deductCost. A later visit from another parent then reuses this result
        // without recomputing.
        node.setCalculated(true);

        // Runs after the total row exists, because deductCost appends deduction rows and then
        // rewrites that total.
        deductCost(node.getMaterial().getKeycol(), node.getSubElementList(), standCostCalcParam.getMainAndCoByProductWithOutBomMap());

        write2Log(String.format(ResManager.loadKDString("卷算BOM节点%s", "StandCostCalculate_1", "macc-cad-algox"), node.getBomTreePath()));
    }

    /**
     * 计算数量：考虑前阶段工序时，前阶段工序的数量取1
     *
     * @param processStage
     * @param qty
     * @return
     */
    private BigDecimal calcQty(String processStage, BigDecimal qty) {
        // For example, with the option on, a stage "B" row under a unit quantity of 3 uses 1; any
        // other row uses 3.
        if (consiPrepareProcessSatge && "B".equals(processStage)) {
            return BigDecimal.ONE;
        }
        return qty;
    }

    /**
     * @Param subNode 含有前阶道工序的费用对象
     * @Return 重新计算合计行后的节点副本，无需重算时返回原节点
     * @Description 重新计算直接人工和制造费用的成本
     **/
    private CalculationNode reCalcCost(CalculationNode subNode) {
        BigDecimal unitQty = subNode.getUnitQty();
        BigDecimal cost = BigDecimal.ZERO;
        // Both early returns hand back the original node, so the caller reads its stored total row
        // unchanged.
        if (!this.consiPrepareProcessSatge) {
            return subNode;
        }
        if (!this.isExistPrepareStage(subNode)) {
            return subNode;
        }
        // The copy keeps the child's stored rows intact while its total row is rewritten for the
        // parent's use only.
        CalculationNode copyNode = subNode.copy();
        for (CalculationNodeSubElement subElement : copyNode.getSubElementList()) {
            //直接人工费用和制造费用
            if (subElement.getType() == 2 || subElement.getType() == 3) {
                //前阶段的加工费用不用乘以单位耗用量
                if ("B".equals(subElement.getProcessStage())) {
                    // Stage "B" cost is counted once, and other type 2 and 3 costs are scaled by
                    // unit quantity. For example, with unit quantity 2, stage B cost 6 and other
                    // cost 5 give 6 + 10 = 16.
                    cost = cost.add(subElement.getCost());
                } else {
                    cost = cost.add(subElement.getCost().multiply(unitQty));
                }
            }
        }
        for (CalculationNodeSubElement subElement : copyNode.getSubElementList()) {
            if (subElement.getType() == 1) {
                // The sum is brought back to a per-unit value: 16 / 2 = 8 goes to the total row. A
                // zero unit quantity makes divide throw ArithmeticException.
                cost = cost.divide(unitQty, standCostCalcParam.getPriceprecision(), ROUND_HALF_UP);
                subElement.setPrice(cost);
                subElement.setCost(cost);
            }
        }
        return copyNode;
    }


    /**
     * @Param subNode 含有前阶道工序的费用对象
     * @Return 是否存在前阶段工序费用
     * @Description 判断存在前阶道费用工序费用
     **/
    private Boolean isExistPrepareStage(CalculationNode subNode) {
        // Only type 2 rows are checked. A stage "B" marking on a type 3 row does not trigger the
        // recalculation.
        if (subNode == null) {
            return Boolean.FALSE;
        }
        for (CalculationNodeSubElement subElement : subNode.getSubElementList()) {
            if (subElement.getType() == 2) {
                if ("B".equals(subElement.getProcessStage())) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /****
     * 扣减联副产品的成本
     * @param materialKeycol
     * @param curCalculationNodeSubElement
     * @param mainAndCoByProductMap
     */
    private void deductCost(String materialKeycol, List<CalculationNodeSubElement> curCalculationNodeSubElement,
                            Map<String, Map<String, BigDecimal>> mainAndCoByProductMap) {
        // With an empty keycol nothing is deducted, and the total row keeps the value sumOneNode
        // gave it.
        if (CadEmptyUtils.isEmpty(materialKeycol)) {
            return;
        }

        //BOM
        Map<String, List<String>> coByProductWithBomCost = standCostCalcParam.getMainAndCoByProductWithBomMap();
        // For co/by-products costed by BOM, each by-product's simulation rows are copied with
        // quantity and cost negated. For example, quantity 2 and cost 10 become -2 and -10.
        if (!CadEmptyUtils.isEmpty(coByProductWithBomCost) && coByProductWithBomCost.containsKey(materialKeycol)) {
            List<String> byProductKcs = coByProductWithBomCost.get(materialKeycol);
            //正副产品的成本
            //某BOM 下某个物料有多个副产品   Keycol / materialId + auxerProf + lotNo + configeCode + trackNo + project
            for (String byProductKc : byProductKcs) {
                List<CalculationNodeSubElement> calculationNodeSubElementsForByCoProduct = byMatKeycolByProdPriceObjMap.get(byProductKc);
                if (CadEmptyUtils.isEmpty(calculationNodeSubElementsForByCoProduct)) {
                    continue;
                }
                for (CalculationNodeSubElement nodeSubElement : calculationNodeSubElementsForByCoProduct) {
                    CalculationNodeSubElement tmp = nodeSubElement.copy();
                    tmp.setQty(BigDecimal.ZERO.subtract(tmp.getQty()));
                    tmp.setCost(BigDecimal.ZERO.subtract(tmp.getCost()));
                    curCalculationNodeSubElement.add(tmp);
                }
            }
        }

        //外购件
        if (mainMatKeycolByProdPurPriceObjMap.containsKey(materialKeycol)) {
            // For purchase-priced by-products, the quantity comes from the main-to-by-product map,
            // and the price is the row's cost field, which was loaded from the purchase price.
            List<CalculationNodeSubElement> calculationNodeSubElements = mainMatKeycolByProdPurPriceObjMap.get(materialKeycol);
            Map<String, Map<String, BigDecimal>> byProductsMainMatMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap();
            Map<String, BigDecimal> byProductInfo = byProductsMainMatMap.get(materialKeycol);
            for (CalculationNodeSubElement nodeSubElement : calculationNodeSubElements) {
                String keycol = nodeSubElement.getMaterial().getKeycol();
                BigDecimal qty = byProductInfo.get(keycol);
                BigDecimal price = nodeSubElement.getCost();
                // For example, price 5 × quantity 0.3 = 1.5, added as quantity -0.3 and cost -1.5.
                BigDecimal cost = price.multiply(qty).setScale(standCostCalcParam.getPriceprecision(), ROUND_HALF_UP);
                CalculationNodeSubElement tmp = nodeSubElement.copy();
                tmp.setQty(BigDecimal.ZERO.subtract(qty));
                tmp.setPrice(price);
                tmp.setCost(BigDecimal.ZERO.subtract(cost));
                curCalculationNodeSubElement.add(tmp);
            }
        }

        //合计
        BigDecimal sum = BigDecimal.ZERO;
        // The total is recomputed from type 2 and type 4 rows, now including the negative
        // deduction rows. For example, 5 + 30 - 10 = 25.
        for (CalculationNodeSubElement calculationNodeSubElement : curCalculationNodeSubElement) {
            if (calculationNodeSubElement.getType() == 2 || calculationNodeSubElement.getType() == 4) {
                sum = sum.add(calculationNodeSubElement.getCost());
            }
        }

        // Only the first type 1 row is updated, which is the total row sumOneNode appended.
        for (CalculationNodeSubElement calculationNodeSubElement : curCalculationNodeSubElement) {
            if (calculationNodeSubElement.getType() == 1) {
                calculationNodeSubElement.setPrice(sum);
                calculationNodeSubElement.setCost(sum);
                break;
            }
        }

        //主物料要调整数量
        if (!CadEmptyUtils.isEmpty(mainAndCoByProductMap) && mainAndCoByProductMap.containsKey(materialKeycol)) {
            for (CalculationNodeSubElement calculationNodeSubElement : curCalculationNodeSubElement) {
                // 取转换率
                BigDecimal qtyRate = this.getQtyRate(materialKeycol, mainAndCoByProductMap);
                // For example, rate 0.8 on the total row with quantity 1 and price 25 gives
                // quantity 0.8 and cost 20.
                calculationNodeSubElement.setQty(calculationNodeSubElement.getQty().multiply(qtyRate).setScale(standCostCalcParam.getPriceprecision(), ROUND_HALF_UP));
                calculationNodeSubElement.setCost(calculationNodeSubElement.getQty().multiply(calculationNodeSubElement.getPrice()).setScale(standCostCalcParam.getPriceprecision(), ROUND_HALF_UP));
                if (calculationNodeSubElement.getType() == 1) {//合计行记录数量
                    // The adjusted total quantity is kept per keycol for the parent's step in
                    // sumOneNode, which multiplies this child's price by it.
                    mainMaterilAndQty.put(materialKeycol, calculationNodeSubElement.getQty());
                }
            }
        }
    }

    /**
     * 获取联产品系数乘积
     */
    private BigDecimal getQtyRate(String materialKeycol, Map<String, Map<String, BigDecimal>> mainAndCoByProductMap) {
        // The rate is 1 when the keycol or the map is empty, or when the material has no
        // co-product entries.
        if (CadEmptyUtils.isEmpty(materialKeycol) || CadEmptyUtils.isEmpty(mainAndCoByProductMap)) {
            return BigDecimal.ONE;
        }

        Map<String, BigDecimal> coByProductMap = mainAndCoByProductMap.get(materialKeycol);
        if (CadEmptyUtils.isEmpty(coByProductMap)) {
            return BigDecimal.ONE;
        }
        // The rate equals P / (P + Σ P/qᵢ), which is 1 / (1 + Σ 1/qᵢ). For example, with q = 2 and
        // 4: P = 8, total = 8 + 4 + 2 = 14, and rate ≈ 0.5714285714. A zero q makes divide throw
        // ArithmeticException.
        BigDecimal mutipleQty = BigDecimal.ONE;
        for (Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
            BigDecimal cqty = coByProduct.getValue();
            mutipleQty = mutipleQty.multiply(cqty);
        }
        BigDecimal totalCount = mutipleQty;
        for (Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
            BigDecimal byProductQty = coByProduct.getValue();
            BigDecimal cqty = BigDecimal.ONE.divide(byProductQty, CALC_SCALE, ROUND_HALF_UP);
            totalCount = totalCount.add(mutipleQty.multiply(cqty));
        }
        return mutipleQty.divide(totalCount, CALC_SCALE, ROUND_HALF_UP);
    }

    /**
     * 设置子要素
     *
     * @param subElement
     * @param material
     **/
    private void setSubElement(CalculationNodeSubElement subElement, Material material) {
        // Material-specific defaults come from materialSubElementMap. A null slot in the array
        // leaves the current value as it is, and with no entry for the material the common
        // defaults are used.
        Long[] data = materialSubElementMap.get(material.getMaterialId());
        if (data == null) {
            subElement.setElement(commonElement);
            subElement.setSubElement(commonSubElement);
        } else {
            if (data[0] != null) {
                subElement.setElement(data[0]);
            }
            if (data[1] != null) {
                subElement.setSubElement(data[1]);
            }
        }
    }

    /**
     * 合并子项
     *
     * @param mergeMap
     * @param subNode
     * @param unitQty
     **/
    private void mergeSubItems(Map<String, CalculationNodeSubElement> mergeMap, CalculationNode subNode, BigDecimal unitQty) {
        List<CalculationNodeSubElement> subElementList = subNode.getSubElementList();
        for (CalculationNodeSubElement subElement : subElementList) {
            // The child's own-level and previous-level rows both become previous-level rows here.
            // For example, quantity 2 and cost 10 under unit quantity 3 become 6 and 30.
            if (subElement.getType() == 3 || subElement.getType() == 2) {
                CalculationNodeSubElement subElement1 = subElement.copy();
                subElement1.setType(3); // 前阶道
                subElement1.setQty(subElement1.getQty().multiply(calcQty(subElement.getProcessStage(), unitQty)));
                subElement1.setCost(subElement1.getCost().multiply(calcQty(subElement.getProcessStage(), unitQty)).setScale(standCostCalcParam.getPriceprecision(), ROUND_HALF_UP));
                // The merge key is the sub-element plus the material text, plus resource and calc
                // basis when a resource is set, plus process stage when the option is on. So stage
                // "B" rows merge only with other stage "B" rows.
                String key = String.valueOf(subElement1.getSubElement());
                if (subElement1.getMaterial() != null) {
                    key += ("@" + subElement1.getMaterial().toString());
                }
                if (subElement1.getResourceId() != 0) {
                    if (!this.consiPrepareProcessSatge) {
                        key += ("@" + subElement1.getResourceId() + "@" + subElement1.getCalcbasis());
                    } else {
                        key += ("@" + subElement1.getResourceId() + "@" + subElement1.getCalcbasis() + "@" + subElement1.getProcessStage());
                    }
                }
                // Matching rows only add quantity and cost. The price and operation fields of the
                // first stored row are kept.
                if (mergeMap.containsKey(key)) {
                    CalculationNodeSubElement subElement2 = mergeMap.get(key);
                    subElement2.setQty(subElement1.getQty().add(subElement2.getQty()));
                    subElement2.setCost(subElement1.getCost().add(subElement2.getCost()));
                } else {
                    //清除工序相关信息，以便汇总
                    if (!this.consiPrepareProcessSatge) {
                        subElement1.setActivityId(0L);
                        subElement1.setProcessSeq("");
                        subElement1.setOperationNo("");
                        subElement1.setOperationId(0L);
                        subElement1.setOperationDesc("");
                        subElement1.setOperationDesc("");
                        subElement1.setResWorkCenterId(0L);
                    } else {
                        //不是前阶段部分，工序相关信息清理汇总
                        if (!"B".equals(subElement1.getProcessStage())) {
                            subElement1.setActivityId(0L);
                            subElement1.setProcessSeq("");
                            subElement1.setOperationNo("");
                            subElement1.setOperationId(0L);
                            subElement1.setOperationDesc("");
                            subElement1.setOperationDesc("");
                            subElement1.setResWorkCenterId(0L);
                        }
                    }
                    mergeMap.put(key, subElement1);
                }
            }
        }
    }

    /**
     * 计算物料成本
     *
     * @param node
     **/
    private void calcMaterialCost(CalculationNode node) {
        // 没有BOM或按采购取价时，取采购单价
        if (node.getBomId() == 0 && node.getExpandBomId() == 0 && !standCostCalcParam.isTrackCalc() || node.getMaterial().isPurPrice()) {  //采购单价
            // && binds tighter than ||, so a purchase-price material always takes this path. A
            // node with no BOM and no expand BOM takes it only when track calculation is off.
            List<DynamicObject> priceObjs = findPurPriceByMaterial(node.getMaterial());
            for (DynamicObject entryObj : priceObjs) {
                // With no price found, the list holds one null. calcOneSubItemPrice then adds a
                // zero-price row with the default sub-element, so the node still gets a row.
                calcOneSubItemPrice(entryObj, node, BigDecimal.ONE, BigDecimal.ONE, Boolean.FALSE, Boolean.FALSE);
            }
        } else {  //进行加工，计算加工费
            logger.info("工艺路线计算，当前节点keycol：{}，父节点bomid：{}，虚拟件：{}。", node.getMaterial().getKeycol(), node.getParentBomId(), standCostCalcParam.getVirtualMaterials());

            //计算工艺路线的成本
            // 虚拟件不计算工艺路线
            if (node.getParentBomId() != 0L && standCostCalcParam.getVirtualMaterials().contains(node.getMaterial().getKeycol())) {
                // A virtual material under a parent returns before route and material costs, so it
                // gets no own-level rows.
                logger.info("虚拟件：{}，不计算工艺路线。", node.getMaterial().getKeycol());
                return;
            }

            // Route cost rows were preloaded by prepareProcessRouterCost. The copies become
            // own-level rows so the shared route rows are not changed.
            String routeKey = processRouteCost.findProcessRoute(node.getMaterial().getKeycol());
            List<CalculationNodeSubElement> routeCostList = processRouteCost.findProcessRouteCostNew(routeKey);

            if (routeCostList != null) {
                for (CalculationNodeSubElement subElement : routeCostList) {
                    CalculationNodeSubElement subElement1 = subElement.copy();
                    subElement1.setType(2);
                    node.getSubElementList().add(subElement1);
                }
            }


            // 不允许委外时只计算物料费用
            if (!node.getMaterial().isEnableoutsource()) {
                // Both branches add the material cost rows; the outsourcing branch then adds
                // outsourcing prices as well.
                partMaterialCost(node);
            } else {
                // 允许委外时先计算物料费用，再取委外价
                partMaterialCost(node);
                //找委外价
                List<DynamicObject> priceObjs = findProdPriceByMaterial(node.getMaterial());
                // With no outsourcing price, only the route and material cost rows remain.
                if (priceObjs == null || CadEmptyUtils.isEmpty(priceObjs)) {
                    return;
                }

                // 委外加工费只取第一条记录，附加费用取全部记录
                calcOneSubItemPrice(priceObjs.get(0), node, BigDecimal.ONE, priceObjs.get(0).getBigDecimal("bat"), Boolean.TRUE, Boolean.FALSE);

                // Every outsourcing price row is passed again as an additional charge.
                // calcOneSubItemPrice skips rows without an extra sub-element id.
                for (DynamicObject priceObj : priceObjs) {
                    calcOneSubItemPrice(priceObj, node, BigDecimal.ONE, priceObj.getBigDecimal("bat"), Boolean.TRUE, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * 计算物料费用
     *
     * @param node
     **/
    private void partMaterialCost(CalculationNode node) {
        // 找对应的BOM
        long bomId = node.getBomId() != 0L ? node.getBomId() : node.getExpandBomId();
        // The node's own BOM is used, or the expand BOM when the node has none. Each failed check
        // below only logs and adds no row.
        DynamicObject objSetting = tree.getBomSetting(bomId);
        if (objSetting == null) {
            write2Log(String.format(ResManager.loadKDString("未找到BOM“%s”的成本BOM设置信息。", "StandCostCalculate_2", "macc-cad-algox"), bomId));
            return;
        }

        if (objSetting.getLong("chargedefsubelement.id") == 0) {
            write2Log(String.format(ResManager.loadKDString("BOM“%s”的成本BOM设置信息没有设置“物料费用默认子要素”信息。", "StandCostCalculate_3", "macc-cad-algox"), bomId));
            return;
        }

        if (objSetting.getBigDecimal("chargestdrate") == null) {
            write2Log(String.format(ResManager.loadKDString("BOM“%s”的成本BOM设置信息没有设置“物料费用标准费率”信息。", "StandCostCalculate_4", "macc-cad-algox"), bomId));
            return;
        }

        long subElementId = objSetting.getLong("chargedefsubelement.id");

        // The sub-element must be enabled in the cost type's element type, because its element is
        // looked up from that map.
        if (!subElement2ElementMap.containsKey(subElementId)) {
            write2Log(String.format(ResManager.loadKDString("数据错误，没有找到子要素“%s”对应的成本要素。", "StandCostCalculate_5", "macc-cad-algox"), subElementId));
            return;
        }

        long elmentId = subElement2ElementMap.get(subElementId);
        BigDecimal defRate = objSetting.getBigDecimal("chargestdrate");

        BigDecimal cost = BigDecimal.ZERO;
        // 找末级物料，算总费用之和
        for (CalculationNode subNode : node.getSubNodes()) {
            // Only leaf children count toward the material cost base.
            if (!subNode.isLeaf()) {
                continue;
            }

            // A child with no purchase price yields a list holding one null, which is skipped
            // below and adds nothing.
            List<DynamicObject> priceObjs = findPurPriceByMaterial(subNode.getMaterial());
            for (DynamicObject entryObj : priceObjs) {
                if (entryObj == null) {
                    continue;
                }

                // Each price is multiplied by the child's unit quantity and rounded. For example,
                // 10 × 2 + 4 × 0.5 = 22, and rate 5 then gives 22 × 5 / 100 = 1.1.
                cost = cost.add(entryObj.getBigDecimal("price")
                        .multiply(subNode.getUnitQty()).setScale(standCostCalcParam.getPriceprecision(), ROUND_HALF_UP));
            }
        }
        // 计算费用 百元费用
        cost = cost.multiply(defRate).divide(THOUSAND, standCostCalcParam.getPriceprecision(), ROUND_HALF_UP);
        // 加入到要素子项中
        CalculationNodeSubElement subElement = new CalculationNodeSubElement();
        subElement.setElement(elmentId);
        subElement.setSubElement(subElementId);
        if (subElementId == objSetting.getLong("chargedefsubelement.id")) {
            subElement.setMaterial(node.getMaterial());
        }
        subElement.setQty(BigDecimal.ONE);
        subElement.setPrice(cost);
        subElement.setCost(cost);
        // The material cost is added as a single own-level row with quantity 1 and price equal to
        // cost.
        subElement.setType(2);
        node.getSubElementList().add(subElement);
    }

    /**
     * @param entryObj、node、unitQty、batch、isOutSource、isAdditional
     * @return void
     * @Description 计算一个要素子项
     **/
    private void calcOneSubItemPrice(DynamicObject entryObj, CalculationNode node, BigDecimal unitQty, BigDecimal batch, Boolean isOutSource, Boolean isAdditional) {
        // There are three modes. Additional mode uses the extra sub-element and amount. A price
        // row gives price divided by batch. A null row gives zero price with default sub-elements.
        BigDecimal price = BigDecimal.ZERO;
        CalculationNodeSubElement subElement = new CalculationNodeSubElement();
        if (isAdditional) {
            long extSubElementId = entryObj.getLong("extsubelementId");
            // An additional row without an extra sub-element id adds nothing.
            if (CadEmptyUtils.isEmpty(extSubElementId)) {
                return;
            }

            long extElementId = entryObj.getLong("extelementId");
            price = entryObj.getBigDecimal("amount");

            subElement.setElement(extElementId);
            subElement.setSubElement(extSubElementId);
        } else if (entryObj != null) {
            // A zero batch is replaced by 1. For example, price 120 over batch 100 gives 1.2 at
            // scale 10.
            price = NumberUtils.divide(entryObj.getBigDecimal("price"), batch.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : batch,
                    standCostCalcParam.getBizLogger(), ResManager.loadKDString("价格批量为0", "StandCostCalculate_6", "macc-cad-algox"), CALC_SCALE);
            subElement.setElement(entryObj.getLong("elementId"));
            subElement.setSubElement(entryObj.getLong("subelementId"));
        } else {
            setSubElement(subElement, node.getMaterial());
        }
        // Cost is unit quantity times price, rounded to price precision. For example, 1 × 1.2 =
        // 1.20 at precision 2.
        BigDecimal cost = unitQty.multiply(price).setScale(standCostCalcParam.getPriceprecision(), ROUND_HALF_UP);
        subElement.setQty(unitQty);
        subElement.setPrice(price);
        subElement.setCost(cost);
        subElement.setType(2);   // 本阶费用
        // Outsourcing rows always carry the node's material. Rows on a leaf also do when their
        // element is among the status C elements in itemMap.
        if (isOutSource) {
            subElement.setMaterial(node.getMaterial());
        }
        DynamicObject elementObj = itemMap.get(subElement.getElement());
        if (elementObj != null && node.isLeaf()) {
            subElement.setMaterial(node.getMaterial());
        }
        node.getSubElementList().add(subElement);
    }

    /**
     * 计算单位耗用量
     **/
    private void calcUnitQty() {
        //计算规则参数
        DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());

        // Only nodes with a parent BOM are recalculated; the root keeps whatever unit quantity it
        // already had.
        for (CalculationNode node : tree.getNodeList()) {
            if (node.getParentBomId() != 0L) {
                DynamicObject objSetting = tree.getBomSetting(node.getParentBomId());
                boolean isLossRate = false, isYield = false;
                // Without a BOM setting, loss and yield stay off, unless the rule parameter below
                // switches them on.
                String lossRateFormula = "1";
                if (objSetting != null) {
                    isLossRate = objSetting.getBoolean("considersubmaterialloss");
                    lossRateFormula = objSetting.getString("lossrateformula");
                    isYield = objSetting.getBoolean("consideryieldrate");
                }
                //按照规则参数计算
                if (standCostCalcParam.isStartBomRuleCalc() && bomRuleSettingObj != null) {
                    isLossRate = bomRuleSettingObj.getBoolean("considersubmaterialloss");
                    lossRateFormula = bomRuleSettingObj.getString("lossrateformula");
                    isYield = bomRuleSettingObj.getBoolean("consideryieldrate");
                }
                BigDecimal z = node.getQtynumerator();
                BigDecimal m = node.getQtydenominator();
                // The unit quantity starts as numerator over denominator at scale 10.
                BigDecimal unitQty = NumberUtils.divide(z, m, standCostCalcParam.getBizLogger(),
                        String.format(ResManager.loadKDString("BOM“%1$s”物料“%2$s”子项的分母为0。", "StandCostCalculate_21", "macc-cad-algox"),
                                node.getParentBomId(), node.getMaterial().getMaterialId()), CALC_SCALE);
                if (isLossRate) {
                    // For type "A", formula "2" divides by (1 - scrap) and any other formula
                    // multiplies by (1 + scrap). For example, 2 with scrap 0.05 gives 2.1052631579
                    // or 2.1. A scrap rate of 1 with formula "2" makes divide throw
                    // ArithmeticException.
                    if ("A".equals(node.getQtytype())) {
                        //按比例就要注意单据公式设置去除损耗
                        if ("2".equals(lossRateFormula)) {
                            unitQty = unitQty.divide(BigDecimal.ONE.subtract(node.getScraprate()), CALC_SCALE, ROUND_HALF_UP);
                        } else {
                            unitQty = unitQty.multiply(BigDecimal.ONE.add(node.getScraprate())).setScale(CALC_SCALE, ROUND_HALF_UP);
                        }
                    } else if ("B".equals(node.getQtytype())) {
                        // Types "B" and "C" add the fixed scrap. For example, 2 + 0.5 = 2.5.
                        unitQty = unitQty.add(node.getFixscrap());
                    } else if ("C".equals(node.getQtytype())) {
                        unitQty = unitQty.add(node.getFixscrap());
                    }
                }
                if (isYield) {
                    // Yield divides the quantity. For example, 2.1 / 0.9 = 2.3333333333. A zero
                    // yield rate makes divide throw ArithmeticException.
                    unitQty = unitQty.divide(node.getYieldrate(), CALC_SCALE, ROUND_HALF_UP);
                }
                node.setUnitQty(unitQty);
            }
        }
        write2Log(String.format(ResManager.loadKDString("计算BOM单位耗用量,节点数%s", "StandCostCalculate_8", "macc-cad-algox"), tree.getNodeList().size()));
    }

    /**
     * 根据bomid和子项物料获取阶梯用量
     *
     * @param node
     */
    public BigDecimal ladderedQty(CalculationNode node, boolean isLossRate, String lossRateFormula) {
        // The query finds quantity entries of the parent BOM for this material that are valid on
        // the calc date. Rows are sorted by batch start quantity and the first one is used.
        QFilter filter = new QFilter("id", "=", node.getParentBomId());
        filter.and("entry.entrymaterial.masterid", "=", node.getMaterial().getMaterialId());
        filter.and("entry.qtyentry.qtyentryvaliddate", "<=", standCostCalcParam.getCalcDate());
        filter.and("entry.qtyentry.qtyentryinvaliddate", ">=", standCostCalcParam.getCalcDate());

        DynamicObjectCollection ladderedQtyCol = QueryServiceHelper.query("kd.macc.cad.algox.function.getSubItemList", "cad_costbom",
                "entry.entrymaterial.masterid,entry.qtyentry.qtyentryqtynumerator,entry.qtyentry.qtyentryqtydenominator," +
                        "entry.qtyentry.qtyentryfixscrap,entry.qtyentry.qtyentryscraprate,entry.qtyentry.qtyentryisstepfix",
                new QFilter[]{filter}, "entry.qtyentry.qtyentrybatchstartqty");
        if (ladderedQtyCol.size() == 0) {
            // With no matching entry, the unit quantity from calcUnitQty is returned unchanged.
            return node.getUnitQty();
        }

        DynamicObject ladderedQtyObj = ladderedQtyCol.get(0);

        BigDecimal z = ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryqtynumerator");
        BigDecimal m = ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryqtydenominator");
        BigDecimal unitQty = NumberUtils.divide(z, m, standCostCalcParam.getBizLogger(),
                String.format(ResManager.loadKDString("BOM“%1$s”物料“%2$s”子项阶梯用量的分母为0。", "StandCostCalculate_19", "macc-cad-algox"),
                        node.getParentBomId(), node.getMaterial().getMaterialId()), CALC_SCALE);

        // A step-fixed entry adds fixed scrap. For example, 3/2 + 0.2 = 1.7.
        if (ladderedQtyObj.getBoolean("entry.qtyentry.qtyentryisstepfix")) {
            // 阶梯固定损耗
            unitQty = unitQty.add(ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryfixscrap"))
                    .setScale(CALC_SCALE, ROUND_HALF_UP);
        } else {
            // 阶梯损耗率
            BigDecimal scrapRate = ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryscraprate");
            // Otherwise the scrap rate follows the same formula choice. For example, 1.5 / 0.9 =
            // 1.6666666667 with formula "2", or 1.5 × 1.1 = 1.65 otherwise.
            if ("2".equals(lossRateFormula)) {
                unitQty = unitQty.divide(BigDecimal.ONE.subtract(scrapRate), CALC_SCALE, ROUND_HALF_UP);
            } else {
                unitQty = unitQty.multiply(scrapRate.add(BigDecimal.ONE)).setScale(CALC_SCALE, ROUND_HALF_UP);
            }
        }

        return unitQty;
    }

    /**
     * 返回物料默认子要素列表
     **/
    public Map<Long, Long[]> getSubItemList(Set<Long> materialId, Long costtypeId) {
        // 根据成本类型获取组织
        List<Long> orgIds = CostTypeHelper.getOrgByCostType(costtypeId);
        // Returns null when the cost type has no org. Otherwise only the first org is used to read
        // the material defaults.
        if (CadEmptyUtils.isEmpty(orgIds)) {
            logger.info("根据成本类型未找到核算组织：{}", costtypeId);
            return null;
        } else {
            Map<Long, Long[]> matSubEleMap = ElementHelper.getDefSubEles(orgIds.get(0), materialId);
            write2Log(String.format(ResManager.loadKDString("获取物料子要素信息%s个。", "StandCostCalculate_11", "macc-cad-algox"), matSubEleMap.size()));
            return matSubEleMap;
        }
    }

    /**
     * 获取成本类型对应的要素类型维护信息
     **/
    public void getSubItemList() {
        // 找到此成本类型的要素类型id
        QFilter filter = new QFilter("id", "=", standCostCalcParam.getCostTypeId());
        // Only a cost type with status C is accepted; otherwise the calculation stops with
        // KDBizException.
        filter.and("status", "=", "C");
        DynamicObjectCollection costTypeCol = QueryServiceHelper.query("kd.macc.cad.algox.function.getSubItemList", "cad_costtype",
                "elementtype.id", new QFilter[]{filter}, null);
        if (costTypeCol.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("获取分配标准分配中，请稍候。", "StandCostCalculate_10", "macc-cad-algox"));
        }
        long elementTypeId = costTypeCol.get(0).getLong("elementtype.id");
        // 找到要素类型维护信息
        filter = new QFilter("elementtype.id", "=", elementTypeId);
        // Only enabled sub-elements enter the maps, so rows with other sub-elements are dropped in
        // sumOneNode.
        QFilter enableFilter = new QFilter("subelement.enable", "=", true);
        DynamicObjectCollection item2SubElement = QueryServiceHelper.query("kd.macc.cad.algox.function.getSubItemList", "cad_elementdetail",
                "element.id,subelement.id,subelement.defaultvalue,subelement.type", new QFilter[]{filter, enableFilter}, null);
        // subElement2ElementMap is rebuilt on each call, while subElementTypeMap keeps entries
        // from earlier calls.
        subElement2ElementMap = new HashMap<>();
        for (DynamicObject obj : item2SubElement) {
            subElement2ElementMap.put(obj.getLong("subelement.id"), obj.getLong("element.id"));
            subElementTypeMap.put(obj.getLong("subelement.id"), obj.getString("subelement.type"));
            // A default sub-element of type "001" becomes the common default. If several match,
            // the last one read wins.
            if (obj.getBoolean("subelement.defaultvalue") && "001".equals(obj.getString("subelement.type"))) {
                commonSubElement = obj.getLong("subelement.id");
                commonElement = obj.getLong("element.id");
            }
        }
    }

    /**
     * 获取成本要素数据
     **/
    private void getItemList() {
        // Elements with status C are keyed by id. calcOneSubItemPrice uses a hit here to tag leaf
        // rows with their material.
        QFilter filter = new QFilter("status", "=", "C");
        DynamicObjectCollection items = QueryServiceHelper.query("kd.macc.cad.algox.function.getItemList", "cad_element",
                "id,type", new QFilter[]{filter}, null);
        itemMap = new HashMap<>();
        for (DynamicObject itemObj : items) {
            itemMap.put(itemObj.getLong("id"), itemObj);
        }
        write2Log(String.format(ResManager.loadKDString("获取成本要素%s个。", "StandCostCalculate_12", "macc-cad-algox"), itemMap.size()));
    }

    /**
     * 根据物料查询委外单价
     *
     * @param material
     * @return 委外单价，未找到时返回null
     **/
    private List<DynamicObject> findProdPriceByMaterial(Material material) {
        // Returns null, not an empty list, when no outsourcing price is cached, so callers must
        // check for null.
        String keycol = material.getKeycol();
        List<DynamicObject> priceList = matKeycolOutPriceMap.get(keycol);
        if (CadEmptyUtils.isEmpty(priceList)) {
            return null;
        }
        return priceList;
    }


    /**
     * @param material
     * @return 标准单价
     **/
    private List<DynamicObject> findPurPriceByMaterial(Material material) {
        // 未找到价格时返回只含一个null的列表
        List<DynamicObject> subItems = new ArrayList<>();
        // Returns the map's own list when present. On a miss it returns a new list holding one
        // null, so callers loop once with a null entry.
        String keycol = material.getKeycol();
        List<DynamicObject> priceList = matKeycolPurPriceMap.get(keycol);
        if (CadEmptyUtils.isEmpty(priceList)) {
            subItems.add(null);
            return subItems;
        }
        return priceList;
    }

    /**
     * 日志输出
     *
     * @param desc
     **/
    private void write2Log(String desc, Boolean... isWriteToDb) {
        // Output happens only with exactly one flag: FALSE writes to the application log, and TRUE
        // writes to the business logger when one exists. Calls without a flag produce no output.
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
            logger.info(String.format("卷算（BOM树）:%s", desc));
        }
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE)
                && this.standCostCalcParam != null && this.standCostCalcParam.getBizLogger() != null) {
            this.standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("卷算（BOM树）", "StandCostCalculate_15", "macc-cad-algox"), desc);
        }
    }

    /**
     * 日志输出
     *
     * @param desc
     **/
    private void write2LogNew(String desc, long startTime, long endTime, Boolean... isWriteToDb) {
        // Same flag rule as write2Log, but the business log entry also records the start and end
        // times.
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
            logger.info(String.format("卷算（BOM树）:%s", desc));
        }
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE)
                && this.standCostCalcParam != null && this.standCostCalcParam.getBizLogger() != null) {
            this.standCostCalcParam.getBizLogger().writeInfoNew(ResManager.loadKDString("卷算（BOM树）", "StandCostCalculate_15", "macc-cad-algox"), desc, startTime, endTime);
        }
    }

    /**
     * 获取委外价
     *
     * @return
     */
    public Map<String, List<DynamicObject>> getMatKeycolOutPriceMap(List<String> outSourceMaterialKeyCols) {
        //从当前成本类型和核算成本类型中取价格
        List<Long> costTypeIds = new ArrayList<>(2);
        // Prices are read from both the current and the accounting cost type. The ids are then cut
        // down to the param's allowed outsourcing price objects.
        costTypeIds.add(this.standCostCalcParam.getCostTypeId());
        costTypeIds.add(this.standCostCalcParam.getHsCostTypeId());
        List<Long> outPriceIds = StdCalculateHelper.getOutPriceIds(costTypeIds, outSourceMaterialKeyCols, this.standCostCalcParam.getCalcDate());
        outPriceIds.retainAll(this.standCostCalcParam.getOutPriceObjIds());
        QFilter filter = new QFilter("id", "in", outPriceIds);
        filter.and(new QFilter("keycol", "in", outSourceMaterialKeyCols));
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        DynamicObjectCollection outPriceObjs = StdCalculateHelper.getOutPriceObjs(filter.toArray());
        // Rows are grouped by keycol, and price rule and price id are written back into the param.
        // With several rows for one keycol, the last row's values remain.
        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(priceObj);
            //取自核算成本类型的价格，取价规则记为委外标准成本
            long costtype = priceObj.getLong("costtype");
            // A row from the accounting cost type is recorded with the outsourcing standard cost
            // rule instead of its own rule.
            if (this.standCostCalcParam.getHsCostTypeId().equals(costtype)) {
                this.standCostCalcParam.getMaterialPriceRuleMap().put(keycol, PriceRuleConstants.OUTPRI_STDCOST_ID);
            } else {
                this.standCostCalcParam.getMaterialPriceRuleMap().put(keycol, priceObj.getLong("pricerule"));
            }
            this.standCostCalcParam.getMaterialPriceIdMap().put(keycol, priceObj.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("获取产品委外价目表%s个。", "StandCostCalculate_30", "macc-cad-algox"), outPriceObjs.size()));
        return purPriceMap;
    }

    public Map<String, List<DynamicObject>> getMatKeycolOutPriceMapForDimension(List<String> outMaterialKeyCols, Map<String, String> actualKeycolMap) {
        Map<String, List<DynamicObject>> matKeycolActualOutPriceMap = getMatKeycolActualOutPriceMap(actualKeycolMap);
        Map<String, List<DynamicObject>> outPriceMap = new HashMap<>(16);
        int count = 0;

        for (String outMaterialKeyCol : outMaterialKeyCols) {
            // Keycols with no actual mapping are skipped, as are repeats already filled from an
            // earlier occurrence in the list.
            if (!actualKeycolMap.containsKey(outMaterialKeyCol) || outPriceMap.containsKey(outMaterialKeyCol)) {
                continue;
            }

            String actualKeycol = actualKeycolMap.get(outMaterialKeyCol);
            List<DynamicObject> dynamicObjects = matKeycolActualOutPriceMap.get(actualKeycol);
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            // All rows of the actual keycol are copied under the original keycol. Price rule and
            // id come from the first row, and count counts materials filled.
            DynamicObject dynamicObject = dynamicObjects.get(0);
            outPriceMap.computeIfAbsent(outMaterialKeyCol, p -> new ArrayList<>()).addAll(dynamicObjects);
            this.standCostCalcParam.getMaterialPriceRuleMap().put(outMaterialKeyCol, dynamicObject.getLong("pricerule"));
            this.standCostCalcParam.getMaterialPriceIdMap().put(outMaterialKeyCol, dynamicObject.getLong("id"));
            ++count;
        }
        write2Log(String.format(ResManager.loadKDString("获取产品委外价目表%s个。", "StandCostCalculate_30", "macc-cad-algox"), count));
        return outPriceMap;
    }

    public Map<String, List<DynamicObject>> getMatKeycolActualOutPriceMap(Map<String, String> actualKeycolMap) {
        // An empty mapping gives an empty map without querying. The result is keyed by actual
        // keycol, not by the original keycol.
        Map<String, List<DynamicObject>> outPriceMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(actualKeycolMap)) {
            return outPriceMap;
        }

        //从当前成本类型和核算成本类型中取价格
        List<Long> costTypeIds = new ArrayList<>(2);
        costTypeIds.add(this.standCostCalcParam.getCostTypeId());
        costTypeIds.add(this.standCostCalcParam.getHsCostTypeId());
        List<String> keycols = new ArrayList<>(10);
        keycols.addAll(actualKeycolMap.values());
        List<Long> outPriceIds = StdCalculateHelper.getOutPriceIds(costTypeIds, keycols, this.standCostCalcParam.getCalcDate());
        outPriceIds.retainAll(this.standCostCalcParam.getOutPriceObjIds());
        QFilter filter = new QFilter("id", "in", outPriceIds);
        filter.and(new QFilter("keycol", "in", actualKeycolMap.values()));
        DynamicObjectCollection outPriceObjs = StdCalculateHelper.getOutPriceObjs(filter.toArray());
        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            outPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(priceObj);
        }
        return outPriceMap;
    }

    /**
     * 采购标准价
     */
    public Map<String, List<DynamicObject>> getMatKeycolPurPriceMap(List<String> purMaterialKeyCols) {
        //从当前成本类型和核算成本类型中取采购价
        List<Long> costTypeIds = new ArrayList<>(2);
        // Purchase prices are read from both the current and the accounting cost type, limited to
        // the param's allowed purchase price ids and the given keycols.
        costTypeIds.add(this.standCostCalcParam.getCostTypeId());
        costTypeIds.add(this.standCostCalcParam.getHsCostTypeId());
        List<Long> purPriceIds = StdCalculateHelper.getPurPriceIds(costTypeIds, purMaterialKeyCols, this.standCostCalcParam.getCalcDate());
        purPriceIds.retainAll(this.standCostCalcParam.getPruPriceObjIds());
        QFilter filter = new QFilter("id", "in", purPriceIds);
        filter.and(new QFilter("keycol", "in", purMaterialKeyCols));
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        DynamicObjectCollection outPriceObjs = StdCalculateHelper.getPurPriceObjs(filter.toArray());
        // Each keycol's rule and price id are taken from its rows, so with several rows the last
        // row's values remain.
        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(priceObj);
            this.standCostCalcParam.getMaterialPriceRuleMap().put(keycol, priceObj.getLong("pricerule"));
            this.standCostCalcParam.getMaterialPriceIdMap().put(keycol, priceObj.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("获取物料标准价目表%s个。", "StandCostCalculate_22", "macc-cad-algox"), outPriceObjs.size()));
        return purPriceMap;
    }

    /***
     * 采购价格根据维度获取
     * @param purMaterialKeyCols
     * @param actualKeycolMap
     * @return
     */
    public Map<String, List<DynamicObject>> getMatKeycolPurPriceMapForDimension(List<String> purMaterialKeyCols, Map<String, String> actualKeycolMap) {
        Map<String, List<DynamicObject>> matKeycolActualPurPriceMap = getMatKeycolActualPurPriceMap(actualKeycolMap);
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        int count = 0;
        // Works like the outsourcing dimension lookup: each keycol is filled once from its actual
        // keycol's rows, with rule and id from the first row.
        for (String purMaterialKeyCol : purMaterialKeyCols) {
            if (!actualKeycolMap.containsKey(purMaterialKeyCol)) {
                continue;
            }
            String actualKeycol = actualKeycolMap.get(purMaterialKeyCol);
            if (purPriceMap.containsKey(purMaterialKeyCol)) {
                continue;
            }
            List<DynamicObject> dynamicObjects = matKeycolActualPurPriceMap.get(actualKeycol);
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            DynamicObject dynamicObject = dynamicObjects.get(0);
            purPriceMap.computeIfAbsent(purMaterialKeyCol, p -> new ArrayList<>()).addAll(dynamicObjects);
            this.standCostCalcParam.getMaterialPriceRuleMap().put(purMaterialKeyCol, dynamicObject.getLong("pricerule"));
            this.standCostCalcParam.getMaterialPriceIdMap().put(purMaterialKeyCol, dynamicObject.getLong("id"));
            ++count;
        }
        write2Log(String.format(ResManager.loadKDString("获取物料标准价目表%s个。", "StandCostCalculate_22", "macc-cad-algox"), count));
        return purPriceMap;
    }

    /***
     * 采购价格根据维度获取
     * @param actualKeycolMap
     * @return
     */
    public Map<String, List<DynamicObject>> getMatKeycolActualPurPriceMap(Map<String, String> actualKeycolMap) {
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(actualKeycolMap)) {
            return purPriceMap;
        }
        //只从当前成本类型中取价格
        List<Long> costTypeIds = new ArrayList<>(2);
        // Unlike getMatKeycolPurPriceMap, only the current cost type is queried here.
        costTypeIds.add(this.standCostCalcParam.getCostTypeId());
        List<String> keycols = new ArrayList<>(10);
        keycols.addAll(actualKeycolMap.values());
        List<Long> purPriceIds = StdCalculateHelper.getPurPriceIds(costTypeIds, keycols, this.standCostCalcParam.getCalcDate());
        purPriceIds.retainAll(this.standCostCalcParam.getPruPriceObjIds());
        QFilter filter = new QFilter("id", "in", purPriceIds);
        filter.and(new QFilter("keycol", "in", actualKeycolMap.values()));
        DynamicObjectCollection outPriceObjs = StdCalculateHelper.getPurPriceObjs(filter.toArray());
        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(priceObj);
        }
        return purPriceMap;
    }

    /**
     * 采购标准成本
     */
    public Map<String, List<DynamicObject>> getMatKeycolPurPriceMapByMatCostInfo(List<String> purMaterialKeyCols, Map<String, Long> purMatCostInfoMap) {
        // Without a material cost info map nothing is queried. Ids come from the accounting cost
        // type and must also be among the map's values.
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(purMatCostInfoMap)) {
            return purPriceMap;
        }
        List<Long> matCostIds = StdCalculateHelper.getMatCostIds(this.standCostCalcParam.getHsCostTypeId(), purMaterialKeyCols, this.standCostCalcParam.getCalcDate());
        matCostIds.retainAll(purMatCostInfoMap.values());
        QFilter filter = new QFilter("id", "in", matCostIds);
        filter.and(new QFilter("keycol", "in", purMaterialKeyCols));
        DynamicObjectCollection matCostInfoObjs = StdCalculateHelper.getMatCostInfoObjs(filter.toArray());
        for (DynamicObject matCostInfo : matCostInfoObjs) {

            String keycol = matCostInfo.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(matCostInfo);
            // Rows from material cost info are always recorded under the purchase standard cost
            // rule.
            this.standCostCalcParam.getMaterialPriceRuleMap().put(keycol, PriceRuleConstants.PUR_STDCOST_ID);
            this.standCostCalcParam.getMaterialPriceIdMap().put(keycol, matCostInfo.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("获取物料成本信息%s个。", "StandCostCalculate_31", "macc-cad-algox"), matCostInfoObjs.size()));
        return purPriceMap;
    }

    /**
     * 采购标准成本
     */
    public Map<String, List<DynamicObject>> getMatKeycolPurMatCostInfoForDimension(List<String> purMaterialKeyCols, Map<String, Long> purMatCostInfoMap, Map<String, String> actualKeycolMap) {
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        // With an empty cost info map nothing is filled. The logged count below is the number of
        // actual keycols found, not the number of materials filled.
        if (CadEmptyUtils.isEmpty(purMatCostInfoMap)) {
            return purPriceMap;
        }
        Map<String, List<DynamicObject>> matKeycolPurPriceMapByMatCostInfo = getMatKeycolPurPriceMapByMatCostInfo(actualKeycolMap, purMatCostInfoMap);
        for (String purMaterialKeyCol : purMaterialKeyCols) {
            if (!actualKeycolMap.containsKey(purMaterialKeyCol)) {
                continue;
            }
            String actualKeycol = actualKeycolMap.get(purMaterialKeyCol);
            if (purPriceMap.containsKey(purMaterialKeyCol)) {
                continue;
            }
            List<DynamicObject> dynamicObjects = matKeycolPurPriceMapByMatCostInfo.get(actualKeycol);
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            DynamicObject dynamicObject = dynamicObjects.get(0);
            purPriceMap.computeIfAbsent(purMaterialKeyCol, p -> new ArrayList<>()).addAll(dynamicObjects);
            this.standCostCalcParam.getMaterialPriceRuleMap().put(purMaterialKeyCol, PriceRuleConstants.PUR_STDCOST_ID);
            this.standCostCalcParam.getMaterialPriceIdMap().put(purMaterialKeyCol, dynamicObject.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("获取物料成本信息%s个。", "StandCostCalculate_31", "macc-cad-algox"), matKeycolPurPriceMapByMatCostInfo.size()));
        return purPriceMap;
    }

    /**
     * 采购标准成本
     */
    public Map<String, List<DynamicObject>> getMatKeycolPurPriceMapByMatCostInfo(Map<String, String> actualKeycolMap, Map<String, Long> purMatCostInfoMap) {
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        // Keyed by actual keycol. The result is mapped back to the original keycols by the caller.
        if (CadEmptyUtils.isEmpty(purMatCostInfoMap)) {
            return purPriceMap;
        }
        List<String> keycols = new ArrayList<>(10);
        keycols.addAll(actualKeycolMap.values());
        List<Long> matCostIds = StdCalculateHelper.getMatCostIds(this.standCostCalcParam.getHsCostTypeId(), keycols, this.standCostCalcParam.getCalcDate());
        matCostIds.retainAll(purMatCostInfoMap.values());
        QFilter filter = new QFilter("id", "in", matCostIds);
        filter.and(new QFilter("keycol", "in", actualKeycolMap.values()));
        DynamicObjectCollection matCostInfoObjs = StdCalculateHelper.getMatCostInfoObjs(filter.toArray());
        for (DynamicObject matCostInfo : matCostInfoObjs) {
            String keycol = matCostInfo.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(matCostInfo);
        }
        return purPriceMap;
    }

    /**
     * 联副产品成本
     *
     * @return
     */
    public Map<String, List<CalculationNodeSubElement>> getByMatKeycolByProdPriceObjMap() {
        Map<String, List<CalculationNodeSubElement>> map = new HashMap<>(16);
        // Without any co/by-products that have a BOM, an empty map is returned, and deductCost's
        // BOM branch then finds nothing.
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getCoByProductWithBom())) {
            return map;
        }

        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        filter.and(new QFilter("task", "=", standCostCalcParam.getTaskId()));
        filter.and(new QFilter("keycol", "in", standCostCalcParam.getCoByProductWithBom()));
        //只取本阶费用、前阶道和本阶半品的数据
        filter.and(new QFilter("entryentity.datatype", "in", new String[]{"2", "3", "4"}));
        // Rows come from the simulation results of the same cost type and task, limited to
        // own-level, previous-level and semi-finished rows.
        DynamicObjectCollection results = QueryServiceHelper.query("cad_calcsimulationresult",
                "keycol,entryentity.resource resource,entryentity.element element,entryentity.subelement subelement," +
                        "entryentity.qty qty,entryentity.price price,entryentity.stdprice stdprice,entryentity.submaterial submaterial," +
                        "entryentity.submatvers submatvers,entryentity.subauxproperty subauxproperty,entryentity.sublot sublot," +
                        "entryentity.subconfiguredcode subconfiguredcode,entryentity.subtracknumber subtracknumber," +
                        "entryentity.subproject subproject,entryentity.subkeycol subkeycol,entryentity.subkeycolid subkeycolid,entryentity.activity activity,entryentity.datatype datatype,entryentity.calcbasis calcbasis",
                filter.toArray());

        for (DynamicObject result : results) {
            CalculationNodeSubElement calculationNodeSubElement = new CalculationNodeSubElement();
            Material material = new Material();
            material.setMaterialId(result.getLong("submaterial"));
            material.setMaterialVer(result.getLong("submatvers"));
            material.setAffectPrice(true);
            material.setIsuseauxpty(true);
            material.setMaterialAuxPropId(result.getLong("subauxproperty"));
            material.setConfiguredcode(result.getLong("subconfiguredcode"));
            material.setTracknumber(result.getLong("subtracknumber"));
            material.setProject(result.getLong("subproject"));
            material.setLot(result.getString("sublot"));
            // setKeycol() is called after all fields are set, so the rebuilt material's keycol
            // reflects the sub-material columns.
            material.setKeycol();
            calculationNodeSubElement.setMaterial(material);
            calculationNodeSubElement.setElement(result.getLong("element"));
            calculationNodeSubElement.setSubElement(result.getLong("subelement"));
            calculationNodeSubElement.setResourceId(result.getLong("resource"));
            calculationNodeSubElement.setQty(result.getBigDecimal("qty"));
            calculationNodeSubElement.setPrice(result.getBigDecimal("price"));
            // The row's cost is taken from stdprice, and deductCost negates it unchanged.
            calculationNodeSubElement.setCost(result.getBigDecimal("stdprice"));
            calculationNodeSubElement.setActivityId(result.getLong("activity"));
            calculationNodeSubElement.setType(Integer.parseInt(result.getString("datatype")));
            calculationNodeSubElement.setCalcbasis(result.getString("calcbasis"));
            // Rows are grouped by the by-product's keycol, which deductCost looks up for each
            // by-product of a main material.
            map.computeIfAbsent(result.getString("keycol"), p -> new ArrayList<>()).add(calculationNodeSubElement);
        }
        write2Log(String.format(ResManager.loadKDString("获取有BOM设置的联副产品的成本%s个。", "StandCostCalculate_23", "macc-cad-algox"), map.keySet()));
        return map;
    }

    /**
     * 联副产品自身的成本
     */
    public Map<String, List<CalculationNodeSubElement>> getMatKeycolAndByProdPurPriceObjMap() {
        Map<String, List<CalculationNodeSubElement>> map = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getMainAndCoByProductWithPurPriceMap())) {
            return map;
        }

        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap();

        // All by-product keycols across all main materials are gathered into one set, so a single
        // query round covers them.
        Set<String> byProducts = new HashSet<>(10);
        for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap.entrySet()) {
            Map<String, BigDecimal> value = entry.getValue();
            byProducts.addAll(value.keySet());
        }

        //分批查询采购价
        int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
        DynamicObjectCollection purResults = new DynamicObjectCollection();
        for (List<Long> pruPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(), calcPurPriceBatchSize)) {
            QFilter filter = new QFilter("id", "in", pruPriceObjIds);
            filter.and(new QFilter("keycol", "in", byProducts));
            // The query fixes resource and activity at 0 and quantity at 1, and copies price into
            // stdprice. Price rows are filtered only by allowed id and keycol.
            DynamicObjectCollection purResultObjs = QueryServiceHelper.query("cad_purprices",
                    "keycol,0L resource,entryentity.element element,entryentity.subelement subelement," +
                            "1L qty,entryentity.price price,entryentity.price stdprice,material submaterial,matversion submatvers,auxpty subauxproperty,lot sublot," +
                            "configuredcode subconfiguredcode,tracknumber subtracknumber,project subproject,keycol subkeycol,keycolid subkeycolid,0L activity,' ' datatype,' ' calcbasis",
                    filter.toArray());
            if (!CadEmptyUtils.isEmpty(purResultObjs)) {
                purResults.addAll(purResultObjs);
            }
        }

        Map<String, List<DynamicObject>> purPriceObjMap = new HashMap<>(16);
        for (DynamicObject purPrice : purResults) {
            String keycol = purPrice.getString("keycol");
            purPriceObjMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(purPrice);
        }

        // The result is keyed by main material. A by-product shared by two main materials
        // therefore appears under both.
        for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap.entrySet()) {
            String key = entry.getKey();
            Map<String, BigDecimal> values = entry.getValue();
            for (Map.Entry<String, BigDecimal> value : values.entrySet()) {
                String purkey = value.getKey();
                List<DynamicObject> results = purPriceObjMap.get(purkey);
                if (CadEmptyUtils.isEmpty(results)) {
                    continue;
                }
                for (DynamicObject result : results) {
                    CalculationNodeSubElement calculationNodeSubElement = new CalculationNodeSubElement();
                    Material material = new Material();
                    material.setMaterialId(result.getLong("submaterial"));
                    material.setMaterialVer(result.getLong("submatvers"));
                    material.setAffectPrice(true);
                    material.setIsuseauxpty(true);
                    material.setMaterialAuxPropId(result.getLong("subauxproperty"));
                    material.setConfiguredcode(result.getLong("subconfiguredcode"));
                    material.setTracknumber(result.getLong("subtracknumber"));
                    material.setProject(result.getLong("subproject"));
                    material.setLot(result.getString("sublot"));
                    material.setKeycol();
                    calculationNodeSubElement.setMaterial(material);
                    calculationNodeSubElement.setElement(result.getLong("element"));
                    calculationNodeSubElement.setSubElement(result.getLong("subelement"));
                    calculationNodeSubElement.setResourceId(result.getLong("resource"));
                    calculationNodeSubElement.setQty(result.getBigDecimal("qty"));
                    calculationNodeSubElement.setPrice(result.getBigDecimal("price"));
                    calculationNodeSubElement.setCost(result.getBigDecimal("stdprice"));
                    calculationNodeSubElement.setActivityId(result.getLong("activity"));
                    // All rows from purchase prices become own-level rows, so deductCost's negated
                    // copies reduce the recomputed total.
                    calculationNodeSubElement.setType(2);
                    calculationNodeSubElement.setCalcbasis(result.getString("calcbasis"));
                    map.computeIfAbsent(key, p -> new ArrayList<>()).add(calculationNodeSubElement);
                }
            }
        }


        write2Log(String.format(ResManager.loadKDString("获取从外购取价的副产品的成本%s个。", "StandCostCalculate_24", "macc-cad-algox"), map.keySet()));
        return map;
    }

    //获取一颗树上的物料ID
    private Set<Long> getTreeAllMatIds() {
        // Collects the distinct material ids of all nodes in the tree.
        return getTree().getNodeList().stream().map(item -> item.getMaterial().getMaterialId()).collect(Collectors.toSet());
    }

    //获取一颗树上的keycol
    private Set<String> getTreeAllMats() {
        // Collects the distinct keycols of all nodes in the tree.
        return getTree().getNodeList().stream().map(item -> item.getMaterial().getKeycol()).collect(Collectors.toSet());
    }

    /**
     * 预先加载自制件的工艺路线成本
     *
     * @param selfMaterialKeyCols
     */
    private void prepareProcessRouterCost(List<String> selfMaterialKeyCols) {
        List<Long> processRouteIds = new ArrayList<>(10);
        for (String mat : selfMaterialKeyCols) {
            String processRouteKey = processRouteCost.findProcessRoute(mat);
            // The route id is the text before the first "@" of the route key. Long.valueOf throws
            // NumberFormatException if that part is not a number.
            String[] split = processRouteKey.split("@");
            if (CadEmptyUtils.isEmpty(split)) {
                continue;
            }
            processRouteIds.add(Long.valueOf(split[0]));
        }

        // With no route ids, nothing is queried and processRouteCost keeps its current cost map.
        if (CadEmptyUtils.isEmpty(processRouteIds)) {
            return;
        }
        String selectFields = "router,resource,element,subelement,qty,price,cost,processstage,activity,calcbasis,resourcetype,workcenter,operation,operationdesc,material,auxpty,processseq,operationno";

        QFilter processRouteIdFilter = new QFilter("router", "in", processRouteIds);
        QFilter costTypeFilter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        costTypeFilter.and(new QFilter("task", "=", standCostCalcParam.getTaskId()));
        // Only route cost rows for the current cost type and task are loaded.
        DataSet rows = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.function.StandCostCalculate.prepareProcessRouterCost",
                "cad_calprocessroutecost", selectFields, new QFilter[]{costTypeFilter, processRouteIdFilter}, null);

        Map<String, List<CalculationNodeSubElement>> routerIdAndNodeMap = new HashMap<>(16);
        for (Row row : rows) {
            Long routerId = row.getLong("router");
            Long resourceId = row.getLong("resource");
            Long elementId = row.getLong("element");
            Long subElementId = row.getLong("subelement");
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal price = row.getBigDecimal("price");
            BigDecimal cost = row.getBigDecimal("cost");
            Long activityId = row.getLong("activity");
            String calcBasis = row.getString("calcbasis");
            String resourceType = row.getString("resourcetype");

            CalculationNodeSubElement calculationNodeSubElement = new CalculationNodeSubElement();
            calculationNodeSubElement.setResourceId(resourceId);
            calculationNodeSubElement.setElement(elementId);
            calculationNodeSubElement.setSubElement(subElementId);
            calculationNodeSubElement.setQty(qty);
            calculationNodeSubElement.setPrice(price);
            calculationNodeSubElement.setCost(cost);
            calculationNodeSubElement.setActivityId(activityId);
            calculationNodeSubElement.setCalcbasis(calcBasis);
            calculationNodeSubElement.setResourceType(resourceType);
            calculationNodeSubElement.setResWorkCenterId(row.getLong("workcenter"));
            calculationNodeSubElement.setOperationId(row.getLong("operation"));
            calculationNodeSubElement.setOperationDesc(row.getString("operationdesc"));
            calculationNodeSubElement.setResMaterialId(row.getLong("material"));
            calculationNodeSubElement.setResMaterialAuxptyId(row.getLong("auxpty"));
            calculationNodeSubElement.setProcessStage(row.getString("processstage"));
            calculationNodeSubElement.setProcessSeq(row.getString("processseq"));
            calculationNodeSubElement.setOperationNo(row.getString("operationno"));

            // Rows are keyed by route id, resource material id and its aux property joined with
            // "@". calcMaterialCost later reads them through processRouteCost using the key that
            // findProcessRoute returns.
            String key = routerId + "@" + calculationNodeSubElement.getResMaterialId() + "@" + calculationNodeSubElement.getResMaterialAuxptyId();
            List<CalculationNodeSubElement> subElements = routerIdAndNodeMap.get(key);
            if (subElements == null) {
                subElements = new ArrayList<>(10);
                routerIdAndNodeMap.put(key, subElements);
            }
            subElements.add(calculationNodeSubElement);
        }
        // The DataSet is closed once all rows have been read into the map.
        rows.close();
        // The loaded map replaces the route cost object's map before sumOneNode reads route costs
        // from it.
        processRouteCost.setProcessRouteCost(routerIdAndNodeMap);

    }
}
