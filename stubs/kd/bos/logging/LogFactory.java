// Stand-in for the host platform's logger factory: a plain logger that writes one line per
// message to stderr.
package kd.bos.logging;

import java.util.Arrays;
import java.util.Locale;

/**
 * Each message is printed as one line, "LEVEL ShortName - message", with line breaks escaped and
 * very long messages cut. The lowest level printed is the system property {@code gai.log.level}
 * (INFO, WARN, ERROR or OFF; default INFO). A Throwable is shown by its class and message only;
 * set {@code gai.log.stacktrace=true} to print full stack traces.
 */
public class LogFactory {

    private static final int MAX_LENGTH = 2000;

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StandInLog(clazz.getSimpleName().isEmpty() ? clazz.getName() : clazz.getSimpleName());
    }

    private static final class StandInLog implements Log {

        private static final int INFO = 1;
        private static final int WARN = 2;
        private static final int ERROR = 3;

        private final String name;

        StandInLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg, Object... args) {
            log(INFO, "INFO", msg, args, null);
        }

        @Override
        public void warn(String msg, Object... args) {
            log(WARN, "WARN", msg, args, null);
        }

        @Override
        public void error(String msg, Object... args) {
            log(ERROR, "ERROR", msg, args, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            log(ERROR, "ERROR", msg, new Object[0], t);
        }

        @Override
        public void error(Throwable t) {
            log(ERROR, "ERROR", null, new Object[0], t);
        }

        private static int threshold() {
            String level = System.getProperty("gai.log.level", "INFO").trim().toUpperCase(Locale.ROOT);
            switch (level) {
                case "WARN":
                    return WARN;
                case "ERROR":
                    return ERROR;
                case "OFF":
                    return Integer.MAX_VALUE;
                default:
                    return INFO;
            }
        }

        private void log(int level, String levelName, String msg, Object[] args, Throwable t) {
            if (level < threshold()) {
                return;
            }
            Object[] params = args == null ? new Object[0] : args;
            StringBuilder sb = new StringBuilder();
            int used = 0;
            if (msg != null) {
                int from = 0;
                int at;
                while ((at = msg.indexOf("{}", from)) >= 0 && used < params.length) {
                    sb.append(msg, from, at).append(text(params[used++]));
                    from = at + 2;
                }
                sb.append(msg.substring(from));
            }
            // A Throwable beyond the placeholders is the exception of the message.
            if (t == null && used < params.length && params[params.length - 1] instanceof Throwable) {
                t = (Throwable) params[params.length - 1];
            }
            if (t != null) {
                if (sb.length() > 0) {
                    sb.append(" | ");
                }
                sb.append(t);
            }
            String line = sb.toString().replace("\r", "\\r").replace("\n", "\\n");
            if (line.length() > MAX_LENGTH) {
                line = line.substring(0, MAX_LENGTH) + "...(" + (line.length() - MAX_LENGTH) + " more chars)";
            }
            System.err.println(levelName + " " + name + " - " + line);
            if (t != null && Boolean.getBoolean("gai.log.stacktrace")) {
                t.printStackTrace();
            }
        }

        private static String text(Object arg) {
            if (arg instanceof Object[]) {
                return Arrays.deepToString((Object[]) arg);
            }
            return String.valueOf(arg);
        }
    }
}
