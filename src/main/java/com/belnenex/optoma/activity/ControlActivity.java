/*
 * Remote control screen that turns touches, key presses and typed text into commands for a
 * connected device through the TouchHandler, SensorTouchHandler and PlayerController taken from
 * ControlHub. One of three layouts is visible at a time, chosen by displayMode: 0 mouse, 1 touch,
 * 2 keys. The mode comes from a saved preference, can be overridden by the launching intent, and
 * is replaced and saved again when ModeActivity returns a result. Button, text and click commands
 * are queued on a single-thread executor so they run off the UI thread in the order they were
 * sent, while drag and pointer events are forwarded directly from the touch listeners. The soft
 * keyboard state is tracked by a layout listener and read by toggleKeyboard, and the sensor
 * touchpad is registered on resume and unregistered on pause, in mouse mode only.
 */
package com.belnenex.optoma.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CastEvent;
import com.belnenex.AppConstants;
import com.belnenex.client.ControlHub;
import com.belnenex.client.PlayerController;
import com.belnenex.client.SensorTouchHandler;
import com.belnenex.client.TouchHandler;
import com.belnenex.control.listener.TouchCallback;
import com.belnenex.optoma.CustomApplication;
import com.belnenex.optoma.R;
import com.belnenex.optoma.view.KeysButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;

public class ControlActivity extends BaseActivity {

    private ImageView moreButton;
    private RelativeLayout mouseLayout;
    private ImageView touchImage;
    private RelativeLayout keyLayout;
    private RelativeLayout touchLayout;
    private ImageView mouseImage;
    private ImageView mouseSlideImage;
    private TextView mouseTipText;

    private ImageView touchSlideImage;
    private TextView touchSingleText;
    private TextView touchLeftText;
    private TextView touchRightText;

    private KeysButton keysView;
    private EditText keyInput;

    private PopupWindow moreWindow;

    private TouchHandler remoteInput;

    private ExecutorService commandExecutor;
    private PlayerController controller;

    /**
     * 0 shows the mouse layout, 1 the touch layout and 2 the key layout; showModeLayout ignores
     * any other value.
     */
    private int displayMode;

    private InputMethodManager inputMethodManager;

    /**
     * Written only by the global layout listener in initViews; toggleKeyboard reads it to skip
     * showing a keyboard that is already up or hiding one that is already down.
     */
    private boolean keyboardVisible = false;

    private LinearLayout rootLayout;

    private Vibrator vibrator;

    private SensorTouchHandler touchpad;

    /**
     * Message 1 is a debounce timer for typed text: afterTextChanged schedules it,
     * beforeTextChanged cancels it, so it fires only after typing pauses for
     * AppConstants.longDelayMs.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Sends the whole field with action 1 and start 0, then clears the field. Clearing
                // fires onTextChanged once more with an empty string, which sends action 0, start
                // 0 and ""; afterTextChanged then schedules nothing because the length is 0.
                sendText(1, 0, keyInput.getText().toString());
                keyInput.setText(null);
            }
        }
    };

    /**
     * Runs on commandExecutor, so text updates reach onKeyText in the order they were typed and
     * never block the UI thread.
     */
    private void sendText(final int action, final int start, final String text) {
        commandExecutor.execute(new Runnable() {

            @Override
            public void run() {
                remoteInput.onKeyText(action, start, text);
            }
        });
    }

    private void sendTouch(MotionEvent event, int width, int height) {
        // Called straight from the touch listener on the UI thread, not through the executor, with
        // a fixed factor of 1.5.
        remoteInput.onScroll(event, width, height, 1.5f);
    }

    private void showMouseMode(boolean showTips) {
        mouseImage.setImageResource(R.drawable.ic_mouse2);

        // initListeners passes !controller.isBusy(), so the second tip text is set only while the
        // controller reports busy.
        if (!showTips) mouseTipText.setText(R.string.control_mouse_tip_02);

        touchSingleText.setVisibility(View.GONE);
        touchLeftText.setVisibility(View.VISIBLE);
        touchRightText.setVisibility(View.VISIBLE);
    }

    private void sendMouseTouch(MotionEvent event, int width, int height) {
        // Like sendTouch, this runs on the UI thread; the true flag and the view's measured size
        // are passed to onPointer for every event of the gesture.
        remoteInput.onPointer(event, true, width, height);
    }

