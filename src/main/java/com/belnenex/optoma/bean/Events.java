/*
 * Groups small event classes; `LedwallDetected` carries one flag.
 */
package com.belnenex.optoma.bean;

public class Events {
    public static class LedwallDetected {
        boolean isLedWall;

        public LedwallDetected(boolean isLedWall) {
            this.isLedWall = isLedWall;
        }

        public boolean isLedWall() {
            return isLedWall;
        }
    }
}
