/*
 * Event carrying a requesting device's name, IP and cast type, posted by the status poller. The
 * two-argument constructor leaves castType at 0.
 */
package com.belnenex.optoma.bean;

public class PeerCastRequestEvent {
    public String deviceName;
    public String ip;
    public int castType;
    public PeerCastRequestEvent(String deviceName, String ip) {
        this.deviceName = deviceName;
        this.ip = ip;
    }
    public PeerCastRequestEvent(String deviceName, String ip,int castType) {
        this.deviceName = deviceName;
        this.ip = ip;
        this.castType = castType;
    }


    public int getCastType() {
        return castType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getIp() {
        return ip;
    }
}
