package kd.bos.cache;

/**
 * Stand-in for the host platform's {@code kd.bos.cache.DistributeSessionlessCache}: a key/value
 * cache without session scope.
 */
public interface DistributeSessionlessCache {

    void put(String key, String value);

    void remove(String key);

    /** The value under the key, or null. */
    String get(String key);

    /** Puts the value only when the key holds none, in one step; returns the value already there, or null. */
    String putIfAbsent(String key, String value);
}
