/*
 * Fills a screen's ad container with a banner view from AdService, or collapses the container when
 * none comes back; onActivityRestart asks the service to refresh.
 */
package com.ixlerel.dev500880.app768176;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import adservice.AdService;

/**
 * Shows the ad service's banner in a screen's ad layout, or hides the layout when no ad is filled.
 */
final class AdManager {

    private AdManager() {
    }

    static void showContentAd(Activity activity, LinearLayout adLayout) {
        View ad = AdService.requestBanner(activity);
        // Cleared first so that repeated calls never stack a second banner.
        adLayout.removeAllViews();
        if (ad != null) {
            adLayout.addView(ad);
            adLayout.setVisibility(View.VISIBLE);
        } else {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
        AdService.refresh();
    }
}
