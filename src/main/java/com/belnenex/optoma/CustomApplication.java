/*
 * Application subclass that stores itself in a static field in onCreate, so static helpers can
 * show toasts on the handler's thread and read or write default shared preferences from anywhere.
 * Each helper does nothing, or returns the given default, while the instance or the preferences
 * are not yet set. onCreate also starts the service manager, sets toast and config options, and
 * installs LeakCanary outside its analyzer process.
 */
package com.belnenex.optoma;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.belnenex.client.config.AppConfig;
import com.belnenex.optoma.sort.ServiceManager;
import com.squareup.leakcanary.LeakCanary;

import es.dmoral.toasty.Toasty;

/**
 * 应用基类
 */
public class CustomApplication extends Application {
    private static CustomApplication instance;

    /**
     * Built along with the application object, so it posts to the looper of the thread that
     * created it, which for an Android application is the main thread.
     */
    private final Handler handler = new Handler();

    public static CustomApplication getInstance() {
        return instance;
    }

    public static void showToast(final int id) {
        if (instance == null) {
            return;
        }
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                Toasty.custom(instance, instance.getString(id), null,
                        instance.getResources().getColor(R.color.c_004b87),
                        instance.getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
            }
        });
    }

    public static void showFormattedToast(final int id, Object... formatArgs) {
        if (instance == null) {
            return;
        }

        // The string is formatted on the calling thread; only the finished text is captured by the
        // posted task.
        final String content = instance.getString(id, formatArgs);
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                Toasty.custom(instance, content, null,
                        instance.getResources().getColor(R.color.c_004b87),
                        instance.getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
            }
        });
    }

    private SharedPreferences prefs;

    public static void putPrefInt(String key, int value) {
        if (instance == null || instance.prefs == null) {
            return;
        } else {
            instance.prefs.edit().putInt(key, value).apply();
        }
    }

    public static void putPrefBoolean(String key, boolean value) {
        if (instance == null || instance.prefs == null) {
            return;
        } else {
            instance.prefs.edit().putBoolean(key, value).apply();
        }
    }

    public static int getPrefInt(String key, int defValue) {
        if (instance == null || instance.prefs == null) {
            return defValue;
        } else {
            return instance.prefs.getInt(key, defValue);
        }
    }

    public static boolean getPrefBoolean(String key, boolean defValue) {
        if (instance == null || instance.prefs == null) {
            return defValue;
        } else {
            return instance.prefs.getBoolean(key, defValue);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so toasts work for the later steps; the preference helpers still return
        // defaults until prefs is set below.
        instance = this;

        ServiceManager.getInstance().init();
        Toasty.Config.getInstance().allowQueue(false).apply();
        AppConfig.enabled = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Everything above also runs in the LeakCanary analyzer process; only installation is
        // skipped there.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        LeakCanary.install(this);
    }
}
