package kd.macc.cad.algox.calc.pojo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One co-product or by-product of a main material's cost BOM: its material master id, its
 * quantity on the main BOM and, for co-products with their own BOM, their calculated result.
 */
public class CoByMaterialInfo {

    private Long id;

    private BigDecimal qty;

    /**
     * The co-product's main-data result in cad_calcsimulationresult; stays null when none was found.
     */
    private DynamicObject costInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public DynamicObject getCostInfo() {
        return costInfo;
    }

    public void setCostInfo(DynamicObject costInfo) {
        this.costInfo = costInfo;
    }
}
