package com.elnelor.mobile.ccpanel;

/**
 * Called with a text description of the new audio device format.
 */
public interface AudioDeviceChangeListener {
    public void onAudioDeviceChanged(String newFormatString);
}
