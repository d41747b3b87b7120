package kd.macc.cad.common.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Per-keycol locks of current-level and tracking-number roll-ups (BOMExpand.checkLock, released at
 * the end of CalcTask / doCheckCalculate through a new lock object).
 */
public class RedisBatchLockTest {

    private static Set<String> keys(String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }

    @Test
    void heldKeysFailForOtherRunsUntilReleased() {
        RedisBatchLock first = new RedisBatchLock("stdcalc", 1001L, keys("K1", "K2"), "sca");
        first.lock();
        assertTrue(first.getLockFailedKeys().isEmpty());

        // an overlapping run of the same cost type and app gets the shared key refused, the new one taken
        RedisBatchLock second = new RedisBatchLock("stdcalc", 1001L, keys("K2", "K3"), "sca");
        second.lock();
        assertEquals(keys("K2"), second.getLockFailedKeys());
        // other cost types and apps are not affected
        RedisBatchLock otherType = new RedisBatchLock("stdcalc", 1002L, keys("K1"), "sca");
        otherType.lock();
        RedisBatchLock otherApp = new RedisBatchLock("stdcalc", 1001L, keys("K1"), "aca");
        otherApp.lock();
        assertTrue(otherType.getLockFailedKeys().isEmpty() && otherApp.getLockFailedKeys().isEmpty());

        // the refused run gives back only what it took (K3)
        second.unlock();
        RedisBatchLock third = new RedisBatchLock("stdcalc", 1001L, keys("K1", "K3"), "sca");
        third.lock();
        assertEquals(keys("K1"), third.getLockFailedKeys());

        // the end of the first run releases its keys through a new lock object
        new RedisBatchLock("stdcalc", 1001L, keys("K1", "K2"), "sca").unlock(keys("K1", "K2"));
        RedisBatchLock fourth = new RedisBatchLock("stdcalc", 1001L, keys("K1", "K2"), "sca");
        fourth.lock();
        assertEquals(Collections.emptySet(), fourth.getLockFailedKeys());

        for (RedisBatchLock lock : Arrays.asList(otherType, otherApp, third, fourth)) {
            lock.unlock();
        }
    }
}
