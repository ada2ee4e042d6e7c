/*
 * Declares activity-result handling, applying window flags, and starting, stopping and checking a
 * service, with each call reporting its outcome as a boolean.
 */
package com.belnenex.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface ActivityHandler {

    boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data, Intent activityData);

    boolean applyWindowFlags(Activity activity, boolean flags);

    boolean isServiceRunning(Context context);

    boolean startService(Context context);

    boolean stopService(Context context);
}
