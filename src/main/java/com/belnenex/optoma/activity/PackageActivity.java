/*
 * Lists packages supplied by the cast manager and uploads the one the user taps, then opens a
 * control screen. A loading dialog shows when the window attaches and closes once onPackagesLoaded
 * has built the adapter. A tap checks the connection, asks for cast type 5 through requestCast,
 * and on its callback gives the item's file to an upload dialog that runs on a single-thread
 * executor. When the upload finishes, the saved server type decides between ControlActivity and
 * MirrorActivity. onDestroy stops the executor, detaches the upload listener, cancels the pending
 * load and dismisses the dialog.
 */
package com.belnenex.optoma.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.CastEvent;
import com.belnenex.AppConstants;
import com.belnenex.client.ControlHub;
import com.belnenex.client.PlayerController;
import com.belnenex.optoma.CustomApplication;
import com.belnenex.optoma.R;
import com.belnenex.optoma.adapter.PackageAdapter;
import com.belnenex.optoma.bean.PackageItem;
import com.belnenex.optoma.cache.CastManager;
import com.belnenex.optoma.host.CallbackHolder;
import com.belnenex.optoma.listener.ViewHolderBinder;
import com.belnenex.optoma.dialog.UploadDialog;
import com.belnenex.optoma.util.DialogUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;

public class PackageActivity extends BaseActivity implements ViewHolderBinder, CastManager.CastSessionListener {
    private RecyclerView packageList;
    private PackageAdapter adapter;
    private ProgressDialog loadingDialog;
    /**
     * Shared with uploadDialog and shut down in onDestroy.
     */
    private ExecutorService executor;
    private CastManager castManager;
    private PlayerController connection;
    private UploadDialog uploadDialog;

    @Subscribe
    public void monitorCastChange(CastEvent event) {
        // Type 1 shows a toast and then falls through to finish, type 4 finishes at once, and any
        // other type is ignored.
        if (event.getType() == 1) {
            CustomApplication.showToast(R.string.host_denied_func);
        } else if (event.getType() != 4) {
            return;
        }
        finish();
    }

    @Override
    protected void initData() {
        castManager = CastManager.getInstance();
        // The listener is set before loading starts, so the loaded list is delivered to
        // onPackagesLoaded.
        castManager.setListener(this);
        castManager.loadPackages(this);
        // Created here but shown only in onAttachedToWindow.
        loadingDialog = DialogUtils.createLoadingDialog(this);
        executor = Executors.newSingleThreadExecutor();
        connection = ControlHub.getInstance(this).getController();
        uploadDialog = new UploadDialog(this, executor);
        uploadDialog.setListener(new UploadDialog.UploadListener() {
            @Override
            public void onFinished() {
                openControlScreen();
            }
        });
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initViews() {
        packageList = findViewById(R.id.rv_package);

        findViewById(R.id.iv_package_back).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_package;
    }

    @Override
    public void onPackagesLoaded(List<PackageItem> packages) {
        // adapter stays null until this runs, so bindItem's identity check can only match once the
        // list exists.
        adapter = new PackageAdapter(this, packages);
        adapter.setListener(this);
        packageList.setLayoutManager(new LinearLayoutManager(this));
        packageList.setAdapter(adapter);
        // The dialog closes only after the list is in place.
        loadingDialog.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // shutdown lets queued upload work finish but accepts no new tasks.
        executor.shutdown();

        if (uploadDialog != null) {
            uploadDialog.clearListener();
            uploadDialog = null;
        }

        if (castManager != null) {
            castManager.cancelPackages();
            castManager = null;
        }
        // The cancelled load never closes the dialog, so it goes with the screen.
        loadingDialog.dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The isShowing check keeps a repeated attach from showing a second dialog.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_package_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void openControlScreen() {
        Intent target;
        // Server type 0, which is also the default, opens ControlActivity on mode 1, the touch
        // page in ModeActivity's numbering. Any other value opens MirrorActivity with the
        // connected device's host address.
        if (CustomApplication.getPrefInt("com.belnenex.optoma.KEY_SERVER_TYPE", 0) == 0) {
            target = new Intent(this, ControlActivity.class);
            target.putExtra(AppConstants.extraSelectMode, 1);
        } else {
            target = new Intent(this, MirrorActivity.class);
            target.putExtra("com.belnenex.optoma.lib.extra.IP_ADDRESS", connection.getConnectedDevice().getHostAddress());
        }
        startActivity(target);
    }

    @Override
    public void bindItem(final RecyclerView.Adapter source, final int position) {
        // Without a connection the tap only shows a toast and no cast request is made.
        if (!connection.isConnected()) {
            CustomApplication.showToast(R.string.device_not_connected);
            return;
        }
        requestCast(5, new CallbackHolder.Callback() {
            @Override
            public void onDone() {
                // The comparison skips callbacks whose source is not the current package adapter.
                if (source == adapter) {
                    final PackageItem item = adapter.getPackage(position);
                    // A null item at that position ends the callback without uploading.
                    if (item == null) {
                        return;
                    }

                    // When this upload completes, the listener set in initData opens the control
                    // screen.
                    uploadDialog.upload(item.getFile());
                }
            }
        });
    }

}
