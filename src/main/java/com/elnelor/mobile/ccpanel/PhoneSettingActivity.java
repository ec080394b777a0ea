/*
 * Settings screen with no behaviour beyond SettingsActivity, whose onCreate it calls unchanged.
 */
package com.elnelor.mobile.ccpanel;

import android.os.Bundle;

public class PhoneSettingActivity extends SettingsActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
