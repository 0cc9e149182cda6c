/*
 * Callback with one method, setPlaying, which takes a playing flag.
 */
package com.jalsatec.refactor.device.listener;

public interface DeviceToForm {
    void setPlaying (boolean is_playing);
}
