package com.belnenex.optoma.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.belnenex.control.device.Device;
import com.belnenex.optoma.view.IndexBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time, size, network and permission helpers shared by the screens.
 */
public final class TimeFormatter {

    /**
     * Gives "mm:ss", or "h:mm:ss" from one hour up. For example, 65000 ms gives "01:05" and
     * 3725000 ms gives "1:02:05".
     */
    public static String formatDuration(long durationMs) {
        long seconds = durationMs / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isToday(long timeMs) {
        return isSameDay(timeMs, Calendar.getInstance());
    }

    public static boolean isYesterday(long timeMs) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(timeMs, yesterday);
    }

    /**
     * Compares calendar days in the local time zone, so 23:59 and 00:01 are on different days.
     */
    private static boolean isSameDay(long timeMs, Calendar day) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMs);
        return time.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && time.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Formats a point in time in the local time zone.
     */
    public static String formatDate(String pattern, long timeMs) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMs));
    }

    /**
     * Formats a span of time, so it is read in UTC and no zone offset is added. For example,
     * ("HH:mm:ss", 3725000) gives "01:02:05".
     */
    public static String format(String pattern, long spanMs) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(spanMs));
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Rounds to the nearest pixel: 15 dp at density 1.5 gives (int)(22.5 + 0.5) = 23 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * The letter after the given one in IndexBar.LETTERS: "A" gives "B", "Z" gives "#", and "#"
     * or a letter not in the bar gives null.
     */
    public static String adjacentLetter(String letter) {
        for (int i = 0; i < IndexBar.LETTERS.length - 1; i++) {
            if (IndexBar.LETTERS[i].equals(letter)) {
                return IndexBar.LETTERS[i + 1];
            }
        }
        return null;
    }

    /**
     * The phone's Wi-Fi address as dotted text. WifiInfo keeps it with the first octet in the
     * lowest byte, so 127.0.0.1 is 0x0100007F.
     */
    public static String getLocalIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * WifiInfo quotes a readable SSID, as in "\"Office\""; the quotes are removed.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }

    /**
     * The 6-digit code names the last two octets of the receiver in the phone's subnet. With the
     * phone at 192.168.1.20, "003045" gives 192.168.3.45 on the default port 8121. Data port and
     * serial are not known from a code, so they stay unset.
     */
    public static Device resolveDeviceByCode(Context context, String code) {
        String[] octets = getLocalIp(context).split("\\.");
        String host = octets[0] + "." + octets[1] + "." + Integer.parseInt(code.substring(0, 3))
                + "." + Integer.parseInt(code.substring(3, 6));
        return new Device(host, host, "8121", null, null);
    }

    /**
     * The overlay permission is granted through its own settings page rather than at run time,
     * so it is checked through PermissionUtil.hasOverlayPermission.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return PermissionUtil.hasOverlayPermission(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
