package com;

/**
 * Posted on EventBus when the cast state changes. Types as CastStatusPoller posts them: 1 cast
 * denied, 2 annotation turned off, 3 control turned off, 4 link to the receiver lost, 5 full
 * screen cast left.
 */
public class CastEvent {
    private final int type;

    public CastEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
