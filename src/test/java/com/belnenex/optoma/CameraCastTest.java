/*
 * Tests the camera path under Robolectric. Two shadows replace YuvImage's JPEG encoding with a
 * host version and let Camera.open be made to fail. setUpCamera seeds the camera's parameters
 * before any activity opens it, and helpers build preview frames and two-finger gestures. The
 * streaming tests connect through AppHarness, open CameraActivity from MainActivity's tile, start
 * sending, and inspect the frames the ReceiverStub has put together. Another test covers the
 * toasts for a missing receiver, a denied permission and a refused camera.
 * lostPacketDropsOnlyItsFrame checks FrameSender's packets against MirrorStream without any
 * activity; tearDown clears the static refusal flag and closes any harness still open.
 */
package com.belnenex.optoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.belnenex.b.FrameSender;
import com.ecloud.belnenex.MirrorStream;
import com.belnenex.optoma.activity.CameraActivity;
import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.view.CameraView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * The camera: MainActivity's camera tile, CameraActivity's preview controls, and the preview
 * streamed as JPEG frames to the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraCastTest.HostYuvImage.class, CameraCastTest.HostCamera.class})
public class CameraCastTest {

    // Stays null in lostPacketDropsOnlyItsFrame, and is set to null by a test that closes it
    // itself; tearDown checks for both.
    private AppHarness harness;

