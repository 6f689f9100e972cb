package com.poc.poc_md;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

/**
 * Starts the app as Android would, with Robolectric as its host: the stand-in web site serves the
 * page file given as -Dpage (the sample page if none), MainActivity is launched, and what the user
 * then sees is printed. Run it as the README says; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The server is never stopped and ends with the JVM. The default page path is relative to
        // the working directory.
        Host.serve(Paths.get(System.getProperty("page", "stubs/web/page.html")));
        Host host = new Host();
        MainActivity activity = Host.launch();
        host.load(activity);

        int colour = activity.notifyTextView.getCurrentTextColor();
        System.out.println("notice: " + activity.notifyTextView.getText()
                + (colour == Color.RED ? " (red)" : colour == Color.BLACK ? " (black)" : ""));
        System.out.println("play/pause button: " + activity.getResources().getResourceEntryName(
                shadowOf(activity.action.getBackground()).getCreatedFromResId()));
        System.out.println("player: " + (MainActivity.mediaPlayer.isPlaying()
                ? "playing " + activity.playlist[0] : "not playing"));
        System.out.println("volume bar: " + activity.seekBar.getProgress() + " of " + activity.seekBar.getMax());
        // A toast is shown only in some cases, such as the page error.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The service stays null if the activity sent no intent.
        if (host.service != null && shadowOf(host.service).getLastForegroundNotification() != null) {
            System.out.println("notification: " + shadowOf(host.service).getLastForegroundNotification()
                    .extras.getString(android.app.Notification.EXTRA_TITLE));
        }
    }
}
