package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's {@code kd.bos.form.operate.MutexHelper}: exclusive locks on a
 * business object for an operation, so that two runs of the same operation on the same data do not
 * overlap. Single process: the locks live in memory.
 *
 * A lock is keyed by entity number, operation key and the object id as text
 * ({@code String.valueOf(id)}), so a Long id 12 and the text "12" name the same lock. The lock
 * records the user who took it.
 */
public class MutexHelper {

    /** key -> id of the user holding the lock. */
    private static final Map<String, String> LOCKS = new HashMap<>();

    /**
     * Takes the lock. Returns false, with the reason appended to errMsg, when it is already held; a
     * non-strict request from the user who already holds it succeeds again.
     */
    public static boolean require(String entityNumber, Object objectId, String operationKey, boolean isStrict,
            StringBuilder errMsg) {
        String key = key(entityNumber, operationKey, String.valueOf(objectId));
        String userId = RequestContext.get().getUserId();
        synchronized (LOCKS) {
            String holder = LOCKS.get(key);
            if (holder == null || (!isStrict && holder.equals(userId))) {
                LOCKS.put(key, userId);
                return true;
            }
            if (errMsg != null) {
                errMsg.append(String.format("Data %s of %s is locked for operation %s by user %s.", objectId,
                        entityNumber, operationKey, holder));
            }
            return false;
        }
    }

    /**
     * Whether the operation may start on the object now: true when nobody holds the lock.
     */
    public static boolean enableReentrant(String entityNumber, Object objectId, String operationKey) {
        String key = key(entityNumber, operationKey, String.valueOf(objectId));
        synchronized (LOCKS) {
            return !LOCKS.containsKey(key);
        }
    }

    /**
     * Gives the lock up. Releasing a lock nobody holds succeeds; a lock held by another user stays
     * and the call returns false.
     */
    public static boolean release(String entityNumber, String operationKey, String objectId) {
        String key = key(entityNumber, operationKey, objectId);
        String userId = RequestContext.get().getUserId();
        synchronized (LOCKS) {
            String holder = LOCKS.get(key);
            if (holder == null) {
                return true;
            }
            if (!holder.equals(userId)) {
                return false;
            }
            LOCKS.remove(key);
            return true;
        }
    }

    private static String key(String entityNumber, String operationKey, String objectId) {
        return entityNumber + "|" + operationKey + "|" + objectId;
    }
}
