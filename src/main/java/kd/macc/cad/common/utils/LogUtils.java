package kd.macc.cad.common.utils;

import java.util.Collection;

import kd.bos.logging.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    /**
     * Logs a collection of ids or keys at info level, tagged with the caller's tag, the
     * collection's name and its size.
     */
    public static void logInfoIdColl(String tag, Log log, String name, Collection<?> coll) {
        log.info("{} {}({}): {}", tag, name, coll == null ? 0 : coll.size(), coll);
    }
}
