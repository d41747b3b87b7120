package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.coderule.CodeRuleServiceHelper}:
 * bill numbers from a coding rule. The one rule here is the entity's short name in upper case, a
 * dash and a six-digit counter kept per entity in this JVM, e.g. {@code cad_resourcerate} gives
 * RESOURCERATE-000001, RESOURCERATE-000002... The bill and the org do not change the number.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase();
        AtomicLong counter = COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%s-%06d", prefix, counter.incrementAndGet());
        }
        return numbers;
    }
}
