/*
 * Backs each Log with a java.util.logging Logger named after the class. fill swaps each "{}" in
 * turn for the next argument.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 平台替身（stand-in）：日志工厂，落到 java.util.logging（info 为 FINE，error 为 WARNING）。
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String msg) {
                logger.fine(msg);
            }

            @Override
            public void info(String format, Object... args) {
                logger.fine(() -> fill(format, args));
            }

            @Override
            public void error(String msg, Throwable t) {
                logger.log(Level.WARNING, msg, t);
            }
        };
    }

    private static String fill(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
