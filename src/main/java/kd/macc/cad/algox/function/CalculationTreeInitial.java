/*
 * Builds one calculation tree from rows of BOM node data, with rows of one node expected to arrive
 * consecutively. init turns rows into nodes, places each node in a tree keyed by the first segment
 * of its BOM tree path, attaches cost sub-elements from type-20 rows and collects BOM setting ids.
 * It then builds the trees, grafts common-part trees onto the main tree through mergePartTree and
 * copySubNodes, and loads the BOM settings. standCostCalcParam, set before init, decides whether
 * material versions are kept.
 */
package kd.macc.cad.algox.function;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.Data.CalculationNode;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.Data.CalculationTree;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;

public class CalculationTreeInitial {
    private static final Log LOGGER = LogFactory.getLog(CalculationTreeInitial.class);
    /**
     * When null, material versions are used and no business log is written.
     */
    private CalcStandCostCalcParam standCostCalcParam = null;

    public CalcStandCostCalcParam getStandCostCalcParam() {
        return standCostCalcParam;
    }

    public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    /**
     * Returns null if any tree builds without a root; otherwise the non-part tree with part trees
     * merged in or, failing that, one part tree as it stands.
     */
    public CalculationTree init(Iterable<RowX> rowXIterable) {
        Map<String, CalculationTree> treeMap = new HashMap<>();
        CalculationTree currentTree = null;
        CalculationNode node = null;
        int count = 0;
        Set<Long> bomSettingSet = new HashSet<>();
        for (RowX rowX : rowXIterable) {

            long nodeId = rowX.getLong(0);
            // A new node starts whenever column 0 differs from the previous row's; a node id seen
            // again after another id starts a separate node object.
            if (node == null || node.getNodeId() != nodeId) {
                node = CalculationNode.fromRowX(rowX, (standCostCalcParam == null || standCostCalcParam.isUseMatVersion()));
                // Paths with the same first segment share a tree, e.g. "100@200" and "100@300"
                // both go to tree 100, which also becomes the node's root id.
                String[] pathArr = node.getBomTreePath().split("@");
                String rootId = pathArr[0];
                if (treeMap.containsKey(rootId)) {
                    currentTree = treeMap.get(rootId);
                } else {
                    currentTree = new CalculationTree();
                    treeMap.put(rootId, currentTree);
                }
                node.setBomTreeRootId(Long.parseLong(rootId));
                currentTree.appendRow(node);
            }
            //子项数据从第28列开始
            int i = 28;
            // Each row of a type-20 node adds one sub-element: columns 28 to 35 hold element,
            // sub-element, qty, price, cost, type, activity id and calc basis, column 36 the
            // material id, and 37 and 38 its auxiliary property and version when that id is
            // non-zero.
            if (node.getNodeType() == 20) {
                //子件成本数据子项
                CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                subElement.setElement(rowX.getLong(i++));
                subElement.setSubElement(rowX.getLong(i++));
                subElement.setQty(rowX.getBigDecimal(i++));
                subElement.setPrice(rowX.getBigDecimal(i++));
                subElement.setCost(rowX.getBigDecimal(i++));

                subElement.setType(rowX.getInteger(i++));

                subElement.setActivityId(rowX.getLong(i++));
                subElement.setCalcbasis(rowX.getString(i++));

                long materialId = rowX.getLong(i++);
                if (materialId != 0) {
                    Material material = new Material();
                    material.setMaterialId(materialId);
                    material.setMaterialAuxPropId(rowX.getLong(i++));
                    material.setMaterialVer(rowX.getLong(i));
                    // The version is zeroed only when a parameter is set and turns material
                    // versions off.
                    if (standCostCalcParam != null && !standCostCalcParam.isUseMatVersion()) {
                        material.setMaterialVer(0L);
                    }
                    subElement.setMaterial(material);
                }

                node.getSubElementList().add(subElement);

            } else if (node.getBomSettingID() > 0) {
                bomSettingSet.add(node.getBomSettingID());
            }

            // Counts input rows, not nodes, for the log line.
            count++;
        }
        write2Log(String.format(ResManager.loadKDString("输入bom数据%s行", "CalculationTreeInitial_0", "macc-cad-algox", new Object[0]), count));

        CalculationTree mainTree = null;
        Set<CalculationTree> partTreeSet = new HashSet<>();
        //拆分公共件树
        for (CalculationTree tree : treeMap.values()) {
            tree.buildTree();
            if (tree.getRoot() == null) {
                return null;
            }
            // If several trees have a non-part root, the last one iterated becomes the main tree.
            if (!tree.getRoot().isPart()) {
                mainTree = tree;
            } else {
                partTreeSet.add(tree);
            }
        }
        if (mainTree != null) {
            if (partTreeSet.size() > 0) {
                mergePartTree(mainTree, partTreeSet);
                write2Log(String.format(ResManager.loadKDString("非公共件树构建,公共件%s个", "CalculationTreeInitial_1", "macc-cad-algox", new Object[0]), partTreeSet.size()));
            } else {
                write2Log(ResManager.loadKDString("非公共件树构建,无公共件", "CalculationTreeInitial_2", "macc-cad-algox", new Object[0]));
            }
        } else {
            // With no main tree, whichever part tree the set yields last is used, without merging
            // the others into it.
            for (CalculationTree tree : partTreeSet) {
                mainTree = tree;
            }
            write2Log(ResManager.loadKDString("公共件树构建", "CalculationTreeInitial_3", "macc-cad-algox", new Object[0]));
        }
        if (mainTree != null) {
            mainTree.getBomSetting(bomSettingSet);
            write2Log(ResManager.loadKDString("获取bom设置信息", "CalculationTreeInitial_4", "macc-cad-algox", new Object[0]));
        }
        return mainTree;
    }

