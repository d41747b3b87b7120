package kd.macc.cad.algox.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One BOM tree of the standard cost calculation, built from the calculation nodes of one tree
 * root, plus the cost BOM settings its nodes refer to.
 */
public class CalculationTree {
    private static final Log logger = LogFactory.getLog(CalculationTree.class);

    /**
     * Nodes in the order they were appended. Copies grafted later under a node (common-part
     * subtrees) are reached through getSubNodes only.
     */
    private List<CalculationNode> nodeList = new ArrayList<>(16);

    private CalculationNode root = null;

    /**
     * Cost BOM settings (cad_bomsetting) by BOM id.
     */
    private Map<Long, DynamicObject> bomSettingMap = new HashMap<>(16);

    public void appendRow(CalculationNode node) {
        nodeList.add(node);
    }

    /**
     * Links every node under its parent. The root is the node whose tree path has a single
     * segment, such as "1001"; the first one wins. A child's path is its parent's path plus
     * "@" and one more segment, for example "1001@2002" under "1001". The parent is the node
     * named by parentBomExpandNodeId when that node sits on the parent path; otherwise (nodes
     * copied or re-rooted during BOM expansion keep no valid parent id) it is the first node
     * whose path is the parent path. A node without a path, or whose parent path matches no node,
     * stays unlinked. getRoot() stays null when no node has a single-segment path.
     */
    public void buildTree() {
        Map<Long, CalculationNode> nodeIdMap = new HashMap<>(nodeList.size());
        Map<String, CalculationNode> pathMap = new HashMap<>(nodeList.size());
        for (CalculationNode node : nodeList) {
            nodeIdMap.put(node.getNodeId(), node);
            if (node.getBomTreePath() != null) {
                pathMap.putIfAbsent(node.getBomTreePath(), node);
            }
        }
        for (CalculationNode node : nodeList) {
            String path = node.getBomTreePath();
            if (path == null) {
                continue;
            }
            int pos = path.lastIndexOf('@');
            if (pos < 0) {
                if (root == null) {
                    root = node;
                }
                continue;
            }
            String parentPath = path.substring(0, pos);
            CalculationNode parent = nodeIdMap.get(node.getParentBomExpandNodeId());
            if (parent == null || parent == node || !parentPath.equals(parent.getBomTreePath())) {
                parent = pathMap.get(parentPath);
            }
            if (parent != null && parent != node) {
                parent.getSubNodes().add(node);
            }
        }
    }

    public CalculationNode getRoot() {
        return root;
    }

    public List<CalculationNode> getNodeList() {
        return nodeList;
    }

    /**
     * Loads the given cost BOM settings and keeps them by their BOM id, for getBomSetting(long).
     */
    public void getBomSetting(Set<Long> bomSettingIds) {
        if (bomSettingIds == null || bomSettingIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting",
                "id,bom,chargedefsubelement.id,chargestdrate,considersubmaterialloss,lossrateformula,consideryieldrate",
                new QFilter[]{new QFilter("id", "in", bomSettingIds)});
        for (DynamicObject bomSetting : bomSettings) {
            bomSettingMap.put(bomSetting.getLong("bom"), bomSetting);
        }
    }

    /**
     * The cost BOM setting of a BOM, or null when none was loaded for it.
     */
    public DynamicObject getBomSetting(long bomId) {
        return bomSettingMap.get(bomId);
    }

    /**
     * Writes every node, one line each, in the layout of BOMExpandNode/CalculationNode.toDebugLog.
     */
    public void toLog() {
        StringBuilder sb = new StringBuilder();
        sb.append("Node ID\tBOM ID\tMaterial\tParentBomId\tExpandBomId\tBOM TreeID\tBOM TreePath\tLevel\tIs Part\tIs Leaf\n");
        for (CalculationNode node : nodeList) {
            // A node with sub-elements prints one line per sub-element; CalculationNode.toDebugLog
            // prints nothing for a node without, so that node gets its own fields here.
            if (node.getSubElementList().isEmpty()) {
                sb.append(node.getNodeId()).append("\t").append(node.getBomId()).append("\t")
                        .append(node.getMaterial()).append("\t").append(node.getParentBomId()).append("\t")
                        .append(node.getExpandBomId()).append("\t").append(node.getBomTreeRootId()).append("\t")
                        .append(node.getBomTreePath()).append("\t").append(node.getLevel()).append("\t")
                        .append(node.isPart()).append("\t").append(node.isLeaf()).append("\n");
            } else {
                sb.append(node.toDebugLog());
            }
        }
        logger.info(sb.toString());
    }
}
