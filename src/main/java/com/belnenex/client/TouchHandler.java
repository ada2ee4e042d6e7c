package com.belnenex.client;

import android.view.MotionEvent;

/**
 * ControlHub.getTouchHandler returns this, backed by the same controller as PlayerController.
 */
public interface TouchHandler {

    boolean onButton(int buttonCode);

    boolean onKey(int keyCode, int action);

    boolean onKeyText(int keyCode, int action, String text);

    boolean onTouch(MotionEvent event);

    boolean onPointer(MotionEvent event, boolean isMove, int recordingMode, int inputMode);

    boolean onGesture(int recognizedMode, float x, float y, float speed);

    boolean onTap(MotionEvent event, int width, int height);

    boolean onMove(MotionEvent event, int width, int height);

    boolean onScroll(MotionEvent event, int width, int height, float speed);

    boolean setTouchEnabled(boolean enabled);

    boolean setGestureEnabled(boolean enabled);

    boolean isScrolling();

    boolean isTouching();

    boolean isPinching();

    boolean isDragging();

}
