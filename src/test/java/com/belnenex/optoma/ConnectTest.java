/*
 * Runs the main screen's device list, connection, password dialog and code pad, and the loss of
 * link and network, against a ReceiverStub that AppHarness starts with each test's options. Checks
 * read view visibility, every toast the application showed, and the stub's record of commands
 * through harness.recorded. Some tests reach private fields by reflection to hand the adapter a
 * device list directly, or to call the host monitor's onConnectionLost on another thread. tearDown
 * closes the harness without a null check, so every test assigns it first.
 */
package com.belnenex.optoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.client.ControlHub;
import com.belnenex.client.PlayerController;
import com.belnenex.control.device.Device;
import com.belnenex.control.listener.DeviceListListener;
import com.belnenex.mirror.MirrorConfig;
import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.adapter.DeviceAdapter;
import com.belnenex.optoma.host.CastStatusPoller;
import com.belnenex.optoma.util.CastState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Find, connect and disconnect from the main screen, against the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private AppHarness harness;

    @After
    public void tearDown() {
        harness.close();
    }

    static boolean shown(Activity activity, int id) {
        // isShown is true only when the view and all of its ancestors are visible, so a hidden
        // parent panel counts as not shown.
        return activity.findViewById(id).isShown();
    }

    static boolean toasted(Activity activity, int resId) {
        // Looks through every toast the application has shown, not just the latest, so a message
        // counts once it has appeared at all.
        for (Toast toast : shadowOf(activity.getApplication()).getShownToasts()) {
            if (((TextView) toast.getView()).getText().toString().equals(activity.getString(resId))) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the list to show the stand-in and taps it. */
    static void tapReceiver(MainActivity main) throws Exception {
        final RecyclerView list = main.findViewById(R.id.rv_main_devices);
        // Waits for a row as well as a visible list; with a single receiver the first row is the
        // stub.
        AppHarness.waitFor(() -> list.isShown() && list.getChildCount() > 0);
        list.getChildAt(0).performClick();
    }

    /** Waits for a password dialog other than the last one, types the text and taps a button. */
    static AlertDialog answer(AlertDialog last, String text, int button) throws Exception {
        // Skipping last keeps a still-latest dialog from an earlier answer from being taken again;
        // null accepts the first dialog.
        AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != last
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText(text);
        dialog.getButton(button).performClick();
        return dialog;
    }

    static void tapCode(MainActivity main, String code) {
        for (char digit : code.toCharArray()) {
            // Each digit picks its key view by id name; for example '2' taps tv_main_connect_2.
            main.findViewById(main.getResources().getIdentifier("tv_main_connect_" + digit, "id",
                    main.getPackageName())).performClick();
        }
    }

    @Test
    public void listIsSortedByAddressAndRefreshed() throws Exception {
        harness = new AppHarness("--name", "Living room");
        MainActivity main = harness.start(MainActivity.class);
        final RecyclerView list = main.findViewById(R.id.rv_main_devices);
        final DeviceAdapter adapter = (DeviceAdapter) list.getAdapter();
        // One receiver, found by discovery, at 127.0.0.1.
        AppHarness.waitFor(() -> adapter.getItemCount() == 1);
        assertEquals("127.0.0.1", adapter.getDevice(0).getHostAddress());

        // Refresh empties the adapter and shows the empty view at once; discovery then fills the
        // list again.
        main.findViewById(R.id.ib_main_devices_refresh).performClick();
        assertEquals(0, adapter.getItemCount());
        assertTrue(shown(main, R.id.tv_main_devices_empty));
        AppHarness.waitFor(() -> adapter.getItemCount() == 1 && list.isShown());

        // the list as discovery hands it over, in the order answers came
        Object controller = ControlHub.getInstance(harness.app).getController();
        ((com.belnenex.client.PlayerController) controller).stopDiscovery();
        // The controller's private listener is called directly with devices in arrival order C, A,
        // B.
        Field field = controller.getClass().getDeclaredField("listListener");
        field.setAccessible(true);
        ((DeviceListListener) field.get(controller)).onDevicesUpdated(new ArrayList<>(Arrays.asList(
                new Device("127.0.0.3", "C", "8121", "8122", "sn=0x0"),
                new Device("127.0.0.1", "A", "8121", "8122", "sn=0x0"),
                new Device("127.0.0.2", "B", "8121", "8122", "sn=0x0"))));
        assertEquals("A", adapter.getDevice(0).getDeviceName());
        assertEquals("B", adapter.getDevice(1).getDeviceName());
        assertEquals("C", adapter.getDevice(2).getDeviceName());
    }

    @Test
    public void connectHelloAndDisconnect() throws Exception {
        // The info string holds both "AIO-" and "versionCode", which turns versionCodeMode on; the
        // program and control tiles hide and the mirror hold tile shows.
        harness = new AppHarness("--name", "Living room", "--host-mode", "--info", "AIO-200 versionCode=12");
        final MainActivity main = harness.connect();
        AppHarness.waitFor(() -> shown(main, R.id.vg_main) && harness.recorded("isReachable "));
        AppHarness.waitFor(() -> !shown(main, R.id.rl_main_program));
        assertTrue(MirrorConfig.versionCodeMode);
        assertFalse(shown(main, R.id.rl_main_control));
        assertTrue(shown(main, R.id.rl_main_mirror_hold));
        // The app names itself by Build.MODEL, and every command it sends carries that name.
        String name = android.os.Build.MODEL;
        assertTrue(harness.recorded("connectDevice " + name + " "));
        assertTrue(harness.recorded("getStatus " + name));
        assertTrue(harness.recorded("isReachable " + name + " {\"name\":\"" + name + "\"}"));

        // Disconnect shows the list at once, while sendCommand reaches the stub afterwards.
        main.findViewById(R.id.tv_main_disconnect).performClick();
        assertTrue(shown(main, R.id.vg_main_devices));
        AppHarness.waitFor(() -> harness.recorded("sendCommand " + name));
        assertFalse(ControlHub.getInstance(harness.app).getController().isConnected());
    }

    @Test
    public void passwordDialog() throws Exception {
        harness = new AppHarness("--name", "Living room", "--password", "4321");
        final MainActivity main = harness.connect();
        // empty: a toast and the dialog again
        AlertDialog dialog = answer(null, "  ", AlertDialog.BUTTON_POSITIVE);
        // A wrong password shows main_connect_failed and the main panel stays hidden.
        dialog = answer(dialog, "1111", AlertDialog.BUTTON_POSITIVE);
        AppHarness.waitFor(() -> toasted(main, R.string.main_connect_failed));
        assertTrue(toasted(main, R.string.input_empty));
        assertFalse(shown(main, R.id.vg_main));
        // Cancel goes back to the list and leaves the link
        tapReceiver(main);
        dialog = answer(dialog, "", AlertDialog.BUTTON_NEGATIVE);
        AppHarness.waitFor(() -> shown(main, R.id.vg_main_devices) && harness.recorded("disconnect "));
        assertFalse(ControlHub.getInstance(harness.app).getController().isConnected());

        tapReceiver(main);
        // The right password sends authenticate and opens the main panel.
        answer(dialog, "4321", AlertDialog.BUTTON_POSITIVE);
        AppHarness.waitFor(() -> shown(main, R.id.vg_main) && harness.recorded("isReachable "));
        assertTrue(harness.recorded("authenticate "));
    }

    @Test
    public void codePad() throws Exception {
        // The stub's password is also the code typed below, so connecting by code sends
        // authenticate.
        harness = new AppHarness("--name", "Living room", "--password", "000001");
        final MainActivity main = harness.start(MainActivity.class);
        main.findViewById(R.id.btn_main_devices_code).performClick();
        assertTrue(shown(main, R.id.vg_main_connect));
        main.findViewById(R.id.tv_main_connect_cancel).performClick();
        assertTrue(shown(main, R.id.vg_main_devices));

        main.findViewById(R.id.btn_main_devices_code).performClick();
        // 127.0.0.2: no receiver there
        tapCode(main, "000002");
        final TextView state = main.findViewById(R.id.tv_main_connect_state);
        // The failed code leaves the pad open, with main_connect_error in its state line.
        AppHarness.waitFor(() -> toasted(main, R.string.main_connect_failed) && state.isShown());
        assertEquals(main.getString(R.string.main_connect_error), state.getText().toString());

        tapCode(main, "000001");
        AppHarness.waitFor(() -> shown(main, R.id.vg_main) && harness.recorded("isReachable "));
        assertTrue(harness.recorded("authenticate "));
    }

    /** The poller's reconnect waits for the link while the user disconnects: the link stays left. */
    @Test
    public void disconnectDuringReconnectStaysLeft() throws Exception {
        harness = new AppHarness("--name", "Living room", "--host-mode");
        final MainActivity main = harness.connect();
        AppHarness.waitFor(() -> shown(main, R.id.vg_main) && harness.recorded("getCurrentUrl "));
        PlayerController controller = ControlHub.getInstance(harness.app).getController();
        // The private hostMonitor field is a CastStatusPoller, and its private listener receives
        // onConnectionLost.
        Field monitor = MainActivity.class.getDeclaredField("hostMonitor");
        monitor.setAccessible(true);
        Field listener = CastStatusPoller.class.getDeclaredField("listener");
        listener.setAccessible(true);
        CastStatusPoller.CastStatusListener poller = (CastStatusPoller.CastStatusListener) listener.get(monitor.get(main));
        Thread reconnect = new Thread(poller::onConnectionLost);
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // Holding the controller's monitor makes the reconnect block on it, so the disconnect
        // below happens while the reconnect is stuck.
        synchronized (controller) {
            reconnect.start();
            // until the reconnect waits for the controller
            ThreadInfo info = threads.getThreadInfo(reconnect.getId());
            // Spins until the reconnect thread is blocked on, or waiting for, this very controller
            // (checked by identity hash), or until the thread has ended.
            while (reconnect.isAlive() && (info == null || info.getLockInfo() == null
                    || info.getLockInfo().getIdentityHashCode() != System.identityHashCode(controller))) {
                info = threads.getThreadInfo(reconnect.getId());
            }
            // The click runs on this test thread, which already holds the monitor, so the click is
            // not held up by it.
            main.findViewById(R.id.tv_main_disconnect).performClick();
        }
        // After the lock is released the reconnect resumes; it must find the link left, not
        // connect and load media.
        reconnect.join();
        assertFalse(controller.isConnected());
        AppHarness.waitFor(() -> toasted(main, R.string.device_offline));
        assertTrue(shown(main, R.id.vg_main_devices));
        assertFalse(harness.recorded("loadMedia "));
    }

    @Test
    public void lostLinkAndNetwork() throws Exception {
        // "plain" holds neither marker, so versionCodeMode stays off.
        harness = new AppHarness("--name", "Living room", "--host-mode", "--info", "plain");
        final MainActivity main = harness.connect();
        AppHarness.waitFor(() -> shown(main, R.id.vg_main) && harness.recorded("getCurrentUrl "));
        // without "AIO-" and "versionCode" the tiles stay and the mode is off
        assertFalse(MirrorConfig.versionCodeMode);
        assertTrue(shown(main, R.id.rl_main_program));

        // the network goes: the no-network panel, and the receiver hears this phone leave
        ConnectivityManager manager = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // The shadow records registered callbacks, and each is told the network was lost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        AppHarness.waitFor(() -> shown(main, R.id.vg_main_network));
        assertTrue(harness.recorded("sendCommand "));
        // it comes back: the list again
        shadowOf(manager).setActiveNetworkInfo(network);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        tapReceiver(main);
        // A retry count of 0 marks the new link as settled.
        AppHarness.waitFor(() -> shown(main, R.id.vg_main) && CastState.retryCount == 0);

        // the receiver goes: nine empty polls, the reconnect fails, back to the list
        harness.receiver.stop();
        // one poll a second: nine take longer than one wait
        AppHarness.waitFor(() -> CastState.retryCount >= 3);
        // Each wait is shorter than nine polls, so the count is awaited in two steps.
        AppHarness.waitFor(() -> CastState.retryCount >= 6);
        // the poller's CastEvent(4) and its reconnect race to the list; device_offline shows only
        // when the reconnect gets there first
        AppHarness.waitFor(() -> shown(main, R.id.vg_main_devices));
        // Whichever side wins the race, the controller ends unconnected.
        assertFalse(ControlHub.getInstance(harness.app).getController().isConnected());
    }
}
