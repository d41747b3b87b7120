/*
 * Models one node of an expanded bill of materials and turns it into a platform dataset row. Each
 * node holds its BOM ids, a Material, quantity and scrap figures, and its place in the tree: root
 * id, '@'-joined path, level and leaf flag. getRowMeta fixes the column layout once for all
 * instances, values() fills an array in exactly that column order, and toRow wraps the two into a
 * Row. The index constants and CalculationNode rely on the same order. Identity is the node id
 * alone, and copies replace it with a freshly generated one.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BOMExpandNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(BOMExpandNode.class);

    /**
     * Identity of the node: equals, hashCode and toString all use only this value.
     */
    private long nodeId = 0;
    private boolean isPart = false;
    private long bomId = 0;
    private long redundBomId = 0;
    /**
     * Yield rate and standard quantity default to one. The other BigDecimal figures start as null
     * and are written to rows as null if never set.
     */
    private BigDecimal yieldrate = BigDecimal.ONE;

    private Material material = null;

    private long unitId = 0;
    private String qtytype;
    private BigDecimal qtynumerator;
    private BigDecimal qtydenominator;
    private BigDecimal fixscrap;
    private BigDecimal scraprate;

    private long parentBomId = 0;
    private long expandBomId = 0;
    private long bomTreeRootId = 0;
    /**
     * Null until set. appendToParent extends the parent's path, so a root needs its path set
     * first, or its children get a path starting with the text 'null'.
     */
    private String bomTreePath = null;
    private int level = 0;
    private boolean isLeaf = false;
    private long bomSettingID = 0;
    /**
     * Node-level key. copyTo copies it, but values() writes the material's keycol to column 33
     * instead.
     */
    private String keycol = null;
    private BigDecimal stdQty = BigDecimal.ONE;
    private boolean isDelete = false;
    /**
     * Written to the row at column 31 and read back from there by fromRowX.
     */
    private long parentBomExpandNodeId;

    /**
     * Values for nodeType; a new node starts as BOMEXP_NONPART (10).
     */
    public static final int BOMEXP_NONPART = 10;
    public static final int BOMEXP_PART  = 11;
    public static final int CALC_RESULT = 20;
    private int nodeType = 10;

    /**
     * Positions in the getRowMeta layout: 0 is nodeId, 1 isPart, 23 bomTreeRootId and 28
     * bomSettingID. They must move with the field list.
     */
    public final static int IdIndex = 0;
    public final static int BOMTreeIDIndex = 23;
    public final static int PartIndex = 1;
    public final static int endIndex = 28;

    /**
     * Built on the first getRowMeta call and shared by every node and subclass instance.
     */
    private static RowMeta rowMeta = null;
    public static RowMeta getRowMeta() {
        if (rowMeta == null) {
            // 34 columns in total. The order is the contract for values(),
            // CalculationNode.fromRowX and the index constants, so any field inserted or reordered
            // must be changed in all of them together.
            Field[] fields = new Field[]{
                    new Field("nodeId", DataType.LongType),
                    new Field("isPart", DataType.BooleanType),
                    new Field("bomId", DataType.LongType),
                    new Field("yieldrate", DataType.createBigDecimalType(5)),

                    new Field("materialId", DataType.LongType),
                    new Field("materialVer", DataType.LongType),
                    new Field("materialAuxPropId", DataType.LongType),
                    new Field("configuredcode", DataType.LongType),
                    new Field("tracknumber", DataType.LongType),
                    new Field("project", DataType.LongType),
                    new Field("lot", DataType.StringType),
                    new Field("isEnableoutsource", DataType.BooleanType),
                    new Field("isuseauxpty", DataType.BooleanType),
                    new Field("isaffectprice", DataType.BooleanType),
                    new Field("isenablematerialversion", DataType.BooleanType),

                    new Field("unitId", DataType.LongType),
                    new Field("qtytype", DataType.StringType),
                    new Field("qtynumerator", DataType.BigDecimalType),
                    new Field("qtydenominator", DataType.BigDecimalType),
                    new Field("fixscrap", DataType.createBigDecimalType(5)),
                    new Field("scraprate", DataType.createBigDecimalType(5)),

                    new Field("parentBomId", DataType.LongType),
                    new Field("expandBomId", DataType.LongType),
                    new Field("bomTreeRootId", DataType.LongType),
                    new Field("bomTreePath", DataType.StringType),
                    new Field("level", DataType.IntegerType),
                    new Field("isLeaf", DataType.BooleanType),
                    new Field("nodeType", DataType.IntegerType),
                    new Field("bomSettingID", DataType.LongType),
                    new Field("isPurPrice", DataType.BooleanType),
                    new Field("materialAttr", DataType.StringType),
                    new Field("parentBomExpandNodeId", DataType.LongType),
                    new Field("stdqty", DataType.BigDecimalType),
                    new Field("keycol", DataType.StringType)
            };
            rowMeta = new RowMeta(fields);
        }
        return rowMeta;
    }

    /**
     * Requires a material to be set, because values() reads through it.
     */
    public Row toRow() {

        Object[] values = values();

        return RowFactory.createRow(getRowMeta(), values);
    }

    public Object[] values() {
        // The array is sized from the row meta, so each value below must land at its matching
        // column index.
        int size = getRowMeta().getFieldCount();
        Object[] values = new Object[size];

        int index = 0;

        values[index++]  = getNodeId();
        values[index++]  = isPart();
        values[index++]  = getBomId();
        values[index++]  = getYieldrate();

        // Eleven material columns follow; a null material throws NullPointerException here.
        values[index++]  = material.getMaterialId();
        values[index++]  = material.getMaterialVer();
        values[index++]  = material.getMaterialAuxPropId();
        values[index++]  = material.getConfiguredcode();
        values[index++]  = material.getTracknumber();
        values[index++]  = material.getProject();
        values[index++]  = material.getLot();
        values[index++]  = material.isEnableoutsource();
        values[index++]  = material.isIsuseauxpty();
        values[index++]  = material.isAffectPrice();
        values[index++]  = material.isIsenablematerialversion();

        values[index++]  = getUnitId();
        values[index++]  = getQtytype();
        values[index++]  = getQtynumerator();
        values[index++]  = getQtydenominator();
        values[index++]  = getFixscrap();
        values[index++]  = getScraprate();

        values[index++]  = getParentBomId();
        values[index++]  = getExpandBomId();
        values[index++]  = getBomTreeRootId();
        values[index++]  = getBomTreePath();
        values[index++]  = getLevel();
        values[index++]  = isLeaf();
        values[index++]  = getNodeType();
        values[index++]  = getBomSettingID();

        // Columns 29 and 30 come from the material again, after the node's own tree columns.
        values[index++]  = material.isPurPrice();
        values[index++]  = material.getMaterialAttr();
        values[index++]  = getParentBomExpandNodeId();
        values[index++]  = getStdQty();
        values[index++]  = material.getKeycol();

        return values;
    }

    /**
     * Copies every field except redundBomId, isDelete and parentBomExpandNodeId onto the given
     * node and gives it a new id. The Material and BigDecimal values are the same references, not
     * duplicates, so a change made through the shared Material shows in both nodes.
     */
    protected BOMExpandNode copyTo(BOMExpandNode node){
        node.setNodeId(genNodeId());
        node.setPart(isPart());
        node.setBomId(getBomId());
        node.setYieldrate(getYieldrate());
        node.setMaterial(getMaterial());
        node.setUnitId(getUnitId());
        node.setQtytype(getQtytype());
        node.setQtynumerator(getQtynumerator());
        node.setQtydenominator(getQtydenominator());
        node.setFixscrap(getFixscrap());
        node.setScraprate(getScraprate());
        node.setParentBomId(getParentBomId());
        node.setExpandBomId(getExpandBomId());
        node.setBomTreeRootId(getBomTreeRootId());
        node.setBomTreePath(getBomTreePath());
        node.setLevel(getLevel());
        node.setLeaf(isLeaf());
        node.setNodeType(getNodeType());
        node.setBomSettingID(getBomSettingID());
        node.setStdQty(getStdQty());
        node.setKeycol(getKeycol());
        return node;
    }

    /**
     * Because the id is regenerated, the copy is never equal to this node.
     */
    public BOMExpandNode copy(){
        BOMExpandNode node = new BOMExpandNode();
        return copyTo(node);
    }

    /**
     * Draws a new long id from the platform IDService on each call.
     */
    public static long genNodeId() {
        return IDService.get().genLongId();
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isPart() {
        return isPart;
    }

    public void setPart(boolean part) {
        isPart = part;
    }

    public long getBomId() {
        return bomId;
    }

    public void setBomId(long bomId) {
        this.bomId = bomId;
    }

    public BigDecimal getYieldrate() {
        return yieldrate;
    }

    public void setYieldrate(BigDecimal yieldrate) {
        this.yieldrate = yieldrate;
    }

    public long getParentBomId() {
        return parentBomId;
    }

    public void setParentBomId(long parentBomId) {
        this.parentBomId = parentBomId;
    }

    public long getExpandBomId() {
        return expandBomId;
    }

    public void setExpandBomId(long expandBomId) {
        this.expandBomId = expandBomId;
    }

    public long getBomTreeRootId() {
        return bomTreeRootId;
    }

    public void setBomTreeRootId(long bomTreeRootId) {
        this.bomTreeRootId = bomTreeRootId;
    }

    public String getBomTreePath() {
        return bomTreePath;
    }

    public void setBomTreePath(String bomTreePath) {
        this.bomTreePath = bomTreePath;
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public String getQtytype() {
        return qtytype;
    }

    public void setQtytype(String qtytype) {
        this.qtytype = qtytype;
    }

    public BigDecimal getQtynumerator() {
        return qtynumerator;
    }

    public void setQtynumerator(BigDecimal qtynumerator) {
        this.qtynumerator = qtynumerator;
    }

    public BigDecimal getQtydenominator() {
        return qtydenominator;
    }

    public void setQtydenominator(BigDecimal qtydenominator) {
        this.qtydenominator = qtydenominator;
    }

    public BigDecimal getFixscrap() {
        return fixscrap;
    }

    public void setFixscrap(BigDecimal fixscrap) {
        this.fixscrap = fixscrap;
    }

    public BigDecimal getScraprate() {
        return scraprate;
    }

    public void setScraprate(BigDecimal scraprate) {
        this.scraprate = scraprate;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public long getBomSettingID() {
        return bomSettingID;
    }

    public void setBomSettingID(long bomSettingID) {
        this.bomSettingID = bomSettingID;
    }

    public BigDecimal getStdQty() {
        return stdQty;
    }

    public void setStdQty(BigDecimal stdQty) {
        this.stdQty = stdQty;
    }

    /**
     * Joins this node under a parent. It takes the parent's root id and extends the parent's path
     * with '@' and this node's expand BOM id, or with the material id when the expand BOM id is 0.
     * For example, parent path '7@12' with expandBomId 40 gives '7@12@40'; with expandBomId 0 and
     * material 55 it gives '7@12@55'. parentBomId is left unchanged, and the result is always
     * true.
     */
    public boolean appendToParent(BOMExpandNode parentNode, int level) {
        setBomTreeRootId(parentNode.getBomTreeRootId());
        if (this.getExpandBomId() != 0) {
            String path = parentNode.getBomTreePath() + "@" + this.getExpandBomId();
            this.setBomTreePath(path);
        } else {
            String path = parentNode.getBomTreePath() + "@" + this.getMaterial().getMaterialId();
            this.setBomTreePath(path);
        }
        this.setLevel(level);
        return true;
    }

    @Override
    public String toString() {
        // Prints only the id; toDebugLog gives the full content.
        return String.valueOf(getNodeId());
    }

    @Override
    public boolean equals(Object obj) {
        // Any object that is not a BOMExpandNode, including null, is unequal. Subclasses also
        // compare by id, so a CalculationNode can equal a plain node with the same id.
        if (!(obj instanceof BOMExpandNode)) {
            return false;
        }
        return this.getNodeId() == ((BOMExpandNode) obj).getNodeId();
    }

    @Override
    public int hashCode() {
        // Hash of the id's decimal text. It stays consistent with equals because both depend only
        // on nodeId.
        return String.valueOf(this.getNodeId()).hashCode();
    }

    public String toDebugLog() {
        // Tab-separated line in a fixed column order; the material column shows whatever
        // Material's toString returns.
        return this.getNodeId() + "\t" +
                this.getBomId() + "\t" +
                this.getMaterial() + "\t" +
                this.getParentBomId() + "\t" +
                this.getExpandBomId() + "\t" +
                this.getBomTreeRootId() + "\t" +
                this.getBomTreePath() + "\t" +
                this.getLevel() + "\t" +
                this.isPart() + "\t" +
                this.isLeaf() + "\t" +
                this.getYieldrate() + "\t" +
                this.getQtynumerator() + "\t" +
                this.getQtydenominator();
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    public long getParentBomExpandNodeId() {
        return parentBomExpandNodeId;
    }

    public void setParentBomExpandNodeId(long parentBomExpandNodeId) {
        this.parentBomExpandNodeId = parentBomExpandNodeId;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public long getRedundBomId() {
        return redundBomId;
    }

    public void setRedundBomId(long redundBomId) {
        this.redundBomId = redundBomId;
    }
}
