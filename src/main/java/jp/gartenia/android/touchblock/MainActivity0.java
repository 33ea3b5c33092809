/*
 * Pass-through screen. If the launching intent carries a "click_action" extra, it opens the store
 * listing for that id; otherwise it starts MainActivity. It finishes itself either way.
 */
package jp.gartenia.android.touchblock;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

// アプリのストアページを開くためのクラス
public class MainActivity0 extends AppCompatActivity {
    //アプリリンク
    public String clickAction = null;

    public void onResume() {
        super.onResume();

        try {
            clickAction = getIntent().getStringExtra("click_action");//アプリIDを取得
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (clickAction != null) {//アプリIDが取得できた場合
            try {
                // The extra is appended unchanged as the store details id.
                Uri uri = Uri.parse("market://details?id=" + clickAction);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {//アプリIDが取得できなかった場合
            // 元のアプリを起動(MainActivity)
            startActivity(new Intent(MainActivity0.this, MainActivity.class));
        }
        // Finishing on every path keeps this screen out of the back stack.
        finish();
    }
}
