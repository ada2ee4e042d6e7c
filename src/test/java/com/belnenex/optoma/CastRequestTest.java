/*
 * Drives the cast request from the main screen's remote control tile against a ReceiverStub that
 * AppHarness starts with each test's options. connect() waits until CastState's cast, annotation
 * and control modes all read 0, so each test starts from settled modes. Tests then tap tiles and
 * read the latest dialog, toast or started activity. Where the host must be another phone, a Phone
 * logs in over its own socket before the app connects, and answers the app's requests with JSON
 * commands. DevicePrefs' static firstCast is set by reflection because its value carries over from
 * earlier tests.
 */
package com.belnenex.optoma;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.optoma.activity.ControlActivity;
import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.util.CastState;
import com.belnenex.optoma.util.DevicePrefs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;

import receiverstub.ReceiverStub;

/**
 * Asking to cast (BaseActivity.requestCast) from a phone that is not the host, and the cast
 * permission gates the heartbeat sets, through the remote control tile.
 */
@RunWith(RobolectricTestRunner.class)
public class CastRequestTest {

    /**
     * Cleared by deniedTimedOutAndWithdrawnRequests after it closes the harness itself, so that
     * tearDown does not close it again.
     */
    private AppHarness harness;

    @After
    public void tearDown() {
        // A test may have closed and cleared the harness already, or failed before creating it.
        if (harness != null) {
            harness.close();
        }
    }

    /**
     * Another phone on the receiver, at 127.0.0.2, speaking DeviceController's protocol. The first
     * phone to log in to a receiver in host mode becomes its host.
     */
    static class Phone {
        private final Socket socket = new Socket();
        private final BufferedReader in;
        private final Writer out;
        /**
         * Collects every polled value, so text seen in any earlier poll still counts in later
         * heard calls.
         */
        private final StringBuilder heard = new StringBuilder();

        Phone(String name) throws IOException {
            // Port 0 lets the system pick a free local port; only the source address matters here.
            socket.bind(new InetSocketAddress("127.0.0.2", 0));
            socket.connect(new InetSocketAddress("127.0.0.1", ReceiverStub.CONTROL_PORT));
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
            // Logging in from the constructor means a Phone created before connect() reaches the
            // receiver before the app does.
            call("connectDevice", "name", name);
        }

        JsonObject call(String cmd, Object... args) {
            JsonObject request = new JsonObject();
            request.addProperty("cmd", cmd);
            for (int i = 0; i < args.length; i += 2) {
                // Gson turns each value into its JSON type, so a Boolean goes out as true or false
                // rather than as a string.
                request.add((String) args[i], new Gson().toJsonTree(args[i + 1]));
            }
            try {
                out.write(request + "\n");
                out.flush();
                return JsonParser.parseString(in.readLine()).getAsJsonObject();
            } catch (IOException e) {
                // Unchecked, so heard can be called inside waitFor conditions without declaring
                // IOException.
                throw new UncheckedIOException(e);
            }
        }

        /** Whether the receiver has sent this phone a line holding text, polling it once more. */
        boolean heard(String text) {
            // Appends the JSON text of the reply's value element, or the word null when the reply
            // has none, so callers search JSON text and quote their keys accordingly.
            heard.append(call("getCurrentUrl").get("value"));
            return heard.indexOf(text) >= 0;
        }
    }

    /** DevicePrefs keeps whether this is the first cast in a static across tests. */
    static void firstCast(boolean first) throws Exception {
        // The field is private and static, so it is opened by reflection and set with a null
        // target.
        Field field = DevicePrefs.class.getDeclaredField("firstCast");
        field.setAccessible(true);
        field.set(null, first);
    }

    static AlertDialog latestDialog() {
        // Latest dialog of any kind shown so far; the cast fails if that dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posted, so its effects can be checked as soon as tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        // Returns null while no dialog exists yet, so waitFor conditions can poll before the first
        // dialog appears.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text from the toast's view, which is expected to be a TextView.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    private MainActivity connect() throws Exception {
        MainActivity main = harness.connect();
        // Waits for the connection's first status, so later mode changes can be told apart from
        // it.
        AppHarness.waitFor(() -> CastState.castMode == 0 && CastState.annotationMode == 0 && CastState.controlMode == 0);
        return main;
    }

