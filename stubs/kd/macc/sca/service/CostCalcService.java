package kd.macc.sca.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stands in for the actual-cost application's period-end calculation service (cloud macc, app
 * sca, CostCalcService.periodEndCalc), reached through DispatchServiceHelper.invokeBizService.
 *
 * The real service checks the cost objects of an org, cost account and period and then calculates
 * their work-in-process and finished cost. This stand-in does the check part only: of the cost
 * objects asked for, it counts those that exist in {@code cad_costobject} under the org, writes a
 * check report and a calculation report ({@code sca_calcreport}) for the org, account and period
 * with that count, and answers with the two report ids.
 */
public class CostCalcService {

    /**
     * @param paramJson orgId, costAccountId, periodId and costObjectIds (other keys are read by
     *            the real service only)
     * @return JSON {"checkResultId": id, "calcReportId": id}
     */
    public static String periodEndCalc(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        long orgId = param.getLongValue("orgId");
        long costAccountId = param.getLongValue("costAccountId");
        long periodId = param.getLongValue("periodId");
        Set<Long> costObjectIds = new HashSet<>(16);
        JSONArray ids = param.getJSONArray("costObjectIds");
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                costObjectIds.add(ids.getLong(i));
            }
        }
        int found = 0;
        if (!costObjectIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", costObjectIds);
            filter.and("org", "=", orgId);
            found = QueryServiceHelper.query("cad_costobject", "id", new QFilter[] {filter}).size();
        }

        List<DynamicObject> reports = new ArrayList<>(2);
        for (String calcType : new String[] {"check", "calc"}) {
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_calcreport");
            report.set("org", orgId);
            report.set("costaccount", costAccountId);
            report.set("period", periodId);
            report.set("calctype", calcType);
            report.set("costobjectcount", found);
            report.set("createtime", new Date());
            reports.add(report);
        }
        SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));

        JSONObject result = new JSONObject();
        result.put("checkResultId", reports.get(0).getPkValue());
        result.put("calcReportId", reports.get(1).getPkValue());
        return result.toJSONString();
    }
}
