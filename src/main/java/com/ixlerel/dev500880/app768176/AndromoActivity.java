/*
 * Gives every screen the same start-up order: the subclass's content view, an optional support
 * toolbar, the Up arrow, then a toolbar-swatch callback in onPostCreate and a delayed-ad callback
 * posted to the main thread. Both the Up arrow and the Up handling read the subclass's parent
 * class names through getParentClass, which picks the first loadable Activity class. Subclasses
 * supply the abstract answers and may override the two empty hooks.
 */
package com.ixlerel.dev500880.app768176;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the content view through {@link #setContentView()}, puts
 * up the toolbar with the screen's title and an Up arrow when the parent screen is reachable, calls
 * back the toolbar-swatch hook once the screen is created and the delayed-ad hook once it is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen may show Up to its parent, by the theme family the app uses. */
    public static class NavigationHelper {
        public boolean canReachParent(AndromoActivity activity, String themeFamily) {
            // Both parts must hold, so any other theme family, or no loadable parent class, gives
            // false.
            return "material".equals(themeFamily) && activity.getParentClass() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, since the toolbar lookup below searches the views this call inflates.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a screen with the toolbar disabled, keeps whatever
        // action bar the theme gives, which may be none.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // The arrow is decided by isParentReachable, not by getParentClass, so a screen can show
        // it and still find no parent when it is tapped; the tap then only finishes the screen.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The runnable waits in the main thread's queue, so it runs after onCreate returns; a
        // screen that called finish in the meantime skips the ad load.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** The hook comes before a bound service's callbacks, which set the screens' mode icons. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** The first class in the parent names array that can be loaded, or null. */
    Class<? extends Activity> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            // Names are tried in array order, and the return inside the try ends the loop at the
            // first one that loads and extends Activity.
            for (String name : names) {
                try {
                    return Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException | ClassCastException e) {
                    // tries the next name
                }
            }
        }
        return null;
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its items; the base adds no items of
     * its own, so showOverflow (whether it would) does not change the menu. The menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showOverflow) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<? extends Activity> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP closes the screens above an existing parent instance in the task
                // instead of stacking a new copy on top of them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // The screen finishes whether or not a parent was found, so Up always leaves it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen is shown, so ads load after the content. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's swatch colour and text colour, or -1 for each when the theme's own
     * colours apply.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }
}
