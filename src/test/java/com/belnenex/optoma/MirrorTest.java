package com.belnenex.optoma;

import static com.belnenex.optoma.ControlTest.expect;
import static com.belnenex.optoma.ControlTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.belnenex.mirror.stream.LoopThread;
import com.belnenex.optoma.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.List;

/**
 * Mirror and annotate: from the app's start the receiver stand-in's screen shows on the
 * phone (target/mirror.png), touches and keys reach it, and a stroke reaches it with the pen
 * colour and size picked in the pen dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MirrorTest {

    /**
     * Set by open; cleared by assertClosesSocket once it has closed the harness. It stays null in
     * loopRunsUntilStopped, which is why tearDown checks it.
     */
    private AppHarness harness;

    @After
    public void tearDown() {
        if (harness != null) {
            harness.close();
        }
    }

    /** Connects to the stand-in, taps the tile and waits for the receiver's first frame. */
    private Activity open(int tile) throws Exception {
        harness = new AppHarness();
        MainActivity main = harness.connect();
        // The tile is tapped only after the receiver's reachability check shows up in its record.
        AppHarness.waitFor(() -> harness.recorded("isReachable"));
        main.findViewById(tile).performClick();
        Activity mirror = harness.startNext(main);
        ImageView screen = mirror.findViewById(R.id.belnenex_iv_tv_mirror);
        // A non-null drawable means the first frame from the receiver has been decoded into the
        // view.
        AppHarness.waitFor(() -> screen.getDrawable() != null);
        assertTrue(harness.recorded("screen request from 127.0.0.1:"));
        return mirror;
    }

    /**
     * A down and an up at (1, 1) inside the view's top-left corner, enough to count as a tap on
     * the pen dialog's small colour and size controls.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void mirrorShowsReceiverScreenAndSendsTouchesAndKeys() throws Exception {
        Activity mirror = open(R.id.rl_main_mirror);
        View root = mirror.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/mirror.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the receiver's coloured picture fills the middle of the black screen
        assertTrue((shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2) & 0xffffff) != 0);

        // A down at the centre of the decor view is expected at the receiver as action 0 with x
        // and y of 0.5.
        touch(mirror.findViewById(R.id.belnenex_rl_tv_mirror), MotionEvent.ACTION_DOWN,
                root.getWidth() / 2f, root.getHeight() / 2f);
        expect(harness, "onMove", "{\"action\":0,\"x\":0.5,\"y\":0.5}");
        // the picture fills the screen: its corners reach the receiver as 0 and 1
        ImageView screen = mirror.findViewById(R.id.belnenex_iv_tv_mirror);
        // Mapping the drawable's bounds through the view's image matrix gives the rectangle the
        // picture covers on screen. Its top-left corner should arrive as (0, 0) and its
        // bottom-right corner as (1, 1).
        RectF picture = new RectF(screen.getDrawable().getBounds());
        screen.getImageMatrix().mapRect(picture);
        touch(mirror.findViewById(R.id.belnenex_rl_tv_mirror), MotionEvent.ACTION_MOVE, picture.left, picture.top);
        // The action numbers are MotionEvent's own codes: 0 for down, 2 for move, 1 for up.
        expect(harness, "onMove", "{\"action\":2,\"x\":0.0,\"y\":0.0}");
        touch(mirror.findViewById(R.id.belnenex_rl_tv_mirror), MotionEvent.ACTION_UP, picture.right, picture.bottom);
        expect(harness, "onMove", "{\"action\":1,\"x\":1.0,\"y\":1.0}");
        mirror.findViewById(R.id.belnenex_ib_tv_mirror_home).performClick();
        mirror.findViewById(R.id.belnenex_ib_tv_mirror_back).performClick();
        mirror.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        mirror.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // These are Android's key codes for home (3), back (4), volume up (24) and volume down
        // (25), in the order the buttons and keys were used.
        assertEquals(List.of("3", "4", "24", "25"), ControlTest.keys(harness));

        View tools = mirror.findViewById(R.id.belnenex_ll_tv_mirror_tools);
        View out = mirror.findViewById(R.id.belnenex_ib_tv_mirror_out);
        mirror.findViewById(R.id.belnenex_ib_tv_mirror_in).performClick();
        // Looper time advances 300 ms so the slide animation can finish before the panel's offset
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Once slid in, the tools panel is shifted right by its own width, within half a pixel,
        // and the button that brings it back is shown.
        assertEquals(tools.getWidth(), tools.getTranslationX(), 0.5f);
        assertEquals(View.VISIBLE, out.getVisibility());
        out.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Sliding back returns the offset to 0 and hides the out button again.
        assertEquals(0, tools.getTranslationX(), 0.5f);
        assertEquals(View.GONE, out.getVisibility());
        assertClosesSocket(mirror);
    }

    /** Leaving the screen for good releases its socket. */
    private void assertClosesSocket(Activity mirror) {
        // The socket is read from the screen's private field before the harness closes, because
        // the check runs on it afterwards.
        DatagramSocket socket = ReflectionHelpers.getField(mirror, "socket");
        harness.close();
        // The field is cleared so tearDown does not close the harness a second time.
        harness = null;
        assertTrue(socket.isClosed());
    }

    @Test
    public void annotationStrokeCarriesPickedPenAndClears() throws Exception {
        // The title tile opens the screen in annotation mode, which must first turn gestures on at
        // the receiver.
        Activity note = open(R.id.rl_main_mirror_title);
        expect(harness, "setGestureEnabled", "{\"on\":true}");
        note.findViewById(R.id.belnenex_ib_tv_mirror_tag).performClick();
        Dialog pen = ShadowDialog.getLatestDialog();
        assertTrue(pen.isShowing());
        tap(pen.findViewById(R.id.bcb_back_color_03));
        // Clicking the pen button again shows the dialog again, and the colour picked earlier must
        // still be selected in it.
        note.findViewById(R.id.belnenex_ib_tv_mirror_tag).performClick();
        assertTrue(pen.findViewById(R.id.bcb_back_color_03).isSelected());
        tap(pen.findViewById(R.id.bsb_back_size_04));
        // The chosen size is expected as 9 dp converted to pixels and truncated: for example, 18
        // at a density of 2.
        int size = (int) (9 * note.getResources().getDisplayMetrics().density);

        View paint = note.findViewById(R.id.paintView);
        float w = paint.getWidth();
        float y = paint.getHeight() / 2f;
        // The stroke runs from a quarter of the width to the middle, at half the height. Its down
        // and up are expected as taps at x 0.25 and 0.5.
        touch(paint, MotionEvent.ACTION_DOWN, w / 4, y);
        touch(paint, MotionEvent.ACTION_MOVE, w / 2, y);
        touch(paint, MotionEvent.ACTION_UP, w / 2, y);
        // 0xffe53935 is a negative int, so the concatenation puts it into the expected JSON as a
        // negative decimal.
        expect(harness, "onKey", "{\"color\":" + 0xffe53935 + ",\"size\":" + size + "}");
        expect(harness, "onTap", "{\"action\":0,\"x\":0.25,\"y\":0.5}");
        expect(harness, "onTap", "{\"action\":1,\"x\":0.5,\"y\":0.5}");

        note.findViewById(R.id.belnenex_ib_tv_mirror_tagback).performClick();
        // A plain click on this button sends one isDragging call.
        expect(harness, "isDragging", "{}");
        // A long press opens the clear popup instead. Clicking it must send a second isDragging,
        // so the wait counts two such lines.
        note.findViewById(R.id.belnenex_ib_tv_mirror_tagback).performLongClick();
        PopupWindow clear = shadowOf(harness.app).getLatestPopupWindow();
        assertTrue(clear.isShowing());
        clear.getContentView().performClick();
        AppHarness.waitFor(() -> harness.receiver.record().stream().filter(l -> l.startsWith("isDragging")).count() == 2);
        assertClosesSocket(note);
    }

    /** Another thread asking whether the loop runs gets the loop's answer and keeps its own interrupt. */
    @Test
    public void loopRunsUntilStopped() {
        LoopThread loop = new LoopThread() {
            @Override
            protected void step() {
                // Each step only pauses, so the loop does nothing but keep running until it is
                // stopped.
                pause(10);
            }
        };
        loop.startLoop();
        // The test thread sets its own interrupt flag before asking. Thread.interrupted then
        // returning true shows that isRunning left the flag alone, and the call also clears the
        // flag again.
        Thread.currentThread().interrupt();
        assertTrue(loop.isRunning());
        assertTrue(Thread.interrupted());
        loop.stopLoop();
    }
}
