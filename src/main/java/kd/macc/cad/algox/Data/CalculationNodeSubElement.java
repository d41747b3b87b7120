/*
 * Holds one cost line of a calculation node: a material or resource identity, a cost element and
 * sub-element, quantity, price and cost, plus operation, work-centre, calculation-basis and
 * process-stage details. Instances are plain mutable beans, and copy() duplicates every field into
 * a new object. The equals and hashCode methods decide when two lines count as the same key, so
 * lines can be grouped or merged in hash-based collections. The type field is set from the four
 * int constants and marks this-level data versus the summed kinds. Because type takes part in
 * equality, lines of different kinds never match.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

public class CalculationNodeSubElement implements Serializable {
    private static final long serialVersionUID = 1L;

    //物料
    private long resourceId = 0L;//供应id
    /**
     * Equality compares this through its key column rather than by reference, and a null material
     * on either side makes two distinct instances unequal.
     */
    private Material material = null;
    private long project = 0L;
    private long tracknumber = 0L;
    private long configuredcode = 0L;
    /**
     * Defaults to a single space rather than null, as do processSeq and operationNo, so string
     * comparisons in equals work on a fresh object.
     */
    private String lot = " ";
    private long calcdimension = 0L;
    //核算维度
    private long element = 0L;
    private long subElement = 0L;
    private BigDecimal qty = BigDecimal.ZERO;
    /**
     * Price starts at one while qty and cost start at zero; nothing in this class derives cost
     * from qty and price, so callers set all three.
     */
    private BigDecimal price = BigDecimal.ONE;
    private BigDecimal cost = BigDecimal.ZERO;

    //工序
    private long activityId = 0L;
    private String resourceType;//供应类型
    //指派工作中心[服务类则为空]
    private Long resWorkCenterId = 0L;
    //供应物料
    private Long resMaterialId = 0L;
    private Long resMaterialAuxptyId = 0L;

    /**
     * Boxed, so it can hold null; equals compares it with Objects.equals, treating two nulls as
     * equal, and the same holds for resWorkCenterId.
     */
    private Long operationId = 0L;
    private String operationDesc;
    private String processSeq = " ";
    private String operationNo = " ";

    //计算维度
    private String calcbasis = null;
    //生产阶段
    private String processStage = null;

    /**
     * Allowed values of the type field; a new object starts as THE_LEVEL_DATA (2).
     */
    public final static int SUM_DATA = 1;
    public final static int THE_LEVEL_DATA = 2;
    public final static int SUBELEMENT_DATA_SUM = 3;
    public final static int SUB_DATA_SUM = 4;

    //1,汇总数据 2,本层数据 3,核算维度汇总数据 4,汇总数据（上层子项汇总）
    private int type = 2;

    public CalculationNodeSubElement() {

    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public long getElement() {
        return element;
    }

    public void setElement(long element) {
        this.element = element;
    }

    public long getSubElement() {
        return subElement;
    }

    public void setSubElement(long subElement) {
        this.subElement = subElement;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public long getActivityId() {
        return activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }


    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis;
    }

    public long getProject() {
        return project;
    }

    public void setProject(long project) {
        this.project = project;
    }

    public long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public Long getResWorkCenterId() {
        return resWorkCenterId;
    }

    public void setResWorkCenterId(Long resWorkCenterId) {
        this.resWorkCenterId = resWorkCenterId;
    }

    public Long getResMaterialId() {
        return resMaterialId;
    }

    public void setResMaterialId(Long resMaterialId) {
        this.resMaterialId = resMaterialId;
    }

    public Long getResMaterialAuxptyId() {
        return resMaterialAuxptyId;
    }

    public void setResMaterialAuxptyId(Long resMaterialAuxptyId) {
        this.resMaterialAuxptyId = resMaterialAuxptyId;
    }

    /**
     * Shallow copy of all 24 fields: the new object shares the same Material instance, so changing
     * that material through the copy also changes it for the original, while shared BigDecimal and
     * String values are immutable.
     */
    public CalculationNodeSubElement copy() {
        CalculationNodeSubElement subElement = new CalculationNodeSubElement();
        subElement.setResourceId(this.getResourceId());
        subElement.setMaterial(this.getMaterial());
        subElement.setProject(this.getProject());
        subElement.setTracknumber(this.getTracknumber());
        subElement.setConfiguredcode(this.getConfiguredcode());
        subElement.setLot(this.getLot());
        subElement.setCalcdimension(this.getCalcdimension());
        subElement.setElement(this.getElement());
        subElement.setSubElement(this.getSubElement());
        subElement.setQty(this.getQty());
        subElement.setPrice(this.getPrice());
        subElement.setCost(this.getCost());
        subElement.setType(this.getType());
        subElement.setActivityId(this.getActivityId());
        subElement.setCalcbasis(this.getCalcbasis());
        subElement.setOperationId(this.getOperationId());
        subElement.setOperationDesc(this.getOperationDesc());
        subElement.setResourceType(this.getResourceType());
        subElement.setResWorkCenterId(this.getResWorkCenterId());
        subElement.setResMaterialId(this.getResMaterialId());
        subElement.setResMaterialAuxptyId(this.getResMaterialAuxptyId());
        subElement.setProcessStage(this.getProcessStage());
        subElement.setProcessSeq(this.getProcessSeq());
        subElement.setOperationNo(this.getOperationNo());
        return subElement;
    }


    public Long getOperationId() {
        return operationId;
    }

    public void setOperationId(Long operationId) {
        this.operationId = operationId;
    }

    public long getCalcdimension() {
        return calcdimension;
    }

    public void setCalcdimension(long calcdimension) {
        this.calcdimension = calcdimension;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getOperationDesc() {
        return operationDesc;
    }

    public void setOperationDesc(String operationDesc) {
        this.operationDesc = operationDesc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalculationNodeSubElement that = (CalculationNodeSubElement) o;

        // Two distinct instances are equal only when resourceId, element, subElement, operationId,
        // resWorkCenterId, activityId and type match, both materials are non-null with equal key
        // columns, and calcbasis, processSeq, operationNo and processStage are all non-null and
        // equal. For example, two lines with identical ids but a null processStage are never
        // equal. Qty, price, cost, project, lot and the resource material ids are not compared, so
        // lines differing only in amounts are equal.
        return resourceId == that.resourceId &&
                element == that.element &&
                subElement == that.subElement &&
                Objects.equals(operationId, that.getOperationId()) &&
                Objects.equals(resWorkCenterId, that.resWorkCenterId) &&
                activityId == that.activityId &&
                type == that.type &&
                material != null && that.material != null && material.getKeycol().equals(that.material.getKeycol()) &&
                calcbasis != null && calcbasis.equals(that.calcbasis) &&
                processSeq != null && processSeq.equals(that.processSeq) &&
                operationNo != null && operationNo.equals(that.operationNo) &&
                processStage != null && processStage.equals(that.processStage);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal objects get equal hashes;
        // material is left out, so lines differing only by material share a hash and are told
        // apart by equals.
        return Objects.hash(resourceId, element, subElement, operationId, resWorkCenterId, activityId, type,
                calcbasis, processSeq, operationNo, processStage);
    }

    public String getProcessSeq() {
        return processSeq;
    }

    public void setProcessSeq(String processSeq) {
        this.processSeq = processSeq;
    }

    public String getOperationNo() {
        return operationNo;
    }

    public void setOperationNo(String operationNo) {
        this.operationNo = operationNo;
    }

    public String getProcessStage() {
        return processStage;
    }

    public void setProcessStage(String processStage) {
        this.processStage = processStage;
    }
}
