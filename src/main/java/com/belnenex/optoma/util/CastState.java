package com.belnenex.optoma.util;

/**
 * Process-wide mutable fields with no synchronization. The three modes start at -2.
 */
public class CastState {
    public static int castMode = -2;
    public static int controlMode = -2;
    public static int annotationMode = -2;
    public static int retryCount = 0;
    public static boolean connected = false;
}
