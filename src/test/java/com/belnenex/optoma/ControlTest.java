/*
 * Runs the control screen against a ReceiverStub: openControl connects once per test and opens
 * ControlActivity from the main tile. Helpers inject touches, sensor readings and mode choices,
 * and expect and keys read the stub's record of the commands these produce. A mode is chosen on
 * ModeActivity, whose result is handed back to the control screen by hand. The last test builds
 * SensorTouchHandlerImpl directly, with a DeviceController subclass whose onPointer collects
 * events instead of sending them.
 */
package com.belnenex.optoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belnenex.AppConstants;
import com.belnenex.client.DeviceController;
import com.belnenex.client.SensorTouchHandlerImpl;
import com.belnenex.optoma.activity.ControlActivity;
import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.activity.ModeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote control: from the app's start each mode's controls reach the receiver
 * stand-in as key codes, text and pointer events; a mode picked on the mode screen sticks.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    private AppHarness harness;
    private MainActivity main;
    /**
     * Tests add their sensors to this manager's shadow before the control screen or the handler
     * looks for them.
     */
    private final SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);

    @After
    public void tearDown() {
        if (harness != null) {
            harness.close();
        }
    }

    /** Connects to the stand-in (once) and taps the control tile. */
    private ControlActivity openControl(String... receiverOptions) throws Exception {
        // Only the first call connects; later calls reuse harness and main and ignore
        // receiverOptions.
        if (harness == null) {
            harness = new AppHarness(receiverOptions);
            main = harness.connect();
            // Waits for isReachable so the connection is complete before the tile is tapped.
            AppHarness.waitFor(() -> harness.recorded("isReachable"));
        }
        main.findViewById(R.id.rl_main_control).performClick();
        // The cast fails if the next started activity is not a ControlActivity.
        return (ControlActivity) harness.startNext(main);
    }

    /** Waits until the stand-in recorded cmd with these JSON arguments (shared with MirrorTest). */
    static void expect(AppHarness harness, String cmd, String args) throws Exception {
        // A line matches when it begins with cmd and ends with args, whatever lies between. For
        // example, cmd onButton with args {"key":3} matches a line of the form onButton, then
        // other fields, then {"key":3}.
        AppHarness.waitFor(() -> harness.receiver.record().stream()
                .anyMatch(line -> line.startsWith(cmd + " ") && line.endsWith(" " + args)));
    }

    /** onButton's key codes, in order. */
    static List<String> keys(AppHarness harness) {
        List<String> keys = new ArrayList<>();
        for (String line : harness.receiver.record()) {
            if (line.startsWith("onButton ")) {
                // Takes the text between the last colon and the last character; for a line ending
                // {"key":3} that gives "3".
                keys.add(line.substring(line.lastIndexOf(':') + 1, line.length() - 1));
            }
        }
        return keys;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to the pool once the view has handled it.
        event.recycle();
    }

    private TextView moreItem(ControlActivity control, int id) {
        control.findViewById(R.id.iv_control_more).performClick();
        // The more button shows a popup, and the item is looked up in that popup's content.
        PopupWindow more = shadowOf(harness.app).getLatestPopupWindow();
        assertTrue(more.isShowing());
        return more.getContentView().findViewById(id);
    }

    /** Picks a mode (page view id, or the close button) on the mode screen and hands its result back. */
    private ModeActivity pickMode(ControlActivity control, int id) throws Exception {
        moreItem(control, R.id.tv_more_mode).performClick();
        ModeActivity mode = (ModeActivity) harness.startNext(control);
        // The pager starts on the mouse page; page 1 is touch.
        if (id == R.id.iv_mode_touch) {
            TextView label = mode.findViewById(R.id.tv_mode);
            assertEquals(mode.getString(R.string.mode_mouse), label.getText().toString());
            // A non-zero width shows the mode screen has been laid out.
            assertTrue(mode.findViewById(R.id.idc_control_mode).getWidth() > 0);
            ((ViewPager) mode.findViewById(R.id.vp_mode)).setCurrentItem(1);
            assertEquals(mode.getString(R.string.mode_touch), label.getText().toString());
        }
        mode.findViewById(id).performClick();
        assertTrue(mode.isFinishing());
        // Hands ModeActivity's result code and data to the control screen's result handling.
        shadowOf(control).receiveResult(mode.getIntent(), shadowOf(mode).getResultCode(),
                shadowOf(mode).getResultIntent());
        // the next frame lays out the layout now shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return mode;
    }

    private void sense(Sensor sensor, float... values) {
        // Every reading has the same timestamp.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(1).build());
    }

    @Test
    public void mouseModeMovesPointerAndClicks() throws Exception {
        // With a gyroscope present, mouse mode reads it for pointer moves.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        // A desktop receiver opens the control screen in mouse mode.
        ControlActivity control = openControl("--desktop");
        assertEquals(View.VISIBLE, control.findViewById(R.id.rl_control_mouse).getVisibility());

        // turning the phone right (-1 rad/s about z) moves the pointer right by 5% of the pad
        sense(gyroscope, 0, 0, -1);
        expect(harness, "pointer", "1056 540");
        View slide = control.findViewById(R.id.iv_control_mouse_slide);
        touch(slide, MotionEvent.ACTION_DOWN, 20, 100);
        // Dragging down a tenth of the slide's height moves the pointer from y 540 to 648 while x
        // stays 1056.
        touch(slide, MotionEvent.ACTION_MOVE, 20, 100 + slide.getHeight() / 10f);
        expect(harness, "pointer", "1056 648");

        // On a desktop receiver the left button sends isScrolling and the right sends isTouching.
        control.findViewById(R.id.tv_control_touch_left).performClick();
        expect(harness, "isScrolling", "{}");
        control.findViewById(R.id.tv_control_touch_right).performClick();
        expect(harness, "isTouching", "{}");

        control.findViewById(R.id.iv_control_keyboard).performClick();
        ((EditText) control.findViewById(R.id.et_control_key)).setText("hello");
        expect(harness, "onKeyText", "{\"action\":0,\"start\":0,\"text\":\"hello\"}");
        expect(harness, "onKeyText", "{\"action\":1,\"start\":0,\"text\":\"hello\"}");

        // a drag down the pad, held past the long press, is no right click
        View pad = control.findViewById(R.id.iv_control_mouse);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 100, 200);
        // One second holds the touch past the long press before it is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(pad, MotionEvent.ACTION_UP, 100, 200);
        moreItem(control, R.id.tv_more_window).performClick();
        expect(harness, "isPinching", "{}");
        // Still one isTouching, from the right button: the held drag sent no right click.
        assertEquals(1, harness.receiver.record().stream().filter(l -> l.startsWith("isTouching ")).count());
        // The desktop item sends key code 3.
        moreItem(control, R.id.tv_more_desktop).performClick();
        expect(harness, "onButton", "{\"key\":3}");
    }

    @Test
    public void touchModePickedOnModeScreenSticks() throws Exception {
        ControlActivity control = openControl();
        pickMode(control, R.id.iv_mode_touch);
        assertEquals(View.VISIBLE, control.findViewById(R.id.rl_control_touch).getVisibility());
        assertEquals(View.GONE, control.findViewById(R.id.rl_control_mouse).getVisibility());

        View pad = control.findViewById(R.id.iv_control_touch);
        // The position is sent as fractions of the pad: x 0.5 and y 0.25 here, with speed 1.5.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 4f);
        expect(harness, "onScroll", "{\"action\":0,\"x\":0.5,\"y\":0.25,\"speed\":1.5}");
        // not a desktop receiver: right click is Android's back key, and there is no window switch
        control.findViewById(R.id.tv_control_touch_right).performClick();
        expect(harness, "onButton", "{\"key\":4}");
        // Without a desktop receiver the window item is present but not clickable.
        assertFalse(moreItem(control, R.id.tv_more_window).isClickable());

        control.finish();
        // harness is set, so this only taps the tile again; the touch layout returns from the
        // saved mode.
        ControlActivity again = openControl();
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_control_touch).getVisibility());
    }

    @Test
    public void keysModeSendsAndroidKeyCodes() throws Exception {
        ControlActivity control = openControl();
        pickMode(control, R.id.iv_mode_key);
        assertEquals(View.VISIBLE, control.findViewById(R.id.rl_control_key).getVisibility());

        View pad = control.findViewById(R.id.kb_control_keys);
        float w = pad.getWidth();
        float h = pad.getHeight();
        // Top, bottom, left, right and centre of the pad give Android's DPAD_UP 19, DOWN 20, LEFT
        // 21, RIGHT 22 and ENTER 66.
        float[][] points = {{.5f, .15f}, {.5f, .85f}, {.15f, .5f}, {.85f, .5f}, {.5f, .5f}};
        for (float[] p : points) {
            touch(pad, MotionEvent.ACTION_DOWN, w * p[0], h * p[1]);
            touch(pad, MotionEvent.ACTION_UP, w * p[0], h * p[1]);
        }
        // sliding off the key pressed sends nothing
        touch(pad, MotionEvent.ACTION_DOWN, w / 2, h * 0.15f);
        touch(pad, MotionEvent.ACTION_MOVE, w / 2, h * 0.85f);
        touch(pad, MotionEvent.ACTION_UP, w / 2, h * 0.85f);
        // Home 3, back 4, menu 82, volume down 25 and volume up 24 follow the pad keys.
        for (int id : new int[]{R.id.iv_control_key_home, R.id.iv_control_key_back, R.id.iv_control_key_menu,
                R.id.iv_control_volume_down, R.id.iv_control_volume_up}) {
            control.findViewById(id).performClick();
        }
        // The slide sent nothing, so exactly ten codes arrive in tap order.
        AppHarness.waitFor(() -> keys(harness).size() >= 10);
        assertEquals(List.of("19", "20", "21", "22", "66", "3", "4", "82", "25", "24"), keys(harness));

        // closing the mode screen keeps the mode
        pickMode(control, R.id.iv_mode_close);
        assertEquals(View.VISIBLE, control.findViewById(R.id.rl_control_key).getVisibility());
        // Keys mode is stored as 2 in the preferences, which is why it sticks.
        assertEquals(2, CustomApplication.getPrefInt(AppConstants.keyControlMode, 0));
    }

    /** Without a gyroscope, tilt from the first reading moves the pointer; sub-pixel noise waits. */
    @Test
    public void airMouseUsesAccelerometerAndHoldsBackNoise() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        List<String> sent = new ArrayList<>();
        // The overridden onPointer records action, then x and y as offsets from the screen centre,
        // rounded.
        SensorTouchHandlerImpl mouse = new SensorTouchHandlerImpl(RuntimeEnvironment.getApplication(),
                new DeviceController(RuntimeEnvironment.getApplication()) {
                    @Override
                    public boolean onPointer(MotionEvent e, boolean isMove, int width, int height) {
                        sent.add(e.getAction() + " " + Math.round(e.getX() - width / 2f) + " "
                                + Math.round(e.getY() - height / 2f));
                        return true;
                    }
                });
        // With sensitivity 0.05 a tilt of a full g along x moves the pointer 5% of the screen
        // width.
        mouse.setSensitivity(0.05f);
        mouse.register();
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        float g = SensorManager.GRAVITY_EARTH;
        // an x reading that moves the pointer 0.6 px
        float tilt = -0.6f * g / (0.05f * width);
        // The first reading is taken as rest and sends a down (action 0) at the centre, 0 0.
        sense(accelerometer, 0, 0, g);
        sense(accelerometer, tilt, 0, g);
        // The two 0.6 px steps add up to 1.2 px, which goes out as a move (action 2) rounded to 1.
        sense(accelerometer, tilt, 0, g);
        // Half a g on each axis moves x a further width / 40 and y up by width / 40, so y also
        // scales by the width.
        sense(accelerometer, -g / 2, g / 2, g);
        mouse.unregister();
        // Sent after unregister, so it must add nothing: sent ends with three entries.
        sense(accelerometer, tilt, 0, g);
        // the first reading is the rest (down at the centre); 0.6 px waits, 1.2 px is sent
        assertEquals(List.of("0 0 0", "2 1 0", "2 " + Math.round(1.2f + width / 40f) + " " + Math.round(-width / 40f)),
                sent);
    }
}
