package com.belnenex.optoma.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests. The request codes are the ones
 * MainActivity.onRequestPermissionsResult reads: 1001 camera, 1002 to 1006 storage for media,
 * photos, documents, packages and programs, 1007 location and microphone.
 */
public final class PermissionUtil {
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns true when every permission is held. Otherwise all of them are requested with the
     * code and false is returned; the answer arrives in onRequestPermissionsResult.
     */
    private static boolean ensure(Activity activity, int requestCode, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Asks at start for location, which reading the Wi-Fi name needs, and the microphone, which
     * screen casting records with. A grant (code 1007) refreshes the network state.
     */
    public static void initPermissions(Activity activity) {
        ensure(activity, 1007, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Storage access for the feature that the request code names (1002 to 1006).
     */
    public static boolean ensurePermission(Activity activity, int requestCode) {
        return ensure(activity, requestCode, STORAGE);
    }

    public static boolean ensureCameraPermission(Activity activity) {
        return ensure(activity, 1001, Manifest.permission.CAMERA);
    }

    public static boolean hasRecordPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before Android 6 the overlay permission is granted at install.
     */
    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
