package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's {@code kd.bos.mvc.cache.PageCache}: values kept for a form page,
 * here one map in memory per page id.
 */
public class PageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(String.valueOf(pageId), k -> new ConcurrentHashMap<>());
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** Every page's values, for the launcher, which shows what a page would read. */
    public static Map<String, Map<String, String>> all() {
        return PAGES;
    }
}
