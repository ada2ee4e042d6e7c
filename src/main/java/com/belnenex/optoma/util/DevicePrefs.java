/*
 * Caches the device name and first-cast flag in static fields backed by default shared
 * preferences, reading through FileUtils on first access and writing only on change.
 */
package com.belnenex.optoma.util;

import android.content.Context;
import android.os.Build;

import com.belnenex.AppConstants;

public final class DevicePrefs {
    interface PrefKeys {
        String deviceNameKey = AppConstants.packageName + ".key.DEVICE_NAME";
        String firstCastKey = AppConstants.packageName + ".key.FIRST_CAST";
    }

    /**
     * Null means not yet loaded; getDeviceName fills it from preferences, defaulting to
     * Build.MODEL.
     */
    private static String deviceName = null;
    private static boolean firstCast = true;

    public static String getDeviceName(Context context) {
        if (deviceName == null) {
            String model = Build.MODEL;
            deviceName = FileUtils.getStringPref(context, PrefKeys.deviceNameKey, model);
        }
        return deviceName;
    }

    public static void setDeviceName(Context context, String deviceName) {
        // An unchanged name skips the write; a null argument throws here.
        if (!deviceName.equals(DevicePrefs.deviceName)) {
            FileUtils.putStringPref(context, PrefKeys.deviceNameKey, deviceName);
            DevicePrefs.deviceName = deviceName;
        }
    }

    public static void setFirstCast(Context context, boolean firstCast) {
        if (DevicePrefs.firstCast != firstCast) {
            FileUtils.putBooleanPref(context, PrefKeys.firstCastKey, firstCast);
            DevicePrefs.firstCast = firstCast;
        }
    }

    public static boolean isFirstCast(Context context) {
        // Preferences are read only while the cache is true; once false is cached it is returned
        // directly.
        if (firstCast) {
            firstCast = FileUtils.getBooleanPref(context, PrefKeys.firstCastKey, true);
        }
        return firstCast;
    }
}
