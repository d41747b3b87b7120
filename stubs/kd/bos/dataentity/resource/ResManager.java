package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.resource.ResManager}. There are no
 * resource bundles here: the text given is the text returned, with {0}, {1}... replaced by the
 * arguments when there are any.
 */
public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
