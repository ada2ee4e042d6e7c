/*
 * Shows a draggable blue button in a system overlay window while the service runs, and removes it
 * when the service is destroyed. Each start command calls showFloatingWindow, which returns early
 * if overlay permission is missing or the button already exists, so one service instance adds at
 * most one button. The window manager, button and layout params are shared fields. The touch
 * listener moves the window by editing that same layoutParams object and passing it back to
 * updateViewLayout, and onDestroy removes the button through the same window manager.
 */
package com.belnenex.optoma.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * 悬浮窗服务
 */
@SuppressLint("ShowToast")
public class FloatingService extends Service {

    private WindowManager windowManager;
    private Button floatButton;
    private WindowManager.LayoutParams layoutParams;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //展示悬浮框
        showFloatingWindow();
        // The superclass result is returned unchanged, so any restart behaviour is the Service
        // default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //移除悬浮框
        removeFloatingWindow();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showFloatingWindow() {
        //6.0及以上的手机必须获得权限才能创建
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        // A second start keeps the button that is already shown.
        if (floatButton != null) {
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        floatButton = new Button(getApplicationContext());
        floatButton.setText("Floating Window");
        floatButton.setBackgroundColor(Color.BLUE);

        layoutParams = new WindowManager.LayoutParams();
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions use
        // TYPE_SYSTEM_ALERT.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Starting offset in pixels; the drag handler adds each move's delta to these values.
        layoutParams.x = 100;
        layoutParams.y = 300;
        // NOT_FOCUSABLE leaves key input with the window behind, and NOT_TOUCH_MODAL lets touches
        // outside the button reach other windows.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.addView(floatButton, layoutParams);
        floatButton.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen position of the previous event, kept between calls so each move applies
            // only the change since the last event.
            private int lastX, lastY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the view itself moves, and
                        // coordinates relative to the view would shift as the window is updated.
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int nowX = (int) event.getRawX();
                        int nowY = (int) event.getRawY();
                        int movedX = nowX - lastX;
                        int movedY = nowY - lastY;
                        lastX = nowX;
                        lastY = nowY;
                        // Example: down at raw x 500, then a move to 520 gives movedX 20, so x
                        // goes from 100 to 120.
                        layoutParams.x = layoutParams.x + movedX;
                        layoutParams.y = layoutParams.y + movedY;

                        windowManager.updateViewLayout(view, layoutParams);
                        break;

                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs after the drag update.
                return false;
            }
        });
    }

    private void removeFloatingWindow() {
        // 未获得悬浮窗权限时悬浮框从未创建
        if (windowManager != null && floatButton != null) {
            windowManager.removeView(floatButton);
        }
    }
}
