/*
 * Passes on new sensor data and accuracy changes as two separate callbacks.
 */
package com.belnenex.control.listener;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public interface SensorCallback {

    void onSensorData(SensorEvent event);

    void onSensorAccuracy(Sensor sensor, int accuracy);
}
