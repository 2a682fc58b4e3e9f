/*
 * Classifies WebView link URIs by their lower-cased scheme against two fixed lists, and prepares
 * links for dialing and for display. The two checks look only at the scheme, plus the path for
 * file:, so both are false for a relative link with no scheme.
 */
package com.ixlerel.dev500880.app768176;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Link checks of the website screen: which links leave the app, which pages are the app's own,
 * phone links without separators, and links as toasts show them.
 */
final class UrlUtils {

    /** Schemes the WebView loads itself. */
    private static final List<String> WEB_SCHEMES =
        Arrays.asList("http", "https", "file", "content", "about", "data", "javascript", "blob");

    /** Schemes the website screen answers with its own intents. */
    private static final List<String> SCREEN_SCHEMES =
        Arrays.asList("tel", "sms", "smsto", "mailto", "geo", "market", "vnd.youtube");

    /** Longest link text a toast shows before it is cut. */
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UrlUtils() {
    }

    /** True when only another app can open the link: its scheme is neither a web one nor one the screen handles. */
    static boolean isExternalScheme(Uri uri) {
        String scheme = lowerScheme(uri);
        // Case does not matter: "HTTPS" lowers to "https", a web scheme, so the result is false.
        // An unlisted scheme such as foo: gives true.
        return scheme != null && !WEB_SCHEMES.contains(scheme) && !SCREEN_SCHEMES.contains(scheme);
    }

    /** True for pages the app shows itself: its asset pages and about:, data:, javascript: and blob: URLs. */
    static boolean isInternal(Uri uri) {
        String scheme = lowerScheme(uri);
        if ("file".equals(scheme)) {
            String path = uri.getPath();
            return path != null && path.startsWith("/android_asset/");
        }
        return "about".equals(scheme) || "data".equals(scheme)
            || "javascript".equals(scheme) || "blob".equals(scheme);
    }

    /** The tel: link with the number's separators (spaces, dashes, brackets, dots) taken out. */
    static Uri normalizePhone(Uri uri) {
        // stripSeparators keeps digits and dial characters such as +, so tel:555-0100 becomes
        // tel:5550100; fromParts encodes the number again.
        String number = PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart());
        return Uri.fromParts(uri.getScheme(), number, null);
    }

    /** The link as a user reads it, with its %-escapes decoded. */
    static String toDisplayString(Uri uri) {
        // Example: a %20 in the link shows as a space.
        return Uri.decode(uri.toString());
    }

    /** The text cut to MAX_DISPLAY_LENGTH characters, ending in an ellipsis when it was cut. */
    static String shorten(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // One place is kept for the ellipsis, so a 41-character text becomes its first 39
        // characters plus the ellipsis, 40 in all.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    private static String lowerScheme(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null ? null : scheme.toLowerCase(Locale.US);
    }
}
