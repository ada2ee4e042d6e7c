package com.belnenex.client;

import com.belnenex.control.device.Device;
import com.belnenex.control.listener.DeviceListListener;
import com.belnenex.control.listener.DeviceListener;

/**
 * ControlHub hands out one object for this interface, ActivityHandler, MediaFileHandler and
 * TouchHandler, so calls here share state with those.
 */
public interface PlayerController {

    void startDiscovery();

    void stopDiscovery();

    void setListListener(DeviceListListener listener);

    void connectDevice(Device device, String text, DeviceListener listener);

    void uploadFile(String filePath, String text, DeviceListener listener);

    void loadMedia(String mediaUrl, DeviceListener listener);

    void sendMirrorState(boolean enabled, String text);

    void sendCommand(String command);

    void sendMessage(String message);

    String getStatus();

    /**
     * This may return null. ControlHub checks for that before reading the device name.
     */
    Device getConnectedDevice();

    boolean isConnected();

    boolean isBusy();

    boolean isReachable(String host);

    boolean isUrlReachable(String url);

    boolean isPlaying();

    String getCurrentUrl();

    boolean canPlay(String url);

    boolean isSupportedFormat(String format);

    void setAutoReconnect(boolean v);

    void setPreviewUrl(String url);

    void setFullscreen(boolean v);

    void setTitle(String title);

    void setPinRequired(boolean pinRequired, String pin);

    void setMirrorEnabled(boolean v);

    void setVolume(int v);

    void selectSubtitle(String subtitleUrl);

    void pause();

    void resume();

    void setLooping(boolean v);

    boolean isCapturing();

    byte[] captureFrame();

    void sendPin(boolean userHasPin, String pin);

    void sendPairing(boolean paired, String pin);

    void disconnect();

    void release();

    boolean authenticate(String password);

    void assignHost(String ip);

    void assignCast(String ip);

    void handleClientCast(String ip);

    void setClientAnnotation(boolean enabled, String ip);

    void setClientControl(boolean enabled, String ip);
}
