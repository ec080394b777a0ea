// Stands in for android.support.wearable.input.RotaryEncoder of the wearable support library
// (com.google.android.support:wearable, not served by the registries here): reads the watch crown
// (rotary encoder) from a MotionEvent's source and scroll axis.
package android.support.wearable.input;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public final class RotaryEncoder {
    private RotaryEncoder() {
    }

    public static boolean isFromRotaryEncoder(MotionEvent ev) {
        return ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER);
    }

    public static float getRotaryAxisValue(MotionEvent ev) {
        return ev.getAxisValue(MotionEvent.AXIS_SCROLL);
    }

    /** Pixels that one unit of the scroll axis stands for on this screen. */
    public static float getScaledScrollFactor(Context context) {
        return ViewConfiguration.get(context).getScaledVerticalScrollFactor();
    }
}
