/*
 * Callback with one method, onBTInited, which takes no arguments and returns nothing.
 */
package com.jalsatec.refactor.device.listener;

public interface InitBTListener {
    void onBTInited();
}
