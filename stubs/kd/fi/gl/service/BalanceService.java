package kd.fi.gl.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stands in for the general-ledger application's balance service (cloud fi, app gl,
 * BalanceService.getBalance), reached through DispatchServiceHelper.invokeBizService.
 *
 * Balances come from the store entity {@code gl_balance}: one row per org, account book type,
 * period, account, currency, measure unit and combination of assistant dimensions, holding the
 * local-currency balance at the start (beginlocal) and at the end (endlocal) of the period. The
 * dimensions are kept in {@code assgrp} as a JSON object, flex field -> value id, e.g.
 * {"f0001":101}. The balances hold no profit-and-loss carry-forward, so substractPL and
 * specialAccount of the query change nothing here.
 */
public class BalanceService {

    private static final String SUM_BEGIN = "beginlocal";
    private static final String SUM_END = "endlocal";

    /**
     * @param paramJson the serialized balance query: orgId, periodId, currencyId, bookTypeId,
     *            accountAssgrp (account id -> the dimensions asked for), groupBy and selector (names
     *            of base fields - org, period, account, currency, measureunit - or of dimensions;
     *            beginlocal and endlocal are summed)
     * @return a JSON array with one object per group, keyed by the selector names
     */
    public static String getBalance(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        Set<Long> accountIds = new HashSet<>(16);
        JSONObject accountAssgrp = param.getJSONObject("accountAssgrp");
        if (accountAssgrp != null) {
            for (String accountId : accountAssgrp.keySet()) {
                accountIds.add(Long.valueOf(accountId));
            }
        }
        List<String> groupBy = names(param.getJSONArray("groupBy"));
        List<String> selector = names(param.getJSONArray("selector"));
        List<Map<String, Object>> result = new ArrayList<>();
        if (accountIds.isEmpty()) {
            return JSON.toJSONString(result);
        }

        QFilter filter = new QFilter("org", "=", longOf(param, "orgId"));
        filter.and("period", "=", longOf(param, "periodId"));
        filter.and("currency", "=", longOf(param, "currencyId"));
        filter.and("account", "in", accountIds);
        Long bookTypeId = param.getLong("bookTypeId");
        if (bookTypeId != null && bookTypeId != 0L) {
            filter.and("booktype", "=", bookTypeId);
        }
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("gl_balance",
                "org,period,account,currency,measureunit,assgrp,beginlocal,endlocal", new QFilter[] {filter})) {
            Map<String, Object> values = rowValues(row);
            List<Object> key = new ArrayList<>(groupBy.size());
            for (String name : groupBy) {
                key.add(values.get(name));
            }
            Map<String, Object> group = groups.get(key);
            if (group == null) {
                group = new LinkedHashMap<>(16);
                for (String name : selector) {
                    group.put(name, SUM_BEGIN.equals(name) || SUM_END.equals(name) ? BigDecimal.ZERO : values.get(name));
                }
                groups.put(key, group);
            }
            for (String name : new String[] {SUM_BEGIN, SUM_END}) {
                if (group.containsKey(name)) {
                    group.put(name, ((BigDecimal) group.get(name)).add((BigDecimal) values.get(name)));
                }
            }
        }
        result.addAll(groups.values());
        return JSON.toJSONString(result);
    }

    private static Map<String, Object> rowValues(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>(16);
        for (String name : new String[] {"org", "period", "account", "currency", "measureunit"}) {
            values.put(name, row.getLong(name));
        }
        values.put(SUM_BEGIN, zeroIfNull(row.getBigDecimal(SUM_BEGIN)));
        values.put(SUM_END, zeroIfNull(row.getBigDecimal(SUM_END)));
        String assgrp = row.getString("assgrp");
        if (assgrp != null && !assgrp.trim().isEmpty()) {
            JSONObject dims = JSON.parseObject(assgrp);
            for (String flexField : dims.keySet()) {
                values.put(flexField, dims.getLong(flexField));
            }
        }
        return values;
    }

    private static List<String> names(JSONArray array) {
        List<String> names = new ArrayList<>(16);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                names.add(array.getString(i));
            }
        }
        return names;
    }

    private static long longOf(JSONObject param, String key) {
        Long value = param.getLong(key);
        return value == null ? 0L : value;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