    /**
     * 合并公共件树到主树
     *
     * @param mainTree
     * @param partTrees
     */
    private void mergePartTree(CalculationTree mainTree, Set<CalculationTree> partTrees) {
        // Every main-tree node whose non-zero expand BOM id equals a part root's BOM id gets its
        // own copies of that part's sub-nodes and sub-elements, so a part used in three places is
        // copied three times.
        for (CalculationTree partTree : partTrees) {
            for (CalculationNode node : mainTree.getNodeList()) {
                if (node.getExpandBomId() != 0 && node.getExpandBomId() == partTree.getRoot().getBomId()) {
                    copySubNodes(partTree.getRoot(), node);
                    //子项目
                    for (CalculationNodeSubElement subElement : partTree.getRoot().getSubElementList()) {
                        node.getSubElementList().add(subElement.copy());
                    }
                }
            }
        }
    }

    /**
     * 递归复制节点
     *
     * @param fromNode
     * @param toNode
     */
    private void copySubNodes(CalculationNode fromNode, CalculationNode toNode) {
        // For each child, a copy is placed under toNode with toNode's root id and the next level,
        // then the recursion repeats on that copy so the whole subtree is mirrored.
        toNode.setCalculated(true);
        List<CalculationNode> subNodes = fromNode.getSubNodes();
        for (CalculationNode subNode : subNodes) {
            CalculationNode copyNode = subNode.copy();
            toNode.getSubNodes().add(copyNode);
            copyNode.setBomTreeRootId(toNode.getBomTreeRootId());
            copyNode.appendToParent(toNode, toNode.getLevel() + 1);
            copySubNodes(subNode, copyNode);
        }
    }

    /**
     * Writes only when exactly one flag is passed: FALSE goes to the info log, TRUE to the
     * parameter's business logger when both exist; with no flag, as in the calls in init, nothing
     * is written.
     */
    private void write2Log(String desc, Boolean... isWriteToDb) {
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
            LOGGER.info(String.format("计算工艺路线的工费成本:%s", desc));
        }
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE) && standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
            standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("计算工艺路线的工费成本", "CalculationTreeInitial_6", "macc-cad-algox", new Object[0]), desc);
        }
    }
}
