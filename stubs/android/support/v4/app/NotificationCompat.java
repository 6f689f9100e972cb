/*
 * Stand-in for the support library's NotificationCompat, which is not to be had here (see README):
 * its Builder is the platform's android.app.Notification.Builder, which does the work.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    public static class Builder extends Notification.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
