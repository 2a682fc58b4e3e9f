/*
 * Shows a plain list of screen titles and opens the matching screen on a tap. SCREENS and TITLES
 * are parallel arrays: the item at a position shows TITLES at that index and launches SCREENS at
 * the same index.
 */
package com.ixlerel.dev500880.app768176;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the app's screens by their titles and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * Must keep the same length and order as TITLES. A shorter SCREENS throws
     * ArrayIndexOutOfBoundsException on a tap, and a reordered one opens the wrong screen.
     */
    static final Class<?>[] SCREENS = {
            Audioplayer_1591038749_e4c98aef1b.class,
            Audioplayer_1591039150_ce38bfb1ac.class,
            Audioplayer_1591039542_ddd2911031.class,
            Audioplayer_1591039917_194ba2d8c2.class,
            Website_1591040062_d7ea0efd67.class,
    };

    static final int[] TITLES = {
            R.string.Audioplayer_1591038749_e4c98aef1b_activity_title,
            R.string.Audioplayer_1591039150_ce38bfb1ac_activity_title,
            R.string.Audioplayer_1591039542_ddd2911031_activity_title,
            R.string.Audioplayer_1591039917_194ba2d8c2_activity_title,
            R.string.Website_1591040062_d7ea0efd67_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once in onCreate, in the locale this activity instance was created
        // with.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header, so the tapped position indexes SCREENS directly and
                // position 0 is the first screen.
                startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
