package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 日期工具类
 */
public class DateUtils {

    public static final String SHORT_DATE_PATTERN = "yyyy-MM-dd";

    /**
     * 默认生效日期：1900-01-01 00:00:00
     */
    public static Date getDefaultEffectDate() {
        return getDate(1900, Calendar.JANUARY, 1, 0, 0, 0);
    }

    /**
     * 默认失效日期：2999-12-31 23:59:59 (no milliseconds, so rows can be matched on it with "=").
     * The SQL that skips open-ended rows compares with FEXPDATE &lt; '2999-12-31 23:59:59'.
     */
    public static Date getDeFaultExpDate() {
        return getDate(2999, Calendar.DECEMBER, 31, 23, 59, 59);
    }

    /**
     * 当天开始时间 00:00:00.000
     */
    public static Date getDayStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 当天结束时间 23:59:59.000
     */
    public static Date getDayEndTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Formats with the pattern, or with yyyy-MM-dd when the pattern is null or empty.
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(CadEmptyUtils.isEmpty(pattern) ? SHORT_DATE_PATTERN : pattern).format(date);
    }

    /**
     * Parses yyyy-MM-dd text to the start of that day.
     */
    public static Date parseShortDate(String dateStr) {
        if (CadEmptyUtils.isEmpty(dateStr)) {
            return null;
        }
        try {
            return new SimpleDateFormat(SHORT_DATE_PATTERN).parse(dateStr.trim());
        } catch (ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期“%1$s”不是%2$s格式。",
                    "DateUtils_0", "macc-cad-common"), dateStr, SHORT_DATE_PATTERN));
        }
    }

    /**
     * The start (00:00:00) of the day that lies the given number of days before the date.
     */
    public static Date getPreSeveralBeginDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDayStartTime(date));
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    private static Date getDate(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTime();
    }
}
