package kd.macc.cad.algox.calc.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The co-products and by-products of one main material, split into those that have a BOM of
 * their own and those that do not. Callers fill the two lists and the totals; the id-to-quantity
 * maps and the cost info set are read from the lists on every call, so they always match them.
 */
public class CoByMatInfoClassification {

    private List<CoByMaterialInfo> coByMaterialInfoListWithBom = new ArrayList<>(10);

    private List<CoByMaterialInfo> coByMaterialInfoListWithoutBom = new ArrayList<>(10);

    private Set<Long> totalCoByMaterialIds = new HashSet<>(16);

    private List<CoByMaterialInfo> totalCoByMaterialInfoList = new ArrayList<>(10);

    public List<CoByMaterialInfo> getCoByMaterialInfoListWithBom() {
        return coByMaterialInfoListWithBom;
    }

    public List<CoByMaterialInfo> getCoByMaterialInfoListWithoutBom() {
        return coByMaterialInfoListWithoutBom;
    }

    public Set<Long> getTotalCoByMaterialIds() {
        return totalCoByMaterialIds;
    }

    public List<CoByMaterialInfo> getTotalCoByMaterialInfoList() {
        return totalCoByMaterialInfoList;
    }

    /**
     * Material id to quantity on the main BOM, for the co-products with a BOM. A material listed
     * twice keeps the quantity of its last entry.
     */
    public Map<Long, BigDecimal> getCoByMaterialWithBomIdAndQtyMap() {
        return toIdAndQtyMap(coByMaterialInfoListWithBom);
    }

    /**
     * Material id to quantity on the main BOM, for the co-products without a BOM.
     */
    public Map<Long, BigDecimal> getCoByMaterialWithoutBomIdAndQtyMap() {
        return toIdAndQtyMap(coByMaterialInfoListWithoutBom);
    }

    /**
     * The results of the co-products with a BOM, in list order. A co-product whose result was not
     * found contributes null.
     */
    public Set<DynamicObject> getCostInfoSetForCoByMaterialWithBom() {
        Set<DynamicObject> costInfos = new LinkedHashSet<>(16);
        for (CoByMaterialInfo coByMaterialInfo : coByMaterialInfoListWithBom) {
            costInfos.add(coByMaterialInfo.getCostInfo());
        }
        return costInfos;
    }

    private Map<Long, BigDecimal> toIdAndQtyMap(List<CoByMaterialInfo> coByMaterialInfos) {
        Map<Long, BigDecimal> idAndQtyMap = new LinkedHashMap<>(16);
        for (CoByMaterialInfo coByMaterialInfo : coByMaterialInfos) {
            idAndQtyMap.put(coByMaterialInfo.getId(), coByMaterialInfo.getQty());
        }
        return idAndQtyMap;
    }
}
