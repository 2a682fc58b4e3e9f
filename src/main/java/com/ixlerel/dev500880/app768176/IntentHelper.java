/*
 * Builds and starts activity intents for links. openUri and openUrl send ACTION_VIEW, and
 * createIntent turns an sms or smsto link into ACTION_SENDTO with the message text as an extra.
 * Every start goes through start, which adds NEW_TASK when the context is not an Activity.
 */
package com.ixlerel.dev500880.app768176;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts other apps for the website screen's links: the viewer of a link, and the messaging app
 * for sms and smsto links.
 */
final class IntentHelper {

    private IntentHelper() {
    }

    /** Opens the link in the app that views it; false when no app takes it. */
    static boolean openUri(Context context, Uri uri) {
        try {
            start(context, new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
    static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The messaging intent for an sms or smsto link such as {@code sms:+15550100,+15550101?body=Hi}:
     * the recipients become the data and the body= text the "sms_body" extra.
     */
    static Intent createIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        String query = null;
        // The query is split off by hand because an opaque URI has no query that Uri can parse.
        // For the example, part is "+15550100,+15550101" and query is "body=Hi".
        int queryStart = part.indexOf('?');
        if (queryStart >= 0) {
            query = part.substring(queryStart + 1);
            part = part.substring(0, queryStart);
        }
        // Recipients are decoded here so that fromParts encodes them exactly once.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(part), null));
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(parameter.substring("body=".length())));
                }
            }
        }
        return intent;
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires NEW_TASK, or startActivity
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
