/*
 * Checks AutoAdjustTextView under Robolectric with native graphics: label builds a 21 px
 * "PRODUCTION" label of a given width and padding, laid out 30 px high, and each test reads the
 * paint's text size afterwards.
 */
package com.elnelor.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A keyset label's text is shrunk, 2 px a step, until it fits the label. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoAdjustTextViewTest {

    static AutoAdjustTextView label(int width, int padding) {
        AutoAdjustTextView label = new AutoAdjustTextView(RuntimeEnvironment.getApplication());
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 21);
        label.setPadding(padding, 0, padding, 0);
        label.setText("PRODUCTION");
        // Both measure and layout run at the exact width before a test reads the size.
        label.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        label.layout(0, 0, width, 30);
        return label;
    }

    @Test
    public void textFitsTheWidthInsideThePadding() {
        assertTrue(label(200, 0).getPaint().measureText("PRODUCTION") > 100);
        // Padding of 50 on each side leaves 200 - 2*50 = 100 px for the text.
        assertTrue(label(200, 50).getPaint().measureText("PRODUCTION") <= 100);
    }

    @Test
    public void textThatFitsAtNoSizeStopsAtTheSmallest() {
        // Three pixels fit no size, so the size goes from 21 down by ten 2 px steps to 1 and stops
        // there.
        assertEquals(1, label(3, 0).getTextSize(), 0);
    }
}
