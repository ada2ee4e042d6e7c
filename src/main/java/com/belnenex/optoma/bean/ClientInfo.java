package com.belnenex.optoma.bean;

/**
 * One phone connected to the receiver, as parsed by Gson from a "clientList" line; the field names
 * are the JSON keys. The int fields carry the receiver's codes, which PeerDeviceAdapter shows.
 */
public class ClientInfo {
    private String clientIp;
    public String ClientModel;
    /**
     * 0 and 5 are computers, the other codes phones and tablets.
     */
    public int device_os;
    private boolean isMaster;
    /**
     * 1 while the client waits for the host to answer a cast request of requestType.
     */
    private int requestCasting;
    private int requestType;
    private int mastercontrol;
    private int screening;
    private int castMode;
    private int fullScreen;
    private int annotationMode;
    private int controlMode;

    public String getClientIp() {
        return clientIp;
    }

    public String getClientModel() {
        return ClientModel;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public int getRequestCasting() {
        return requestCasting;
    }

    public int getRequestType() {
        return requestType;
    }

    public int getMastercontrol() {
        return mastercontrol;
    }

    public int getScreening() {
        return screening;
    }

    public int getCastMode() {
        return castMode;
    }

    public int getFullScreen() {
        return fullScreen;
    }

    public int getAnnotationMode() {
        return annotationMode;
    }

    public int getControlMode() {
        return controlMode;
    }

    /**
     * Cast mode 2 marks a client that has asked to cast, which the host can let cast at once.
     */
    public boolean isCastAsking() {
        return castMode == 2;
    }
}
