package kd.macc.cad.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;

/**
 * Periods as the resource-rate pricing picks its range: cost account 50 is in period 2024-03 of
 * period type 1; period type 2 has a period in between that must not count.
 */
public class PeriodHelperTest {

    @BeforeEach
    void setUp() {
        Store.reset();
        Store.runScript("INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES"
                + " (202401, '2024-01', 1, 2024, 1, '2024-01-01 00:00:00', '2024-01-31 00:00:00'),"
                + " (202402, '2024-02', 1, 2024, 2, '2024-02-01 00:00:00', '2024-02-29 00:00:00'),"
                + " (202403, '2024-03', 1, 2024, 3, '2024-03-01 00:00:00', '2024-03-31 00:00:00'),"
                + " (902402, 'W-2024-02', 2, 2024, 2, '2024-02-15 00:00:00', '2024-02-21 00:00:00');"
                + "INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (1, 100);"
                + "INSERT INTO t_cal_sysctrlentry (fid, fentryid, fseq, fcostaccountid, fcurrentperiodid) VALUES (1, 11, 1, 49, 202401),"
                + " (1, 12, 2, 50, 202403);");
    }

    @Test
    void currentAndPreviousPeriodsAndTheRangeBetween() {
        DynamicObject current = PeriodHelper.getCurrentPeriod(50L);
        assertEquals(202403L, current.getLong("id"));
        DynamicObject previous = PeriodHelper.getPreviousPeriod(202403L);
        assertEquals(202402L, previous.getLong("id"));
        assertNull(PeriodHelper.getPreviousPeriod(202401L));
        assertNull(PeriodHelper.getCurrentPeriod(51L));

        DynamicObject start = PeriodHelper.getCurrentPeriod(49L);
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), PeriodHelper.getStart2EndAllPeriodIds(start, current));

        Map<Long, Date> endDates = PeriodHelper.getEndDateByPeriod(new HashSet<>(Arrays.asList(202402L, 1L)));
        assertEquals(Collections.singleton(202402L), endDates.keySet());
        assertEquals(previous.getDate("enddate"), endDates.get(202402L));
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(Collections.singleton(202403L)).get(202403L);
        assertEquals(Arrays.asList(current.getDate("begindate"), current.getDate("enddate")), Arrays.asList(dates));
    }
}
