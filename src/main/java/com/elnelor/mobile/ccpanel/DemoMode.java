package com.elnelor.mobile.ccpanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

////////////////////////////////////////////////////////////////////////////////////////////////////
// This class is used to display a "Demo" behavior when in Demo Mode.
////////////////////////////////////////////////////////////////////////////////////////////////////
public class DemoMode
{
	/**
	 * Hang-up delay of ten minutes (10 * 60 * 1000 = 600000 ms); the shown disconnect paths are
	 * timed by getNextAnnoyanceMs instead.
	 */
	private static final int DISCONNECT_TIMEOUT_MS = 10 * 60 * 1000;
	/**
	 * Seconds shown on the first countdown of a full annoyance run, paired with the demomode3
	 * track.
	 */
	private static final int INITIAL_COUNTDOWN = 25;
	/**
	 * Seconds shown on the last countdown, the one after which the disconnect fires.
	 */
	private static final int DEMO_LAST_COUNTDOWN = 15;
	private static final int DEMO_NEXT_COUNTDOWN = 3;
	/**
	 * Number of annoyance rounds in a full run; the last round schedules the disconnect instead of
	 * another round.
	 */
	private static final int DEMO_ANNOYANCE_COUNT = 20;

	private Context myContext;
	private Handler myHandler;
	/**
	 * Set as a side effect of getNextAnnoyanceMs, e.g. 30000 ms gives 30.
	 */
	private int nextAnnoyance_seconds = 0;
	private int demoAnnoyanceCount = 0;
	private boolean	autoUnmuteEnabled = true;
	private AppAudioManager myAudioManager;

	private DemoMode.OnUpdateListener	myListener;

	private String[] promoUrl =
	{
		"http://promo.example/upload/product/aic-promo-1.png",
		"http://promo.example/upload/product/aic-promo-2.png",
		"http://promo.example/upload/product/aic-promo-3.png",
		"http://promo.example/upload/product/aic-promo-4.png",
		"http://promo.example/upload/product/aic-promo-5.png",
		"http://promo.example/upload/product/aic-promo-6.png",
	};
	private AnimationSet	promoAnimation = null;
	private int promoImageIndex = 0;

