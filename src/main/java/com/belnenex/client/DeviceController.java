package com.belnenex.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;

import com.belnenex.AppConstants;
import com.belnenex.client.config.AppConfig;
import com.belnenex.client.status.DeviceStatus;
import com.belnenex.control.device.Device;
import com.belnenex.control.listener.DeviceListListener;
import com.belnenex.control.listener.DeviceListener;
import com.belnenex.control.listener.ProgressListener;
import com.belnenex.optoma.util.Logger;
import com.belnenex.optoma.util.TimeFormatter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's link to one receiver. Requests go over one TCP connection to the device's host and
 * port, one JSON line {"cmd": <method name>, ...} each, and each is answered by one JSON line
 * {"ok": true|false, "value": ..., "error": ...}. Calls block and the link serves one request at
 * a time. Files go over a second TCP connection to the
 * data port named in the connect answer: a JSON header line {"cmd", "name", "size", "title"}, the
 * bytes, then one JSON answer line. Discovery sends a UDP query to DISCOVERY_PORT on the
 * broadcast address of the phone's Wi-Fi subnet, and each receiver answers with
 * {"name", "port", "dataPort", "sn"}.
 */
public class DeviceController implements PlayerController, ActivityHandler, MediaFileHandler, TouchHandler {

    /**
     * UDP port receivers listen on for the discovery query.
     */
    public static final int DISCOVERY_PORT = 8124;

    /**
     * Request code of the screen-capture permission asked by startService and applyWindowFlags.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 0x4d50;

    private static final int CONNECT_TIMEOUT_MS = 3000;

    private static final int ANSWER_TIMEOUT_MS = 5000;

    private final Context context;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Coordinates of a view not laid out yet divide by 0; they are sent as NaN or Infinity rather
     * than failing the request.
     */
    private final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private volatile DeviceListListener listListener;

    private volatile DatagramSocket discoverySocket;

    private volatile Device connectedDevice;

    /**
     * The accepted password, sent again when loadMedia reconnects.
     */
    private String password;

    private int dataPort;

    private Socket socket;

    private BufferedReader reader;

    private Writer writer;

    private volatile ProgressListener progressListener;

    /**
     * The codes UploadDialog reads: 0..100 sending, -105 waiting, -102 done, -103 failed on the
     * way, -104 refused by the receiver.
     */
    private volatile int position = -105;

    private volatile Socket uploadSocket;

    private volatile String uploadName;

    /**
     * Set by isReady, so an upload stops even when the cancel comes before its connection is open;
     * each upload clears it when it is asked for.
     */
    private volatile boolean uploadCancelled;

