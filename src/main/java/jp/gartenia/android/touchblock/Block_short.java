/*
 * Runs with no title and shows no layout. It builds a shortcut result that points back at itself,
 * using the block launcher icon and the te154 label, starts NotifiSwitchService and then finishes
 * at once.
 */
package jp.gartenia.android.touchblock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Block shortcut activity. Each launch toggles blocking through NotifiSwitchService and finishes.
 * Like App_short, it also returns a result describing a shortcut back to this activity.
 */
public class Block_short extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            // The result is set before finish so that a launcher which started this activity to
            // create a shortcut receives it. Each later tap on that shortcut starts this activity
            // again and repeats the same steps.
            Intent shortcutIntent = new Intent(getApplicationContext(), Block_short.class);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(),R.mipmap.ic_launcher_block_app));
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.te154));
            setResult(RESULT_OK, intent);

            // The inner catch lets a failed service start fall through to finish, so the activity
            // still closes.
            try {
                startService(new Intent(getApplicationContext(), NotifiSwitchService.class));
            }catch (Exception e){
                e.getStackTrace();
            }

            finish();
        }catch (Exception e){
            e.getStackTrace();
        }
    }
}
