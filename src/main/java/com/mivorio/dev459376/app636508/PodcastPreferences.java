/*
 * Shows the podcast preference screen in an activity with a support toolbar. It also offers a
 * static reader for the default play mode that other code can call without opening the screen.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when DEFAULT_PLAY_MODE is unset; a stored value must be the name of a
     * PlayMode constant, or valueOf throws.
     */
    public static PlayMode getDefaultPlayMode(final Context context) {
        PlayMode defaultPlayMode = PlayMode.STREAM;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            defaultPlayMode = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", defaultPlayMode.name()));
        }
        return defaultPlayMode;
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.podcast_preferences_layout);
        // Using replace means a recreated activity puts a fresh fragment into the container
        // instead of adding a second one.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        // The layout may lack a toolbar; then the existing action bar, if any, gets the same
        // setup.
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        }
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The up arrow closes this screen instead of navigating to a parent activity.
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdBanner.onStop(this);
    }
}
