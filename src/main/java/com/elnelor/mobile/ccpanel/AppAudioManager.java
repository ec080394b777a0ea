/*
 * Routes the app's call audio among speaker, wired headset and Bluetooth, tracks audio focus and
 * mute state, plays bundled PCM sounds and checks audio and Bluetooth permissions. A device choice
 * goes through applyAudioDevice, which stores it in the static userSelectedDevice, switches
 * AudioManager to communication mode and toggles SCO, speakerphone and wired routing; AUTO defers
 * to detectBestDevice through autoModeSelection. A broadcast receiver and a headset profile
 * listener update connection flags, then re-apply the stored device, often after a 3-second delay,
 * and report it through updateAudioDeviceSelection to the static listener and
 * MainActivity.selectedItemState. Focus changes drive the audio mode, noise suppression and the
 * pause state sent to myApp.jniIClient, and applyAudioConfig pushes capture and playback rates to
 * that client. registerBluetoothBroadcastFilters must run before any of these events are
 * delivered.
 */
package com.elnelor.mobile.ccpanel;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * One instance is built from the application object. Its routing state is shared with MainActivity
 * and StartActivity through their static fields, so handlers here read and write selection codes
 * they do not own.
 */
public class AppAudioManager 
{
    private final String TAG = "AppAudioManager";

    private CCPanelApp myApp;
    private Resources resources;
    private AudioManager myAudioMgr;
    /**
     * Set from ACTION_HEADSET_PLUG (true only for state 1) and read by the ACL-connected branch of
     * the receiver.
     */
    private boolean headsetConnected = false;
    /**
     * Set true by getBluetoothStatus and updateBluetoothHeadsets, and set to the reported state by
     * headset connection-state broadcasts. getCaptureSamplingRate reads it through
     * myApp.audioManager.
     */
    public boolean bluetoothHeadsetConnected = false;
    private BluetoothHeadset mBluetoothHeadset = null;
    /**
     * Null on hardware without Bluetooth. getBluetoothStatus then clears bluetoothHeadsetEnabled,
     * and registerBluetoothBroadcastFilters skips the profile proxy.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Cleared by stopBluetoothAudio. setAudioContext stops SCO only when this flag or
     * bluetoothHeadsetActivated is true.
     */
    private boolean bluetoothHeadsetActivating =  false;
    private boolean bluetoothHeadsetActivated = false;
    /**
     * True whenever an adapter exists. It gates updateBluetoothHeadsets and the headset connection
     * and audio-state branches of the receiver.
     */
    private boolean bluetoothHeadsetEnabled = true;
    private Activity activityContext;
    /**
     * Recomputed by setAudioContext whenever the number of output devices changes; it is true if
     * any output is a USB device, a dock or a digital line.
     */
    private boolean otherAudioDeviceConnected = false;
    /**
     * Read once from the platform output properties in the constructor and passed to the native
     * client by applyAudioConfig. The same buffer size is used for capture and playback.
     */
    public int nativeAudioSampleRate;
    public int nativeAudioBufSize;
    private boolean speakerMode = false;
    /**
     * Holds the track of the last test playback (playSound(-1)). The track is released when
     * playback ends, so the reference is not usable afterwards.
     */
    private AudioTrack testTrack;

    /**
     * Static, so a single listener serves every instance. updateAudioDeviceSelection notifies it,
     * and writes MainActivity.selectedItemState, only while it is non-null.
     */
    private static AudioDeviceChangeListener listener;
    /**
     * Static and initially AUTO. applyAudioDevice overwrites it on every call, so it holds the
     * last applied choice, including AUTO.
     */
    public static AudioDevice userSelectedDevice = AudioDevice.AUTO;

    /**
     * Starts true so that the first setAudioContext call made with focus schedules a device
     * re-apply. Plug events, headset state changes and focus gain set it again, and the delayed
     * runnable clears it.
     */
    private boolean audioContextChanged = true;
    /**
     * Cached count of output devices. setAudioContext rescans only when the count differs, so
     * replacing one device with another leaves otherAudioDeviceConnected unchanged.
     */
    private int outputDevicesNumber = 0;
    /**
     * Set by the vendor event "DOFF" and cleared by "DON" or stopBluetoothAudio.
     */
    private boolean bluetoothHeadsetSuspended = false;
    public boolean hasAudioFocus = false;
    public boolean isTalkEnabled = false;
    public boolean isMicMuted = false;
    public boolean isVolumeMuted = false;
    public boolean playingTest = false;

    /**
     * Index of the next rotation sound, kept in 0..2 by playSound.
     */
    private int countFile=0;

    /**
     * AUTO stands for no fixed device: applyAudioDevice resolves it with detectBestDevice each
     * time it is applied.
     */
    public enum AudioDevice 
    {
        AUTO, SPEAKER, WIRED_HEADSET, BLUETOOTH;
    }

    /**
     * Replaces any earlier listener. Passing null stops device-change notifications and also stops
     * updates to MainActivity.selectedItemState.
     */
    public static void setAudioDeviceChangeListener(AudioDeviceChangeListener l) {
        listener = l;
    }

    /**
     * Falls back to detection only when the stored choice is null. Because the stored value starts
     * as AUTO, this normally returns AUTO itself rather than a detected device.
     */
    public AudioDevice getCurrentDevice() {
        if (userSelectedDevice == null) {
            return detectBestDevice();
        } 
        return userSelectedDevice;
    }

