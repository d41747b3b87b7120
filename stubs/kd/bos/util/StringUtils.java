package kd.bos.util;

/**
 * Stand-in for the host platform's {@code kd.bos.util.StringUtils}.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
