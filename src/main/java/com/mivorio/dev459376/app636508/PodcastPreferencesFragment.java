package com.mivorio.dev459376.app636508;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (this.a_4 == null) {
			// Fails fast when called before the manager exists.
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		// Inflate the preference screen and attach it, scheduling a bind if it changed
		final PreferenceScreen screen = this.a_4.a(d_3, this.a_4.b);
		boolean changed;
		final PreferenceManager manager = this.a_4;
		// The screen is swapped only when it is a different instance, and the old one is called
		// first.
		if (screen != manager.b) {
			if (manager.b != null) {
				manager.b.l();
			}
			manager.b = screen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && screen != null) {
			b = true;
			// The check keeps at most one message 1 in the queue.
			if (this.c_3 && !this.e.hasMessages(1)) {
				this.e.obtainMessage(1).sendToTarget();
			}
		}

		this.playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		// The listener is registered only between onResume and onPause.
		super.onPause();
		final SharedPreferences preferences;
		if ((preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity())) != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Changes made while paused were not observed, so the play-mode preference is updated here
		// before listening starts again.
		this.playModePreference.a((CharSequence) this.playModePreference.f().toString());
		final SharedPreferences preferences;
		if ((preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity())) != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
		final Preference preference = a(s);
		// Only ListPreference entries are refreshed. Other keys, and keys with no preference, are
		// ignored.
		if (preference instanceof ListPreference) {
			final ListPreference listPreference = (ListPreference)preference;
			listPreference.a(listPreference.f());
		}
	}
}
