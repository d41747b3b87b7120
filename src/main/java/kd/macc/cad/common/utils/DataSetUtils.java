package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * DataSet 工具类
 */
public class DataSetUtils {

    /**
     * Null-safe union: a null side gives the other side. The second set is re-selected to the
     * first one's columns by name, so both may list their columns in another order; a column the
     * second set lacks comes out null on its rows.
     */
    public static DataSet union(DataSet first, DataSet second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        List<String> missing = new ArrayList<>();
        for (String name : first.getRowMeta().getFieldNames()) {
            if (second.getRowMeta().getFieldIndex(name, false) < 0) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            second = second.addNullField(missing.toArray(new String[0]));
        }
        return first.union(second.select(first.getRowMeta().getFieldNames()));
    }
}
