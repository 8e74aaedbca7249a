/*
 * Every public call goes through log. Log formats the message, sends it to logcat, then appends it
 * to the file, where both writes swallow their errors. The file part is off until init sets
 * logsDir. init and append both lock the class, which also serializes use of the shared
 * SimpleDateFormat. main.log is rolled to main.1.log when it passes 512 KiB, so about two files'
 * worth is kept.
 */
package ca.dalvenia.teleporte.service.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * App-wide log: every line goes to logcat and, once a Context is known, is appended to
 * files/logs/main.log, which rolls over to main.1.log when it grows past MAX_FILE_SIZE.
 * Logging never throws, so it is safe before init and with malformed format strings.
 */
public final class Logger {

    private static final long MAX_FILE_SIZE = 512 * 1024;
    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static File logsDir;

    private Logger() {
    }

    /**
     * Lines logged before this call reach logcat only.
     */
    public static synchronized void init(Context context) {
        // Lines logged before this call reach logcat only.
        logsDir = new File(context.getFilesDir(), "logs");
        if (!logsDir.exists())
            logsDir.mkdirs();
    }

    public static void verbose(Object tag, String fmt, Object... args) { log(Log.VERBOSE, tag, fmt, args); }
    public static void debug(Object tag, String fmt, Object... args) { log(Log.DEBUG, tag, fmt, args); }
    public static void info(Object tag, String fmt, Object... args) { log(Log.INFO, tag, fmt, args); }
    public static void warn(Object tag, String fmt, Object... args) { log(Log.WARN, tag, fmt, args); }
    public static void error(Object tag, String fmt, Object... args) { log(Log.ERROR, tag, fmt, args); }

    public static void verbose(Object tag, long hardwareId, String fmt, Object... args) { log(Log.VERBOSE, tag, hardwareId, fmt, args); }
    public static void debug(Object tag, long hardwareId, String fmt, Object... args) { log(Log.DEBUG, tag, hardwareId, fmt, args); }
    public static void info(Object tag, long hardwareId, String fmt, Object... args) { log(Log.INFO, tag, hardwareId, fmt, args); }
    public static void warn(Object tag, long hardwareId, String fmt, Object... args) { log(Log.WARN, tag, hardwareId, fmt, args); }
    public static void error(Object tag, long hardwareId, String fmt, Object... args) { log(Log.ERROR, tag, hardwareId, fmt, args); }

    private static void log(int priority, Object tag, long hardwareId, String fmt, Object... args) {
        // The message is formatted once here and passed on with no arguments, so a '%' in the
        // formatted text is not read as a format code a second time. For example, id 42 gives
        // "[42] message".
        log(priority, tag, "[" + hardwareId + "] " + format(fmt, args), new Object[0]);
    }

    private static void log(int priority, Object tag, String fmt, Object... args) {
        String name = tagName(tag);
        String message = format(fmt, args);
        try {
            Log.println(priority, name, message);
        } catch (RuntimeException | LinkageError e) {
            // logcat is unavailable on a plain JVM; the file still gets the line
        }
        append(priority, name, message);
    }

    /**
     * A String is used as it is, null becomes "Teleporte", and any other object gives its class's
     * simple name. Anonymous classes have an empty simple name, so the full name is used instead.
     */
    static String tagName(Object tag) {
        if (tag == null)
            return "Teleporte";
        if (tag instanceof String)
            return (String) tag;
        Class<?> type = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        return type.getSimpleName().isEmpty() ? type.getName() : type.getSimpleName();
    }

    static String format(String fmt, Object... args) {
        if (fmt == null)
            return "null";
        // With no arguments the text is returned untouched, so a bare '%' in a plain message
        // cannot throw.
        if (args == null || args.length == 0)
            return fmt;
        try {
            return String.format(Locale.US, fmt, args);
        } catch (IllegalFormatException e) {
            // A malformed format falls back to the raw pattern instead of throwing.
            return fmt;
        }
    }

    private static synchronized void append(int priority, String tag, String message) {
        if (logsDir == null)
            return;
        File main = new File(logsDir, "main.log");
        try {
            // Rolling over before the write drops the old main.1.log, so at most two files exist.
            if (main.length() > MAX_FILE_SIZE) {
                File rollover = new File(logsDir, "main.1.log");
                rollover.delete();
                main.renameTo(rollover);
            }
            try (FileWriter writer = new FileWriter(main, true)) {
                // Log.VERBOSE through Log.ERROR map to the letters V, D, I, W and E. For example,
                // a line reads "yyyy-MM-dd HH:mm:ss.SSS D/Tag: message".
                writer.write(TIME_FORMAT.format(new Date()) + " " + "VDIWE".charAt(Math.max(0, priority - Log.VERBOSE))
                        + "/" + tag + ": " + message + "\n");
            }
        } catch (IOException | RuntimeException e) {
            // A log line that can't be written is dropped, never thrown.
        }
    }
}
