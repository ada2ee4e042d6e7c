package com.belnenex.optoma.floating;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers a connectivity callback as soon as it is built and reports every network change to one
 * listener after a 1.5 second delay. Call unregister() to stop.
 */
public class NetworkChangeMonitor {
    // Network callback object
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // Each event starts its own Timer, so the listener runs on a timer thread, not the
            // main thread. A burst of events gives one call per event. The task ends its timer's
            // thread once it has run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // The listener is read when the timer fires, so a call that is still pending
                    // after unregister() does nothing.
                    if (listener != null) {
                        listener.onNetworkChanged();
                    }
                }
            }, 1500);   // Notify the listener after a delay
        }

        @Override
        public void onLost(Network network) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if (listener != null) {
                        listener.onNetworkChanged();
                    }
                }
            }, 1500);
        }
    };

    private final ConnectivityManager connectivityManager;
    private final Context appContext;

    // Listener that is called when a network change notification is received
    private ChangeListener listener;

    public NetworkChangeMonitor(Context context, ChangeListener listener) {
        // The application context is kept so the monitor does not hold on to an activity.
        appContext = context.getApplicationContext();
        this.listener = listener;
        connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        registerCallback();
    }

    private void registerCallback() {
        if (connectivityManager == null) {
            return;
        }

        // From API 24 only the system default network is followed. Older versions watch any Wi-Fi
        // or Ethernet network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
        else {
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            NetworkRequest request = builder.build();
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    public void unregister() {
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        if (listener != null) {
            listener = null;
        }
    }

    public interface ChangeListener {
        void onNetworkChanged();
    }
}
