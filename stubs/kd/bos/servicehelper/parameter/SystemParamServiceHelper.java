package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.parameter.SystemParamServiceHelper}:
 * application parameters, read from the store entity {@code bos_appparameter}, one row per
 * application, view type, org, account book and parameter key. The value is kept as text;
 * "true"/"false" come back as Boolean, anything else as the text. No row gives null.
 */
public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, String viewType, Long orgId, long acctBookId, String paramKey) {
        QFilter filter = new QFilter("appid", "=", appId);
        filter.and("viewtype", "=", viewType);
        filter.and("org", "=", orgId == null ? 0L : orgId);
        filter.and("acctbook", "=", acctBookId);
        filter.and("paramkey", "=", paramKey);
        DynamicObject param = QueryServiceHelper.queryOne("bos_appparameter", "paramvalue", new QFilter[] {filter});
        if (param == null) {
            return null;
        }
        String value = param.getString("paramvalue");
        if (value == null) {
            return null;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
