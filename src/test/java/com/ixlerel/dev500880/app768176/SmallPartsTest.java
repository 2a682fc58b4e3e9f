/*
 * Four unrelated checks, each standing alone on Robolectric's application and main looper. Glide
 * must pick up the app's module. ColumnGridLayoutManager must widen its span count only under the
 * app theme. An audio screen's DetachingRecyclerView must drop its adapter on destroy.
 * AudioIntentReceiver must receive the becoming-noisy broadcast and have no visible effect.
 */
package com.ixlerel.dev500880.app768176;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        // Glide keeps a process-wide singleton; calling its private tearDown by reflection makes
        // Glide.get build a new one, which applies the module now.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3 decodes in RGB_565 unless a module asks otherwise.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void columnGridFitsItsSpansToTheListWidthOnlyWithAdaptiveColumns() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The app theme turns adaptive columns on; plain Theme.AppCompat has no such attribute.
        Resources.Theme plain = activity.getResources().newTheme();
        plain.applyStyle(android.support.v7.appcompat.R.style.Theme_AppCompat, true);
        // Both lists start from spanCount 2; only the themes of their contexts differ.
        RecyclerView adaptive = new RecyclerView(activity);
        RecyclerView fixed = new RecyclerView(new ContextThemeWrapper(activity, plain));
        adaptive.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        fixed.setLayoutManager(new ColumnGridLayoutManager(fixed.getContext(), 2));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Both get an exact width of 1080 pixels, so the computed count does not depend on the
        // test device's screen.
        content.addView(adaptive, new LinearLayout.LayoutParams(1080, 400));
        content.addView(fixed, new LinearLayout.LayoutParams(1080, 400));
        activity.setContentView(content);
        // Lets layout run so that both views have their widths.
        ShadowLooper.idleMainLooper();

        assertEquals(1080, adaptive.getWidth());
        // The comment's example: width 1080, reference 600, spanCount 2 gives 4.
        assertEquals(4, ((ColumnGridLayoutManager) adaptive.getLayoutManager()).getSpanCount());
        assertEquals(1080, fixed.getWidth());
        // Without the attribute, the count stays at the given 2.
        assertEquals(2, ((ColumnGridLayoutManager) fixed.getLayoutManager()).getSpanCount());

        // Attached again, the list gets the same count: it is computed from the given 2 each time.
        content.removeView(adaptive);
        // Re-added at the top with the same size, then laid out again.
        content.addView(adaptive, 0, new LinearLayout.LayoutParams(1080, 400));
        ShadowLooper.idleMainLooper();
        assertEquals(4, ((ColumnGridLayoutManager) adaptive.getLayoutManager()).getSpanCount());
    }

    @Test
    public void audioScreenListDropsItsAdapterWhenTheScreenGoes() {
        TestServices.bindRealServices();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The launcher's content view has the ListView as its first child, and the screen's
        // position in SCREENS is its row.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(LauncherActivity.SCREENS).indexOf(Audioplayer_1591039150_ce38bfb1ac.class);
        list.performItemClick(null, position, position);
        ActivityController<Audioplayer_1591039150_ce38bfb1ac> screen = Robolectric.buildActivity(
            Audioplayer_1591039150_ce38bfb1ac.class, shadowOf(launcher).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = (RecyclerView) screen.get().findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        assertNotNull(recycler.getAdapter());
        // The three tracks of that screen's fixed list.
        assertEquals(3, recycler.getAdapter().getItemCount());

        screen.pause().stop().destroy();
        // After destroy, the list no longer holds its adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void audioIntentReceiverIgnoresTheIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The first receiver registered for the noisy action must be AudioIntentReceiver.
        assertTrue(shadowOf(app).getReceiversForIntent(noisy).get(0) instanceof AudioIntentReceiver);
        app.sendBroadcast(noisy);
        ShadowLooper.idleMainLooper();
        // Nothing was started, and the only broadcast is the one sent here, so the receiver left
        // no visible effect.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList(noisy), shadowOf(app).getBroadcastIntents());
    }
}
