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
     * The materials classified (bd_materialgroupdetail) under the groups of the group standard;
     * with containSubGroup also under their sub-groups at any depth.
     */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean containSubGroup,
                                                    DynamicObject groupStandard) {
        Set<Long> materialIds = new HashSet<>(16);
        if (CadEmptyUtils.isEmpty(groups)) {
            return materialIds;
        }
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject group : groups) {
            groupIds.add(((Number) group.getPkValue()).longValue());
        }
        if (containSubGroup) {
            Set<Long> parents = groupIds;
            while (!parents.isEmpty()) {
                Set<Long> children = new HashSet<>(16);
                for (DynamicObject row : QueryServiceHelper.query("bd_materialgroup", "id",
                        new QFilter[]{new QFilter("parent", QCP.in, parents)})) {
                    if (groupIds.add(row.getLong("id"))) {
                        children.add(row.getLong("id"));
                    }
                }
                parents = children;
            }
        }
        QFilter filter = new QFilter("group", QCP.in, groupIds);
        if (groupStandard != null) {
            filter.and("standard", QCP.equals, groupStandard.getPkValue());
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material", new QFilter[]{filter})) {
            materialIds.add(row.getLong("material"));
        }
        return materialIds;
    }
}
