/*
 * Sends each message to android.util.Log and also keeps it, stamped with time and level, in a
 * bounded in-memory list that the log screen reads through getLogEntries. Every level method keeps
 * the line first and then logs it. keep and getLogEntries share one lock on the class.
 */
package de.zalriza.fundamentals.logger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes through android.util.Log and keeps the most recent lines for the log screen.
 */
public final class Logger {
    /**
     * When the deque holds 500 lines, the oldest is dropped before the new one is added, so it
     * never grows past 500.
     */
    private static final int MAX_ENTRIES = 500;
    /**
     * Shared by all threads; it is only touched inside the synchronized keep and getLogEntries.
     */
    private static final ArrayDeque<String> entries = new ArrayDeque<>();

    private Logger() {
    }

    /**
     * Starts the kept lines with the app's name and version.
     */
    public static void init(Context context) {
        String version = "";
        try {
            // If the package is not found, the start line carries an empty version.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version
        }
        info("Logger", context.getPackageName() + " " + version + " started");
    }

    public static void debug(String tag, String message) {
        keep("D", tag, message);
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        // Only the throwable's toString is kept; the stack trace goes to Log alone.
        keep("D", tag, message + " " + throwable);
        Log.d(tag, message, throwable);
    }

    public static void info(String tag, String message) {
        keep("I", tag, message);
        Log.i(tag, message);
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void warn(String tag, String message) {
        keep("W", tag, message);
        Log.w(tag, message);
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        keep("E", tag, message);
        Log.e(tag, message);
    }

    public static void exception(String tag, String message, Throwable throwable) {
        keep("E", tag, message + " " + throwable);
        Log.e(tag, message, throwable);
    }

    /**
     * @return the kept lines, oldest first
     */
    public static synchronized List<String> getLogEntries() {
        // Returns a copy, so callers can read it without holding the lock while logging goes on.
        return new ArrayList<>(entries);
    }

    /**
     * @return the lines of a log file; empty if it can't be read
     */
    public static List<String> readLogFile(File file) {
        List<String> lines = new ArrayList<>();
        // FileReader reads with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            // A read error returns the lines read so far, and the error is itself kept as an error
            // line.
            error("Logger", "could not read log file " + file + ", reason: " + e.getMessage());
        }
        return lines;
    }

    private static synchronized void keep(String level, String tag, String message) {
        if (entries.size() == MAX_ENTRIES) {
            entries.removeFirst();
        }
        // Example: a kept line reads "14:03:07.215 W/Tag: message", with the time of day only and
        // no date.
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        entries.addLast(time + " " + level + "/" + tag + ": " + message);
    }
}
