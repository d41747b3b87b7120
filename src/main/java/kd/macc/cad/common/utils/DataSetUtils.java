package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

/**
 * DataSet 工具类
 */
public class DataSetUtils {

    /**
     * Null-safe union: a null side gives the other side. The second set is re-selected to the
     * first one's columns by name, so both may list their columns in another order.
     */
    public static DataSet union(DataSet first, DataSet second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.union(second.select(first.getRowMeta().getFieldNames()));
    }

    /**
     * Closes the set; null is ignored.
     */
    public static void colse(DataSet dataSet) {
        if (dataSet != null) {
            dataSet.close();
        }
    }

    public static void colse(DataSet[] dataSets) {
        if (dataSets == null) {
            return;
        }
        for (DataSet dataSet : dataSets) {
            colse(dataSet);
        }
    }
}
