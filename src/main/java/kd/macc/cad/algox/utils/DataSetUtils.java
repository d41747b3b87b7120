package kd.macc.cad.algox.utils;

import kd.bos.algo.DataSet;

/**
 * The DataSet helpers of kd.macc.cad.common.utils.DataSetUtils under the package name this module
 * imports. Every method delegates there.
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
        kd.macc.cad.common.utils.DataSetUtils.colse(dataSet);
    }

    public static void colse(DataSet[] dataSets) {
        kd.macc.cad.common.utils.DataSetUtils.colse(dataSets);
    }
}
