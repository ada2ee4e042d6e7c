/*
 * Holds a single no-argument completion callback interface, onDone.
 */
package com.belnenex.optoma.host;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class CallbackHolder {

    public interface Callback {
        void onDone();
    }
}
