/*
 * Shows the reply (talk) key panel: a logo strip, a reply button, left and right buttons and a
 * clear button, and turns their touches into universal key actions on a Keyset. The panel is
 * either active (slid into view) or inactive. Three things make it active: a rightward fling on
 * the logo, which also starts a 5 second timeout; a keyset update whose label turns the key on; or
 * the always-visible setting. getLogoTranslation and getReplyKeyTranslation derive the offsets
 * from the isReplyKeyActive flag, and both onLayout and setReplyKeyActive apply them. setKeyset
 * must be called before any button press or onKeysetChanged, because myKeyset starts as null.
 */
package com.elnelor.mobile.ccpanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Class that handles the reply key UI
 * 
 */
public class ReplyKeyView extends FrameLayout implements GestureDetector.OnGestureListener, View.OnClickListener, KeysetListener {

    /**
     * Static, so every instance shares it. It is true between a reply button down and the matching
     * up, and the left and right buttons use it to press talk again after their click.
     */
    public static boolean replyKeyDown = false;

    /**
     * Set once in init from the app mode. In this mode the clear button does not send a talk
     * release.
     */
    private boolean isEHXMode;
    /**
     * True in landscape or on a tablet. In that case the logo never slides, and the reply region
     * gets a fixed 380dp width.
     */
    protected boolean myIsLandscape = false;
    protected LinearLayout myLogoView;
    protected ImageButton myClearButton;
    protected View myReplyButtonsView;
    protected ImageButton myLeftBtn;
    protected Button myReplyBtn;
    protected TextView myReplyBtnText;
    protected ImageButton myRightBtn;
    protected View myReplyGradientView;
    protected ImageView myEarIcon;

    private CCPanelApp myApp;
    private GestureDetector myDetector;

    /**
     * When true, the panel is held active, and flings and timeouts no longer close it.
     */
    private boolean alwaysVisible = false;
    /**
     * Drives both translation getters. It only changes inside setReplyKeyActive.
     */
    private boolean isReplyKeyActive = false;
    private Keyset myKeyset = null;
    /**
     * True while a fling-opened panel waits for its timeout. onKeysetChanged checks it so that a
     * key-off update does not close the panel early.
     */
    private boolean replyKeyTimeoutScheduled = false;

    /**
     * Class constructor
     * 
     * @param context
     */
    public ReplyKeyView(Context context) {
        super(context);
        init();
    }

    /**
     * Class constructor
     * 
     * @param context
     * @param attrs
     */
    public ReplyKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Class constructor
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ReplyKeyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * initialize the view
     */
    private void init() {
        inflate(getContext(), R.layout.reply_layout, this);
        myApp = (CCPanelApp) CCPanelApp.instance;

        // A tablet is handled like landscape whatever its orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || myApp.isTablet()) {
            myIsLandscape = true;
        }

        myDetector = new GestureDetector(this.getContext(), this);

