package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本要素工具类
 */
public class ElementHelper {

    /**
     * The default element and sub-element the org set for each material in the sub-element /
     * material relation (cad_subelement_material): material -> {element, subelement}. Materials
     * without one are left out.
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds) {
        Map<Long, Long[]> matSubEleMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(materialIds)) {
            return matSubEleMap;
        }
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("material", QCP.in, materialIds);
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement_material", "material,element,subelement",
                new QFilter[]{filter})) {
            matSubEleMap.putIfAbsent(row.getLong("material"),
                    new Long[]{row.getLong("element"), row.getLong("subelement")});
        }
        return matSubEleMap;
    }
}
