/*
 * Turns the watch into a remote control panel for a paired phone app. Touches, the rotary crown
 * and the arrow and mute buttons become short text commands sent over the Wearable MessageClient.
 * The phone answers with a comma-separated status that is parsed into panelStatus and the label
 * fields, and updateDisplay then redraws every view from that state. onResume registers the
 * message and capability listeners and calls getConnectedNodes, which caches the first nearby node
 * in nodeId and asks for a fresh status; onPause releases held keys and unregisters. When
 * myApp.isEmulatorRunning is set, the handlers flip panelStatus locally and sendMessage sends
 * nothing, so the screen can be tried without a phone.
 */
package com.elnelor.mobile.ccpanel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.input.RotaryEncoder;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnelor.mobile.ccpanel.common.Constants;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WearMainActivity extends WearableActivity implements MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener {

    private static final long CONNECTION_TIME_OUT_MS = 1000;
    /**
     * Shared formatter for the ambient clock: 24-hour hours and minutes, fixed to the US locale so
     * digits do not depend on device settings.
     */
    private static final SimpleDateFormat AMBIENT_DATE_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);
    private static String IS_CONNECTED = "is_connected";
    /**
     * osVersion and sdkVersion are read once when the activity is constructed and are only written
     * to the onCreate log line.
     */
    String osVersion = Build.VERSION.RELEASE;
    int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Filled from the configuration in onCreate before setupView runs; it picks the round or
     * square sizing branch there.
     */
    private boolean isRound;
    private TextView mClockView;
    private TextView mTextView;
    private TextView mReplyLabel;
    private LinearLayout mContainerView;
    private LinearLayout mGreenCircle;

    private LinearLayout mReply;
    private LinearLayout mProfileView;
    private LinearLayout mMicMute;
    private LinearLayout mSpeakerMute;
    private LinearLayout mLogOff;
    private ImageView mMicMuteImgView;
    private ImageView mSpeakerMuteImgView;
    private ImageView mLogOffImgView;
    private ImageView  mPrevKey;
    private ImageView  mNextKey;

    private ImageView  mLeftKey;
    private ImageView  mRightKey;
    private TextView mProfileLabel;

    private FrameLayout mMainButtonFrame;

    /**
     * When true, the central button stands for the "first key": it sends FIRSTKEY messages and
     * shows firstKeyLabelText instead of the reply label. The side keys and the rotary crown
     * toggle it, and it is forced back to false when the phone reports the panel disconnected,
     * when the first-key label is empty, or when a ring arrives in ambient mode.
     */
    private boolean isShowingFirstKey = false;

    /**
     * Copies of the phone's mute flags, refreshed from panelStatus on every new status; the mute
     * buttons read them to choose which text to send.
     */
    private boolean isMicMuted = false;
    private boolean isSpeakerMuted = false;
    /**
     * Copied from STATUS_APP_READY_IDX; while true, the flasher skips its periodic ambient
     * vibration.
     */
    private boolean isMobileAppActive = false;

    /**
     * Set only by testAudioCapabilities; hasSpeaker and hasMicrophone are only ever set to true,
     * and isAudioActivated records whether communication mode was switched on, so deactivateAudio
     * undoes it once.
     */
    private boolean hasSpeaker = false;
    private boolean hasMicrophone = false;
    private boolean isAudioActivated = false;
    /**
     * Mirrors STATUS_REPLY_ON_IDX from the last status; it keeps a second REPLYKEYDOWN from being
     * sent while the phone already reports the key down, and tells onPause whether a REPLYKEYUP is
     * owed.
     */
    private boolean isReplyKeyDown = false;

    /**
     * Set from the launch intent's "reply" extra. If a ring starts flashing while it is still
     * true, startFlasher sends one KEYDOWN. The 5 s timer from onCreate, onPause and startFlasher
     * all clear it.
     */
    private boolean autoConnectisRequested = false;
    /**
     * Indexed by the Constants.STATUS_*_IDX positions; it starts all false, is overwritten
     * position by position in onMessageReceived, and clearState resets it.
     */
    private boolean[] panelStatus = new boolean [Constants.STATUS_SIZE];

    private String profileLabelText = "";
    /**
     * Id of the first nearby connected node, or null when no phone is known. sendMessage drops
     * messages and starts a new lookup while it is null, and updateDisplay draws the grey button
     * in that state. In emulator mode clearState puts a fixed text here so the null checks pass.
     */
    private String nodeId;
    private String replyLabelText = "";
    private String firstKeyLabelText = "";

    /**
     * isFirstKeyEnabled is true only while connected with a non-empty first-key label, or in
     * emulator mode. isFirstKeyDown mirrors STATUS_KEY_1_RED_IDX and blocks duplicate FIRSTKEYDOWN
     * messages.
     */
    private boolean isFirstKeyEnabled = false;
    private boolean isFirstKeyDown = false;
    private ProgressBar mProgressSpinner;
    private CCWearApp myApp;

    private final String TAG = "WearMainActivity";
    /**
     * Color.argb takes alpha first, so 0xEE colours are nearly opaque while the idle reply colour
     * at alpha 0x88 is roughly half transparent over the container background.
     */
    private final int colorStartButtonNormal = Color.argb (0xEE, 0x44, 0x44, 0xCC );
    private final int colorStartButtonBorder = Color.rgb (0xFF, 0xFF, 0xFF  );

    private final int colorReplyButtonNormal = Color.argb (0xEE, 0x28, 0x00, 0x00);
    private final int colorReplyButtonIdle = Color.argb (0x88, 0x10, 0x00, 0x00);

    private final int colorReplyButtonPressed = Color.argb (0xEE, 0xFF, 0x00, 0x00);
    private final int colorReplyButtonBorder = Color.rgb (0x88, 0x00, 0x00);

    private final int colorFirstKeyNormal = Color.argb (0xEE, 0x38, 0x00, 0x00);
    private final int colorFirstKeyPressed = Color.argb (0xEE, 0xFF, 0x00, 0x00 );

    private final int colorFirstKeyBorder = Color.rgb (0x77, 0x00, 0x00);

    /**
     * Recomputed on every ACTION_UP of the central button: true when the press lasted more than
     * 250 ms, which makes the key-up message unconditional.
     */
    private boolean longPressedOnReply = false;

    /**
     * rotaryValue accumulates scaled crown movement in one direction, and rotarydirection holds
     * the sign of that run (-1, 0 or 1).
     */
    private float rotaryValue = 0.0f;
    private int rotarydirection = 0;
    private final boolean oldKeyGesture = false;

    /**
     * Only redraws from the current state; onCreate calls it after setupView and onResume calls it
     * again, so the views match the state on every return to the foreground.
     */
    void initView(){
            updateDisplay();
    }

    @Override
    protected void onResume () {
        // Marks the app visible; in emulator mode each resume starts from fresh demo state. The
        // listeners added here are removed in onPause, so messages are only handled while the
        // screen is in front. getConnectedNodes then resolves the phone again and requests a
        // current status.
        super.onResume ();

        myApp.isVisible = true;
        if (myApp.isEmulatorRunning) {
            clearState ();
        }

        if( mContainerView != null ) {
            initView();
        }

        Wearable.getMessageClient (this).addListener (this);
        Wearable.getCapabilityClient(this).addListener(this, Uri.parse("wear://"), CapabilityClient.FILTER_PREFIX);
        getConnectedNodes();
    }


    @Override
    protected void onPause () {
        super.onPause ();
        myApp.isVisible = false;
        // Clearing the auto-connect request here means a ring that starts after the user leaves is
        // not answered with KEYDOWN on a later resume.
        autoConnectisRequested = false;
        Log.i (TAG, "Paused");
        // A ring still flashing starts again from updateDisplay when the screen resumes.
        cancelFlasher();

        // Keys the phone still reports as held are released before leaving, because once paused
        // the touch listener can no longer deliver their ACTION_UP.
        if( nodeId != null ) {
            if( isReplyToggleEnabled ) {
                if (isFirstKeyDown) {
                    sendMessage(Constants.REPLY_KEYS_PATH, "FIRSTKEYUP");
                }

                if (isReplyKeyDown) {
                    sendMessage(Constants.REPLY_KEYS_PATH, "REPLYKEYUP");
                }
            }
        }

        // The removals pair with the listener additions in onResume.
        Wearable.getMessageClient(this).removeListener(this);
        Wearable.getCapabilityClient(this).removeListener(this);

    }

    /**
     * Gates both the auto-connect launch extra in onCreate and the release of held keys in
     * onPause.
     */
    private boolean isReplyToggleEnabled = true;



    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);


        // The cast requires the application class to be CCWearApp; it supplies the shared flags
        // isVisible, isEmulatorRunning and isAndroidWear1 and the setAudioFocus call.
        myApp=(CCWearApp)this.getApplication();

        Intent intent = getIntent();
        if( isReplyToggleEnabled ) {
            // A launch with "reply" set asks to answer a ring automatically; the posted runnable
            // withdraws that request after 5000 ms, so only a ring that starts flashing within
            // that window triggers KEYDOWN.
            autoConnectisRequested = intent.getBooleanExtra ("reply", false);
            if (autoConnectisRequested) {
                Handler myHandler = new Handler ();
                myHandler.postDelayed (new Runnable() {
                    @Override
                    public void run() {
                        if( autoConnectisRequested ) {
                            autoConnectisRequested = false;
                        }
                    }
                    }, 5000);
            }
        }

        // The configuration sizes are in dp; setupView uses the height to scale the main button
        // and compares width and height to detect a chin.
        int screenHeight = getResources().getConfiguration().screenHeightDp;
        int screenWidth = getResources().getConfiguration().screenWidthDp;

        Log.i (TAG, "onCreate os: "+osVersion+" sdk:"+sdkVersion+" h:"+screenHeight+" w:"+screenWidth);

        // Order matters: setupView looks views up with findViewById, so the layout must be set
        // first, and initView needs the views setupView stores.
        setContentView (R.layout.activity_main);

        isRound = getResources().getConfiguration().isScreenRound();
        setupView (screenWidth, screenHeight);
        initView();
    }

    /**
     * In reply view, sends LEFT only when the phone marks the left action available. In first-key
     * view, the left key just returns to the reply view locally and sends no message.
     */
    private void performLeftKey( ){
        if (!isShowingFirstKey) {
            if (panelStatus[Constants.STATUS_REPLY_LEFT_IDX]) {
                sendMessage (Constants.REPLY_KEYS_PATH, "LEFT");
            }
        } else {
            isShowingFirstKey = !isShowingFirstKey;
            updateDisplay();
        }
    }

    /**
     * In reply view, sends RIGHT when the phone allows it; otherwise, when a first-key label
     * exists, it switches to the first-key view. In first-key view it does nothing, so only the
     * left key leads back.
     */
    private void performRightKey( ){
        if (!isShowingFirstKey) {
            if (panelStatus[Constants.STATUS_REPLY_RIGHT_IDX]) {
                sendMessage(Constants.REPLY_KEYS_PATH, "RIGHT");
            } else {
                if( !firstKeyLabelText.isEmpty()){
                    isShowingFirstKey = !isShowingFirstKey;
                    updateDisplay();
                }
            }
        }
    }

    /**
     * Asks the phone to move to the next profile; the new profile label arrives with the following
     * status message.
     */
    private void performNextProfile( ){
        sendMessage (Constants.REPLY_KEYS_PATH, "NEXT");
    }

    private void performPrevProfile( ){
        sendMessage (Constants.REPLY_KEYS_PATH, "PREV");
    }

    /**
     * Rotary input is gathered until it passes ±120 scaled units in one direction, then one action
     * fires. For example, three scrolls of +50 after a change of direction set the total to 50,
     * then 100, then 150, and the third fires: the right key when connected, or the next profile
     * when neither connected nor connecting. The total then returns to 0.
     */
    @Override
    public boolean onGenericMotionEvent (MotionEvent event) {

        // Check that the event came from a rotary encoder
        if ( event.getAction ()==MotionEvent.ACTION_SCROLL
                && RotaryEncoder.isFromRotaryEncoder (event)) {

            float rotaryScrollValue = RotaryEncoder.getRotaryAxisValue (event);
            float scalingProduct = RotaryEncoder.getScaledScrollFactor (this);
            float newRotaryValue = (rotaryScrollValue * scalingProduct);

            // Delta should be flipped as hardware and UI list directions are opposite to each other
            newRotaryValue = 0 - newRotaryValue;

            // reset values on change of direction
            int newDirection = (int)Math.signum(newRotaryValue);
            // Any change of sign, including a zero delta whose sign is 0, restarts the total from
            // this event's value instead of adding to it.
            if( rotarydirection != newDirection ){
                Log.d(TAG,  " Rotary Reset ");
                rotarydirection = newDirection;
                rotaryValue = newRotaryValue;
            }else {
                rotaryValue += newRotaryValue;
                if (rotaryValue > 120) {
                    Log.d(TAG, " Rotary Up : " + rotaryValue);
                    rotaryValue = 0;
                    // While connected, the crown drives the left and right keys; while
                    // disconnected it cycles profiles, except during a connect in progress, when
                    // it does nothing.
                    if( panelStatus[Constants.STATUS_APP_CONNECTED_IDX]) {
                        performRightKey ();
                    }else{
                        if( !panelStatus[Constants.STATUS_APP_CONNECTACTIVE_IDX] ){
                            performNextProfile();
                        }
                    }
                } else if (rotaryValue < -120) {
                    Log.d(TAG, " Rotary Down : " + rotaryValue);
                    rotaryValue = 0;
                    if ( panelStatus[Constants.STATUS_APP_CONNECTED_IDX] ) {
                            performLeftKey();
                    }else{
                        if( !panelStatus[Constants.STATUS_APP_CONNECTACTIVE_IDX] ){
                            performPrevProfile();
                        }
                    }
                }
            }
            // Consuming every rotary scroll keeps the default handling from also scrolling the
            // layout.
            return true;
        }

        // If the event was not from a rotary mechanism then allow the default implementation to handle this
        return super.onGenericMotionEvent (event);
    }


    /**
     * Converts dp to pixels with the display density and truncates; for example, at a density
     * factor of 2.0, 28 dp becomes 56 px.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * In emulator mode the panel is turned off locally. Otherwise START_PATH "OFF" is sent, and
     * the screen changes only when the phone's next status reports the panel off.
     */
    private void processLogoff (){
        if (myApp.isEmulatorRunning) {
            panelStatus[Constants.STATUS_APP_CONNECTED_IDX] = false;
            updateDisplay ();
        } else {
            sendMessage (Constants.START_PATH, "OFF");
        }
    }

    /**
     * w and h are the screen width and height in dp. The method wires all listeners and then sizes
     * the main button and margins for round, chinned or square screens.
     */
    private void setupView (float w, float h) {



        // Enables ambient support, so the onEnterAmbient, onUpdateAmbient and onExitAmbient
        // callbacks below are delivered.
        setAmbientEnabled ();

        // Passing false only probes for a built-in speaker and microphone and records the result;
        // the audio mode is left unchanged.
        testAudioCapabilities(false);

        // An early node lookup that only caches nodeId; unlike getConnectedNodes, it neither
        // requests a status nor clears state when no nearby node is found.
        Wearable.getNodeClient (this).getConnectedNodes ().addOnSuccessListener (new OnSuccessListener<List<Node>> () {
            @Override
            public void onSuccess (List<Node> nodes) {
                if (nodes.size () > 0) {
                    Node n = nodes.get (0);

                    if (n.isNearby ()) {
                        nodeId = n.getId();
                        Log.v (TAG, "Nearby Node detected ID:" + nodeId +" name:"+n.getDisplayName ());
                    }
                }
            }
        });

        mContainerView = findViewById (R.id.container);
        mProfileView = findViewById (R.id.profiles);

        mMainButtonFrame = findViewById (R.id.mainButtonFrame);

        mTextView = findViewById (R.id.text);
        mProfileLabel = findViewById(R.id.profileLabel);
        mProgressSpinner = findViewById (R.id.progressSpinner);
        // The spinner and clock start hidden; updateDisplay shows them for the connecting and
        // ambient states.
        mProgressSpinner.clearAnimation();
        mProgressSpinner.setVisibility(View.GONE);
        mClockView = findViewById (R.id.clock);
        mClockView.setVisibility(View.GONE);

        mGreenCircle = findViewById (R.id.greenStatus);

        mReply = findViewById (R.id.replyButton);
        mMicMuteImgView = findViewById (R.id.imgViewMicMute);
        mSpeakerMuteImgView = findViewById (R.id.imgViewSpeakerMute);
        mLogOffImgView = findViewById (R.id.imgViewLogOff);

        // Raw DOWN and UP events are handled so the phone receives separate key-down and key-up
        // messages and can treat a press as held. With no node known, any touch only starts a node
        // lookup. Returning true keeps the button receiving the ACTION_UP that follows a down.
        mReply.setOnTouchListener(new View.OnTouchListener() {

            WearMainActivity self = WearMainActivity.this;

            @Override
            public boolean onTouch (View view, MotionEvent event) {

                if( nodeId == null) {
                    getConnectedNodes();
                }else{
                    if( event.getAction() == MotionEvent.ACTION_UP) {
                        // Press length in milliseconds. A short press while connected sends a
                        // key-up only if the phone reports that key as down, while a long press
                        // always sends it; in emulator mode a short press toggles
                        // STATUS_REPLY_ON_IDX locally.
                        long duration = ( event.getEventTime()-event.getDownTime());
                        longPressedOnReply = duration > 250;
                        Log.i(TAG, "KeyUp on Reply: d:"+duration );
                        if( panelStatus[Constants.STATUS_APP_CONNECTED_IDX]) {
                            if (!longPressedOnReply) {
                                if (myApp.isEmulatorRunning) {
                                    panelStatus[Constants.STATUS_REPLY_ON_IDX] = !panelStatus[Constants.STATUS_REPLY_ON_IDX];
                                    updateDisplay();
                                } else {
                                    if (isShowingFirstKey) {
                                        if (isFirstKeyDown) {
                                            sendMessage(Constants.REPLY_KEYS_PATH, "FIRSTKEYUP");
                                        }
                                    } else {
                                        if (isReplyKeyDown) {
                                            sendMessage(Constants.REPLY_KEYS_PATH, "REPLYKEYUP");
                                        }
                                    }
                                }
                            } else {
                                if (isShowingFirstKey) {
                                    sendMessage(Constants.REPLY_KEYS_PATH, "FIRSTKEYUP");
                                } else {
                                    sendMessage(Constants.REPLY_KEYS_PATH, "REPLYKEYUP");
                                }
                            }
                        }else if( !panelStatus[Constants.STATUS_APP_CONNECTACTIVE_IDX] ){
                            setBackGroundColor(mReply, colorStartButtonNormal);
                            if( myApp.isEmulatorRunning ){
                                panelStatus[Constants.STATUS_APP_CONNECTED_IDX] = true;
                                updateDisplay();
                            }else{
                                sendMessage(Constants.START_PATH, "ON");
                            }
                        }
                    }else if( event.getAction() == MotionEvent.ACTION_DOWN ){
                        Log.i(TAG, "KeyDown on Reply:" );
                        longPressedOnReply = false;
                        // Key-down is sent only when the phone does not already report that key as
                        // down, so a repeated touch during a hold adds no second press.
                        if( panelStatus[Constants.STATUS_APP_CONNECTED_IDX]) {
                            if (isShowingFirstKey) {
                                if (!isFirstKeyDown) {
                                    sendMessage(Constants.REPLY_KEYS_PATH, "FIRSTKEYDOWN");
                                }
                            } else {
                                if (!isReplyKeyDown) {
                                    sendMessage(Constants.REPLY_KEYS_PATH, "REPLYKEYDOWN");
                                }
                            }
                        }else if( !panelStatus[Constants.STATUS_APP_CONNECTACTIVE_IDX] ) {
                            setBackGroundColor(mReply, Color.argb (0xEE, 0x00, 0x00, 0xFF));
                        }
                    }
                }

                return true;
            }
        });


        mMicMute = findViewById (R.id.micMute);
        // The mute flags change only when the phone's next status arrives, so taps made before
        // that status sends the same text again.
        mMicMute.setOnClickListener (new View.OnClickListener() {

            WearMainActivity self = WearMainActivity.this;

            @Override
            public void onClick (View v) {
                if (myApp.isEmulatorRunning) {
                    panelStatus[Constants.STATUS_MICMUTE_IDX] = !panelStatus[Constants.STATUS_MICMUTE_IDX];
                    updateDisplay();
                }else{
                    sendMessage (Constants.MUTE_KEYS_PATH, self.isMicMuted? "MICOFF" : "MICON"); //send message with toggled state !
                }
            }
        });

        mSpeakerMute = findViewById (R.id.speakerMute);
        mSpeakerMute.setOnClickListener (new View.OnClickListener() {

            WearMainActivity self = WearMainActivity.this;

            @Override
            public void onClick (View v) {
                if (myApp.isEmulatorRunning) {
                    panelStatus[Constants.STATUS_SPKMUTE_IDX] = !panelStatus[Constants.STATUS_SPKMUTE_IDX];
                    updateDisplay();
                } else {
                    sendMessage (Constants.MUTE_KEYS_PATH, self.isSpeakerMuted? "SPKOFF" : "SPKON"); //send message with toggled state !
                }
            }
        });

        mLogOff = findViewById (R.id.logoff);
        // Wear 1 devices log off on a plain tap. Other devices need a long press, confirmed by a
        // vibration pattern that starts at once, buzzes for 350 ms, pauses 50 ms, then buzzes for
        // 250 ms, and does not repeat (-1).
        if( myApp.isAndroidWear1 ) {
            mLogOff.setOnClickListener(new View.OnClickListener() {

                WearMainActivity self = WearMainActivity.this;

                @Override
                public void onClick(View v) {
                    processLogoff ();
                }
            });
        }else{
            mLogOff.setOnLongClickListener (new View.OnLongClickListener() {

                WearMainActivity self = WearMainActivity.this;

                @Override
                public boolean onLongClick (View view) {
                    Vibrator v = (Vibrator) getSystemService (Context.VIBRATOR_SERVICE);
                    long[] pattern = { 0, 350 ,50, 250 };
                    v.vibrate (pattern, -1);
                    processLogoff();
                    return true;
                }
            });
        }

        mPrevKey = findViewById(R.id.prevKey);
        mPrevKey.setOnClickListener(new View.OnClickListener() {

            WearMainActivity self = WearMainActivity.this;

            @Override
            public void onClick(View v) {
                performPrevProfile();
            }
        });

        mNextKey = findViewById(R.id.nextKey);
        mNextKey.setOnClickListener(new View.OnClickListener() {

            WearMainActivity self = WearMainActivity.this;

            @Override
            public void onClick(View v) {
                performNextProfile();
            }
        });

        mLeftKey = findViewById(R.id.leftKey);
        mLeftKey.setOnClickListener(new View.OnClickListener() {

            WearMainActivity self = WearMainActivity.this;

            @Override
            public void onClick(View v) {
                performLeftKey();
            }
        });

        mRightKey = findViewById(R.id.rightKey);
        mRightKey.setOnClickListener(new View.OnClickListener() {

            WearMainActivity self = WearMainActivity.this;

            @Override
            public void onClick(View v) {
                performRightKey();
            }
        });


        mReplyLabel = findViewById(R.id.replyLabel);

        // hin is density divided by width and is only logged. For example, a round 200 x 200 dp
        // screen has no chin and a height under 210, so it gets rf 0.50, am 16, mm 26 and keeps
        // removeBorder true.
        float d, hin, rf;
        int am, mm;
        String t;
        // A round screen whose width and height differ in dp has a chin (logged as "ch"). Such a
        // screen gets an extra 28 dp of bottom margin under the main button.
        boolean hasChin = w != h;
        boolean removeBorder = true;

        d = getResources().getConfiguration().densityDpi;
        hin = d/w;

        am = 18;


        if (isRound) {
            t = hasChin ? "ch" : "ro";

            if( h < 210) {
                rf = 0.50f;
                am = 16;
                mm = 26;
            } else {
                rf = 0.52f;
                removeBorder = false;
                mm = 28;
            }
        } else {
            t = "sq";
            rf = 0.54f;
            mm = 28;
        }

        Log.i(TAG, "setupView t:"+t+" w:"+w +" h:"+h+" d:"+d+" hin:"+hin+" rf:"+rf+" am:"+am);


        // Borders on the mute buttons survive only on round screens 210 dp tall or more; square
        // screens and smaller round screens lose them.
        if ( removeBorder ) {
            mMicMute.setBackgroundResource(0); //remove border
            mSpeakerMute.setBackgroundResource(0);
        }

        // The dp height times rf, truncated; for h = 200 and rf = 0.50 this gives 100, which
        // becomes a 200 x 200 main button and a 102 x 102 green circle below.
        int size = (int)(h*rf);

        // Margins are adjusted only on round screens; square screens keep the layout's own values.
        if( isRound ) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mMainButtonFrame.getLayoutParams ();
            ViewGroup.MarginLayoutParams lpl = (ViewGroup.MarginLayoutParams) mLeftKey.getLayoutParams ();
            ViewGroup.MarginLayoutParams lpr = (ViewGroup.MarginLayoutParams) mRightKey.getLayoutParams ();
            ViewGroup.MarginLayoutParams lpm = (ViewGroup.MarginLayoutParams) mMicMute.getLayoutParams ();
            ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) mSpeakerMute.getLayoutParams ();

            if( hasChin ) {
                lp.setMargins(0, 0, 0, dpToPx(28));
            }

            // The left and right arrows are inset by am dp from the sides: 18 by default and 16 on
            // small round screens.
            int margin = dpToPx(am);
            lpl.setMarginStart(margin);
            lpr.setMarginEnd(margin);

            // The previous margins are read only for the log line.
            int mmt = lpm.topMargin;
            int mst = lps.bottomMargin;
            int newMargin = dpToPx(mm);

            Log.i (TAG, "setupView margin t:" + mmt + " b:" + mst + " new:" + newMargin);

            // The mic button gets top and end margins and the speaker button gets start and top
            // margins, pushing both inward from the curved edge by mm dp.
            lpm.setMargins( 0, newMargin, newMargin, 0);
            lps.setMargins( newMargin, newMargin, 0, 0);
        }

        // These values go directly into the layout params, which are in pixels, making the main
        // button twice size and the green circle 2 larger than size.
        mReply.getLayoutParams ().width = size*2;
        mGreenCircle.getLayoutParams ().width = size+2;

        mReply.getLayoutParams ().height = size*2;
        mGreenCircle.getLayoutParams ().height = size+2;

    }

    /**
     * The result of the send is not observed. In emulator mode nothing is sent. With no nodeId the
     * message is dropped rather than queued and a node lookup starts, so the caller's action has
     * to be repeated once the phone is found. The text is encoded with the platform default
     * charset.
     */
    private void sendMessage(String path, String text) {
        byte[] data = text.getBytes ();
        if (myApp.isEmulatorRunning) {
            return;
        }
        if (nodeId != null) {
            Wearable.getMessageClient (this).sendMessage (nodeId, path, data);
        }else{
            getConnectedNodes();
        }
    }

    /**
     * Entering ambient redraws in the low-power style; updateDisplay also keeps a ringing flash
     * running there.
     */
    @Override
    public void onEnterAmbient (Bundle ambientDetails) {
        super.onEnterAmbient (ambientDetails);
        updateDisplay();
    }

    @Override
    public void onUpdateAmbient () {
        super.onUpdateAmbient ();
        updateDisplay();
    }

    @Override
    public void onExitAmbient () {
        updateDisplay ();
        getConnectedNodes();
        super.onExitAmbient ();
    }

    /**
     * The border turns green when the phone reports the mic muted and grey otherwise. With
     * applyVisibility (the ambient case) the button shows only while muted; otherwise it is always
     * shown.
     */
    private void updateMicMute(Boolean applyVisibility){
        mMicMuteImgView.setImageResource(isMicMuted ? R.drawable.tool_mic_unmute : R.drawable.tool_mic_mute);
        setBackGroundBorderColor (mMicMute, ContextCompat.getColor(this, isMicMuted ? R.color.green : R.color.grey),1);
        if (applyVisibility) {
            mMicMute.setVisibility(isMicMuted? View.VISIBLE : View.GONE);
            mMicMuteImgView.setVisibility(isMicMuted? View.VISIBLE : View.GONE);
        }else{
            mMicMute.setVisibility(View.VISIBLE);
            mMicMuteImgView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same scheme as updateMicMute, driven by the speaker mute flag.
     */
    private void updateSpeakerMute(Boolean applyVisibility){
        mSpeakerMuteImgView.setImageResource(isSpeakerMuted? R.drawable.tool_volume_unmute : R.drawable.tool_volume_mute);
        setBackGroundBorderColor (mSpeakerMute, ContextCompat.getColor(this, isSpeakerMuted? R.color.green : R.color.grey),1);
        if (applyVisibility) {
            mSpeakerMute.setVisibility(isSpeakerMuted? View.VISIBLE : View.GONE);
            mSpeakerMuteImgView.setVisibility(isSpeakerMuted? View.VISIBLE : View.GONE);
        }else{
            mSpeakerMute.setVisibility(View.VISIBLE);
            mSpeakerMuteImgView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * flasher is non-null exactly while a ring flash is running. flashState alternates on each
     * tick, and flashcount counts ticks since startFlasher.
     */
    Timer flasher;
    boolean flashState;
    private int flashcount = 0;
    /**
     * Runs on the main thread once per 250 ms tick. Every 10th tick (2.5 s) it vibrates, but only
     * in ambient mode while the phone app is not active. In ambient mode it blinks the button's
     * visibility; otherwise it alternates the normal and pressed reply colours.
     */
    private Runnable updateFlash = new Runnable() {

        @Override
        public void run () {
            // A tick already queued when the ring ended is dropped.
            if( flasher == null ) {
                return;
            }
            flashState = !flashState;
            flashcount++;

            if( flashcount % 10 == 0 ){//2.5sec
                Vibrator v = (Vibrator) getSystemService (Context.VIBRATOR_SERVICE);
                long[] pattern = { 0, 500 ,50, 300 };
                if( isAmbient() && !isMobileAppActive ) {
                    v.vibrate (pattern, -1);
                }
            }

            if( isAmbient() ) {
                if( flashState) {
                    mReply.setVisibility(View.VISIBLE);
                }else{
                    mReply.setVisibility(View.INVISIBLE);
                }
            }else{
                if( flashState) {
                    setBackGroundColor(mReply, colorReplyButtonNormal);
                }else{
                    setBackGroundColor(mReply, colorReplyButtonPressed);
                }
            }
        }
    };

    /**
     * Does nothing while a flash is already running, so updateDisplay can call it on every redraw.
     * The Timer thread only posts updateFlash to the main looper, because the views may be touched
     * only on the UI thread. The first tick comes 250 ms after the start.
     */
    void startFlasher () {
        if( flasher == null ){
            if( autoConnectisRequested ) {
                sendMessage(Constants.REPLY_KEYS_PATH, "KEYDOWN");
                autoConnectisRequested = false;
            }
            flashcount = 0;
            flasher = new Timer ();
            final Handler h = new Handler (getMainLooper ());
            TimerTask updateFlashTask = new TimerTask() {
                @Override
                public void run() {
                    h.post(updateFlash);
                }
            };
            flasher.scheduleAtFixedRate (updateFlashTask, 250, 250);
        }
    }

    /**
     * Timer.cancel stops future TimerTask runs, but it cannot remove ticks already posted to the
     * main queue; clearing the field lets updateFlash discard those.
     */
    void cancelFlasher () {
        if( flasher != null ) {
            flasher.cancel();
            flasher = null;
        }

    }

    /**
     * The one place that maps state onto the views, called after every state change. It also
     * starts or stops the flasher as a side effect. The ambient branch shows only the clock and
     * the button ring; the interactive branch chooses between connected, no phone, connecting and
     * Start looks.
     */
    private  void updateDisplay () {

        boolean isStartMode = false;

        if( panelStatus[Constants.STATUS_APP_CONNECTED_IDX] ){
            // An empty label while connected becomes "REPLY", and that exact label counts as start
            // mode, which later draws the paler idle colour instead of the normal one.
            if( replyLabelText.isEmpty ()) {
                replyLabelText = "REPLY";
            }
            isStartMode = replyLabelText.equals ("REPLY");
            if( isShowingFirstKey ){
                mReplyLabel.setText(firstKeyLabelText);
            }else{
                mReplyLabel.setText(replyLabelText);
            }
        }else{
            isStartMode = true;
        }

        if( this.isAmbient() ) {
            mContainerView.setBackgroundColor( ContextCompat.getColor(this, android.R.color.black ));
            mTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white ));
            setBackGroundColor ( mReply,  ContextCompat.getColor(this, android.R.color.transparent ));

            mProfileView.setVisibility (View.GONE);

            mGreenCircle.setVisibility(View.GONE);
            mProgressSpinner.setVisibility(View.GONE);

            if( panelStatus[Constants.STATUS_APP_CONNECTED_IDX] ) {
                if ( panelStatus[Constants.STATUS_REPLY_FLASHING_IDX]) { //ringing
                    // A ring in ambient mode switches back to the reply view, so the flashing
                    // button is the one that answers.
                    isShowingFirstKey = false;
                    startFlasher();
                }else{
                    cancelFlasher();
                }

                setBackGroundBorderColor (mReply, ContextCompat.getColor (this, R.color.dark_red),4);

                updateMicMute(true);
                updateSpeakerMute(true);
            }else {
                cancelFlasher();
                if( nodeId == null ) {
                    setBackGroundBorderColor (mReply, Color.argb(0x99, 0xCC, 0xCC, 0), 4);
                }else{
                    setBackGroundBorderColor (mReply, Color.argb(0xEE, 0x22, 0x22, 0x88), 4);
                }
                mSpeakerMute.setVisibility (View.GONE);
                mSpeakerMuteImgView.setVisibility (View.GONE);
                mMicMute.setVisibility (View.GONE);
                mMicMuteImgView.setVisibility (View.GONE);
            }

            mLeftKey.setVisibility(View.GONE);
            mRightKey.setVisibility(View.GONE);
            mLogOff.setVisibility (View.GONE);
            mLogOffImgView.setVisibility (View.GONE);

            mClockView.setVisibility(View.VISIBLE);
            mReplyLabel.setVisibility(View.GONE);

            mClockView.setText(AMBIENT_DATE_FORMAT.format((new Date())));

            // The pair always ends with the button VISIBLE, even if the last flasher tick left it
            // INVISIBLE; the flasher keeps blinking it afterwards.
            mReply.setVisibility(View.GONE);
            mReply.setVisibility(View.VISIBLE);
        } else {

            // During a connect in progress the profile selector is hidden, so profiles cannot be
            // changed mid-connect.
            if( panelStatus[Constants.STATUS_APP_CONNECTACTIVE_IDX] ) { // busy
                mProfileView.setVisibility (View.GONE);
            }else{
                mProfileView.setVisibility (View.VISIBLE);
                mProfileLabel.setText(profileLabelText);
            }

            mClockView.setVisibility(View.GONE);
            mReply.setVisibility(View.VISIBLE);

            if (panelStatus[Constants.STATUS_APP_CONNECTED_IDX]) { //station is on state

                mReplyLabel.setVisibility (View.VISIBLE);
                mProgressSpinner.setVisibility(View.GONE);

                // The green circle appears only in the first-key view while the phone reports key
                // 1 as green.
                if( isShowingFirstKey && panelStatus[Constants.STATUS_KEY_1_GREEN_IDX]){
                    mGreenCircle.setVisibility(View.VISIBLE);
                }else{
                    mGreenCircle.setVisibility(View.GONE);
                }

                mContainerView.setBackgroundResource(R.drawable.dark_circle);
                mReplyLabel.setTextColor( ContextCompat.getColor(this, R.color.white ) );

                // The first-key view stops any flash, so a ring is not shown while that view is
                // active.
                if( isShowingFirstKey ){
                    setBackGroundBorderColor (mReply, colorFirstKeyBorder,4);
                    setBackGroundColor ( mReply, colorFirstKeyNormal);
                    cancelFlasher ();
                    if( panelStatus[Constants.STATUS_KEY_1_RED_IDX] ){
                        setBackGroundColor ( mReply, colorFirstKeyPressed );
                    }else{
                        setBackGroundColor ( mReply, colorFirstKeyNormal );
                    }
                }else{
                    setBackGroundBorderColor (mReply, colorReplyButtonBorder,4);
                    if( panelStatus[Constants.STATUS_REPLY_FLASHING_IDX] ) { //ringing, flash
                        startFlasher();
                    }else{
                        cancelFlasher ();
                        if( panelStatus[Constants.STATUS_REPLY_ON_IDX] ){
                            setBackGroundColor ( mReply, colorReplyButtonPressed );
                        }else{
                            setBackGroundColor ( mReply, isStartMode ? colorReplyButtonIdle : colorReplyButtonNormal);
                        }
                    }
                }

                updateMicMute(false);
                updateSpeakerMute(false);

                mLeftKey.setVisibility(View.VISIBLE);
                mRightKey.setVisibility(View.VISIBLE);

                // In the first-key view, the left arrow is red while the reply key is on and green
                // otherwise. The right arrow gets alpha 0 under MULTIPLY, which makes it fully
                // transparent.
                if( isShowingFirstKey ){
                    if( panelStatus[Constants.STATUS_REPLY_ON_IDX] ) {
                        mLeftKey.setColorFilter(Color.argb(0xFF, 0xDE, 0x00, 00));
                    }else{
                        mLeftKey.setColorFilter(Color.argb(0xC8, 0x00, 0xDE, 0x78));
                    }
                    mRightKey.setColorFilter(Color.argb(0, 0xDE, 0xDE, 0xDE), android.graphics.PorterDuff.Mode.MULTIPLY);
                }else {
                    // Arrows are drawn bright when the phone allows that direction and faint
                    // otherwise (alpha 0x30 under MULTIPLY, about 19% opacity).
                    if( panelStatus[Constants.STATUS_REPLY_LEFT_IDX] ) { //assign left key color
                        mLeftKey.setColorFilter(Color.argb(0xFF, 0xDE, 0xDE, 0xDE));
                    }else{
                        mLeftKey.setColorFilter(Color.argb(0x30, 0xDE, 0xDE, 0xDE), android.graphics.PorterDuff.Mode.MULTIPLY);
                    }
                    if( panelStatus[Constants.STATUS_REPLY_RIGHT_IDX] ){
                        mRightKey.setColorFilter(Color.argb(0xFF, 0xDE, 0xDE, 0xDE));
                    }else if( isFirstKeyEnabled ){
                        if( panelStatus[Constants.STATUS_KEY_1_RED_IDX] ){ //is FirstKey down?
                            mRightKey.setColorFilter(Color.argb(0xFF, 0xDE, 0x00, 00));
                        }else{
                            mRightKey.setColorFilter(Color.argb(0xFF, 0x00, 0xDE, 0x78));
                        }
                    }else{
                        mRightKey.setColorFilter(Color.argb(0x30, 0xDE, 0xDE, 0xDE), android.graphics.PorterDuff.Mode.MULTIPLY);
                    }
                }

                mLogOff.setVisibility (View.VISIBLE);
                mLogOffImgView.setVisibility (View.VISIBLE);

            } else {
                // Disconnected has three looks: grey with no label when no phone is known, a
                // spinner while connecting (with log-off available), and a blue "Start" button
                // otherwise.
                mGreenCircle.setVisibility(View.GONE);
                mContainerView.setBackgroundResource(R.drawable.white_circle);
                cancelFlasher();
                if( nodeId == null  ) {
                    mReplyLabel.setVisibility (View.GONE);
                    mProgressSpinner.setVisibility(View.GONE);
                    setBackGroundColor ( mReply, Color.argb(0xCC, 0x66, 0x66, 0x66) );
                    setBackGroundBorderColor (mReply, colorStartButtonBorder,4);
                    mLogOff.setVisibility (View.GONE);
                    mLogOffImgView.setVisibility (View.GONE);
                }else
                if( panelStatus[Constants.STATUS_APP_CONNECTACTIVE_IDX] ){
                    mReplyLabel.setVisibility (View.INVISIBLE);
                    mProgressSpinner.setVisibility(View.VISIBLE);
                    mReplyLabel.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
                    setBackGroundColor ( mReply, colorReplyButtonNormal );
                    setBackGroundBorderColor (mReply, colorStartButtonBorder,4);
                    mLogOff.setVisibility (View.VISIBLE);
                    mLogOffImgView.setVisibility (View.VISIBLE);
                }else{
                    mLogOff.setVisibility (View.GONE);
                    mLogOffImgView.setVisibility (View.GONE);
                    mReplyLabel.setVisibility (View.VISIBLE);
                    mProgressSpinner.setVisibility(View.GONE);
                    mReplyLabel.setText("Start");
                    mReplyLabel.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
                    setBackGroundColor ( mReply, colorStartButtonNormal );
                    setBackGroundBorderColor (mReply, colorStartButtonBorder,4);
                }

                mSpeakerMute.setVisibility (View.GONE);
                mSpeakerMuteImgView.setVisibility (View.GONE);
                mMicMute.setVisibility (View.GONE);
                mMicMuteImgView.setVisibility (View.GONE);
                mLeftKey.setVisibility(View.GONE);
                mRightKey.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On API 23 and above it scans the output and input devices for a built-in speaker and
     * microphone. Without the audio-output feature it returns false at once. Below API 23 the
     * flags keep their earlier values. When both devices exist, it returns true and, if asked and
     * not already active, takes audio focus and switches to communication mode on the
     * speakerphone.
     */
    private Boolean testAudioCapabilities(Boolean activateAudio){
        PackageManager pm = getPackageManager();
        AudioManager audioManager = (AudioManager) getSystemService (Context.AUDIO_SERVICE);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if (pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        hasSpeaker = true;
                        break;
                    }
                }
            }else{
                return false;
            }
            AudioDeviceInfo[] inDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for (AudioDeviceInfo device : inDevices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) { //built-in microphone
                    hasMicrophone = true;
                    break;
                }
            }
        }

        if( hasMicrophone && hasSpeaker) {
            if( activateAudio && !isAudioActivated) {
                myApp.setAudioFocus (true);
                audioManager.setMode (AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn (true);
                isAudioActivated = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Undoes testAudioCapabilities' activation only when it happened, restoring normal mode,
     * turning the speakerphone off and releasing focus.
     */
    void deactivateAudio(){
        PackageManager pm = getPackageManager();
        AudioManager audioManager = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
        if( isAudioActivated ){
            audioManager.setMode (AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn (false);
            myApp.setAudioFocus (false);
            isAudioActivated = false;
        }
    }

    /**
     * Looks only at the first connected node. If it is nearby, its id is cached and an empty
     * STATUS_PATH message asks the phone to reply with its status. If it is not nearby, or the
     * lookup fails, the state is cleared and redrawn. An empty node list changes nothing.
     */
    private void getConnectedNodes() {

        Wearable.getNodeClient (this).getConnectedNodes ().addOnSuccessListener (new OnSuccessListener<List<Node>> () {
                @Override
                public void onSuccess (List<Node> nodes) {
                    if (nodes.size () > 0) {
                        Node n = nodes.get (0);
                        if (n.isNearby ()) {
                            nodeId = n.getId (); //cache
                            Log.v (TAG, "Nearby Node detected ID:" + nodeId+" name:"+n.getDisplayName());
                            sendMessage(Constants.STATUS_PATH, ""); //get status of mobile
                        } else {
                            clearState ();
                            updateDisplay ();
                        }
                    }
                }
            })
            .addOnFailureListener (
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.d (TAG, "Failed to get nodes");
                        clearState ();
                        updateDisplay ();
                    }
            }
        );
    }
    /**
     * Returns every flag, label and key-down mirror to disconnected defaults; emulator mode
     * instead loads a demo first key shown as green. lastStatusMessage is emptied so that the next
     * status is applied even if it matches the last one.
     */
    private void clearState () {
        for( int i = 0; i < Constants.STATUS_SIZE; i++){
            panelStatus[i] = false;
        }

        if( myApp.isEmulatorRunning ) {
            nodeId = "emulator";
            firstKeyLabelText = "Production";
            isFirstKeyEnabled = true;
            panelStatus[Constants.STATUS_KEY_1_GREEN_IDX] = true;
        }else {
            nodeId = null;
            firstKeyLabelText = "";
            isFirstKeyEnabled = false;
        }

        replyLabelText = "";

        cancelFlasher ();
        isSpeakerMuted = isMicMuted = false;
        isFirstKeyDown = isReplyKeyDown = false;

        lastStatusMessage = "";
    }

    /**
     * Text of the last status applied; an identical payload that follows is ignored.
     */
    private String lastStatusMessage = "";
    @Override
    public void onMessageReceived(MessageEvent event) {
        // Only STATUS_PATH messages change state; messages on any other path are only logged. The
        // payload is decoded with the platform default charset.
        String path = event.getPath();

        byte[] data = event.getData();
        String text = new String(data);
        Log.v(TAG, "Received Message from Mobile " + path + " D:"+text);

        if (path.equals(Constants.STATUS_PATH) ) {

            // Skipping repeats also means each error dialog below appears once per change of
            // status, not once per message.
            if( lastStatusMessage.equals( text ))
                return;

            lastStatusMessage = text;

            // The error texts are compared without case and leave the panel state untouched;
            // no-internet is only logged, while the others show a dialog that the user dismisses.
            if (text.equalsIgnoreCase(Constants.NO_INTERNET)) {
                Log.d (TAG, "no internet");
            }else if (text.equalsIgnoreCase(Constants.NO_PARAMETERS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder (this);
                builder.setMessage ("Please open mobile app and set connection parameters.");
                builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        dialog.dismiss ();
                    }
                });
                builder.show ();
            }else if (text.equalsIgnoreCase(Constants.NO_PERMISSIONS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please allow permissions on mobile app to continue.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }else if (text.equalsIgnoreCase(Constants.DENIED_PERMISSION)){
                AlertDialog.Builder builder = new AlertDialog.Builder (this);
                builder.setMessage ("Permissions denied ! Please open settings and allow permissions.");
                builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        dialog.dismiss ();
                    }
                });
                builder.show ();
            }else{
                // The status payload is a comma-separated list whose position picks the field: 5
                // and 6 are parsed as integers, 7, 10 and 13 are trimmed labels, and every other
                // index is a flag that is true only for the exact text "1". For example
                // "1,0,1,0,0,2,0,REPLY" sets flags 0 and 2, sets flag 5 because 2 is non-zero, and
                // sets the reply label. Fields past the 14 known here are ignored, and an empty or
                // non-numeric field 5 or 6 counts as 0.
                String[] statuses = text.split(",");

                // The loop stops at the shorter of the payload and the array, so a short payload
                // leaves the remaining flags at their previous values.
                for (int i=0; i<statuses.length && i<panelStatus.length;i++){
                    if( i == Constants.STATUS_REPLY_LEFT_IDX || i == Constants.STATUS_REPLY_RIGHT_IDX ){
                        int v = 0;
                        try {
                            v = Integer.parseInt( statuses[i].trim() );
                        } catch (NumberFormatException e) {
                            // counts as 0
                        }
                        panelStatus[i] = v != 0;
                    }else if( i == Constants.STATUS_REPLY_LABEL_IDX ){
                        replyLabelText = statuses[i].trim();
                    }else if( i == Constants.STATUS_KEY_1_LABEL_IDX ){
                        firstKeyLabelText = statuses[i].trim();
                    }else if( i == Constants.STATUS_PROFILE_IDX ){
                        profileLabelText = statuses[i].trim();
                    }else {
                        // A flag is set only by the exact text "1"; "true", " 1" or an empty field
                        // all clear it.
                        panelStatus[i] = statuses[i].equals("1");
                    }
                }

                // These mirrors let the touch handlers and onPause decide whether a key-down or
                // key-up still has to be sent.
                isReplyKeyDown = panelStatus[Constants.STATUS_REPLY_ON_IDX];
                isFirstKeyDown = panelStatus[Constants.STATUS_KEY_1_RED_IDX];
                isMobileAppActive = panelStatus[Constants.STATUS_APP_READY_IDX];

                isMicMuted = panelStatus[Constants.STATUS_MICMUTE_IDX];
                isSpeakerMuted = panelStatus[Constants.STATUS_SPKMUTE_IDX];

                // The first key is offered only while connected with a non-empty label; otherwise
                // the view falls back to the reply key.
                if( panelStatus[Constants.STATUS_APP_CONNECTED_IDX]) {
                    //is first key enabled?
                    if (firstKeyLabelText.isEmpty()) {
                        isFirstKeyEnabled = false;
                        isShowingFirstKey = false; //immediately switch to default
                    }else{
                        isFirstKeyEnabled = true;
                    }
                }else{
                    isShowingFirstKey = false;
                    isFirstKeyEnabled = false;
                }

                updateDisplay ();
            }
        }
    }

    /**
     * The view's background must be a GradientDrawable, or the cast throws ClassCastException; a
     * null background is skipped.
     */
    public void setBackGroundColor ( View v, int color ){
        GradientDrawable gd = (GradientDrawable)v.getBackground();
        if (gd != null)
            gd.setColor( color  );
    }

    /**
     * Same background requirement as setBackGroundColor; thickness is given in dp and converted to
     * pixels for the stroke.
     */
    public void setBackGroundBorderColor ( View v, int color, int thickness ){
        GradientDrawable gd = (GradientDrawable)v.getBackground();
        if (gd != null)
            gd.setStroke (dpToPx(thickness),  color);
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Log.d (TAG, "Capability Changed");

        // getNodes returns a Set, so it is copied into a list to take a first element by index.
        List<Node> nodes = new ArrayList<>(capabilityInfo.getNodes());
        if( nodes.size () > 0 ) {
            Node n = nodes.get (0);
            if( n.isNearby () ){
                nodeId = n.getId ();
                Log.v (TAG, "Nearby Node detected ID:" + nodeId+" name:"+n.getDisplayName());
            }else{
                Log.d (TAG, "Not nearby");
                clearState ();
                updateDisplay ();
            }
        }else{
            Log.d (TAG, "Node disconnected");
            clearState ();
            updateDisplay ();
        }
    }

}