        myLogoView = findViewById(R.id.reply_logo_view);
        // Touches on the logo go to the gesture detector only while the panel is inactive, so a
        // fling can open it. Once the panel is active they are ignored.
        myLogoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isReplyKeyActive) {
                    return myDetector.onTouchEvent(event);
                }
                return false;
            }
        });

        isEHXMode = myApp.getAppMode() == CCPanelSettings.APP_MODE_EHX;

        myClearButton = findViewById(R.id.reply_clear_button);
        myClearButton.setOnClickListener(this);

        myReplyButtonsView = findViewById(R.id.reply_buttons_layout);

        myLeftBtn = findViewById(R.id.btn_left);
        myLeftBtn.setEnabled(false);
        myLeftBtn.setOnClickListener(this);

        myReplyBtn = findViewById(R.id.btn_reply);
        myReplyBtn.setEnabled(false);
        myReplyBtn.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Down and up (or a cancelled touch) are forwarded only while the button is
                // enabled; the touch is always consumed so the button never receives a normal click.
                if (myReplyBtn.isEnabled()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onReplyKeyDown();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        onReplyKeyUp();
                    }
                }
                return true;
            }
        });

        myReplyBtnText = findViewById(R.id.btn_reply_text);

        myRightBtn = findViewById(R.id.btn_right);
        myRightBtn.setEnabled(false);
        myRightBtn.setOnClickListener(this);

        myReplyGradientView = findViewById(R.id.reply_gradient_view);

        // Initialize background gradient
        final int startEndColor = ContextCompat.getColor(getContext(), R.color.reply_key_background);
        final int middleColor = ContextCompat.getColor(getContext(), R.color.reply_key_gradient_middle);
        // Builds a horizontal gradient from the background color at both edges to the middle color
        // between 30% and 70% of the width. The factory runs again on resize, so the gradient
        // always spans the view's current width.
        final ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, 0,
                        new int[]{startEndColor, middleColor, middleColor, startEndColor},
                        new float[]{0f, 0.3f, 0.7f, 1f},
                        Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);
        myReplyGradientView.setBackground(p);

        myEarIcon = findViewById(R.id.reply_ear_icon);

        ViewGroup.MarginLayoutParams marginParams;
        TextView tv = findViewById(R.id.tv_app_name_reply);
        // The asset font is skipped in the layout editor.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Black.ttf");
            tv.setTypeface(tf);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // dp values are converted to pixels with the display density. For example, at density 2
        // the landscape region becomes 760px wide and the portrait name margin becomes 20px.
        if (myIsLandscape) {
            findViewById(R.id.reply_region_layout).getLayoutParams().width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 380f, metrics
            );
        } else {
            marginParams = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
            marginParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
        }
        requestLayout();
    }

    public void setKeyset(Keyset ks) {
        myKeyset = ks;
    }

    /**
     * The key counts as off when the stored keyset's trimmed label is empty or exactly "REPLY".
     */
    public boolean isReplyKeyOff() {
        String replyText = myKeyset.getLabel().trim();
        return replyText.isEmpty() || replyText.equals("REPLY");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Translations are applied again after every layout, because the logo offset depends on
        // the measured logo width, which is 0 before the first layout.
        if (!myIsLandscape) {
            myLogoView.setTranslationX(getLogoTranslation());
        }
        myReplyButtonsView.setTranslationY(getReplyKeyTranslation());
    }

    /**
     * Sets the reply key view to always be visible/active
     *
     * @param enabled
     */
    public void setAlwaysVisible(boolean enabled) {
        // Acts only on a change. The panel snaps to the new state without animation, and the clear
        // button stays enabled only when the panel is not held active and the view is in portrait.
        if (alwaysVisible != enabled) {
            alwaysVisible = enabled;
            setReplyKeyActive(alwaysVisible, false);
            myClearButton.setEnabled(!alwaysVisible && !myIsLandscape);
        }
    }

    /**
     * @param active
     * @param animated true if you want to animate, false if it's already been
     *                 animated
     */
    public void setReplyKeyActive(final boolean active, boolean animated) {
        // Every explicit state change cancels a pending fling timeout and clears its flag, even
        // when the state does not change.
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(onReplyKeyTimeout);
        }
        replyKeyTimeoutScheduled = false;
        if (active != isReplyKeyActive) {
            isReplyKeyActive = active;
            if (animated) {
                // The ear icon is hidden while the panel slides and is restored by updateEarIcon
                // when the button animation ends.
                myEarIcon.setVisibility(View.INVISIBLE);
                if (!myIsLandscape) {
                    myLogoView.animate()
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .translationX(getLogoTranslation())
                            .setDuration(300);
                }
                myReplyButtonsView.animate()
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .translationY(getReplyKeyTranslation())
                        .setDuration(300)
                        .setListener(
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        updateEarIcon();
                                    }
                                }
                        );
            } else {
                if (!myIsLandscape) {
                    myLogoView.setTranslationX(getLogoTranslation());
                }
                myReplyButtonsView.setTranslationY(getReplyKeyTranslation());
            }
        }
    }

    public void onReplyKeyDown() {
        replyKeyDown = true;
        sendReplyKeyDown();
    }

    public void onReplyKeyUp() {
        replyKeyDown = false;
        sendReplyKeyUp();
    }

    private void sendReplyKeyDown() {
        // Pressing reply activates the TALK universal key.
        myKeyset.updateUKeyByAction(Keyset.UniversalKey.TALK, Keyset.KeyAction.ACTIVATE);
    }

    private void sendReplyKeyUp() {
        // Releasing reply sends a safe release of TALK.
        myKeyset.updateUKeyByAction(Keyset.UniversalKey.TALK, Keyset.KeyAction.SAFERELEASE);
    }

    public void onClearButton() {
        myKeyset.getLabel().trim();
        // Closes the panel only if it is not held active and the current label leaves the key off.
        if (!alwaysVisible && isReplyKeyOff()) {
            setReplyKeyActive(false, true);
        }
        // Outside EHX mode, clear also releases talk before the clear click is sent.
        if (!isEHXMode) {
            sendReplyKeyUp();
        }
        myKeyset.updateUKeyByAction(Keyset.UniversalKey.REPLYCLEAR, Keyset.KeyAction.CLICK);
    }

    public void onLeftButton() {
        // Talk is released, the left click is sent, and talk is pressed again if the reply button
        // is still held, so the click is sent between a release and a re-press.
        sendReplyKeyUp();
        myKeyset.updateUKeyByAction(Keyset.UniversalKey.REPLYLEFT, Keyset.KeyAction.CLICK);
        if(replyKeyDown) sendReplyKeyDown();
    }

    public void onRightButton() {
        // Same release, click, re-press order as the left button.
        sendReplyKeyUp();
        myKeyset.updateUKeyByAction(Keyset.UniversalKey.REPLYRIGHT, Keyset.KeyAction.CLICK);
        if(replyKeyDown) sendReplyKeyDown();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true lets the detector keep tracking the gesture so that it can report a
        // fling.
        return true;
    }

    /**
     * handles taps on the UI
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    /**
     * handles brief presses
     */
    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * handles scrolls
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    /**
     * handles long presses
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * activates the reply key when the user "flings" the view to the right
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling counts only if it points right and is more horizontal than vertical. For
        // example, vx=800 with vy=-300 opens the panel, while vx=200 with vy=500 does not.
        if (!alwaysVisible && !isReplyKeyActive
                && velocityX > 0.0f && Math.abs(velocityX) > Math.abs(velocityY)) {
            setReplyKeyActive(true, true);
            // The flag is set after setReplyKeyActive, because that call clears it.
            replyKeyTimeoutScheduled = true;
            getHandler().postDelayed(onReplyKeyTimeout, 5000);
            return false;
        }
        return true;
    }

    /**
     * After 5 seconds, a fling-opened panel closes unless always-visible was switched on in the
     * meantime.
     */
    private Runnable onReplyKeyTimeout = new Runnable() {
        /**
         * Runs when the reply key view times out
         */
        @Override
        public void run() {
            if (!alwaysVisible) {
                setReplyKeyActive(false, true);
            }
            replyKeyTimeoutScheduled = false;
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left) {
            onLeftButton();
        } else if (id == R.id.btn_right) {
            onRightButton();
        } else if (id == R.id.reply_clear_button) {
            onClearButton();
        }
    }

    /**
     * @return the y-translation amount when the reply key is active
     */
    private int getReplyKeyTranslation() {
        // When active, the buttons shift down by half their bottom margin, for example 20px for a
        // 40px margin. When inactive the shift is 0.
        return isReplyKeyActive ? ((ViewGroup.MarginLayoutParams) myReplyButtonsView.getLayoutParams()).bottomMargin / 2 : 0;
    }

    /**
     * @return the x translation amount when the reply key is active
     */
    private int getLogoTranslation() {
        // When active, the logo moves right by its full width. When inactive the offset is 0.
        return isReplyKeyActive ? myLogoView.getWidth() : 0;
    }

    /**
     * Sets the clipping on the ancestors of a view, up to this view's parent
     * 
     * @param targetView the view whose ancestors you are required to set the
     *                   clipping on
     * @param clipChildren set to true if you want to clip the ancestors of the
     *                     targetView, or false for un-clipping
     */
    private void setClipChildrenOnParents(View targetView, boolean clipChildren) {
        // Walks up from the target's parent, setting clipping on each ViewGroup, and stops after
        // this view's own parent or at the first parent that is not a ViewGroup.
        ViewParent vp = targetView.getParent();
        while (vp instanceof ViewGroup) {
            ((ViewGroup) vp).setClipChildren(clipChildren);
            if (vp == this.getParent()) {
                break;
            }
            vp = vp.getParent();
        }
    }

    @Override
    public void onKeysetChanged(Keyset keyset) {
        String replyText = keyset.getLabel().trim();
        // The text is set only when the trimmed label differs from what is shown.
        if (!myReplyBtnText.getText().equals(replyText)) {
            myReplyBtnText.setText(replyText);
        }
        // Reads the stored keyset, not the argument, to decide whether the key is off.
        boolean isReplyKeyOff = isReplyKeyOff();
        myReplyBtn.setEnabled(!isReplyKeyOff);
        // A disabled button gets no more touches, so a reply key still held is released here.
        if (isReplyKeyOff && replyKeyDown) {
            onReplyKeyUp();
        }
        if (!isReplyKeyOff) {
            // A key that is on always shows the panel and the clear button.
            setReplyKeyActive(true, true);
            myClearButton.setEnabled(true);
            myClearButton.setVisibility(View.VISIBLE);
            int flashMode = keyset.getFlashRate(0);
            // For example, a raw state of 6 becomes 2 after keeping the low two bits.
            int state = keyset.getIntercomState(0) & 3; // Only keep the two lowest state bits
            XLog.v("ReplyKeyView", "state s:"+state+" f:"+flashMode);
            if (state > 0) {
                // Flash mode 3 starts the flash animation once, reusing any that is already
                // running, and hides the gradient. Any other flash mode with a non-zero state
                // shows a steady pressed look with the gradient, and turns off clipping on the
                // parents while the gradient is shown.
                if (flashMode == 3) {
                    if (myReplyBtn.getAnimation() == null) {
                        Animation flashAnim = AnimationUtils.loadAnimation(getContext(), R.anim.flash);
                        myReplyBtn.startAnimation(flashAnim);
                    }
                    myReplyBtn.setPressed(false);
                    setClipChildrenOnParents(myReplyBtn, true);
                    myReplyGradientView.setVisibility(View.INVISIBLE);
                } else {
                    myReplyBtn.clearAnimation();
                    myReplyBtn.setPressed(true);
                    setClipChildrenOnParents(myReplyBtn, false);
                    myReplyGradientView.setVisibility(View.VISIBLE);
                }
            } else {
                myReplyBtn.clearAnimation();
                myReplyBtn.setPressed(false);
                setClipChildrenOnParents(myReplyBtn, true);
                myReplyGradientView.setVisibility(View.INVISIBLE);
            }
        } else {
            // A key that is off closes the panel, unless it is held active or a fling timeout is
            // still pending.
            if (!alwaysVisible && !replyKeyTimeoutScheduled) {
                setReplyKeyActive(false, true);
            }
            myReplyBtn.clearAnimation();
            myReplyBtn.setPressed(false);
            setClipChildrenOnParents(myReplyBtn, true);
            myReplyGradientView.setVisibility(View.INVISIBLE);
            myClearButton.setEnabled(!alwaysVisible && !myIsLandscape);
            // In landscape, the clear button is hidden unless the panel is held active.
            myClearButton.setVisibility(myIsLandscape && !alwaysVisible ? View.INVISIBLE : View.VISIBLE);
        }

        updateEarIcon();

        // Intercom state 6 is read as bit flags: 2 enables left and 1 enables right, so 3 enables
        // both. A value of -1 is treated as 0, which disables both.
        int listenState = keyset.getIntercomState(6);
        if (listenState == -1) {
            listenState = 0;
        }

        myLeftBtn.setEnabled((listenState & 2) == 2);
        myRightBtn.setEnabled((listenState & 1) == 1);
    }

    private void updateEarIcon() {
        boolean replyLit = false;
        // The ear icon is shown only when intercom state 9 is positive.
        int replyState = myKeyset.getIntercomState(9);
        if (replyState > 0) {
            replyLit = true;
        }
        myEarIcon.setVisibility(replyLit ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes any pending timeout so that it cannot run after the view is detached.
        getHandler().removeCallbacks(onReplyKeyTimeout);
    }

}
