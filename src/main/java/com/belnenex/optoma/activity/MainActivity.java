/*
 * Runs the main screen of a casting client: it watches the network, lists receivers found by
 * discovery, connects to one picked from the list or entered as a numeric code, checks or asks for
 * a password, and then shows the feature tiles and, for the host, a panel of peer clients. The
 * integer connectState selects the screen, and updateLayoutState is the one place that turns that
 * value into panel visibility. Blocking calls to deviceClient run one at a time on a single-thread
 * executor and report back through numbered messages to messageHandler on the main thread. Once a
 * connection is accepted, a CastStatusPoller feeds host, peer-list and full-cast status back into
 * the UI, while static fields in CastState decide which features may open. tearDown undoes the
 * bindings and is reached from both finish and onDestroy, so most of its steps are guarded by null
 * checks.
 */
package com.belnenex.optoma.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.CastEvent;
import com.belnenex.AppConstants;
import com.belnenex.client.ActivityHandler;
import com.belnenex.client.ControlHub;
import com.belnenex.client.MediaFileHandler;
import com.belnenex.client.PlayerController;
import com.belnenex.control.device.Device;
import com.belnenex.client.status.DeviceStatus;
import com.belnenex.control.listener.DeviceListListener;
import com.belnenex.control.listener.DeviceListener;
import com.belnenex.mirror.MirrorConfig;
import com.belnenex.optoma.CustomApplication;
import com.belnenex.optoma.R;
import com.belnenex.optoma.adapter.DeviceAdapter;
import com.belnenex.optoma.adapter.PeerDeviceAdapter;
import com.belnenex.optoma.bean.ClientInfo;
import com.belnenex.optoma.bean.Events;
import com.belnenex.optoma.floating.FloatingWindow;
import com.belnenex.optoma.floating.NetworkChangeMonitor;
import com.belnenex.optoma.host.CallbackHolder;
import com.belnenex.optoma.host.CastStatusPoller;
import com.belnenex.optoma.host.SwipeActionCallback;
import com.belnenex.optoma.host.SwipeListener;
import com.belnenex.optoma.listener.ItemEventListener;
import com.belnenex.optoma.listener.StateListener;
import com.belnenex.optoma.listener.ViewHolderBinder;
import com.belnenex.optoma.service.FloatingService;
import com.belnenex.optoma.service.MediaService;
import com.belnenex.optoma.sort.ShareItemComparator;
import com.belnenex.optoma.util.CastState;
import com.belnenex.optoma.util.DevicePrefs;
import com.belnenex.optoma.util.Logger;
import com.belnenex.optoma.util.PermissionUtil;
import com.belnenex.optoma.util.TimeFormatter;
import com.belnenex.optoma.view.InputView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Besides being the screen, the activity is its own click listener for every button, the device
 * adapter's listener (set in initData) and the floating window's cast-state callback (set in
 * attachFloatingWindow).
 */
