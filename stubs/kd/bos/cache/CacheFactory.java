package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's {@code kd.bos.cache.CacheFactory}. Single process: the
 * "distributed" cache is one map in memory shared by the whole JVM.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final DistributeSessionlessCache sessionlessCache = new MemoryCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return sessionlessCache;
    }

    /** Every value of the distributed cache, for the launcher, which shows what the host would read. */
    public static Map<String, String> all() {
        return ((MemoryCache) COMMON.sessionlessCache).values;
    }

    private static class MemoryCache implements DistributeSessionlessCache {

        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public String putIfAbsent(String key, String value) {
            return values.putIfAbsent(key, value);
        }
    }
}
