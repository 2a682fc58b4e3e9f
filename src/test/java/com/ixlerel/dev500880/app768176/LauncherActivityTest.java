/*
 * Opens the launcher and walks every row of its list, checking each shows the title from TITLES
 * and starts the matching class from SCREENS. Each screen is built from the launcher's intent,
 * must stay open with the row's title, must show Up, and Up must start the launcher and finish the
 * screen. The screen is then torn down before the next row is tried.
 */
package com.ixlerel.dev500880.app768176;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsEveryScreenAndOpensEach() {
        // Done before the launcher starts, so screens that use services find them bound.
        TestServices.bindRealServices();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Layout creates the rows, which getView and the click below need.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // One row per screen, in the order of SCREENS and TITLES.
        assertEquals(LauncherActivity.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = (String) list.getAdapter().getItem(i);
            System.out.println("Launcher shows: " + title);
            assertEquals(launcher.getString(LauncherActivity.TITLES[i]), title);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
            assertEquals(LauncherActivity.SCREENS[i].getName(), started.getComponent().getClassName());
            ActivityController<?> screen = Robolectric.buildActivity(
                    LauncherActivity.SCREENS[i].asSubclass(android.app.Activity.class), started).setup();
            // Runs what the new screen posted during setup before its state is checked.
            ShadowLooper.idleMainLooper();
            assertTrue(title, !screen.get().isFinishing());
            assertEquals(title, String.valueOf(screen.get().getTitle()));
            // Up shows, and returns to the launcher, the parent named in activity_000_classes.
            assertTrue(title, (((android.support.v7.app.AppCompatActivity) screen.get()).getSupportActionBar()
                    .getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
            Shadows.shadowOf(screen.get()).clickMenuItem(android.R.id.home);
            assertEquals(LauncherActivity.class.getName(),
                    Shadows.shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(title, screen.get().isFinishing());
            // Each screen is destroyed before the next row is clicked.
            screen.pause().stop().destroy();
        }
    }
}
