/*
 * Prints the launcher's toolbar title, one line per episode row and one per drawer entry, after
 * laying out the list the same way rows() does. It asserts nothing, so it fails only if something
 * throws.
 */
package com.mivorio.dev459376.app636508;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README: starts the launcher screen the way Android would and prints
 * what it shows. Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        AppHost host = new AppHost();
        Podcast23871 screen = Robolectric.buildActivity(Podcast23871.class).setup().get();
        host.run();
        System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Starts at 1 and skips child 0, as rows() does.
        for (int i = 1; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.episode_title);
            TextView state = (TextView) list.getChildAt(i).findViewById(R.id.episode_state);
            // The state appears in brackets only when it is not empty, as in "Episode: Episode 1:
            // Welcome [x]"; otherwise only the title is printed.
            System.out.println("Episode: " + title.getText() + (state.length() > 0 ? " [" + state.getText() + "]" : ""));
        }
        ListView navigation = (ListView) screen.findViewById(R.id.navigation_list);
        for (int i = 0; i < navigation.getCount(); i++) {
            // Each drawer item is printed through its toString().
            System.out.println("Navigation: " + navigation.getItemAtPosition(i));
        }
    }
}