    /**
     * The host's JPEG encoder for preview frames: Robolectric leaves YuvImage's native
     * compressToJpeg empty, so this turns the NV21 rect into a Bitmap and compresses that.
     */
    @Implements(YuvImage.class)
    public static class HostYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            // NV21 holds a full-size Y plane, then V,U pairs at half resolution in both
            // directions.
            byte[] yuv = real.getYuvData();
            int width = real.getWidth();
            int[] argb = new int[rect.width() * rect.height()];
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    // For example, at x=5, y=3 in a 1280x720 frame: 921600 + 1*1280 + 4 = 922884
                    // holds V, and the next byte holds U.
                    int uv = real.getHeight() * width + y / 2 * width + (x & ~1);
                    // & 0xff reads each byte as unsigned, and the chroma values are centred on
                    // 128.
                    float l = yuv[y * width + x] & 0xff, v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
                    // The usual YUV-to-RGB coefficients; each channel can leave 0..255, so it is
                    // clamped.
                    argb[(y - rect.top) * rect.width() + x - rect.left] = Color.rgb(clamp(l + 1.402f * v),
                            clamp(l - 0.344f * u - 0.714f * v), clamp(l + 1.772f * u));
                }
            }
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        /**
         * Rounds, then limits to 0..255; for example, 128 + 1.402*127 is about 306 and becomes
         * 255.
         */
        private static int clamp(float c) {
            return Math.max(0, Math.min(255, Math.round(c)));
        }
    }

    /** The host's camera, which the camera service may refuse as Android's does. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * Static because open is static; it outlives the test, so tearDown clears it.
         */
        static boolean refused;

        @Implementation
        protected static Camera open() {
            if (refused) {
                // Throws the same RuntimeException type that Android's Camera.open throws when the
                // service refuses.
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(0);
        }
    }

    @After
    public void tearDown() {
        HostCamera.refused = false;
        if (harness != null) {
            harness.close();
        }
    }

    /** The back camera as the host reports it: a 1280x720 preview, four zoom steps, auto focus. */
    private static void setUpCamera() {
        // The camera is opened, configured and released before any activity runs, so the tests
        // rely on the activity's own open finding these parameters.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        parameters.set("zoom-supported", "true");
        // Ratios are percents for zoom steps 0 to 3, so step 2 is 200, which the test expects to
        // be shown as "2.0x".
        parameters.set("zoom-ratios", "100,150,200,300");
        parameters.set("max-zoom", 3);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        camera.release();
    }

    /** A 1280x720 NV21 preview frame: grey when flat, else diagonal stripes. */
    private static byte[] preview(boolean flat) {
        // 1280*720*3/2 = 1,382,400 bytes: a 921,600-byte Y plane plus 460,800 bytes of chroma. The
        // fill of 128 leaves the colour neutral.
        byte[] nv21 = new byte[1280 * 720 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; !flat && i < 1280 * 720; i++) {
            // The luma is x*3 + y*5 cut to a byte; for example, i = 1281 is x=1, y=1, which gives
            // 8.
            nv21[i] = (byte) (i % 1280 * 3 + i / 1280 * 5);
        }
        return nv21;
    }

    /** Two fingers on the view, spread apart through the given spans. */
    private static void pinch(View view, int... spans) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        // The two pointers need distinct ids, 0 and 1.
        properties[1].id = 1;
        // Sends spans.length+1 events: DOWN with one pointer, POINTER_DOWN for pointer index 1
        // (the index goes above bit 8) at spans[0], then a MOVE per later span; for 200, 250, 400,
        // 500 the spans are 200, 200, 250, 400, 500.
        for (int i = 0; i <= spans.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            int span = spans[Math.max(0, i - 1)];
            // The fingers sit symmetrically about x=300, so only the span between them changes.
            coords[0].x = 300 - span / 2f;
            coords[1].x = 300 + span / 2f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8
                    : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, i == 0 ? 1 : 2, properties, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private static void answerRenameDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Presses the positive button only when the latest dialog is the one with the rename field
        // and is showing; any other dialog is left alone.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.et_rename) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    private String lastToast() {
        // Runs pending main-thread work first, so a toast posted from there is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Taps the camera tile and hands the screen its surface, as the window does. */
    private CameraActivity openCamera(MainActivity main) throws Exception {
        // The camera tile is tapped only once the connected main screen shows its cast-start view.
        AppHarness.waitFor(() -> main.findViewById(R.id.tv_main_cast_start).isShown());
        main.findViewById(R.id.rl_main_camera).performClick();
        CameraActivity activity = (CameraActivity) harness.startNext(main);
        CameraView view = activity.findViewById(R.id.sv_camera);
        // Robolectric's SurfaceView never creates a surface, so the holder callbacks are called by
        // hand.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return activity;
    }

    @Test
    public void cameraStreamsPreviewToReceiver() throws Exception {
        harness = new AppHarness("--host-mode");
        setUpCamera();
        MainActivity main = harness.connect();
        CameraActivity activity = openCamera(main);
        CameraView view = activity.findViewById(R.id.sv_camera);
        // The activity's camera field is read by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        view.performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // A spread from 200 to 500 pixels is 2.5 times; the test expects zoom step 2.
        pinch(view, 200, 250, 400, 500);
        assertEquals(2, camera.getParameters().getZoom());
        assertEquals("2.0x", ((TextView) activity.findViewById(R.id.tv_camera_zoom)).getText().toString());
        // a slow pinch, a little at a time, zooms on too
        pinch(view, IntStream.rangeClosed(400, 600).toArray());
        assertEquals(3, camera.getParameters().getZoom());
        activity.findViewById(R.id.iv_camera_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        View control = activity.findViewById(R.id.iv_camera_control);
        control.performClick();
        answerRenameDialog();
        AppHarness.waitFor(control::isSelected);
        // The receiver's record holds one line per command it got; these are matched by prefix.
        assertTrue(harness.recorded("setVolume robolectric {\"type\":6}"));
        assertTrue(harness.recorded("pause robolectric"));
        // Delivers the striped frame as if the camera had produced it; it is encoded by
        // HostYuvImage before being sent.
        shadowOf(camera).invokePreviewCallback(preview(false));
        AppHarness.waitFor(() -> harness.receiver.screen().framesReceived() > 0);
        byte[] normal = harness.receiver.screen().lastJpeg();
        Bitmap frame = BitmapFactory.decodeByteArray(normal, 0, normal.length);
        assertEquals(1280, frame.getWidth());
        assertEquals(720, frame.getHeight());
        TextView duration = activity.findViewById(R.id.tv_camera_duration);
        AppHarness.waitFor(() -> !duration.getText().toString().equals("00:00:00"));

        TextView quality = activity.findViewById(R.id.tv_camera_quality);
        assertTrue(quality.isShown());
        // Two taps reach the high quality label; a frame encoded at that quality is expected to be
        // larger than the first one received.
        quality.performClick();
        quality.performClick();
        assertEquals(activity.getString(R.string.camera_quality_high), quality.getText().toString());
        AppHarness.waitFor(() -> harness.receiver.screen().lastJpeg().length > normal.length);

        control.performClick();
        assertFalse(control.isSelected());
        assertEquals("00:00:00", duration.getText().toString());
        assertTrue(harness.recorded("resume robolectric"));
        // The sender thread is read by reflection so the test can wait for it to end after
        // stopping.
        Thread sender = ReflectionHelpers.getField(activity, "senderThread");
        AppHarness.waitFor(() -> !sender.isAlive());
        byte[] last = harness.receiver.screen().lastJpeg();
        shadowOf(camera).invokePreviewCallback(preview(true));
        // If any frame were sent after the stop, the last JPEG would differ from the one saved
        // before the flat frame.
        Thread.sleep(500);
        assertArrayEquals(last, harness.receiver.screen().lastJpeg());
    }

    /** A camera without 1280x720 streams at the size it has; a receiver lost mid-stream still ends the sender. */
    @Test
    public void otherPreviewSizeThenReceiverLost() throws Exception {
        harness = new AppHarness("--host-mode");
        Camera setup = Camera.open();
        Camera.Parameters parameters = setup.getParameters();
        // Clears the supported sizes, so 640x480 is the only size left and 1280x720 is absent.
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        setup.setParameters(parameters);
        setup.release();
        MainActivity main = harness.connect();
        CameraActivity activity = openCamera(main);
        View control = activity.findViewById(R.id.iv_camera_control);
        control.performClick();
        answerRenameDialog();
        AppHarness.waitFor(control::isSelected);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // 640*480*3/2 = 460,800 zero bytes, a frame of that size.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        AppHarness.waitFor(() -> harness.receiver.screen().framesReceived() > 0);
        byte[] jpeg = harness.receiver.screen().lastJpeg();
        assertEquals(480, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());

        Thread sender = ReflectionHelpers.getField(activity, "senderThread");
        main.findViewById(R.id.tv_main_disconnect).performClick();
        // The receiver is gone while the sender may still be running; harness is set to null so
        // tearDown does not close it again.
        harness.close();
        harness = null;
        AppHarness.waitFor(() -> !sender.isAlive());
    }

    @Test
    public void refusedCameraOrNoReceiverToasts() throws Exception {
        harness = new AppHarness("--host-mode");
        setUpCamera();
        // Started directly, without connecting, so starting to send has no receiver.
        CameraActivity unconnected = harness.start(CameraActivity.class);
        View control = unconnected.findViewById(R.id.iv_camera_control);
        control.performClick();
        answerRenameDialog();
        assertEquals(unconnected.getString(R.string.device_not_connected), lastToast());
        assertFalse(control.isSelected());

        MainActivity main = harness.connect();
        AppHarness.waitFor(() -> main.findViewById(R.id.tv_main_cast_start).isShown());
        // With the camera permission denied, the tile requests it with code 1001. Robolectric does
        // not answer the request, so the result is delivered by hand.
        shadowOf(harness.app).denyPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.rl_main_camera).performClick();
        assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);
        // Cleared so the null check below only sees activities started in answer to the denial.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(1001, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permissions_camera_tip), lastToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(harness.app).grantPermissions(Manifest.permission.CAMERA);
        // Camera.open now throws; the activity is expected to toast and finish.
        HostCamera.refused = true;
        main.findViewById(R.id.rl_main_camera).performClick();
        CameraActivity refused = (CameraActivity) harness.startNext(main);
        assertEquals(main.getString(R.string.camera_permission), lastToast());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void lostPacketDropsOnlyItsFrame() {
        List<byte[]> packets = new ArrayList<>();
        FrameSender sender = new FrameSender();
        // Each packet is copied as it arrives, in case the sender reuses its array.
        sender.setListener(data -> packets.add(data.clone()));
        byte[] first = new byte[4000];
        byte[] second = new byte[2000];
        Arrays.fill(first, (byte) 1);
        Arrays.fill(second, (byte) 2);
        // At 1410 payload bytes per packet, 4000 bytes make 3 packets (1410, 1410, 1180) and 2000
        // make 2 (1410, 590), 5 in all. The two calls differ only in the third argument, which
        // puts them in separate frames.
        sender.sendFrame(0, 0, 0, 0, new byte[1450], first);
        sender.sendFrame(0, 0, 1, 0, new byte[1450], second);
        assertEquals(5, packets.size());

        List<byte[]> frames = new ArrayList<>();
        MirrorStream stream = new MirrorStream();
        stream.setFrameCallback((type, frame, whole, desc) -> frames.add(frame.toByteArray()));
        // Packets 0 and 2 give the first frame 2 of its 3. Packet 4 starts the second frame, which
        // drops the first; packet 3 then completes the second frame out of order, with exactly
        // 2000 bytes.
        stream.feed(null, packets.get(0));
        stream.feed(null, packets.get(2));
        stream.feed(null, packets.get(4));
        stream.feed(null, packets.get(3));
        assertEquals(1, frames.size());
        assertArrayEquals(second, frames.get(0));
    }
}
