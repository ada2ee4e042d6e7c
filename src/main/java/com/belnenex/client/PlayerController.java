/*
 * Declares control of a remote playback device. Discovery is started and stopped, with results
 * delivered to a DeviceListListener. Connecting, uploading and loading media each take their own
 * DeviceListener for callbacks. The rest covers playback and display settings, mirroring, PIN and
 * pairing exchanges, host and cast assignment, per-client annotation and control switches, frame
 * capture, status queries, and teardown through disconnect and release.
 */
package com.belnenex.client;

import com.belnenex.control.device.Device;
import com.belnenex.control.listener.DeviceListListener;
import com.belnenex.control.listener.DeviceListener;

public interface PlayerController {

    void startDiscovery();

    void stopDiscovery();

    void setListListener(DeviceListListener listener);

    void connectDevice(Device device, String name, DeviceListener listener);

    void uploadFile(String filePath, String title, DeviceListener listener);

    void loadMedia(String name, DeviceListener listener);

    void sendMirrorState(boolean enabled, String ip);

    void sendCommand(String command);

    void sendMessage(String message);

    String getStatus();

    Device getConnectedDevice();

    boolean isConnected();

    boolean isBusy();

    boolean isReachable(String name);

    boolean isUrlReachable(String packageName);

    boolean isPlaying();

    String getCurrentUrl();

    boolean canPlay(String url);

    boolean isSupportedFormat(String packageName);

    void setAutoReconnect(boolean enabled);

    void setPreviewUrl(String ip);

    void setFullscreen(boolean enabled);

    void setTitle(String title);

    void setPinRequired(boolean pinRequired, String pin);

    void setMirrorEnabled(boolean enabled);

    void setVolume(int type);

    void selectSubtitle(String subtitleUrl);

    void pause();

    void resume();

    void setLooping(boolean enabled);

    boolean isCapturing();

    byte[] captureFrame();

    void sendPin(boolean userHasPin, String pin);

    void sendPairing(boolean paired, String ip);

    void disconnect();

    void release();

    boolean authenticate(String password);

    void assignHost(String ip);

    void assignCast(String ip);

    void handleClientCast(String ip);

    void setClientAnnotation(boolean enabled, String ip);

    void setClientControl(boolean enabled, String ip);
}