    @Test
    public void allowedRequestOpensTheFeature() throws Exception {
        // Alice is named host and the policy is allow, so the receiver answers the request itself
        // and no Phone is needed.
        harness = new AppHarness("--host-mode", "--peers", "Alice", "--host", "Alice", "--policy", "allow");
        MainActivity main = connect();
        // The first tap opens a rename dialog; confirming it sends setVolume with type 4, which
        // the stub then answers.
        main.findViewById(R.id.rl_main_control).performClick();
        AlertDialog rename = latestDialog();
        assertEquals(main.getString(R.string.setting_rename_title), shadowOf(rename).getTitle());
        tap(rename, AlertDialog.BUTTON_POSITIVE);
        assertTrue(harness.recorded("setVolume robolectric {\"type\":4}"));

        // The stub's answer arrives off the main thread, so the start of ControlActivity is
        // awaited.
        AppHarness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ControlActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The loading dialog was shown while the request waited, and was dismissed when the answer
        // came.
        assertEquals(main.getString(R.string.confirm_loading_title), shadowOf(latestDialog()).getTitle());
        assertFalse(latestDialog().isShowing());
        // The stub's own answer to the type 4 request.
        assertTrue(harness.recorded("answer robolectric 4 allow"));
    }

    /** Carol, another phone, is the host: she denies one request, leaves one unanswered, sees one withdrawn. */
    @Test
    public void deniedTimedOutAndWithdrawnRequests() throws Exception {
        // With no host named, Carol becomes host by logging in before the app connects.
        harness = new AppHarness("--host-mode");
        firstCast(false);
        Phone carol = new Phone("Carol");
        MainActivity main = connect();
        View remote = main.findViewById(R.id.rl_main_control);

        // First request: Carol hears the app's name in requestCastClient, then denies it.
        remote.performClick();
        AppHarness.waitFor(() -> carol.heard("\"requestCastClient\":\"robolectric\""));
        carol.call("sendMirrorState", "allow", false, "ip", "127.0.0.1");
        AppHarness.waitFor(() -> main.getString(R.string.confirm_error_message_deny).equals(message(latestDialog())));

        // Second request: nobody answers, and 10 seconds of main looper time close the loading
        // dialog and show the timeout message.
        remote.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog loading = latestDialog();
        assertTrue(loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(loading.isShowing());
        assertEquals(main.getString(R.string.confirm_error_message_timeout), message(latestDialog()));

        // Third request: the app withdraws it with Cancel, sends release, and Carol is told
        // through allowClientCast.
        remote.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(harness.recorded("release robolectric"));
        AppHarness.waitFor(() -> carol.heard("allowClientCast"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Carol allows just before the cancel: her answer, polled after it, opens nothing.
        remote.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Carol's allow is sent before the tap, and the 2-second sleep gives the app time to poll
        // and receive it.
        carol.call("sendMirrorState", "allow", true, "ip", "127.0.0.1");
        tap(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Leaving the screen while a request waits closes its dialog.
        main.findViewById(R.id.rl_main_mirror_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog waiting = latestDialog();
        assertTrue(waiting.isShowing());
        // Closing the harness leaves the main screen, which must close the waiting dialog; the
        // field is cleared so tearDown skips it.
        harness.close();
        harness = null;
        assertFalse(waiting.isShowing());
    }

    /** Carol, the host, grants the remote control, then takes it and all annotation away. */
    @Test
    public void heartbeatGatesTheFeatures() throws Exception {
        // Carol logs in first and so becomes host.
        harness = new AppHarness("--host-mode");
        firstCast(false);
        Phone carol = new Phone("Carol");
        MainActivity main = connect();
        View remote = main.findViewById(R.id.rl_main_control);
        String denied = main.getString(R.string.host_denied_func);

        remote.performClick();
        AppHarness.waitFor(() -> carol.heard("requestCastClient"));
        carol.call("sendMirrorState", "allow", true, "ip", "127.0.0.1");
        // Both must hold: ControlActivity is starting and controlMode is 1, meaning control was
        // granted.
        AppHarness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && CastState.controlMode == 1);
        // Takes the pending start off the queue, so later assertNull calls see only new starts.
        shadowOf(main).getNextStartedActivity();

        // Once granted, the tile opens ControlActivity without asking again: only the first tap's
        // setVolume was recorded.
        remote.performClick();
        ControlActivity control = (ControlActivity) harness.startNext(main);
        assertEquals(1, harness.receiver.record().stream().filter(l -> l.startsWith("setVolume")).count());

        // Carol withdraws control: the open ControlActivity finishes and controlMode drops to -1.
        carol.call("setClientControl", "on", false, "ip", "127.0.0.1");
        AppHarness.waitFor(() -> control.isFinishing() && CastState.controlMode == -1);
        // With controlMode at -1, the tile shows host_denied_func instead of starting anything.
        remote.performClick();
        AppHarness.waitFor(() -> denied.equals(toast()));
        assertNull(shadowOf(main).getNextStartedActivity());

        // toast() reads only the latest toast, so without a reset the earlier denied toast would
        // satisfy the wait below at once.
        ShadowToast.reset();
        // Carol's setAutoReconnect off drops annotationMode to -1, after which the mirror tile is
        // refused the same way.
        carol.call("setAutoReconnect", "on", false);
        AppHarness.waitFor(() -> CastState.annotationMode == -1);
        main.findViewById(R.id.rl_main_mirror_title).performClick();
        AppHarness.waitFor(() -> denied.equals(toast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
