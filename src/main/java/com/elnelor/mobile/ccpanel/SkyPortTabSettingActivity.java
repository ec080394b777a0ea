/*
 * Concrete, instantiable form of the abstract SkyPortSettingsActivity; its onCreate only defers to
 * the parent.
 */
package com.elnelor.mobile.ccpanel;

import android.os.Bundle;

public class SkyPortTabSettingActivity extends SkyPortSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
