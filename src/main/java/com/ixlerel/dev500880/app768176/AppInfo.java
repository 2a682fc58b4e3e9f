/*
 * Resolves the app's display name, from a given string resource when one is set, else from the
 * package's label through the package manager.
 */
package com.ixlerel.dev500880.app768176;

import android.content.Context;

/**
 * The app's name as the share texts use it.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the app's label, or 0 when it has none. */
    static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the given string id, or the package label when the id is not set. */
    static String getAppName(Context context, int nameResId) {
        // Resource ids are positive, so 0 or a negative value falls through to the label.
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
