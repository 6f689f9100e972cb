/*
 * Plays a live audio stream whose address and notice text are read from a fixed web page, and
 * keeps a foreground service running while it plays. BufferingMedia shows a progress dialog, and a
 * background thread fetches the page, prepares and starts the shared MediaPlayer, starts the
 * service and posts the notice or an error to the UI thread. The player, the isPlaying and
 * isFirstLoading flags and the notice are static, so they outlive a recreated activity, and
 * automatic buffering in onCreate runs once per process. The play/pause button, the reload button,
 * the volume keys and the seek bar all act on this shared state.
 */
package com.poc.poc_md;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends Activity {

    /**
     * Static so that playback continues when the activity is recreated; each buffering pass resets
     * and reuses this single instance.
     */
    static MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Tracks whether the button shows pause; changeButton flips it, and onCreate inverts it once
     * more before redrawing.
     */
    static boolean isPlaying = false;
    /**
     * Set after the first buffering in this process, so a recreated activity does not reload the
     * stream.
     */
    static boolean isFirstLoading = false;
    static boolean isDataLoadingFromPage = false;
    static String notice;

    ProgressDialog pd;

    /**
     * Three fixed stream addresses; slot 0 is overwritten by each address fetched from the page.
     */
    String[] playlist = new String[3];
    TextView notifyTextView;
    Thread thread;
    AudioManager audioManager;
    SeekBar seekBar;
    Button action;
    String url;
    int maxVolume;
    int currVolume;

    boolean isLoaded = false;
    private boolean exit = false;
    private final String ERROR_MESSAGE = "Трансляция недоступна или нету доступа к сети";
    private String respText;

    public MainActivity() {
        playlist[0] = "http://203.0.113.10:8000/";
        playlist[1] = "http://nis.stream.publicradio.org/nis.mp3";
        playlist[2] = "http://radiovera.hostingradio.ru:8007/radiovera_64";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        seekBar = findViewById(R.id.seekBar);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The seek bar spans 0 to the music stream's maximum and starts at its current volume, so
        // one bar step equals one system volume step.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekBar.setMax(maxVolume);
        seekBar.setProgress(currVolume);

        notifyTextView = findViewById(R.id.notifyTextView);

        // On a recreated activity this shows the last fetched notice; on first launch it is still
        // null.
        setNotifyTextViewInfo(notice);

        if (!isFirstLoading) {
            BufferingMedia();
            isFirstLoading = !isFirstLoading;
        }

        action = findViewById(R.id.actionBtn);
        // This inversion cancels the one inside changeButton, so the flag ends unchanged while the
        // button is redrawn. On first launch the flag goes false, true, false and the button shows
        // play; a recreated activity with playback running goes true, false, true and shows pause.
        isPlaying = !isPlaying;
        changeButton();

        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting the player and toggling sets the flag true and shows pause; pausing and
                // toggling sets it false and shows play.
                if(!isPlaying){
                    mediaPlayer.start();
                    changeButton();
                } else {
                    mediaPlayer.pause();
                    changeButton();
                }
            }
        });

        Button rs = findViewById(R.id.rsBtn);
        rs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared while the stream reloads; the fetch thread sets it again
                // once playback has begun.
                if (isPlaying) {
                    changeButton();
                }
                BufferingMedia();
            }
        });

        seekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Stops any running foreground service and resets the player to idle, the state setDataSource
     * requires, before fetching. The progress dialog stays open until playback starts or an error
     * is shown.
     */
    private void BufferingMedia() {
        stopForeground();
        mediaPlayer.reset();

        pd = ProgressDialog.show(this, "Аудио поток", "Загрузка трансляции и буферизация", true);
        Runnable fetcher = new Runnable() {
            @Override
            public void run() {
                try {
                    // The stream address is the text of the first p element in the first div with
                    // class marg3, and the notice is the text of the last p; a missing div or an
                    // empty p list throws and ends in the catch below.
                    String url = "http://www.pochaevlavra.org/?pid=1733/";
                    Document doc = Jsoup.connect(url).get();
                    Element div = doc.select("div.marg3").first();
                    Elements texts = div.getElementsByTag("p");
                    String stream = texts.first().text();
                    final String notify = texts.last().text();
                    MainActivity.this.url = stream;
                    MainActivity.this.notice = notify;

                    if (MainActivity.this.url != null && !MainActivity.this.url.isEmpty()) {
                        playlist[0] = MainActivity.this.url;
                        mediaPlayer.setDataSource(MainActivity.this.url);
                        // prepare blocks this background thread until the network stream is
                        // buffered, which is why the whole fetch runs off the UI thread.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        pd.dismiss();
                        // The service's notification is posted only after playback has started.
                        startForeground();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setNotifyTextViewInfo(notify);
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setNotifyTextViewError(ERROR_MESSAGE);
                            }
                        });
                    }
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setNotifyTextViewError(ERROR_MESSAGE);
                        }
                    });
                }
                // The button shows the stream as playing only once playback has begun; on failure
                // it stays at play.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer.isPlaying()) {
                            changeButton();
                        }
                    }
                });
                Thread.currentThread().interrupt();
            }
        };

        thread = new Thread(fetcher);
        thread.start();
    }

    /**
     * When the view exists, the toast shows the fixed error text whatever message is passed, the
     * progress dialog left open by the failed fetch is closed, and the message turns red.
     */
    private void setNotifyTextViewError(String message) {
        if (notifyTextView != null && message != "") {
            Toast.makeText(MainActivity.this, ERROR_MESSAGE, Toast.LENGTH_LONG).show();
            pd.dismiss();
            notifyTextView.setText(message);
            notifyTextView.setTextColor(Color.RED);
        }
    }

    /**
     * Black text undoes the red left by an earlier error.
     */
    private void setNotifyTextViewInfo(String message) {
        if (notifyTextView != null && message != "") {
            notifyTextView.setText(message);
            notifyTextView.setTextColor(Color.BLACK);
        }

    }

    /**
     * Both helpers reach ForegroundService only through startService with an action; the stop
     * action creates the service if it is not running, and the service then stops itself at once.
     */
    private void startForeground() {
        Intent startIntent = new Intent(this, ForegroundService.class);
        startIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        startService(startIntent);
    }

    private void stopForeground() {
        Intent stopIntent = new Intent(this, ForegroundService.class);
        stopIntent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
        startService(stopIntent);
    }

    /**
     * Flips isPlaying and sets the button background to match: pause while the flag is true, play
     * while it is false.
     */
    private void changeButton() {
        isPlaying = !isPlaying;
        if (isPlaying) {
            action.setBackgroundResource(R.drawable.radio_pause_button);
        } else {
            action.setBackgroundResource(R.drawable.radio_play_button);
        }
    }

    /**
     * Builds an ongoing notification whose content intent opens this activity, filling the
     * platform Notification fields directly.
     */
    private void foregroundNotify() {
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification();
        notification.tickerText = "text";
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), "text2", pi);
    }

    /**
     * The caller gets the started thread and can join it to wait until url and notice are set.
     */
    private Thread getCurrentStream() {

        pd = ProgressDialog.show(this, "Аудио поток", "Получение аудио-потока и уведомлений", true);

        Runnable fetcher = new Runnable() {
            @Override
            public void run() {
                // Repeats the page fetch of BufferingMedia but only stores and logs url and
                // notice, without touching the player; any Throwable is only printed.
                try {
                    String url = "http://www.pochaevlavra.org/?pid=1733/";
                    Document doc = Jsoup.connect(url).get();
                    Element div = doc.select("div.marg3").first();
                    Elements texts = div.getElementsByTag("p");
                    String stream = texts.first().text();
                    String notify = texts.last().text();

                    MainActivity.this.url = stream;
                    MainActivity.this.notice = notify;

                    Log.d("thread ", MainActivity.this.url);
                    Log.d("thread ", MainActivity.this.notice);

                    pd.dismiss();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        Thread thread = new Thread(fetcher);
        thread.start();
        return thread;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_exit) {
            exitApp();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback and the service before finish; System.exit then ends the process, so the
     * static player and flags start fresh on the next launch.
     */
    private void exitApp() {
        mediaPlayer.stop();
        stopForeground();
        finish();
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // The volume is reread from the system on each key press, so changes made elsewhere are
        // picked up. Steps stay within 0 to the maximum: with a maximum of 15, volume up at 15
        // leaves it at 15.
        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d("vol", "curr volume before = " + currVolume);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (currVolume != maxVolume) {
                    currVolume++;
                }
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (currVolume != 0) {
                    currVolume--;
                }
                break;
            }
        }
        Log.d("vol", "curr volume after = " + currVolume);
        // Setting the progress fires onProgressChanged, which writes the value back to the stream;
        // the volume keys are consumed here so that the system does not step the volume again.
        seekBar.setProgress(currVolume);
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || super.onKeyDown(keyCode, event);
    }

    /**
     * Fires both for drags and for the setProgress calls from onKeyDown, and writes the value
     * straight to the music stream; flag 0 shows no system volume panel.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d("seekVolume", "sv = " + progress);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Back asks for confirmation instead of closing the activity; only the positive button exits,
     * by the same path as the exit menu item.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Выход :")
                .setMessage("Выйти из приложения ?")
                .setCancelable(true)
                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        exitApp();
                    }
                }).show();
    }
}
