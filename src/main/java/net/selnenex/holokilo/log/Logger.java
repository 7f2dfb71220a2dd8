/*
 * Prefixes each log message with the simple class name of the code that constructed the Logger.
 * The message is then sent to Android's log under the tag "HoloKilo" at debug, warn or error
 * level.
 */
package net.selnenex.holokilo.log;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class Logger {

    private static final Set<String> skipClasses = new HashSet<String>(3);

    static {
        skipClasses.add("dalvik.system.VMStack");
        skipClasses.add("java.lang.Thread");
        skipClasses.add(Logger.class.getCanonicalName());
    }

    /**
     * Walks the current stack and skips VM, Thread and Logger frames. It returns the last
     * dot-separated part of the first other class name, so an anonymous class gives a name like
     * "Foo$1". It falls back to "Logger" if every frame is skipped.
     */
    private static String callerName() {
        for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
            String className = el.getClassName();
            if (!skipClasses.contains(className)) {
                String[] parts = className.split("\\.");
                return parts[parts.length - 1];
            }
        }
        return Logger.class.getSimpleName();
    }

    private final String prefix;

    public Logger() {
        prefix = callerName() + "- ";
    }

    /**
     * The template is formatted only when arguments are passed, so a message such as "50%" with no
     * arguments is logged unchanged.
     */
    private String formatMessage(String template, Object... args) {
        return prefix + (args.length > 0
                ? String.format(template, args)
                : template);
    }

    public void debug(String template, Object... args) {
        Log.d("HoloKilo", formatMessage(template, args));
    }

    public void warn(String template, Object... args) {
        Log.w("HoloKilo", formatMessage(template, args));
    }

    public void error(String template, Object... args) {
        Log.e("HoloKilo", formatMessage(template, args));
    }

}
