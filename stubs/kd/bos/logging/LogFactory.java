// Stand-in for the host platform's logger factory: a plain logger that prints each message to
// stderr.
package kd.bos.logging;

import java.util.Arrays;

/**
 * Each message is printed as "LEVEL ShortName - message". A Throwable is shown by its class and
 * message only.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StandInLog(clazz.getSimpleName());
    }

    private static final class StandInLog implements Log {

        private final String name;

        StandInLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg, Object... args) {
            log("INFO", msg, args, null);
        }

        @Override
        public void warn(String msg, Object... args) {
            log("WARN", msg, args, null);
        }

        @Override
        public void error(String msg, Object... args) {
            log("ERROR", msg, args, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            log("ERROR", msg, new Object[0], t);
        }

        @Override
        public void error(Throwable t) {
            log("ERROR", null, new Object[0], t);
        }

        private void log(String levelName, String msg, Object[] args, Throwable t) {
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
            // Every message goes straight to stderr, with no level filtering or configuration,
            // unlike the platform's logger, which writes through its configured logging backend.
            System.err.println(levelName + " " + name + " - " + sb);
        }

        private static String text(Object arg) {
            if (arg instanceof Object[]) {
                return Arrays.deepToString((Object[]) arg);
            }
            return String.valueOf(arg);
        }
    }
}
