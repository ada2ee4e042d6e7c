/*
 * Lazily creates one process-wide instance that owns a DeviceController and a
 * SensorTouchHandlerImpl built around that controller. The player, activity, media-file and touch
 * getters all return the same DeviceController under different interfaces, so state changed
 * through one is seen through the others.
 */
package com.belnenex.client;

import android.content.Context;

public final class ControlHub {

    private static ControlHub instance;

    private final DeviceController deviceController;

    private final SensorTouchHandlerImpl sensorTouchHandler;

    private ControlHub(Context context) {
        deviceController = new DeviceController(context);
        // Must follow the line above because the sensor handler is given the controller it
        // forwards to.
        sensorTouchHandler = new SensorTouchHandlerImpl(context, deviceController);
    }

    /**
     * Only the Context from the first call builds the instance, and later arguments are ignored.
     * The outer null check skips the lock once the instance exists.
     */
    public static ControlHub getInstance(Context context) {
        if (instance == null) {
            synchronized (ControlHub.class) {
                if (instance == null) {
                    instance = new ControlHub(context);
                }
            }
        }
        return instance;
    }

    public PlayerController getController() {
        return deviceController;
    }

    public ActivityHandler getActivityHandler() {
        return deviceController;
    }

    public MediaFileHandler getMediaFileHandler() {
        return deviceController;
    }

    public TouchHandler getTouchHandler() {
        return deviceController;
    }

    public SensorTouchHandler getSensorTouchHandler() {
        return sensorTouchHandler;
    }

    public String getCurrentDeviceName() {
        if (deviceController.getConnectedDevice() != null) {
            return deviceController.getConnectedDevice().getDeviceName();
        } else {
            return null;
        }
    }
}
