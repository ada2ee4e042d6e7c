/*
 * Runs a background thread that, about once a second, fetches a status string from the player
 * controller and dispatches the newline-separated JSON objects in it. Heartbeat objects update
 * shared CastState fields and post CastEvent codes on selected mode changes. Other keys go to the
 * listener or onto the default EventBus, and some of those are throttled per kind. Empty replies
 * count toward a shared retry counter that signals a lost connection on the ninth one in a row.
 * Call startPolling at most once per instance, since a Thread can only be started once.
 */
package com.belnenex.optoma.host;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.CastEvent;
import com.belnenex.client.PlayerController;
import com.belnenex.optoma.bean.CastRequestEvent;
import com.belnenex.optoma.bean.ClientInfo;
import com.belnenex.optoma.bean.PeerCastRequestEvent;
import com.belnenex.optoma.bean.PeerDeviceDealtEvent;
import com.belnenex.optoma.util.CastState;
import com.belnenex.optoma.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class CastStatusPoller extends Thread {

    private volatile boolean running;
    private PlayerController client;
    /**
     * Minimum gap in milliseconds between two handled messages of the same throttled kind; each
     * kind keeps its own timestamp in the fields below.
     */
    public long throttleIntervalMs = 350;
    public long lastCastInvitationTime;
    public long lastBecomeHostTime;
    public long lastTransferHostTime;
    public long lastDisconnectTime;
    public long lastClientListTime;
    /**
     * Starts at -2, like the other last-seen values, so the first received value counts as a
     * change unless it is itself -2.
     */
    private int lastCastMode = -2;

    private int lastControlMode = -2;
    private int lastAnnotationMode = -2;
    private Gson gson;
    private CastStatusListener listener;

    public interface CastStatusListener {
        void onCastStatusChanged(int status);
        void onClientListUpdated(List<ClientInfo> clients);
        void onCastInvitation(String invitationInfo);
        void onTransferHost();
        void onBecomeHost(boolean isHost);
        void onConnectionLost();
    }

    /**
     * 服务状态保存
     */
    private int lastCastStatus = -2;

    public CastStatusPoller(PlayerController client, CastStatusListener listener) {
        this.client = client;
        this.listener = listener;
        this.gson = new Gson();
    }

    @SuppressLint("NewApi")
    private void handleResponse(String result) throws UnsupportedEncodingException {
        Logger.log("CastStatusPoller", "result=" + result);
        result = new String(result.getBytes("UTF-8"), "UTF-8");

        // Each line is parsed on its own. A blank or non-object line throws, which abandons the
        // rest of this batch; the exception is caught in run.
        String[] jsons = result.split(System.lineSeparator());
        for (String json : jsons) {
            JsonObject object = JsonParser.parseString(json.trim()).getAsJsonObject();
            // Keys are checked in a fixed order and only the first match is handled, so a
            // heartbeat line ignores any other keys it carries.
            if (object.has("hostHeartBeat")) {
                if (object.has("castStatus")) {
                    int castStatus = object.get("castStatus").getAsInt();
                    // The listener hears only changes: a sequence of 1, 1, 3 reports 1 and then 3.
                    if (lastCastStatus != castStatus) {
                        lastCastStatus = castStatus;
                        listener.onCastStatusChanged(castStatus);
                    }
                }

                if (object.has("castMode")) {
                    int castMode = object.get("castMode").getAsInt();
                    // The shared state is written on every heartbeat, even when the value has not
                    // changed.
                    CastState.castMode = castMode;
                    if (this.lastCastMode != castMode) {
                        // Leaving mode 2 for 0 or -1 posts event 5. A move to -1 also posts event
                        // 1, so going from 2 to -1 posts 5 and then 1.
                        if (this.lastCastMode == 2 && castMode < 1) {
                            EventBus.getDefault().post(new CastEvent(5));
                        }
                        this.lastCastMode = castMode;
                        if (castMode == -1) {
                            EventBus.getDefault().post(new CastEvent(1));
                        }
                    }
                }

                if (object.has("annotationMode")) {
                    int annotationMode = object.get("annotationMode").getAsInt();
                    CastState.annotationMode = annotationMode;
                    if (this.lastAnnotationMode != annotationMode) {
                        // Posts event 2 on any change to 0 or -1, or on any change away from 2.
                        // For example, 1 to 3 posts nothing, while 2 to 3 posts.
                        if (annotationMode == 0 || annotationMode == -1 || lastAnnotationMode == 2) {
                            EventBus.getDefault().post(new CastEvent(2));
                        }
                        this.lastAnnotationMode = annotationMode;
                    }
                }

                if (object.has("controlMode")) {
                    int controlMode = object.get("controlMode").getAsInt();
                    CastState.controlMode = controlMode;
                    if (this.lastControlMode != controlMode) {
                        // Follows the same rule as annotation mode but posts event 3.
                        if (controlMode == -1 || controlMode == 0 || lastControlMode == 2) {
                            EventBus.getDefault().post(new CastEvent(3));
                        }
                        this.lastControlMode = controlMode;
                    }
                }

            } else if (object.has("clientList")) {
                // A message arriving within the interval of the last accepted one of its kind is
                // skipped without moving the timestamp. A burst at 0, 200 and 400 ms therefore
                // handles the messages at 0 and 400.
                if (System.currentTimeMillis() - lastClientListTime < throttleIntervalMs) {
                    continue;
                }
                lastClientListTime = System.currentTimeMillis();
                ClientInfo[] array = gson.fromJson(object.get("clientList"), ClientInfo[].class);
                // A fixed-size list view over the parsed array.
                List<ClientInfo> clients = Arrays.asList(array);
                listener.onClientListUpdated(clients);
            } else if (object.has("disconnectWithServer")) {
                if (System.currentTimeMillis() - lastDisconnectTime < throttleIntervalMs) {
                    continue;
                }
                lastDisconnectTime = System.currentTimeMillis();
                EventBus.getDefault().post(new CastEvent(4));
            } else if (object.has("becomeHost")) {
                if (System.currentTimeMillis() - lastBecomeHostTime < throttleIntervalMs) {
                    continue;
                }
                lastBecomeHostTime = System.currentTimeMillis();
                listener.onBecomeHost(object.get("becomeHost").getAsBoolean());
            } else if (object.has("transferHost")) {
                if (System.currentTimeMillis() - lastTransferHostTime < throttleIntervalMs) {
                    continue;
                }
                lastTransferHostTime = System.currentTimeMillis();
                listener.onTransferHost();
            } else if (object.has("castInvitation")) {
                if (System.currentTimeMillis() - lastCastInvitationTime < throttleIntervalMs) {
                    continue;
                }
                lastCastInvitationTime = System.currentTimeMillis();
                listener.onCastInvitation(object.get("castInvitation").getAsString());
            } else if (object.has("requestCastClient")) {
                String deviceName = object.get("requestCastClient").getAsString();
                // clientIP is read without a presence check. If it is absent, get returns null and
                // the call throws, ending this batch.
                String clientIp = object.get("clientIP").getAsString();

                // When castType is absent, the event carries 0.
                if (object.has("castType")) {
                    int castType = object.get("castType").getAsInt();
                    PeerCastRequestEvent peerCastRequestEvent = new PeerCastRequestEvent(deviceName, clientIp,castType);
                    EventBus.getDefault().post(peerCastRequestEvent);
                }else {
                    PeerCastRequestEvent peerCastRequestEvent = new PeerCastRequestEvent(deviceName, clientIp,0);
                    EventBus.getDefault().post(peerCastRequestEvent);
                }



            }else if (object.has("allowCast")) {
                int allowCastType = object.get("allowCast").getAsInt();
                CastRequestEvent castRequestEvent = new CastRequestEvent(allowCastType);
                EventBus.getDefault().post(castRequestEvent);
            }else if (object.has("allowClientCast")) {
                PeerDeviceDealtEvent peerDeviceDealtEvent = new PeerDeviceDealtEvent();
                EventBus.getDefault().post(peerDeviceDealtEvent);
            }
        }
    }

    public void startPolling() {
        running = true;
        // Thread.start throws if this thread has already been started.
        start();
    }

    public void stopPolling() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        // Zero makes the first pass poll immediately.
        long lasttime = 0;
        while (running) {
            // 间隔1秒向服务器发起一次轮询
            if (System.currentTimeMillis() - lasttime < 1000) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            lasttime = System.currentTimeMillis();
            String result = client.getCurrentUrl();
            if (!TextUtils.isEmpty(result)) {
                // retryCount is static shared state and is reset by any non-empty reply.
                CastState.retryCount = 0; // 重置retry
                try {
                    handleResponse(result);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            } else {
                // The check uses equality, so the loss is signalled only once per run of empty
                // replies, on the ninth. Later empty replies keep counting without firing again
                // until a non-empty reply resets the counter.
                CastState.retryCount++;
                // 异常超过一定次数，结束本次投屏请求
                if (CastState.retryCount == 9) {
                    // 投屏过程中链路被打断
                    EventBus.getDefault().post(new CastEvent(4));
                    if (listener != null) {
                        listener.onConnectionLost();
                    }
                }
            }
        }
    }
}
