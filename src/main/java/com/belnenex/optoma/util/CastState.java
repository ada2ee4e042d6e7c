package com.belnenex.optoma.util;

/**
 * Process-wide mutable fields with no synchronization. The three codes start at -2.
 */
public class CastState {
    public static int statusCode = -2;
    public static int errorCode = -2;
    public static int lastStatus = -2;
    public static int retryCount = 0;
    public static boolean connected = false;
}
