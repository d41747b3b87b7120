package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 会计期间（bd_period）工具类. Periods of one period type follow each other by begindate.
 */
public class PeriodHelper {

    private static final String ENTITY_PERIOD = "bd_period";

    /**
     * The current period of the cost account, as the costing system control (cal_sysctrlentity)
     * holds it; null when the account has none.
     */
    public static DynamicObject getCurrentPeriod(long costAccountId) {
        QFilter filter = new QFilter("entry.costaccount", QCP.equals, costAccountId);
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount costaccount,entry.currentperiod currentperiod", new QFilter[]{filter});
        for (DynamicObject row : rows) {
            if (row.getLong("costaccount") == costAccountId && !CadEmptyUtils.isEmpty(row.getLong("currentperiod"))) {
                return BusinessDataServiceHelper.loadSingle(row.getLong("currentperiod"), ENTITY_PERIOD);
            }
        }
        return null;
    }

    /**
     * The period of the same period type that comes right before the given one; null when there is
     * none.
     */
    public static DynamicObject getPreviousPeriod(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne(ENTITY_PERIOD, "id,periodtype,begindate",
                new QFilter[]{new QFilter("id", QCP.equals, periodId)});
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", QCP.equals, period.getLong("periodtype"));
        filter.and("begindate", "<", period.getDate("begindate"));
        DynamicObjectCollection previous = QueryServiceHelper.query(ENTITY_PERIOD, "id", new QFilter[]{filter},
                "begindate desc");
        if (previous.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(previous.get(0).getLong("id"), ENTITY_PERIOD);
    }

    /**
     * The ids of the periods from start to end, both included, of the start period's type, in
     * date order.
     */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
        QFilter filter = new QFilter("periodtype", QCP.equals, startPeriod.getLong("periodtype.id"));
        filter.and("begindate", QCP.large_than_or_equals, startPeriod.getDate("begindate"));
        filter.and("begindate", QCP.less_equals, endPeriod.getDate("begindate"));
        List<Object> periodIds = new ArrayList<>(12);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_PERIOD, "id", new QFilter[]{filter}, "begindate asc")) {
            periodIds.add(row.getLong("id"));
        }
        return periodIds;
    }

    /**
     * Period id -> {begindate, enddate}; unknown ids are left out.
     */
    public static Map<Long, Date[]> getPeriodStartAndEndTime(Set<Long> periodIds) {
        Map<Long, Date[]> periodDates = new HashMap<>(16);
        for (DynamicObject row : queryPeriods(periodIds)) {
            periodDates.put(row.getLong("id"), new Date[]{row.getDate("begindate"), row.getDate("enddate")});
        }
        return periodDates;
    }

    /**
     * Period id -> enddate; unknown ids are left out.
     */
    public static Map<Long, Date> getEndDateByPeriod(Set<Long> periodIds) {
        Map<Long, Date> endDates = new HashMap<>(16);
        for (DynamicObject row : queryPeriods(periodIds)) {
            endDates.put(row.getLong("id"), row.getDate("enddate"));
        }
        return endDates;
    }

    private static DynamicObjectCollection queryPeriods(Set<Long> periodIds) {
        if (CadEmptyUtils.isEmpty(periodIds)) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(ENTITY_PERIOD, "id,begindate,enddate",
                new QFilter[]{new QFilter("id", QCP.in, periodIds)});
    }
}
