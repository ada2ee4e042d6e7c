package com.belnenex.mirror;

/**
 * Process-wide switches for talking to the receiver.
 */
public class MirrorConfig {
    /**
     * Set by MainActivity when the receiver's status text has a "versionCode".
     */
    public static boolean versionCodeMode;

    /**
     * Camera and screen frames go to port 48695 instead of 48689 when this is set.
     */
    public static boolean useAltPort;
}