    /**
     * Priority is Bluetooth, then wired, then speaker. For example, with both a Bluetooth headset
     * and a wired headset present, the result is BLUETOOTH.
     */
    public AudioDevice detectBestDevice() {
        if(isBluetoothHeadsetOn()) {
            return AudioDevice.BLUETOOTH;
        } else if (isWiredHeadsetOn()) {
            return AudioDevice.WIRED_HEADSET;
        } else {
            return AudioDevice.SPEAKER;
        }
    }

    public boolean isWiredHeadsetOn() {
        return myAudioMgr.isWiredHeadsetOn();
    }

    /**
     * Both conditions must hold. A device that reports SCO available off call while A2DP is off
     * counts as no Bluetooth headset.
     */
    public boolean isBluetoothHeadsetOn() {
        if(myAudioMgr.isBluetoothScoAvailableOffCall() && myAudioMgr.isBluetoothA2dpOn()) {
            return true;
        }
        return false;
    }

    /**
     * A null argument resolves to the stored choice, or to detection if that is null. The choice
     * is stored before routing, so an AUTO request leaves userSelectedDevice as AUTO while the
     * routes come from detectBestDevice.
     */
    public void applyAudioDevice(AudioDevice device) {
        if (device == null) {
            device = getCurrentDevice();
        }
        userSelectedDevice = device;
        // Set before any route toggle, so the SCO and speakerphone changes below apply to
        // communication-mode audio.
        myAudioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
        switch (userSelectedDevice) {
            case SPEAKER:
            {
                // SCO is both flagged off and stopped, so voice does not stay on a Bluetooth
                // headset once the speaker is chosen.
                myAudioMgr.setBluetoothScoOn(false);
                myAudioMgr.stopBluetoothSco();
                myAudioMgr.setWiredHeadsetOn(false);
                myAudioMgr.setSpeakerphoneOn(true);
                break;
            }
            case WIRED_HEADSET:
            {
                // Wired routing is not forced on here; with SCO and speakerphone off, the platform
                // sends audio to the plugged headset.
                myAudioMgr.setBluetoothScoOn(false);
                myAudioMgr.stopBluetoothSco();
                myAudioMgr.setSpeakerphoneOn(false);
                break;
            }
            case BLUETOOTH:
            {
                // startBluetoothSco only begins connecting, and the link comes up later. The
                // receiver's ACTION_SCO_AUDIO_STATE_UPDATED branch reacts to it by pushing a new
                // audio config.
                myAudioMgr.startBluetoothSco();
                myAudioMgr.setWiredHeadsetOn(false);
                myAudioMgr.setBluetoothScoOn(true);
                myAudioMgr.setSpeakerphoneOn(false);
                break;
            }
            case AUTO:
            {
                autoModeSelection(detectBestDevice());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Uses the same route toggles as applyAudioDevice but does not change the mode or
     * userSelectedDevice. It first clears MainActivity.bluetoothDeviceSelectedState. It has no
     * AUTO case, so passing AUTO only clears that flag.
     */
    public void autoModeSelection(AudioDevice device)
    {
        MainActivity.bluetoothDeviceSelectedState = false;
        switch (device) {
        case SPEAKER:
            {
                myAudioMgr.setBluetoothScoOn(false);
                myAudioMgr.stopBluetoothSco();
                myAudioMgr.setWiredHeadsetOn(false);
                myAudioMgr.setSpeakerphoneOn(true);
                break;
            }
        case WIRED_HEADSET:
            {
                myAudioMgr.setBluetoothScoOn(false);
                myAudioMgr.stopBluetoothSco();
                myAudioMgr.setSpeakerphoneOn(false);
                break;
            }
        case BLUETOOTH:
            {
                myAudioMgr.startBluetoothSco();
                myAudioMgr.setWiredHeadsetOn(false);
                myAudioMgr.setBluetoothScoOn(true);
                myAudioMgr.setSpeakerphoneOn(false);
                break;
            }
        default:
            break;
        }
    }

    /**
     * Maps selection codes to device names: 3 is BLUETOOTH, 2 is WIRED_HEADSET and 1 is SPEAKER.
     * Any other code, or currentDevice false, reports AUTO and resets the code to 0. For example,
     * (true, 2) reports WIRED_HEADSET, and (false, 3) reports AUTO with the code set to 0.
     */
    public void updateAudioDeviceSelection(boolean currentDevice,int selectedState){

        if(selectedState==3 && currentDevice){
            if (listener != null) {
                MainActivity.selectedItemState=3;
                listener.onAudioDeviceChanged("BLUETOOTH");
            }
        }else if(selectedState==2 && currentDevice){
            if (listener != null) {
                MainActivity.selectedItemState=2;
                listener.onAudioDeviceChanged("WIRED_HEADSET");
            }
        }else if(selectedState==1 && currentDevice){
            if (listener != null) {
                MainActivity.selectedItemState=1;
                listener.onAudioDeviceChanged("SPEAKER");
            }
        }else{
            if (listener != null) {
                MainActivity.selectedItemState=0;
                listener.onAudioDeviceChanged("AUTO");
            }
        }
    }
    
    /**
     * Blocks the calling thread until the whole asset has been written to the track. An argument
     * of -1 marks a test playback and keeps its track in testTrack; any negative value plays the
     * next file in the rotation.
     */
    void playSound(int file)
    {
        boolean isLowLatencyAvailable = myApp.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);

        InputStream soundStream = null;

        // playingTest goes back to false at the end of the method, whether playback succeeded or
        // failed.
        if (file == -1)
            playingTest =true;

        try
        {   
            // A negative argument plays the next file in rotation
            int soundFile = countFile;
            if (file >= 0)
                soundFile = file;

            // Index 0 and index 1 pick the first two assets; every other index, including an
            // explicit 5, picks the third.
            if (soundFile == 0)
            { 
                soundStream = resources.getAssets().open("guitar.pcm");
            }
            else if (soundFile == 1)
            {
                soundStream = resources.getAssets().open("ring01.pcm");
            }
            else
            {
                soundStream = resources.getAssets().open("ringback.pcm");
            }

            // The rotation advances on every successful open, even when the file was passed in
            // explicitly. For example, with countFile at 2, playSound(0) plays index 0 and leaves
            // countFile at 0. If the open throws, the counter stays where it was.
            countFile = (countFile +1)%3;

            // The track is configured as 16 kHz mono 16-bit PCM, so the assets are played in that
            // format. Data in any other format would play at the wrong pitch or be misread.
            int soundSampleRate = 16000;
            // The read buffer has the track's minimum size, so each write hands the track one
            // minimum buffer of audio.
            int track_buffer_size = AudioTrack.getMinBufferSize(soundSampleRate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);

            byte[] byteArray = new byte[track_buffer_size];

            // Plays on the music stream, not the voice-call stream that audio focus is requested
            // for.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                            soundSampleRate,
                                            AudioFormat.CHANNEL_OUT_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT,
                                            track_buffer_size,
                                            AudioTrack.MODE_STREAM);
            if (file == -1)
            {
                testTrack = track;
            }

            // In stream mode playback starts first, and each write then blocks until its data is
            // queued.
            track.play();

            int bytesRead;
            // read returns -1 at the end of the stream; the loop also ends on a read of 0 bytes.
            while  ( (bytesRead = soundStream.read(byteArray, 0,byteArray.length) ) > 0)
            {
                track.write(byteArray, 0, bytesRead);
            }
            // In stream mode, stop lets the data already written finish playing. release then
            // frees the native track.
            track.stop();
            track.release();
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The asset stream is closed whether the playback ended or failed.
            try
            {
                if (soundStream != null)
                    soundStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        playingTest = false;
    }

    /**
     * Registers the single receiver once per filter, so every listed action reaches the same
     * onReceive. The headset profile proxy is requested last and arrives asynchronously through
     * mProfileListener.
     */
    public void registerBluetoothBroadcastFilters()
    {
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Headset profile actions are given as literal action strings; the receiver compares them
        // against the BluetoothHeadset constants.
        IntentFilter filter4 = new IntentFilter("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
        IntentFilter filter5 = new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        IntentFilter filter6 = new IntentFilter("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");

        // An intent matches only if each of its categories is among those listed here.
        filter6.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        filter6.addCategory("android.bluetooth.headset.intent.category.companyid.103");
        filter6.addCategory("android.bluetooth.headset.intent.category.companyid.137");
        filter6.addCategory("android.bluetooth.headset.intent.category.companyid.86");
        filter6.addCategory("android.bluetooth.headset.intent.category.companyid.224");
        filter6.addCategory("android.bluetooth.headset.intent.category.companyid.130");
        filter6.addCategory("android.bluetooth.headset.intent.category.companyid.117");
        filter6.addCategory("android.bluetooth.headset.intent.category.companyid.138");
        IntentFilter filter7 = new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        IntentFilter filter8 = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED); 
        IntentFilter filter9 = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        // Headset plug and SCO audio state are sticky broadcasts, so registering for them delivers
        // the last such intent to the receiver at once. This triggers a plug handler run right
        // after registration.
        IntentFilter filter10 = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        
        myApp.registerReceiver(mReceiver, filter1);
        myApp.registerReceiver(mReceiver, filter2);
        myApp.registerReceiver(mReceiver, filter3);
        myApp.registerReceiver(mReceiver, filter4);
        myApp.registerReceiver(mReceiver, filter5);
        myApp.registerReceiver(mReceiver, filter6);
        myApp.registerReceiver(mReceiver, filter7);
        myApp.registerReceiver(mReceiver, filter8);
        myApp.registerReceiver(mReceiver, filter9);
        myApp.registerReceiver(mReceiver, filter10);
       
        // Without an adapter no proxy is requested, so mBluetoothHeadset stays null and
        // updateBluetoothHeadsets returns early.
        if (mBluetoothAdapter != null)
        {
            mBluetoothAdapter.getProfileProxy(myApp, mProfileListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * When the headset proxy connects, it is stored, then getBluetoothStatus reads the profile
     * state and updateBluetoothHeadsets scans the connected devices. A missing Bluetooth
     * permission triggers a request through the stored activity; all other exceptions are dropped.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                XLog.v(TAG,"Bluetooth Profile " + profile + " Connected");
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                getBluetoothStatus();
                updateBluetoothHeadsets();
            }
            } catch (SecurityException e) {
                requestBluetoothPermissions(activityContext);
            } catch (Exception e) {
            }
        }

        // Clearing the proxy makes updateBluetoothHeadsets return early until the profile
        // reconnects.
        public void onServiceDisconnected(int profile) {
            XLog.v(TAG,"Bluetooth Profile " + profile + " Disconnected");
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

    /**
     * Echo cancellation counts as supported when either the platform canceler or the ec_supported
     * audio parameter is available, and the model is not in the exclusion list below. For example,
     * with the canceler available but Build.MODEL matching a listed name, the result is false.
     */
    public static boolean isEchoCancellationSupported(Context context) 
    {
        boolean chipsetSupportsAEC = AcousticEchoCanceler.isAvailable();

        Context appContext = context.getApplicationContext();
        AudioManager audioManager =
            (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // The reply has the form key=value, and only an exact yes or true value counts.
        String status = audioManager.getParameters("ec_supported");
        boolean hardwareEffectIsAvailable = status.equals("ec_supported=yes")
                                    || status.equals("ec_supported=true");
        if (!(chipsetSupportsAEC) && !(hardwareEffectIsAvailable)) {
            return false;
        }


        // Each listed model gives false even when echo cancellation was reported available.
        boolean modelBlackListed = false;
        modelBlackListed |= Build.MODEL.equals("SM-T310R");
        modelBlackListed |= Build.MODEL.equals("GT-I9300");
        modelBlackListed |= Build.MODEL.equals("GT-I9500");
        modelBlackListed |= Build.MODEL.equals("GT-N7105");
        modelBlackListed |= Build.MODEL.equals("SM-N9005");
        modelBlackListed |= Build.MODEL.equals("Nexus 7");

       return !modelBlackListed;       
    }

    // Whether the device supports low-latency audio
    public static boolean isLowLatencyAudioSupported(Context context) 
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    // Whether the device supports professional audio
    public static boolean isProAudioSupported(Context context) 
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
    }

    /**
     * getMinBufferSize returns a negative error code for an unsupported rate, so the rate is
     * halved on each failure. Only 48000, 24000 and 12000 are tested. If all three fail, the loop
     * exits at 6000 and returns it without testing. Rates such as 44100 or 16000 are never tried.
     */
    public int getMaxRecordingSampleRate() {
        int sampleRate = 48000;
        int bufferSize = 0;
        do { 
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
            if(bufferSize < 1)
                sampleRate = sampleRate/2;
            else {
                XLog.v(TAG,"maxRecording r:"+sampleRate + " b:"+bufferSize);
                return sampleRate;
            }
        } while (sampleRate > 8000);
        return sampleRate;
    }

    boolean hasPostNotificationPermission(Context context) {
        // Below Android 13 this permission does not exist, so it counts as granted.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    boolean hasRecordingPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    boolean hasBluetoothPermission(Context context) {
        // Below Android 12 (S) Bluetooth connect is not a runtime permission, so it counts as
        // granted.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The stored activity is used for permission requests made from Bluetooth callbacks, which
     * have no activity of their own.
     */
    public void setActivityContext(Activity activity) {
        this.activityContext = activity;
    }

    /**
     * The check passes only when recording, Bluetooth-connect and notification permissions are all
     * granted; the last two count as granted below S and 33, where the system has none of them. If
     * any one is missing, the whole version-dependent set is requested again and false is returned.
     */
    boolean checkPermissions(Activity context, boolean requestPerms) {
        // The activity is kept for later Bluetooth permission requests made from callbacks.
        activityContext = context;
        if (hasRecordingPermission(context) && hasBluetoothPermission(context) && hasPostNotificationPermission(context))
            return true;
        requestPermissions(context);
        return false;
    }

    /**
     * Only recording permission decides the result, but a failure requests the full
     * version-dependent set.
     */
    boolean checkRecordingPermission(Activity context, boolean requestPerms) {
        activityContext = context;
        if (hasRecordingPermission(context))
            return true;
        requestPermissions(context);
        return false;
    }

    /**
     * Every branch uses the same request code, so the activity's permission result handler cannot
     * tell the sets apart by code. The set grows with the API level: recording only, then plus
     * Bluetooth connect from S, then plus notifications from Android 13.
     */
    private void requestPermissions(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) { // Android 13 (Tiramisu)
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.POST_NOTIFICATIONS
            }, CCPanelApp.PERMISSION_REQUEST_RECORD_AUDIO);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT
            }, CCPanelApp.PERMISSION_REQUEST_RECORD_AUDIO);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.RECORD_AUDIO
            }, CCPanelApp.PERMISSION_REQUEST_RECORD_AUDIO);
        }
    }

    /**
     * Does nothing below S, where no runtime Bluetooth permission exists. From S it requests only
     * Bluetooth connect, under its own request code.
     */
    public void requestBluetoothPermissions(Activity currentActivity) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(currentActivity,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    20481);

        }
    }

    /**
     * Picks the capture rate: 8000 on the emulator; with a Bluetooth headset, 48000 above Android
     * 10 (Q), or else 16000 if the last snapshot saw SCO on and 8000 if not; without one, the
     * highest rate getMaxRecordingSampleRate finds. For example, Android 10 with a headset
     * connected and SCO off gives 8000.
     */
    public int getCaptureSamplingRate()
    {
        if (myApp.isEmulatorRunning)
            return 8000;
        int value = 8000;
        if (myApp.audioManager.bluetoothHeadsetConnected)
        {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q)
            {
                value =48000; 
            }
            else if (isSCOON)
            {
                value =16000; 
            }
        }
        else
        {
            value = myApp.audioManager.getMaxRecordingSampleRate();
        }
        return value;
    }

    /**
     * Playback uses the device's native output rate, except on the emulator. The native buffer
     * size is passed for both directions. This runs when a headset is first seen and when SCO
     * connects or, after activation, disconnects.
     */
    private void applyAudioConfig()
    {
        int capture = getCaptureSamplingRate();
        int playback = myApp.isEmulatorRunning?8000:nativeAudioSampleRate;

        XLog.v("AppAudioManager","applyAudioConfig capture="+capture+" playback="+playback);

        myApp.jniIClient.setAudioConfig(capture, nativeAudioBufSize, playback,nativeAudioBufSize);

    }

    /**
     * Walks every connected headset only to log its audio state. `device` ends as the last one,
     * and any non-null device marks the headset as connected and pushes a new config once. This
     * method sets the flag only to true; clearing it is left to the connection-state broadcast.
     */
    void updateBluetoothHeadsets()
    {
        try
        {
            if (mBluetoothHeadset == null)
            {
                return;
            }
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            BluetoothDevice device = null;
            Iterator<BluetoothDevice> itr = devices.iterator();
            XLog.v("AppAudioManager","Updating Bluetooth Headsets ");
            while (itr.hasNext())
            {
                device = itr.next();
                boolean hasAudio = mBluetoothHeadset.isAudioConnected(device);
                XLog.v("AppAudioManager","Bluetooth Headset "+device.getName()+" hasAudio:"+hasAudio);
            }
            // The config is pushed only on the transition from not connected to connected, so
            // repeated scans do not resend it.
            if ((device != null) && (bluetoothHeadsetEnabled))
            {
                if (!bluetoothHeadsetConnected)
                {
                    bluetoothHeadsetConnected = true;
                    applyAudioConfig();
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG,"SecurityException at updateBluetoothHeadsets()"+e.getMessage());
            requestBluetoothPermissions(activityContext);
        } catch (Exception e) {
            
        }

    }

    /**
     * Sets the connected flag only when the profile reports connected, and never clears it. It
     * also marks the audio context as changed, so the next setAudioContext with focus re-applies
     * the device.
     */
    public void getBluetoothStatus()
    {
        try
        {
            if (mBluetoothAdapter != null)
            {
                bluetoothHeadsetEnabled = true;
                int status = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                if(status==BluetoothHeadset.STATE_CONNECTED) {
                    XLog.v(TAG,"Bluetooth Profile Headset Connected");
                    bluetoothHeadsetConnected = true;
                    audioContextChanged = true;
                }
            }
            else
                bluetoothHeadsetEnabled = false;
        } catch (SecurityException e) {
            Log.e(TAG,"SecurityException at getBluetoothStatus():"+e.getMessage());
        } catch (Exception e) {
            
        }
    }

    /**
     * Reads the native output rate and buffer size, then snapshots the current routing state so
     * setAudioContext can detect changes later.
     */
    AppAudioManager(CCPanelApp context)
    {
        myApp = context;
        resources = myApp.getResources();
        myAudioMgr = (AudioManager) myApp.getSystemService(Context.AUDIO_SERVICE);
        nativeAudioSampleRate = Integer.parseInt(myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        // This flag forces a 16 kHz native rate in place of the reported one.
        if (myApp.isTISitaraEVM) nativeAudioSampleRate =16000;

        nativeAudioBufSize = Integer.parseInt(myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        android.util.Log.i(TAG,"Audio Native Parameters (SampleRate:"+nativeAudioSampleRate+". bufSize="+nativeAudioBufSize);

        // These snapshots are the baseline that setAudioContext compares against; isSCOON also
        // feeds getCaptureSamplingRate.
        isBTA2dpON = myAudioMgr.isBluetoothA2dpOn();
        isSPON = speakerMode = myAudioMgr.isSpeakerphoneOn();
        isSCOAvail = myAudioMgr.isBluetoothScoAvailableOffCall();
        isSCOON = myAudioMgr.isBluetoothScoOn();
        android.util.Log.i(TAG,"Bluetooth isBTA2dpON="+isBTA2dpON+" SCOAvail="+isSCOAvail+" isSCOON="+isSCOON+" isSPON="+isSPON);

    }

    /**
     * Being connected maps directly to requesting audio focus, and disconnecting maps to
     * abandoning it.
     */
    public void setConnected(boolean isConnected)
    {
        setAudioFocus(isConnected);
    }

    /**
     * These are boxed Booleans compared with != in setAudioContext. Autoboxing yields the shared
     * Boolean.TRUE and Boolean.FALSE instances, so those reference comparisons act as value
     * comparisons.
     */
    Boolean isBTA2dpON = false;
    Boolean isSPON = false;
    Boolean isSCOAvail = false;
    Boolean isSCOON = false;

    /**
     * Stops the SCO link and resets all three Bluetooth activity flags together, so later checks
     * see SCO as idle.
     */
    private void stopBluetoothAudio()
    {
        myAudioMgr.stopBluetoothSco();
        bluetoothHeadsetActivated = false;
        bluetoothHeadsetActivating = false;
        bluetoothHeadsetSuspended = false;
    }

    /**
     * Refreshes the routing snapshots, logging only when something changed. Without an active
     * connection or without focus, it only stops SCO if that was active or starting. Otherwise it
     * rescans outputs when their count changes, and either schedules a delayed re-apply in AUTO
     * mode or forces the speakerphone when the speaker is selected.
     */
    public void setAudioContext()
    {
        Boolean btA2DPOn = myAudioMgr.isBluetoothA2dpOn();
        Boolean sPON = myAudioMgr.isSpeakerphoneOn();
        Boolean sCOAvail = myAudioMgr.isBluetoothScoAvailableOffCall();
        Boolean sCOON = myAudioMgr.isBluetoothScoOn();
        if ((btA2DPOn != isBTA2dpON) || (sCOAvail != isSCOAvail) || (sPON != isSPON) || (sCOON != isSCOON))
        {
            isBTA2dpON = btA2DPOn;
            isSCOAvail = sCOAvail;
            isSPON = sPON;
            isSCOON = sCOON;
            XLog.v("AppAudioManager","Some Audio Device Status BTA2dp:"+isBTA2dpON+" Speaker:"+isSPON+" SCOAvai:"+isSCOAvail+" SCOon:"+isSCOON+" Music:"+myAudioMgr.isMusicActive()+" MicMute:"+myAudioMgr.isMicrophoneMute());
        }
        if (!myApp.isConnectionActive() || !hasAudioFocus)
        {
            if (bluetoothHeadsetActivated || bluetoothHeadsetActivating)
            {
                XLog.v(TAG,"Stop Bluetooth SCO on Disconnect");
                stopBluetoothAudio();
            }
        }
        else
        {
            AudioDeviceInfo[] adis = myAudioMgr.getDevices(AudioManager.GET_DEVICES_OUTPUTS); 
            // A rescan resets the flag first, so it reflects only the outputs present now.
            if(outputDevicesNumber != adis.length){
                otherAudioDeviceConnected = false;
                for(int i=0; i<adis.length;i++){
                    AudioDeviceInfo adi = adis[i];
                    final int type = adi.getType();
                    XLog.v(TAG,"Output device : "+ type);
                    if(type == AudioDeviceInfo.TYPE_USB_DEVICE 
                          || type == AudioDeviceInfo.TYPE_DOCK
                          || type == AudioDeviceInfo.TYPE_LINE_DIGITAL){
                        otherAudioDeviceConnected = true;
                    }
                    
                }
                outputDevicesNumber = adis.length;
            }
            // new Handler() binds to the calling thread's Looper, so this must run on a looper
            // thread such as the main thread. The change flag is cleared only when the runnable
            // runs, so calls within those 3 seconds each schedule another re-apply.
            if (MainActivity.selectedItemState==0 && audioContextChanged) { 
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    audioContextChanged = false;
                    applyAudioDevice(userSelectedDevice);
                    updateAudioDeviceSelection(true,MainActivity.selectedItemState);
                    }
                }, 3000);
            }else
                if(MainActivity.selectedItemState==1){
                    myAudioMgr.setSpeakerphoneOn(true);
                }
        }
    }

    /**
     * Transient loss pauses both directions in the native client and drops the focus flag. Ducking
     * only attenuates playback and keeps the flag. Gain restores the mode, the mute state and full
     * volume, then re-runs setAudioContext. Permanent loss mutes or pauses and returns to normal
     * mode.
     */
    private void audioFocusChanged(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        {
            myApp.jniIClient.setmediapause(true, true);
            hasAudioFocus = false;
            XLog.v(TAG,"Loss Transient Audio Focus");
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        {
            XLog.v(TAG,"Loss Transient Audio Focus DUCK");
            // The gain branch undoes this attenuation by calling attenuateVolumeBy(1.0f, 1.0f).
            myApp.jniIClient.attenuateVolumeBy(0.50f, 0.00f);

        }
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN )
        {
            XLog.v(TAG,"Gain Audio Focus");
            // The mode is changed only when it differs, so a gain while already in communication
            // mode leaves the mode as it is.
            if (myAudioMgr.getMode() != AudioManager.MODE_IN_COMMUNICATION)  myAudioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The user's own mute choices are restored, not a blanket unpause, so a muted
            // microphone stays muted after focus returns.
            myApp.jniIClient.setmediapause(isVolumeMuted, isMicMuted);
            myApp.jniIClient.attenuateVolumeBy(1.0f,1.0f);
            // The change flag must be set before setAudioContext so that, in AUTO mode, it
            // schedules a device re-apply.
            audioContextChanged = true;
            hasAudioFocus = true;
            setAudioContext();
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
        {
            XLog.v(TAG,"Loss Audio Focus");
            hasAudioFocus = false;
            // While the main activity is visible, the app-level volume mute is used; when it is
            // hidden, both directions are paused in the native client.
            if (!myApp.isMainActivityHidden()) myApp.setVolumeMute(true);
            else myApp.jniIClient.setmediapause(true, true);
            myAudioMgr.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * The same listener object is used to request and to abandon focus, because abandonAudioFocus
     * identifies the request by its listener.
     */
    public AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener(){
        public void onAudioFocusChange(int focusChange) {
            audioFocusChanged(focusChange);
        }
   };

    /**
     * Each returns true when the state changed; the new state goes to the native client.
     */
    public boolean setMicMute(boolean isMuted) {
        if (isMicMuted == isMuted) return false;
        isMicMuted = isMuted;
        // Both flags are sent together, so the one not being changed keeps its current value in
        // the native client.
        myApp.jniIClient.setmediapause(isVolumeMuted, isMicMuted);
        return true;
    }

    public boolean setVolumeMute(boolean isMuted) {
        // Follows the same pattern as setMicMute, with volume as the first argument of the shared
        // call.
        if (isVolumeMuted == isMuted) return false;
        isVolumeMuted = isMuted;
        myApp.jniIClient.setmediapause(isVolumeMuted, isMicMuted);
        return true;
    }

    /**
     * The mode and the noise-suppression parameter follow hasAudioFocus. Callers must set that
     * flag first, as setAudioFocus does.
     */
    public void updateAudioManagerOnFocusChange() {
        if (hasAudioFocus) {
            XLog.v(TAG,"Set mode to IN_COMMUNICATION");
            myAudioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
            myAudioMgr.setParameters("noise_suppression=auto");
            myApp.jniIClient.setmediapause(isVolumeMuted, isMicMuted);
        } else {
            XLog.v(TAG,"Set mode to NORMAL");
            myAudioMgr.setMode(AudioManager.MODE_NORMAL);
            myAudioMgr.setParameters("noise_suppression=off");
        }
    }
    /**
     * A request returns true only when focus is granted; a denied request leaves hasAudioFocus
     * unchanged and returns false. Abandoning always clears the flag and returns true, whatever
     * status the platform reports.
     */
    public boolean setAudioFocus(boolean requestFocus)
    {
        int status = 0;

        if (requestFocus) {
            XLog.v(TAG,"Request Audio Focus");
            status = myAudioMgr.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
                updateAudioManagerOnFocusChange();
                return true;
            }
        } else {
            XLog.v(TAG, "Abandon Audio Focus");
            status = myAudioMgr.abandonAudioFocus(afChangeListener);
            hasAudioFocus = false;
            updateAudioManagerOnFocusChange();
            return true;
        }
        return false;
    }

    /**
     * Dispatches on the intent action. Headset plug and SCO state are handled directly, and every
     * other action goes through a Bluetooth branch whose exceptions are logged (security) or
     * dropped.
     */
    final private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (Intent.ACTION_HEADSET_PLUG.equals(action)) { 
                    audioContextChanged = true;
                    // State 0 means unplugged and 1 means plugged. A missing extra (-1) matches
                    // neither case, but it still marks the context as changed and sets
                    // headsetConnected to false.
                    int state = intent.getIntExtra("state", -1); 
                    headsetConnected = (state == 1);
                    switch (state) { 
                    case 0:
                        XLog.d(TAG, "Audio Headset Unplugged"); 
                        // Falls back to AUTO on the first event after launch when AUTO is
                        // selected, or later when the wired headset was selected. For example,
                        // with launchModeFlag false and selection code 2, unplugging applies AUTO
                        // and reports code 0. Any other selection is re-applied as stored.
                        if((StartActivity.launchModeFlag && MainActivity.selectedItemState == 0) || (!StartActivity.launchModeFlag && MainActivity.selectedItemState == 2)){ 
                            StartActivity.launchModeFlag = false;
                            applyAudioDevice(AudioDevice.AUTO);
                            updateAudioDeviceSelection(true,0);
                        }else{
                            StartActivity.launchModeFlag = false;
                            if(MainActivity.selectedItemState==3){
                                MainActivity.bluetoothDeviceSelectedState = true;
                            }
                            applyAudioDevice(userSelectedDevice);
                            updateAudioDeviceSelection(true, MainActivity.selectedItemState);
                        }
                        XLog.v(TAG,"Audio Headset Unplugged and Updated Audio Device State Auto");
                        break; 
                    case 1:
                        XLog.d(TAG, "Audio Headset Plugged");
                        // Applies AUTO on the first event after launch with AUTO selected. Later,
                        // if the wired headset was selected while a Bluetooth headset is
                        // connected, the selection code becomes 3, but routing still follows
                        // userSelectedDevice. The launch flag is cleared in both paths.
                        if( (StartActivity.launchModeFlag && MainActivity.selectedItemState == 0)) { 
                            StartActivity.launchModeFlag = false;
                            applyAudioDevice(AudioDevice.AUTO);
                            updateAudioDeviceSelection(true,0);
                            XLog.v(TAG,"Audio Headset Plugged Connected and BLUETOOTH is also Connected at launch keyset screen then Audio Device selection");
                        }else{
                            if(!StartActivity.launchModeFlag && MainActivity.selectedItemState == 2 && bluetoothHeadsetConnected){
                                MainActivity.selectedItemState =3;
                            }
                            if(MainActivity.selectedItemState==3){
                                MainActivity.bluetoothDeviceSelectedState = false;
                            }
                            applyAudioDevice(userSelectedDevice);
                            updateAudioDeviceSelection(true, MainActivity.selectedItemState);
                            StartActivity.launchModeFlag = false;
                            XLog.v(TAG,"Audio Headset Plugged Connected and Updated Audio Device State");
                        }
                        break; 
                    default: 
                    } 
                } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                    // A connected SCO link pushes a new audio config, so the capture rate can
                    // follow the headset. A disconnect does the same only if SCO had been marked
                    // activated.
                    int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    int previous = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,-1);
                    if (status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        XLog.v(TAG,"Bluetooth SCO State Connected");
                        applyAudioConfig();
                    } else if (status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        XLog.v(TAG,"Bluetooth SCO State Disconnected");
                        if (bluetoothHeadsetActivated)
                        {
                            myAudioMgr.stopBluetoothSco();
                            bluetoothHeadsetActivated = false;
                            applyAudioConfig();
                        }
                    }
                    XLog.v(TAG,"Bluetooth SCO Audio state Updated old:"+previous+"new:"+status);

                } else {
                    try {
                        XLog.v(TAG,"Bluetooth other action received: " + action);
                        // The device can be null; every exception raised in the branches below is
                        // caught at the end of this block.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        BluetoothClass bluetoothClass;
                        if (device == null) {
                            XLog.v(TAG,"Cannot retrieve Bluetooth device for action:" + action);
                            bluetoothClass = null;
                        } else {
                            bluetoothClass = device.getBluetoothClass();
                        }
                        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            XLog.v(TAG,"Found Bluetooth Device " + device.getName());
                        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                            // With no wired headset plugged and the wired selection active, the
                            // Bluetooth device is flagged as selected. The route is re-applied 3
                            // seconds later, giving the link time to settle.
                            if(!headsetConnected && MainActivity.selectedItemState==2){
                                MainActivity.bluetoothDeviceSelectedState = true;
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(MainActivity.selectedItemState==0){
                                        applyAudioDevice(AudioDevice.AUTO);
                                        updateAudioDeviceSelection(true,MainActivity.selectedItemState);
                                    }else{
                                        applyAudioDevice(userSelectedDevice);
                                        updateAudioDeviceSelection(true,MainActivity.selectedItemState);
                                    }
                                }
                            },3000);
                            XLog.v(TAG,"Bluetooth Connected and Updated Audio Device State");
                            if(bluetoothClass !=null){
                                int deviceClass = bluetoothClass.getDeviceClass();
                            }
                            XLog.v(TAG,"Bluetooth ACL Device Connected " + device.getName());
                        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                            XLog.v(TAG,"Bluetooth Device Discovery Finished " + device.getName());
                        }else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                            XLog.v(TAG,"Bluetooth ACL Device Disconnect requested " + device.getName());
                        }else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                            // This runs for any ACL disconnect, not only headsets. If Bluetooth
                            // was the chosen device, it falls back to AUTO after 3 seconds;
                            // otherwise the stored choice is re-applied.
                            if(userSelectedDevice.equals(AudioDevice.BLUETOOTH)){
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyAudioDevice(AudioDevice.AUTO);
                                        updateAudioDeviceSelection(true,0);
                                    }
                                },3000);
                            }else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyAudioDevice(userSelectedDevice);
                                        updateAudioDeviceSelection(true, MainActivity.selectedItemState);
                                    }
                                }, 3000);
                            }
                            XLog.v(TAG,"Bluetooth ACL Device Disconnected and Updated Audio Device State Auto");
                            XLog.v(TAG,"Bluetooth ACL Device Disconnected " + device.getName());
                        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                            // This is the only path in the receiver that sets the connected flag
                            // to false. It is skipped when no adapter exists, but the context is
                            // marked as changed either way.
                            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,-1);
                            int previous = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE,-1);
                            XLog.v(TAG,"Bluetooth Headset Connection state changed old:"+previous+"new:"+state);
                            if (bluetoothHeadsetEnabled){
                                boolean connected = (state == BluetoothHeadset.STATE_CONNECTED);
                                if (bluetoothHeadsetConnected != connected)
                                {
                                    bluetoothHeadsetConnected = connected;
                                }
                            }
                            audioContextChanged = true;
                        } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
                            // The first event argument is the command string. "DOFF" sets the
                            // suspended flag and "DON" clears it; other commands are only logged.
                            Object[] cmdObj = (Object[])intent.getExtras().get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                            if (cmdObj != null && cmdObj.length > 0) {
                                String event = (String)cmdObj[0];
                                if (event != null) {
                                    XLog.v(TAG, "Vendor Specifc Bluetooth event: " + event);
                                    if (event.equals("DOFF"))
                                    {
                                        bluetoothHeadsetSuspended = true;
                                    }
                                    else if (event.equals("DON"))
                                    {
                                        bluetoothHeadsetSuspended = false;
                                    }
                                }
                            }
                        } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,-1);
                            int previous = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE,-1);
                            XLog.v(TAG,"Bluetooth Headset Audio state changed old:"+previous+"new:"+state);
                            // A change into the audio-connected state is only logged; no routing
                            // follows from it.
                            if (bluetoothHeadsetEnabled && previous != state)
                            {
                                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED)
                                {
                                    XLog.v(TAG,"Bluetooth headset audio activated");
                                }
                            };

                        } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                        } else if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action)) {
                            // The A2DP playing state is read with the headset profile's extra keys
                            // and is only logged.
                            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,-1);
                            int previous = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE,-1);
                            XLog.v(TAG,"Bluetooth A2dp Audio state changed old:"+previous+"new:"+state);
                        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                            // Adapter state changes are only logged; no flag is updated from them.
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1);
                            int previous = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,-1);
                            Log.v(TAG,"Bluetooth adapter state Updated old:"+previous+"new:"+state);
                        }
                    } catch (SecurityException e) {
                        Log.e("SecurityException at mReceiver: ", e.getMessage());
                    } catch (Exception e) {
                    }
                }
            }
        }
    };
}
