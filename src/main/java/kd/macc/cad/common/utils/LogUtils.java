package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.logging.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    private static final int BATCH_SIZE = 1000;

    /**
     * Logs a large collection of ids or keys at info level in lines of at most 1000 items, each
     * line tagged with the caller's tag, the collection's name and its total size.
     */
    public static void logInfoIdColl(String tag, Log log, String name, Collection<?> coll) {
        if (coll == null) {
            log.info("{} {}: null", tag, name);
            return;
        }
        List<Object> batch = new ArrayList<>(Math.min(coll.size(), BATCH_SIZE));
        int index = 0;
        for (Object item : coll) {
            batch.add(item);
            if (batch.size() == BATCH_SIZE) {
                log.info("{} {}({}) part {}: {}", tag, name, coll.size(), ++index, batch);
                batch.clear();
            }
        }
        if (!batch.isEmpty() || index == 0) {
            log.info("{} {}({}) part {}: {}", tag, name, coll.size(), ++index, batch);
        }
    }
}
