/*
 * Turns a collection of material groups into the ids of the materials classified under them, by
 * querying bd_materialgroupdetail and optionally limiting the query to one group standard.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料分组工具类
 */
public class MaterialGroupHelper {

    /**
     * The materials classified (bd_materialgroupdetail) under the groups of the group standard
     * (containSubGroup is not read: sub-groups are not walked).
     */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean containSubGroup,
                                                    DynamicObject groupStandard) {
        Set<Long> materialIds = new HashSet<>(16);
        // Empty groups return an empty set without running any query.
        if (CadEmptyUtils.isEmpty(groups)) {
            return materialIds;
        }
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject group : groups) {
            groupIds.add(((Number) group.getPkValue()).longValue());
        }
        QFilter filter = new QFilter("group", QCP.in, groupIds);
        // With no standard given, detail rows from every standard for these groups count. A
        // material found in several groups appears only once, since the result is a set.
        if (groupStandard != null) {
            filter.and("standard", QCP.equals, groupStandard.getPkValue());
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material", new QFilter[]{filter})) {
            materialIds.add(row.getLong("material"));
        }
        return materialIds;
    }
}
