package com.calbetra.logger.Business;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends one line per entry to the log file given to start(). Before start() entries go to
 * logcat only.
 */
public class Logger {

    public enum LogLevel {
        Debug, Info, Error, Critical
    }

    private static Logger logger;
    private String logFilePath;

    private Logger() {
    }

    public static synchronized Logger getInstance() {
        if (logger == null)
            logger = new Logger();
        return logger;
    }

    /**
     * @param logFilePath file that every later entry is appended to
     */
    public synchronized void start(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public void write(LogLevel level, String tag, String method, String message) {
        write(level, tag, method, message, null);
    }

    /**
     * Line format: "yyyy-MM-dd HH:mm:ss.SSS Level tag method: message", then one "\tat frame" line
     * per trace element.
     */
    public synchronized void write(LogLevel level, String tag, String method, String message, StackTraceElement[] trace) {
        StringBuilder entry = new StringBuilder();
        entry.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(level).append(' ').append(tag).append(' ').append(method)
                .append(": ").append(message).append('\n');
        if (trace != null) {
            for (StackTraceElement element : trace) {
                entry.append("\tat ").append(element).append('\n');
            }
        }
        Log.println(level == LogLevel.Debug ? Log.DEBUG : level == LogLevel.Info ? Log.INFO : Log.ERROR, tag, entry.toString());
        if (logFilePath == null)
            return;
        try (FileWriter writer = new FileWriter(logFilePath, true)) {
            writer.write(entry.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
