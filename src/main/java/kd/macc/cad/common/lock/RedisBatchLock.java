package kd.macc.cad.common.lock;

import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * 按计算单元（keycol）加锁的批量锁，锁记录在平台的分布式缓存中（一条缓存键一个 keycol）。
 * The key of a keycol is made of the lock type, the application, the cost type and the keycol,
 * so runs of other cost types or applications never meet.
 */
public class RedisBatchLock {

    private static final String KEY_PREFIX = "macc_cad_batchlock";

    private final String type;

    private final Long costTypeId;

    private final Set<String> keys;

    private final String appNum;

    private final Set<String> lockedKeys = new HashSet<>(16);

    private final Set<String> lockFailedKeys = new HashSet<>(16);

    private final String holder = RequestContext.get().getUserId() + "@" + RequestContext.get().getTraceId();

    public RedisBatchLock(String type, Long costTypeId, Set<String> keys, String appNum) {
        this.type = type;
        this.costTypeId = costTypeId;
        this.keys = keys == null ? new HashSet<>(0) : keys;
        this.appNum = appNum;
    }

    /**
     * Takes every key that nobody holds, each in one step on the shared cache, so two nodes never
     * both take it; the keys already held, by any run, are kept in getLockFailedKeys. Keys taken
     * stay held until unlocked.
     */
    public void lock() {
        DistributeSessionlessCache cache = getCache();
        synchronized (RedisBatchLock.class) {
            for (String key : keys) {
                if (cache.putIfAbsent(getCacheKey(key), holder) == null) {
                    lockedKeys.add(key);
                } else {
                    lockFailedKeys.add(key);
                }
            }
        }
    }

    public Set<String> getLockFailedKeys() {
        return lockFailedKeys;
    }

    /**
     * Releases the keys this lock took.
     */
    public void unlock() {
        unlock(new HashSet<>(lockedKeys));
    }

    /**
     * Releases those of the given keys that this run (user and trace id) took; the end of a run
     * releases the keys it started with through a new lock object.
     */
    public void unlock(Set<String> keysToRelease) {
        if (keysToRelease == null) {
            return;
        }
        DistributeSessionlessCache cache = getCache();
        synchronized (RedisBatchLock.class) {
            for (String key : keysToRelease) {
                if (holder.equals(cache.get(getCacheKey(key)))) {
                    cache.remove(getCacheKey(key));
                }
                lockedKeys.remove(key);
            }
        }
    }

    private String getCacheKey(String key) {
        return String.join("|", KEY_PREFIX, type, appNum, String.valueOf(costTypeId), key);
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }
}
