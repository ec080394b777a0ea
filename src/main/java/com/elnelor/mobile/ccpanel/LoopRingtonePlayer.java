/*
 * A self-reposting Runnable on the main looper builds a fresh MediaPlayer for each play. stop both
 * removes the pending run and releases the current player.
 */
package com.elnelor.mobile.ccpanel;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a raw sound, and again every period, until stopped. A start while playing changes nothing.
 */
public class LoopRingtonePlayer {
    private final Context myContext;
    private final Uri mySound;
    private final int myPeriodMs;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer myPlayer = null;
    private boolean myPlaying = false;

    private final Runnable playOnce = new Runnable() {
        @Override
        public void run() {
            // The previous play is cut off here, so a sound longer than the period stops early:
            // with a 3000 ms period, a 5 s tone is heard for about 3 s.
            release();
            try {
                myPlayer = new MediaPlayer();
                myPlayer.setDataSource(myContext, mySound);
                myPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                // prepare is synchronous and runs on the main thread.
                myPlayer.prepare();
                myPlayer.start();
            } catch (IOException e) {
                Log.e("LoopRingtonePlayer", "Failed to play " + mySound);
            }
            // Rescheduled even after a failed play, so a sound that cannot load is retried each
            // period until stop.
            myHandler.postDelayed(this, myPeriodMs);
        }
    };

    public LoopRingtonePlayer(Context context, int rawResource, int periodMs) {
        myContext = context;
        // The same android.resource form as DemoMode's tracks.
        mySound = Uri.parse("android.resource://" + context.getPackageName() + "/" + rawResource);
        myPeriodMs = periodMs;
    }

    public void start() {
        if (!myPlaying) {
            myPlaying = true;
            myHandler.post(playOnce);
        }
    }

    public void stop() {
        myPlaying = false;
        myHandler.removeCallbacks(playOnce);
        release();
    }

    private void release() {
        if (myPlayer != null) {
            myPlayer.release();
            myPlayer = null;
        }
    }
}
