package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料卷算维度（cad_matcalcdimension）工具类
 */
public class MatDimensionHelper {

    /**
     * The calculation dimension setting of each material under the cost type: material -> setting
     * with dimension (the keycol fields, e.g. "[assist,project]") and entryentity.field (extra
     * cad_keycol fields). Materials without a setting are left out.
     */
    public static Map<Long, DynamicObject> getDimensionByMatIds(Long costTypeId, Set<Long> materialIds) {
        Map<Long, DynamicObject> dimensionMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(materialIds)) {
            return dimensionMap;
        }
        QFilter filter = new QFilter("costtype", QCP.equals, costTypeId);
        filter.and("material", QCP.in, materialIds);
        DynamicObject[] settings = BusinessDataServiceHelper.load("cad_matcalcdimension",
                "material,dimension,entryentity.field", new QFilter[]{filter});
        for (DynamicObject setting : settings) {
            dimensionMap.putIfAbsent(setting.getLong("material.id"), setting);
        }
        return dimensionMap;
    }
}
