package kd.macc.cad.common.utils;

import java.util.Set;

import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;

/**
 * 通用工具类
 */
public class CadUtils {

    /**
     * Ids as an SQL in-list: "(1,2)", or "(-1)" when there are none. Same as
     * MfgfeeAllocHelper.setToSql, which does the work.
     */
    public static String setToSql(Set<Long> ids) {
        return MfgfeeAllocHelper.setToSql(ids);
    }
}
