package com.poc.poc_md;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.IOException;
import java.nio.file.Path;

import web.PageServer;

/**
 * Does Android's part around the app, here with Robolectric: the page served by the stand-in web
 * site through the JVM's proxy settings, the device's media info for any stream, the launch, and
 * each intent MainActivity sends handed to ForegroundService.
 */
class Host {

    /**
     * Built on the first intent and rebuilt once it has stopped itself. It is kept so tests can
     * read its notifications.
     */
    ForegroundService service;

    static HttpServer serve(Path page) throws IOException {
        HttpServer server = PageServer.start(page);
        // Every plain-http request of the JVM then reaches the local server, whatever host it
        // names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static MainActivity launch() {
        // Gives every stream a duration of 3600000 ms, one hour, and no preparation delay, so
        // prepare succeeds for any URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3600000, 0));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits until the activity has read the page, then runs what it posted and sent. */
    void load(MainActivity activity) throws InterruptedException {
        // The page is read on the activity's own thread. The looper must not run until it has
        // posted its results.
        activity.thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers the queued service intents in the order they were sent.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                service = Robolectric.buildService(ForegroundService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
    }
}
