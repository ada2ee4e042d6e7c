/*
 * Receives adapter positions of tapped action buttons; both hooks do nothing unless overridden.
 */
package com.belnenex.optoma.host;

public abstract class SwipeListener {

    public void onRightActionTriggered(int position) {
    }

    public void onLeftActionTriggered(int position) {
    }

}
