package kd.macc.cad.algox.function;

import java.util.Date;

import kd.macc.cad.common.utils.DateUtils;

public class TimeUtils {

    /**
     * Whole seconds from start to end, truncated; negative when end is before start.
     */
    public static long getSecond(Date start, Date end) {
        return (end.getTime() - start.getTime()) / 1000L;
    }

    /**
     * Delegates to the common DateUtils, so both give the same default effective date.
     */
    public static Date getDefaultEffectDate() {
        return DateUtils.getDefaultEffectDate();
    }

    /**
     * Delegates to the common DateUtils, so both give the same default expiry date.
     */
    public static Date getDeFaultExpDate() {
        return DateUtils.getDeFaultExpDate();
    }
}
