package com.belnenex.client.config;

/**
 * Debug switches read by the client classes.
 */
public class AppConfig {

    /**
     * When true, DeviceController logs each request it sends and each answer it reads.
     */
    public static boolean enabled = false;
}
