package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * 成本更新（cad_costupdatenew）工具类
 */
public class CostUpdateHelper {

    /**
     * The calculation keys (cad_keycol) of the bill's updated materials: keycol id -> keycol.
     * Entries whose dimensions have no stored key are left out.
     */
    public static Map<Long, String> getRelatedKeyCols(DynamicObject updateBill) {
        Map<Long, String> keycols = new LinkedHashMap<>(16);
        for (DynamicObject entry : updateBill.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> values = new HashMap<>(8);
            values.put("material", entry.getLong("material.id"));
            values.put("auxproperty", entry.getLong("auxprop.id"));
            values.put("configuredcode", entry.getLong("configuredcode.id"));
            values.put("tracknumber", entry.getLong("tracknumber.id"));
            values.put("project", entry.getLong("project.id"));
            values.put("lot", entry.getString("lot"));
            Keycol keycol = CalcKeyHelper.getCalcKey(values, new ArrayList<>(0), false);
            if (keycol.getId() != 0L) {
                keycols.put(keycol.getId(), keycol.getKeycol());
            }
        }
        return keycols;
    }

    /**
     * Whether the cost account of the accounting org updates costs by period (cost application
     * parameter isupdatebyperiod of the org and account book).
     */
    public static Boolean isUpdateByPeriod(long orgId, long costAccountId) {
        Object value = SystemParamServiceHelper.getAppParameter("cad", "10", orgId, costAccountId, "isupdatebyperiod");
        return Boolean.TRUE.equals(value);
    }
}
