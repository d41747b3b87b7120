/*
 * Maps material key column values to their actual key columns for a cost type. getActualKeycolMap
 * loads the matching cad_keycol rows grouped by material and fetches each material's dimension for
 * the cost type through MatDimensionHelper. It then hands both maps to BomRuleSettingStdCalcHelper
 * to build the result.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcPriceHelper {

    /**
     * 根据keycol查询对应的actualkeycol
     */
    public static Map<String, String> getActualKeycolMap(Long costTypeId, List<String> materialKeyCols) {
        Map<String, String> actualKeycolMap = new HashMap<>(16);
        // An empty key list returns an empty map without any query.
        if (CadEmptyUtils.isEmpty(materialKeyCols)) {
            return actualKeycolMap;
        }
        // 主数据物料：keycol
        Map<Long, List<DynamicObject>> materialKeyColObjMap = getMaterialKeyColObjMap(materialKeyCols);
        // 主数据物料：物料维度
        Map<Long, DynamicObject> dimensionByMatIds =
            MatDimensionHelper.getDimensionByMatIds(costTypeId, materialKeyColObjMap.keySet());
        // keycol:dimension
        actualKeycolMap = BomRuleSettingStdCalcHelper.getActualKeycolMap(materialKeyColObjMap, dimensionByMatIds);
        return actualKeycolMap;
    }

    private static Map<Long, List<DynamicObject>> getMaterialKeyColObjMap(List<String> keyCols) {
        QFilter filter = new QFilter("keycol", "in", keyCols);
        DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol",
            "keycol,material,matvers,auxproperty assist,project,tracknumber,configuredcode,lot", new QFilter[] {filter});
        Map<Long, List<DynamicObject>> materialKeyColObjMap = new HashMap<>(16);
        for (DynamicObject dyKeyCol : dyKeyCols) {
            // Rows are grouped by material id, because one material can own several key columns.
            // Each row keeps its version, assist property, project, track number, configured code
            // and lot. Key columns with no cad_keycol row are absent from the result.
            materialKeyColObjMap.computeIfAbsent(dyKeyCol.getLong("material"), p -> new ArrayList<DynamicObject>())
                .add(dyKeyCol);
        }
        return materialKeyColObjMap;
    }

}
