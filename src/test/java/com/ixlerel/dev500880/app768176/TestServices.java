/*
 * Builds AudioCacheService and AudioService through Robolectric so their onCreate runs. It then
 * registers each service's binder with the application's shadow, so a later bindService with a
 * matching intent connects to that very instance. The static fields keep the instances for tests,
 * and each call replaces them.
 */
package com.ixlerel.dev500880.app768176;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Robolectric hands bound clients no binder of its own: this creates the app's real services and
 * registers their binders for the intents the screens bind with, as a device would.
 */
final class TestServices {

    static AudioService audioService;
    static AudioCacheService cacheService;

    private TestServices() {
    }

    static void bindRealServices() {
        Application app = RuntimeEnvironment.getApplication();
        // the cache first: the audio service binds it when it is created
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        register(cacheService, new Intent(app, AudioCacheService.class));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // One registration per action, so binds with either ACTION_START or ACTION_PLAY get this
        // same instance.
        register(audioService, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        register(audioService, new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
    }

    static void register(Service service, Intent intent) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }
}
