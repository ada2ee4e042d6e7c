package com.belnenex.optoma.util;

import android.util.Log;

/**
 * Writes its arguments, joined by spaces, to the Android log under one tag.
 */
public final class Logger {
    private static final String TAG = "optoma";

    /**
     * Each argument goes through String.valueOf, so null prints as "null" and a list prints its
     * items. For example, ("connect", 2) gives "connect 2".
     */
    private static String join(Object... args) {
        StringBuilder builder = new StringBuilder();
        for (Object arg : args) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.valueOf(arg));
        }
        return builder.toString();
    }

    public static void log(Object... args) {
        Log.d(TAG, join(args));
    }

    public static void info(Object... args) {
        Log.i(TAG, join(args));
    }

    public static void error(Object... args) {
        Log.e(TAG, join(args));
    }

    /**
     * Logs like log and also appends the line to log.txt in AppConstants.appDirectory.
     */
    public static void write(Object... args) {
        String line = join(args);
        Log.d(TAG, line);
        FileUtils.writeTextFile(line, "log.txt", true);
    }
}
