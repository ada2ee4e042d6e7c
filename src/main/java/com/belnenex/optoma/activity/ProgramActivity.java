/*
 * Shows the apps installed on the connected device in a four-column grid, which AppListCache loads
 * and reports back through onResult. initData either reads the cache file or starts a fresh load,
 * depending on the static lastDevice. The static lastLoadTime limits pull-to-refresh to one reload
 * per minute. When items are bound or recycled, their package names go to a single-thread executor
 * that queries the controller, and any removal is posted back to the UI thread. Cast events of
 * type 3 or 4 close the screen, and onDestroy stops the executor and detaches the callback.
 */
package com.belnenex.optoma.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.CastEvent;
import com.belnenex.client.ControlHub;
import com.belnenex.client.PlayerController;
import com.belnenex.control.device.Device;
import com.belnenex.optoma.CustomApplication;
import com.belnenex.optoma.R;
import com.belnenex.optoma.adapter.AppListAdapter;
import com.belnenex.optoma.bean.AppItem;
import com.belnenex.optoma.cache.AppListCache;
import com.belnenex.optoma.listener.ViewHolderBinder;
import com.belnenex.optoma.listener.ViewHolderRecycler;
import com.belnenex.optoma.util.DialogUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;

/**
 * 已安装的应用列表
 */
public class ProgramActivity extends BaseActivity implements ViewHolderBinder, ViewHolderRecycler, AppListCache.ResultCallback {
    /**
     * Static, so it outlives each activity instance. initData compares it with the currently
     * connected device to decide whether the cached list can be reused. It is null on first open,
     * which forces a fresh load.
     */
    private static Device lastDevice;
    /** 应用列表刷新时间 */
    private static long lastLoadTime;

    private AppListCache appListManager;
    private PlayerController castClient;
    /**
     * A single thread runs the controller queries one at a time and keeps them off the UI thread.
     */
    private ExecutorService executor;

    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout refreshLayout;
    private AppListAdapter appAdapter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_program;
    }

    @Override
    protected void initViews() {
        recyclerView = findViewById(R.id.rv_program);
        refreshLayout = findViewById(R.id.srl_program);
        findViewById(R.id.iv_program_back).setOnClickListener(this);
    }

    @Subscribe
    public void monitorCastChange(CastEvent event) {
        // Type 3 shows a toast and then falls through to finish(). Type 4 finishes without a
        // toast. Any other type returns and leaves the screen open.
        if (event.getType() == 3) {
            CustomApplication.showToast(R.string.host_denied_func);
        } else if (event.getType() != 4) {
            return;
        }
        finish();
    }

    @Override
    protected void initData() {
        castClient = ControlHub.getInstance(this).getController();
        executor = Executors.newSingleThreadExecutor();
        appListManager = AppListCache.getInstance();
        appListManager.setCallback(this);
        progressDialog = DialogUtils.createLoadingDialog(this);
        // Reusing the cache needs the same device and an existing cache file. For example,
        // reopening with the same device reads the file with no dialog and leaves lastLoadTime
        // unchanged. Connecting a different device loads again, shows the dialog and records the
        // new device.
        if (lastDevice != null && lastDevice.equals(castClient.getConnectedDevice()) && appListManager.hasCacheFile()) {
            appListManager.loadFromFile();
        } else {
            // Stamping the time here means a pull-to-refresh within 60 s of opening is refused.
            lastLoadTime = System.currentTimeMillis();
            appListManager.load(this);
            progressDialog.show();
            lastDevice = castClient.getConnectedDevice();
        }
    }

    @Override
    protected void initListeners() {
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reload the list at most once a minute
                if (System.currentTimeMillis() - lastLoadTime >= 60000) {
                    logInfo("onRefresh", "listApps");
                    lastLoadTime = System.currentTimeMillis();
                    appListManager.load(ProgramActivity.this);
                } else {
                    // When throttled, no load runs, so onResult never clears the spinner. For
                    // example, a pull 30 s after the last load logs notList and the spinner is
                    // hidden after 1000 ms.
                    logInfo("onRefresh", "notList");
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    }, 1000);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_program_back) {
            finish();
        }
    }

    @Override
    public void bindItem(RecyclerView.Adapter adapter, final int position) {
        // The identity check ignores any other adapter. appAdapter stays null until the first
        // successful result.
        if (adapter == appAdapter) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    castClient.isSupportedFormat(((AppListAdapter) adapter).getItem(position).getPackageName());
                }
            });
        }
    }

    @Override
    public void recycleItem(RecyclerView.Adapter adapter, final int position) {
        if (adapter == appAdapter) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The item goes only when the device removed the app. Adapter changes are
                    // posted back to the UI thread.
                    if (castClient.isUrlReachable(((AppListAdapter) adapter).getItem(position).getPackageName())) {
                        onItemRemoved(position);
                    }
                }
            });
        }
    }

    @Override
    public void onResult(boolean success, List<AppItem> appList) {
        logInfo("onAppList", success, appList);
        // Both the dialog and the spinner close on success and on failure alike.
        progressDialog.cancel();
        refreshLayout.setRefreshing(false);
        if (success) {
            // Each successful result builds a new adapter and layout manager, replacing the whole
            // previous list.
            appAdapter = new AppListAdapter(this, appList);
            appAdapter.setOnItemClickListener(this);
            appAdapter.setOnItemLongClickListener(this);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
            recyclerView.setAdapter(appAdapter);
        } else {
            CustomApplication.showToast(R.string.program_list_failed);
        }
    }

    /**
     * Called from the executor thread, so the adapter change has to be posted to the UI thread.
     */
    private void onItemRemoved(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appAdapter.removeItem(position);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown() accepts no new tasks, but tasks already queued may still run.
        executor.shutdown();
        // The callback is cleared below, so a load still running would never close the dialog.
        progressDialog.dismiss();
        if (appListManager != null) {
            // Detaching stops results from reaching this destroyed activity. The null check guards
            // the case where initData never set the field.
            appListManager.clearCallback();
            appListManager = null;
        }
    }
}
