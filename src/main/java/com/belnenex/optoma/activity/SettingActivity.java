package com.belnenex.optoma.activity;

import android.view.View;
import android.widget.TextView;

import com.belnenex.optoma.R;
import com.belnenex.optoma.util.DevicePrefs;

/**
 * Shows the phone's name, the one the receiver shows for it, and renames it.
 */
public class SettingActivity extends BaseActivity {
    private TextView nameText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initViews() {
        nameText = findViewById(R.id.tv_setting_name);
        findViewById(R.id.iv_setting_back).setOnClickListener(this);
        findViewById(R.id.rl_setting_rename).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        nameText.setText(DevicePrefs.getDeviceName(this));
    }

    @Override
    protected void initListeners() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_setting_back:
                finish();
                break;
            case R.id.rl_setting_rename:
                // The dialog saves a non-empty name itself; every way out shows the name now kept.
                showRenameDialog(new Runnable() {
                    @Override
                    public void run() {
                        nameText.setText(DevicePrefs.getDeviceName(SettingActivity.this));
                    }
                });
                break;
            default:
                break;
        }
    }
}
