// Stands in for the host platform: hands out loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            int n = args == null ? 0 : args.length;
            if (n > 0 && args[n - 1] instanceof Throwable) {
                thrown = (Throwable) args[n - 1];
            }
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            int from = 0;
            int argIndex = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at);
                if (argIndex < n) {
                    sb.append(args[argIndex++]);
                } else {
                    sb.append("{}");
                }
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (thrown != null) {
                logger.log(level, sb.toString(), thrown);
            } else {
                logger.log(level, sb.toString());
            }
        }

        @Override
        public void info(String msg) {
            log(Level.INFO, msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void warn(String msg) {
            log(Level.WARNING, msg, null);
        }

        @Override
        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            log(Level.SEVERE, msg, new Object[]{t});
        }

        @Override
        public void error(Throwable t) {
            log(Level.SEVERE, String.valueOf(t), new Object[]{t});
        }
    }
}
