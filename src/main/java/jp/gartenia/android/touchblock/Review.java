/*
 * Shows a rating prompt with two buttons and a delayed star animation. Either button records
 * "reviewzumi" as true in the "app" preferences before closing, so the answer is kept whichever
 * button is chosen. The rate button also opens the store page for this package. Back presses are
 * ignored, so the buttons are the only way out.
 */
package jp.gartenia.android.touchblock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.gc.materialdesign.views.LayoutRipple;

@SuppressWarnings("ALL")
public class Review extends FragmentActivity {

    public LayoutRipple laterButton= null;
    public LayoutRipple rateButton= null;
    public SharedPreferences prefs = null;
    public SharedPreferences.Editor editor;
    public LottieAnimationView starAnimation;
    public TextView descriptionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup is in one try, so if a step throws, the steps after it are skipped but the
        // activity stays open.
        try{
            // Must come before setContentView, because a window feature requested after content is
            // set throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.review);


            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            laterButton = (LayoutRipple)findViewById(R.id.button1);
            rateButton = (LayoutRipple)findViewById(R.id.button2);
            LinearLayout layout1 = findViewById(R.id.layout1);
            LinearLayout layout2 = findViewById(R.id.layout2);
            starAnimation = findViewById(R.id.star);
            descriptionView = findViewById(R.id.setsumei);

            // The message string takes the app name as its format argument.
            descriptionView.setText(getString(R.string.te603, getString(R.string.app_name)));

            // The star animation starts one second after creation.
            new Handler().postDelayed(new Runnable(){
                public void run(){
                    try {
                        starAnimation.playAnimation();
                    } catch (Exception e)
                    {
                        e.getStackTrace();
                    }
                }

            },1000);

            laterButton.setRippleSpeed(120);

            rateButton.setRippleSpeed(120);

            laterButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The flag is applied before finish, so it is saved even though the screen
                    // closes right away.
                    editor = prefs.edit();
                    editor.putBoolean("reviewzumi", true);
                    editor.apply();
                    Review.this.finish();
                }
            });

            rateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    editor = prefs.edit();
                    editor.putBoolean("reviewzumi", true);
                    editor.apply();
                    try
                    {
                        Uri uri
                                = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent
                                = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e)
                    {
                        e.getStackTrace();
                    }
                    Review.this.finish();
                }
            });
        } catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back is swallowed on purpose by this empty override.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

}