    /**
     * The popup is built once. Clickability and alpha of tv_more_window are set only at build
     * time, so switchDisabled takes effect only on the first build. dismissMoreWindow nulls the
     * window so the next open rebuilds it with the current state.
     */
    private void showMoreWindow(boolean switchDisabled) {
        if (moreWindow == null) {
            View layoutView = View.inflate(this, R.layout.popup_more, null);
            TextView windowTv = layoutView
                    .findViewById(R.id.tv_more_window);
            windowTv.setOnClickListener(this);
            windowTv.setClickable(!switchDisabled);
            windowTv.setAlpha(switchDisabled ? 0.5f : 1.0f);
            layoutView.findViewById(R.id.tv_more_mode).setOnClickListener(this);
            layoutView.findViewById(R.id.tv_more_desktop).setOnClickListener(
                    this);
            moreWindow = new PopupWindow(this);
            moreWindow.setContentView(layoutView);
            moreWindow
                    .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            moreWindow
                    .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            moreWindow.setFocusable(true);
            moreWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        moreWindow.showAtLocation(moreButton, Gravity.TOP | Gravity.RIGHT,
                20, 200);
    }

    /**
     * Forwards a button code to remoteInput.onButton. onKeyUp passes KeyEvent codes here, so the
     * arguments elsewhere use the same code space.
     */
    private void sendButton(final int buttonCode) {
        // Goes through the same single-thread executor as text, so a button pressed right after
        // typing reaches the device after that text.
        commandExecutor.execute(new Runnable() {

            @Override
            public void run() {
                remoteInput.onButton(buttonCode);
            }
        });
    }

    private void toggleKeyboard(boolean show) {
        if (show) {
            // Skipped when the layout listener already reports the keyboard as visible, so
            // repeated taps do not queue several show requests.
            if (keyboardVisible) return;
            keyInput.requestFocus();
            keyInput.setFocusableInTouchMode(true);
            // Showing is delayed by 500 ms after focus is requested; the input method service is
            // fetched again inside the runnable instead of using the inputMethodManager field.
            keyInput.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(keyInput,
                            InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);
            return;
        }
        // Hiding is attempted only when the keyboard is known to be shown, and uses
        // HIDE_IMPLICIT_ONLY.
        if (!keyboardVisible) return;
        inputMethodManager.hideSoftInputFromWindow(keyInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void setTouchActive(boolean active) {
        // The sensor touchpad is used only in mouse mode, so in touch and key modes both register
        // and unregister are skipped. onActivityResult runs before onResume, so a mode chosen in
        // ModeActivity decides the next registration.
        if (displayMode != 0) return;
        if (active) {
            touchpad.register();
            return;
        }
        touchpad.unregister();
    }

    private void dismissMoreWindow() {
        if (moreWindow != null) {
            moreWindow.dismiss();
            moreWindow = null;
        }
    }

    private void showModeLayout() {
        RelativeLayout activeLayout = null;
        // Each case hides the two other layouts and then shows its own; an unknown mode returns
        // early and leaves all three visibilities unchanged.
        switch (displayMode) {
            case 0:
                touchLayout.setVisibility(View.GONE);
                keyLayout.setVisibility(View.GONE);
                activeLayout = mouseLayout;
                break;
            case 1:
                mouseLayout.setVisibility(View.GONE);
                keyLayout.setVisibility(View.GONE);
                activeLayout = touchLayout;
                break;
            case 2:
                mouseLayout.setVisibility(View.GONE);
                touchLayout.setVisibility(View.GONE);
                activeLayout = keyLayout;
                break;
            default:
                return;
        }
        activeLayout.setVisibility(View.VISIBLE);
    }

    private void sendLeftClick() {
        commandExecutor.execute(new Runnable() {

            @Override
            public void run() {
                remoteInput.isScrolling();
            }
        });
    }

    /**
     * When the controller is busy, a right click is sent as remoteInput.isTouching() on the
     * executor; otherwise it becomes a Back key press.
     */
    private void sendRightClick() {
        if (controller.isBusy()) {
            commandExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    remoteInput.isTouching();
                }
            });
            return;
        }
        sendButton(KeyEvent.KEYCODE_BACK);
    }

