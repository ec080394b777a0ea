// Stands in for android.support.wearable.activity.WearableActivity of the wearable support library
// (com.google.android.support:wearable, not served by the registries here): an Activity with ambient
// mode. Entering, updating and leaving ambient mode is the system's part; the host plays it through
// enterAmbient, updateAmbient and exitAmbient.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    private boolean ambientEnabled;
    private boolean ambient;

    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public final boolean isAmbient() {
        return ambient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }

    /** The system dims the screen: only an activity that enabled ambient mode enters it. */
    public final void enterAmbient(Bundle ambientDetails) {
        if (ambientEnabled && !ambient) {
            ambient = true;
            onEnterAmbient(ambientDetails);
        }
    }

    /** The system's periodic (once a minute) ambient refresh. */
    public final void updateAmbient() {
        if (ambient) onUpdateAmbient();
    }

    /** The user wakes the screen. */
    public final void exitAmbient() {
        if (ambient) {
            ambient = false;
            onExitAmbient();
        }
    }
}
