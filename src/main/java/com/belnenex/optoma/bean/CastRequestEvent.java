package com.belnenex.optoma.bean;

/**
 * Posted on EventBus for each "allowCast" line answering this phone's cast request: 1 allowed,
 * 0 denied, any other value timed out.
 */
public class CastRequestEvent {
    private final int result;

    public CastRequestEvent(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
