/*
 * Binds one keyset to a RecyclerView row and turns touches on that row into key actions on the
 * keyset, in one of two modes chosen by whether the keyset is an EHXKeyset. bind stores the keyset
 * and wires the mode-specific controls in setupView. It then either refreshes the option panel or
 * runs processIntercomButton, which reads states and flash rates from the keyset and draws labels,
 * indicators, backgrounds, flashing and the volume meter through displayIntercomButton and
 * processVolume. onTouch handles the two primary keys: a press sends a momentary action, and an
 * outward swipe past a third of the parent width toggles a latch. The option panel flips in from
 * the option button and flips back on a close button or a main-looper timeout; its slider steps
 * the keyset volume toward the slider position every 50 ms. Methods that read keyset or the views
 * found in setupView need bind to have run first.
 */
package com.elnelor.mobile.ccpanel;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Each instance owns the views of one row, plus the gesture, timer and flip state for it. The
 * keyset it shows changes on each bind, while the listeners set in the constructor stay for the
 * life of the holder.
 */
public class KeysetView extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Option panel timeouts in milliseconds. The long one runs after the panel opens or a volume
     * drag ends; the short one runs after a secondary key is released.
     */
    private static final int LONG_OPT_TIMEOUT  = 5000;
    private static final int SHORT_OPT_TIMEOUT = 2000;
    /**
     * Bit 7 of the priority read with getCurrentPriority(true) marks the priority as locked, and
     * the mask strips it. For 0x82, isPriorityLocked becomes true and the level shown is 2.
     */
    private static final int PRIORITY_LOCK_BIT  =  0x80;
    private static final int PRIORITY_LOCK_MASK =  ~PRIORITY_LOCK_BIT;

    private CCPanelApp myApp;
    private View myView;
    private LinearLayout dualButtonIntercomLayout;

    private LinearLayout volumeMeterPanel;
    private ImageView volumeMeter;

    private ViewGroup panelButtonLayout;
    private ViewGroup panelOptionLayout;
    private Button optPanel;
    private Button optClose;
    private Button optCall;
    private TextView optLabel;
    private ImageButton primaryButtonRight;
    private ImageButton primaryButtonLeft;
    private ImageButton secondaryButtonRight;
    private ImageButton secondaryButtonLeft;
    private TextView intercomButtonLabel;
    private SeekBar volumeBar;

    // LQ controls
    private TextView entityLabel;
    private ImageView talkto_icon;
    private ImageView online_icon;
    private ImageView quaver_icon;
    private ImageView listenStatus_icon;
    private ImageView talkStatus_icon;
    private ImageView call_icon;
    private ImageView event1_icon;
    private ImageView event2_icon;
    private LinearLayout entityLayout;

    //LQ additional controls
    private ImageView priorityImage;
    private SeekBar prioritySliderBar;

    /**
     * Set in processIntercomButton from PRIORITY_LOCK_BIT. While it is true, a long press on the
     * entity area does not open the priority slider.
     */
    private boolean isPriorityLocked = false;
    /**
     * True from openOptPanel until doCloseOptPanel. It decides whether flipPanel, bind and
     * detached work on the option side or the key side of the row.
     */
    private boolean isOptionPanelActive = false;
    /**
     * Both handlers run on the main looper. mainUIHandler carries only the option timeout and
     * stepperHandler only the slider fade-outs, so removeCallbacksAndMessages(null) on
     * stepperHandler cannot cancel the panel timeout.
     */
    private Handler mainUIHandler = new Handler(Looper.getMainLooper());
    private AnimatorSet flipOutAnimatorSet;
    private AnimatorSet flipInAnimationSet;
    private int fadeDuration = 300;
    private Handler stepperHandler = new Handler(Looper.getMainLooper());
    private Runnable stepperRunnable;

    /**
     * Priority chosen on the slider, committed to the keyset when a drag stops. It is also
     * reloaded from the keyset on each processIntercomButton and on each entity long press.
     */
    private int lastSliderPriority = 0;
    KeysetsAdapter myAdapter = null;

    /**
     * Posted with a delay when the option panel opens or a panel control is released, and
     * cancelled by removeOPTRunnable. Because presses on panel controls cancel it, the panel stays
     * open while a control is held.
     */
    private Runnable onOptPanelTimeout = new Runnable() {
        @Override
        public void run() {
            closeOptPanel();
        }
    };

    /**
     * Entity label text indexed by the state of EHX indicator 4, so the valid indexes are 0 to 10.
     * Empty entries clear the label.
     */
    private final String entities[] =
            {"", "", "PL", "FG", "IFB", "IO", "CT", "", "", "", "SD"};

    Keyset keyset = null;
    private boolean isEHXMode;

    /**
     * Chooses how a primary key latches: by swiping it outward when true, or by a tap shorter than
     * the long-press delay when false.
     */
    private boolean useSwipeForLatching = true;
    /**
     * Indexed by key position: 0 is the right primary key, 1 the left primary, 2 the right
     * secondary and 3 the left secondary. iskeyDown marks a key as held, so redraws show it
     * pressed and skip flashing. ignoreUp stops ACTION_UP from sending a release after
     * latchKey(false) has already sent one.
     */
    private boolean ignoreUp[] = {false, false, false, false};
    private boolean iskeyDown[] = {false, false, false, false};
    /**
     * Handler() binds to the looper of the thread that constructs the holder. It delays
     * mLongPressed, which clears longPressPending once a press has lasted 200 ms.
     */
    final Handler longPressedHandler = new Handler();
    Boolean longPressPending = false;


    Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {

            longPressPending = false;
            XLog.v("KSV", "Long press! key: " + keyset.getGlobalKey());
        }
    };


    /**
     * dragOriginalX is the key's X at ACTION_DOWN and is restored by resetKey. draglastX is the
     * last finger X within the key, used to get the delta of each move.
     */
    private float dragOriginalX = 0;
    private float draglastX = 0;
    private boolean dragging = false;
    /**
     * Set once a swipe crosses the latch boundary, so one gesture toggles the latch at most once.
     * It is cleared on each captured ACTION_DOWN.
     */
    private boolean latchExecuted = false;

    /**
     * Finds the views that every layout variant shares and hooks the primary keys and the volume
     * meter to this holder. Mode-specific views are found later in setupView, because the mode
     * depends on the keyset being bound. The two flip animator sets are loaded once here and
     * re-targeted by each flipPanel call.
     */
    public KeysetView(View itemView, KeysetsAdapter adapter) {

        super(itemView);

        myAdapter = adapter;
        myView = itemView;

        myApp = (CCPanelApp) CCPanelApp.instance;

        // Load up animation sets
        flipOutAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(itemView.getContext(), R.animator.flip_out);
        flipInAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(itemView.getContext(), R.animator.flip_in);

        dualButtonIntercomLayout = itemView.findViewById(R.id.DualButtonIntercomLayout);

        // get references to the volume meter panel and the volume meter
        volumeMeterPanel = itemView.findViewById(R.id.volumeMeterPanel);
        volumeMeter = itemView.findViewById(R.id.volumeMeter);
        volumeMeter.setOnClickListener(this);

        panelButtonLayout = itemView.findViewById(R.id.Panel);

        primaryButtonRight = itemView.findViewById(R.id.ButtonIntercomRight);
        primaryButtonRight.setOnTouchListener(this);

        primaryButtonLeft = itemView.findViewById(R.id.ButtonIntercomLeft);
        primaryButtonLeft.setOnTouchListener(this);
        primaryButtonLeft.setHapticFeedbackEnabled(true);

        intercomButtonLabel = itemView.findViewById(R.id.ButtonIntercomLabel);

        prioritySliderBar = itemView.findViewById(R.id.prioritySliderBar);

        //LQ only
        listenStatus_icon = itemView.findViewById(R.id.iv_listen);
        talkStatus_icon = itemView.findViewById(R.id.iv_talk);
        quaver_icon = itemView.findViewById(R.id.iv_quaver);
        online_icon = itemView.findViewById(R.id.iv_online);
        talkto_icon = itemView.findViewById(R.id.iv_talkto);
        entityLabel = itemView.findViewById(R.id.tv_entity);
        priorityImage = itemView.findViewById(R.id.iv_priority);
        entityLayout = itemView.findViewById(R.id.EntityLayout);
        call_icon = itemView.findViewById(R.id.iv_call);
        event1_icon = itemView.findViewById(R.id.iv_event1);
        event2_icon = itemView.findViewById(R.id.iv_event2);
    }

    //LQ only
    public void startStepperTimer() {
        // Cancels any pending fade before posting a new one, so repeated long presses keep a
        // single 3 s countdown. The fade hides the slider and then fades the intercom label back
        // in, which reverses the swap done by the entity long press.
        if (stepperRunnable != null) {
            stepperHandler.removeCallbacks(stepperRunnable);
            stepperRunnable = null;
        }

        final Runnable stepperRunnableLocal = new Runnable() {
            @Override
            public void run() {
                //Stepper field disappears after 3 seconds
                prioritySliderBar.animate()
                        .alpha(0f)
                        .setDuration(fadeDuration)
                        .withEndAction(() -> {
                            prioritySliderBar.setVisibility(View.GONE);
                            intercomButtonLabel.setAlpha(0f);
                            intercomButtonLabel.setVisibility(View.VISIBLE);
                            intercomButtonLabel.animate()
                                    .alpha(1f)
                                    .setDuration(fadeDuration)
                                    .start();
                        })
                        .start();
            }
        };
        stepperRunnable = stepperRunnableLocal;
        stepperHandler.postDelayed(stepperRunnableLocal, 3000);
    }

    /**
     * Does not cancel an earlier post. Callers that may already have one pending call
     * removeOPTRunnable first, as openOptPanel does and as the key and slider handlers do on their
     * press.
     */
    public void postOPTRunnable(int milliseconds) {
        mainUIHandler.postDelayed(onOptPanelTimeout, milliseconds);
    }

    public void removeOPTRunnable() {
        mainUIHandler.removeCallbacks(onOptPanelTimeout);
    }

    //These are controls that are keyset instance-specific
    private void setupView(View itemView) {

        // EHX keysets hide the LQ indicators, LQ keysets hide the EHX online icon
        isEHXMode = (keyset instanceof EHXKeyset);
        // isEHXMode is worked out again on every bind, because a recycled holder can receive a
        // keyset of the other kind. The visibilities below are the base state that setIndicator
        // toggles later.
        if (isEHXMode) {
            listenStatus_icon.setVisibility(View.GONE);
            talkStatus_icon.setVisibility(View.GONE);
            call_icon.setVisibility(View.GONE);
            event1_icon.setVisibility(View.GONE);
            event2_icon.setVisibility(View.GONE);
            quaver_icon.setVisibility(View.INVISIBLE);
            priorityImage.setVisibility(View.INVISIBLE);
        }
        else
        {
            listenStatus_icon.setVisibility(View.INVISIBLE);
            talkStatus_icon.setVisibility(View.INVISIBLE);
            quaver_icon.setVisibility(View.INVISIBLE);
            online_icon.setVisibility(View.GONE);
            talkto_icon.setVisibility(View.INVISIBLE);
            call_icon.setVisibility(View.INVISIBLE);
            event1_icon.setVisibility(View.INVISIBLE);
            event2_icon.setVisibility(View.INVISIBLE);
            priorityImage.setVisibility(View.VISIBLE);
        }

        // setupView runs on every bind, but each of these setters keeps a single listener, so the
        // listeners below are replaced and not stacked.
        optPanel = itemView.findViewById(R.id.ButtonOpt);
        optPanel.setOnClickListener(this);

        if (isEHXMode) {
            panelOptionLayout = itemView.findViewById(R.id.PanelOpt);
            volumeBar = itemView.findViewById(R.id.volumeBar);
            optClose = itemView.findViewById(R.id.b_close_opt);
            optCall = itemView.findViewById(R.id.b_call);
            optLabel = itemView.findViewById(R.id.tv_label_opt);

            // The call button is momentary. DOWN sends action 2 and stops the option timeout. UP,
            // or a cancelled touch, sends 0 and closes the panel. Returning false lets the button's
            // normal press handling run as well.
            optCall.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    // Stops ancestors from intercepting the touch while the call key is held.
                    // Interception is allowed again on release, so scrolling works after the
                    // press.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        keyset.updateUKeyByAction(Keyset.UniversalKey.CALL, Keyset.KeyAction.ACTIVATE);
                        // Cancelling the timeout keeps the panel from flipping closed under a held
                        // call key.
                        removeOPTRunnable();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        keyset.updateUKeyByAction(Keyset.UniversalKey.CALL, Keyset.KeyAction.RELEASE);
                        // Releasing the call key closes the panel at once instead of waiting for
                        // the timeout.
                        closeOptPanel();
                    }
                    return false;
                }
            });
        }
        else
        {
            panelOptionLayout = itemView.findViewById(R.id.PanelOpt2);
            volumeBar = itemView.findViewById(R.id.volumeBar_2);
            optClose = itemView.findViewById(R.id.b_close_opt_2);
            optLabel = itemView.findViewById(R.id.tv_label_opt_2);

            secondaryButtonLeft = itemView.findViewById(R.id.ib_buttonSecondaryLeft);
            secondaryButtonLeft.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // Positions 3 and 2 are the option-panel keys. DOWN sends action 4 and UP, or a
                    // cancelled touch, sends 5, and iskeyDown is kept so the redraw shows them held.
                    // Releasing a key leaves the panel open for only 2 s more.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ChannelKeyset)keyset).updateKeyPositionByAction(3, Keyset.KeyAction.TOGGLEDOWN);
                        iskeyDown[3] = true;
                        removeOPTRunnable();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        iskeyDown[3] = false;
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        ((ChannelKeyset)keyset).updateKeyPositionByAction(3, Keyset.KeyAction.TOGGLEUP);
                        postOPTRunnable(SHORT_OPT_TIMEOUT);
                    }
                    return false;
                }
            });

            secondaryButtonRight = itemView.findViewById(R.id.ib_buttonSecondaryRight);
            secondaryButtonRight.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ChannelKeyset)keyset).updateKeyPositionByAction(2, Keyset.KeyAction.TOGGLEDOWN);
                        // Same handling as the left secondary key, for position 2.
                        iskeyDown[2] = true;
                        removeOPTRunnable();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        iskeyDown[2] = false;
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        ((ChannelKeyset)keyset).updateKeyPositionByAction(2, Keyset.KeyAction.TOGGLEUP);
                        postOPTRunnable(SHORT_OPT_TIMEOUT);
                    }
                    return false;
                }
            });

            entityLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The swap runs as two fades of fadeDuration each. The label fades out, then
                    // the slider fades in, and the 3 s hide countdown starts only once the slider
                    // is fully shown. lastSliderPriority is seeded from the keyset straight away,
                    // so a touch that ends without moving the slider commits the keyset's own
                    // level in onStopTrackingTouch.
                    if (!isEHXMode && !isPriorityLocked) {
                        // Fade out and hide the intercomButtonLabel, then show and fade in the prioritySliderBar
                        intercomButtonLabel.animate()
                                .alpha(0f)
                                .setDuration(fadeDuration)
                                .withEndAction(() -> {
                                    intercomButtonLabel.setVisibility(View.GONE);
                                    prioritySliderBar.setAlpha(0f);
                                    prioritySliderBar.setVisibility(View.VISIBLE);
                                    prioritySliderBar.animate()
                                            .alpha(1f)
                                            .setDuration(fadeDuration)
                                            .start();
                                    startStepperTimer();
                                })
                                .start();
                        lastSliderPriority = ((ChannelKeyset)keyset).getCurrentPriority(false);
                    }
                    // The long click is consumed even when it is ignored because the row is EHX or
                    // the priority is locked, so no ordinary click follows it.
                    return true; // Indicates that the long click event has been consumed
                }
            });

            prioritySliderBar.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    // ACTION_DOWN clears every pending callback on stepperHandler, both the 3 s
                    // timer from startStepperTimer and any 2 s timer left by an earlier release,
                    // so the slider stays up while it is touched.
                    case MotionEvent.ACTION_DOWN:
                        // User touched the SeekBar, drop any pending stepper callbacks
                        stepperHandler.removeCallbacksAndMessages(null);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // User released or canceled the touch, restart the stepper timer

                        final Runnable stepperRunnable = new Runnable() {
                            @Override
                            public void run() {
                                prioritySliderBar.animate()
                                        .alpha(0f)
                                        .setDuration(fadeDuration)
                                        .withEndAction(() -> {
                                            prioritySliderBar.setVisibility(View.GONE);
                                            intercomButtonLabel.setAlpha(0f);
                                            intercomButtonLabel.setVisibility(View.VISIBLE);
                                            intercomButtonLabel.animate()
                                                    .alpha(1f)
                                                    .setDuration(fadeDuration)
                                                    .start();
                                        })
                                        .start();
                            }
                        };
                        // On release the slider fades out 2 s later and the label fades back in.
                        // This runnable is kept only in a local, so it is removed by the
                        // removeCallbacksAndMessages call on the next ACTION_DOWN.
                        stepperHandler.postDelayed(stepperRunnable, 2000); // 2000 milliseconds = 2 seconds
                        break;
                }
                // Return false to allow the SeekBar to handle the touch event
                return false;
            });
        }

        // Volume runs from 0 to 15, matching the meter steps in processVolume. This holder is the
        // change listener, so onProgressChanged drives the stepping updater.
        volumeBar.setMax(15);
        volumeBar.setOnSeekBarChangeListener(this);

        optClose.setOnClickListener(this);

        //LQ only
        timerHandler = new TimerHandler();
        // Priority levels 0 to 3 match the four drawables chosen in setCurrentKeysetPriority.
        prioritySliderBar.setMax(3);
        prioritySliderBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the icon here. setProgress calls from
                // processIntercomButton arrive with fromUser false and are ignored, so they cannot
                // echo back into the keyset.
                if (fromUser) {
                    lastSliderPriority = progress;
                    setCurrentKeysetPriority(lastSliderPriority);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reading the priority back after setting it shows the level the keyset actually
                // holds, so the slider snaps to that value if the keyset kept a different one.
                prioritySliderBar.getParent().requestDisallowInterceptTouchEvent(false);
                ((ChannelKeyset)keyset).setCurrentPriority(lastSliderPriority);
                int newPriority = ((ChannelKeyset)keyset).getCurrentPriority(false);
                prioritySliderBar.setProgress(newPriority);
            }
        });
        showPrioritySliderBarProgress(prioritySliderBar);
    }

    //LQ only
    public void setCurrentKeysetPriority(int priority) {
        // Levels outside 0 to 3 keep the previous icon, and SeekBar.setProgress clamps the slider
        // into 0 to its max.
        switch(priority) {
            case 3:
                priorityImage.setImageDrawable(myAdapter.getDrawable(R.drawable.priority3));
                break;
            case 2:
                priorityImage.setImageDrawable(myAdapter.getDrawable(R.drawable.priority2));
                break;
            case 1:
                priorityImage.setImageDrawable(myAdapter.getDrawable(R.drawable.priority1));
                break;
            case 0:
                priorityImage.setImageDrawable(myAdapter.getDrawable(R.drawable.priority0));
                break;
        }
        prioritySliderBar.setProgress(priority);
    }
    ////////////////////////////////////////////////////////
    //
    // bind() is kicked whenever any part of the
    // KeysetView needs to be reset or reloaded
    //
    /////////////////////////////////////////////////////////
    public void bind(Keyset keyset) {

        // While a role assignment is pending, the holder keeps its previous keyset and views
        // unchanged, so the row goes on showing the earlier keyset.
        if (Role.pendingRoleAssignment)
            return;

        this.keyset = keyset;

        // setupView must run before any drawing, because it picks the mode and finds the
        // option-panel views that setText and updateOptPanel read.
        setupView(myView);

        if (this.keyset.isEnabled()) {
            itemView.setAlpha(1.0f);

            // With the option panel open, only its keys are refreshed. The primary keys are
            // redrawn when flipPanel turns back to them.
            if(isOptionPanelActive) {
                updateOptPanel();
            } else {
                processIntercomButton("bind");
            }

        } else
            resetView("bind");
    }

    /**
     * Restarts the talk flash on an EHX row that is attached again. It uses the same rule as
     * processIntercomButton, state above 0 and flash rate 3, and the getAnimation check keeps a
     * running flash from restarting.
     */
    public void attached() {
        if (isEHXMode && dualButtonIntercomLayout.getVisibility() == View.VISIBLE) {
            if (primaryButtonRight.getAnimation() == null) {
                // start flash if needed
                int state = keyset.getIntercomState(0);
                int flash = keyset.getFlashRate(0);
                if (state > 0 && flash == 3) {
                    if (myAdapter.getContext() != null) {
                        Animation anim = AnimationUtils.loadAnimation(myAdapter.getContext(), R.anim.flash);
                        primaryButtonRight.startAnimation(anim);
                    }
                }
            }
        }
    }

    public void detached()
    {
        // A detached row with the panel open is closed, so its timeout cannot fire later.
        // Otherwise an EHX row drops its flash animation, which attached starts again.
        if (!isOptionPanelActive) {
            if(isEHXMode) {
                primaryButtonRight.clearAnimation();
            }
        } else if (panelOptionLayout != null && isOptionPanelActive) {
            removeOPTRunnable();
            closeOptPanel();
        }
    }

    public void setSize(int newWidth, int newHeight) {
        ViewGroup.LayoutParams layout = itemView.getLayoutParams();
        // Layout params are written only when the size changes, since setLayoutParams requests a
        // new layout on every call.
        if ((layout.height != newHeight) || (layout.width != newWidth)) {
            layout.width = newWidth;
            layout.height = newHeight;
            itemView.setLayoutParams(layout);
        }
    }

    /**
     * Logging is limited to two fixed global keys.
     */
    public void resetView(String caller) {
        if (keyset.getGlobalKey() == 0x10000001 ||
            keyset.getGlobalKey() == 0x00010004) {
            XLog.v("KeysetView", String.format("resetView(%s) keyset: %x", caller, keyset.getGlobalKey()));
        }

        intercomButtonLabel.setText("");
        primaryButtonLeft.setVisibility(View.INVISIBLE);
        primaryButtonRight.setVisibility(View.INVISIBLE);
        panelButtonLayout.setBackground(myAdapter.getDrawable(R.drawable.p_graybutton_normal));

        // An EHX reset leaves the row at half opacity with the keys hidden. An LQ reset hides the
        // whole row with alpha 0.
        if (isEHXMode) {
            dualButtonIntercomLayout.setVisibility(View.VISIBLE);
            volumeMeterPanel.setVisibility(View.INVISIBLE);
            optPanel.setVisibility(View.INVISIBLE);
            quaver_icon.setVisibility(View.GONE);
            entityLabel.setText("");
            intercomButtonLabel.setText("");
            online_icon.setVisibility(View.GONE);
            talkto_icon.setVisibility(View.GONE);
            itemView.setAlpha(0.5f);
        } else {
            dualButtonIntercomLayout.setVisibility(View.INVISIBLE);
            itemView.setAlpha(0f);
        }
    }

    /**
     * Decides whether the keyset has audio and draws the meter. In EHX mode a negative volume
     * means no audio: both keys get no-audio icons, and the meter and option button are hidden. LQ
     * rows count as having audio whatever the volume. A negative intercomType makes the EHX path
     * ask jniIClient for the type again.
     */
    public void processVolume(int intercomType) {
        // get the current volume meter value
        int volumeMeterValue = keyset.getCurrentVolume();
        if (isEHXMode) {
            if (intercomType < 0) {
                myApp.jniIClient.getintercomtype(keyset.getGlobalKey());
            }

            if (volumeMeterValue < 0) {
                keyset.isAudio = false;
                // disable the talk button by setting it inactive
                primaryButtonRight.setImageDrawable(myAdapter.getDrawable(R.drawable.red_no_audio));
                // disable the listen button by setting it inactive
                primaryButtonLeft.setImageDrawable(myAdapter.getDrawable(R.drawable.green_no_audio));
                // hide the volume meter panel
                volumeMeterPanel.setVisibility(View.INVISIBLE);
                //hide the option panel
                optPanel.setVisibility(View.INVISIBLE);
            } else {
                keyset.isAudio = true;
                // enable the talk button by setting it active
                primaryButtonRight.setImageDrawable(myAdapter.getDrawable(myApp.audioManager.isMicMuted ? R.drawable.no_talk_icon : R.drawable.talk_icon));
                // enable the listen button by setting it active
                primaryButtonLeft.setImageDrawable(myAdapter.getDrawable(myApp.audioManager.isVolumeMuted ? R.drawable.no_listen_icon : R.drawable.listen_icon));
                //enable the option panel
                optPanel.setVisibility(View.VISIBLE);
            }
        } else {
            keyset.isAudio = true;
            //enable the option panel
            if (optPanel != null) {
                optPanel.setVisibility(View.VISIBLE);
            }
        }

        // Meter buckets: 0 is step 0, each following pair of values is one step, up to 13 and 14
        // at step 7, and 15 is step 8. Example: 9 fails the checks up to 8 and matches the check
        // for 10, so it shows step 5. A negative LQ value matches the check for 2 and shows step
        // 1, and a value over 15 leaves d null, which clears the meter.
        if (keyset.isAudio && volumeMeter != null) {
            // adjust the volume meter
            volumeMeterPanel.setVisibility(View.VISIBLE);
            Drawable d = null;
            if (volumeMeterValue == 0)
                d = myAdapter.getDrawable(R.drawable.volume0);
            else if (volumeMeterValue <= 2)
                d = myAdapter.getDrawable(R.drawable.volume1);
            else if (volumeMeterValue <= 4)
                d = myAdapter.getDrawable(R.drawable.volume2);
            else if (volumeMeterValue <= 6)
                d = myAdapter.getDrawable(R.drawable.volume3);
            else if (volumeMeterValue <= 8)
                d = myAdapter.getDrawable(R.drawable.volume4);
            else if (volumeMeterValue <= 10)
                d = myAdapter.getDrawable(R.drawable.volume5);
            else if (volumeMeterValue <= 12)
                d = myAdapter.getDrawable(R.drawable.volume6);
            else if (volumeMeterValue <= 14)
                d = myAdapter.getDrawable(R.drawable.volume7);
            else if (volumeMeterValue == 15)
                d = myAdapter.getDrawable(R.drawable.volume8);
            volumeMeter.setBackground(d);
        }
    }

    ///////////////////////////////////////////////////
    //
    // setText sets the labels from the current keyset
    //
    ///////////////////////////////////////////////////
    public void setText() {
        // set the button labels
        String label = keyset.getLabel().trim();
        // Text is set only when it has changed, which saves a relayout on every refresh. optLabel
        // comes from setupView, so bind must have run first.
        if (!intercomButtonLabel.getText().equals(label))
            intercomButtonLabel.setText(label);

        if (!optLabel.getText().equals(label))
            optLabel.setText(label);

        // The empty test uses the untrimmed label, so a label made only of spaces keeps the row
        // visible with a blank caption.
        if (keyset.getLabel().isEmpty())
            itemView.setAlpha(0.0f);
        else
            itemView.setAlpha(1.0f);
    }

    /**
     * Shows one indicator from its number and state. EHX handles 9 (the quaver icon), 4 (the
     * entity label) and 0 (online or talk-to, chosen by quaver). LQ handles 1, 2, 4, 5, 6 and 11,
     * and shows each icon only for state 1. Any other number changes nothing.
     */
    public void setIndicator(int indicator, int state, int quaver) {

        if (isEHXMode) {
            switch (indicator) {
                case 9:
                    if (state > 0) {
                        // show the quaver icon if there is something waiting
                        quaver_icon.setVisibility(View.VISIBLE);
                    } else {
                        quaver_icon.setVisibility(View.GONE);
                    }
                    break;

                case 4:
                    // entity label
                    if (state < 0)
                        state = 0;
                    // States above 10 would run past the table, so they leave the label as it was.
                    // Negative states were clamped to 0 above.
                    if (state <= 10) {
                        entityLabel.setText(entities[state]);
                    }
                    break;
                // A quaver of 5 shows the online icon, 4 shows the talk-to icon, and any other
                // value hides both.
                case 0:
                    // online / talking-to status
                    if (quaver == 5) {
                        online_icon.setVisibility(View.VISIBLE);
                        talkto_icon.setVisibility(View.GONE);
                    } else if (quaver == 4) {
                        online_icon.setVisibility(View.GONE);
                        talkto_icon.setVisibility(View.VISIBLE);
                    } else {
                        online_icon.setVisibility(View.GONE);
                        talkto_icon.setVisibility(View.GONE);
                    }
                    break;

                default:
                    break;
            }
        } else {
            if (indicator == 2)
            {
                listenStatus_icon.setVisibility((state == 1) ? View.VISIBLE : View.INVISIBLE);
            }
            if (indicator == 1)
            {
                talkStatus_icon.setVisibility((state == 1) ? View.VISIBLE : View.INVISIBLE);
            }

            if (indicator == 5)
            {
                event1_icon.setVisibility((state == 1) ? View.VISIBLE : View.INVISIBLE);
            }

            if (indicator == 6)
            {
                event2_icon.setVisibility((state == 1) ? View.VISIBLE : View.INVISIBLE);
            }

            if (indicator == 4)
            {
                call_icon.setVisibility((state == 1) ? View.VISIBLE : View.INVISIBLE);
            }

            if (indicator == 11)
            {
                talkto_icon.setVisibility((state == 1) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /////////////////////////////////////////////////////
    //
    // updateGlobalStatus
    //
    // Changing color of the entire Keyset based on
    // the state of the left / right buttons
    //
    /////////////////////////////////////////////////////
    public void updateGlobalStatus(View view, int keysetIntercomType, boolean leftMicOn, boolean rightMicOn) {

        // The background is always set on panelButtonLayout. globalState 1 is listen, 2 is both, 3
        // is talk and 0 is neither. Example: type 3 with only the right mic on gives 3 and the red
        // right gradient; type 1 with only the left mic on stays 0, because type 1 looks only at
        // the right.
        View v = panelButtonLayout;

        int globalState = 0;

        if (keysetIntercomType == 3) {
            if (leftMicOn && rightMicOn)
                globalState = 2;            // both talk and listen
            else if (rightMicOn)
                globalState = 3;            // talk only
            else if (leftMicOn)
                globalState = 1;            // listen only
        } else {
            if ((keysetIntercomType == 2) && (leftMicOn))
                globalState = 1;
            if ((keysetIntercomType == 1) && (rightMicOn))
                globalState = 3;
        }

        if (globalState == 3)
            v.setBackground(myAdapter.getDrawable(R.drawable.p_gradient_right_red));
        else if (globalState == 1)
            v.setBackground(myAdapter.getDrawable(R.drawable.p_gradient_left_green));
        else if (globalState == 2)
            v.setBackground(myAdapter.getDrawable(R.drawable.p_gradient_both));
        else
            v.setBackground(myAdapter.getDrawable(R.drawable.p_graybutton_normal));
    }

    /**
     * Capping the left key's max width at its height keeps it square once it has been laid out.
     * Before layout both sizes are 0 and nothing changes.
     */
    public void displayBaseButtonFromType(int keysetIntercomType) {

        // fix the button widths as AR to 1:1
        if (primaryButtonLeft.getHeight() != primaryButtonLeft.getWidth())
            primaryButtonLeft.setMaxWidth(primaryButtonLeft.getHeight());

        // Types outside 0 to 3, such as a negative EHX type, match no case and leave visibility as
        // it was. Type 0 hides an EHX row but shows an LQ row with its key layout visible.
        switch (keysetIntercomType) {

            case 0:
                if (isEHXMode) {
                    itemView.setAlpha(0);
                } else {
                    //no talk = off and no listen = off
                    dualButtonIntercomLayout.setVisibility(View.VISIBLE);
                    itemView.setAlpha(1f);
                }
                break;

            case 1:
                // show the talk button
                dualButtonIntercomLayout.setVisibility(View.VISIBLE);
                primaryButtonLeft.setVisibility(View.INVISIBLE);
                primaryButtonRight.setVisibility(View.VISIBLE);
                break;

            case 2:
                // show the listen button
                dualButtonIntercomLayout.setVisibility(View.VISIBLE);
                primaryButtonRight.setVisibility(View.INVISIBLE);
                primaryButtonLeft.setVisibility(View.VISIBLE);
                break;

            case 3:
                // show both the talk and listen buttons
                dualButtonIntercomLayout.setVisibility(View.VISIBLE);
                primaryButtonRight.setVisibility(View.VISIBLE);
                primaryButtonLeft.setVisibility(View.VISIBLE);
                break;
        }
    }

    //LQ only using new setKeyState segments.
    public void setKeyState(int region, ImageButton button, int keyType, int keyState, boolean keyEnabled) {

        // A disabled key is dimmed to 20%. setEnabled(false) also stops its touch listener,
        // because Android calls that listener only for enabled views.
        if (keyEnabled) {
            button.setAlpha(1f);
            button.setEnabled(true);
        } else {
            button.setAlpha(0.2f);
            button.setEnabled(false);
        }

        // Region 3 draws a primary key with its full artwork and accessibility text. Any other
        // region draws a secondary key, background only.
        if (region == 3) {
            switch (keyType) {
                case Keyset.ChannelKey.NONE:
                    button.setBackground(null);
                    break;

                case Keyset.ChannelKey.TALK:
                    if (keyState > 0)
                    {
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_redbutton_right_pressed));
                        button.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_talk_btn_latched));
                    }
                    else
                    {
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_redbutton_right_normal));
                        button.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_talk_btn));
                    }
                    break;

                case Keyset.ChannelKey.LISTEN:
                    if (keyState > 0)
                    {
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_greenbutton_left_pressed));
                        button.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_listen_btn_latched));
                    }
                    else
                    {
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_greenbutton_left_normal));
                        button.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_listen_btn));
                    }
                    break;

                case Keyset.ChannelKey.RMK:
                    if (keyState > 0)
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_eventbutton_pressed));
                    else
                        button.setBackground(myAdapter.getDrawable(R.drawable.event_diamond_blue));

                    button.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_rmk_btn));
                    break;

                case Keyset.ChannelKey.EVENT1:
                    if (keyState > 0)
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_eventbutton_pressed));
                    else
                        button.setBackground(myAdapter.getDrawable(R.drawable.event_diamond_blue));

                    button.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_keyset_event_1_tally));
                    break;

                case Keyset.ChannelKey.EVENT2:
                    if (keyState > 0)
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_eventbutton_pressed));
                    else
                        button.setBackground(myAdapter.getDrawable(R.drawable.event_diamond_blue));

                    button.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_keyset_event_2_tally));
                    break;

                case Keyset.ChannelKey.CALL:
                    if (keyState > 0)
                    {
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_callbutton_pressed));
                        button.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_call_btn_latched));
                    }
                    else
                    {
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_callbutton_normal));
                        button.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_call_btn));
                    }
                    break;
            }
            // Padding scales with the key's current height and is rounded by the + 0.5 and the int
            // cast. Example: a 95 px event key gets 95*3/9.5+0.5 = 30.5, so 30 px; a 96 px talk
            // key gets 96*3/16+0.5 = 18.5, so 18 px. Before layout the height is 0 and the padding
            // is 0.
            float keyHeight = button.getHeight();
            float keysetHeight = itemView.getHeight();
            float paddingSize;
            int px;
            float keysetWidth = itemView.getWidth();
            if (keyType == Keyset.ChannelKey.EVENT1 || keyType == Keyset.ChannelKey.EVENT2)
                paddingSize = keyHeight * 3 / 9.5f + 0.5f;
            else
                paddingSize = keyHeight * 3 / 16f + 0.5f;

            px = (int)paddingSize;
            XLog.v("KeysetView", "size h:" + keysetHeight + " w:" + keysetWidth + " d:" + myApp.screenDensity + " bh:" + keyHeight + " p:" + px);

            button.setPadding(px, px, px, px);
        } else { // secondary key region
            switch (keyType) {
                case Keyset.ChannelKey.NONE:
                    button.setBackground(null);
                    break;

                case Keyset.ChannelKey.TALK:
                    if (keyState > 0)
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_redbutton_right_sec_pressed));
                    else
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_redbutton_right_sec_normal));
                    break;

                case Keyset.ChannelKey.LISTEN:
                    if (keyState > 0)
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_greenbutton_left_sec_pressed));
                    else
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_greenbutton_left_sec_normal));
                    break;

                case Keyset.ChannelKey.RMK:
                case Keyset.ChannelKey.EVENT1:
                case Keyset.ChannelKey.EVENT2:
                    if (keyState > 0)
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_eventbutton_sec_pressed));
                    else
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_eventbutton_sec_normal));
                    break;

                case Keyset.ChannelKey.CALL:
                    if (keyState > 0)
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_callbutton_sec_pressed));
                    else
                        button.setBackground(myAdapter.getDrawable(R.drawable.p_callbutton_sec_normal));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sets the icon for a key type and, in LQ mode, an accessibility text. The text goes to
     * secondaryButtonRight when the type equals the type at position 2, and to secondaryButtonLeft
     * otherwise, whichever button b is. NONE and TALKnLISTEN clear the icon, and TALK and LISTEN
     * follow the app-wide mute flags.
     */
    public void setKeyIcon(ImageButton b, int key) {

        int secondaryRightKey = ((ChannelKeyset)keyset).getKeyType(2);

        switch (key) {
            case Keyset.ChannelKey.NONE:
            case Keyset.ChannelKey.TALKnLISTEN:
                b.setImageDrawable(null);
                break;
            case Keyset.ChannelKey.TALK:
                b.setImageDrawable(myAdapter.getDrawable(myApp.audioManager.isMicMuted ? R.drawable.no_talk_icon : R.drawable.talk_icon));
                if (!isEHXMode)
                {
                    if (key == secondaryRightKey)
                        secondaryButtonRight.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_talk_btn));
                    else
                        secondaryButtonLeft.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_talk_btn));
                }
                break;
            case Keyset.ChannelKey.LISTEN:
                b.setImageDrawable(myAdapter.getDrawable(myApp.audioManager.isVolumeMuted ? R.drawable.no_listen_icon : R.drawable.listen_icon));
                if (!isEHXMode)
                {
                    if (key == secondaryRightKey)
                        secondaryButtonRight.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_listen_btn));
                    else
                        secondaryButtonLeft.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_listen_btn));
                }
                break;
            case Keyset.ChannelKey.RMK:
                b.setImageDrawable(myAdapter.getDrawable(R.drawable.rmk_icon));
                if (!isEHXMode)
                {
                    if (key == secondaryRightKey)
                        secondaryButtonRight.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_rmk_btn));
                    else
                        secondaryButtonLeft.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_rmk_btn));
                }
                break;
            case Keyset.ChannelKey.EVENT1:
                b.setImageDrawable(myAdapter.getDrawable(R.drawable.event1_icon));
                if (!isEHXMode)
                {
                    if (key == secondaryRightKey)
                        secondaryButtonRight.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_keyset_event_1_tally));
                    else
                        secondaryButtonLeft.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_keyset_event_1_tally));
                }
                break;
            case Keyset.ChannelKey.EVENT2:
                b.setImageDrawable(myAdapter.getDrawable(R.drawable.event2_icon));
                if (!isEHXMode)
                {
                    if (key == secondaryRightKey)
                        secondaryButtonRight.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_keyset_event_2_tally));
                    else
                        secondaryButtonLeft.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_keyset_event_2_tally));
                }
                break;
            case Keyset.ChannelKey.CALL:
                b.setImageDrawable(myAdapter.getDrawable(R.drawable.bluecall));
                if (!isEHXMode)
                {
                    if (key == secondaryRightKey)
                        secondaryButtonRight.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_call_btn));
                    else
                        secondaryButtonLeft.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_call_btn));
                }
                break;
        }
    }

    /**
     * Redraws the whole key side of the row from the keyset. The EHX path reads fixed state
     * indexes; the LQ path reads key types per position and redraws the priority as well.
     */
    public void processIntercomButton(String caller) {

        int channelIntercomType = keyset.getIntercomType();

        if (isEHXMode) {
            if (keyset.getGlobalKey() == 0x00010004) {
                XLog.v("KeysetView", String.format("processIntercom(%s) EHX keyset keyset: %x", caller, keyset.getGlobalKey()));
            }
            int intercomQuaver = keyset.getFlashRate(0);
            int listenState = keyset.getIntercomState(1);
            int intercomState = keyset.getIntercomState(0);
            int queueState = keyset.getIntercomState(9);
            int panelState = keyset.getIntercomState(4);
            int intercomState_raw = keyset.getIntercomState(3);

            // latch state bits: 1 = talk, 2 = listen
            boolean listenLatched = (intercomState_raw & 2) != 0;
            // Example: a raw state of 3 sets both latches, and with intercom type 3
            // updateGlobalStatus then paints the gradient for both.
            boolean talkLatched = (intercomState_raw & 1) != 0;

            setText();

            // set the indicator lights
            setIndicator(0, intercomState, intercomQuaver);
            setIndicator(9, queueState, 0);
            setIndicator(4, panelState, 0);

            primaryButtonRight.setImageDrawable(myAdapter.getDrawable(myApp.audioManager.isMicMuted ? R.drawable.no_talk_icon : R.drawable.talk_icon));
            primaryButtonLeft.setImageDrawable(myAdapter.getDrawable(myApp.audioManager.isVolumeMuted ? R.drawable.no_listen_icon : R.drawable.listen_icon));

            // While the talk key is held, a set latch bit is not recorded, so the held press stays
            // momentary. A cleared bit unlatches at once.
            if (talkLatched) {
                if (!iskeyDown[0])
                    keyset.setLatched(0, true);
            } else {
                keyset.setLatched(0, false);
            }

            // Talk is drawn pressed when the state is above 0 and the flash rate is 3 (pressed and
            // flashing) or 0xf (pressed and steady). Any other rate, or state 0, draws it normal
            // with no flash. The flash starts only when none is running, so a redraw does not
            // restart it.
            if (intercomState > 0) {
                if ((intercomQuaver == 3) || (intercomQuaver == 0xf)) {
                    if (intercomQuaver == 3) {
                        if (primaryButtonRight.getAnimation() == null) {
                            displayIntercomButton(1, 1);
                            if (myAdapter.getContext() != null) {
                                Animation anim = AnimationUtils.loadAnimation(myAdapter.getContext(), R.anim.flash);
                                primaryButtonRight.startAnimation(anim);
                            }
                        }
                    } else {
                        primaryButtonRight.clearAnimation();
                        displayIntercomButton(1, 1);
                    }
                } else {
                    // clear any existing animation
                    primaryButtonRight.clearAnimation();
                    displayIntercomButton(1, 0);
                }
            } else {
                // clear any existing animation
                primaryButtonRight.clearAnimation();
                displayIntercomButton(1, 0);
            }

            // The listen latch follows the same rule as talk, guarded by the held flag of position
            // 1.
            if (listenLatched) {
                if (!iskeyDown[1])
                    keyset.setLatched(1, true);
            } else {
                keyset.setLatched(1, false);
            }

            // displayIntercomButton(2, 2) updates only the left key and marks it latched.
            if (listenState > 0) {
                displayIntercomButton(2, 2);
            } else {
                displayIntercomButton(2, 0);
            }
            // The left mic is the listen latch and the right mic is the talk latch.
            updateGlobalStatus(itemView, channelIntercomType, listenLatched, talkLatched);

        } else {   //LQ

            ChannelKeyset channelKeyset = (ChannelKeyset)keyset;

            if (keyset.getGlobalKey() == 0x10000001) {
                XLog.v("KeysetView", String.format("processIntercom(%s) LQ keyset keyset: %x", caller, keyset.getGlobalKey()));
            }
            // get channel quaver
            if (channelKeyset.getConferenceAudioLevel() != 0) {
                // The quaver icon shows while the conference audio level is nonzero.
                quaver_icon.setVisibility(View.VISIBLE);
            } else {
                quaver_icon.setVisibility(View.INVISIBLE);
            }

            // Primary keys are positions 0 (right) and 1 (left). Their configured types choose the
            // icons, and each type is also used as the index when the intercom state is read.
            int rightKey = channelKeyset.getKeyType(0);
            int leftKey = channelKeyset.getKeyType(1);
            int mainKeyState = keyset.getIntercomState(rightKey);
            int secondaryKeyState = keyset.getIntercomState(leftKey);

            setKeyIcon(primaryButtonRight, rightKey);
            setKeyIcon(primaryButtonLeft, leftKey);
            // On the LQ path displayIntercomButton reads each key's state from the keyset, so the
            // 0 here does not unlatch anything.
            displayIntercomButton(3, 0);

            // update the entity text
            entityLabel.setText(channelKeyset.getTypeString());

            int newPriority = channelKeyset.getCurrentPriority(true);
            isPriorityLocked = (newPriority & PRIORITY_LOCK_BIT) != 0;
            newPriority = newPriority & PRIORITY_LOCK_MASK;

            // The slider, lastSliderPriority and the icon all take the level without the lock bit.
            prioritySliderBar.setProgress(newPriority);

            lastSliderPriority = newPriority;

            setCurrentKeysetPriority(newPriority);

            int listenStatus = channelKeyset.getIntercomState(2);
            setIndicator(2, listenStatus, 0);
            int talkStatus = channelKeyset.getIntercomState(1);
            setIndicator(1, talkStatus, 0);


            // With the keyset disabled, the event, call, talk-to and online indicators are forced
            // off by passing state 0.
            boolean keysetEnabled = channelKeyset.isKeysetEnable();
            int event1 = keysetEnabled ? channelKeyset.getIntercomState(5) : 0;
            setIndicator(5, event1, 0);
            int event2 = keysetEnabled ? channelKeyset.getIntercomState(6) : 0;
            setIndicator(6, event2, 0);
            int call = keysetEnabled ? channelKeyset.getIntercomState(4) : 0;
            setIndicator(4, call, 0);
            int talkToMe = keysetEnabled ? channelKeyset.getIntercomState(11) : 0;
            setIndicator(11, talkToMe, 0);
            int onlineStatus = keysetEnabled ? channelKeyset.getIntercomState(12) : 0;
            setIndicator(12, onlineStatus, 0);

            setText();
            boolean right = rightKey == Keyset.ChannelKey.TALK && mainKeyState > 0;
            boolean left = leftKey == Keyset.ChannelKey.LISTEN && secondaryKeyState > 0;
            // Only the low two bits of the type count. The right key lights talk only if it is a
            // TALK key with state above 0, and the left key lights listen only if it is a LISTEN
            // key with state above 0.
            updateGlobalStatus(itemView, channelIntercomType & 0x3, left, right);
        }
    }

    ////////////////////////////////////////////////////
    //
    // displayIntercomButton
    //
    // use intercomType to show/hide left/right buttons
    //
    ////////////////////////////////////////////////////
    public void displayIntercomButton(int flag, int latchedFlag) {
        // Only the low two bits are the button layout: 1 is talk, 2 is listen, 3 is both. Any
        // higher bits of the intercom type are ignored here. A negative (unknown) EHX type is kept,
        // so that processVolume fetches it again.
        int channelIntercomType = keyset.getIntercomType();
        // Example: an LQ type of 7 becomes 3 and shows both keys, while an EHX type of -1 stays
        // -1.
        if (channelIntercomType > 0 || !isEHXMode)
            channelIntercomType = channelIntercomType & 0x03;

        displayBaseButtonFromType(channelIntercomType);

        if (isEHXMode) {
            // EHX keys are redrawn only for types 1 to 3, so a row whose type is 0 or unknown
            // keeps its old backgrounds.
            if (channelIntercomType == 1 || channelIntercomType == 2 || channelIntercomType == 3) {

                if ((flag & 0x01) != 0)      // update the right key
                {
                    if ((latchedFlag & 0x01) == 0) {
                        primaryButtonRight.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_talk_btn));
                        primaryButtonRight.setBackground(myAdapter.getDrawable(R.drawable.p_redbutton_right_normal));
                    } else {
                        primaryButtonRight.setBackground(myAdapter.getDrawable(R.drawable.p_redbutton_right_pressed));
                        primaryButtonRight.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_talk_btn_latched));
                    }
                }

                if ((flag & 0x02) != 0)      // update the left key
                {
                    if ((latchedFlag & 0x02) == 0) {
                        primaryButtonLeft.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_listen_btn));
                        primaryButtonLeft.setBackground(myAdapter.getDrawable(R.drawable.p_greenbutton_left_normal));
                    } else {
                        primaryButtonLeft.setContentDescription(myAdapter.getContext().getString(R.string.content_desc_listen_btn_latched));
                        primaryButtonLeft.setBackground(myAdapter.getDrawable(R.drawable.p_greenbutton_left_pressed));
                    }
                }
            }
        } else {
            ChannelKeyset channelKeyset = (ChannelKeyset)keyset;

            if ((flag & 0x01) != 0)      // update the right key
            {
                int primaryKeyType = channelKeyset.getKeyType(0);
                // The held flag is passed, so the state takes account of a finger on the key. For
                // a latchable key, the drawn state is written back as the latch through
                // setLatchIfDirty.
                int rightKeyState = channelKeyset.getKeyStateByPosition(0, iskeyDown[0], false);
                setKeyState(3, primaryButtonRight, primaryKeyType, rightKeyState, channelKeyset.isKeyEnable(0));
                if (channelKeyset.isKeyLatchable(primaryKeyType)) {
                    channelKeyset.setLatchIfDirty(0, rightKeyState != 0);
                }

                if (!iskeyDown[0])  // no flashing while the key is held down
                {
                    // A flash starts only for an enabled key with a flash rate above 0 and no
                    // running animation; otherwise the flash is cleared.
                    if (channelKeyset.isKeyEnable(0) && channelKeyset.getFlashRateByPosition(0) > 0) {
                        if (primaryButtonRight.getAnimation() == null && myAdapter.getContext() != null) {
                            Animation anim = AnimationUtils.loadAnimation(myAdapter.getContext(), R.anim.flash);
                            primaryButtonRight.startAnimation(anim);
                        }
                    } else {
                        primaryButtonRight.clearAnimation();
                    }
                } else {
                    primaryButtonRight.clearAnimation();
                }
            }

            if ((flag & 0x02) != 0)      // update the left key
            {
                int primaryKeyType = channelKeyset.getKeyType(1);
                int leftKeyState = channelKeyset.getKeyStateByPosition(1, iskeyDown[1], false);
                setKeyState(3, primaryButtonLeft, primaryKeyType, leftKeyState, channelKeyset.isKeyEnable(1));
                if (channelKeyset.isKeyLatchable(primaryKeyType)) {
                    channelKeyset.setLatchIfDirty(1, leftKeyState != 0);
                }

                if (!iskeyDown[1])  // no flashing while the key is held down
                {
                    if (channelKeyset.isKeyEnable(1) && channelKeyset.getFlashRateByPosition(1) > 0) {
                        if (primaryButtonLeft.getAnimation() == null && myAdapter.getContext() != null) {
                            Animation anim = AnimationUtils.loadAnimation(myAdapter.getContext(), R.anim.flash);
                            primaryButtonLeft.startAnimation(anim);
                        }
                    } else {
                        primaryButtonLeft.clearAnimation();
                    }

                } else {
                    primaryButtonLeft.clearAnimation();
                }
            }
        }
        // Each redraw ends with the volume meter. The masked type is passed, so the EHX path
        // fetches a negative type again.
        processVolume(channelIntercomType);
    }

    /**
     * Refreshes the two secondary keys at positions 2 and 3 in LQ mode. Icons, drawn state and
     * latch write-back follow the same steps as the primary keys in displayIntercomButton.
     */
    private void updateOptPanel() {
        if (!isEHXMode) {

            ChannelKeyset channelKeyset = (ChannelKeyset) keyset;

            int rightKey = channelKeyset.getKeyType(2);
            int leftKey = channelKeyset.getKeyType(3);

            setKeyIcon(secondaryButtonRight, rightKey);
            setKeyIcon(secondaryButtonLeft, leftKey);
            int rightKeyState = channelKeyset.getKeyStateByPosition(2, iskeyDown[2], true);
            int leftKeyState = channelKeyset.getKeyStateByPosition(3, iskeyDown[3], true);
            // any region other than 3 is drawn as a secondary key
            setKeyState(12, secondaryButtonRight, rightKey, rightKeyState, channelKeyset.isKeyEnable(2));
            setKeyState(12, secondaryButtonLeft, leftKey, leftKeyState, channelKeyset.isKeyEnable(3));

            if (channelKeyset.isKeyLatchable(rightKey)) {
                channelKeyset.setLatchIfDirty(2, rightKeyState != 0);
            }
            if (channelKeyset.isKeyLatchable(leftKey)) {
                channelKeyset.setLatchIfDirty(3, leftKeyState != 0);
            }
        }
    }

    /**
     * Turns outGoingView away and inComingView in, using the two shared animator sets. The side
     * being shown is refreshed before the animation starts, chosen by isOptionPanelActive, so
     * callers must set that flag first. When the incoming animation ends, the outgoing view is
     * hidden and its alpha and X rotation are reset, so it is ready to be flipped in later.
     */
    private void flipPanel(View outGoingView, View inComingView, int delay) {

        // The display density is taken from the main activity.
        Context context = myApp.getMainActivity();

        outGoingView.setVisibility(View.VISIBLE);
        // change the distance for the view so it doesn't disappear before it flips
        float scale = context.getResources().getDisplayMetrics().density;
        // Example: a density of 3 gives a camera distance of 24000.
        float distance = 8000 * scale;

        outGoingView.setCameraDistance(distance);
        inComingView.setCameraDistance(distance);

        // Listeners from earlier flips are dropped first. Otherwise their onAnimationEnd would
        // also hide the view that was outgoing then, which is now the incoming one.
        flipInAnimationSet.removeAllListeners();
        flipOutAnimatorSet.removeAllListeners();

        flipOutAnimatorSet.setTarget(outGoingView);
        flipInAnimationSet.setTarget(inComingView);

        // Both callers pass 1, so this branch is skipped and the durations from the animator
        // resources apply.
        if (delay == 0) {
            flipOutAnimatorSet.setDuration(delay);
            flipInAnimationSet.setDuration(delay);
        }
        // opt panel has been closed, show panel
        if (!isOptionPanelActive) {
            processIntercomButton("flipPanel");
        } else // opt panel has opened, show option
        {
            updateOptPanel();
        }

        flipOutAnimatorSet.start();
        inComingView.setVisibility(View.VISIBLE);
        flipInAnimationSet.start();
        // The listener is added after start but before the set ends, so onAnimationEnd still fires
        // for this flip.
        flipInAnimationSet.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator anim) {
            }

            public void onAnimationRepeat(Animator anim) {
            }

            public void onAnimationEnd(Animator anim) {
                // make outGoingView invisible
                outGoingView.clearAnimation();
                outGoingView.setVisibility(View.INVISIBLE);
                outGoingView.setAlpha(1.f);
                outGoingView.setRotationX(0f);
            }

            public void onAnimationCancel(Animator anim) {
            }
        });
    }

    /**
     * Does nothing if the panel is already open. The secondary keys and the volume bar are filled
     * in before the flip, so the panel shows current values as it turns in.
     */
    private void openOptPanel() {
        if (!isOptionPanelActive) {
            updateOptPanel();

            int volumeValue = keyset.getCurrentVolume();

            // setProgress reports fromUser false, so onProgressChanged records and tints the value
            // but does not start any stepping.
            volumeBar.setProgress(volumeValue);
            showVolumeProgress(volumeBar, volumeValue);

            // set option timeout for 5 seconds
            removeOPTRunnable();
            postOPTRunnable(LONG_OPT_TIMEOUT);

            // Set before flipPanel, which reads it to decide which side to refresh.
            isOptionPanelActive = true;

            int flipTime = 1; // 1ms

            flipPanel(panelButtonLayout, panelOptionLayout, flipTime);
        }
    }

    /**
     * A running flip is cancelled before the delayed close, since flipPanel re-targets and
     * restarts the same two animator sets.
     */
    private void closeOptPanel() {
        if (flipOutAnimatorSet.isRunning() || flipInAnimationSet.isRunning()) {
            flipOutAnimatorSet.cancel();
            flipInAnimationSet.cancel();
        }
        // close opt panel
        Handler handler = new Handler();
        // new Handler() uses the calling thread's looper. The close runs 100 ms later through
        // doCloseOptPanel.
        handler.postDelayed(new Runnable() {
            public void run() {
                doCloseOptPanel();
            }
        }, 100);
    }

    private void doCloseOptPanel() {

        // Skipped when there is no main activity, because flipPanel needs it for the display
        // density.
        if (myApp.getMainActivity() != null) {
            // The secondary keys are marked up, so a touch cut short by the close does not show
            // them held the next time the panel opens.
            iskeyDown[2] = false;
            iskeyDown[3] = false;

            // Guards against a second close, since a timeout and a close click can both schedule
            // one.
            if (isOptionPanelActive) {
                isOptionPanelActive = false;
                flipPanel(panelOptionLayout, panelButtonLayout, 1);
            }
        }
    }

    public void onClick(View v) {

        // Clicks during a flip are ignored, so a flip is not restarted halfway.
        if (flipOutAnimatorSet.isRunning() || flipInAnimationSet.isRunning()) {
            return;
        }

        if ((v.getId() == optPanel.getId()) || (v.getId() == R.id.ButtonOpt)) {
            // An EHX row opens the panel only when its intercom type is known and nonzero; LQ rows
            // open it whatever the type.
            if ((keyset.getIntercomType() > 0) || !isEHXMode) {
                openOptPanel();
            }
        } else if ((v.getId() == R.id.b_close_opt) || (v.getId() == R.id.b_close_opt_2)) {
            // The timeout is cancelled first, so it cannot schedule a second close.
            removeOPTRunnable();
            closeOptPanel();
        }
    }

    /**
     * Sends a press (pressed true) or release for key position kos. The action codes differ by mode: EHX
     * uses 2/1 and channel keysets use 2/0.
     */
    private void momentaryKey(int kos, boolean pressed) {
        if (isEHXMode) {
            if (pressed) {
                keyset.updateUKeyByAction(kos, Keyset.KeyAction.ACTIVATE);
            } else {
                keyset.updateUKeyByAction(kos, Keyset.KeyAction.SAFERELEASE);
            }
        }
        else
        {
            ((ChannelKeyset)keyset).updateKeyPositionByAction(kos, pressed ? Keyset.KeyAction.ACTIVATE : Keyset.KeyAction.RELEASE);
            XLog.v("KSV", "MomentaryKey kos: " + kos + " e:" + pressed);
        }
    }

    /**
     * Latching an EHX key sends RELEASE if the key is held and CLICK if it is not, then records
     * the latch. An LQ key only records the latch. Unlatching sends a momentary release and sets
     * ignoreUp, because ACTION_UP would otherwise send a second release.
     */
    private void latchKey(int kos, boolean latch) {
        XLog.v("KSV", "LatchKey kos: " + kos + " e:" + latch);
        // KeySet - Talk latched
        if (latch) {
            if (isEHXMode) {
                if (iskeyDown[kos]) {
                    keyset.updateUKeyByAction(kos, Keyset.KeyAction.RELEASE);
                } else {
                    keyset.updateUKeyByAction(kos, Keyset.KeyAction.CLICK);
                }
            }
            keyset.setLatched(kos, true);
        } else {
            // KeySet - Talk unlatched
            momentaryKey(kos, false);
            keyset.setLatched(kos, false);
            ignoreUp[kos] = true;
        }
    }

    /**
     * Ends a captured gesture. It clears the held and drag state, puts the key back where it
     * started, frees the adapter's capture so another key can be pressed, and redraws so the key
     * shows as latched or released.
     */
    private void resetKey(int kos, View view) {

        iskeyDown[kos] = false;
        longPressPending = false;
        dragging = false;
        view.setX(dragOriginalX);
        myAdapter.keyTouchView = null;
        processIntercomButton("resetKey");
    }

    /**
     * Handles only the two primary keys, and any other view's touch is consumed with no effect. A
     * press sends a momentary action unless the key is latched, and dragging outward past a third
     * of the parent's width toggles the latch. A release sends the momentary release unless the
     * key is latched or ignoreUp is set.
     */
    public boolean onTouch(View view, MotionEvent event) {
        // key position: the left key is position 1, the right key position 0
        int kos = view.getId() == R.id.ButtonIntercomLeft ? 1 : 0;
        boolean l = kos == 1;
        boolean r = view.getId() == R.id.ButtonIntercomRight;

        if (!l && !r)
            return true;

        // EHX keys can always be swipe-latched. An LQ key can only if its type is latchable, so a
        // key that is not latchable ignores moves and acts as a plain momentary key.
        boolean sticky = true;

        if (!isEHXMode) {
            int keyType = 0;

            if (l)
                keyType = ((ChannelKeyset) keyset).getKeyType(1);
            if (r)
                keyType = ((ChannelKeyset) keyset).getKeyType(0);

            sticky = ((ChannelKeyset) keyset).isKeyLatchable(keyType);
        }

        // Ancestors are kept from intercepting for the whole gesture, so horizontal swipes reach
        // the key. Interception is allowed again on ACTION_UP.
        view.getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                // if another key is captured, ignore this event
                if (myAdapter.keyTouchView == null && !dragging) {
                    // A press on a key that is already latched sends nothing and leaves ignoreUp
                    // as it was. Dragging that key out unlatches it, and a plain release sends
                    // nothing because the key is still latched.
                    iskeyDown[kos] = true;
                    // reset ignore up flag
                    if (!keyset.isLatched(kos)) {
                        ignoreUp[kos] = false;
                        // Haptic feedback is played through the left key's view for either key.
                        primaryButtonLeft.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        //motion down
                        momentaryKey(kos, true);
                        if (!useSwipeForLatching) {
                            longPressPending = true;
                            longPressedHandler.postDelayed(mLongPressed, 200);
                        }
                    }
                    dragging = true;
                    latchExecuted = false;
                    // Capturing the view in the adapter blocks ACTION_DOWN on any key whose holder
                    // shares this adapter, until resetKey clears it.
                    myAdapter.keyTouchView = view;

                    dragOriginalX = view.getX();
                    draglastX = event.getX();
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (sticky) {
                    float keyX = event.getX();
                    // getWidth returns an int, so / 3 is integer division before the result widens
                    // to float. Example: a 300 px parent gives 100; the key moves 1.5 times as far
                    // as the finger, so about 67 px of outward finger travel latches.
                    float latchBoundary = ((View) view.getParent()).getWidth() / 3;

                    // drag the key outwards; past the boundary it toggles its latch
                    if (!latchExecuted && (myAdapter.keyTouchView == view)) {
                        double deltax = keyX - draglastX;

                        if (Math.abs(deltax) > 0) {
                            draglastX += deltax;
                            // Only outward motion moves the key, rightward for the left key and
                            // leftward for the right key. Moving back updates draglastX but does
                            // not pull the key in.
                            if ((l && (deltax > 0)) || (r && (deltax < 0))) {
                                view.setX(view.getX() + (float) (deltax * 1.5));
                                if (Math.abs(view.getX() - dragOriginalX) > latchBoundary) {
                                    latchExecuted = true;
                                    primaryButtonLeft.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                    // deal with latching here
                                    if (useSwipeForLatching) {
                                        // The latch flips from its current state, so one swipe
                                        // latches an unlatched key and unlatches a latched one.
                                        if (!keyset.isLatched(kos)) {
                                            latchKey(kos, true);
                                        } else {
                                            latchKey(kos, false);
                                        }
                                    }
                                    // else long press will handle latching
                                }
                            }
                        }
                    }
                }
                break;


                // user lifted their finger off the screen (over the view),
                // this is a 'click', reset so new swipe gesture can be captured
            case MotionEvent.ACTION_UP:
                view.getParent().requestDisallowInterceptTouchEvent(false);

                // if this key is grabbed, release it
                if (myAdapter.keyTouchView == view) {
                    // The long-press timer is cancelled first, so it cannot clear longPressPending
                    // after the release.
                    longPressedHandler.removeCallbacks(mLongPressed);
                    if (!useSwipeForLatching) {
                        if (!keyset.isLatched(kos)) {
                            // Without swipe latching, a release within 200 ms, while
                            // longPressPending is still true, latches the key. A longer hold
                            // releases it as a momentary key.
                            if (longPressPending) {
                                latchKey(kos, true);
                            } else {
                                momentaryKey(kos, false);
                            }
                        } else {
                            latchKey(kos, false);
                        }
                    } else {
                        // A latched key stays on after release. ignoreUp, set by an unlatch swipe,
                        // skips the release that was already sent.
                        if (!keyset.isLatched(kos) && !ignoreUp[kos]) {
                            momentaryKey(kos, false);
                        }
                        ignoreUp[kos] = false;
                    }
                    resetKey(kos, view);
                }
                break;

                // something has happened with the touch
                // event that we did not capture, release the touch handling so other events can be triggered
            case MotionEvent.ACTION_CANCEL:
                if (myAdapter.keyTouchView == view) {
                    // A momentary press is released as on ACTION_UP.
                    if (!keyset.isLatched(kos) && !ignoreUp[kos]) {
                        momentaryKey(kos, false);
                    }
                    ignoreUp[kos] = false;
                    resetKey(kos, view);
                }
                break;
        }
        return true;
    }

    private void showPrioritySliderBarProgress(SeekBar seekBar) {
        // Fixed tints for the priority slider, applied with SRC_ATOP so they replace the
        // drawable's colours but keep its shape.
        int colorThumb = 0xFF9D00FF; // i.e Purple
        int colorProgress = 0xFFFFFFFF; // i.e  White
        seekBar.getThumb().setColorFilter(colorThumb, PorterDuff.Mode.SRC_ATOP);
        seekBar.getProgressDrawable().setColorFilter(colorProgress, PorterDuff.Mode.SRC_ATOP);
    }
    /**
     * Example: level 2 gives a red thumb and a green bar, level 9 a grey thumb and a yellow bar,
     * and level 13 a grey thumb and a red bar.
     */
    private void showVolumeProgress(SeekBar seekBar, int volumeLevel) {
        int colorThumb = 0;
        if(volumeLevel < 3)
        {
            colorThumb = 0xFFFF0000; // i.e near the minimum position => Red
            seekBar.getThumb().setColorFilter(colorThumb, PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            colorThumb = 0xFF666666; // i.e elsewhere => Grey
            seekBar.getThumb().setColorFilter(colorThumb, PorterDuff.Mode.SRC_ATOP);
        }

        int colorProgress = 0;

        // Progress color: green up to 6, yellow up to 11, red above ( 0 to 15 )
        if (volumeLevel <= 11) {
            if (volumeLevel > 6) {
                colorProgress = 0xFFFFFF00; // YELLOW
            } else {
                colorProgress = 0xFF00FF00; // GREEN
            }
        } else {
            colorProgress = 0xFFFF0000; // RED
        }

        seekBar.getProgressDrawable().setColorFilter(colorProgress, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * seekBarVolume is the slider target and sentVolume the last level sent to the keyset. The
     * value -1 means the level has not yet been read from the keyset.
     */
    private int seekBarVolume = -1;
    private int sentVolume    = -1;
    /**
     * Created with the constructing thread's looper; it paces volumeUpdater.
     */
    private Handler  myHandler = new Handler();

    @Override
    public void onProgressChanged(SeekBar seekBar, int volumeLevel, boolean fromUser) {
        // The updater is running or idle only while sentVolume lags seekBarVolume. When the two
        // were equal before this change, nothing is queued, so one post starts the stepping.
        // Otherwise a runnable is already chasing the target and another post would step twice per
        // tick. sentVolume is -1 until onStartTrackingTouch reads the real volume, and this blocks
        // stepping from an unknown start. Only a user's drag steps: a value set by the code (the
        // panel opening on the real volume) is only shown, and onStartTrackingTouch sets both
        // counters again before the next drag.
        boolean smooth = fromUser && seekBarVolume == sentVolume && sentVolume != -1;

        // Example: with both counters at 5, dragging to 8 posts the updater, which sends 6, 7 and
        // 8 over about 100 ms. Dragging on to 9 in the meantime only moves the target. Dragging
        // back to exactly the level already sent removes the updater, because nothing is left to
        // send.
        if (volumeLevel != seekBarVolume) {
            // audio bar feedback
            if (fromUser)
                seekBar.playSoundEffect(SoundEffectConstants.CLICK);

            seekBarVolume = volumeLevel;

            if (smooth) {
                myHandler.post(volumeUpdater);
            } else {
                if (seekBarVolume == sentVolume) {
                    myHandler.removeCallbacks(volumeUpdater);
                }
            }
            // make the volume change
            showVolumeProgress(seekBar, seekBarVolume);
        }
    }

    // automatic volume ajustment until seekBarVolume == sentVolume
    private  Runnable volumeUpdater = new Runnable() {
        // Moves sentVolume one step toward seekBarVolume on each run and sends that step: an EHX
        // keyset gets a volume up or down click, and an LQ keyset gets the absolute level. It
        // posts itself again every 50 ms until the two counters match.
        @Override
        public void run() {

            if (seekBarVolume > sentVolume) {
                sentVolume++;
                // send the volume change

                if (isEHXMode)
                    keyset.updateUKeyByAction(Keyset.UniversalKey.VOLUP, Keyset.KeyAction.CLICK); // volume up
                else
                    ((ChannelKeyset)keyset).setCurrentVolume(sentVolume);
            }
            if (seekBarVolume < sentVolume) {
                sentVolume--;
                // send the volume change
                if (isEHXMode)
                    keyset.updateUKeyByAction(Keyset.UniversalKey.VOLDOWN, Keyset.KeyAction.CLICK); // volume down

                else
                    ((ChannelKeyset)keyset).setCurrentVolume(sentVolume);
            }
            if (seekBarVolume != sentVolume) {
                // queue up again in 50ms
                myHandler.postDelayed(this, 50);
            }
        }
    };

    public void onStartTrackingTouch(SeekBar seekBar) {
        removeOPTRunnable();
        // Reading the real volume at the start of a drag makes both counters equal, so the first
        // move steps from the keyset's own level. The option timeout is held off until the drag
        // stops.
        sentVolume = seekBarVolume = keyset.getCurrentVolume();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // let parents (viewpager) receive touch events again
        // by disallowing them to intercept them anymore
        volumeBar.getParent().requestDisallowInterceptTouchEvent(false);
        // reset opt timer
        postOPTRunnable(LONG_OPT_TIMEOUT);
    }


    /**
     * A disabled keyset resets the row instead of drawing its keys. In LQ mode the secondary key
     * icons are also refreshed, while their backgrounds are redrawn only by updateOptPanel.
     */
    public void updateIcons() {

        if (!keyset.isEnabled()) {
            resetView("updateIcons");
            return;
        }

        processIntercomButton("updateIcons");

        if (!isEHXMode) {

            ChannelKeyset channelKeyset = (ChannelKeyset)keyset;

            int rightKey = channelKeyset.getKeyType(2);
            setKeyIcon(secondaryButtonRight, rightKey);

            int leftKey = channelKeyset.getKeyType(3);
            setKeyIcon(secondaryButtonLeft, leftKey);
        }
    }

    /**
     * Created anew in each setupView call.
     */
    private TimerHandler timerHandler;

    class TimerHandler extends Handler {
        public void handleMessage(Message msg) {
            // msg.what packs one update: the bits from 4 up are the key flag and bits 0 to 3 are
            // the latch flag. Example: 0x31 updates both keys with only the right one latched. A
            // what whose low byte is 0, such as 0x100, is ignored.
            if ((msg.what & 0xff) != 0) {
                int flag = msg.what >> 4;
                int latchedFlag = msg.what & 0x0f;
                displayIntercomButton(flag, latchedFlag);
            }
        }
    }

}
