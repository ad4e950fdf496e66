/*
 * Shows the settings as a preference screen built from the XML resource preferences, stored in the
 * default shared preferences.
 */
package com.velmevel.carlauncher;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
