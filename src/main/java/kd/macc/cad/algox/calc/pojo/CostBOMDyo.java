/*
 * Holds one cost BOM row as a serializable bean whose fields start with non-null defaults, except
 * number, name, qtyType, materialAttr and the two dates. Six id setters ignore null, so those
 * fields can never become null, while every other setter stores whatever it receives. copy()
 * builds a second row by passing each field through its setter, so a caller can change the copy's
 * fields without touching the source's.
 */
package kd.macc.cad.algox.calc.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class CostBOMDyo implements Serializable {

    private static final long serialVersionUID = 6179003215520220908L;

    // 单据头：主键,此处id为单据体的id
    private Long id = 0L;

    private String number = null;
    private String name = null;

    /**
     * parentId defaults to 0L, and setParentId ignores null. A row without a parent therefore
     * reads back 0L rather than null.
     */
    private Long parentId = 0L;
    // 用于描述子件行适用的bom，eg:BOM-002中的子件行，此字段=BOM-002.id
    private Long bomSettingId = 0L;

    /**
     * yieldRate starts at ZERO. Unlike the id setters, setYieldRate accepts null, so after a null
     * is stored this default is gone.
     */
    private BigDecimal yieldRate = BigDecimal.ZERO;
    private Long material = 0L;
    private Long matVersion = 0L;
    private Long matAuxpty = 0L;
    private Long baseUnit = 0L;
    private Boolean considerValidPeriod = false;

    /**
     * enableProduct is the only flag that starts true; every other flag starts false.
     */
    private Boolean enableProduct = true;
    private Boolean outSource = false;
    private Boolean useAuxpty = false;
    private Boolean affectPrice = false;
    private Boolean enableMatversion = false;
    private String materialAttr;  //bom的物料属性
    /**
     * project, tracknumber, configuredcode and redundBomId are primitive long. They can never be
     * null and read 0 when unset.
     */
    private long project = 0L;
    private long tracknumber = 0L;
    private long configuredcode = 0L;
    /**
     * lot starts as a single space and keycol as an empty string. A test for "not set" has to
     * compare against that field's own default, not against null.
     */
    private String lot = " ";
    private String keycol = "";

    /** 增强字段 */
    private String qtyType;
    private BigDecimal qtyNumerator = BigDecimal.ZERO;
    /**
     * qtyDenominator and stdQty start at ONE, while qtyNumerator, fixScrap and scrapRate start at
     * ZERO. An untouched row therefore carries the ratio 0/1 rather than a zero denominator.
     */
    private BigDecimal qtyDenominator = BigDecimal.ONE;
    private BigDecimal stdQty = BigDecimal.ONE;
    private BigDecimal fixScrap = BigDecimal.ZERO;
    private BigDecimal scrapRate = BigDecimal.ZERO;
    private Boolean jumpLevel = false;
    private Date validDate;
    private Date invalidDate;
    private long redundBomId = 0L;

    public CostBOMDyo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    /**
     * Null is ignored rather than stored. For example, after setParentId(5L) and then
     * setParentId(null), getParentId() still returns 5. setBomSettingId, setMaterial,
     * setMatVersion, setMatAuxpty and setBaseUnit use the same guard.
     */
    public void setParentId(Long parentId) {
        if (null != parentId) {
            this.parentId = parentId;
        }
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getBomSettingId() {
        return bomSettingId;
    }

    public void setBomSettingId(Long bomSettingId) {
        if (null != bomSettingId) {
            this.bomSettingId = bomSettingId;
        }
    }

    public BigDecimal getYieldRate() {
        return yieldRate;
    }

    public void setYieldRate(BigDecimal yieldRate) {
        this.yieldRate = yieldRate;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        if (null != material) {
            this.material = material;
        }
    }

    public Long getMatVersion() {
        return matVersion;
    }

    public void setMatVersion(Long matVersion) {
        if (null != matVersion) {
            this.matVersion = matVersion;
        }
    }

    public Long getMatAuxpty() {
        return matAuxpty;
    }

    public void setMatAuxpty(Long matAuxpty) {
        if (null != matAuxpty) {
            this.matAuxpty = matAuxpty;
        }
    }

    public Long getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(Long baseUnit) {
        if (null != baseUnit) {
            this.baseUnit = baseUnit;
        }
    }

    /**
     * The flag getters return the Boolean wrapper, and their setters accept null. A flag set to
     * null throws a NullPointerException when a caller unboxes it in a condition.
     */
    public Boolean isConsiderValidPeriod() {
        return considerValidPeriod;
    }

    public void setConsiderValidPeriod(Boolean considerValidPeriod) {
        this.considerValidPeriod = considerValidPeriod;
    }

    public Boolean isEnableProduct() {
        return enableProduct;
    }

    public void setEnableProduct(Boolean enableProduct) {
        this.enableProduct = enableProduct;
    }

    public Boolean isOutSource() {
        return outSource;
    }

    public void setOutSource(Boolean outSource) {
        this.outSource = outSource;
    }

    public Boolean isUseAuxpty() {
        return useAuxpty;
    }

    public void setUseAuxpty(Boolean useAuxpty) {
        this.useAuxpty = useAuxpty;
    }

    public Boolean isAffectPrice() {
        return affectPrice;
    }

    public void setAffectPrice(Boolean affectPrice) {
        this.affectPrice = affectPrice;
    }

    public Boolean isEnableMatversion() {
        return enableMatversion;
    }

    public void setEnableMatversion(Boolean enableMatversion) {
        this.enableMatversion = enableMatversion;
    }


    public String getQtyType() {
        return qtyType;
    }

    public void setQtyType(String qtyType) {
        this.qtyType = qtyType;
    }

    public BigDecimal getQtyNumerator() {
        return qtyNumerator;
    }

    /**
     * The BigDecimal setters have no null guard. For example, setQtyNumerator(null) replaces the
     * ZERO default with null.
     */
    public void setQtyNumerator(BigDecimal qtyNumerator) {
        this.qtyNumerator = qtyNumerator;
    }

    public BigDecimal getQtyDenominator() {
        return qtyDenominator;
    }

    public void setQtyDenominator(BigDecimal qtyDenominator) {
        this.qtyDenominator = qtyDenominator;
    }

    public BigDecimal getFixScrap() {
        return fixScrap;
    }

    public void setFixScrap(BigDecimal fixScrap) {
        this.fixScrap = fixScrap;
    }

    public BigDecimal getScrapRate() {
        return scrapRate;
    }

    public void setScrapRate(BigDecimal scrapRate) {
        this.scrapRate = scrapRate;
    }

    public Boolean isJumpLevel() {
        return jumpLevel;
    }

    public void setJumpLevel(Boolean jumpLevel) {
        this.jumpLevel = jumpLevel;
    }

    public Date getValidDate() {
        return validDate;
    }

    public void setValidDate(Date validDate) {
        this.validDate = validDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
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

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public String getMaterialAttr() {
        return materialAttr;
    }

    public void setMaterialAttr(String materialAttr) {
        this.materialAttr = materialAttr;
    }
    public BigDecimal getStdQty() {
        return stdQty;
    }

    public void setStdQty(BigDecimal stdQty) {
        this.stdQty = stdQty;
    }

    public long getRedundBomId() {
        return redundBomId;
    }

    public void setRedundBomId(long redundBomId) {
        this.redundBomId = redundBomId;
    }

    /**
     * Copies all 32 fields one by one through the setters. Strings, BigDecimals and Longs are
     * immutable, so sharing them does not link the two rows. The validDate and invalidDate Date
     * objects are the same instances in both rows, so calling setTime on one changes the other. A
     * field added to the class is carried over only if a line for it is also added here.
     */
    public CostBOMDyo copy(){
        CostBOMDyo costBOMDyo=new CostBOMDyo();
        costBOMDyo.setId(this.getId());
        costBOMDyo.setProject(this.getProject());
        costBOMDyo.setLot(this.getLot());
        costBOMDyo.setTracknumber(this.getTracknumber());
        costBOMDyo.setBomSettingId(this.getBomSettingId());
        costBOMDyo.setKeycol(this.getKeycol());
        // Passing through the guarded setter has no effect here, because the source's guarded
        // fields cannot hold null in the first place.
        costBOMDyo.setParentId(this.getParentId());
        costBOMDyo.setConfiguredcode(this.getConfiguredcode());
        costBOMDyo.setQtyNumerator(this.getQtyNumerator());
        costBOMDyo.setScrapRate(this.getScrapRate());
        costBOMDyo.setFixScrap(this.getFixScrap());
        costBOMDyo.setQtyDenominator(this.getQtyDenominator());
        costBOMDyo.setQtyType(this.getQtyType());
        costBOMDyo.setBaseUnit(this.getBaseUnit());
        costBOMDyo.setYieldRate(this.getYieldRate());
        costBOMDyo.setConsiderValidPeriod(this.isConsiderValidPeriod());
        costBOMDyo.setMatVersion(this.getMatVersion());
        costBOMDyo.setMatAuxpty(this.getMatAuxpty());
        costBOMDyo.setAffectPrice(this.isAffectPrice());
        costBOMDyo.setUseAuxpty(this.isUseAuxpty());
        costBOMDyo.setEnableMatversion(this.isEnableMatversion());
        costBOMDyo.setOutSource(this.isOutSource());
        costBOMDyo.setEnableProduct(this.isEnableProduct());
        costBOMDyo.setMaterial(this.getMaterial());
        costBOMDyo.setInvalidDate(this.getInvalidDate());
        costBOMDyo.setJumpLevel(this.isJumpLevel());
        costBOMDyo.setName(this.getName());
        costBOMDyo.setNumber(this.getNumber());
        costBOMDyo.setValidDate(this.getValidDate());
        costBOMDyo.setStdQty(this.getStdQty());
        costBOMDyo.setRedundBomId(this.getRedundBomId());
        costBOMDyo.setMaterialAttr(this.getMaterialAttr());
        return costBOMDyo;
    }
}
