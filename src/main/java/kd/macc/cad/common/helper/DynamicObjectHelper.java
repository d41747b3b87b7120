package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * DynamicObject 集合取值工具类
 */
public class DynamicObjectHelper {

    /**
     * The distinct ids held by the field across the rows.
     */
    public static Set<Long> getIdSet(DynamicObjectCollection rows, String field) {
        Set<Long> ids = new HashSet<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }

    /**
     * The ids held by the field, one per row, in row order.
     */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }

    /**
     * The values of the field, one per row, in row order.
     */
    public static List<Object> getFieldList(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                values.add(row.get(field));
            }
        }
        return values;
    }
}
