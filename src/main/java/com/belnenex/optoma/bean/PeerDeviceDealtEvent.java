/*
 * Event with no payload, posted when the poller sees allowClientCast.
 */
package com.belnenex.optoma.bean;

public class PeerDeviceDealtEvent {
    public PeerDeviceDealtEvent() {
    }
}
