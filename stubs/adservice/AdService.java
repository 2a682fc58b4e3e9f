/*
 * Stand-in for the ad network SDK that the app's ad helper (AdManager) talks to. The real service
 * fetches ads over the network; this one has no inventory, so every request comes back unfilled
 * and the screens run with their ad space hidden.
 */
package adservice;

import android.content.Context;
import android.view.View;

public final class AdService {

    private AdService() {
    }

    /** An ad view for a banner slot, or null when no ad is filled (always, here). */
    public static View requestBanner(Context context) {
        return null;
    }

    /** Asks for fresh ads on the next requests; with no inventory there is nothing to refresh. */
    public static void refresh() {
    }
}
