/*
 * Stand-in for what a real device reports and Robolectric (the host) leaves out: the device's
 * ANDROID_ID, the audio output properties, the audio HAL's "ec_supported" answer, and playable
 * media for the app's own raw sounds. Registered for every run in robolectric.properties.
 * Each value can be replaced with a Java system property (ccpanel.device.*).
 */
package com.elnelor.mobile.host;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShadowDevice {

    /** The device's id: a device always has one, stable across runs of this machine. */
    @Implements(Settings.Secure.class)
    public static class Secure extends ShadowSettings.ShadowSecure {
        @Implementation
        protected static String getString(ContentResolver resolver, String name) {
            String value = ShadowSettings.ShadowSecure.getString(resolver, name);
            if (value == null && Settings.Secure.ANDROID_ID.equals(name)) {
                // Unlike a device's 64-bit id, only the low 32 bits vary here: a hashCode of -1
                // gives 00000000ffffffff.
                value = System.getProperty("ccpanel.device.androidId",
                        String.format("%016x", (long) System.getProperty("user.home").hashCode() & 0xffffffffL));
            }
            return value;
        }
    }

    /** The output properties and parameters that the audio HAL reports on a device. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation
        protected String getProperty(String key) {
            if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key)) {
                return System.getProperty("ccpanel.device.sampleRate", "48000");
            }
            if (AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key)) {
                return System.getProperty("ccpanel.device.framesPerBuffer", "240");
            }
            return null;
        }

        @Override
        @Implementation
        protected String getParameters(String keys) {
            if ("ec_supported".equals(keys)) {
                return "ec_supported=" + System.getProperty("ccpanel.device.ecSupported", "yes");
            }
            return super.getParameters(keys);
        }

        /** A device takes "key=value" pairs with or without the closing ';' that the host asks for. */
        @Override
        @Implementation
        protected void setParameters(String keyValuePairs) {
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    /**
     * Media playback of the app's raw sounds (android.resource://package/id): the player learns
     * the sound's real length from its WAV header, then plays it through to its end.
     */
    @Implements(MediaPlayer.class)
    public static class Media extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) throws IOException {
            DataSource source = DataSource.toDataSource(context, uri);
            if (getMediaInfo(source) == null && "android.resource".equals(uri.getScheme())) {
                addMediaInfo(source, new MediaInfo(rawDurationMillis(Integer.parseInt(uri.getLastPathSegment())), 0));
            }
            super.setDataSource(context, uri);
        }

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            Uri uri = Uri.parse(path);
            if ("android.resource".equals(uri.getScheme())) {
                setDataSource(RuntimeEnvironment.getApplication(), uri);
            } else {
                super.setDataSource(path);
            }
        }

        /** Length of a raw WAV resource: its data size over its byte rate. */
        static int rawDurationMillis(int resId) throws IOException {
            try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(resId)) {
                byte[] header = new byte[44];
                new DataInputStream(in).readFully(header);
                if (header[0] != 'R' || header[8] != 'W') {
                    throw new IOException("not a WAV sound: " + resId);
                }
                long byteRate = littleEndian(header, 28);
                long dataSize = littleEndian(header, 40);
                return (int) (dataSize * 1000 / byteRate);
            }
        }

        private static long littleEndian(byte[] b, int at) {
            return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (long) (b[at + 3] & 0xff) << 24;
        }
    }
}
