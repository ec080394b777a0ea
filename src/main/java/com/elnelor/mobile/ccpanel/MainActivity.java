package com.elnelor.mobile.ccpanel;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The panel screen: the connection's keysets in a grid, the reply key, mic and speaker mute, the
 * audio device choice, the demo countdown and disconnect.
 */
public class MainActivity extends BaseActivity implements ActiveActivity, AudioDeviceChangeListener {

    /**
     * The audio device chosen here, in AppAudioManager.AudioDevice order: 0 auto, 1 speaker, 2 wired
     * headset, 3 bluetooth.
     */
    public static int selectedItemState = 0;
    public static boolean bluetoothDeviceSelectedState = false;

    private static final int VISIBLE_ROWS = 4;

    private CCPanelApp myApp;
    private KeysetsAdapter keysetsAdapter;
    private TextView userView;
    private TextView statusView;
    private TextView demoView;
    private Button micButton;
    private Button speakerButton;
    private Spinner audioDeviceSpinner;

    /**
     * The app's panel events look keysets up by global key (and read the first one), so they must
     * exist before the logon: the connection's keysets, then the reply keyset last, which the grid
     * leaves out.
     */
    static void createKeysets(CCPanelApp app) {
        // Clearing first lets a repeated call rebuild the list without duplicates.
        Keyset.keySets.clear();
        boolean ehx = app.getAppMode() == CCPanelSettings.APP_MODE_EHX;
        Keyset.currentReplyGlobalKey = ehx ? Keyset.defaultReplyGlobalKey : Keyset.channelReplyGlobalKey;
        // Channel keysets exist only outside EHX mode. With 3 keysets their ids are 0x10000001 to
        // 0x10000003, and they come first, so keySets.get(0) is the first channel keyset in that
        // mode.
        for (int i = 0; i < app.getMaxKeysets() && !ehx; i++) {
            Keyset.keySets.add(new ChannelKeyset(0x10000001 + i, "", false));
        }
        // EHX keysets: the main connection's in EHX mode, the hybrid (secondary) one's otherwise.
        // Keyset ids go in steps of four keys from 0x10000, leaving out the reply key's 0x1000C.
        for (int i = 0; i < app.getMaxKeysets(); i++) {
            // With 4 keysets the ids are 0x10000, 0x10004, 0x10008 and 0x10010.
            Keyset.keySets.add(new EHXKeyset(0x10000 + 4 * (i < 3 ? i : i + 1), ehx, "", false));
        }
        Keyset.keySets.add(ehx ? new EHXKeyset(Keyset.currentReplyGlobalKey, true, "", false)
                : new ChannelKeyset(Keyset.currentReplyGlobalKey, "", false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (CCPanelApp) getApplication();
        // Keysets are created only when none exist, so a recreated screen, such as after rotation,
        // keeps the existing keysets and their state.
        if (Keyset.keySets.isEmpty()) {
            createKeysets(myApp);
        }
        setContentView(R.layout.panel_screen);
        myApp.setStatusBarsTheme(this);

        // Landscape shows two keysets per row and portrait shows one.
        int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
        RecyclerView keysetsView = findViewById(R.id.panel_keysets);
        keysetsView.setLayoutManager(new GridLayoutManager(this, columns));
        // A changed keyset is redrawn in its own view: a change animation swaps in another view and
        // cancels the touch of a key that is held.
        keysetsView.setItemAnimator(null);
        keysetsAdapter = new KeysetsAdapter(this, VISIBLE_ROWS, columns, Keyset.keySets);
        keysetsView.setAdapter(keysetsAdapter);
        keysetsView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            keysetsAdapter.setSize(right - left, bottom - top);
            // The update is posted rather than run here, because the RecyclerView must not change
            // its adapter while it computes a layout.
            v.post(keysetsAdapter::updateIfSizeChanged);
        });
        for (Keyset keyset : Keyset.keySets) {
            // The reply keyset's listener is set again below to the reply view; that must stay
            // after this loop.
            keyset.setKeysetListener(keysetsAdapter);
        }

        Keyset reply = Keyset.GetKeySet(Keyset.currentReplyGlobalKey);
        ReplyKeyView replyKeyView = findViewById(R.id.panel_reply);
        replyKeyView.setKeyset(reply);
        reply.setKeysetListener(replyKeyView);
        replyKeyView.setAlwaysVisible(CCPanelSettings.getInstance().isReplyKeyAlwaysVisible());
        // Draws the reply key once now rather than waiting for its first change.
        replyKeyView.onKeysetChanged(reply);

        userView = findViewById(R.id.panel_user);
        statusView = findViewById(R.id.panel_status);
        demoView = findViewById(R.id.panel_demo);
        micButton = findViewById(R.id.panel_mic);
        micButton.setOnClickListener(v -> myApp.setMicMute(!myApp.audioManager.isMicMuted));
        speakerButton = findViewById(R.id.panel_speaker);
        speakerButton.setOnClickListener(v -> myApp.setVolumeMute(!myApp.audioManager.isVolumeMuted));
        findViewById(R.id.panel_disconnect).setOnClickListener(v -> performBack());

        audioDeviceSpinner = findViewById(R.id.panel_audio_device);
        // Restored before the listener is attached. The later onItemSelected for this position
        // equals selectedItemState and applies nothing.
        audioDeviceSpinner.setSelection(selectedItemState);
        audioDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != selectedItemState) {
                    selectedItemState = position;
                    // Spinner positions must be in AudioDevice order, since the position indexes
                    // values().
                    myApp.audioManager.applyAudioDevice(AppAudioManager.AudioDevice.values()[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        AppAudioManager.setAudioDeviceChangeListener(this);
        myApp.audioManager.setActivityContext(this);

        myApp.setMainActivity(this);
        updateMicMuteStatus();
        updateVolumeMuteStatus();
        updateConnectedUserName();
        onDemoUpdate(myApp.myDemoMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        myApp.setActiveActivity(this);
        myApp.setMainActivityVisible(true);
    }

    @Override
    protected void onPause() {
        myApp.setActiveActivity(null);
        myApp.setMainActivityVisible(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A newer panel screen may already have registered itself before this one is destroyed, so
        // only its own registrations are cleared.
        if (myApp.getMainActivity() == this) {
            myApp.setMainActivity(null);
            AppAudioManager.setAudioDeviceChangeListener(null);
        }
        keysetsAdapter.detach();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        performBack();
    }

    /**
     * Disconnects and goes back to the start screen.
     */
    public void performBack() {
        // When the disconnect returns false, the screen stays. The start screen is launched only
        // if none exists; otherwise finishing returns to it.
        if (myApp.performDisconnect()) {
            if (myApp.getStartActivity() == null) {
                startActivity(new Intent(this, StartActivity.class));
            }
            finish();
        }
    }

    @Override
    public void processMessage(Message message) {
        // what 2 is the app's periodic update
        if (message.what == 2) {
            keysetsAdapter.processUITimer();
            // A logon failure message takes precedence over "connecting", and a connected panel
            // shows nothing.
            statusView.setText(myApp.hasAuthenticationFailure() ? myApp.getAuthenticationFailureMessage()
                    : myApp.isConnected() ? "" : getString(R.string.panel_connecting));
            updateConnectedUserName();
        }
    }

    public void handleLogonTimeout() {
        statusView.setText(myApp.getAuthenticationFailureMessage());
    }

    /**
     * Shows the demo countdown while one runs. The demo listener may pass null, so the app's
     * DemoMode is read.
     */
    public void onDemoUpdate(DemoMode demo) {
        int countdown = myApp.myDemoMode.getCountdown();
        // A countdown of 0 hides the view; the text is still set.
        demoView.setVisibility(countdown > 0 ? View.VISIBLE : View.GONE);
        demoView.setText(getString(R.string.panel_demo_countdown, countdown));
    }

    public void updateMicMuteStatus() {
        micButton.setText(myApp.audioManager.isMicMuted ? R.string.panel_mic_muted : R.string.panel_mic_on);
        micButton.setActivated(myApp.audioManager.isMicMuted);
        keysetsAdapter.updateIcons();
    }

    public void updateVolumeMuteStatus() {
        speakerButton.setText(myApp.audioManager.isVolumeMuted ? R.string.panel_speaker_muted : R.string.panel_speaker_on);
        speakerButton.setActivated(myApp.audioManager.isVolumeMuted);
        keysetsAdapter.updateIcons();
    }

    public void updateAllKeys(String from) {
        keysetsAdapter.updateAllKey(from);
    }

    public void updateConnectedUserName() {
        userView.setText(myApp.connectedUsername);
    }

    @Override
    public void onAudioDeviceChanged(String deviceName) {
        // deviceName must be an AudioDevice constant name, or valueOf throws. The spinner listener
        // then stores the new position and applies that device.
        audioDeviceSpinner.setSelection(AppAudioManager.AudioDevice.valueOf(deviceName).ordinal());
    }
}
