package com.belnenex.client;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.control.listener.TouchCallback;

/**
 * Air mouse: turning or tilting the phone moves the receiver's pointer. Readings from the
 * gyroscope (or the accelerometer where there is none) move a virtual pointer on a pad the size of
 * the phone's screen, and each move of a pixel or more goes to TouchHandler.onPointer as a
 * MotionEvent: ACTION_DOWN at the pad's centre first, ACTION_MOVE after, so the receiver's pointer
 * moves by the difference between successive events. Touches on the view this handler is set on
 * go to the TouchCallback.
 */
public class SensorTouchHandlerImpl implements SensorTouchHandler {

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final TouchHandler touchHandler;
    private final int padWidth;
    private final int padHeight;

    private float sensitivity;
    private TouchCallback touchCallback;

    /**
     * 0 until the first move after a reset, which is sent as ACTION_DOWN.
     */
    private long downTime;
    private float pointerX;
    private float pointerY;
    private float sentX;
    private float sentY;
    /**
     * The accelerometer reading when moving began; tilt is measured from it.
     */
    private float[] restingTilt;

    public SensorTouchHandlerImpl(Context context, DeviceController deviceController) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensor = gyroscope != null ? gyroscope : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        touchHandler = deviceController;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        padWidth = metrics.widthPixels;
        padHeight = metrics.heightPixels;
    }

    /**
     * A phone with neither sensor makes registerListener return false, and no pointer moves.
     */
    @Override
    public void register() {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void unregister() {
        sensorManager.unregisterListener(this);
    }

    /**
     * The share of the pad's width the pointer moves for one reading of 1 rad/s (gyroscope) or a
     * full tilt (accelerometer).
     */
    @Override
    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    @Override
    public void reset() {
        downTime = 0;
        pointerX = pointerY = sentX = sentY = 0;
        restingTilt = null;
    }

    @Override
    public void setTouchCallback(TouchCallback touchCallback) {
        this.touchCallback = touchCallback;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float dx;
        float dy;
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Turning left (about the screen's normal) and tilting the top up (about the x axis)
            // read positive, and move the pointer left and up.
            dx = -event.values[2];
            dy = -event.values[0];
        } else {
            if (restingTilt == null) {
                restingTilt = event.values.clone();
            }
            // Lowering the right edge lowers x, raising the top edge raises y.
            dx = -(event.values[0] - restingTilt[0]) / SensorManager.GRAVITY_EARTH;
            dy = -(event.values[1] - restingTilt[1]) / SensorManager.GRAVITY_EARTH;
        }
        pointerX += dx * sensitivity * padWidth;
        pointerY += dy * sensitivity * padWidth;
        if (downTime == 0) {
            downTime = SystemClock.uptimeMillis();
            send(MotionEvent.ACTION_DOWN, 0, 0);
        }
        // Sensor noise below a pixel is held back until it adds up to one.
        if (Math.abs(pointerX - sentX) < 1 && Math.abs(pointerY - sentY) < 1) {
            return;
        }
        send(MotionEvent.ACTION_MOVE, pointerX, pointerY);
        sentX = pointerX;
        sentY = pointerY;
    }

    /**
     * x and y are from the pad's centre.
     */
    private void send(int action, float x, float y) {
        MotionEvent move = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                padWidth / 2f + x, padHeight / 2f + y, 0);
        touchHandler.onPointer(move, true, padWidth, padHeight);
        move.recycle();
    }

    /**
     * The readings are used as they come, whatever their accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Consumes the touch so the view keeps receiving its moves and release.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (touchCallback != null) {
            touchCallback.onTouchEvent(event);
        }
        return true;
    }
}
