package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the host platform's {@code kd.bos.logging.LogFactory}: plain loggers writing to
 * stderr. Errors are always written; info and debug only when the system property kd.log says so
 * ({@code -Dkd.log=info} or {@code -Dkd.log=debug}). Stack traces of logged exceptions are written
 * at debug level only; otherwise the exception's own line is shown.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getSimpleName());
    }

    private static int level() {
        String level = System.getProperty("kd.log", "error").trim().toLowerCase();
        if ("debug".equals(level)) {
            return 2;
        }
        if ("info".equals(level)) {
            return 1;
        }
        return 0;
    }

    private static class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public boolean isDebugEnabled() {
            return level() >= 2;
        }

        @Override
        public void debug(String msg, Object... args) {
            if (level() >= 2) {
                write("DEBUG", format(msg, args), null);
            }
        }

        @Override
        public void info(String msg) {
            if (level() >= 1) {
                write("INFO", msg, null);
            }
        }

        @Override
        public void info(String msg, Object... args) {
            if (level() >= 1) {
                write("INFO", format(msg, args), null);
            }
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(String msg, Object... args) {
            write("ERROR", format(msg, args), null);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", null, t);
        }

        /** Fills each {} with the next argument; arguments left over are appended. */
        private static String format(String msg, Object[] args) {
            if (msg == null || args == null || args.length == 0) {
                return msg;
            }
            StringBuilder sb = new StringBuilder(msg.length() + 32);
            int argIndex = 0;
            int from = 0;
            int at;
            while (argIndex < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
            while (argIndex < args.length) {
                sb.append(' ').append(args[argIndex++]);
            }
            return sb.toString();
        }

        private void write(String levelName, String msg, Throwable t) {
            PrintStream err = System.err;
            StringBuilder line = new StringBuilder(64);
            line.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())).append(' ')
                    .append(levelName).append(' ').append(name).append(" - ");
            if (msg != null) {
                line.append(msg);
            }
            if (t != null) {
                line.append(msg == null ? "" : " : ").append(t);
            }
            synchronized (err) {
                err.println(line);
                if (t != null && level() >= 2) {
                    t.printStackTrace(err);
                }
            }
        }
    }
}
