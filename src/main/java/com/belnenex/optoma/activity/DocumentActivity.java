/*
 * Lists documents loaded by CastManager, and when one is tapped, uploads it to the connected
 * device and then opens a control screen. A loading dialog is shown once the window is attached
 * and is cancelled when showDocuments receives the list. Taps go through bindItem, which checks
 * the connection and CastState.castMode before calling requestCast; its callback passes the
 * document's file to UploadDialog, and the dialog's finish listener calls openControlScreen. Cast
 * events of type 1 or 4 close the screen, and onDestroy releases the cast manager, the upload
 * executor and the dialog listener.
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
import com.belnenex.optoma.adapter.DocumentAdapter;
import com.belnenex.optoma.cache.CastManager;
import com.belnenex.optoma.host.CallbackHolder;
import com.belnenex.optoma.listener.ViewHolderBinder;
import com.belnenex.optoma.bean.DocumentItem;
import com.belnenex.optoma.dialog.UploadDialog;
import com.belnenex.optoma.util.CastState;
import com.belnenex.optoma.util.DialogUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;

public class DocumentActivity extends BaseActivity implements ViewHolderBinder, CastManager.CastStateListener {

    private RecyclerView documentList;
    private DocumentAdapter documentAdapter;
    private PlayerController deviceConnection;
    private ProgressDialog loadingDialog;
    private UploadDialog uploadDialog;
    private ExecutorService executor;
    private CastManager castManager;

    private void openControlScreen() {
        Intent intent;
        // Server type 0 opens ControlActivity directly in mode 1, the touch layout; any other type
        // opens MirrorActivity with the host address of the currently connected device.
        if (CustomApplication.getPrefInt("com.belnenex.optoma.KEY_SERVER_TYPE", 0) == 0) {
            intent = new Intent(this, ControlActivity.class);
            intent.putExtra(AppConstants.extraSelectMode, 1);
        } else {
            intent = new Intent(this, MirrorActivity.class);
            intent.putExtra("com.belnenex.optoma.lib.extra.IP_ADDRESS", deviceConnection
                    .getConnectedDevice().getHostAddress());
        }
        startActivity(intent);
    }

    /**
     * Refuses to cast when disconnected or when CastState.castMode is -1. Each refusal shows a
     * toast.
     */
    @Override
    public void bindItem(final RecyclerView.Adapter adapter, final int position) {
        if (!deviceConnection.isConnected()) {
            CustomApplication.showToast(R.string.device_not_connected);
            return;
        }
        if (CastState.castMode == -1) {
            CustomApplication.showToast(R.string.host_denied_func);
            return;
        }
        requestCast(0, new CallbackHolder.Callback() {

            @Override
            public void onDone() {
                // The callback keeps the adapter it was created with, so it does nothing if
                // showDocuments has since replaced the adapter, or if the position no longer holds
                // a document.
                if (adapter != documentAdapter) return;
                DocumentItem document = documentAdapter.getDocument(position);
                if (document == null) return;
                uploadDialog.upload(document.getFile());
            }
        });
    }

    @Override
    public void showDocuments(List<DocumentItem> documents) {
        // Each call builds a new adapter, which invalidates callbacks still waiting from the
        // previous one.
        documentAdapter = new DocumentAdapter(this, documents);
        documentAdapter.setListener(this);
        documentList.setLayoutManager(new LinearLayoutManager(this));
        documentList.setAdapter(documentAdapter);
        // The list has arrived, so the loading dialog shown in onAttachedToWindow is removed.
        loadingDialog.cancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_document;
    }

    @Override
    protected void initViews() {
        documentList = findViewById(R.id.rv_document);
        findViewById(R.id.iv_document_back).setOnClickListener(this);
    }

    @Subscribe
    public void monitorCastChange(CastEvent event) {
        switch (event.getType()) {
            // Cast event types 1 and 4 close the list; any other type is ignored.
            case 1:
            case 4:
                finish();
            default:
                break;
        }
    }

    @Override
    protected void initData() {
        castManager = CastManager.getInstance();
        castManager.setListener(this);
        castManager.load(this);
        loadingDialog = DialogUtils.createLoadingDialog(this);
        executor = Executors.newSingleThreadExecutor();
        deviceConnection = ControlHub.getInstance(this).getController();
        // The upload dialog is given the same single-thread executor, which onDestroy shuts down.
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
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The dialog is created in initData; it is shown here only if it exists and is not already
        // showing.
        if (loadingDialog != null && !loadingDialog.isShowing())
            loadingDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_document_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (castManager != null) {
            castManager.release();
            castManager = null;
        }
        // If shutdown throws, shutdownNow is tried as a fallback.
        try {
            executor.shutdown();
        } catch (Exception e) {
            executor.shutdownNow();
        }
        if (uploadDialog != null) {
            // The listener is cleared before the dialog reference is dropped.
            uploadDialog.clearListener();
            uploadDialog = null;
        }
    }
}
