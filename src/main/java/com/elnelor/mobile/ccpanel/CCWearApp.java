/*
 * Holds app-wide audio and Bluetooth state. On startup it detects whether it runs on an emulator
 * and reads the installed wearable companion app's version to set isAndroidWear1. It also
 * registers one broadcast receiver for Bluetooth adapter, ACL, A2DP and SCO audio events, which
 * only logs them. It then switches SCO and speakerphone on and logs which audio routes report
 * active. Focus on the voice-call stream is requested or dropped through setAudioFocus, and focus
 * changes arrive through afChangeListener into audioFocusChanged. The notification service reads
 * the public flags isVisible and isAndroidWear1 through getApplication().
 */
package com.elnelor.mobile.ccpanel;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class CCWearApp extends Application {
    private final String TAG = "CCWearApp";
    /**
     * Read by NotificationUpdateService: while true, incoming call updates produce no
     * notification.
     */
    public boolean isVisible;
    public boolean isEmulatorRunning;
    /**
     * Overwritten in onCreate, so this default of true only holds until onCreate runs.
     */
    public boolean isAndroidWear1 = true;
    public boolean headsetConnected;
    /**
     * Null until onCreate, so checkAudioOutput, setAudioFocus and audioFocusChanged must not be
     * called before it.
     */
    AudioManager myAudioMgr;

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which is why
     * getBluetoothStatus tests for null first.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * One listener object is kept so the same instance goes to requestAudioFocus and
     * abandonAudioFocus, which match focus requests by listener.
     */
    public AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            audioFocusChanged(focusChange);
        }
    };

    public static CCWearApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        myAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A product such as "sdk_x" matches the first test on its own; otherwise BRAND and DEVICE
        // must both start with "generic".
        isEmulatorRunning = (Build.PRODUCT.startsWith("sdk_")
                || (Build.BRAND.startsWith("generic")
                && Build.DEVICE.startsWith("generic")));
        // The "0" default keeps version usable when the companion app is not installed, and it
        // makes isAndroidWear1 false below.
        String version = "0";
        try {
            PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo("com.google.android.wearable.app", 0);
            version = pi.versionName;
            Log.w(TAG, "Android Wear version: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Can't load PackageInfo for Android Wear app");
        }
        // For example, "1.5.0" gives true, while "2.0" or the default "0" gives false.
        isAndroidWear1 = version.startsWith("1.");

        // Six separate filters all feed the one mReceiver, which tells events apart by their
        // action string.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter filter3 = new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        IntentFilter filter4 = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        IntentFilter filter5 = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        registerReceiver(mReceiver, filter);
        registerReceiver(mReceiver, filter1);
        registerReceiver(mReceiver, filter2);
        registerReceiver(mReceiver, filter3);
        registerReceiver(mReceiver, filter4);
        registerReceiver(mReceiver, filter5);
        getBluetoothStatus();
        checkAudioOutput();
    }

    public void checkAudioOutput() {
        {
            // These are set before the checks below, so the logged flags show the state after
            // forcing SCO and speaker on.
            myAudioMgr.setBluetoothScoOn(true);
            myAudioMgr.setSpeakerphoneOn(true);

            final AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            final PackageManager packageManager = getPackageManager();
            // Each check only writes a log line; nothing is stored or returned.
            if (audioManager.isBluetoothA2dpOn())
                Log.v(TAG, "Feature A2DP is ON ");
            if (audioManager.isBluetoothScoOn())
                Log.v(TAG, "Feature SCO is ON ");
            if (audioManager.isSpeakerphoneOn())
                Log.v(TAG, "Feature SPEAKER is ON ");
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT))
                Log.v(TAG, "Feature AUDIO OUTPUT is ON ");
        }
    }

    // Logs Bluetooth and SCO audio state changes
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // SCO updates are handled apart from the rest because they are read without a
                // device extra; every other action goes to the branch that reads EXTRA_DEVICE.
                if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                    // -1 is what gets logged when the extra is absent from the intent.
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    int old_State = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        Log.v(TAG, "Bluetooth SCO State Connected");
                    }
                    {
                        // This block runs for every SCO update, so a connected state is logged
                        // twice: once above and once here.
                        Log.v(TAG, "Bluetooth SCO Audio state Updated old:" + old_State + "new:" + state);
                    }

                } else {
                    // A missing device is only logged, and processing still continues into the
                    // action branches below.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (device == null) {
                        Log.v(TAG, "Cannot retrieve Bluetooth device for action:" + action);
                    }
                    if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        int old_State = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                        Log.v(TAG, "Bluetooth A2dp Connection state changed old:" + old_State + "new:" + state);

                    } else if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action)) {
                        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        int old_State = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                        Log.v(TAG, "Bluetooth A2dp Audio state changed old:" + old_State + "new:" + state);
                    } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Discovery has found a device. Get the BluetoothDevice
                        // object and its info from the Intent.
                        Log.v(TAG, "Found Bluetooth Device " + device.getName());
                    } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        Log.v(TAG, "Bluetooth ACL Device Connected " + device.getName());
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        Log.v(TAG, "Bluetooth Device Discovery Finished " + device.getName());
                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                        Log.v(TAG, "Bluetooth ACL Device Disconnect requested " + device.getName());
                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        Log.v(TAG, "Bluetooth ACL Device Disonnected " + device.getName());
                    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        // Old and new values are BluetoothAdapter STATE_* codes, or -1 when the
                        // extra is missing.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        int old_State = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                        Log.v(TAG, "Bluetooth adapter state Updated old:" + old_State + "new:" + state);
                    }
                }
            }
        }
    };

    void getBluetoothStatus() {
        if (mBluetoothAdapter != null) { // Device supports Bluetooth
            if (!mBluetoothAdapter.isEnabled()) { // Access BT status
            } else {
            }

        }
    }

    /**
     * Only a permanent loss gives focus back; transient losses and a gain are just logged, so the
     * listener stays registered for later changes.
     */
    private void audioFocusChanged(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Log.v(TAG, "Loss Transient Audio Focus");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            Log.v(TAG, "Loss Transient Audio Focus DUCK");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            Log.v(TAG, "Gain Audio Focus");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.v(TAG, "Loss Audio Focus");
            myAudioMgr.abandonAudioFocus(afChangeListener);
        }
    }

    /**
     * true requests focus and false abandons it. Abandoning always returns true, while requesting
     * returns true only when the result is AUDIOFOCUS_REQUEST_GRANTED.
     */
    public boolean setAudioFocus(boolean state) {
        boolean successfulTransition = true;

        if (state) {
            Log.v(TAG, "Request Audio Focus");
            // Asks for full, open-ended focus on the voice-call stream rather than a transient or
            // ducking grant.
            successfulTransition = myAudioMgr.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

        } else {
            Log.v(TAG, "Abandon Audio Focus");
            myAudioMgr.abandonAudioFocus(afChangeListener);
        }
        return successfulTransition;
    }
}
