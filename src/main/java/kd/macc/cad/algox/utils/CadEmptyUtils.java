package kd.macc.cad.algox.utils;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The same empty checks as kd.macc.cad.common.utils.CadEmptyUtils, under the package name this
 * module imports. Every overload delegates there, so both names give the same answer.
 */
public class CadEmptyUtils {

    public static boolean isEmpty(String value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    /**
     * null and 0 both count as empty.
     */
    public static boolean isEmpty(Long value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    /**
     * Also takes int and Integer arguments, which do not box to Long.
     */
    public static boolean isEmpty(long value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Collection<?> value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Object[] value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(DynamicObject value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }
}
