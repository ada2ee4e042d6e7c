/*
 * Robolectric tests of host mode. connectAsHost starts a host-mode receiver with peers Alice and
 * Bob, connects, and waits until this phone is made host. The tests drive the icons and swipe on
 * each peer row and answer dialogs through CastRequestTest's helpers. They then check both the
 * row's ClientInfo fields and the commands the receiver logged. Other tests cover reconnecting,
 * peer cast requests and the full-cast toggle, a second phone Carol inviting this one and handing
 * over the host role, and how CastStatusPoller handles a proxy PlayerController's replies.
 */
package com.belnenex.optoma;

import static com.belnenex.optoma.CastRequestTest.latestDialog;
import static com.belnenex.optoma.CastRequestTest.message;
import static com.belnenex.optoma.CastRequestTest.tap;
import static com.belnenex.optoma.CastRequestTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.client.PlayerController;
import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.adapter.PeerDeviceAdapter;
import com.belnenex.optoma.bean.ClientInfo;
import com.belnenex.optoma.host.CastStatusPoller;
import com.belnenex.optoma.util.CastState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The host panel: the first phone on a receiver in host mode becomes host and drives the simulated
 * peers Alice and Bob from their rows, answers their cast requests and casts to the full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HostPanelTest {

    private AppHarness harness;

    @After
    public void tearDown() {
        // pollerSkipsOnlyTheLinesItCannotUse never creates a harness, so this may be null.
        if (harness != null) {
            harness.close();
        }
    }

    private MainActivity connectAsHost() throws Exception {
        harness = new AppHarness("--host-mode", "--peers", "Alice,Bob");
        MainActivity main = harness.connect();
        View host = main.findViewById(R.id.ib_main_host);
        // Host status shows in two ways: the host button becomes enabled and the became-host toast
        // appears. The wait needs both.
        AppHarness.waitFor(() -> host.isEnabled() && main.getString(R.string.host_has_became).equals(toast()));
        return main;
    }

    private static ClientInfo row(RecyclerView list, int position) {
        // Reads the adapter's model list directly, so checks see the fields the app updated rather
        // than what the row draws.
        return ((PeerDeviceAdapter) list.getAdapter()).clientList.get(position);
    }

    private static void tapIcon(RecyclerView list, int position, int icon) {
        list.getChildAt(position).findViewById(icon).performClick();
    }

    /** One touch on the list, then a frame drawn as the screen would draw it. */
    private static void touch(RecyclerView list, int action, float x, float y) {
        // Down time 0 and the current uptime as event time. recycle below returns the event to the
        // pool once dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        // Bitmap.createBitmap rejects a zero width or height, so the list must already be laid out
        // when this runs.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Swipes the row right as a finger does, lets it settle open and taps the button it uncovers. */
    private static void swipeAndTapDisconnect(RecyclerView list, int position) {
        View item = list.getChildAt(position);
        // The row's vertical middle, in the list's coordinates, since events go to the list and
        // not to the row.
        float y = item.getTop() + item.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, 5, y);
        // Thirty-one moves of 10 px each, from x=15 to x=315. With the down at x=5 that is a 310
        // px drag in small steps, as a finger would make.
        for (int x = 15; x <= 315; x += 10) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, 315, y);
        // Runs the main looper a second ahead so any settle animation ends before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tap at x=20 lands near the left edge, where the swipe has uncovered the button.
        touch(list, MotionEvent.ACTION_DOWN, 20, y);
        touch(list, MotionEvent.ACTION_UP, 20, y);
    }

    @Test
    public void hostPanelRowsDriveTheOtherPhones() throws Exception {
        MainActivity main = connectAsHost();
        main.findViewById(R.id.ib_main_host).performClick();
        RecyclerView list = main.findViewById(R.id.rcv_main_host);
        // Three children, with Alice in row 0 and Bob in row 1. The only visible text in a row is
        // the peer's name.
        AppHarness.waitFor(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("Alice"), AppHarness.visibleTexts(list.getChildAt(0)));

        // Touch and annotate toggle at once. Fullscreen and cast each open a confirmation that is
        // accepted.
        tapIcon(list, 0, R.id.iv_item_peer_device_touch);
        tapIcon(list, 0, R.id.iv_item_peer_device_annotate);
        tapIcon(list, 0, R.id.iv_item_peer_device_fullscreen);
        tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        tapIcon(list, 0, R.id.iv_item_peer_device_cast);
        tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        AppHarness.waitFor(() -> row(list, 0).getControlMode() == 1 && row(list, 0).getAnnotationMode() == 1
                && row(list, 0).getFullScreen() == 1 && row(list, 0).getScreening() == 1);
        // Turning on the cast sends a pairing command naming Alice's address 127.0.0.11.
        assertTrue(harness.recorded("sendPairing robolectric {\"on\":true,\"ip\":\"127.0.0.11\"} Alice"));

        tapIcon(list, 0, R.id.iv_item_peer_device_fullscreen);
        // A second fullscreen tap asks to recall it, with Alice's name in the message.
        assertEquals(main.getString(R.string.host_recall_fullscreen_content, "Alice"), message(latestDialog()));
        tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // A second cast tap needs no confirmation; the wait below sees screening drop to 0.
        tapIcon(list, 0, R.id.iv_item_peer_device_cast);
        main.findViewById(R.id.ll_host_disable_all_touchable).performClick();
        main.findViewById(R.id.ll_host_disable_all_annotation).performClick();
        // Bob never had touch or annotation on, yet the disable-all buttons must leave both of his
        // modes at -1.
        AppHarness.waitFor(() -> row(list, 0).getFullScreen() == 0 && row(list, 0).getScreening() == 0
                && row(list, 1).getControlMode() == -1 && row(list, 1).getAnnotationMode() == -1);

        // Request type 1 shows an allow icon and adds "Pictures" to Bob's row.
        // peerCastRequestAndFullCast shows type 1 as a pictures request too.
        harness.receiver.peerAskCast("Bob", 1);
        AppHarness.waitFor(() -> list.getChildAt(1).findViewById(R.id.iv_item_peer_device_allow).isShown());
        assertEquals(Arrays.asList("Bob", "Pictures"), AppHarness.visibleTexts(list.getChildAt(1)));
        tapIcon(list, 1, R.id.iv_item_peer_device_allow);
        // Allowing clears the pending request, sets cast mode 1 and logs the answer with the same
        // request number.
        AppHarness.waitFor(() -> row(list, 1).getRequestCasting() == 0 && row(list, 1).getCastMode() == 1);
        assertTrue(harness.recorded("answer Bob 1 allow"));

        swipeAndTapDisconnect(list, 1);
        // The disconnect removes Bob's row, which brings the count from 3 to 2, and sends a
        // preview URL command with Bob's address.
        AppHarness.waitFor(() -> list.getChildCount() == 2);
        assertTrue(harness.recorded("setPreviewUrl robolectric {\"ip\":\"127.0.0.12\"} Bob"));

        // Handing host to Alice needs a confirmation. Afterwards this phone's host button is
        // disabled and the panel is hidden.
        tapIcon(list, 0, R.id.iv_item_peer_device_host);
        tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        AppHarness.waitFor(() -> !main.findViewById(R.id.ib_main_host).isEnabled());
        assertFalse(main.findViewById(R.id.vg_main_host).isShown());
        assertTrue(harness.recorded("host Alice"));
    }

    /** Disconnect and connect again: the receiver makes this phone host again, and the panel opens. */
    @Test
    public void hostAgainAfterReconnect() throws Exception {
        MainActivity main = connectAsHost();
        View host = main.findViewById(R.id.ib_main_host);
        main.findViewById(R.id.tv_main_disconnect).performClick();
        // Disconnecting disables the host button at once, without waiting.
        assertFalse(host.isEnabled());
        ConnectTest.tapReceiver(main);
        // The reconnect must make this phone host again on its own, with no dialog to answer.
        AppHarness.waitFor(() -> host.isEnabled());
        host.performClick();
        RecyclerView list = main.findViewById(R.id.rcv_main_host);
        AppHarness.waitFor(() -> list.isShown() && list.getChildCount() == 3);
        assertEquals(Arrays.asList("Alice"), AppHarness.visibleTexts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Bob"), AppHarness.visibleTexts(list.getChildAt(1)));
    }

    @Test
    public void peerCastRequestAndFullCast() throws Exception {
        MainActivity main = connectAsHost();
        CastRequestTest.firstCast(false);
        // Request type 7 asks for a mirror. Allowing it sends the mirror state for Alice's address
        // as well as the answer.
        harness.receiver.peerAskCast("Alice", 7);
        AppHarness.waitFor(() -> main.getString(R.string.host_cast_request_mirror, "Alice").equals(message(latestDialog())));
        tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(harness.recorded("sendMirrorState robolectric {\"allow\":true,\"ip\":\"127.0.0.11\"} Alice"));
        assertTrue(harness.recorded("answer Alice 7 allow"));
        harness.receiver.peerAskCast("Alice", 1);
        AppHarness.waitFor(() -> main.getString(R.string.host_cast_request_pics, "Alice").equals(message(latestDialog())));
        // Type 1 asks for pictures, and the negative button logs a deny answer.
        tap(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(harness.recorded("answer Alice 1 deny"));

        View fullCast = main.findViewById(R.id.ib_main_full_cast);
        assertTrue(fullCast.isEnabled() && !fullCast.isSelected());
        // Each tap toggles the selected state. The receiver must log allow answers numbered 8 and
        // 9 for this phone, which is named robolectric.
        fullCast.performClick();
        AppHarness.waitFor(() -> fullCast.isSelected());
        fullCast.performClick();
        AppHarness.waitFor(() -> !fullCast.isSelected());
        assertTrue(harness.recorded("answer robolectric 8 allow"));
        assertTrue(harness.recorded("answer robolectric 9 allow"));
    }

    /** Carol, another phone, is the host: she invites this phone to cast, then hands it the host role. */
    @Test
    public void castInvitationAndHostTransfer() throws Exception {
        harness = new AppHarness("--host-mode");
        CastRequestTest.Phone carol = new CastRequestTest.Phone("Carol");
        MainActivity main = harness.connect();
        // CastState.castMode is static; 0 here means the connection has set it before Carol acts.
        AppHarness.waitFor(() -> CastState.castMode == 0);

        // Carol names this phone's address as the cast target.
        carol.call("assignCast", "ip", "127.0.0.1");
        AppHarness.waitFor(() -> main.getString(R.string.host_invite_cast, "Carol").equals(message(latestDialog())));
        tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(harness.recorded("setFullscreen robolectric {\"accept\":true}"));
        // Accepting the invitation sends the fullscreen accept and starts an activity for its
        // result. The wait below sees castMode become 1.
        assertTrue(shadowOf(main).getNextStartedActivityForResult() != null);
        AppHarness.waitFor(() -> CastState.castMode == 1);

        // Carol names this phone's address as the new host.
        carol.call("assignHost", "ip", "127.0.0.1");
        AppHarness.waitFor(() -> main.getString(R.string.host_be_admin).equals(message(latestDialog())));
        tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        AppHarness.waitFor(() -> main.findViewById(R.id.ib_main_host).isEnabled()
                && main.getString(R.string.host_has_became).equals(toast()));
        assertTrue(harness.recorded("host robolectric"));
        // Taking the role must also tell Carol she is no longer host.
        AppHarness.waitFor(() -> carol.heard("{\"becomeHost\":false}"));
    }

    /** A line that is no object stops nothing, and a throttled repeat drops only itself. */
    @Test
    public void pollerSkipsOnlyTheLinesItCannotUse() throws Exception {
        // Two replies in order. The first is a JSON array, not an object. The second holds three
        // lines: becomeHost true twice, then a client list with one empty entry.
        BlockingQueue<String> responses = new LinkedBlockingQueue<>(Arrays.asList("[1]",
                "{\"becomeHost\":true}\n{\"becomeHost\":true}\n{\"clientList\":[{}]}"));
        PlayerController client = (PlayerController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlayerController.class}, (proxy, method, args) -> responses.poll());
        List<String> heard = new CopyOnWriteArrayList<>();
        CastStatusPoller poller = new CastStatusPoller(client, new CastStatusPoller.CastStatusListener() {
            public void onCastStatusChanged(int status) {}
            public void onClientListUpdated(List<ClientInfo> clients) {
                heard.add("clients " + clients.size());
            }
            public void onCastInvitation(String invitationInfo) {}
            public void onTransferHost() {}
            public void onBecomeHost(boolean isHost) {
                heard.add("host " + isHost);
            }
            public void onConnectionLost() {}
        });
        poller.startPolling();
        // Two events are expected: one host event, since the repeat is dropped, and one client
        // list of size 1.
        AppHarness.waitFor(() -> heard.size() == 2);
        // Stopping before the assert keeps further polls from adding to heard while it is read.
        poller.stopPolling();
        assertEquals(Arrays.asList("host true", "clients 1"), heard);
    }
}
