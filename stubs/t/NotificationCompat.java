// Stand-in for androidx NotificationCompat (its Builder): builds a real android.app.Notification
// through android.app.Notification.Builder with the given channel id.
package t;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder A(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder u(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder s(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder j(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder i(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder h(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder r(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder e(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder v(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Builder g(RemoteViews views) {
            builder.setCustomContentView(views);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
