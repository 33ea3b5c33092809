/*
 * Opens the system notification settings for the channel that FilterRightService2 posts its
 * foreground notification on, then closes at once.
 */
package jp.gartenia.android.touchblock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class NotifiSettingActivity100 extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // This id must equal FilterRightService2's channelId. That service attaches this
            // activity to its notification only on Android O and later.
            openChannelSettings("my_channel_id_0111111", this);
        } catch (Exception e) {
            e.getStackTrace();
        }

        finish();
    }

    //Androidバージョンごとの通知設定画面表示処理
    public void openChannelSettings(String channelId, Context context) {
        Intent intent = new Intent();

        // On Android P and later, FLAG_ACTIVITY_NEW_TASK is added. From O on, a null channelId
        // opens the app-wide notification screen and any other id opens that channel's screen.
        // Below O the intent gets no action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (channelId == null) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelId == null) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        // A failure to start the settings screen propagates to onCreate, which catches it and
        // still finishes.
        context.startActivity(intent);
    }
}
