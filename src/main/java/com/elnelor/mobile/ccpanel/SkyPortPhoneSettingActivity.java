/*
 * Settings activity that runs only the base settings activity's onCreate behavior.
 */
package com.elnelor.mobile.ccpanel;

import android.os.Bundle;

public class SkyPortPhoneSettingActivity extends SkyPortSettingsActivity {
  	@Override
  	protected void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  	}
}
