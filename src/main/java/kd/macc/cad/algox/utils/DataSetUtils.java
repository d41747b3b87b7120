package kd.macc.cad.algox.utils;

import kd.bos.algo.DataSet;

/**
 * DataSet 工具类. union is the one of kd.macc.cad.common.utils.DataSetUtils, under the package
 * name this module imports.
 */
public class DataSetUtils {

    /**
     * Null-safe union that lines the second set up with the first one's columns by name.
     */
    public static DataSet union(DataSet first, DataSet second) {
        return kd.macc.cad.common.utils.DataSetUtils.union(first, second);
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
