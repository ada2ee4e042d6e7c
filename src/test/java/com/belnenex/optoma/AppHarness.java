/*
 * Each test builds one harness and must call close when it ends. The constructor first wipes
 * static fields an earlier test may have set, then gives Robolectric's Wi-Fi a loopback address
 * and SSID, grants the app's runtime permissions, and routes binds to MediaService to an instance
 * Robolectric builds. When options are given, it also starts a ReceiverStub with them. start,
 * startNext and connect build activities and keep their controllers, so close can destroy them,
 * drain the main looper, stop discovery and stop the receiver in that order. waitFor, recorded and
 * visibleTexts are the polling and inspection helpers the tests assert through.
 */
package com.belnenex.optoma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.belnenex.client.ControlHub;
import com.belnenex.mirror.MirrorConfig;
import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.service.MediaService;
import com.belnenex.optoma.util.CastState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import receiverstub.ReceiverStub;

/**
 * Sets up the host as a phone on Wi-Fi at 127.0.0.1, starts the receiver stand-in and the app's
 * screens, and tears all of it down again (the app keeps process-wide state in statics).
 */
public class AppHarness {

    /**
     * Stays null only when the options array itself is null; a call with no options passes an
     * empty array and still starts a receiver.
     */
    public ReceiverStub receiver;

    /**
     * Every activity built through this harness, in build order, so close can tear each one down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    public final Application app = RuntimeEnvironment.getApplication();

    public AppHarness(String... receiverOptions) throws Exception {
        // Runs before anything else, so nothing set up below starts from a previous test's static
        // values.
        reset();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The app reads the phone's address from this WifiInfo; loopback puts it on the same host
        // as the ReceiverStub.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // Android reports SSIDs wrapped in double quotes; AppStartTest expects the screen to show
        // the name without them.
        shadowOf(info).setSSID("\"TestWifi\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without this, Robolectric does not connect bindService calls for MediaService; with it,
        // they get the binder of a service instance built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                Robolectric.setupService(MediaService.class).onBind(null));
        if (receiverOptions != null) {
            receiver = new ReceiverStub(receiverOptions);
            receiver.start();
        }
    }

    /** Clears what a previous test left in the app's static state. */
    private static void reset() throws Exception {
        // The field is private and static, so it is reached by reflection and set to null.
        Field hub = ControlHub.class.getDeclaredField("instance");
        hub.setAccessible(true);
        hub.set(null, null);
        for (String name : new String[]{"deviceName", "firstCast"}) {
            Field pref = com.belnenex.optoma.util.DevicePrefs.class.getDeclaredField(name);
            pref.setAccessible(true);
            // For example, deviceName ends up null and firstCast ends up Boolean.TRUE.
            pref.set(null, name.equals("firstCast") ? Boolean.TRUE : null);
        }
        CastState.castMode = -2;
        CastState.controlMode = -2;
        CastState.annotationMode = -2;
        CastState.retryCount = 0;
        CastState.connected = false;
        MirrorConfig.versionCodeMode = false;
        MirrorConfig.useAltPort = false;
    }

    public <T extends Activity> T start(Class<T> type) {
        // setup runs the activity through create, start, resume and making it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Starts the screen Android started last (an Intent the tested screen sent). */
    public Activity startNext(Activity from) throws Exception {
        // Takes the next Intent the shadow recorded; its component's class is loaded by name and
        // built with that Intent, so the new screen receives its extras.
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Starts the app, finds the receiver and taps it in the list. */
    public MainActivity connect() throws Exception {
        MainActivity main = start(MainActivity.class);
        final androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.rv_main_devices);
        // Both checks are needed: the adapter can hold an item before the list has laid out a
        // child, and getChildAt(0) needs a laid-out view.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        return main;
    }

    /** Runs the main looper while background threads work, until the condition holds (10 s). */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Each round sleeps 20 ms of real time so background threads can work, then advances the
        // paused main-looper clock by 50 ms; 200 rounds give 10 s of looper time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Fails the test with "timed out" if the condition still does not hold after the last
        // round.
        assertTrue("timed out", condition.getAsBoolean());
    }

    public boolean recorded(String prefix) {
        for (String line : receiver.record()) {
            // A prefix match, so recorded("pause robolectric") also accepts a line that carries
            // more text after that.
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The texts a user sees on the screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also requires every ancestor to be visible, and empty texts are skipped; a
        // parent's text comes before its children's because the walk is depth-first.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public void close() {
        for (ActivityController<?> controller : controllers) {
            // Controllers whose activity is already destroyed are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Runs what the destroyed activities posted before discovery and the receiver are stopped.
        shadowOf(Looper.getMainLooper()).idle();
        ControlHub.getInstance(app).getController().stopDiscovery();
        if (receiver != null) {
            receiver.stop();
        }
    }
}