    private void sendWindowTap() {
        commandExecutor.execute(new Runnable() {

            @Override
            public void run() {
                remoteInput.isPinching();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_control;
    }

    @Override
    protected void initViews() {
        moreButton = findViewById(R.id.iv_control_more);
        mouseLayout = findViewById(R.id.rl_control_mouse);
        touchLayout = findViewById(R.id.rl_control_touch);
        keyLayout = findViewById(R.id.rl_control_key);
        mouseImage = findViewById(R.id.iv_control_mouse);
        mouseSlideImage = findViewById(R.id.iv_control_mouse_slide);
        mouseTipText = findViewById(R.id.tv_control_mouse_tip);
        touchImage = findViewById(R.id.iv_control_touch);
        touchSlideImage = findViewById(R.id.iv_control_touch_slide);
        touchSingleText = findViewById(R.id.tv_control_touch_single);
        touchLeftText = findViewById(R.id.tv_control_touch_left);
        touchRightText = findViewById(R.id.tv_control_touch_right);
        keysView = findViewById(R.id.kb_control_keys);
        keyInput = findViewById(R.id.et_control_key);
        findViewById(R.id.iv_control_back).setOnClickListener(this);
        findViewById(R.id.iv_control_keyboard).setOnClickListener(this);
        findViewById(R.id.iv_control_volume_down).setOnClickListener(this);
        findViewById(R.id.iv_control_volume_up).setOnClickListener(this);
        findViewById(R.id.iv_control_key_menu).setOnClickListener(this);
        findViewById(R.id.iv_control_key_home).setOnClickListener(this);
        findViewById(R.id.iv_control_key_back).setOnClickListener(this);
        this.rootLayout = findViewById(R.id.ll_control_root);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(rect);
                int height = rootLayout.getRootView().getHeight();
                int heightDiff = height - rect.bottom;
                // The soft keyboard is treated as shown when it covers more than 15% of the root view
                if (heightDiff > height * 0.15) {
                    // The flag changes only on a real transition; repeated layouts in the same
                    // state return without writing it.
                    if (keyboardVisible) return;
                    keyboardVisible = true;
                    return;
                }
                if (!keyboardVisible) return;
                keyboardVisible = false;
            }
        });
    }

