/*
 * Receives broadcasts and takes no action on them, since onReceive has an empty body.
 */
package com.ixlerel.dev500880.app768176;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
