package com.belnenex.optoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ImageReader;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belnenex.mirror.MirrorScreenCaptureService;
import com.belnenex.optoma.activity.CameraActivity;
import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.service.FloatingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The screen cast: MainActivity's cast start and stop, Android's screen-capture permission
 * through DeviceController, the capture service sending the screen to the receiver stand-in, and
 * FloatingWindow telling MainActivity. Robolectric's virtual display draws nothing into the
 * capture service's ImageReader, so the test posts the screen's frame there as the system would;
 * Robolectric's canvas on that surface is 0x0, so the image arrives with black pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCastTest {

    private AppHarness harness;

    /** The methods the capture service called on the granted media projection. */
    private final List<String> projectionCalls = new ArrayList<>();

    @After
    public void tearDown() {
        harness.close();
    }

    /** The result intent of Android's screen-capture dialog: it holds the granted projection. */
    private Intent projectionGrant() throws Exception {
        // Attaching the proxy to a plain Binder lets code that receives the binder get the proxy
        // back as its local interface.
        Binder binder = new Binder();
        // The projection interface is loaded by name through reflection.
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            projectionCalls.add(m.getName());
            if (m.getName().equals("asBinder")) {
                return binder;
            }
            // Boolean methods return true only for isValid, so the projection reads as valid. int
            // methods return 0 and all others return null.
            return m.getReturnType() == boolean.class ? m.getName().equals("isValid")
                    : m.getReturnType() == int.class ? 0 : null;
        });
        binder.attachInterface((IInterface) projection, type.getName());
        Bundle extras = new Bundle();
        // The projection is passed in the result extras under Android's own key, as the real
        // permission dialog does.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Taps Start casting and returns the screen-capture permission it asked Android for. */
    private ShadowActivity.IntentForResult askCast(MainActivity main) throws Exception {
        main.findViewById(R.id.tv_main_cast_start).performClick();
        // The latest dialog counts as the rename prompt only if it is showing and holds the rename
        // field.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        if (rename != null && rename.isShowing() && rename.findViewById(R.id.et_rename) != null) {
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        AppHarness.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The started activities are cleared so later peeks only see starts made after this one.
        shadowOf(main).clearNextStartedActivities();
        // The request must target the same component as the system's screen-capture intent.
        assertEquals(main.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(),
                asked.intent.getComponent());
        // By the time permission is asked, the receiver has been sent setVolume with type 7.
        assertTrue(harness.recorded("setVolume robolectric {\"type\":7}"));
        return asked;
    }

    /** Grants the permission as Android does and starts, as the host, the service the app started. */
    private ServiceController<MirrorScreenCaptureService> startCast(MainActivity main) throws Exception {
        shadowOf(main).receiveResult(askCast(main).intent, Activity.RESULT_OK, projectionGrant());
        // The cast state text must change as soon as the OK result arrives.
        assertEquals(main.getString(R.string.main_casted), castState(main));
        Intent service = startedService(MirrorScreenCaptureService.class.getName());
        assertEquals("127.0.0.1", service.getStringExtra("host"));
        // The service is created and started with flags 0 and start id 1, from the very intent the
        // app started.
        return Robolectric.buildService(MirrorScreenCaptureService.class, service).create().startCommand(0, 1);
    }

    /** The last start of the named service the app asked Android for. */
    private Intent startedService(String name) {
        // reduce keeps the last matching intent. null means the service was never started.
        return shadowOf(harness.app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(name)).reduce((a, b) -> b).orElse(null);
    }

    private String stoppedService() {
        // Each call takes the next stop from the queue, so successive calls report stops in the
        // order the app made them.
        return shadowOf(harness.app).getNextStoppedService().getComponent().getClassName();
    }

    private static String castState(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_main_cast_state)).getText().toString();
    }

    private MainActivity connect() throws Exception {
        harness = new AppHarness("--host-mode");
        MainActivity main = harness.connect();
        AppHarness.waitFor(() -> main.findViewById(R.id.tv_main_cast_start).isShown());
        return main;
    }

    @Test
    public void castScreenToReceiverAndStop() throws Exception {
        // Overlay drawing is allowed so the floating service can add its button window.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = connect();
        ServiceController<MirrorScreenCaptureService> capture = startCast(main);
        ServiceController<FloatingService> floating = Robolectric.buildService(FloatingService.class,
                startedService(FloatingService.class.getName())).create().startCommand(0, 1).startCommand(0, 2);
        ShadowWindowManagerImpl windows = Shadow.extract(floating.get().getSystemService(Context.WINDOW_SERVICE));
        // a second start keeps the one button, which is as big as its text
        List<View> buttons = windows.getViews().stream().filter(Button.class::isInstance).collect(Collectors.toList());
        assertEquals(1, buttons.size());
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, buttons.get(0).getLayoutParams().width);

        // Red is drawn into the capture reader's surface and posted. Only the received frame's
        // size is checked, since its pixels arrive black.
        Surface screen = ReflectionHelpers.<ImageReader>getField(capture.get(), "imageReader").getSurface();
        Canvas canvas = screen.lockCanvas(null);
        canvas.drawColor(Color.RED);
        screen.unlockCanvasAndPost(canvas);
        AppHarness.waitFor(() -> harness.receiver.screen().framesReceived() > 0);
        byte[] jpeg = harness.receiver.screen().lastJpeg();
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        DisplayMetrics metrics = main.getResources().getDisplayMetrics();
        // The JPEG must match the display's width and height in pixels.
        assertEquals(metrics.widthPixels, frame.getWidth());
        assertEquals(metrics.heightPixels, frame.getHeight());

        main.findViewById(R.id.tv_main_cast_stop).performClick();
        // Stop casting stops the capture service first, then the floating one.
        assertEquals(MirrorScreenCaptureService.class.getName(), stoppedService());
        assertEquals(FloatingService.class.getName(), stoppedService());
        capture.destroy();
        floating.destroy();
        // Destroying the services must remove the button window and call stop on the projection.
        assertFalse(windows.getViews().stream().anyMatch(Button.class::isInstance));
        assertTrue(projectionCalls.contains("stop"));
        AppHarness.waitFor(() -> main.getString(R.string.main_not_cast).equals(castState(main)));
        assertTrue(main.findViewById(R.id.tv_main_cast_start).isShown());
    }

    @Test
    public void refusedPermissionThenTileWhileCastingStopsIt() throws Exception {
        MainActivity main = connect();
        // A refused permission leaves the state at not cast and starts no capture service.
        shadowOf(main).receiveResult(askCast(main).intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.main_not_cast), castState(main));
        assertNull(startedService(MirrorScreenCaptureService.class.getName()));

        ServiceController<MirrorScreenCaptureService> capture = startCast(main);
        AppHarness.waitFor(() -> main.getString(R.string.main_casted).equals(castState(main)));
        // Tapping the camera tile while casting shows a confirm dialog and starts no activity yet.
        main.findViewById(R.id.rl_main_camera).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_cast_cancel_title), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(main).peekNextStartedActivity());
        // Confirming stops the capture service. The camera screen starts only after that, with the
        // state back to not cast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MirrorScreenCaptureService.class.getName(), stoppedService());
        capture.destroy();
        AppHarness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(CameraActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.main_not_cast), castState(main));
    }
}
