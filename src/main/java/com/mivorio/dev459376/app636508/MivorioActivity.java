/*
 * Abstract base that wraps each screen's layout in a drawer layout with a toolbar and a section
 * list. onCreate calls the subclass's setContentView(), which must go through setContentView(int)
 * so drawerLayout exists, then sets up the toolbar from the abstract flags and fills the drawer
 * from getParentClassNamesArray. Detail screens lock the drawer and finish on Up; other screens
 * get a drawer toggle when isParentReachable is true. Picking an entry closes the drawer and opens
 * that section by simple class name.
 */
package com.mivorio.dev459376.app636508;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It lays the subclass's content under a toolbar, with a navigation
 * drawer that lists the sections of getParentClassNamesArray. A detail screen shows Up instead,
 * which returns to the screen it came from.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Whether the screens may lead back to their parent under a theme. "material" is the only
     * theme the app ships.
     */
    public static class ThemeHelper {
        public ThemeHelper() {
        }

        public boolean isParentReachable(Activity activity, String theme) {
            // All three must hold: the theme matches, the activity is an app screen, and it has at
            // least one section name.
            return "material".equals(theme) && activity instanceof MivorioActivity
                && ((MivorioActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    protected Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Calls setContentView with the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's colours are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: findViewById, setUpNavigation and the drawer calls below rely on the
        // drawer layout it builds.
        setContentView();
        // setStatusBarColor exists only from API 21, hence the version check.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primary_dark));
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (!isToolbarEnabled()) {
            // With the toolbar hidden no action bar is set, so neither an Up button nor a drawer
            // toggle is made.
            toolbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (isDetailActivity()) {
                // Detail screens cannot swipe the drawer open; whether Up shows depends on
                // isParentReachable.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else if (isParentReachable()) {
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_open, R.string.navigation_close);
                drawerLayout.addDrawerListener(drawerToggle);
                drawerToggle.syncState();
            }
        }
        setUpNavigation();
        // Called with -1 for both, as no toolbar colours are known at creation.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Puts the layout in the content frame under the toolbar.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent and then handed whole to the superclass, so the drawer becomes
        // the window content and the screen layout sits inside content_frame.
        drawerLayout = (DrawerLayout) LayoutInflater.from(this).inflate(R.layout.mivorio_drawer, null);
        FrameLayout content = (FrameLayout) drawerLayout.findViewById(R.id.content_frame);
        LayoutInflater.from(this).inflate(layoutResID, content, true);
        super.setContentView(drawerLayout);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
        if (getSupportActionBar() != null) {
            // An action bar exists only when the toolbar is enabled, hence the null check.
            getSupportActionBar().setTitle(resId);
        }
    }

    /**
     * One entry per section, titled by its "<name>_activity_title" string.
     */
    private void setUpNavigation() {
        final String[] names = getParentClassNamesArray();
        List<String> titles = new ArrayList<String>();
        for (String name : names) {
            // getIdentifier returns 0 when no such string exists, and the entry then shows the raw
            // name.
            int titleId = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
            titles.add(titleId != 0 ? getString(titleId) : name);
        }
        ListView list = (ListView) findViewById(R.id.navigation_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // names is captured final, so the list position maps straight back to the section
                // name.
                openSection(names[position]);
            }
        });
    }

    /**
     * Opens the section of activity_000_classes with this name: an activity is brought to the
     * front, and Market116297 opens the store.
     */
    void openSection(String name) {
        if ("Market116297".equals(name)) {
            new Market116297().runIntent(this);
        } else if (!getClass().getSimpleName().equals(name)) {
            Intent intent = new Intent();
            intent.setClassName(this, getPackageName() + "." + name);
            // CLEAR_TOP with SINGLE_TOP reuses an open instance of the section and drops the
            // screens above it rather than stacking a copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Finishes the subclass's menu; show false leaves the menu hidden.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu shows only when both the superclass result and show are true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets first claim on the home button, so on drawer screens it opens or closes
        // the drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // On detail screens Up finishes this activity, returning to the one beneath it.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, before leaving the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
