package com.zendaren.mediaextract;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.zendaren.media.Config;

/**
 * The output folder and the key frames only setting. Config reads the stored values once, so
 * each change is handed to it as well and counts on the next tool run.
 */
public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference(getString(R.string.output_location_key)).setOnPreferenceChangeListener(this);
		findPreference(getString(R.string.only_key_frame_key)).setOnPreferenceChangeListener(this);
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Config config = Config.getInstance(this);
		if (preference instanceof CheckBoxPreference) {
			config.setExportKeyFramesOnly((Boolean) newValue);
		} else {
			config.setOutputLocation((String) newValue);
		}
		return true;
	}
}
