package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.TimeServiceHelper}: the server time,
 * here the clock of this JVM.
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
