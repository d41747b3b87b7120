package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 后台参数（cad_bgparam，key -> value）读取工具
 */
public class CadBgParamUtils {

    /**
     * The value of the key as an int; the default when the key is missing or blank.
     */
    public static int getCadParamForInt(String key, int defaultValue) {
        String value = getValue(key);
        return CadEmptyUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * The value of the key, trimmed; the default when the key is missing or blank.
     */
    public static String getCadBgParamForString(String key, String defaultValue) {
        String value = getValue(key);
        return CadEmptyUtils.isEmpty(value) ? defaultValue : value.trim();
    }

    private static String getValue(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value",
                new QFilter[]{new QFilter("key", "=", key)});
        return param == null ? null : param.getString("value");
    }
}
