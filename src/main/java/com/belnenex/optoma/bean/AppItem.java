package com.belnenex.optoma.bean;

/**
 * One app installed on the receiver, as AppListCache parses it from the app list.
 */
public class AppItem {
    private String appName;
    private String packageName;
    private String versionName;
    private int versionCode;
    /**
     * The icon as encoded image bytes, decoded by AppListAdapter.
     */
    private byte[] appIcon;

    public byte[] getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setAppIcon(byte[] appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        return "AppItem <" + packageName + " - " + appName + " - " + versionName + " - " + versionCode + ">";
    }
}
