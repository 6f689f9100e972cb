/*
 * Drives MainActivity and ForegroundService under Robolectric against a local HTTP server that
 * serves a page file, then checks what the user would see and hear. Before each test, the static
 * player state is reset and the page is written with a stream URL and a notice. Host then points
 * the JVM's proxy at the server, and each test stops the server when it ends. Most tests launch
 * the activity and then call Host.load, which waits for the activity's reader thread, drains the
 * main looper and passes each started-service intent to one ForegroundService. Some tests rewrite
 * the page before a reload to show that the new content is picked up.
 */
package com.poc.poc_md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The exact notice the app shows in red, and also toasts, when the page holds no stream or the
     * fetch fails.
     */
    private static final String ERROR = "Трансляция недоступна или нету доступа к сети";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test gets its own Host, so the ForegroundService it builds carries over between loads
     * within that test.
     */
    private final Host host = new Host();
    private Path page;
    private HttpServer server;

    @Before
    public void serveThePage() throws IOException {
        // Runs before serving, so no player or flag left by an earlier test is seen by this test's
        // first launch.
        newProcess();
        // The file sits in the rule's temporary folder, which JUnit deletes after each test.
        page = folder.newFile("page.html").toPath();
        writePage("http://radio.test/a.mp3", "Служба в 7:00");
        // Besides starting the server, serve sets http.proxyHost and http.proxyPort, so the app's
        // HTTP requests reach this server whatever host they name.
        server = Host.serve(page);
    }

    @After
    public void stopServing() {
        // A delay of zero closes the listener at once without waiting for exchanges still in
        // progress.
        server.stop(0);
    }

    /** The player and flags are static: a new process starts them afresh. */
    private static void newProcess() {
        // Without these resets, a stream started by one test would still be playing, with its data
        // source, when the next launch checks it.
        MainActivity.mediaPlayer = new MediaPlayer();
        MainActivity.isPlaying = false;
        MainActivity.isFirstLoading = false;
        MainActivity.notice = null;
    }

    private void writePage(String stream, String notice) throws IOException {
        // The tests read back the first paragraph of the marg3 div as the stream URL and the third
        // as the notice.
        Files.writeString(page, "<div class=marg3><p>" + stream + "</p><p>–</p><p>" + notice + "</p></div>");
    }

    private MainActivity launchAndLoad() throws InterruptedException {
        MainActivity activity = Host.launch();
        host.load(activity);
        return activity;
    }

    /**
     * The background's resource id tells which drawable the play/pause button now shows:
     * radio_pause_button while playing, radio_play_button while stopped.
     */
    private static void assertShows(MainActivity activity, String notice, int colour, int image) {
        assertEquals(notice, activity.notifyTextView.getText().toString());
        assertEquals(colour, activity.notifyTextView.getCurrentTextColor());
        assertEquals(image, shadowOf(activity.action.getBackground()).getCreatedFromResId());
    }

    /**
     * The shadow player stores its source as a DataSource, so the expected URL is wrapped the same
     * way before comparing.
     */
    private static void assertPlays(String stream) {
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(stream), shadowOf(MainActivity.mediaPlayer).getDataSource());
    }

    /** Runs the action with System.exit refused, and tells with what status exit was asked for. */
    private static String exitAskedBy(Runnable action) {
        // Every other permission check passes, so only System.exit is refused; it throws with a
        // message such as "exit 0".
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Null means the action finished without asking to exit.
            return null;
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            // Removed in the finally block so later tests and the test runner can exit normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void launchReadsThePageAndPlaysItsStream() throws Exception {
        MainActivity activity = Host.launch();
        // Taken right after launch, before load, while the page is still being read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        host.load(activity);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        for (int id : new int[] {R.id.notifyTextView, R.id.actionBtn, R.id.seekBar, R.id.rsBtn}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertShows(activity, "Служба в 7:00", Color.BLACK, R.drawable.radio_pause_button);
        assertPlays("http://radio.test/a.mp3");
        assertEquals("http://radio.test/a.mp3", activity.playlist[0]);
        assertFalse(dialog.isShowing());
        // The notification comes from the service that Host built out of the activity's started
        // intents.
        assertEquals("Почаев Службы", shadowOf(host.service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void unreadablePageShowsTheErrorInRed() throws Exception {
        // A page without the marg3 div holds no stream, so the first launch takes the error path.
        Files.writeString(page, "<p>Страница без трансляции</p>");
        assertError(launchAndLoad());

        // The second half checks a reload that fails after a launch that succeeded.
        newProcess();
        writePage("http://radio.test/a.mp3", "Служба в 7:00");
        MainActivity playing = launchAndLoad();
        // The proxy settings still name this port, so the reload's connection is refused.
        server.stop(0); // nothing listens at the proxy's port now
        // Clears the toast left by the first half, so assertError sees only the one from the
        // failed reload.
        ShadowToast.reset();
        playing.findViewById(R.id.rsBtn).performClick();
        host.load(playing);
        assertError(playing);
    }

    private static void assertError(MainActivity activity) {
        assertShows(activity, ERROR, Color.RED, R.drawable.radio_play_button);
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void actionButtonPausesAndResumes() throws Exception {
        MainActivity activity = launchAndLoad();
        // The first click pauses and the second resumes; the notice stays black both times and
        // only the button image changes.
        activity.action.performClick();
        assertFalse(MainActivity.mediaPlayer.isPlaying());
        assertShows(activity, "Служба в 7:00", Color.BLACK, R.drawable.radio_play_button);
        activity.action.performClick();
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertShows(activity, "Служба в 7:00", Color.BLACK, R.drawable.radio_pause_button);
    }

    @Test
    public void reloadPlaysWhatThePageNowHolds() throws Exception {
        MainActivity activity = launchAndLoad();
        writePage("http://radio.test/b.mp3", "Служба в 9:00");
        activity.findViewById(R.id.rsBtn).performClick();
        // peek leaves the stop intent queued, so the following load still delivers it; the service
        // then stops itself and Host builds a new one.
        assertEquals(Constants.ACTION.STOPFOREGROUND_ACTION, shadowOf(activity).peekNextStartedService().getAction());
        host.load(activity);
        assertShows(activity, "Служба в 9:00", Color.BLACK, R.drawable.radio_pause_button);
        assertPlays("http://radio.test/b.mp3");
    }

    @Test
    public void volumeFollowsTheBarAndTheKeysWithinItsRange() throws Exception {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The volume starts at 1, so two down presses test the floor: the first reaches 0 and the
        // second must stay at 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        MainActivity activity = launchAndLoad();
        SeekBar bar = activity.seekBar;
        assertEquals(max, bar.getMax());
        assertEquals(1, bar.getProgress());

        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, bar.getProgress());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With the bar at max, an up press must not go past max, and one down press then brings
        // both bar and stream to max - 1.
        bar.setProgress(max);
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(max - 1, bar.getProgress());
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private static void press(MainActivity activity, int key) {
        // Calls onKeyDown directly rather than dispatching the event through the window.
        activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void exitFromTheMenuStopsEverything() throws Exception {
        MainActivity activity = launchAndLoad();
        // System.exit(0) throws here instead of ending the JVM, so the next checks see the state
        // at the moment exit was asked for.
        assertEquals("exit 0", exitAskedBy(() -> shadowOf(activity).clickMenuItem(R.id.action_exit)));
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(MainActivity.mediaPlayer).getState());
        assertEquals(Constants.ACTION.STOPFOREGROUND_ACTION, shadowOf(activity).getNextStartedService().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        MainActivity activity = launchAndLoad();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Выйти из приложения ?", shadowOf(dialog).getMessage());
        // The negative button only dismisses the dialog; idling the looper runs any posted work
        // before checking that playback goes on.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(MainActivity.mediaPlayer.isPlaying());

        activity.onBackPressed();
        // The positive button leads to System.exit(0), which is caught the same way as in the menu
        // test.
        assertEquals("exit 0", exitAskedBy(() -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reopenShowsThePlayingStreamWithoutReadingAgain() throws Exception {
        launchAndLoad();
        // Reopens the activity with the intent saved in the notification's PendingIntent, as a tap
        // on the notification would.
        Intent tap = shadowOf(shadowOf(host.service).getLastForegroundNotification().contentIntent).getSavedIntent();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // A null thread shows that this launch started no page reader; the notice and stream come
        // from the static state left by the first launch.
        assertNull(again.thread);
        assertShows(again, "Служба в 7:00", Color.BLACK, R.drawable.radio_pause_button);
        assertPlays("http://radio.test/a.mp3");
    }

    @Test
    public void serviceKeepsItsNotificationUntilStopped() {
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        // With a null intent, onStartCommand matches no action and still returns START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        service.onStartCommand(new Intent(Constants.ACTION.STARTFOREGROUND_ACTION), 0, 2);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Почаев Службы", notification.extras.getString(Notification.EXTRA_TITLE));
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the service runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Constants.ACTION.MAIN_ACTION, tap.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, tap.getFlags());

        service.onStartCommand(new Intent(Constants.ACTION.PLAY_ACTION), 0, 3);
        service.onStartCommand(new Intent(Constants.ACTION.PAUSE_ACTION), 0, 4);
        // Entries 1 and 2 under this tag are the play and pause messages, in order; index 0 is
        // taken by an earlier entry.
        assertEquals("Clicked Play", ShadowLog.getLogsForTag("ForegroundService").get(1).msg);
        assertEquals("Clicked Pause", ShadowLog.getLogsForTag("ForegroundService").get(2).msg);

        service.onStartCommand(new Intent(Constants.ACTION.STOPFOREGROUND_ACTION), 0, 5);
        // The stop action both removes the foreground notification and stops the service itself.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
