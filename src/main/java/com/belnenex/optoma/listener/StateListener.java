/*
 * Single no-argument callback; `BaseActivity` gives it an empty body.
 */
package com.belnenex.optoma.listener;

public interface StateListener {
    void onStateChanged();
}
