package kd.mmc.pdm.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stands in for the product-data application's configured-code search service (app pdm,
 * ConfigCodeSearchService.getDefaultConfigCode), reached through DispatchServiceHelper.invokeService.
 *
 * A configurable material's default configured code is the row of {@code bd_configuredcode} for
 * that material marked isdefault, created by the org asked about.
 */
public class ConfigCodeSearchService {

    /**
     * @param requestJson JSON array of {material, org}
     * @return JSON {"data": [{material, id}, ...]}, one entry per material that has a default code
     */
    public static String getDefaultConfigCode(String requestJson) {
        JSONArray request = JSON.parseArray(requestJson);
        Set<Long> materialIds = new HashSet<>(16);
        for (int i = 0; i < request.size(); i++) {
            materialIds.add(request.getJSONObject(i).getLong("material"));
        }
        Map<String, Long> defaultCodes = new HashMap<>(16);
        if (!materialIds.isEmpty()) {
            QFilter filter = new QFilter("material", "in", materialIds);
            filter.and("isdefault", "=", true);
            for (DynamicObject code : QueryServiceHelper.query("bd_configuredcode", "id,material,createorg",
                    new QFilter[] {filter}, "id")) {
                defaultCodes.putIfAbsent(code.getLong("material") + "@" + code.getLong("createorg"), code.getLong("id"));
            }
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < request.size(); i++) {
            JSONObject item = request.getJSONObject(i);
            Long codeId = defaultCodes.get(item.getLong("material") + "@" + item.getLong("org"));
            if (codeId == null) {
                continue;
            }
            JSONObject answer = new JSONObject();
            answer.put("material", item.getLong("material"));
            answer.put("id", codeId);
            data.add(answer);
        }
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result.toJSONString();
    }
}
