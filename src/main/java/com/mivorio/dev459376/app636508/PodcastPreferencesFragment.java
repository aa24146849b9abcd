/*
 * Builds the podcast preference screen from XML and keeps each list preference's summary showing
 * its chosen entry. It listens for preference changes only between onResume and onPause.
 */
package com.mivorio.dev459376.app636508;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		// Kept for onResume, which reads its current entry.
		this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		final SharedPreferences preferences;
		if ((preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity())) != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on resume because changes made while paused were not observed.
		this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
		final SharedPreferences preferences;
		if ((preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity())) != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// findPreference returns null for keys not on this screen, which fails the instanceof
		// check; only list preferences update their summary.
		final Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			final ListPreference listPreference = (ListPreference)preference;
			listPreference.setSummary(listPreference.getEntry());
		}
	}
}
