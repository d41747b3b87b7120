package kd.macc.cad.common.utils;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 空值判断工具类
 */
public class CadEmptyUtils {

    /**
     * null, "" and blank text count as empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * null and 0 both count as empty (an id of 0 means "not set").
     */
    public static boolean isEmpty(Long value) {
        return value == null || value.longValue() == 0L;
    }

    /**
     * Also takes int and Integer arguments, which do not box to Long.
     */
    public static boolean isEmpty(long value) {
        return value == 0L;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    public static boolean isEmpty(DynamicObject value) {
        return value == null;
    }
}
