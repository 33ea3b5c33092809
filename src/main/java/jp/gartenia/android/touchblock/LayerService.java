/*
 * Shows a short toast-like message drawn over other apps, reporting whether blocking is on
 * according to the "dousatyuu" preference. Each start removes any message still on screen and
 * cancels its pending runnables. Unless the toast_message preference is off, it then inflates the
 * layout for the current state, adds it hidden, and calls showToast. showToast fades the message
 * in and schedules fading_thread at 2000 ms and timer_thread 440 ms after that. timer_thread
 * removes the window and stops the service.
 */
package jp.gartenia.android.touchblock;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LayerService extends Service {

    public WindowManager.LayoutParams layoutParams = null;

    /**
     * Delay in milliseconds before the fade-out. It is set to 2000 on each start, before showToast
     * reads it.
     */
    public int toastDuration = 0;
    public RelativeLayout toastContainer = null;
    public RelativeLayout toastThumb = null;
    public TextView messageText = null;
    public View overlayView = null;
    public WindowManager windowManager = null;

    public SharedPreferences prefs = null;
    public LayoutInflater inflater = null;
    /**
     * Recreated in every showToast call. onStartCommand cancels callbacks on the old instances
     * before they are replaced, so that cancel must come first.
     */
    public Handler fadeHandler;
    public Handler hideHandler;



    @Override
    public void onCreate() {
        super.onCreate();
    }

    public IBinder onBind(Intent intent) {

        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // windowManager is non-null only after an earlier start, so this clears a toast still
            // showing before a new one begins.
            if (windowManager != null) {
                // 既存オーバーレイ削除とハンドラ停止
                windowManager.removeView(overlayView);
                fadeHandler.removeCallbacks(fading_thread);
                hideHandler.removeCallbacks(timer_thread);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);

            // toast_message defaults to true, so the toast shows unless it was turned off.
            if (!prefs.getBoolean("toast_message", true)) {
                stopSelf();
            } else {
                // WindowManager.LayoutParams初期化
                try {
                    inflater = LayoutInflater.from(this);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    // The window is neither touchable nor focusable, so the toast never takes
                    // input from the app beneath. Before Android O the TYPE_SYSTEM_OVERLAY type is
                    // used instead.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                PixelFormat.TRANSLUCENT
                        );
                    } else {
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                PixelFormat.TRANSLUCENT
                        );
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }


                // WindowManager取得
                try {
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    if (prefs.getBoolean("dousatyuu", false)) {
                        // 動作中
                        overlayView = inflater.inflate(R.layout.overlay5, null);
                    } else {
                        // 停止中
                        overlayView = inflater.inflate(R.layout.overlay6, null);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // オーバーレイ追加
                try {
                    windowManager.addView(overlayView, layoutParams);
                } catch (Exception e) {
                    e.getStackTrace();
                    stopSelf();
                }
                messageText = (TextView) overlayView.findViewById(R.id.text100);
                toastThumb = (RelativeLayout) overlayView.findViewById(R.id.thumb_toast);
                toastContainer = (RelativeLayout) overlayView.findViewById(R.id.thumb_toast0);
                // 初期非表示
                toastContainer.setVisibility(View.GONE);
                // 2000 ms display time; the final hide then fires at 2440 ms.
                toastDuration = 2000;

                showToast();
            }
        } catch (Exception e) {
            e.getStackTrace();
            stopSelf();
        }
        // START_NOT_STICKY: the system does not recreate this service after it is killed.
        return START_NOT_STICKY;
    }


    // トーストを表示するヘルパーメソッド
    public final void showToast() {
        // te127 and te128 are the same strings NotifiService shows for the running and stopped
        // states.
        try {
            // メッセージテキスト設定
            if (prefs.getBoolean("dousatyuu", false)) {
                messageText.setText(getString(R.string.te127));
            } else {
                messageText.setText(getString(R.string.te128));
            }

            // コンテナ表示
            toastContainer.setGravity(Gravity.BOTTOM);
            // Bottom gravity plus 200 pixels of bottom padding lifts the message above the bottom
            // edge of the full-height window.
            toastContainer.setPadding(0, 0, 0, 200);
            toastContainer.setVisibility(View.VISIBLE);

            try {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(300);  // アニメーション時間をミリ秒単位で指定
                toastThumb.startAnimation(animation);
            } catch (Exception e) {
                e.getStackTrace();
            }


            try {
                fadeHandler = new Handler();
                hideHandler = new Handler();
            } catch (Exception e) {
                e.getStackTrace();
            }

            // フェードアウトHandler開始
            try {
                // The fade-out starts at toastDuration (2000 ms) and lasts 450 ms.
                fadeHandler.postDelayed(fading_thread, toastDuration);

            } catch (Exception e) {
                e.getStackTrace();
            }

            // 最終非表示Handler開始
            try {
                // The hide runs 440 ms after the fade-out begins, as the 450 ms fade is finishing.
                // It removes the window and stops the service.
                hideHandler.postDelayed(timer_thread, toastDuration + 440);

            } catch (Exception e) {
                e.getStackTrace();
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Also removes the window when the service is stopped before timer_thread ran. If
        // timer_thread already removed it, this second removal throws and is caught.
        super.onDestroy();
        try {

            stopSelf();

        } catch (Exception e) {
            e.getStackTrace();
        }


        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }


    }
    /**
     * Fades only the thumb view; the window stays attached until timer_thread runs.
     */
    public final Runnable fading_thread = new Runnable() {
        @Override
        public void run() {
            try {
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(450);  // アニメーション時間をミリ秒単位で指定
                toastThumb.startAnimation(animation);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };
    public final Runnable timer_thread = new Runnable() {
        @Override
        public void run() {
            toastContainer.setVisibility(View.GONE);

            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            }

        }
    };
}
