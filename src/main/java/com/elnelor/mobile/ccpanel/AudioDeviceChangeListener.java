package com.elnelor.mobile.ccpanel;

/**
 * Called with the name of the new audio device.
 */
public interface AudioDeviceChangeListener {
    public void onAudioDeviceChanged(String deviceName);
}
