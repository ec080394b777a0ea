/*
 * Concrete activity that adds nothing to SettingsActivity; its onCreate only defers to the parent.
 */
package com.elnelor.mobile.ccpanel;

import android.os.Bundle;

public class TabSettingActivity extends SettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