    @Override
    protected void initData() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The saved mode defaults to 0, and an extSelectMode extra in the launching intent takes
        // priority over it, as when DocumentActivity opens this screen in mode 1.
        displayMode = CustomApplication.getPrefInt(AppConstants.keyControlMode, 0);
        displayMode = getIntent().getIntExtra(AppConstants.extraSelectMode, displayMode);
        showModeLayout();
        // The touch handler, sensor touchpad and controller all come from the shared ControlHub,
        // so initData must run before initListeners and onResume use them.
        remoteInput = ControlHub.getInstance(this).getTouchHandler();
        touchpad = ControlHub.getInstance(this).getSensorTouchHandler();
        controller = ControlHub.getInstance(this).getController();
        touchpad.setSensitivity(0.05f);
        // A single worker thread keeps remote commands strictly ordered; onDestroy shuts it down.
        commandExecutor = Executors.newSingleThreadExecutor();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Where the current finger press went down on the mouse image, used to measure how far it has
     * moved before the long press fires.
     */
    float lastTouchX = 0;
    float lastTouchY = 0;
    /**
     * Posted on ACTION_DOWN and run on the main thread after the system long-press timeout,
     * turning a held press into a right click.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            sendRightClick();
        }
    };

    @Override
    protected void initListeners() {
        showMouseMode(!controller.isBusy());
        mouseImage.setOnTouchListener(touchpad);
        touchpad.setTouchCallback(new TouchCallback() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        // The long press is armed here and cancelled on up, cancel or a move past
                        // the touch slop, so only a still, held finger triggers sendRightClick.
                        handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                        toggleKeyboard(false);
                        mouseImage.setSelected(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(longPressRunnable);
                        // Vibration happens on every release or cancel of the mouse image, whether
                        // or not a long press fired.
                        vibrate();
                        mouseImage.setSelected(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Movement in any direction beyond the touch slop cancels the pending long
                        // press.
                        if (Math.hypot(event.getX() - lastTouchX, event.getY() - lastTouchY) > ViewConfiguration.get(ControlActivity.this).getScaledTouchSlop()) {
                            handler.removeCallbacks(longPressRunnable);
                        }
                        break;
                }
            }
        });

        moreButton.setOnClickListener(this);
        touchImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleKeyboard(false);
                sendTouch(event, touchImage.getMeasuredWidth(),
                        touchImage.getMeasuredHeight());
                // Returning false leaves the event unconsumed after it has been forwarded.
                return false;
            }
        });
        mouseSlideImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleKeyboard(false);
                sendMouseTouch(event, mouseSlideImage.getMeasuredWidth(),
                        mouseSlideImage.getMeasuredHeight());
                return false;
            }
        });
        touchSlideImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleKeyboard(false);
                sendMouseTouch(event, touchSlideImage.getMeasuredWidth(),
                        touchSlideImage.getMeasuredHeight());
                return false;
            }
        });
        touchSingleText.setOnClickListener(this);
        touchLeftText.setOnClickListener(this);
        touchRightText.setOnClickListener(this);
        keysView.setButtonClickListener(new KeysButton.KeyClickListener() {

            @Override
            public void onKeyClick(int key) {
                toggleKeyboard(false);
                switch (key) {
                    // KeysButton codes 1 to 5 map to up, down, left, right and Enter; any other
                    // code only hides the keyboard.
                    case 1:
                        vibrate();
                        sendButton(KeyEvent.KEYCODE_DPAD_UP);
                        break;
                    case 2:
                        vibrate();
                        sendButton(KeyEvent.KEYCODE_DPAD_DOWN);
                        break;
                    case 3:
                        vibrate();
                        sendButton(KeyEvent.KEYCODE_DPAD_LEFT);
                        break;
                    case 4:
                        vibrate();
                        sendButton(KeyEvent.KEYCODE_DPAD_RIGHT);
                        break;
                    case 5:
                        vibrate();
                        sendButton(KeyEvent.KEYCODE_ENTER);
                        break;
                }
            }
        });

        keyInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The start argument is the text length minus the inserted count, not the edit
                // position. Example: typing "c" after "ab" gives length 3 and count 1, so start is
                // 2 and the whole string "abc" is sent.
                sendText(0, s.length() - count, s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Any new edit cancels the pending flush, restarting the debounce.
                handler.removeMessages(1);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field schedules nothing, so clearing the text never triggers another
                // flush.
                if (s.length() > 0)
                    handler
                            .sendEmptyMessageDelayed(1, AppConstants.longDelayMs);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the mode request with data applies; anything else keeps the
        // current mode.
        if (requestCode != AppConstants.requestSelectMode
                || resultCode != RESULT_OK || data == null) return;
        // A missing extra falls back to mode 0. The chosen mode is saved so it becomes the default
        // for the next launch.
        displayMode = data.getIntExtra(AppConstants.extraSelectMode, 0);
        showModeLayout();
        CustomApplication.putPrefInt(AppConstants.keyControlMode, displayMode);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Every click except the keyboard button hides the soft keyboard first.
        if (vId != R.id.iv_control_keyboard) toggleKeyboard(false);
        switch (vId) {
            case R.id.tv_control_touch_right:
                vibrate();
                sendRightClick();
                break;
            // The single-button and left-button views both send a left click.
            case R.id.tv_control_touch_single:
            case R.id.tv_control_touch_left:
                vibrate();
                sendLeftClick();
                break;
            case R.id.iv_control_back:
                finish();
                break;
            case R.id.iv_control_more:
                // The current busy state is passed as switchDisabled, but only the first build of
                // the popup uses it.
                showMoreWindow(!controller.isBusy());
                break;
            case R.id.iv_control_keyboard:
                toggleKeyboard(true);
                break;
            case R.id.iv_control_volume_down:
                vibrate();
                sendButton(KeyEvent.KEYCODE_VOLUME_DOWN);
                break;
            case R.id.iv_control_volume_up:
                vibrate();
                sendButton(KeyEvent.KEYCODE_VOLUME_UP);
                break;
            case R.id.iv_control_key_menu:
                vibrate();
                sendButton(KeyEvent.KEYCODE_MENU);
                break;
            case R.id.iv_control_key_home:
                vibrate();
                sendButton(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.iv_control_key_back:
                vibrate();
                sendButton(KeyEvent.KEYCODE_BACK);
                break;
            case R.id.tv_more_window:
                vibrate();
                sendWindowTap();
                break;
            case R.id.tv_more_mode:
                dismissMoreWindow();
                // The current mode is passed to ModeActivity, and its result comes back through
                // onActivityResult.
                Intent desktopIntent = new Intent(this, ModeActivity.class);
                desktopIntent.putExtra(AppConstants.extraSelectMode, displayMode);
                startActivityForResult(desktopIntent, AppConstants.requestSelectMode);
                break;
            case R.id.tv_more_desktop:
                dismissMoreWindow();
                sendButton(KeyEvent.KEYCODE_HOME);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending text flush and any armed long-press runnable so neither runs after
        // the activity is gone.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // shutdown accepts no new work but lets commands already queued finish.
        commandExecutor.shutdown();
        if (touchpad != null) touchpad.reset();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                sendButton(KeyEvent.KEYCODE_ENTER);
                toggleKeyboard(false);
                return true;
            case KeyEvent.KEYCODE_DEL:
                // When the field still has text, the key goes to the default handling so the local
                // edit deletes a character; only with an empty field is Delete sent to the device.
                if (keyInput.getText().length() > 0) {
                    break;
                }
                sendButton(KeyEvent.KEYCODE_DEL);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setTouchActive(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTouchActive(true);
    }

    private void vibrate() {
        // Fixed vibration of 100 ms for all button and touch feedback.
        vibrator.vibrate(100);
    }

    @Subscribe
    public void finishSelf(CastEvent event) {
        // Type 3 shows a toast and then falls through into finish, type 4 finishes directly, and
        // any other type is ignored.
        switch (event.getType()) {
            case 3:
                CustomApplication.showToast(R.string.host_denied_func);
            case 4:
                finish();
            default:
                break;
        }
    }
}