    public DeviceController(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A new search replaces a running one, so the first round reports from an empty list.
     */
    @Override
    public void startDiscovery() {
        stopDiscovery();
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (IOException e) {
            postStatus(new DeviceStatus(1, e.toString()));
            return;
        }
        discoverySocket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                discover(socket);
            }
        }, "discovery").start();
    }

    /**
     * Each round sends the query and collects answers for AppConstants.longDelayMs; receivers
     * silent for three rounds are dropped. The list goes to the listener after every round.
     */
    private void discover(DatagramSocket socket) {
        List<Device> found = new ArrayList<>();
        byte[] buffer = new byte[1024];
        try {
            String ip = TimeFormatter.getLocalIp(context);
            InetAddress broadcast = InetAddress.getByName(ip.substring(0, ip.lastIndexOf('.')) + ".255");
            byte[] query = gson.toJson(request("startDiscovery")).getBytes(StandardCharsets.UTF_8);
            while (socket == discoverySocket) {
                socket.send(new DatagramPacket(query, query.length, broadcast, DISCOVERY_PORT));
                long end = System.currentTimeMillis() + AppConstants.longDelayMs;
                try {
                    while (true) {
                        socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        JsonObject answer = JsonParser.parseString(new String(packet.getData(), 0,
                                packet.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
                        Device device = new Device(packet.getAddress().getHostAddress(),
                                answer.get("name").getAsString(), answer.get("port").getAsString(),
                                answer.get("dataPort").getAsString(), answer.get("sn").getAsString());
                        device.setLastSeen(System.currentTimeMillis());
                        found.remove(device);
                        found.add(device);
                    }
                } catch (SocketTimeoutException e) {
                    // the round is over
                }
                for (Iterator<Device> it = found.iterator(); it.hasNext(); ) {
                    if (System.currentTimeMillis() - it.next().getLastSeen() > 3 * AppConstants.longDelayMs) {
                        it.remove();
                    }
                }
                final List<Device> devices = new ArrayList<>(found);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listListener != null) {
                            listListener.onDevicesUpdated(devices);
                        }
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
            // stopDiscovery closes the socket, which ends the loop without a report
            if (socket == discoverySocket) {
                discoverySocket = null;
                socket.close();
                postStatus(new DeviceStatus(1, e.toString()));
            }
        }
    }

    private void postStatus(final DeviceStatus status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listListener != null) {
                    listListener.onStatus(status);
                }
            }
        });
    }

    @Override
    public void stopDiscovery() {
        DatagramSocket socket = discoverySocket;
        discoverySocket = null;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void setListListener(DeviceListListener listener) {
        listListener = listener;
        // a list is wanted: search, unless a search is already running
        if (discoverySocket == null) {
            startDiscovery();
        }
    }

    /**
     * Opens the link and says who this phone is. Device's isProtocolCurrent and supportsMirroring
     * go with it, so the receiver knows how this phone found it.
     */
    @Override
    public void connectDevice(Device device, String name, DeviceListener listener) {
        synchronized (this) {
            password = null;
        }
        link(device, request("connectDevice", "name", name, "protocolCurrent", device.isProtocolCurrent(),
                "mirroring", device.supportsMirroring()), listener);
    }

    /**
     * Reconnects to the connected device after the link was lost, with the name and the password
     * that were accepted before. The poller's thread calls this; the listener hears on the main
     * thread, since the caller goes back to the list from there. It holds the lock throughout, as
     * sendCommand and disconnect do, so a leave comes wholly before it (no device to reconnect) or
     * after it (over the new link).
     */
    @Override
    public synchronized void loadMedia(String name, final DeviceListener listener) {
        Device device = connectedDevice;
        if (device == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusChanged(new DeviceStatus(2, "no device connected"));
                }
            });
            return;
        }
        link(device, request("loadMedia", "name", name, "password", password,
                "protocolCurrent", device.isProtocolCurrent(), "mirroring", device.supportsMirroring()),
                new DeviceListener() {
                    @Override
                    public void onDeviceFound(final Device found) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDeviceFound(found);
                            }
                        });
                    }

                    @Override
                    public void onStatusChanged(final DeviceStatus status) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onStatusChanged(status);
                            }
                        });
                    }
                });
    }

    /**
     * The answer carries the data port, which Device keeps no getter for.
     */
    private synchronized void link(Device device, JsonObject request, DeviceListener listener) {
        close();
        String error;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(device.getHostAddress(), device.getPort()), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(ANSWER_TIMEOUT_MS);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            JsonObject answer = call(request);
            if (ok(answer)) {
                dataPort = answer.get("dataPort").getAsInt();
                connectedDevice = device;
                listener.onDeviceFound(device);
                return;
            }
            error = answer == null ? "no answer" : String.valueOf(answer.get("error"));
        } catch (IOException | RuntimeException e) {
            error = e.toString();
        }
        close();
        connectedDevice = null;
        listener.onStatusChanged(new DeviceStatus(2, error));
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = null;
        reader = null;
        writer = null;
    }

    private JsonObject request(String cmd, Object... args) {
        JsonObject request = new JsonObject();
        request.addProperty("cmd", cmd);
        for (int i = 0; i < args.length; i += 2) {
            request.add((String) args[i], gson.toJsonTree(args[i + 1]));
        }
        return request;
    }

    /**
     * Sends one request and reads its answer. A failed exchange closes the link and gives null;
     * loadMedia is what opens it again.
     */
    private synchronized JsonObject call(JsonObject request) {
        if (writer == null) {
            return null;
        }
        String line = gson.toJson(request);
        try {
            if (AppConfig.enabled) {
                Logger.log("DeviceController", "send", request.has("password") ? request.get("cmd") : line);
            }
            writer.write(line + "\n");
            writer.flush();
            String answer = reader.readLine();
            if (AppConfig.enabled) {
                Logger.log("DeviceController", "answer", answer);
            }
            if (answer == null) {
                throw new IOException("link closed");
            }
            return JsonParser.parseString(answer).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            Logger.error("DeviceController", request.get("cmd"), e);
            close();
            return null;
        }
    }

    private static boolean ok(JsonObject answer) {
        return answer != null && answer.get("ok").getAsBoolean();
    }

    private boolean send(JsonObject request) {
        return ok(call(request));
    }

    /**
     * For requests whose answer carries a yes or no in "value".
     */
    private boolean ask(JsonObject request) {
        JsonObject answer = call(request);
        return ok(answer) && answer.get("value").getAsBoolean();
    }

    /**
     * Sends a file to the data port and waits for the receiver to say it has it, keeping position
     * up to date for getPosition.
     */
    private boolean sendFile(String cmd, File file, String title) {
        Device device = connectedDevice;
        uploadName = file.getName();
        position = -105;
        try (Socket data = new Socket(); InputStream in = new FileInputStream(file)) {
            data.connect(new InetSocketAddress(device.getHostAddress(), dataPort), CONNECT_TIMEOUT_MS);
            data.setSoTimeout(ANSWER_TIMEOUT_MS);
            OutputStream out = data.getOutputStream();
            long total = file.length();
            out.write((gson.toJson(request(cmd, "name", file.getName(), "size", total, "title", title)) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            uploadSocket = data;
            byte[] buffer = new byte[64 * 1024];
            long sent = 0;
            int count;
            while (!uploadCancelled && (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                sent += count;
                position = (int) (sent * 100 / total);
                if (progressListener != null) {
                    progressListener.onProgress(0, position, 100);
                }
            }
            if (uploadCancelled) {
                throw new IOException("cancelled");
            }
            out.flush();
            position = -105;
            String answer = new BufferedReader(new InputStreamReader(data.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            boolean ok = answer != null && ok(JsonParser.parseString(answer).getAsJsonObject());
            position = ok ? -102 : -104;
            return ok;
        } catch (IOException | RuntimeException e) {
            position = -103;
            if (progressListener != null) {
                progressListener.onFailure(e);
            }
            return false;
        } finally {
            uploadSocket = null;
        }
    }

    /**
     * Runs in the background like copyFile; the receiver plays the file once it has it. The
     * listener hears from that background thread.
     */
    @Override
    public void uploadFile(final String filePath, final String title, final DeviceListener listener) {
        final Device device = connectedDevice;
        uploadCancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (device != null && sendFile("uploadFile", new File(filePath), title)) {
                    listener.onDeviceFound(device);
                } else {
                    listener.onStatusChanged(new DeviceStatus(3, "not played: " + filePath));
                }
            }
        }, "uploadFile").start();
    }

    @Override
    public void sendMirrorState(boolean enabled, String ip) {
        send(request("sendMirrorState", "allow", enabled, "ip", ip));
    }

    /**
     * Leaves the receiver under this name. With null nothing is sent; the device is only
     * forgotten.
     */
    @Override
    public synchronized void sendCommand(String command) {
        if (command != null) {
            send(request("sendCommand", "name", command));
        }
        close();
        connectedDevice = null;
    }

    @Override
    public void sendMessage(String message) {
        send(request("sendMessage", "message", message));
    }

    @Override
    public String getStatus() {
        JsonObject answer = call(request("getStatus"));
        return ok(answer) ? answer.get("value").getAsString() : null;
    }

    @Override
    public Device getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * True from a successful connect until disconnect or leave, even while the link is down, so a
     * lost link can still be reconnected.
     */
    @Override
    public boolean isConnected() {
        return connectedDevice != null;
    }

    @Override
    public boolean isBusy() {
        return ask(request("isBusy"));
    }

    @Override
    public boolean isReachable(String name) {
        return send(request("isReachable", "name", name));
    }

    @Override
    public boolean isUrlReachable(String packageName) {
        return ask(request("isUrlReachable", "pkg", packageName));
    }

    @Override
    public boolean isPlaying() {
        return ask(request("isPlaying"));
    }

    /**
     * Null when the link is down, so the poller counts the miss.
     */
    @Override
    public String getCurrentUrl() {
        JsonObject answer = call(request("getCurrentUrl"));
        if (!ok(answer)) {
            return null;
        }
        StringBuilder lines = new StringBuilder();
        for (JsonElement line : answer.getAsJsonArray("value")) {
            if (lines.length() > 0) {
                lines.append('\n');
            }
            lines.append(line.toString());
        }
        return lines.toString();
    }

    @Override
    public boolean canPlay(String url) {
        return ask(request("canPlay", "url", url));
    }

    @Override
    public boolean isSupportedFormat(String packageName) {
        return ask(request("isSupportedFormat", "pkg", packageName));
    }

    @Override
    public void setAutoReconnect(boolean enabled) {
        send(request("setAutoReconnect", "on", enabled));
    }

    @Override
    public void setPreviewUrl(String ip) {
        send(request("setPreviewUrl", "ip", ip));
    }

    @Override
    public void setFullscreen(boolean enabled) {
        send(request("setFullscreen", "accept", enabled));
    }

    @Override
    public void setTitle(String title) {
        send(request("setTitle", "title", title));
    }

    @Override
    public void setPinRequired(boolean pinRequired, String pin) {
        send(request("setPinRequired", "on", pinRequired, "pin", pin));
    }

    @Override
    public void setMirrorEnabled(boolean enabled) {
        send(request("setMirrorEnabled", "on", enabled));
    }

    @Override
    public void setVolume(int type) {
        send(request("setVolume", "type", type));
    }

    @Override
    public void selectSubtitle(String subtitleUrl) {
        send(request("selectSubtitle", "url", subtitleUrl));
    }

    @Override
    public void pause() {
        send(request("pause"));
    }

    @Override
    public void resume() {
        send(request("resume"));
    }

    @Override
    public void setLooping(boolean enabled) {
        send(request("setLooping", "accept", enabled));
    }

    @Override
    public boolean isCapturing() {
        return ask(request("isCapturing"));
    }

    @Override
    public byte[] captureFrame() {
        JsonObject answer = call(request("captureFrame"));
        return ok(answer) ? Base64.decode(answer.get("value").getAsString(), Base64.DEFAULT) : null;
    }

    @Override
    public void sendPin(boolean userHasPin, String pin) {
        send(request("sendPin", "on", userHasPin, "pin", pin));
    }

    @Override
    public void sendPairing(boolean paired, String ip) {
        send(request("sendPairing", "on", paired, "ip", ip));
    }

    @Override
    public synchronized void disconnect() {
        send(request("disconnect"));
        close();
        connectedDevice = null;
    }

    @Override
    public void release() {
        send(request("release"));
    }

    @Override
    public boolean authenticate(String password) {
        boolean accepted = ask(request("authenticate", "password", password));
        if (accepted) {
            synchronized (this) {
                this.password = password;
            }
        }
        return accepted;
    }

    @Override
    public void assignHost(String ip) {
        send(request("assignHost", "ip", ip));
    }

    @Override
    public void assignCast(String ip) {
        send(request("assignCast", "ip", ip));
    }

    @Override
    public void handleClientCast(String ip) {
        send(request("handleClientCast", "ip", ip));
    }

    @Override
    public void setClientAnnotation(boolean enabled, String ip) {
        send(request("setClientAnnotation", "on", enabled, "ip", ip));
    }

    @Override
    public void setClientControl(boolean enabled, String ip) {
        send(request("setClientControl", "on", enabled, "ip", ip));
    }

    /**
     * Starts the capture service once the permission asked by startService or applyWindowFlags is
     * granted, and tells the receiver this phone casts its screen.
     */
    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data,
                                        Intent activityData) {
        Device device = connectedDevice;
        if (requestCode != REQUEST_SCREEN_CAPTURE || resultCode != Activity.RESULT_OK || device == null) {
            return false;
        }
        Intent service = new Intent().setClassName(activity, AppConstants.mirrorServiceClass);
        service.putExtra("resultCode", resultCode);
        service.putExtra("data", data);
        service.putExtra("host", device.getHostAddress());
        activity.startService(service);
        send(request("handleActivityResult"));
        return true;
    }

    @Override
    public boolean applyWindowFlags(Activity activity, boolean flags) {
        return askCapturePermission(activity);
    }

    /**
     * Stops the capture service like stopService; stopCasting calls this. True when it was
     * running.
     */
    @Override
    public boolean isServiceRunning(Context context) {
        send(request("isServiceRunning"));
        return context.stopService(new Intent().setClassName(context, AppConstants.mirrorServiceClass));
    }

    @Override
    public boolean startService(Context context) {
        return askCapturePermission((Activity) context);
    }

    private boolean askCapturePermission(Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        return true;
    }

    @Override
    public boolean stopService(Context context) {
        send(request("stopService"));
        return context.stopService(new Intent().setClassName(context, AppConstants.mirrorServiceClass));
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * The upload runs in the background; getPosition follows it and isReady cancels it.
     */
    @Override
    public boolean copyFile(final File file) {
        if (connectedDevice == null || !file.isFile()) {
            return false;
        }
        position = -105;
        uploadName = file.getName();
        uploadCancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendFile("copyFile", file, null);
            }
        }, "copyFile").start();
        return true;
    }

    @Override
    public boolean deleteFile(File file) {
        return send(request("deleteFile", "name", file.getName()));
    }

    /**
     * Shows current, the photo at hand; previous and next are its neighbours. The receiver names
     * the files it lacks, they are uploaded, and it shows current as soon as it has it.
     */
    @Override
    public boolean mergeFiles(File current, File previous, File next) {
        uploadCancelled = false;
        Map<String, File> files = new LinkedHashMap<>();
        Map<String, Long> sizes = new LinkedHashMap<>();
        for (File file : new File[]{current, previous, next}) {
            if (file != null) {
                files.put(file.getName(), file);
                sizes.put(file.getName(), file.length());
            }
        }
        JsonObject answer = call(request("mergeFiles", "show", current.getName(), "files", sizes));
        if (!ok(answer)) {
            return false;
        }
        boolean sent = true;
        for (JsonElement name : answer.getAsJsonArray("missing")) {
            sent &= sendFile("mergeFiles", files.get(name.getAsString()), null);
        }
        return sent;
    }

    @Override
    public boolean applyTransform(float scale, float x, float y) {
        return send(request("applyTransform", "scale", scale, "x", x, "y", y));
    }

    @Override
    public boolean hasNext() {
        return send(request("hasNext"));
    }

    @Override
    public boolean hasPrevious() {
        return send(request("hasPrevious"));
    }

    @Override
    public boolean setAutoPlay(boolean enabled) {
        return send(request("setAutoPlay", "on", enabled));
    }

    @Override
    public void setRepeat(boolean enabled) {
        send(request("setRepeat", "on", enabled));
    }

    @Override
    public boolean setPlaybackMode(int mode) {
        return send(request("setPlaybackMode", "mode", mode));
    }

    /**
     * Cancels the running upload: its connection is closed and the receiver drops the file.
     */
    @Override
    public boolean isReady() {
        uploadCancelled = true;
        Socket data = uploadSocket;
        if (data != null) {
            try {
                data.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return send(request("isReady", "name", uploadName));
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean onButton(int buttonCode) {
        return send(request("onButton", "key", buttonCode));
    }

    @Override
    public boolean onKey(int color, int size) {
        return send(request("onKey", "color", color, "size", size));
    }

    @Override
    public boolean onKeyText(int action, int start, String text) {
        return send(request("onKeyText", "action", action, "start", start, "text", text));
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        return send(request("onTouch", "action", event.getAction(), "x", event.getX(), "y", event.getY()));
    }

    @Override
    public boolean onPointer(MotionEvent event, boolean isMove, int width, int height) {
        return send(request("onPointer", "action", event.getAction(), "move", isMove,
                "x", event.getX() / width, "y", event.getY() / height));
    }

    /**
     * The point is relative to the shown photo's corner; both coordinates are divided by the
     * photo's width.
     */
    @Override
    public boolean onGesture(int action, float x, float y, float width) {
        return send(request("onGesture", "action", action, "x", x / width, "y", y / width));
    }

    @Override
    public boolean onTap(MotionEvent event, int width, int height) {
        return send(request("onTap", "action", event.getAction(),
                "x", event.getX() / width, "y", event.getY() / height));
    }

    @Override
    public boolean onMove(MotionEvent event, int width, int height) {
        return send(request("onMove", "action", event.getAction(),
                "x", event.getX() / width, "y", event.getY() / height));
    }

    @Override
    public boolean onScroll(MotionEvent event, int width, int height, float speed) {
        return send(request("onScroll", "action", event.getAction(),
                "x", event.getX() / width, "y", event.getY() / height, "speed", speed));
    }

    /**
     * Undo of the annotation over a shown photo: true drops every stroke, false the last one.
     */
    @Override
    public boolean setTouchEnabled(boolean all) {
        return send(request("setTouchEnabled", "all", all));
    }

    @Override
    public boolean setGestureEnabled(boolean enabled) {
        return send(request("setGestureEnabled", "on", enabled));
    }

    @Override
    public boolean isScrolling() {
        return send(request("isScrolling"));
    }

    @Override
    public boolean isTouching() {
        return send(request("isTouching"));
    }

    @Override
    public boolean isPinching() {
        return send(request("isPinching"));
    }

    @Override
    public boolean isDragging() {
        return send(request("isDragging"));
    }
}
