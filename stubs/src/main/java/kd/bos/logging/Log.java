/*
 * Stand-in for the host platform's Log, on java.util.logging: each {} of the message takes the next
 * argument, and a Throwable as the last argument is logged with its stack.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void debug(String msg, Object... args) {
        log(Level.FINE, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    private void log(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable
            ? (Throwable) args[args.length - 1] : null;
        String text = msg;
        for (int i = 0; i < args.length - (thrown == null ? 0 : 1); i++) {
            text = text.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(args[i])));
        }
        logger.logp(level, logger.getName(), "", text, thrown);
    }
}
