package com.belnenex.client.status;

/**
 * Why a receiver could not be found, reached or used, handed to DeviceListListener.onStatus and
 * DeviceListener.onStatusChanged. Codes: 1 discovery failed, 2 the link failed or the receiver
 * refused the connect, 3 a file was not delivered.
 */
public class DeviceStatus {

    private final int code;

    private final String message;

    public DeviceStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "DeviceStatus <" + code + " - " + message + ">";
    }
}
