/*
 * Base activity for screens that run cast requests and answer peer cast prompts. `onCreate` calls
 * the subclass layout and init hooks in a fixed order and registers with EventBus. `requestCast`
 * gets a controller, may ask for a device name on the first cast, then calls `sendRequest`.
 * `sendRequest` shows a loading dialog with a 10 s timeout. The reply comes as a
 * `CastRequestEvent` or handler message 2, and either runs the callback or shows an error.
 * Incoming `PeerCastRequestEvent`s open a yes/no dialog that answers through `sendMirrorState`.
 * The main-looper handler and the MAIN-mode subscribers share the dialog fields, so that state is
 * only touched on the main thread.
 */
package com.belnenex.optoma.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.belnenex.client.ControlHub;
import com.belnenex.client.PlayerController;
import com.belnenex.optoma.CustomApplication;
import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.CastRequestEvent;
import com.belnenex.optoma.bean.PeerCastRequestEvent;
import com.belnenex.optoma.bean.PeerDeviceDealtEvent;
import com.belnenex.optoma.host.CallbackHolder.Callback;
import com.belnenex.optoma.listener.StateListener;
import com.belnenex.optoma.util.CastState;
import com.belnenex.optoma.util.DevicePrefs;
import com.belnenex.optoma.util.DialogUtils;
import com.belnenex.optoma.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, StateListener {
    /**
     * True between `onStart` and `onStop`; the loading dialog, error dialogs, requests and peer
     * prompts are all skipped while it is false.
     */
    protected boolean isStarted;
    private PlayerController connection;
    private Callback callback;
    private int pendingType;
    private AlertDialog peerCastDialog;
    /**
     * Non-null while a request is waiting for its answer; `castRequestReceive` ignores replies
     * when it is null.
     */
    private ProgressDialog loadingDialog;
    // 1: show loading dialog, 2: request result, 3: request timeout, 4: dismiss peer request dialog
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showLoadingDialog();
                    break;
                case 2:
                    // `hideLoadingDialog` returns false only when it closed a dialog that was
                    // still showing, so an error is shown only for a request still being waited
                    // on; e.g. `ret` 2 with the dialog up gives the deny message.
                    boolean dealt = hideLoadingDialog();
                    int ret = (Integer) msg.obj;
                    if (ret == 1) {
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                    if (!dealt) {
                        showRequestError(ret);
                    }
                    break;
                // Fires 10 s after the loading dialog appears; if nothing closed the dialog by
                // then, it is closed and the timeout message shown.
                case 3:
                    if (!hideLoadingDialog()) {
                        showRequestError(3);
                    }
                    break;
                case 4:
                    dismissPeerCastDialog();
                    break;
            }
        }
    };

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initListeners();

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before `initViews` so subclasses can look up their views there; data
        // and listeners are set up after the views exist.
        setContentView(getLayoutId());
        initViews();
        initData();
        initListeners();

        // Lets the main thread do disk and network work without StrictMode reporting it.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // Registered after the init hooks, so subscribers never run on an activity whose views
        // aren't set up.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog windows do not outlive the activity, and pending messages
        // no longer act on it.
        if (peerCastDialog != null && peerCastDialog.isShowing()) {
            peerCastDialog.dismiss();
            peerCastDialog = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        handler.removeCallbacksAndMessages(null);
        callback = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.isStarted = false;
    }

    /**
     * Maps result codes to messages: 2 deny, 3 timeout, 5 error. Any other code, including success
     * 1, shows nothing.
     */
    private void showRequestError(int result) {
        if (!isStarted) return;
        int resId;
        switch (result) {
            case 2:
                resId = R.string.confirm_error_message_deny;
                break;
            case 3:
                resId = R.string.confirm_error_message_timeout;
                break;
            case 5:
                resId = R.string.confirm_error_message_error;
                break;

            default:
                return;
        }
        DialogUtils.showErrorDialog(this, resId);
    }

    /**
     * Runs from the loading dialog's cancel button and releases the controller fetched for the
     * request.
     */
    private void onLoadingCancelled() {
        Message msg = handler.obtainMessage(3);
        handler.removeMessages(3, msg);
        // Cleared so a reply that comes after the cancel is ignored.
        loadingDialog = null;
        if (connection != null) connection.release();
    }

    /**
     * The early returns keep a second dialog from stacking and avoid showing one while the
     * activity is in the background.
     */
    private void showLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        if (!isStarted) {
            Logger.info("showConfirmDialog isStarted false");
            return;
        }

        loadingDialog = null;

        // Drops any older timeout first, so an earlier timer can't cut the new 10 s wait short.
        handler.removeMessages(3);

        loadingDialog = DialogUtils.createDialogFromResIds(this, R.string.confirm_loading_title, -1);
        loadingDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.confirm_loading_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onLoadingCancelled();
                    }
                });
        if (!isFinishing()) loadingDialog.show();
        handler.sendEmptyMessageDelayed(3, 10000L);
    }

    /**
     * Returns false if a showing dialog was closed (the reply is still owed to the user) and true
     * if nothing was showing.
     */
    private boolean hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            if (!isFinishing()) {
                loadingDialog.cancel();
            }
            loadingDialog = null;
            return false;
        }
        return true;
    }

    /**
     * The field is kept after dismissing, so a later call just finds it not showing.
     */
    private void dismissPeerCastDialog() {
        if (peerCastDialog != null && peerCastDialog.isShowing() && !isFinishing()) {
            peerCastDialog.dismiss();
        }
    }

    /**
     * The callback is stored on the activity, so a later `callback` passed to `sendRequest`
     * replaces it.
     */
    protected void requestCast(int type, Callback callback) {
        connection = ControlHub.getInstance(this).getController();

        this.callback = callback;
        // On the first cast the request waits until the rename dialog closes by save, cancel or
        // back. The runnable reads the callback field at that moment.
        if (DevicePrefs.isFirstCast(this)) {
            showRenameDialog(new Runnable() {
                @Override
                public void run() {
                    sendRequest(type, BaseActivity.this.callback);
                }
            });
            // Cleared right after showing the dialog, so the name is asked for only once even if
            // the user cancels it.
            DevicePrefs.setFirstCast(this, false);
        } else {
            sendRequest(type, this.callback);
        }
    }

    /**
     * Prefills the field with the device model, cursor at the end. `onDone` runs whichever way the
     * dialog is closed.
     */
    protected void showRenameDialog(final Runnable onDone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_rename_title);
        View view = View.inflate(this, R.layout.dialog_rename, null);
        final EditText input = view.findViewById(R.id.et_rename);
        final String model = Build.MODEL;
        if (!TextUtils.isEmpty(model)) {
            input.setText(model);
            input.setSelection(model.length());
        }
        builder.setView(view);
        builder.setPositiveButton(R.string.setting_rename_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    CustomApplication.showToast(R.string.input_empty);
                    // An empty name after trimming reopens the dialog with the same `onDone`, so
                    // the follow-up waits for a valid save or a cancel.
                    showRenameDialog(onDone);
                } else {
                    DevicePrefs.setDeviceName(BaseActivity.this, name);
                    if (onDone != null) onDone.run();
                }
            }
        });
        builder.setNegativeButton(R.string.setting_rename_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onStateChanged() {
    }

    public void logInfo(Object... objs) {
        Logger.info(objs);
    }

    public void logError(Object... objs) {
        Logger.error(objs);
    }

    /**
     * Relies on `connection` having been set by `requestCast` or `peerCastRequestHandle`.
     */
    public void sendRequest(int type, Callback callback) {
        if (!isStarted) {
            Logger.info("startRequest isStarted false");
            return;
        }
        // With nothing playing, no request is made and the stored callback runs at once, with no
        // loading dialog.
        if (!connection.isPlaying()) {
            this.callback.onDone();
            return;
        }
        pendingType = type;
        this.callback = callback;
        Runnable sendType = new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.setVolume(pendingType);
                }

            }
        };
        // Runs synchronously on the calling thread before the loading dialog is queued through
        // message 1.
        sendType.run();
        handler.sendEmptyMessage(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cancelPeerCastDialog(PeerDeviceDealtEvent event) {
        dismissPeerCastDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void castRequestReceive(CastRequestEvent event) {
        if (loadingDialog == null) return;
        hideLoadingDialog();
        if (event.getResult() == 1) {
            callback.onDone();
        } else {
            showRequestError(event.getResult() == 0 ? 2 : 3);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void peerCastRequestHandle(PeerCastRequestEvent event) {
        if (CastState.connected) return;
        if (!isStarted) return;//not in foreground, ignore this message

        dismissPeerCastDialog();
        // Any previous prompt and its pending auto-dismiss are dropped, so the new prompt gets its
        // full 10 s.
        handler.removeMessages(4);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = null;
        switch (event.getCastType()) {
            case 7:
                msg = String.format(getString(R.string.host_cast_request_mirror), event.getDeviceName());
                break;
            case 0:
                msg = String.format(getString(R.string.host_cast_request_doc), event.getDeviceName());
                break;
            case 2:
            case 3:
                msg = String.format(getString(R.string.host_cast_request_audio_video), event.getDeviceName());
                break;
            case 1:
                msg = String.format(getString(R.string.host_cast_request_pics), event.getDeviceName());
                break;
            case 6:
                msg = String.format(getString(R.string.host_cast_request_camera), event.getDeviceName());
                break;
            case 5:
                msg = String.format(getString(R.string.host_cast_request_apk), event.getDeviceName());
                break;
            case 4:
                msg = String.format(getString(R.string.host_cast_request_remote), event.getDeviceName());
                break;
            case 8:
                msg = String.format(getString(R.string.host_cast_full_request_content), event.getDeviceName());
                break;
            case 9:
                msg = String.format(getString(R.string.host_cast_request_cancel_fullcast), event.getDeviceName());
                break;
            case 10:
                msg = String.format(getString(R.string.host_peer_counter_control), event.getDeviceName());
                break;
            case 11:
                msg = String.format(getString(R.string.host_peer_annotation), event.getDeviceName());
                break;
            // Unknown cast types fall back to the mirroring text; types 2 and 3 share the
            // audio/video text.
            default:
                msg = String.format(getString(R.string.host_cast_request_mirror), event.getDeviceName());
                break;
        }
        builder.setMessage(msg);

        // Fetched here too, because the buttons need a controller even if no cast was requested
        // from this activity.
        if (connection == null) {
            connection = ControlHub.getInstance(this).getController();
        }
        final String ip = event.getIp();
        builder.setPositiveButton(R.string.host_cast_request_ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connection.sendMirrorState(true, ip);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connection.sendMirrorState(false, ip);
            }
        });
        peerCastDialog = builder.create();
        peerCastDialog.setCanceledOnTouchOutside(false);
        if (!isFinishing()) peerCastDialog.show();
        // After 10 s the prompt closes without calling `sendMirrorState`.
        handler.sendEmptyMessageDelayed(4, 10000L);
    }
}
