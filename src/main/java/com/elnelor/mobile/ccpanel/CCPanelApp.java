/*
 * Application object that builds the app's shared services at startup and then turns native client
 * callbacks into app state. onCreate creates the audio manager, demo mode, native client and
 * handlers; most other methods use these fields, so onCreate must run first. RefreshHandler
 * receives queued messages: panel events go to the native client, then to handlePanelEvent, then
 * to the active activity, while an internal once-a-second message polls native status and reposts
 * itself. handlePanelEvent updates the connection flags, keysets, licence, hybrid (secondary)
 * connection and call alerts. Other methods share the connection flags, wake lock, service flag
 * and activity references, and push status to the wearable service.
 */
package com.elnelor.mobile.ccpanel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.elnelor.mobile.MobileApp;
import com.elnelor.mobile.ccpanel.common.Constants;
import com.elnelor.mobile.iclient.JniIclient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class CCPanelApp extends MobileApp implements DemoMode.OnUpdateListener {
    /**
     * Set in onCreate only when a ringtone path is stored and the lookup returns a ringtone; while
     * it is null, playCallRingtone does nothing.
     */
    public static  Ringtone ringtone;
    public final boolean isAICLayout = true;
    public static final int PERMISSION_REQUEST_RECORD_AUDIO = 0x5001;
    /**
     * Sent when the active activity is cleared.
     */
    static public final int APP_MSG_LOST_FOCUS_TIMEOUT = -1;

    /**
     * Periodic status update, reposted every second.
     */
    static public final int APP_MSG_LOST_PERIODIC_UPDATE = -2;

    /**
     * Sent from panel to ccpanel.
     */
    static public final int APP_MSG_PANEL_EVENT = 0;

    /**
     * Built during field initialisation with the no-argument Handler constructor, so it is bound
     * to the looper of the thread that creates the application.
     */
    protected RefreshHandler mHandler = new RefreshHandler();
     final int profilesFromId[] = {0,1,10,11};

    /**
     * -1 is never a profile type, so the first setAppMode call from onCreate always counts as a
     * change and reaches the native client.
     */
    private int appMode = -1; //default appMode ...

    public int getAppMode() {
        return appMode;
    }
    /**
     * Acts only when the mode changes. It clears the static keyset registry and sets
     * Keyset.maxKeysets to -1 before telling the native client, so no keyset from the old mode
     * stays behind. Because it calls jniIClient, it cannot run before onCreate has created the
     * client.
     */
    public void setAppMode(int appMode) {
        if (this.appMode != appMode) {
            this.appMode = appMode;
            Keyset.keySets.clear();
            Keyset.maxKeysets = -1;
            jniIClient.setappmode(appMode);
        }

    }
    /**
     * Per-instance limit with its own default of 24. It is separate from the static
     * Keyset.maxKeysets that setAppMode resets.
     */
    private int maxKeysets = 24;

    public void setMaxKeysets(int mk ) { maxKeysets = mk;};
    public int getMaxKeysets() { return maxKeysets;}

    private final String TAG = "CCPanelApp";

    public String prefAppUuid;
    public boolean isEmulatorRunning = false;
    public boolean isTISitaraEVM = false;
    public String connectedUsername = "";
    public AppAudioManager audioManager;
    public float screenDensity;
    public boolean isLeverEmulation = false;

    /**
     * Uses the static instance, so it only works after onCreate has assigned it. It turns
     * collection on or off from the user setting and stores the same value as the text "true" or
     * "false" in a user property.
     */
    public static void sendAnalytics(){
        CCPanelSettings settings = CCPanelSettings.getInstance();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(instance);
        firebaseAnalytics.setAnalyticsCollectionEnabled(settings.shouldSendAnalytics());
        firebaseAnalytics.setUserProperty("google_analytics_automatic_screen_reporting_enabled", String.valueOf(settings.shouldSendAnalytics()));
        Log.e("firebase analytics : ",""+settings.shouldSendAnalytics());
    };

    /**
     * Stops a ringtone that is already playing before calling play, so a new call restarts the
     * sound from the beginning rather than leaving it mid-play.
     */
    public static void playCallRingtone(){
        if(ringtone!=null) {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
            ringtone.play();
        }
    }
    /**
     * Vibrates once for 250 ms. It uses the application context, so any context can be passed in.
     */
    public static void vibrate(@NonNull Context context) {
        Vibrator vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(250);
    }

    /**
     * Order matters. setDefaultValues fills missing preferences from all four XML files without
     * overwriting values the user has stored. audioManager must exist before DemoMode and the
     * native client, which both take its values. The native client must exist before setAppMode.
     * The first periodic update is queued with a 500 ms delay and then keeps itself going from
     * RefreshHandler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_1, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_lq,true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_lq_1, true);
        IVPUser.create(this);

        CCPanelSettings.register(this);
        Log.i(TAG, "Starting");
        instance = this;

        // Counts as an emulator when the product name starts with "sdk_", or when both brand and
        // device start with "generic".
        isEmulatorRunning = (Build.PRODUCT.startsWith("sdk_") ) ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));

        // This flag later makes isTabletSize return true whatever the resources say.
        isTISitaraEVM =(Build.PRODUCT.contains("am57xevm"));

        audioManager = new AppAudioManager(this);
        audioManager.registerBluetoothBroadcastFilters();

        myDemoMode = new DemoMode(context, audioManager);
        myDemoMode.setOnUpdateListener(this);
        myDisconnectPlayer = new LoopRingtonePlayer(this, R.raw.disconnect, 2200);

        myHandler = new Handler();
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // The native client is given mHandler, and RefreshHandler passes APP_MSG_PANEL_EVENT
        // messages back to jniIClient.handleMessage.
        jniIClient = JniIclient.Create(mHandler, this);
        jniIClient.setDeviceAudioSettings(audioManager.nativeAudioSampleRate, audioManager.nativeAudioBufSize);

        // Starts the native client in the mode of the stored active profile.
        setAppMode(CCPanelSettings.getInstance().getActiveProfileType());
        Message msg = new Message();
        msg.what = APP_MSG_LOST_PERIODIC_UPDATE;
        // The periodic message is tagged with tabID -1. RefreshHandler reposts it every 1000 ms
        // after this first 500 ms delay, so one chain runs for the life of the process.
        postMessage(msg, APP_MSG_LOST_FOCUS_TIMEOUT, 500);

        setupWearApi();
        // Connectivity changes reach only receivers registered at run time.
        registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        String path =CCPanelSettings.getInstance().getRingtoneUri();
        // An empty stored path means no ringtone is set up, and ringtone stays null.
        if (!path.isEmpty()) {
            ringtone = RingtoneManager.getRingtone(context, Uri.parse(path));
            if (ringtone != null)
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                        .build());
        }

        sendAnalytics();

        // activityReferences counts activities created minus activities destroyed. When it drops
        // to zero and the last destroy is not a configuration change such as a rotation,
        // MainActivity.selectedItemState goes back to 0, so a real restart begins at the first
        // item.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                activityReferences++;
            }
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                isActivityChangingConfigurations = activity.isChangingConfigurations();
                activityReferences--;
                if (activityReferences == 0 && !isActivityChangingConfigurations) {
                    MainActivity.selectedItemState = 0;
                }
            }
            @Override
            public void onActivityPaused(@NonNull Activity activity) {}
            @Override
            public void onActivityResumed(@NonNull Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
            @Override
            public void onActivityStarted(@NonNull Activity activity) {}
            @Override
            public void onActivityStopped(@NonNull Activity activity) {}
        });
    }

    /**
     * Picks the status bar icon style from the current night mode. Day mode asks for dark icons on
     * a light bar, night mode for light icons. An undefined night mode leaves the bar as it is.
     */
    public  void setStatusBarsTheme(Activity activity) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                activity.getWindow(),
                activity.getWindow().getDecorView()
        );

        // Masking with UI_MODE_NIGHT_MASK keeps only the night-mode bits of uiMode.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                controller.setAppearanceLightStatusBars(true);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                controller.setAppearanceLightStatusBars(false);
                break;
        }
    }

    /**
     * Avoids repeating the maker's name. Manufacturer "Maker" with model "Maker X1" gives "Maker
     * X1", and with model "X1" it also gives "Maker X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns an empty string if the package manager cannot find this package.
     */
    public String getVersion() {
        try {
            PackageInfo  pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    public int getProfileId()
    {
        return CCPanelSettings.getInstance().getActiveProfile();
    }

    /**
     * Saves the profile first, so setAppMode reads the new profile's type. Keysets are cleared
     * only if that type differs from the current mode. The StartActivity update is posted to the
     * main thread, and startActivity is checked when the runnable runs, so a screen that has gone
     * by then is skipped.
     */
    public void changeProfileId(int newProfileId, boolean notifyStartActivity, boolean updateWearable)
    {
        CCPanelSettings.getInstance().setActiveProfile(newProfileId);
        setAppMode(CCPanelSettings.getInstance().getActiveProfileType());
        if (updateWearable) {
            updateStatusToWearable();
        }
        if (notifyStartActivity) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (startActivity != null) {
                        startActivity.updateProfile(newProfileId);
                    }
                }
            });
        }

    }

    /**
     * The Wearable connection callbacks only log. connect() returns at once, and the result
     * arrives later through these callbacks.
     */
    private void setupWearApi() {
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        XLog.d("MainActivity", "onConnected: " + connectionHint);
                    }
                    @Override
                    public void onConnectionSuspended(int cause) {
                        XLog.d("MainActivity", "onConnectionSuspended: " + cause);
                    }
                }).addOnConnectionFailedListener(
                new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        XLog.d("MainActivity", "onConnectionFailed: " + result);
                    }
                }).addApi(Wearable.API).build();

        mGoogleApiClient.connect();
    }
    GoogleApiClient mGoogleApiClient;
    CCWearableListenerService myWearableService;

    /**
     * The wearable service hands itself in here. Until it has done so, updateStatusToWearable can
     * only ask for the service to start.
     */
    void setMyWearableService(CCWearableListenerService service) {
        myWearableService = service;
    }

    /**
     * When no service is registered, startService is called. The status is sent only through a
     * registered instance, so the call that starts the service normally sends nothing, and later
     * calls send once setMyWearableService has run.
     */
    void updateStatusToWearable() {
        if (myWearableService==null) {
            startService(new Intent(this, CCWearableListenerService.class));
        }
        if (myWearableService!=null) {
            myWearableService.sendUpdateStatus();
        }
    }

    private boolean _isConnected = false;
    public boolean isConnected() {
        return _isConnected;
    }

    /**
     * Acts only on a change. It pushes the new state to the wearable and the audio manager. On
     * disconnect it resets every keyset type, so stale labels and indicators are cleared.
     */
    public void setIsConnected(boolean isConnected) {
        if (_isConnected != isConnected) {
            _isConnected = isConnected;
            updateStatusToWearable();
            audioManager.setConnected(isConnected);
            if (!isConnected) {
                Keyset.ResetAll(Keyset.KeysetType.EKSTYPE_ALL);
            }
        }
    }

    private boolean _isConnectionActive = false;
    private boolean _isHybridConnectionActive = false;

    public boolean isConnectionActive() { return _isConnectionActive; }

    public boolean isHybridConnectionActive() {return _isHybridConnectionActive; }

    /**
     * The flag is set inside a block posted to the main thread. It changes only if mainActivity is
     * set when that block runs, and isHybridConnectionActive returns the old value until then.
     */
    public void setHybridConnectionActive(boolean isHybridConnectionActive) {
        if (isHybridConnectionActive)
        {
            Log.i("CCPAnelApp","setHybridConnectionActive " + isHybridConnectionActive);
        }
        executeInMainActivity(()->_isHybridConnectionActive = isHybridConnectionActive);
    }

    /**
     * -1 means there is no main connection. A successful data-ready callback sets it, and a
     * panel-ready callback is compared against it before the app counts as connected.
     */
    public long connectionId = -1;

    /**
     * Acts only on a change. The partial wake lock is held exactly while the connection is active,
     * and the wearable is updated.
     */
    public void setConnectionActive(boolean isActive) {
        if (_isConnectionActive != isActive) {
            _isConnectionActive = isActive;
            setWakeLock(isActive);
            updateStatusToWearable();
        }
    }

    /**
     * Secondary (hybrid) connection state. The credential fields are read when the main connection
     * reports data ready, to log on the second connection. The flags and id are updated from the
     * hybrid data-ready and panel-ready callbacks.
     */
    public class HybridModeInfo
    {
        public long connectionId = -1;
        public boolean isConnected = false;
        public boolean isPanelReady = false;
        public String userName = "";
        public String password = "";
        public String serverAddress = "";
        public int serverPort =0;
    }

    public HybridModeInfo hybridConnectionInfo = new HybridModeInfo();
    /**
     * True only after the system accepted a start request; stopAgentService clears it.
     */
    private boolean serviceStarted = false;

    /**
     * From Android O the service must be started with startForegroundService. The flag is set only
     * when the system returns a component name, so a refused start can be tried again, while calls
     * after a successful start do nothing.
     */
    public void startAgentService() {
        if (!serviceStarted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(getApplicationContext(), PanelService.class);
                if (startForegroundService(serviceIntent) != null) {
                    serviceStarted = true;
                }
            } else {
                Intent serviceIntent = new Intent(getApplicationContext(), PanelService.class);
                if (startService(serviceIntent) != null) {
                    serviceStarted = true;
                }
            }
        }
    }

    /**
     * Returns true when nothing was started or the stop succeeded. If stopService returns false
     * the flag stays true and the method returns false, which performDisconnect reports with a
     * toast.
     */
    public boolean stopAgentService() {
        if (serviceStarted) {
            Intent stopIntent = new Intent(getApplicationContext(), PanelService.class);
            if (stopService(stopIntent)) {
                serviceStarted = false;
                return true;
            }
            return false;
        }
        return true;
    }

    public boolean isServiceStarted() {
        return serviceStarted;
    }

    private PowerManager pm = null;
    private PowerManager.WakeLock wakelock = null;

    /**
     * Holds a partial wake lock, which keeps the CPU running with the screen off, while the
     * connection is active. The lock is created lazily, and isHeld stops a second acquire. It is
     * taken with no timeout, so only setWakeLock(false) frees it. Release also drops the object,
     * so the next lock builds a new one.
     */
    void setWakeLock(boolean lock)
    {
        if (lock)
        {
            if (wakelock == null)
            {
                XLog.v("Clear-com", "Acquiring WakeLock");
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.elnelor.mobile:CCPanelApp");
            }
            if (!wakelock.isHeld())
            {
                wakelock.acquire();
            }
        }
        else
        {
            if(wakelock != null)
            {
                XLog.v("Clear-com", "Releaseing WakeLock");
                wakelock.release();
                wakelock = null;
            }
        }
    }

    private PanelService panelService = null;

    /**
     * The running panel service registers itself. onCallReceived and setMainActivityVisible use it
     * for notifications.
     */
    public void registerServiceInstance(PanelService service) {
        panelService = service;
    }

    /**
     * Clears the reference only if it points to the same instance, so an old service shutting down
     * cannot unregister a newer one.
     */
    public void unRegisterServiceInstance(PanelService service) {
        if (service == panelService) {
            panelService = null;
        }
    }

    private Handler myHandler;


    /**
     * Stores tabID in the message's data bundle, keeping any extras already there. A delay of 0 or
     * less sends the message straight away, and the message must not already be queued.
     */
    void postMessage(Message msg, int tabID, long delayMillis) {
        Bundle extras = msg.getData();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt("tabID", tabID);
        msg.setData(extras);

        if (delayMillis > 0)
            mHandler.sendMessageDelayed(msg, delayMillis);
        else
            mHandler.sendMessage(msg);
    }

    /**
     * True only when there is an active network and it reports connected.
     */
    public boolean isNetworkAvailable() {
        Context context = getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private ActiveActivity     activeActivity;

    /**
     * Clearing the active activity queues APP_MSG_LOST_FOCUS_TIMEOUT after 1000 ms. RefreshHandler
     * takes no action for that code, and periodic updates simply stop reaching an activity while
     * none is set.
     */
    public void setActiveActivity(ActiveActivity activity) {
        XLog.v("Clear-com", "SetActiveActivity " +activity);
        if (activity == null) {
            Message msg = new Message();
            msg.what = APP_MSG_LOST_FOCUS_TIMEOUT;
            msg.arg1 = 0;

            postMessage(msg, APP_MSG_LOST_FOCUS_TIMEOUT, 1000);
        }
        activeActivity = activity;
    }

    /**
     * An empty string means there is no failure; hasAuthenticationFailure checks this.
     */
    private String authenticationFailureMessage = "";
    private boolean willRetryConnection = false;

    public boolean hasAuthenticationFailure() {
        return !authenticationFailureMessage.isEmpty();
    }

    public String getAuthenticationFailureMessage() {
        return authenticationFailureMessage;
    }

    public boolean willRetryConnection() {
        return willRetryConnection;
    }

    /**
     * Turns a native logon result code into user text and starts from the generic "unable to
     * logon" text, which unknown codes keep. For a failed connection to the CPU it checks the
     * network: with a network the server is called unreachable, without one the text says there is
     * no data connection.
     */
    private void handleAuthenticationFailureCode(int errorCode, boolean willRetry) {
        String failureText = getString(R.string.unable_to_logon);
        switch(errorCode) {
            case JniIclient.ECLAUTHRESULT_INVALID_USERNAME:
                failureText = getString(R.string.invalid_user);
                break;
            case JniIclient.ECLAUTHRESULT_USERNAME_IN_USE:
                failureText = getString(R.string.user_already_logged);
                break;
            case JniIclient.ECLAUTHRESULT_CPU_CONNECT_FAILED:
                ConnectivityManager cm = (ConnectivityManager) this.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                failureText = (isConnected) ? (getString(R.string.unable_to_reach_server)) : (getString(R.string.no_data_connection_available));
                break;
            case 5:
                failureText = getString(R.string.invalid_license);
                break;
            case JniIclient.ECLAUTHRESULT_ACCESS_DENIED:
                failureText = getString(R.string.invalid_access_denied);
                break;
            case JniIclient.ECLAUTHRESULT_BLOCKED:
                failureText = getString(R.string.user_blocked);
                break;
        }
        setAuthenticationFailure(failureText, willRetry);
    }

    /**
     * Both fields are set together. When no retry will follow, the connection is marked inactive,
     * which also releases the wake lock. Any pending logon timeout is cancelled in both cases.
     */
    public void setAuthenticationFailure(String authenticationFailureMessage, boolean willRetryConnection) {
        this.authenticationFailureMessage = authenticationFailureMessage;
        this.willRetryConnection = willRetryConnection;
        if (!willRetryConnection) {
            setConnectionActive(false);
        }
        stopLogonTimeout();
    }

    /**
     * Called on a successful data-ready and on disconnect, so an earlier failure is no longer
     * reported.
     */
    private void clearAuthenticationFailure() {
        authenticationFailureMessage = "";
        willRetryConnection = false;
    }


    private MainActivity mainActivity;
    public MainActivity getMainActivity() {  return mainActivity; }

    /**
     * Posts to the main looper and runs the block only if mainActivity is set at that moment;
     * otherwise the block is dropped. Blocks that use mainActivity, such as the mute updates,
     * therefore find it set.
     */
    public void executeInMainActivity(Runnable execBlock)
    {
        new Handler(Looper.getMainLooper()).post(()-> {
            if (mainActivity != null && execBlock != null) {
                execBlock.run();
            }
        });
    }

    /**
     * Kept so events can reach the main screen; callers pass null to clear it.
     */
    public void setMainActivity(MainActivity activity) {
        XLog.v("Clear-com", "SetMainActivity " +activity);
        if (mainActivity != activity) { mainActivity = activity; }
    }

    private StartActivity startActivity;
    public  StartActivity getStartActivity() { return startActivity; }

    /**
     * Read by changeProfileId's posted runnable to forward profile changes.
     */
    public void setStartActivity(StartActivity startActivity) {
        XLog.v("Clear-com", "SetStartActivity " + startActivity);
        if (this.startActivity != startActivity) {
            this.startActivity = startActivity;
        }
    }

    public void setTerminating() { isTerminating = true; }
    public boolean getTerminating() { return isTerminating; }

    /**
     * Reads the isTablet resource flag, which can differ by configuration. The TI Sitara EVM
     * always counts as a tablet.
     */
    public boolean isTabletSize() {
        if (isTISitaraEVM)
            return true;
        return getApplicationContext().getResources().getBoolean(R.bool.isTablet);
    }
    /**
     * Works out the screen diagonal in inches from pixels and dpi. For example, 1200x1920 at 240
     * dpi gives 5 by 8 inches, and sqrt(25+64) is about 9.43. A device is a tablet only if
     * isTabletSize is true and it either has no phone radio or a diagonal of at least 6.8 inches.
     */
    public boolean isTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);// Calculate diagonal
        TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        boolean isTablet = isTabletSize();
        return (Objects.requireNonNull(manager).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE && isTablet) || (screenInches >= 6.8 && isTablet);
    }
    /**
     * Starts as hidden, so the first visible report counts as a change.
     */
    private boolean mIsMainActivityHidden = true;

    /**
     * The stored value is "hidden", so visible == mIsMainActivityHidden means the state is
     * changing. On becoming visible it clears notification 103, the id onCallReceived uses for
     * incoming calls.
     */
    public void setMainActivityVisible(boolean visible)
    {
        // The notification is cleared and the wearable updated only on change.
        if (visible == mIsMainActivityHidden) {
            if (visible) {
                if (panelService != null) {
                    panelService.clearNotification(103);
                }
            }
            updateStatusToWearable();
        }

        mIsMainActivityHidden = !visible;
    }

    public boolean isMainActivityHidden() {
        return mIsMainActivityHidden;
    }

    /**
     * Alerts about an incoming call in one of two ways. With the main screen visible it plays the
     * ringtone and vibrates if the user enabled that. With it hidden it posts notification 103
     * through the registered panel service instead.
     */
    private void onCallReceived() {
        CCPanelSettings settings = CCPanelSettings.getInstance();
        Context context = getApplicationContext();
        if (!isMainActivityHidden()) {
            playCallRingtone();
            if (settings.usesVibrateNotification()) {
                vibrate(context);
            }
        } else {
            panelService.notifyEvent(103, getString(R.string.new_call_notification));
        }
    }

    // Sets the mic muted status and updates the UI if it changed
    void setMicMute(boolean isMuted) {
        if (audioManager.setMicMute(isMuted)) {
            executeInMainActivity(()-> mainActivity.updateMicMuteStatus());
        }
    }

    // Sets the volume muted status and updates the UI if it changed
    void setVolumeMute(boolean isMuted) {
        // Turns off demo mode's automatic unmute before applying the user's choice, so the demo
        // does not undo a mute the user set.
        myDemoMode.disableAutoUnMute();
        if (audioManager.setVolumeMute(isMuted)) {
            executeInMainActivity(() -> mainActivity.updateVolumeMuteStatus());
        }
    }

    /**
     * Wake lock and logon timeout are cleared even when no service runs. With a service, the steps
     * run in order: stop the disconnect sound, clear the failure, unmute, drop audio focus, log
     * off natively, mark disconnected (which resets keysets), stop the demo, and stop the service.
     * If stopping the service fails, it returns false before the wearable update, the stored
     * passcode and serial are cleared, and isLicensed is reset.
     */
    public boolean performDisconnect() {
        // The connection is marked inactive directly, without setConnectionActive, so the wake
        // lock is released here.
        _isConnectionActive = false;
        setWakeLock(false);
        stopLogonTimeout();
        if (isServiceStarted()) {
            XLog.v("MainActivity", "Trying to logoff");
            myDisconnectPlayer.stop();
            clearAuthenticationFailure();
            setMicMute(false);
            setVolumeMute(false);
            audioManager.setAudioFocus(false);
            jniIClient.logoff(false);
            setIsConnected(false);
            connectedUsername = "";
            myDemoMode.stop();
            if (!stopAgentService()) {
                Toast.makeText(this, R.string.cannot_stop_service, Toast.LENGTH_LONG).show();
                return false;
            }
            updateStatusToWearable();
            CCPanelSettings settings = CCPanelSettings.getInstance();
            settings.setLastPasscode("");
            settings.setLastMatrixSerial("");
        }
        // Set straight back to true without going through updateLicence, so no demo start or stop
        // is posted here.
        isLicensed = true;
        return true;
    }

    /**
     * Starts as licensed; updateLicence changes it and switches demo mode to match.
     */
    private boolean isLicensed = true;

    /**
     * Acts only on a change. The posted runnable reads isLicensed when it runs, so after quick
     * flips it applies the latest value: licensed stops the demo, unlicensed starts it with
     * Constants.isDemoMode().
     */
    public void updateLicence(boolean licensed) {
        if(isLicensed!=licensed){
            isLicensed = licensed;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isLicensed) {
                        myDemoMode.stop();
                    } else if (isLicensed == false) {
                        myDemoMode.start(Constants.isDemoMode());
                    }
                }
            });
        }
    }

    /**
     * Turns one native callback into app state, chosen by the "callback_type" int in the message
     * data; types not listed are ignored. Each case reads its own bundle keys.
     */
    public void handlePanelEvent(Message msg) {
        Bundle extras = msg.getData();
        int callback_type = extras.getInt("callback_type");

        switch (callback_type) {
            case JniIclient.CBTYPE_DATAREADY: { // data ready
                int status = extras.getInt("drStatus");

                // A nonzero drIsSecondary marks a callback for the hybrid connection, which is
                // handled apart from the main one.
                boolean isHybridCallback = (extras.getInt("drIsSecondary") != 0);
                long connId = extras.getLong("drConnectionId");

                if (!isHybridCallback)
                {
                    XLog.v("CCPanelApp", "DataReady Main connection with id " + connectionId + " status:" + status);
                    // A nonzero status means the main connection is up. It stores the id and
                    // clears the timeout and failure, but the app counts as connected only once
                    // PANELREADY arrives with this id. If hybrid mode is on, the second logon
                    // starts here with the saved credentials.
                    if (status != 0)
                    {
                        connectionId = connId;
                        stopLogonTimeout();
                        clearAuthenticationFailure();
                        connectedUsername = CCPanelSettings.getInstance().getUsername();
                        myDisconnectPlayer.stop();
                        if(_isHybridConnectionActive)
                        {
                            int serverPort = hybridConnectionInfo.serverPort;
                            String serverAddress = hybridConnectionInfo.serverAddress;
                            String userName = hybridConnectionInfo.userName;
                            String password = hybridConnectionInfo.password;

                            XLog.v("CCPanelApp", "Hybrid logon to s:" + serverAddress + " u:" + userName);
                            jniIClient.logon(serverAddress, serverPort, userName, password, CCPanelSettings.CONNECTION_TYPE_ECLIPSE, null);
                        }
                    }else if(isConnected()){
                        connectionId = -1;
                        setIsConnected(false);
                        myDisconnectPlayer.start();

                        if(_isHybridConnectionActive)
                        {
                            jniIClient.logoff(true);
                            hybridConnectionInfo.isConnected= false;
                        }
                    }
                }else
                {
                    // Hybrid connection update
                    if (_isHybridConnectionActive)
                    {
                        XLog.v("CCPanelApp", "DataReady Hybrid connection with id " + connId + " status:" + status);
                        if (status != 0 )
                        {
                            hybridConnectionInfo.connectionId = connId;
                            hybridConnectionInfo.isConnected = true;
                        } else
                        {
                            hybridConnectionInfo.connectionId = -1;
                            hybridConnectionInfo.isConnected = false;
                            hybridConnectionInfo.isPanelReady = false;
                            Keyset.ResetAll(Keyset.KeysetType.EKSTYPE_EHX);
                        }
                    }
                }
            }
            break;
            case JniIclient.CBTYPE_PANELREADY: { // panel ready
                // Checked against both the main and the hybrid id, so one callback can mark either
                // connection ready. Silence suppression is applied again on every panel-ready in
                // EHX mode.
                int firedConnId = extras.getInt("connectionId");
                XLog.v("CCPanelApp", "PanelReady, connectionID: " + firedConnId);
                if (firedConnId == connectionId)
                {
                    setIsConnected(true);
                    audioManager.updateAudioManagerOnFocusChange();
                }

                if (isHybridConnectionActive() && firedConnId == hybridConnectionInfo.connectionId)
                {
                    XLog.v("CCPanelApp", "Setting Secondary Connection PanelReady");
                    hybridConnectionInfo.isPanelReady = true;
                }
                if(appMode == CCPanelSettings.APP_MODE_EHX) {
                    jniIClient.ecldspsilencedetection(CCPanelSettings.getInstance().isSilenceSuppressing());
                }
            }
            break;

            case JniIclient.CBTYPE_ECLINDICATOR: { // indicator update
                int nGlobalKey = extras.getInt("piGlobalKey");
                int nInd = extras.getInt("piIndicator");
                int nValue = extras.getInt("piValue");
                int nFlashRate = extras.getInt("piFlashRate");

                // Clearing the two low bits maps a group key to its keyset id. For example,
                // 0x1001000D becomes 0x1001000C, and 0x107 becomes 0x104.
                int nKeysetKey = (nGlobalKey & 0xffff_fffc); // to match group keys with keyset ids

                XLog.v("Clear-Com", "GotIndicator for (" + nGlobalKey
                        + ") Ind:" + nInd
                        + " value:" + nValue
                        + " rate:" + nFlashRate);
                // The wearable shows the default reply key and the first keyset, so it is updated
                // only for those keys.
                if ((nGlobalKey == Keyset.defaultReplyGlobalKey) || (Keyset.keySets.get(0).getGlobalKey() == nKeysetKey)) {
                    updateStatusToWearable();
                }

                // The lookup uses the masked id, and indicators for unknown keysets are dropped.
                Keyset keySet = Keyset.GetKeySet(nKeysetKey);
                if (keySet != null ){
                    keySet.updateIndicator();
                }
            }
            break;

            case JniIclient.CBTYPE_ECLTEXT: { // text update
                int nGlobalKey = extras.getInt("ptGlobalKey");
                String nText = extras.getString("ptText");

                // Unlike indicators, text updates use the global key unmasked for the lookup and
                // the wearable check.
                Keyset keySet = Keyset.GetKeySet(nGlobalKey);

                if ((nGlobalKey == Keyset.defaultReplyGlobalKey) || (Keyset.keySets.get(0).getGlobalKey() == nGlobalKey)) {
                    updateStatusToWearable();
                }

                if(keySet != null) {
                    keySet.setText(nText);
                }
            }
            break;

            case JniIclient.CBTYPE_ECLCALL: { // call state
                int isCallSet = extras.getInt("isCallSet");
                XLog.v("Clear-com", "Call received " + isCallSet);
                // Only a value of exactly 1 raises the alert, and other values do nothing.
                if (isCallSet == 1) {
                    onCallReceived();
                }
            }
            break;

            case 104: { // license state
                boolean licensed = extras.getBoolean("isLicensed");
                XLog.v("CCPanelApp", "EclLicense isLicensed=" + licensed);
                // Saves the matrix serial and passcode and stores the native licence flag in the
                // promo preferences before deciding.
                CCPanelSettings settings = CCPanelSettings.getInstance();
                settings.setLastMatrixSerial(extras.getString("serialNumber"));
                settings.setLastPasscode(extras.getString("matrixCode"));
                SharedPreferences promoPrefs = MobileApp.instance.getSharedPreferences(getString(R.string.promo_preference), 0);
                promoPrefs.edit().putBoolean(MobileApp.instance.getString(R.string.license), licensed).apply();
                Set<String> promoCodes = promoPrefs.getStringSet(getString(R.string.promo_code), new HashSet<>());
                boolean ehxLicense = promoPrefs.getBoolean(getString(R.string.ehx_license), false);

                // a stored promo code matching the active one counts as licensed
                boolean hasPromoLicense = false;
                for (String promoCode : promoCodes) {
                    if (CCPanelSettings.getInstance().getPromoCode().equalsIgnoreCase(promoCode) && ehxLicense) {
                        hasPromoLicense = true;
                        break;
                    }
                }
                updateLicence(hasPromoLicense || licensed);
            }
            break;

            case JniIclient.CBTYPE_ECL_AUTHENTICATION_FAILED: { // logon failure
                int errorCode = extras.getInt("errorCode");
                boolean willRetry = extras.getBoolean("willRetry");
                handleAuthenticationFailureCode(errorCode, willRetry);
            }
            break;

            case JniIclient.CBTYPE_KSUPDATE: { //for LQ/ Audio over Lan (Channels)

                Bundle extra = msg.getData();
                int globalKey = extra.getInt("piGlobalKey");
                long confId = extra.getLong("plConfId");
                int[] types = new int[4];
                types[0] = extra.getInt("piKType0");
                types[1] = extra.getInt("piKType1");
                types[2] = extra.getInt("piKType2");
                types[3] = extra.getInt("piKType3");
                String label = extra.getString("ptLabel");

                XLog.v("CCPanelApp", "KSUpdate k:" + globalKey + " l:" + label);

                Keyset keySet = Keyset.GetKeySet(globalKey);
                // Outside EHX mode the keysets are channel keysets, so the label, four key types
                // and conference id are applied through the ChannelKeyset cast.
                if(appMode != CCPanelSettings.APP_MODE_EHX) {
                    keySet.setText(label);
                    ((ChannelKeyset) keySet).setKeysType(types[0], types[1], types[2], types[3]);
                    ((ChannelKeyset) keySet).setConference(confId);
                }

            }
            break;

            case JniIclient.CBTYPE_KSINDICATOR: { //for LQ/ Audio over Lan (Channels)

                Bundle extra = msg.getData();
                int globalKey = extra.getInt("piGlobalKey");
                int indicator = extra.getInt("piIndicator");
                int state = extra.getInt("piState");

                XLog.v("CCPanelApp", "KSIndicator k:" + globalKey + " i:" + indicator + " s:" + state);

                Keyset keySet0 = Keyset.GetKeySet(globalKey);
                // An unknown key ends handling here; the return leaves handlePanelEvent at once.
                if(keySet0==null){
                    return;
                }
                ChannelKeyset keySet = (ChannelKeyset) keySet0;
                // A nonzero CALL indicator raises the call alert. An RMK indicator first runs
                // rmk() on the keyset, and then every indicator is stored and sent to the
                // wearable.
                if(indicator == Keyset.ChannelIndicator.CALL && state != 0)
                {
                    onCallReceived();
                }

                if(indicator == Keyset.ChannelIndicator.RMK)
                {
                    keySet.rmk();
                }

                keySet.updateIndicator(indicator, state);
                updateStatusToWearable();

            }
            break;
            case JniIclient.CBTYPE_KSREPLYUPDATE:{ // call indicator update
                // Skipped entirely while hybrid mode is active.
                if(!_isHybridConnectionActive){
                    Bundle extra = msg.getData();
                    int topKey = extra.getInt("piTopKey");
                    int topState = extra.getInt("piTopState");
                    int leftState = extra.getInt("piLeftState");
                    int rightState = extra.getInt("piRightState");


                    // The call label keyset is the channel reply key, 0x1001000c.
                    Keyset callLabelSet = Keyset.GetKeySet(Keyset.channelReplyGlobalKey);

                    if(callLabelSet!=null){
                        // A nonzero top state copies the label of the keyset named by piTopKey
                        // onto the reply keyset, and zero clears that label.
                        if(topState != 0){ //on !0, off 0
                            Keyset topKeySet = Keyset.GetKeySet(topKey);
                            callLabelSet.setText(topKeySet.getLabel());
                        }else{
                            callLabelSet.setText("");
                        }

                        updateStatusToWearable();
                    }
                }
            }
            break;
        }
    }

    /**
     * Forwarded only while a main activity is registered.
     */
    @Override
    public void onDemoUpdate(DemoMode demoMode) {
        if (mainActivity != null) {
            mainActivity.onDemoUpdate(demoMode);
        }
    }

    /**
     * With a main screen, it backs out through that screen's performBack. Without one, it
     * disconnects directly.
     */
    @Override
    public void onDemoDisconnect(DemoMode demoMode) {
        if (mainActivity != null) {
            mainActivity.performBack();
        } else {
            performDisconnect();
        }
    }


    /**
     * Loops the disconnect sound with a 2200 ms value. It starts when the main link drops, and
     * stops on reconnect or disconnect.
     */
    public LoopRingtonePlayer myDisconnectPlayer;
    public DemoMode myDemoMode;


    /**
     * Runs on the looper mHandler was bound to. Codes of 0 or more, which include panel events, go
     * to the active activity after any panel handling. Negative codes are internal.
     */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle extras = msg.getData();
            int tabID = extras.getInt("tabID");

            if (msg.what == APP_MSG_PANEL_EVENT) {
                jniIClient.handleMessage(msg);
                handlePanelEvent(msg);
            }
            //capture periodic update for update of active tab
            if (msg.what >= 0) {
                if (activeActivity !=null) {
                    activeActivity.processMessage(msg);
                }
            } else {
                if (msg.what == APP_MSG_LOST_FOCUS_TIMEOUT) {
                    if (activeActivity !=null) {
                    }
                } else if (msg.what == APP_MSG_LOST_PERIODIC_UPDATE) {
                    // Each tick polls native status and refreshes the audio context, sends code 2
                    // to the active activity, then queues the next tick 1000 ms later.
                    jniIClient.updateStatus();
                    audioManager.setAudioContext();
                    if ( activeActivity !=null) {
                        Message ulmsg = new Message();
                        ulmsg.what = 2;

                        activeActivity.processMessage(ulmsg);
                    }
                    Message nMsg = new Message();
                    nMsg.what = APP_MSG_LOST_PERIODIC_UPDATE;
                    postMessage(nMsg, APP_MSG_LOST_FOCUS_TIMEOUT, 1000);
                }
            }
        }

        /**
         * Removes queued code-0 messages and posts an empty one after the delay. Code 0 is
         * APP_MSG_PANEL_EVENT, so handleMessage routes it like a panel event.
         */
        public void sleep(long delayMillis) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    /**
     * Restarting cancels any earlier timer first, so only one 20 second timeout is ever pending.
     * It is cancelled on data ready, on an authentication failure and on disconnect.
     */
    public void startLogonTimeout() {
        stopLogonTimeout();
        myHandler.postDelayed(onLogonTimeout, 20_000);
    }
    private void stopLogonTimeout() {
        myHandler.removeCallbacks(onLogonTimeout);
    }
    private Runnable onLogonTimeout = new Runnable() {
        @Override
        public void run() {
            handleLogonTimeout();
        }
    };
    /**
     * The message depends on the network and the mode: EHX mode names the matrix, other modes name
     * LQ. It is recorded as a failure that will retry, so the connection stays active, and the
     * main screen is told if it is registered.
     */
    private void handleLogonTimeout() {
        String message;
        if (isNetworkAvailable()) {
            message = (appMode == CCPanelSettings.APP_MODE_EHX) ? getString(R.string.problem_connecting_to_matrix) : getString(R.string.problem_connecting_to_LQ);
        } else {
            message = getString(R.string.no_data_connection_available);
        }
        setAuthenticationFailure(message, true);
        if (mainActivity != null) {
            mainActivity.handleLogonTimeout();
        }
    }
    /*****************Activity Lifecycle***************/
    private int activityReferences = 0;
    private boolean isActivityChangingConfigurations = false;
}
