/*
 * Combines a sensor event listener and a view touch listener in one object, adding register and
 * unregister, a sensitivity setting, a reset and a TouchCallback hook.
 */
package com.belnenex.client;

import android.hardware.SensorEventListener;
import android.view.View;
import com.belnenex.control.listener.TouchCallback;

public interface SensorTouchHandler extends SensorEventListener, View.OnTouchListener {

    void register();

    void unregister();

    void setSensitivity(float sensitivity);

    void reset();

    void setTouchCallback(TouchCallback touchCallback);
}
