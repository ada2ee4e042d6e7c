package com.belnenex.optoma.floating;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Hands the screen capture service's start and stop to the attached activity's callback. The
 * service calls notifyCastState from its own thread; the callback always runs on the main thread.
 */
public class FloatingWindow {

    private static FloatingWindow instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private CastStateCallback callback;

    private FloatingWindow() {
    }

    public static synchronized FloatingWindow getInstance() {
        if (instance == null) {
            instance = new FloatingWindow();
        }
        return instance;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    /**
     * Forgets the activity, and its callback if the activity was the callback. Another activity's
     * detach changes nothing.
     */
    public void detach(Activity activity) {
        if (this.activity != activity) {
            return;
        }
        this.activity = null;
        if (callback == activity) {
            callback = null;
        }
    }

    public void setCallback(CastStateCallback callback) {
        this.callback = callback;
    }

    /**
     * Delivered only while an activity is attached at the time the main thread runs it.
     */
    public void notifyCastState(final boolean casting) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null && callback != null) {
                    callback.onCastStateChanged(casting);
                }
            }
        });
    }

    public interface CastStateCallback {
        void onCastStateChanged(boolean mirroring);
    }
}
