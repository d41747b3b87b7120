/*
 * Lists the periods of one plan scheme whose entries are enabled and not closed. The query returns
 * one row per scheme entry, sorted by entry sequence, and the loop keeps the first occurrence of
 * each qualifying period.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划费用分配工具类
 */
public class PlanFeeAllocHelper {

    /**
     * The periods of the plan scheme (cad_planscheme entry) that are enabled and not closed, in
     * entry order.
     */
    public static List<Long> getPlanSchemeEnableUnclosePeriods(Long planSchemeId) {
        QFilter filter = new QFilter("id", QCP.equals, planSchemeId);
        filter.and("entryentity.enable", QCP.equals, Boolean.TRUE);
        filter.and("entryentity.isclose", QCP.equals, Boolean.FALSE);
        List<Long> periodIds = new ArrayList<>(12);
        for (DynamicObject row : QueryServiceHelper.query("cad_planscheme",
                "entryentity.period period,entryentity.enable enable,entryentity.isclose isclose",
                new QFilter[]{filter}, "entryentity.seq")) {
            // Rows are checked again here, and a period already taken is skipped, so each period
            // appears once, at its first position.
            if (row.getBoolean("enable") && !row.getBoolean("isclose") && !periodIds.contains(row.getLong("period"))) {
                periodIds.add(row.getLong("period"));
            }
        }
        return periodIds;
    }
}
