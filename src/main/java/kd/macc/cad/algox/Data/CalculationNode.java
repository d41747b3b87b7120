/*
 * Extends the BOM expansion node with costing data: a unit quantity, a list of cost sub-elements
 * and a list of child nodes. fromRowX rebuilds a node from a row laid out like
 * BOMExpandNode.values(). toRowX goes the other way and produces one row per sub-element, in which
 * the node's columns are followed by that sub-element's element, quantity, price, cost and
 * material ids. A flag records whether the node has been calculated; only its setter changes it.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.RowX;

public class CalculationNode extends BOMExpandNode implements Serializable {

    public final static long FINISHED_ID = 999999;

    private BigDecimal unitQty = BigDecimal.ONE;
    private List<CalculationNodeSubElement> subElementList = new ArrayList<>();
    private List<CalculationNode> subNodes = new ArrayList<>();
    private boolean isCalculated = false;

    public BigDecimal getUnitQty() {
        return unitQty;
    }

    public void setUnitQty(BigDecimal unitQty) {
        this.unitQty = unitQty;
    }

    /**
     * Returns the live list, so callers add sub-elements to it directly.
     */
    public List<CalculationNodeSubElement> getSubElementList() {
        return subElementList;
    }

    public List<CalculationNode> getSubNodes() {
        return subNodes;
    }

    public boolean isCalculated() {
        return isCalculated;
    }

    public void setCalculated(boolean calculated) {
        isCalculated = calculated;
    }

    @Override
    public CalculationNode copy(){
        CalculationNode node = new CalculationNode();
        copyTo(node);
        for (CalculationNodeSubElement subElement: getSubElementList()) {
            node.getSubElementList().add(subElement.copy());
        }

        return node;
    }

    /**
     * Reads columns by position in the getRowMeta order, from nodeId through stdqty. A row with a
     * different layout would fill the wrong fields.
     */
    public static CalculationNode fromRowX(RowX rowX, boolean isUseMatVersion) {
        CalculationNode node = new CalculationNode();
        int index = 0;

        node.setNodeId(rowX.getLong(index++));
        node.setPart(rowX.getBoolean(index++));
        node.setBomId(rowX.getLong(index++));
        node.setYieldrate(rowX.getBigDecimal(index++));

        Material material = new Material();
        material.setMaterialId(rowX.getLong(index++));
        material.setMaterialVer(rowX.getLong(index++));
        // When material versions are not in use, the version read from the row is discarded and
        // set to 0.
        if (!isUseMatVersion) {
            material.setMaterialVer(0L);
        }
        material.setMaterialAuxPropId(rowX.getLong(index++));
        material.setConfiguredcode(rowX.getLong(index++));
        material.setTracknumber(rowX.getLong(index++));
        material.setProject(rowX.getLong(index++));
        material.setLot(rowX.getString(index++));
        material.setEnableoutsource(rowX.getBoolean(index++));
        material.setIsuseauxpty(rowX.getBoolean(index++));
        material.setAffectPrice(rowX.getBoolean(index++));
        material.setIsenablematerialversion(rowX.getBoolean(index++));

        node.setUnitId(rowX.getLong(index++));
        node.setQtytype(rowX.getString(index++));
        node.setQtynumerator(rowX.getBigDecimal(index++));
        node.setQtydenominator(rowX.getBigDecimal(index++));
        node.setFixscrap(rowX.getBigDecimal(index++));
        node.setScraprate(rowX.getBigDecimal(index++));

        node.setParentBomId(rowX.getLong(index++));
        node.setExpandBomId(rowX.getLong(index++));
        node.setBomTreeRootId(rowX.getLong(index++));
        node.setBomTreePath(rowX.getString(index++));
        node.setLevel(rowX.getInteger(index++));
        node.setLeaf(rowX.getBoolean(index++));
        node.setNodeType(rowX.getInteger(index++));
        node.setBomSettingID(rowX.getLong(index++));
        // These two material columns come after bomSettingID in the layout, so they are read only
        // after the tree columns.
        material.setPurPrice(rowX.getBoolean(index++));
        material.setMaterialAttr(rowX.getString(index++));
        node.setMaterial(material);
        node.setParentBomExpandNodeId(rowX.getLong(index++));
        node.setStdQty(rowX.getBigDecimal(index++));

        return node;
    }

    public RowX[] toRowX() {
        // One row per sub-element; a node with no sub-elements yields an empty array.
        RowX[] rows = new RowX[getSubElementList().size()];

        int index = 0;
        for (CalculationNodeSubElement subElement : getSubElementList()) {
            // Each row gets a fresh values array, so every RowX holds its own array. Sharing one
            // array would leave all rows with the last sub-element's data.
            Object[] rowValues = this.values();

            // Sub-element columns start at BOMTreeIDIndex + 5 = 28. From there, sub-element data
            // is written in place of the node values.
            int i = BOMTreeIDIndex + 5;

            rowValues[i++] = subElement.getElement();
            rowValues[i++] = subElement.getSubElement();
            rowValues[i++] = subElement.getQty();
            rowValues[i++] = subElement.getPrice();
            rowValues[i++] = subElement.getCost();

            rowValues[i++] = subElement.getType();
            rowValues[i++] = subElement.getActivityId();
            rowValues[i++] = subElement.getCalcbasis();
            // A sub-element without a material gets 0 in its three material columns, so every row
            // has the same column count.
            if (subElement.getMaterial() != null) {
                rowValues[i++] = subElement.getMaterial().getMaterialId();
                rowValues[i++] = subElement.getMaterial().getMaterialAuxPropId();
                rowValues[i++] = subElement.getMaterial().getMaterialVer();
            } else {
                rowValues[i++] = 0L;
                rowValues[i++] = 0L;
                rowValues[i++] = 0L;
            }

            rows[index++] = new RowX(rowValues);
        }

        return rows;
    }

    @Override
    public String toDebugLog() {
        StringBuilder sb = new StringBuilder();
        // Each sub-element line repeats the node's own columns and then adds the sub-element's
        // values. With no sub-elements, the result is the empty string.
        String mainStr = super.toDebugLog();

        for (CalculationNodeSubElement subElement: this.getSubElementList()) {
            sb.append(mainStr).append("\t")
                    .append(subElement.getElement()).append("\t")
                    .append(subElement.getSubElement()).append("\t")
                    .append(subElement.getQty()).append("\t")
                    .append(subElement.getPrice()).append("\t")
                    .append(subElement.getCost()).append("\t")
                    .append(subElement.getType()).append("\t")
                    .append(subElement.getActivityId()).append("\t")
                    .append(subElement.getCalcbasis());

            // Material columns are appended only when the sub-element has a material, so lines can
            // differ in column count.
            if (subElement.getMaterial() != null) {
                sb.append("\t").append(subElement.getMaterial().getMaterialId()).append("\t")
                        .append(subElement.getMaterial().getMaterialAuxPropId()).append("\t")
                        .append(subElement.getMaterial().getMaterialVer());
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
