/*
 * Runs a started service that MainActivity drives only through intent actions. The start action
 * puts the service in the foreground with a persistent notification, and the stop action removes
 * that notification and stops the service. The play and pause actions are only logged. Both return
 * paths of onStartCommand give START_STICKY, so after the system kills the process it may recreate
 * the service and call onStartCommand again with a null intent.
 */
package com.poc.poc_md;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class ForegroundService extends Service {

    private static final String LOG_TAG = "ForegroundService";

    /**
     * Returning null means clients cannot bind; the service is only started and stopped through
     * startService intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky service restarted by the system receives no intent
        if (intent == null) {
            return START_STICKY;
        }

        if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {

            Log.i(LOG_TAG, "Received Start Foreground Intent ");

            // Tapping the notification opens MainActivity with the main action; CLEAR_TASK only
            // takes effect together with NEW_TASK, and it clears any existing task before the
            // activity starts.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Intent playIntent = new Intent(this, ForegroundService.class);
            playIntent.setAction(Constants.ACTION.PLAY_ACTION);
            PendingIntent.getService(this, 0,
                    playIntent, 0);

            Intent pauseIntent = new Intent(this, ForegroundService.class);
            pauseIntent.setAction(Constants.ACTION.PAUSE_ACTION);
            PendingIntent.getService(this, 0,
                    pauseIntent, 0);

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle("Почаев Службы")
                    .setTicker("Почаев Службы")
                    .setContentText("Почаев Службы")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).setAutoCancel(true)
                    .build();
            // Id 101 from Constants ties this notification to the service, so a later
            // stopForeground removes the same one; setOngoing marks it as ongoing so it is not
            // cleared along with other notifications.
            startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                    notification);
        } else if (intent.getAction().equals(Constants.ACTION.PAUSE_ACTION)) {
            Log.i(LOG_TAG, "Clicked Pause");
        } else if (intent.getAction().equals(Constants.ACTION.PLAY_ACTION)) {
            Log.i(LOG_TAG, "Clicked Play");

        } else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // Passing true also removes the notification, and stopSelf then ends the service,
            // which leads to onDestroy.
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "In onDestroy");
    }
}
