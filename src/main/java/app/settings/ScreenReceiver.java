/*
 * Forwards the system's screen-on and screen-off broadcasts to a ScreenSizeListener and ignores
 * every other action.
 */
package app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen on/off receiver registered by DetectService: screen on resumes its polling
 * (onStatusBarVisible), screen off pauses it (onSizeSettled).
 */
public class ScreenReceiver extends BroadcastReceiver {
    public ScreenSizeListener listener;

    public ScreenReceiver(ScreenSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is compared against the action, so an intent with no action cannot throw
        // here; it simply matches neither branch.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onStatusBarVisible();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onSizeSettled();
        }
    }
}
