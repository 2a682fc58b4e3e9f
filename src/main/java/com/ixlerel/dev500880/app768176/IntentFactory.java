/*
 * Supplies the URIs used for link intents: prepare returns its input unchanged whatever the tag,
 * while toExternal requires a scheme and lower-cases it.
 */
package com.ixlerel.dev500880.app768176;

import android.net.Uri;

/**
 * The data URIs of the intents that the website screen starts for its links.
 */
final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The URI to start the link's intent with. The number is the caller's tag for the link kind;
     * the URI is handed on as it is.
     */
    static Uri prepare(Uri uri, int tag) {
        return uri;
    }

    /**
     * The link as another app is given it, with its scheme in lower case. A link without a scheme
     * cannot be handed on and throws IllegalArgumentException.
     */
    static Uri toExternal(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme in " + uri);
        }
        return uri.normalizeScheme();
    }
}
