/*
 * Carries one configured-BOM row as a serializable bean. It holds ids for the row and its
 * material, the material's number and name, the configured code as both an id and a number, unit,
 * version and auxiliary property, quantity and scrap figures, validity dates and a set of boolean
 * flags. There is no logic beyond getters and setters, so callers fill it field by field and read
 * it back. No call order is required and nothing is validated.
 */
package kd.macc.cad.algox.calc.pojo;

import java.io.Serializable;
import java.util.Date;

public class ConfigBomInfo implements Serializable {

    /**
     * The fixed serialVersionUID lets instances serialized before a compatible field change still
     * be read. Changing the number makes older serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = 366292460776581579L;

    private Long id;
    private Long pid;
    private Long material;
    private String matNumber;
    private String matName;

    /**
     * configuredCode holds the id and configuredCodeNumber holds its number text. The two are set
     * through separate setters, and nothing here keeps them in step.
     */
    private Long configuredCode;
    private String configuredCodeNumber;
    private Long unitId;
    private Long version;
    private Long auxpty;
    /**
     * Every flag starts as false, but the setters accept null. The getters return the Boolean
     * wrapper, so a caller that unboxes a flag after a null was stored gets a
     * NullPointerException.
     */
    private Boolean isUseAuxpty = false;
    private Boolean isAffectPrice = false;
    private Boolean isEnableMaterialVersion = false;
    private String qtyType;
    /**
     * The quantity numerator and denominator, fixScrap, scrapRate and qty are Long, so they hold
     * whole numbers only. The fields of the same names in CostBOMDyo are BigDecimal.
     */
    private Long qtyNumerator;
    private Long qtyDenominator;
    private Long fixScrap;
    private Long scrapRate;
    private Date validDate;
    private Date invalidDate;
    private Long qty;
    private Boolean isOutSource = false;
    private Boolean isPurPrice = false;
    private Boolean isProduce = false;
    private Boolean isVirtual = false;

    /**
     * keycol has no initializer, so it reads null until set. CostBOMDyo and CostProcessRouteDyo
     * start their keycol as an empty string instead.
     */
    private String keycol;

    public ConfigBomInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public String getMatNumber() {
        return matNumber;
    }

    public void setMatNumber(String matNumber) {
        this.matNumber = matNumber;
    }

    public String getMatName() {
        return matName;
    }

    public void setMatName(String matName) {
        this.matName = matName;
    }

    public Long getConfiguredCode() {
        return configuredCode;
    }

    public void setConfiguredCode(Long configuredCode) {
        this.configuredCode = configuredCode;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

    /**
     * These getters use the is prefix but return Boolean rather than boolean. JavaBeans
     * introspection treats is-getters as properties only for primitive boolean, so bean-based
     * tools may not see these flags.
     */
    public Boolean isUseAuxpty() {
        return isUseAuxpty;
    }

    public void setUseAuxpty(Boolean useAuxpty) {
        isUseAuxpty = useAuxpty;
    }

    public Boolean isAffectPrice() {
        return isAffectPrice;
    }

    public void setAffectPrice(Boolean affectPrice) {
        isAffectPrice = affectPrice;
    }

    public Boolean isEnableMaterialVersion() {
        return isEnableMaterialVersion;
    }

    public void setEnableMaterialVersion(Boolean enableMaterialVersion) {
        isEnableMaterialVersion = enableMaterialVersion;
    }

    public String getQtyType() {
        return qtyType;
    }

    public void setQtyType(String qtyType) {
        this.qtyType = qtyType;
    }

    public Long getQtyNumerator() {
        return qtyNumerator;
    }

    public void setQtyNumerator(Long qtyNumerator) {
        this.qtyNumerator = qtyNumerator;
    }

    public Long getQtyDenominator() {
        return qtyDenominator;
    }

    public void setQtyDenominator(Long qtyDenominator) {
        this.qtyDenominator = qtyDenominator;
    }

    public Long getFixScrap() {
        return fixScrap;
    }

    public void setFixScrap(Long fixScrap) {
        this.fixScrap = fixScrap;
    }

    public Long getScrapRate() {
        return scrapRate;
    }

    public void setScrapRate(Long scrapRate) {
        this.scrapRate = scrapRate;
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

    public Long getQty() {
        return qty;
    }

    public void setQty(Long qty) {
        this.qty = qty;
    }

    public Boolean isOutSource() {
        return isOutSource;
    }

    public void setOutSource(Boolean outSource) {
        isOutSource = outSource;
    }

    public Boolean isPurPrice() {
        return isPurPrice;
    }

    public void setPurPrice(Boolean purPrice) {
        isPurPrice = purPrice;
    }

    public Boolean isProduce() {
        return isProduce;
    }

    public void setProduce(Boolean produce) {
        isProduce = produce;
    }

    public Boolean isVirtual() {
        return isVirtual;
    }

    public void setVirtual(Boolean virtual) {
        isVirtual = virtual;
    }

    public String getConfiguredCodeNumber() {
        return configuredCodeNumber;
    }

    public void setConfiguredCodeNumber(String configuredCodeNumber) {
        this.configuredCodeNumber = configuredCodeNumber;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }
}
