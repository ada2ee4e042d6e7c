/*
 * Declares input forwarding to a remote device: button and key codes, text, raw touches, and
 * pointer, tap, move and scroll events that take the source width and height, plus switches and
 * state queries for touch and gesture handling.
 */
package com.belnenex.client;

import android.view.MotionEvent;

public interface TouchHandler {

    boolean onButton(int buttonCode);

    boolean onKey(int color, int size);

    boolean onKeyText(int action, int start, String text);

    boolean onTouch(MotionEvent event);

    boolean onPointer(MotionEvent event, boolean isMove, int width, int height);

    boolean onGesture(int action, float x, float y, float width);

    boolean onTap(MotionEvent event, int width, int height);

    boolean onMove(MotionEvent event, int width, int height);

    boolean onScroll(MotionEvent event, int width, int height, float speed);

    boolean setTouchEnabled(boolean all);

    boolean setGestureEnabled(boolean enabled);

    boolean isScrolling();

    boolean isTouching();

    boolean isPinching();

    boolean isDragging();

}
