/*
 * Leveled messages go straight to android.util.Log through the static methods, while an instance
 * made with a File appends tagged lines to that file. The two paths share no state, so a file line
 * never reaches the platform log unless the caller also logs it statically.
 */
package com.zalteza.zapr.basesdk;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The SDK's log: static calls go to the platform log; an instance also appends lines to its file.
 */
public class Log {

    private final File logFile;

    public Log(File logFile) {
        this.logFile = logFile;
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }

    /**
     * Each call reopens the file in append mode and closes it, so every line is flushed. Calls on
     * one instance are serialised, but separate instances on the same file are not. A tag
     * "Migration" and message "Old SDK Update completed" give the line "Migration: Old SDK Update
     * completed". An IOException is printed and swallowed, so the caller never learns of a failed
     * write.
     */
    public synchronized void writeLogToFile(String tag, String message) {
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(tag + ": " + message + "\n");
        } catch (IOException e) {
            printStackTrace(e);
        }
    }
}
