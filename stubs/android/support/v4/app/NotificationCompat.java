// Small replacement for the Android support library's NotificationCompat: the framework Notification.Builder
// and BigTextStyle, with a notification channel for the builder's notifications.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationCompat {
    private static final String CHANNEL_ID = "downloads";

    public static class Builder extends Notification.Builder {
        public Builder(Context context) {
            super(context, channel(context));
        }

        private static String channel(Context context) {
            // Creates the channel, which the support NotificationCompat.Builder never does.
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
            return CHANNEL_ID;
        }
    }

    public static class BigTextStyle extends Notification.BigTextStyle {
    }
}
