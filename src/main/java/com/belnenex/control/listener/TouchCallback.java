/*
 * Receives each forwarded MotionEvent from a touch source.
 */
package com.belnenex.control.listener;

import android.view.MotionEvent;

public interface TouchCallback {

    void onTouchEvent(MotionEvent event);

}
