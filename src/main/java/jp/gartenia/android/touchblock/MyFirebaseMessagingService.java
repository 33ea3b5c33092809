/*
 * Receives Firebase Cloud Messaging pushes and turns qualifying ones into a local notification
 * whose tap opens MainActivity0. onMessageReceived filters the messages. showNotification builds
 * the notification on channel my_channel_id_03, creating that channel on Android O and later
 * before posting.
 */
package jp.gartenia.android.touchblock;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public NotificationCompat.Builder notificationBuilder;

    //サーバーから来たメッセージを受信
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // FCMで送るメッセージにJSON形式でKey,Valueを設定した場合の処理。
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
            // Reached only when a message has both a non-empty data map and a notification
            // payload. Data-only messages, and notifications without data, show nothing.
            showNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
        }
    }

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    public final void sendRegistrationToServer(String token) {

    }

    public final void showNotification(String messageBody, String title) {

        Intent intent = new Intent(this, MainActivity0.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap intent fire only once; request code 0 is reused for every
        // message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationBuilder = new NotificationCompat.Builder(this, "my_channel_id_03");

        notificationBuilder.setSmallIcon(R.drawable.store_v);
        notificationBuilder.setContentText(messageBody);
        notificationBuilder.setContentTitle(title);
        // Auto-cancel dismisses the notification once it is tapped.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before notify posts the notification; creating it
            // again with the same id has no further effect.
            NotificationChannel channel = new NotificationChannel("my_channel_id_03",
                    "message",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 6521 makes each new message replace the one still showing instead of
        // stacking.
        notificationManager.notify(6521, notificationBuilder.build());

    }

}
