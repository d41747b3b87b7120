package kd.bd.mpdm.service;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stands in for the manufacturing master-data application's production-version service (cloud bd,
 * app mpdm, IAutoSetManuVersionService.getBatchManuVersion), reached through
 * DispatchServiceHelper.invokeBizService.
 *
 * A production version ({@code pdm_manuversion}) names the BOM and process route an org uses to make
 * a material in a date range. For each request it gives the audited, enabled versions of the org
 * and material in force on the date (begindate &lt;= date &lt; enddate).
 */
public class AutoSetManuVersionService {

    /**
     * @param params one map per request: bizorg (org id), material (material master id), bomdate
     *            (Date), qty (not used: versions here have no lot-size range)
     * @return org id -> material id -> the versions found, each with id, bom, processroute and
     *         audittime (milliseconds, as the callers sort by it)
     */
    public static Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> params) {
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>(16);
        if (params == null) {
            return result;
        }
        for (Map<String, Object> request : params) {
            Object org = request.get("bizorg");
            Object material = request.get("material");
            Date date = (Date) request.get("bomdate");
            if (date == null) {
                date = new Date();
            }
            QFilter filter = new QFilter("createorg", "=", org);
            filter.and("material.masterid", "=", material);
            filter.and("enable", "=", true);
            filter.and("status", "=", "C");
            filter.and("begindate", "<=", date);
            filter.and("enddate", ">", date);
            Set<DynamicObject> versions = new LinkedHashSet<>();
            for (DynamicObject version : QueryServiceHelper.query("pdm_manuversion", "id,bom,processroute,audittime",
                    new QFilter[] {filter})) {
                // Handed over in milliseconds, without the date conversion set() would apply.
                Date auditTime = version.getDate("audittime");
                version.putValue("audittime", auditTime == null ? 0L : auditTime.getTime());
                versions.add(version);
            }
            if (!versions.isEmpty()) {
                result.computeIfAbsent(org, k -> new HashMap<>(16)).put(material, versions);
            }
        }
        return result;
    }
}