	/**
	 * Holds a boxed value, so it stays null until it is assigned.
	 */
	private Long	lastAnnoyanceTime;
	private MediaPlayer		myDemoPlayer = null;
	private boolean		myActive = false;
	private int 		myCountdown = 0;
	private CountDownTimer	myCountDownTimer = null;

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
	{
		ImageView bmImage;
		String urldisplay;

		////////////////////////////////////////////////////////////////////////////////////////////
		// This is the constructor.
		////////////////////////////////////////////////////////////////////////////////////////////
		public DownloadImageTask(ImageView bmImage)
		{
			this.bmImage = bmImage;
		}

		////////////////////////////////////////////////////////////////////////////////////////////
		// This is the background async download task.
		////////////////////////////////////////////////////////////////////////////////////////////
		protected Bitmap doInBackground(String... urls)
		{
			// Only the first URL is used; extra arguments are ignored.
			urldisplay = urls[0];
			Bitmap mIcon11 = null;

			InputStream in = null;
			try
			{
				in = new URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
			}
			catch (Exception e)
			{
				// Log.e rejects a null message, and some exceptions carry none, so this line can
				// throw inside the background thread.
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
			}

			// Null when the open, read or decode failed; onPostExecute passes it on to animate
			// unchanged.
			return mIcon11;
		}

		////////////////////////////////////////////////////////////////////////////////////////////
		// This is called once the download has completed.
		////////////////////////////////////////////////////////////////////////////////////////////
		protected void onPostExecute(Bitmap result)
		{
			// Start the animation.
			animate(bmImage, result, 3000 * 2);
		}
	}

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Callbacks from the demo mode object.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public interface OnUpdateListener
	{
		////////////////////////////////////////////////////////////////////////////////////////////
		// This gets called when the status changes.
		////////////////////////////////////////////////////////////////////////////////////////////
		void onDemoUpdate(DemoMode demo);

		////////////////////////////////////////////////////////////////////////////////////////////
		// Hang-up signal.
		////////////////////////////////////////////////////////////////////////////////////////////
		void onDemoDisconnect(DemoMode demo);
	}

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This is the runnable to response to annoyance messages.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private Runnable onNextAnnoyance = new Runnable()
	{
		@Override
		public void run()
		{
			////////////////////////////////////////////////////////////////////////////////////////
			// Do we still have annoyence?
			////////////////////////////////////////////////////////////////////////////////////////
			if (demoAnnoyanceCount > 0)
			{
				////////////////////////////////////////////////////////////////////////////////////
				// This is a flag that will be set on the last annoyence.
				////////////////////////////////////////////////////////////////////////////////////
				boolean isLast = (demoAnnoyanceCount == 1);

				// Also refreshes nextAnnoyance_seconds; a zero delay would skip the countdown and
				// stop the chain of rounds.
				int nextAnnoyance_ms = getNextAnnoyanceMs(false);
				if (nextAnnoyance_ms > 0)
				{
					////////////////////////////////////////////////////////////////////////////////
					// If the delay is not 0, issue the next count down.
					////////////////////////////////////////////////////////////////////////////////
					startCountdown(false, isLast);

					////////////////////////////////////////////////////////////////////////////////
					// If this was the last message, start the disconnect count down.
					////////////////////////////////////////////////////////////////////////////////
					if (isLast)
					{
						// On the last round the disconnect takes the place of the next annoyance,
						// so nothing is scheduled after it. It fires after half the delay, when the
						// 15 s countdown ends, as in timeout only mode.
						myHandler.postDelayed(onDisconnectDelay, nextAnnoyance_ms / 2);
						if (myListener != null)
							myListener.onDemoUpdate(DemoMode.this);
					}
					else
						myHandler.postDelayed(onNextAnnoyance, nextAnnoyance_ms);
				}

				////////////////////////////////////////////////////////////////////////////////////
				// Decrement the annoyance count.
				////////////////////////////////////////////////////////////////////////////////////
				demoAnnoyanceCount--;
			}
		}
	};

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Actual disconnect call back.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private Runnable onDisconnectDelay = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the main looper, since myHandler is bound to it in the constructor.
			if (myListener != null)
				myListener.onDemoDisconnect(DemoMode.this);
		}
	};

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This method will return the current countdown while it's active.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public int getCountdown()
	{
		return myCountdown;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This returns whether the demo mode is active or not.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean isActive()
	{
		return myActive;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This tells Demo Mode not to automatically unmute after disconnect.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public void disableAutoUnMute()
	{
		autoUnmuteEnabled = false;
	}

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This gets called to set the next annoyance.  It will always return 30 seconds right
	// now.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private int getNextAnnoyanceMs(boolean isFirst)
	{
		int nextAnnoyance_ms = 0;
		// Both branches give 30000 ms, so isFirst changes nothing for now.
		if (isFirst)
			nextAnnoyance_ms = 30 * 1000; // Wait 30 seconds to the second count down.
		else
			nextAnnoyance_ms = 30 * 1000; // Wait 30 seconds between all the others count downs.

		nextAnnoyance_seconds = (nextAnnoyance_ms / 1000);

		return nextAnnoyance_ms;
	}

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This is the constructor that sets up the initial state.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public DemoMode(Context context, AppAudioManager myAudioManager)
	{
		this.myContext = context;
		this.myAudioManager = myAudioManager;
		// Bound to the main looper so the runnables and listener calls run on the UI thread
		// whatever thread calls start.
		myHandler = new Handler(Looper.getMainLooper());
	}

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This starts the demo mode.  Parameter detemries if you want the full annoyance mode.
	// True == Just Timeout.  False == Annoyance + Timeout.
	//----------------------------------------------------------------------------------------------
	public void start(boolean justTimeout)
	{
		// A second start while active is ignored, so callbacks are never scheduled twice.
		if (!myActive)
		{
			myActive = true;

			// Timeout only mode runs a single round, which counts as the last one.
			demoAnnoyanceCount = (justTimeout) ? 1 : DEMO_ANNOYANCE_COUNT;
			// Full mode plays the long track with a 25 s countdown; timeout only mode plays the
			// beep with a 15 s countdown.
			startCountdown(!justTimeout, justTimeout);

			int nextAnnoyance_ms = getNextAnnoyanceMs(true);
			// Timeout only mode disconnects after half the delay, 30000 / 2 = 15000 ms, which
			// matches its 15 s countdown.
			if (justTimeout)
				myHandler.postDelayed(onDisconnectDelay, nextAnnoyance_ms / 2);
			else
				myHandler.postDelayed(onNextAnnoyance, nextAnnoyance_ms);

			if (myListener != null)
				myListener.onDemoUpdate(this);
		}
	}

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This stops the demo mode if it's active.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public void stop()
	{
		if (myActive)
		{
			// Stops any track still playing; the mute is not undone here.
			if (myDemoPlayer != null)
			{
				myDemoPlayer.stop();
				myDemoPlayer.release();
				myDemoPlayer = null;
			}

			// Both runnables must be removed, or a pending disconnect would still fire after stop.
			myHandler.removeCallbacks(onNextAnnoyance);
			myHandler.removeCallbacks(onDisconnectDelay);

			if (myCountDownTimer != null)
			{
				myCountDownTimer.cancel();
				myCountDownTimer = null;
			}

			myCountdown = 0;
			// Cleared after the timer is cancelled; onTick and onFinish also check it, so a late
			// tick does not change the countdown.
			myActive = false;

			if (promoAnimation != null)
			{
				promoAnimation.cancel();
				promoAnimation = null;
			}

			if (myListener != null)
				myListener.onDemoUpdate(this);
		}
	}

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This is the object to plug into next to get callbacks from the demo mode object.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public void setOnUpdateListener(DemoMode.OnUpdateListener l)
	{
		myListener = l;
	}

	//---------------------------------------------------------------------------------------------
	public void showPromo(ImageView promoImage)
	{
	}

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This does the fancy fade in and out for the promo image.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private void animate(ImageView promoImage, Bitmap image, int time)
	{
		promoImage.setVisibility(View.INVISIBLE);
		// The bitmap is set while the view is hidden so it appears only through the fade in.
		promoImage.setImageBitmap(image);

		int fadeSpeed = 1500;

		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(fadeSpeed);

		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		// The fade out starts after the fade in plus the hold time; with time 6000 it starts at
		// 7500 ms and ends at 9000 ms.
		fadeOut.setStartOffset(time + fadeSpeed);
		fadeOut.setDuration(fadeSpeed);

		promoAnimation = new AnimationSet(false);
		promoAnimation.addAnimation(fadeIn);
		promoAnimation.addAnimation(fadeOut);
		// Plays the whole set twice.
		promoAnimation.setRepeatCount(1);
		promoImage.setAnimation(promoAnimation);

		promoAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationEnd(Animation animation)
			{
				// Drops the image when the animation ends so the view shows nothing after the
				// promo.
				promoAnimation = null;
				promoImage.setImageBitmap(null);
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationStart(Animation animation)
			{
			}
		});
	}

	//---------------------------------------------------------------------------------------------
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This method will be called to start countdown and/or playback audio.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private void startCountdown(boolean playSound, boolean playBeep)
	{
		// Not used below.
		long startTimeMillis = System.currentTimeMillis();

		int next_countdown = 0;
		if (playSound)
			next_countdown = INITIAL_COUNTDOWN;
		else if (playBeep)
			next_countdown = DEMO_LAST_COUNTDOWN;

		// Zero when neither flag is set; then no timer runs and only the short track plays.
		myCountdown = next_countdown;

		if (playSound || playBeep)
		{
			createCountDown(next_countdown);
			myCountDownTimer.start();
		}


		// Sound plays only while the app holds audio focus; the countdown runs either way.
		if (myAudioManager.hasAudioFocus)
		{
			int soundResId = 0;
			if (playSound)
				soundResId = R.raw.demomode3;
			else if (playBeep)
				soundResId = R.raw.demomode2;
			else
				soundResId = R.raw.demoshort;

			try
			{
				// Let's start the demo mode track.
				myAudioManager.setVolumeMute(true);
				// Each new track turns auto unmute back on, so disableAutoUnMute only affects the
				// track that is already playing.
				autoUnmuteEnabled = true;
				// The previous player is replaced without release if it is still playing.
				myDemoPlayer = new MediaPlayer();
				// Builds an android.resource URI from the raw resource id inside this package.
				myDemoPlayer.setDataSource(myContext, Uri.parse("android.resource://" + myContext.getPackageName() + "/" + soundResId));
				// Plays on the voice call stream, the same path as intercom audio.
				myDemoPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				myDemoPlayer.prepare();
				myDemoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer media)
					{
						// This gets called when the playback is over.

						// Release the MediaPlayer to prevent overuse...
						myDemoPlayer.release();

						// Playback is finished, so reactivate the audio channels.
						if (autoUnmuteEnabled)
							myAudioManager.setVolumeMute(false);
						if (myListener != null)
							myListener.onDemoUpdate(DemoMode.this);

						myDemoPlayer = null;
					}
				});

				// Start playback
				myDemoPlayer.start();
			}
			catch (IOException e)
			{
				Log.e("DemoMode", "Failed to get resource " + soundResId);

				// Undoes the mute from above so audio is not left muted after a load failure.
				if (autoUnmuteEnabled)
					myAudioManager.setVolumeMute(false);

				if (myDemoPlayer != null)
				{
					// Release the MediaPlayer to prevent overuse...
					myDemoPlayer.release();
					myDemoPlayer = null;
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// This is the next count down.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private void createCountDown(int next_countdown)
	{
		// Only one timer runs; the old one is cancelled so two countdowns never tick together.
		if (myCountDownTimer != null)
			myCountDownTimer.cancel();

		// Ticks once a second; e.g. 15 gives a 15000 ms timer with ticks counting down to 0.
		myCountDownTimer = new CountDownTimer(next_countdown * 1000, 1000)
		{
			public void onTick(long millisUntilFinished)
			{
				if (myActive)
				{
					// Integer division rounds down, so a tick at 14980 ms left shows 14.
					myCountdown = (int) (millisUntilFinished / 1000);
					if (myListener != null)
						myListener.onDemoUpdate(DemoMode.this);
				}
			}

			public void onFinish()
			{
				if (myActive)
				{
					myCountdown = 0;
					// Cleared on finish so stop has nothing left to cancel.
					myCountDownTimer = null;
					if (myListener != null)
						myListener.onDemoUpdate(DemoMode.this);
				}
			}
		};
	}
}