public class MainActivity extends BaseActivity implements ItemEventListener, ViewHolderBinder,
        FloatingWindow.CastStateCallback {

    /**
     * Hidden by the iv_main_multi_close button; nothing in this class makes it visible again.
     */
    private ViewGroup multiLayout;

    private ViewGroup networkLayout;
    private ViewGroup connectLayout;
    private ViewGroup connectingLayout;
    private ViewGroup mainLayout;
    private TextView wifiText;
    private TextView connectStateText;

    private InputView codeInput;
    private TextView connectCancelText;

    private ImageButton backButton;
    private ImageButton hostButton;

    private TextView disconnectText;
    /**
     * Created lazily, either when the host button first opens the host panel or on the first
     * peer-list update, whichever comes first; both places pass it peerClients.
     */
    private PeerDeviceAdapter mAdapter;

    private TextView hostBackText;
    private LinearLayout allTouchableLayout;
    private LinearLayout disableTouchableLayout;
    private LinearLayout allAnnotationLayout;
    private LinearLayout disableAnnotationLayout;
    private ViewGroup hostLayout;
    private RecyclerView hostList;
    /**
     * Backing data for the host panel. onClientListUpdated replaces its contents on the UI thread,
     * and the row click and swipe handlers index into it by adapter position.
     */
    private List<ClientInfo> peerClients = new ArrayList<>();

    private ViewGroup contentLayout;
    private ViewGroup devicesLayout;
    private RecyclerView devicesList;
    private TextView devicesEmptyText;
    private TextView titleText;
    private ImageButton refreshButton;
    private AlertDialog alertDialog;
    private ImageButton fullCastButton;
    /**
     * Mirrors whether the last full-cast status applied by updateFullCastState was 1;
     * toggleFullCast picks its branch from it.
     */
    private boolean fullCastActive;
    /**
     * Last full-cast status reported by the poller, kept so onResume can reapply it. initData sets
     * it to -1, which updateFullCastState treats as disabled until the first report.
     */
    private int castStatus;
    private DeviceAdapter deviceAdapter;
    private ViewGroup connectedLayout;
    private ImageView showItemsIcon;
    /**
     * One list object reused for every discovery result: loadDevices clears and refills it, and
     * the refresh button clears it before rediscovery.
     */
    private List<Device> deviceList;
    private NetworkChangeMonitor networkMonitor;

    private TextView ssidText;
    private CastStatusPoller hostMonitor;
    /**
     * Whether this device currently holds the host role. The first peer-list update or
     * onBecomeHost sets it, and disconnectDevice clears it.
     */
    private boolean castActive;
    // 0 no network, 1 code input, 2 connecting, 3 connect error, 4 connected, 5 device list, 6 host panel
    private int connectState = 5;
    private TextView castStateText;
    /**
     * Measured height of the content area, read once after the first layout pass in initListeners.
     * It is the open height of connectedLayout; until it is measured the panel animations run from
     * 0 to 0.
     */
    private int contentHeight;
    private TextView castStartText;
    private TextView castStopText;
    private TextView appVersionText;

    private ImageView castStateIcon;
    /**
     * Feature tile tapped while a cast was running. It waits for the cast to stop and is then
     * replayed once through onClick in onCastStateChanged; releaseConnection and the cancel button
     * drop it.
     */
    private View pendingView;
    /**
     * True while the user is on the code-entry path. It chooses the error screen for state 3 and
     * makes the back key return to the device list.
     */
    private boolean passwordPending;
    /**
     * Double-press exit hint. confirmExit finishes the activity when this toast is still on
     * screen.
     */
    private Toast exitToast;

    private MediaService mediaService;
    private Vibrator vibrator;
    /**
     * A single worker thread, so connect, password check, authentication and hello tasks run
     * strictly in the order they are submitted.
     */
    private ExecutorService executor;
    private PlayerController deviceClient;
    private ActivityHandler castManager;
    private MediaFileHandler mirrorManager;
    private StateListener stateListener;
    /**
     * 0 after a cast start was requested, 1 once updateCastState reports casting, 2 after
     * stopCasting.
     */
    private int castMode = 0;
    /**
     * Type of the host dialog last shown, -1 when none. Only type 1 is closed by the delayed
     * message 7.
     */
    private int dialogType = -1;
    private String selectedClientIp;
    /**
     * Peer row last tapped in the host panel; handleDialogOk reads its IP for dialog types 0, 2, 4
     * and 5.
     */
    private ClientInfo selectedClient;
    private FloatingWindow floatingWindow;

    /**
     * Bound in initData with BIND_AUTO_CREATE. tearDown unregisters the listener and unbinds, then
     * sets this to null so a second tearDown does not unbind twice.
     */
    private ServiceConnection mediaConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            logInfo("MainActivity", "onServiceConnected");
            mediaService = ((MediaService.MediaBinder) binder).getService();
            mediaService.registerListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logInfo("MainActivity", "onServiceDisconnected");
            mediaService = null;
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes that return leave directly; codes 3, 4 and 5 break out and fall to
            // showPasswordDialog, so an empty or wrong entry brings up a fresh password dialog.
            switch (msg.what) {
                case 1:
                    // password accepted
                    codeInput.clear();
                    connectState = 4;
                    // Discovery is stopped once connected. The layout must change to state 4
                    // before sendHelloAsync and startHostMonitor, whose results update views of
                    // that screen.
                    deviceClient.stopDiscovery();
                    updateLayoutState();
                    // Queued on the executor behind any earlier task; startHostMonitor runs at
                    // once and returns early if the receiver is not playing.
                    sendHelloAsync();
                    startHostMonitor();
                    return;
                case 2:
                    // connection or authentication failed
                    CustomApplication.showToast(R.string.main_connect_failed);
                    codeInput.clear();
                    connectState = 3;
                    // Simulating a refresh tap restarts discovery and reloads the device list, so
                    // a fallback to the device list in state 3 shows fresh results.
                    MainActivity.this.onClick(refreshButton);
                    updateLayoutState();
                    return;
                case 3:
                    // the device asks for a password
                    break;
                case 4:
                    CustomApplication.showToast(R.string.input_empty);
                    break;
                case 5:
                    CustomApplication.showToast(R.string.main_pwd_error);
                    break;
                case 6:
                    if (connectCancelText != null) {
                        // Runs the tv_main_connect_cancel branch of onClick: disconnect, send a
                        // null command and return to the device list in state 5.
                        connectCancelText.performClick();
                    }
                    return;
                case 7:
                    // host transfer confirmation timed out
                    if (dialogType == 1) {
                        dismissDialog();
                        dialogType = -1;
                    }
                    return;
                default:
                    return;
            }
            // Reached for code 3 (receiver wants a password), 4 (empty entry) and 5 (wrong
            // password).
            showPasswordDialog();
        }
    };

    /**
     * Handles the buttons inside a host-panel row. The row's ViewHolder is read from the view tag
     * to find its position, and every action first needs a live connection.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!deviceClient.isConnected()) {
                CustomApplication.showToast(R.string.device_not_connected);
                return;
            }
            // getAdapterPosition can be -1 while the list is being rebuilt, and a stale position
            // can point past a shrunken list; the range check below drops such clicks.
            int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
            if (position < peerClients.size() && position >= 0) {
                selectedClient = peerClients.get(position);
                switch (view.getId()) {
                    case R.id.iv_item_peer_device_allow:
                        deviceClient.sendMirrorState(true, selectedClient.getClientIp());
                        return;
                    case R.id.iv_item_peer_device_annotate:
                        // The master row ignores annotate, touch and host actions.
                        if (selectedClient.isMaster()) {
                            return;
                        }
                        // Toggles by sending the opposite state: a mode of 0 or below sends true,
                        // a positive mode sends false. Example: annotationMode 0 sends true,
                        // annotationMode 1 sends false.
                        deviceClient.setClientAnnotation(selectedClient.getAnnotationMode() <= 0,
                                selectedClient.getClientIp());
                        return;
                    case R.id.iv_item_peer_device_cast:
                        // A screening value of 1 means that client is casting. If the row is this
                        // device, its own cast is stopped through the stop button; otherwise
                        // handleClientCast is sent for that client.
                        if (selectedClient.getScreening() == 1) {
                            if (TextUtils.equals(TimeFormatter.getLocalIp(MainActivity.this),
                                    selectedClient.getClientIp())) {
                                MainActivity.this.onClick(castStopText);
                            } else {
                                deviceClient.handleClientCast(selectedClient.getClientIp());
                            }
                            return;
                        }
                        // A row whose IP equals this device's local IP is treated as this device,
                        // so tapping cast on it starts its own cast.
                        if (TextUtils.equals(TimeFormatter.getLocalIp(MainActivity.this),
                                selectedClient.getClientIp())) {
                            MainActivity.this.onClick(castStartText);
                            return;
                        }
                        // A client already asking to cast is answered at once; any other client
                        // needs the type 2 confirmation dialog first.
                        if (selectedClient.isCastAsking()) {
                            deviceClient.handleClientCast(selectedClient.getClientIp());
                            return;
                        }
                        // The empty string fills the dialog message's format argument.
                        showHostDialog(2, "");
                        return;
                    case R.id.iv_item_peer_device_deny:
                        deviceClient.sendMirrorState(false, selectedClient.getClientIp());
                        return;
                    case R.id.iv_item_peer_device_fullscreen:
                        int fullScreen = selectedClient.getFullScreen();
                        // A fullScreen value of -1 disables the button. 0 asks to assign
                        // fullscreen (dialog 4) and any other value asks to recall it (dialog 5);
                        // for example fullScreen 1 opens dialog 5.
                        if (fullScreen == -1) {
                            return;
                        }
                        showHostDialog(fullScreen == 0 ? 4 : 5, selectedClient.getClientModel());
                        return;
                    case R.id.iv_item_peer_device_host:
                        if (selectedClient.isMaster()) {
                            return;
                        }
                        showHostDialog(0, peerClients.get(position).getClientModel());
                        return;
                    case R.id.iv_item_peer_device_touch:
                        if (selectedClient.isMaster()) {
                            return;
                        }
                        // Same toggle rule as annotation: a controlMode of 0 or below sends true.
                        deviceClient.setClientControl(selectedClient.getControlMode() <= 0,
                                selectedClient.getClientIp());
                        return;
                    default:
                        return;
                }
            }
        }
    };

    /**
     * Entry for the control tile, reached from handleFeatureClick only while no cast is running.
     */
    private void checkControl() {
        if (!deviceClient.isConnected()) {
            CustomApplication.showToast(R.string.device_not_connected);
            return;
        }
        // controlMode -1 blocks the feature. 1 or -2 (-2 is what disconnectDevice sets) open it at
        // once. Any other value first asks the receiver through requestCast and opens the feature
        // only when the callback fires.
        if (CastState.controlMode == -1) {
            CustomApplication.showToast(R.string.host_denied_func);
            return;
        }
        if (CastState.controlMode == 1 || CastState.controlMode == -2) {
            launchControl();
            return;
        }
        requestCast(4, new CallbackHolder.Callback() {
            @Override
            public void onDone() {
                launchControl();
            }
        });
    }

    /**
     * Launch step shared by the direct path and the requestCast callback in checkControl.
     */
    private void launchControl() {
        Intent intent = new Intent(this, ControlActivity.class);
        startActivity(intent);
    }

    /**
     * Mirror tile: the connection and controlMode gate of checkControl, but asks with code 10 and
     * opens MirrorActivity.
     */
    private void checkMirror() {

        if (!deviceClient.isConnected()) {
            CustomApplication.showToast(R.string.device_not_connected);
            return;
        }
        if (CastState.controlMode == -1) {
            CustomApplication.showToast(R.string.host_denied_func);
            return;
        }
        if (CastState.controlMode == 1 || CastState.controlMode == -2) {
            launchMirror();
            return;
        }
        requestCast(10, new CallbackHolder.Callback() {
            @Override
            public void onDone() {
                launchMirror();
            }
        });
    }

    /**
     * The IP extra carries the host address of the connected device to the mirror screen.
     */
    private void launchMirror() {
        Intent intent = new Intent(this, MirrorActivity.class);
        // getConnectedDevice() must be non-null here.
        intent.putExtra("com.belnenex.optoma.lib.extra.IP_ADDRESS", deviceClient.getConnectedDevice().getHostAddress());
        Log.e("miao", getClass().getSimpleName() + "stracktrace=" + Log.getStackTraceString(new Throwable()));
        startActivity(intent);
        overridePendingTransition(R.anim.belnenex_zoom_enter, R.anim.belnenex_zoom_exit);
    }
    private void checkMirrorNote() {

        if (!deviceClient.isConnected()) {
            CustomApplication.showToast(R.string.device_not_connected);
            return;
        }
        // Same gate as checkMirror, but read from CastState.annotationMode rather than controlMode.
        if (CastState.annotationMode == -1) {
            CustomApplication.showToast(R.string.host_denied_func);
            return;
        }
        if (CastState.annotationMode == 1 || CastState.annotationMode == -2) {
            launchMirrorNote();
            return;
        }
        requestCast(11, new CallbackHolder.Callback() {
            @Override
            public void onDone() {
                launchMirrorNote();
            }
        });
    }
    /**
     * Same IP extra as launchMirror, but opens MirrorNoteActivity; reached from both mirror title
     * tiles.
     */
    private void launchMirrorNote() {
        Intent intent = new Intent(this, MirrorNoteActivity.class);
        intent.putExtra("com.belnenex.optoma.lib.extra.IP_ADDRESS", deviceClient.getConnectedDevice().getHostAddress());
        Log.e("miao", getClass().getSimpleName() + "stracktrace=" + Log.getStackTraceString(new Throwable()));
        startActivity(intent);
        overridePendingTransition(R.anim.belnenex_zoom_enter, R.anim.belnenex_zoom_exit);
    }

    /**
     * Turns connectState into the visible screen. Each state sets all six panels, the title, the
     * refresh and back buttons, so any call fully redraws the screen state.
     */
    private void updateLayoutState() {
        // Checked before the switch, so any state a caller set is replaced by 0 while the network
        // is down.
        if (!TimeFormatter.isNetworkAvailable(this)) {
            connectState = 0;
        }
        // Hidden and CastState.connected cleared on every call; only state 4 while playing and
        // state 6 show the buttons again, and only state 6 sets the flag.
        hostButton.setVisibility(View.GONE);
        fullCastButton.setVisibility(View.GONE);
        CastState.connected = false;
        switch (connectState) {
            // No-network screen: both action buttons are disabled and discovery stops.
            // deviceClient is checked because tearDown sets it to null.
            case 0:
                showItemsIcon.setVisibility(View.GONE);
                connectLayout.setVisibility(View.GONE);
                connectingLayout.setVisibility(View.GONE);
                devicesLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                hostLayout.setVisibility(View.GONE);
                networkLayout.setVisibility(View.VISIBLE);
                fullCastButton.setEnabled(false);
                hostButton.setEnabled(false);
                titleText.setText(R.string.main_title);
                refreshButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                if (deviceClient != null) {
                    deviceClient.stopDiscovery();
                }
                return;
            // Code pad with the neutral grey status text; the back button returns to the device
            // list through onBackPressed.
            case 1:
                showItemsIcon.setVisibility(View.GONE);
                networkLayout.setVisibility(View.GONE);
                connectingLayout.setVisibility(View.GONE);
                devicesLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                hostLayout.setVisibility(View.GONE);
                connectLayout.setVisibility(View.VISIBLE);
                hostButton.setVisibility(View.GONE);
                fullCastButton.setVisibility(View.GONE);
                connectStateText.setTextColor(0xFF525960);
                connectStateText.setText(R.string.main_not_connect);
                titleText.setText(R.string.main_title);
                refreshButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                return;
            case 2:
                showItemsIcon.setVisibility(View.GONE);
                networkLayout.setVisibility(View.GONE);
                connectLayout.setVisibility(View.GONE);
                devicesLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                hostLayout.setVisibility(View.GONE);
                connectingLayout.setVisibility(View.VISIBLE);
                titleText.setText(R.string.main_title);
                refreshButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                return;
            case 3:
                // After a failed code entry the pad stays, with red error text; after a failed
                // list connect the device list is shown again.
                if (passwordPending) {
                    showItemsIcon.setVisibility(View.GONE);
                    networkLayout.setVisibility(View.GONE);
                    connectingLayout.setVisibility(View.GONE);
                    devicesLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.GONE);
                    hostLayout.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.VISIBLE);
                    connectStateText.setTextColor(Color.RED);
                    connectStateText.setText(R.string.main_connect_error);
                    titleText.setText(R.string.main_title);
                    refreshButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    showItemsIcon.setVisibility(View.GONE);
                    networkLayout.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.GONE);
                    connectingLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.GONE);
                    hostLayout.setVisibility(View.GONE);
                    devicesLayout.setVisibility(View.VISIBLE);
                    titleText.setText(R.string.main_devices_title);
                    refreshButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);
                }
                return;
            // Feature screen. The full-cast and host buttons appear only while the receiver
            // reports playing.
            case 4:
                showItemsIcon.setVisibility(View.VISIBLE);
                networkLayout.setVisibility(View.GONE);
                connectLayout.setVisibility(View.GONE);
                connectingLayout.setVisibility(View.GONE);
                devicesLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                hostLayout.setVisibility(View.GONE);
                if (deviceClient.isPlaying()) {
                    fullCastButton.setVisibility(View.VISIBLE);
                    hostButton.setVisibility(View.VISIBLE);
                    // A host button that is not yet enabled means the host role is not set; in
                    // that case, and when not playing, the connected panel opens and then closes
                    // again after a delay.
                    if (!hostButton.isEnabled()) {
                        animateConnectedPanel(false, true);
                    }
                } else {
                    animateConnectedPanel(false, true);
                }
                titleText.setText(R.string.main_title);
                refreshButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                return;
            case 5:
                // Registers the discovery listener again each time the list screen is shown.
                loadDevices();
                showItemsIcon.setVisibility(View.GONE);
                networkLayout.setVisibility(View.GONE);
                connectLayout.setVisibility(View.GONE);
                connectingLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                hostLayout.setVisibility(View.GONE);
                devicesLayout.setVisibility(View.VISIBLE);
                fullCastButton.setEnabled(false);
                hostButton.setEnabled(false);
                titleText.setText(R.string.main_devices_title);
                refreshButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                return;
            // The host panel is drawn over the main layout, with both action buttons visible.
            case 6:
                CastState.connected = true;
                showItemsIcon.setVisibility(View.GONE);
                networkLayout.setVisibility(View.GONE);
                connectLayout.setVisibility(View.GONE);
                connectingLayout.setVisibility(View.GONE);
                devicesLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                hostLayout.setVisibility(View.VISIBLE);
                hostButton.setVisibility(View.VISIBLE);
                fullCastButton.setVisibility(View.VISIBLE);
                animateConnectedPanel(false, true);
                titleText.setText(R.string.main_title);
                refreshButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    /**
     * Hooks the discovery results to the device list. Errors are only logged.
     */
    private void loadDevices() {
        deviceClient.setListListener(new DeviceListListener() {
            @Override
            public void onStatus(DeviceStatus error) {
                logInfo("findDevicesError", error);
            }
            @Override
            public void onDevicesUpdated(List<Device> devices) {
                // Sorts the list from the controller in place, then copies it into deviceList so
                // the adapter always receives the same list object.
                Collections.sort(devices, new ShareItemComparator());
                logInfo("findDevicesSuccess", devices);
                deviceList.clear();
                deviceList.addAll(devices);
                updateDeviceList(deviceList);
            }
        });
    }

    /**
     * Runs after a list-based connect succeeds. If isCapturing returns true the receiver is
     * treated as needing a password (message 3), otherwise the connection counts as accepted
     * (message 1).
     */
    private void verifyPassword() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ckPsw");
                boolean passwordRequired = deviceClient.isCapturing();
                logError("checkPassword", passwordRequired);
                if (passwordRequired) {
                    messageHandler.sendEmptyMessage(3);
                } else {
                    messageHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * Password prompt. Because it cannot be cancelled, it closes only by its buttons; each button
     * press dismisses it, which is why codes 4 and 5 build a new one.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_input_pwd);
        View inner = View.inflate(this, R.layout.dialog_input, null);
        builder.setView(inner);
        builder.setCancelable(false);
        final EditText editText = inner.findViewById(R.id.et_dialog_input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = editText.getText().toString().trim();
                // An empty or all-space entry is not sent; message 4 shows a toast and reopens the
                // dialog.
                if (TextUtils.isEmpty(password)) {
                    messageHandler.sendEmptyMessage(4);
                    return;
                }
                authPassword(password);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel goes through message 6, which clicks the cancel button of the code pad
                // and drops the connection.
                messageHandler.sendEmptyMessage(6);
            }
        });
        // The dialog must exist before the editor listener below can click its positive button.
        final AlertDialog dialog = builder.create();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
        // getWindow is only valid after create; this opens the soft keyboard when the dialog
        // appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * First exchange after a connection is accepted. It reads the receiver status and then calls
     * isReachable with this device's name, whether or not the receiver is playing.
     */
    private void sendHelloAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("sHello");
                if (deviceClient.isPlaying()) {
                    String status = deviceClient.getStatus();
                    // Set only when a non-empty status contains the text versionCode; otherwise it
                    // is reset to false.
                    MirrorConfig.versionCodeMode = !TextUtils.isEmpty(status) && status.contains("versionCode");
                    // A status containing AIO- stores server type 1 and posts
                    // LedwallDetected(true), which swaps tiles in onLedwallDetected on the main
                    // thread. Any other status stores 0 and restores the tiles.
                    if (!TextUtils.isEmpty(status) && status.contains("AIO-")) {
                        CustomApplication.putPrefInt("com.belnenex.optoma.KEY_SERVER_TYPE", 1);
                        EventBus.getDefault().post(new Events.LedwallDetected(true));
                    } else {
                        EventBus.getDefault().post(new Events.LedwallDetected(false));
                        CustomApplication.putPrefInt("com.belnenex.optoma.KEY_SERVER_TYPE", 0);
                    }
                    Logger.info("msg recvd after auth host=" + status);
                }
                deviceClient.isReachable(DevicePrefs.getDeviceName(MainActivity.this));
            }
        });
    }

    /**
     * Full disconnect back to the device list.
     */
    private void disconnectDevice() {
        releaseConnection();
        hostButton.setEnabled(false);
        castActive = false;
        connectState = 5;
        // -2 is the value checkControl, checkMirror, checkMirrorNote and openProgram treat like 1,
        // so the next connection starts with those features open.
        CastState.controlMode = -2;
        CastState.annotationMode = -2;
        // When called from tearDown during finish the screen is going away, so the layout is left
        // alone.
        if (!isFinishing()) {
            updateLayoutState();
        }
    }

    /**
     * Stops everything tied to the current receiver, with each collaborator null-checked.
     */
    private void releaseConnection() {
        // Cleared first so a feature tap waiting on a cast stop is not replayed after the
        // disconnect.
        pendingView = null;
        if (castManager != null) {
            castManager.stopService(this);
        }
        if (mirrorManager != null) {
            mirrorManager.hasNext();
        }
        if (mediaService != null) {
            mediaService.stopPlayback(null, true);
        }
        stopHostMonitor();
        if (deviceClient != null) {
            deviceClient.stopDiscovery();
            deviceClient.sendCommand(DevicePrefs.getDeviceName(this));
        }
    }

    /**
     * Shown when a feature tile is tapped during a cast. Confirming stops the cast; pendingView
     * then reopens the tapped feature from onCastStateChanged.
     */
    private void showCastCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_cast_cancel_title);
        builder.setMessage(R.string.dialog_cast_cancel_message);
        builder.setPositiveButton(R.string.dialog_cast_cancel_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.onClick(castStopText);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining forgets the tile so a later cast stop does not open it.
                pendingView = null;
            }
        });
        builder.show();
    }

    /**
     * Double back press: the first press shows the toast; a second press while the toast view is
     * still attached finishes the activity. A press while already finishing finishes directly.
     */
    private void confirmExit() {
        if (exitToast.getView().getParent() == null && !isFinishing()) {
            exitToast.show();
        } else {
            finish();
        }
    }

    /**
     * 100 ms tap feedback for the code-pad keys.
     */
    private void vibrateKey() {
        vibrator.vibrate(100L);
    }

    /**
     * Synchronized with stopHostMonitor so two starts cannot leave two pollers running.
     */
    private synchronized void startHostMonitor() {
        // Any earlier poller is stopped first, so at most one is active.
        stopHostMonitor();
        if (!deviceClient.isPlaying()) {
            return;
        }
        // The poller's callbacks move view work onto the UI thread with post or runOnUiThread
        // before touching views.
        hostMonitor = new CastStatusPoller(deviceClient, new CastStatusPoller.CastStatusListener() {
            @Override
            public void onConnectionLost() {
                logError("onDeviceOffline", deviceClient.isConnected());
                // While the controller still reports a connection, a reconnect is tried with this
                // device's name. If it fails, the screen acts as if the disconnect text was tapped
                // and shows an offline toast.
                if (deviceClient.isConnected()) {
                    deviceClient.loadMedia(DevicePrefs.getDeviceName(MainActivity.this), new DeviceListener() {
                        @Override
                        public void onDeviceFound(Device device) {
                            logInfo("reconnectDeviceSuccess", device);
                        }
                        @Override
                        public void onStatusChanged(DeviceStatus error) {
                            logInfo("reconnectDeviceError", error);
                            MainActivity.this.onClick(disconnectText);
                            CustomApplication.showToast(R.string.device_offline);
                            if (stateListener != null) {
                                stateListener.onStateChanged();
                            }
                        }
                    });
                }
            }

            @Override
            public void onCastStatusChanged(final int status) {
                // Stored so onResume can redraw the button after another screen was on top.
                castStatus = status;
                fullCastButton.post(new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("castStChg");
                        updateFullCastState(status);
                    }
                });
            }

            @Override
            public void onCastInvitation(final String master) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("casInvit");
                        showHostDialog(3, master);
                    }
                });
            }

            @Override
            public void onClientListUpdated(List<ClientInfo> children) {
                // Receiving a peer list means this device acts as host, so the host flag is set on
                // the first list.
                if (!castActive) {
                    castActive = true;
                    onHostChanged(castActive);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("hostAdapter");
                        // The list the host panel shows changes on the UI thread only.
                        peerClients.clear();
                        peerClients.addAll(children);
                        Logger.info("peerClientData size=" + peerClients.size());
                        // The adapter is created here if the host panel was never opened, so the
                        // list is ready when it is.
                        if (mAdapter == null) {
                            mAdapter = new PeerDeviceAdapter(MainActivity.this, peerClients, itemClickListener);
                            hostList.setAdapter(mAdapter);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onBecomeHost(boolean active) {
                castActive = active;
                onHostChanged(active);
            }

            @Override
            public void onTransferHost() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("transHost");
                        showHostDialog(1, "");
                    }
                });
            }
        });
        hostMonitor.startPolling();
    }

    /**
     * Stops and drops the current poller, if any.
     */
    private synchronized void stopHostMonitor() {
        if (hostMonitor != null) {
            hostMonitor.stopPolling();
            hostMonitor = null;
        }
    }

    /**
     * Full-cast button handler, reached from onClick.
     */
    private void toggleFullCast() {
        if (!deviceClient.isConnected()) {
            CustomApplication.showToast(R.string.device_not_connected);
            return;
        }
        // fullCastActive follows the last polled status of 1 (see updateFullCastState). When not
        // active, the full cast is requested with requestCast(8), and nothing runs on its
        // callback.
        if (fullCastActive) {
            deviceClient.setVolume(9);
        } else {
            requestCast(8, new CallbackHolder.Callback() {
                @Override
                public void onDone() {
                }
            });
        }
    }

    /**
     * Dismisses the current host dialog only while it is showing and the activity is not
     * finishing.
     */
    private void dismissDialog() {
        if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Builds the host-side dialog for the given type. Types: 0 assign host, 1 host transfer
     * request, 2 assign cast, 3 cast invitation, 4 assign fullscreen, 5 recall fullscreen, 6
     * fullscreen invitation, 7 cast request.
     */
    private void showHostDialog(final int type, final String master) {
        dismissDialog();
        // A pending timeout from an earlier transfer dialog is removed so it cannot close this new
        // dialog.
        messageHandler.removeMessages(7);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String okText = "", msg = "";
        switch (type) {
            case 0:
                okText = getString(R.string.host_assign_ok_btn);
                msg = String.format(getString(R.string.host_assign_content), master);
                break;
            case 1:
                okText = getString(R.string.host_cast_request_ok_btn);
                msg = getString(R.string.host_be_admin);
                break;
            case 2:
                msg = String.format(getString(R.string.host_assign_cast_content), master);
                break;
            case 3:
                builder.setTitle(R.string.host_invite_cast_title);
                msg = String.format(getString(R.string.host_invite_cast), master);
                break;
            case 4:
                msg = String.format(getString(R.string.host_assign_fullscreen_content), master);
                break;
            case 5:
                msg = String.format(getString(R.string.host_recall_fullscreen_content), master);
                break;
            case 6:
                msg = String.format(getString(R.string.host_invite_fullscreen_content), master);
                break;
            case 7:
                okText = getString(R.string.host_cast_request_ok_btn);
                msg = String.format(getString(R.string.host_cast_request_content), master);
                break;
            default:
                break;
        }

        builder.setMessage(msg);
        // Types with no custom button text use the platform yes string; for example type 2 shows
        // the yes label.
        builder.setPositiveButton(TextUtils.isEmpty(okText) ? getString(android.R.string.yes) : okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleDialogOk(type);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleDialogCancel(type);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
        dialogType = type;
        // Only the transfer request times out; message 7 arrives after 10000 ms and closes it if
        // it is still the current type.
        if (dialogType == 1) {
            messageHandler.sendEmptyMessageDelayed(7, 10000L);
        }
    }

    /**
     * Central click handler. Most branches return on their own; only the host button breaks out to
     * updateLayoutState, and ids not listed go to handleFeatureClick.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_main_devices_code:
                connectState = 1;
                // Marks the code path so a failed attempt stays on the code pad and back returns
                // to the device list.
                passwordPending = true;
                updateLayoutState();
                return;
            case R.id.tv_main_cast_stop:
                stopCasting();
                return;
            case R.id.tv_main_disconnect:
                disconnectDevice();
                updateLayoutState();
                return;
            case R.id.tv_main_setting:
                Intent appIntent = new Intent(this, SettingActivity.class);
                startActivity(appIntent);
                return;
            case R.id.iv_main_show_items:
                animateConnectedPanel(!showItemsIcon.isSelected(), false);
                return;
            case R.id.tv_main_cast_start:
                startCasting(true);
                return;
            case R.id.tv_main_connect_0:
                // When the InputView finishes, the callback set in initListeners starts
                // connectDeviceByCode.
                vibrateKey();
                codeInput.addDigit(0);
                return;
            case R.id.tv_main_connect_1:
                vibrateKey();
                codeInput.addDigit(1);
                return;
            case R.id.tv_main_connect_2:
                vibrateKey();
                codeInput.addDigit(2);
                return;
            case R.id.tv_main_connect_3:
                vibrateKey();
                codeInput.addDigit(3);
                return;
            case R.id.tv_main_connect_4:
                vibrateKey();
                codeInput.addDigit(4);
                return;
            case R.id.tv_main_connect_5:
                vibrateKey();
                codeInput.addDigit(5);
                return;
            case R.id.tv_main_connect_6:
                vibrateKey();
                codeInput.addDigit(6);
                return;
            case R.id.tv_main_connect_7:
                vibrateKey();
                codeInput.addDigit(7);
                return;
            case R.id.tv_main_connect_8:
                vibrateKey();
                codeInput.addDigit(8);
                return;
            case R.id.tv_main_connect_9:
                vibrateKey();
                codeInput.addDigit(9);
                return;
            case R.id.iv_main_connect_delete:
                vibrateKey();
                codeInput.deleteLast();
                return;
            case R.id.tv_main_connect_cancel:
                // Cancel during code entry or connection: drops the connection, sends a null
                // command and returns to the device list.
                deviceClient.disconnect();
                deviceClient.sendCommand(null);
                connectState = 5;
                updateLayoutState();
                return;
            case R.id.ib_main_back:
                onBackPressed();
                return;
            case R.id.ib_main_full_cast:
                toggleFullCast();
                return;
            case R.id.ib_main_host:
                // Opens the host panel only when it is not already open, creating its adapter on
                // first use.
                if (connectState != 6) {
                    if (mAdapter == null) {
                        mAdapter = new PeerDeviceAdapter(this, peerClients, itemClickListener);
                        hostList.setAdapter(mAdapter);
                    }
                    connectState = 6;
                    break;
                }
                return;
            case R.id.ib_main_devices_refresh:
                // Restarts discovery and clears the visible list at once, so stale devices
                // disappear until new results arrive.
                deviceClient.startDiscovery();
                deviceList.clear();
                updateDeviceList(deviceList);
                loadDevices();
                return;
            case R.id.ll_host_all_touchable:
                setAllTouchable(true);
                return;
            case R.id.ll_host_disable_all_touchable:
                setAllTouchable(false);
                return;
            case R.id.ll_host_all_annotation:
                setAllAnnotation(true);
                return;
            case R.id.ll_host_disable_all_annotation:
                setAllAnnotation(false);
                return;
            case R.id.tv_host_back:
                onBackPressed();
                return;
            case R.id.iv_main_multi_close:
                multiLayout.setVisibility(View.GONE);
                return;
            default:
                handleFeatureClick(view);
                return;
        }
        // Reached only from the host button branch.
        updateLayoutState();
    }

    /**
     * Opens a feature tile. While a cast runs the tap is stored and the user is asked to stop
     * casting first.
     */
    private void handleFeatureClick(View view) {
        // A selected cast icon means casting is on (see updateCastState).
        if (castStateIcon.isSelected()) {
            pendingView = view;
            showCastCancelDialog();
            return;
        }

        switch (view.getId()) {
            case R.id.rl_main_control:
                checkControl();
                break;
            case R.id.rl_main_mirror_title:
            case R.id.rl_main_mirror_title_hold:
                checkMirrorNote();
                break;
            case R.id.rl_main_mirror:
            case R.id.rl_main_mirror_hold:
                checkMirror();
                break;
            case R.id.rl_main_photo:
                // The request codes here match onRequestPermissionsResult, so a permission granted
                // later opens the same screen: 1003 photo, 1002 media, 1006 program, 1004
                // document, 1005 package.
                if (PermissionUtil.ensurePermission(this, 1003)) {
                    openPhoto();
                }
                break;
            case R.id.rl_main_media:
                if (PermissionUtil.ensurePermission(this, 1002)) {
                    openMedia();
                }
                break;
            case R.id.rl_main_program:
                if (PermissionUtil.ensurePermission(this, 1006)) {
                    openProgram();
                }
                break;
            case R.id.rl_main_document:
                if (PermissionUtil.ensurePermission(this, 1004)) {
                    openDocument();
                }
                break;
            case R.id.rl_main_package:
                if (PermissionUtil.ensurePermission(this, 1005)) {
                    openPackage();
                }
                break;
            case R.id.rl_main_camera:
                // onRequestPermissionsResult opens the camera for request code 1001.
                if (PermissionUtil.ensureCameraPermission(this)) {
                    openCamera();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Connect path for a device tapped in the list. The connecting screen is shown at once and the
     * blocking connect runs on the executor.
     */
    private void connectDevice(final Device device) {
        logInfo("connectDevice", device);
        connectState = 2;
        updateLayoutState();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("conDevice");
                deviceClient.connectDevice(device, DevicePrefs.getDeviceName(MainActivity.this), new DeviceListener() {
                    @Override
                    public void onDeviceFound(Device device) {
                        logInfo("connectDeviceSuccess", device);
                        // verifyPassword queues its check on the same executor and reports message
                        // 3 or 1.
                        verifyPassword();
                    }

                    @Override
                    public void onStatusChanged(DeviceStatus error) {
                        logInfo("connectDeviceError", error);
                        messageHandler.sendEmptyMessage(2);
                    }
                });
            }
        });
    }

    /**
     * Connect path for a code typed on the pad; on success the code is sent as the password.
     */
    private void connectDeviceByCode(final String code) {
        // the code doubles as the password, so it is not logged
        logInfo("connectDevice");
        connectState = 2;
        updateLayoutState();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("connectDeviceByCd");
                // resolveDeviceByCode turns the entered code into the Device to connect to.
                deviceClient.connectDevice(TimeFormatter.resolveDeviceByCode(MainActivity.this, code),
                        DevicePrefs.getDeviceName(MainActivity.this), new DeviceListener() {
                            @Override
                            public void onDeviceFound(Device device) {
                                logInfo("connectDeviceSuccess", device);
                                authPassword(code);
                            }

                            @Override
                            public void onStatusChanged(DeviceStatus error) {
                                logInfo("connectDeviceError", error);
                                messageHandler.sendEmptyMessage(2);
                            }
                        });
            }
        });
    }

    /**
     * Authenticates on the executor. Success sends message 1 (connected screen), failure sends
     * message 2 (connect-failed path, state 3).
     */
    private void authPassword(final String password) {
        logInfo("authPassword");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("athPsw");
                boolean success = deviceClient.authenticate(password);
                logInfo("authPassword", success);
                if (success) {
                    messageHandler.sendEmptyMessage(1);
                } else {
                    messageHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Shows the empty text or the list and hands the list to the adapter.
     */
    private void updateDeviceList(List<Device> devices) {
        devicesEmptyText.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        devicesList.setVisibility((devices.isEmpty()) ? View.GONE : View.VISIBLE);
        deviceAdapter.setDevices(devices);
        // Devices appearing while in state 0 move the screen to the list; updateLayoutState sets 0
        // again if the network is still down.
        if (devices.size() > 0 && connectState == 0) {
            connectState = 5;
            updateLayoutState();
        }
    }


    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
    }

    /**
     * A device row was tapped; a null device shows an error toast instead of connecting.
     */
    @Override
    public void bindItem(RecyclerView.Adapter adapter, int pos) {
        Device device = deviceAdapter.getDevice(pos);
        if (device == null) {
            CustomApplication.showToast(R.string.main_connect_error_null);
            return;
        }
        connectDevice(device);
    }

    /**
     * Called by the floating window when a cast starts or stops.
     */
    @Override
    public void onCastStateChanged(boolean mirroring) {
        // mirroring = true means start casting
        updateCastState(mirroring);
        if (!mirroring) {
            switch (castMode) {
                case 0:
                    deviceClient.isConnected();
                    break;
                case 1:
                    if (deviceClient.isConnected()) {
                        boolean started = isStarted;
                    }
                    break;
                default:
                    break;
            }
        }

        // A feature tapped during the cast is opened once the cast has stopped, then forgotten.
        if (!mirroring && pendingView != null) {
            onClick(pendingView);
            pendingView = null;
        }
    }

    @Override
    public void onItemRemoved(int position) {

    }

    /**
     * tearDown runs after super.finish, so isFinishing is already true and disconnectDevice skips
     * the layout update.
     */
    @Override
    public void finish() {
        super.finish();
        tearDown();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Binds views and click listeners; initListeners later reads fields set here and in initData.
     */
    @Override
    protected void initViews() {

        hostBackText = findViewById(R.id.tv_host_back);
        allTouchableLayout = findViewById(R.id.ll_host_all_touchable);
        disableTouchableLayout = findViewById(R.id.ll_host_disable_all_touchable);
        allAnnotationLayout = findViewById(R.id.ll_host_all_annotation);
        disableAnnotationLayout = findViewById(R.id.ll_host_disable_all_annotation);
        hostBackText.setOnClickListener(this);
        allTouchableLayout.setOnClickListener(this);
        disableTouchableLayout.setOnClickListener(this);
        allAnnotationLayout.setOnClickListener(this);
        disableAnnotationLayout.setOnClickListener(this);

        findViewById(R.id.rl_main_media).setOnClickListener(this);
        findViewById(R.id.rl_main_photo).setOnClickListener(this);
        findViewById(R.id.rl_main_document).setOnClickListener(this);
        findViewById(R.id.rl_main_package).setOnClickListener(this);
        findViewById(R.id.rl_main_camera).setOnClickListener(this);
        findViewById(R.id.rl_main_control).setOnClickListener(this);
        findViewById(R.id.rl_main_program).setOnClickListener(this);
        findViewById(R.id.rl_main_mirror).setOnClickListener(this);
        findViewById(R.id.rl_main_mirror_hold).setOnClickListener(this);
        findViewById(R.id.rl_main_mirror_title).setOnClickListener(this);
        findViewById(R.id.rl_main_mirror_title_hold).setOnClickListener(this);

        findViewById(R.id.tv_main_connect_0).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_1).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_2).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_3).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_4).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_5).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_6).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_7).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_8).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_9).setOnClickListener(this);
        findViewById(R.id.iv_main_connect_delete).setOnClickListener(this);
        findViewById(R.id.iv_main_multi_close).setOnClickListener(this);
        findViewById(R.id.tv_main_setting).setOnClickListener(this);
        networkLayout = findViewById(R.id.vg_main_network);
        connectLayout = findViewById(R.id.vg_main_connect);
        connectingLayout = findViewById(R.id.vg_main_connecting);
        mainLayout = findViewById(R.id.vg_main);

        wifiText = findViewById(R.id.tv_main_connect_wifi);
        connectStateText = findViewById(R.id.tv_main_connect_state);
        codeInput = findViewById(R.id.iv_main_connect_code);
        connectCancelText = findViewById(R.id.tv_main_connect_cancel);

        backButton = findViewById(R.id.ib_main_back);
        hostButton = findViewById(R.id.ib_main_host);
        // Stays disabled until onHostChanged grants the host role.
        hostButton.setEnabled(false);

        multiLayout = findViewById(R.id.vg_main_multi);

        // If the package lookup throws, the version label keeps its layout text.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appVersionText = findViewById(R.id.tv_main_app_version);
            appVersionText.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        hostLayout = findViewById(R.id.vg_main_host);
        hostList = findViewById(R.id.rcv_main_host);
        hostList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Swiping a host-panel row either way sends that row's client IP through setPreviewUrl and
        // removes the row from the adapter's clientList.
        final SwipeActionCallback cb = new SwipeActionCallback(this, new SwipeListener() {
            @Override
            public void onRightActionTriggered(int pos) {
                if (deviceClient != null) {
                    // The IP is read before the removal below, while pos still points at the
                    // swiped row.
                    deviceClient.setPreviewUrl(peerClients.get(pos).getClientIp());
                }
                mAdapter.clientList.remove(pos);
                mAdapter.notifyItemRemoved(pos);
                // Rebinding from pos to the end keeps the rows below in step with their new
                // positions.
                mAdapter.notifyItemRangeChanged(pos, mAdapter.getItemCount());
            }

            @Override
            public void onLeftActionTriggered(int pos) {
                if (deviceClient != null) {
                    deviceClient.setPreviewUrl(peerClients.get(pos).getClientIp());
                }
                mAdapter.clientList.remove(pos);
                mAdapter.notifyItemRemoved(pos);
                mAdapter.notifyItemRangeChanged(pos, mAdapter.getItemCount());
            }
        });
        new androidx.recyclerview.widget.ItemTouchHelper(cb).attachToRecyclerView(hostList);
        // Lets the swipe callback draw its pending swipe beneath the rows.
        hostList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                cb.drawPendingSwipe(c);
            }
        });

        contentLayout = findViewById(R.id.vg_main_content);
        devicesLayout = findViewById(R.id.vg_main_devices);
        devicesList = findViewById(R.id.rv_main_devices);
        devicesEmptyText = findViewById(R.id.tv_main_devices_empty);
        titleText = findViewById(R.id.tv_main_title);
        refreshButton = findViewById(R.id.ib_main_devices_refresh);
        ssidText = findViewById(R.id.tv_main_devices_ssid);
        fullCastButton = findViewById(R.id.ib_main_full_cast);
        fullCastButton.setEnabled(false);
        connectedLayout = findViewById(R.id.vg_main_connected);
        showItemsIcon = findViewById(R.id.iv_main_show_items);
        disconnectText = findViewById(R.id.tv_main_disconnect);
        castStateIcon = findViewById(R.id.iv_main_cast_state);
        castStateText = findViewById(R.id.tv_main_cast_state);
        castStartText = findViewById(R.id.tv_main_cast_start);
        castStopText = findViewById(R.id.tv_main_cast_stop);
        findViewById(R.id.btn_main_devices_code).setOnClickListener(this);
    }


    /**
     * Creates the non-view collaborators used by the rest of the screen.
     */
    @Override
    protected void initData() {

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A single thread keeps connect, password and hello steps in submission order.
        executor = Executors.newSingleThreadExecutor();
        deviceClient = ControlHub.getInstance(this).getController();
        castManager = ControlHub.getInstance(this).getActivityHandler();
        mirrorManager = ControlHub.getInstance(this).getMediaFileHandler();
        // Network changes can arrive off the main thread, so the refresh is posted to the UI
        // thread and skipped while finishing.
        networkMonitor = new NetworkChangeMonitor(this, new NetworkChangeMonitor.ChangeListener() {
            @Override
            public void onNetworkChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("networkChg");
                        if (!isFinishing()) {
                            refreshNetworkState();
                        }
                    }
                });
            }
        });

        // mediaConnection fills mediaService once the bind completes; until then calls that use it
        // are skipped by their null checks.
        bindService(new Intent(this, MediaService.class), mediaConnection, Context.BIND_AUTO_CREATE);

        // Built once and reused by confirmExit, whose check for an attached toast view needs the
        // same instance.
        exitToast = Toasty
                .custom(getApplicationContext(), getString(R.string.click_to_exit),
                        null,
                        getResources().getColor(R.color.c_004b87),
                        getResources().getColor(R.color.white),
                        Toast.LENGTH_SHORT,
                        false, true);

        deviceList = new ArrayList<Device>();
        deviceAdapter = new DeviceAdapter(this);
        deviceAdapter.setListener(this);

        // -1 keeps the full-cast button disabled when onResume runs before any poll result.
        castStatus = -1;
    }

    /**
     * Wires click targets, sets the starting screen and defers work that needs measured sizes.
     */
    @Override
    protected void initListeners() {
        connectCancelText.setOnClickListener(this);
        disconnectText.setOnClickListener(this);
        showItemsIcon.setOnClickListener(this);
        castStartText.setOnClickListener(this);
        castStopText.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        hostButton.setOnClickListener(this);

        fullCastButton.setOnClickListener(this);
        // Selected means the connected panel is collapsed (see animateConnectedPanel), so the
        // screen starts collapsed and the first back press goes to confirmExit.
        showItemsIcon.setSelected(true);
        devicesList.setLayoutManager(new LinearLayoutManager(this));
        devicesList.setAdapter(deviceAdapter);
        // The first screen comes from connectState 5 or, without network, 0.
        updateLayoutState();
        // Posted so it runs after the first layout pass, when the content height has been
        // measured; the network state is refreshed then as well.
        connectLayout.post(new Runnable() {
            @Override
            public void run() {
                contentHeight = contentLayout.getMeasuredHeight();
                refreshNetworkState();
            }
        });
        codeInput.setFinishCallback(new InputView.FinishCallback() {
            @Override
            public void onFinish(String code) {
                connectDeviceByCode(code);
            }
        });
        // Below Lollipop casting is unsupported; the start button is dimmed and the state text
        // says so.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            castStartText.setAlpha(0.5f);
            castStateText.setText(R.string.main_cast_not_support);
        }
    }

    /**
     * castManager handles the result and returns whether casting is now on, which updates the cast
     * controls.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        logInfo("onActivityResult", resultCode, intent);
        updateCastState(castManager.handleActivityResult(this, requestCode, resultCode, intent, null));
    }

    /**
     * Back steps out of the code pad or host panel before it can collapse the panel or exit.
     */
    @Override
    public void onBackPressed() {
        // Leaving the code pad does not return early, so the same press also goes through the
        // collapse-or-exit check below.
        if (passwordPending) {
            passwordPending = false;
            connectState = 5;
            updateLayoutState();
        } else if (connectState == 6) {
            connectState = 4;
            updateLayoutState();
            return;
        }
        // When the panel is collapsed the press counts toward exit; when it is open it collapses.
        if (showItemsIcon.isSelected()) {
            confirmExit();
        } else {
            animateConnectedPanel(true, false);
        }
    }

    /**
     * Permissions are set up when the activity is created, before any feature tile can be tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionUtil.initPermissions(this);
    }

    /**
     * Second call after finish; its null checks skip the parts already released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        tearDown();
    }

    /**
     * Routes permission results back to the feature that asked, using the codes from
     * handleFeatureClick.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array (a cancelled request) counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // 1007 refreshes the network state only when granted; refusal leaves the screen as it is.
        switch (requestCode) {
            case 1001:
                if (granted) {
                    openCamera();
                } else {
                    CustomApplication.showToast(R.string.permissions_camera_tip);
                }
                break;
            case 1002:
                if (granted) {
                    openMedia();
                } else {
                    CustomApplication.showToast(R.string.permissions_storage_tip);
                }
                break;
            case 1003:
                if (granted) {
                    openPhoto();
                } else {
                    CustomApplication.showToast(R.string.permissions_storage_tip);
                }
                break;
            case 1004:
                if (granted) {
                    openDocument();
                } else {
                    CustomApplication.showToast(R.string.permissions_storage_tip);
                }
                break;
            case 1005:
                if (granted) {
                    openPackage();
                } else {
                    CustomApplication.showToast(R.string.permissions_storage_tip);
                }
                break;
            case 1006:
                if (granted) {
                    openProgram();
                } else {
                    CustomApplication.showToast(R.string.permissions_storage_tip);
                }
                break;
            case 1007:
                if (granted) {
                    refreshNetworkState();
                }
                break;
            case 1010:
                messageHandler.sendEmptyMessage(8);
                break;
            default:
                break;
        }
    }

    /**
     * Bus events about casting and the connection, delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void monitorCastChange(CastEvent castEvent) {
        switch (castEvent.getType()) {
            case 4:
                // Skipped in state 0. refreshNetworkState sets 0 and releases the connection before
                // posting this event, so the connection is not released twice.
                if (connectState != 0) {
                    disconnectDevice();
                }
                break;
            case 5:
                // Type 5 closes any open host dialog.
                dismissDialog();
                break;
            case 1:
            // Types 1 and 6 both stop the local cast.
            case 6:
                stopCasting();
                break;
            default:
                break;
        }
    }

    /**
     * Posted from the hello task on the executor thread; ThreadMode.MAIN moves it to the main
     * thread before views change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLedwallDetected(Events.LedwallDetected ledwall) {
        // On that receiver the program, package, control and mirror tiles are hidden and the two
        // hold tiles shown; handleFeatureClick sends the hold tiles to the same mirror checks.
        if (ledwall.isLedWall()) {
            findViewById(R.id.rl_main_program).setVisibility(View.GONE);
            findViewById(R.id.rl_main_package).setVisibility(View.GONE);
            findViewById(R.id.rl_main_control).setVisibility(View.GONE);
            findViewById(R.id.rl_main_mirror).setVisibility(View.GONE);
            findViewById(R.id.rl_main_mirror_title).setVisibility(View.GONE);
            findViewById(R.id.rl_main_mirror_title_hold).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_main_mirror_hold).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_main_program).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_main_package).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_main_control).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_main_mirror).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_main_mirror_title).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_main_mirror_title_hold).setVisibility(View.GONE);
            findViewById(R.id.rl_main_mirror_hold).setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the full-cast button from the last polled status and resets the two AppConstants
     * open counters to 0.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateFullCastState(castStatus);
        AppConstants.mirrorNoteOpen = 0;
        AppConstants.mirrorOpen = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Updates the SSID labels and moves between state 0 and the device list as the network comes
     * and goes.
     */
    public void refreshNetworkState() {
        // Null before initViews has bound the views.
        if (wifiText == null) {
            return;
        }
        if (TimeFormatter.isNetworkAvailable(this)) {
            String wifi = TimeFormatter.getWifiSsid(this);
            wifiText.setText(wifi);
            ssidText.setText(wifi);
            // Regaining the network leaves the no-network screen for the device list; other states
            // are kept.
            if (connectState == 0) {
                connectState = 5;
                updateLayoutState();
            }
        } else {
            wifiText.setText(R.string.main_no_network);
            ssidText.setText(R.string.main_no_network);
            connectState = 0;
            releaseConnection();
            updateLayoutState();
            EventBus.getDefault().post(new CastEvent(4));
        }
    }

    /**
     * Starts a local cast. isCaster is true for the user's start tap and false when accepting a
     * cast invitation, which skips the denial check and the cast request.
     */
    private void startCasting(boolean isCaster) {
        // Attached before anything else, so cast start and stop reach onCastStateChanged.
        attachFloatingWindow();
        if (isCaster) {
            if (CastState.castMode == -1) {
                CustomApplication.showToast(R.string.host_denied_func);
                return;
            }
            // On Android Q and later a missing record permission only shows a toast; the request
            // still goes ahead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionUtil.hasRecordPermission(this)) {
                CustomApplication.showFormattedToast(R.string.main_cast_record_permission_rational,
                        Build.VERSION.SDK_INT);
            }
            // After the receiver agrees, the cast service starts when the overlay permission is
            // held; otherwise applyWindowFlags is called.
            requestCast(7, new CallbackHolder.Callback() {
                @Override
                public void onDone() {
                    castMode = 0;
                    if (TimeFormatter.isPermissionGranted(MainActivity.this, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                        castManager.startService(MainActivity.this);
                    } else {
                        castManager.applyWindowFlags(MainActivity.this, false);
                    }
                }
            });
        } else {
            castMode = 0;
            if (TimeFormatter.isPermissionGranted(this, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                castManager.startService(this);
            } else {
                castManager.applyWindowFlags(this, false);
            }
        }

        // The floating service below starts right away, without waiting for the requestCast
        // callback, as long as the platform is Lollipop or later and overlay permission is held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CustomApplication.showFormattedToast(R.string.main_cast_unsupported,
                    Build.VERSION.SDK_INT);
            return;
        }
        if (!PermissionUtil.hasOverlayPermission(this)) {
            return;
        }
        startService(new Intent(this, FloatingService.class));
    }

    /**
     * Switches the cast label and the start and stop buttons; the icon's selected state is what
     * handleFeatureClick reads as casting.
     */
    private void updateCastState(boolean enabled) {
        castStateIcon.setSelected(enabled);
        if (enabled) {
            // Only the casting branch changes castMode; stopping leaves the 2 set by stopCasting.
            castMode = 1;
            castStateText.setText(R.string.main_casted);
            castStartText.setVisibility(View.GONE);
            castStopText.setVisibility(View.VISIBLE);
        } else {
            castStateText.setText(R.string.main_not_cast);
            castStopText.setVisibility(View.GONE);
            castStartText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the stop and ends the floating service; the UI changes when onCastStateChanged(false)
     * arrives.
     */
    private void stopCasting() {
        castMode = 2;
        castManager.isServiceRunning(this);
        stopService(new Intent(this, FloatingService.class));
    }

    /**
     * Maps the full-cast status to the button: -1 disabled and unselected, 0 enabled and
     * unselected, 1 enabled and selected.
     */
    private void updateFullCastState(int status) {
        if (status == -1) {
            if (fullCastButton.isSelected()) {
                fullCastButton.setSelected(false);
            }
            fullCastButton.setEnabled(false);
        } else if (status == 0) {
            if (!fullCastButton.isEnabled()) {
                fullCastButton.setEnabled(true);
            }
            if (fullCastButton.isSelected()) {
                fullCastButton.setSelected(false);
            }
        } else if (status == 1) {
            if (!fullCastButton.isEnabled()) {
                fullCastButton.setEnabled(true);
            }
            fullCastButton.setSelected(true);
        }
        // Any status other than 1 clears the flag; for example status 2 leaves the button as it
        // was but sets fullCastActive to false.
        fullCastActive = status == 1;
    }


    private void openMedia() {
        // The media, photo, document, package and camera screens are gated only on
        // CastState.castMode -1, not on the connection.
        if (CastState.castMode == -1) {
            CustomApplication.showToast(R.string.host_denied_func);
            return;
        }
        Intent intent = new Intent(this, MediaActivity.class);
        startActivity(intent);
    }

    private void openPhoto() {
        if (CastState.castMode == -1) {
            CustomApplication.showToast(R.string.host_denied_func);
            return;
        }
        Intent intent = new Intent(this, PhotoActivity.class);
        startActivity(intent);
    }

    private void openDocument() {
        if (CastState.castMode == -1) {
            CustomApplication.showToast(R.string.host_denied_func);
            return;
        }
        Intent intent = new Intent(this, DocumentActivity.class);
        startActivity(intent);
    }

    private void openPackage() {
        if (CastState.castMode == -1) {
            CustomApplication.showToast(R.string.host_denied_func);
            return;
        }
        Intent intent = new Intent(this, PackageActivity.class);
        startActivity(intent);
    }

    private void openProgram() {
        Log.e("miao", getClass().getSimpleName() + "stracktrace=" + Log.getStackTraceString(new Throwable()));
        if (!deviceClient.isConnected()) {
            CustomApplication.showToast(R.string.device_not_connected);
            return;
        }
        // Program follows the same controlMode gate as control, including requestCast(4).
        if (CastState.controlMode == -1) {
            CustomApplication.showToast(R.string.host_denied_func);
            return;
        }
        if (CastState.controlMode == 1 || CastState.controlMode == -2) {
            Intent intent = new Intent(MainActivity.this, ProgramActivity.class);
            startActivity(intent);
            return;
        }

        requestCast(4, new CallbackHolder.Callback() {
            @Override
            public void onDone() {
                Intent intent = new Intent(MainActivity.this, ProgramActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Clears the key_camera_request preference before the camera screen opens.
     */
    private void openCamera() {
        if (CastState.castMode == -1) {
            CustomApplication.showToast(R.string.host_denied_func);
            return;
        }
        CustomApplication.putPrefBoolean("key_camera_request", false);
        Log.d("miao", getClass().getSimpleName() + "stracktrace=" + Log.getStackTraceString(new Throwable()));
        Intent intent = new Intent(this, CameraActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the all-annotation switch through setAutoReconnect, only while connected.
     */
    private void setAllAnnotation(boolean isAllOpen) {
        if (!deviceClient.isConnected()) {
            CustomApplication.showToast(R.string.device_not_connected);
            return;
        }
        deviceClient.setAutoReconnect(isAllOpen);
    }

    /**
     * Sends the all-touch switch through setMirrorEnabled, only while connected.
     */
    private void setAllTouchable(boolean isAllOpen) {
        if (!deviceClient.isConnected()) {
            CustomApplication.showToast(R.string.device_not_connected);
            return;
        }
        deviceClient.setMirrorEnabled(isAllOpen);
    }

    /**
     * Applies a gained or lost host role: the button state is posted to the UI thread, with a
     * toast when the role is gained.
     */
    private void onHostChanged(final boolean active) {
        hostButton.post(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("beHost");
                hostButton.setEnabled(active);
                if (active) {
                    Toasty
                            .custom(MainActivity.this, getString(R.string.host_has_became),
                                    null,
                                    getResources().getColor(R.color.c_004b87),

                                    getResources().getColor(R.color.white),
                                    Toast.LENGTH_SHORT,
                                    false, true)
                            .show();

                }
            }
        });
        // Losing the role while the host panel is open drops back to the feature screen.
        if (connectState == 6 && !active) {
            connectState = 4;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("beHost-update");
                    updateLayoutState();
                }
            });
        }
    }

    /**
     * isShow true collapses connectedLayout from contentHeight to 0 and selects the icon; false
     * expands it from 0 to contentHeight. With repeat, the expand is followed by a collapse after
     * AppConstants.maxWidth milliseconds.
     */
    private void animateConnectedPanel(boolean isShow, boolean repeat) {
        if (isShow) {
            showItemsIcon.setSelected(true);
            // For example, with a measured height of 600 the height steps from 600 down to 0 over
            // AppConstants.fadeDurationMs.
            ValueAnimator va = ValueAnimator.ofInt(contentHeight, 0);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    connectedLayout.getLayoutParams().height = (int) animation.getAnimatedValue();
                    connectedLayout.requestLayout();
                }
            });
            va.setDuration(AppConstants.fadeDurationMs).start();
        } else {
            showItemsIcon.setSelected(false);
            // The layout height is rewritten on each animation frame, and requestLayout makes the
            // new height take effect.
            ValueAnimator va = ValueAnimator.ofInt(0, contentHeight);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    connectedLayout.getLayoutParams().height = (int) animation.getAnimatedValue();
                    connectedLayout.requestLayout();
                }
            });
            va.setDuration(AppConstants.fadeDurationMs).start();
            // Used by updateLayoutState so the panel opens briefly and then closes on its own.
            if (repeat) {
                showItemsIcon.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("showItemPage");
                        animateConnectedPanel(true, false);
                    }
                }, AppConstants.maxWidth);
            }
        }
    }

    /**
     * Positive-button actions by dialog type; 0, 2, 4 and 5 act on selectedClient's IP.
     */
    private void handleDialogOk(int type) {
        switch (type) {
            case 0:
                deviceClient.assignHost(selectedClient.getClientIp());
                break;
            case 1:
                deviceClient.setLooping(true);
                break;
            case 2:
                deviceClient.assignCast(selectedClient.getClientIp());
                break;
            case 3:
                deviceClient.setFullscreen(true);
                startCasting(false);
                break;
            case 4:
                deviceClient.sendPairing(true, selectedClient.getClientIp());
                break;
            case 5:
                deviceClient.sendPairing(false, selectedClient.getClientIp());
                break;
            case 7:
                deviceClient.sendMirrorState(true, selectedClientIp);
                break;
            default:
                break;
        }
    }

    /**
     * Negative-button actions: 1, 3 and 7 send a refusal to the receiver, and 0, 2, 4 and 5 only
     * close the dialog.
     */
    private void handleDialogCancel(int type) {
        switch (type) {
            // Clearing alertDialog stops dismissDialog from touching this closed dialog later.
            case 0:
            case 2:
            case 4:
            case 5:
                dismissDialog();
                alertDialog = null;
                break;
            case 1:
                deviceClient.setLooping(false);
                break;
            case 3:
                deviceClient.setFullscreen(false);
                break;
            case 7:
                deviceClient.sendMirrorState(false, selectedClientIp);
                break;
            default:
                break;
        }
    }

    /**
     * Releases every binding the screen holds. The service listener is removed before unbinding,
     * so no callback reaches a closing activity.
     */
    private void tearDown() {
        if (mediaService != null) {
            mediaService.unregisterListener(this);
            mediaService = null;
        }
        CastState.connected = false;
        if (mediaConnection != null) {
            // Set to null after unbinding so the second tearDown skips it.
            unbindService(mediaConnection);
            mediaConnection = null;
        }
        // Runs before deviceClient is cleared below, since releaseConnection still needs it.
        disconnectDevice();
        castManager.stopService(this);
        detachFloatingWindow();
        // Remaining executor tasks may finish, but new submissions are refused from here on.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
        if (networkMonitor != null) {
            networkMonitor.unregister();
            networkMonitor = null;
        }
        if (deviceClient != null) {
            deviceClient.stopDiscovery();
            deviceClient = null;
        }
        // Drops pending messages, including a 10-second transfer timeout, so none arrive after
        // teardown.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (exitToast != null) {
            exitToast.cancel();
            exitToast = null;
        }
    }

    private void attachFloatingWindow() {
        // FloatingWindow is attached once and reports cast changes to onCastStateChanged.
        // detachFloatingWindow detaches it.
        if (floatingWindow == null) {
            floatingWindow = FloatingWindow.getInstance();
            floatingWindow.attach(this);
            floatingWindow.setCallback(this);
        }
    }

    /**
     * Called from tearDown; the next startCasting attaches a fresh instance.
     */
    private void detachFloatingWindow() {
        if (floatingWindow != null) {
            floatingWindow.detach(this);
            floatingWindow = null;
        }
    }
}
