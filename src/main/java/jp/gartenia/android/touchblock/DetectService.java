/*
 * Watches which app is in the foreground and, when per-app blocking is on, starts or stops the
 * edge filter services and their companion services as the user moves between apps. onStartCommand
 * loads the shared "app" preferences and registers a ScreenReceiver for screen on and off once. It
 * then starts a one-second Timer poll unless one is already running, and either stays in the
 * foreground or stops itself. Each tick reads the foreground package through UsageStatsManager and
 * acts only when it differs from lastApp. The ScreenSizeListener callbacks pause and resume that
 * Timer, and the stored flags "app_betsu_jikkoutyuu" and "dousatyuu" carry state between ticks.
 */
package jp.gartenia.android.touchblock;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.settings.ScreenReceiver;
import app.settings.ScreenSizeListener;

import java.util.Timer;
import java.util.TimerTask;

import androidx.core.app.NotificationCompat;

public class DetectService extends Service implements ScreenSizeListener {
    /**
     * Assigned in onStartCommand and read by every poll tick through getPrefs; it stays null until
     * the first start command arrives.
     */
    public SharedPreferences prefs = null;

    /**
     * Lets the anonymous Runnable in startPolling reach the preferences of the enclosing service
     * by passing DetectService.this.
     */
    public static SharedPreferences getPrefs(DetectService service) {
        return service.prefs;
    }

	
	/**
	 * Created and registered on the first start command only; the null check there keeps a
	 * repeated onStartCommand from registering a second instance, and onDestroy unregisters it.
	 */
	public ScreenReceiver screenReceiver;
	
    /**
     * Binder クラス
     */
    public class LocalBinder extends Binder {
    }
	
	
	
	/**
	 * FilterLeftService uses the same channel id, so both services post into one channel.
	 */
	public String channelId = "my_channel_id_0111111";
	

	/**
	 * On Android O and later, creates a channel at minimum importance with lights, vibration and
	 * the badge turned off, then builds the notification and calls startForeground with id 111111.
	 * The vibration pattern is set, but it goes unused while vibration is disabled. Title, text
	 * and a tap action that opens NotifiSettingActivity100 are added only on O and later; earlier
	 * versions get a notification with just the small icon and minimum priority.
	 */
	public void startForegroundNotification() {

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
	    
	    // NotificationChannel: 通知の管理のためのパラメータ等を設定します。
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	NotificationChannel notificationChannel =
	          new NotificationChannel(channelId, getString(R.string.ff2),
	                                  NotificationManager.IMPORTANCE_MIN);
	      // ユーザに表示する
	      notificationChannel.setDescription(getString(R.string.ff3));
	      // LED の色
	      notificationChannel.enableLights(false);
	      notificationChannel.setLightColor(Color.RED);
	      // 振動パターン
	      notificationChannel.setVibrationPattern(new long[] {0, 1000, 500, 1000});
	      notificationChannel.enableVibration(false);
	      notificationChannel.setShowBadge(false);
	      
	      // NotificationManager に登録
	      notificationManager.createNotificationChannel(notificationChannel);
	    }
		
	    
        // NotificationCompat.Builder による Notification の作成

		try {
	    notificationBuilder = null;
		notificationIntent = null;
		
		}catch (Exception e) {       e.getStackTrace();} 
	    notificationBuilder = new NotificationCompat.Builder(this, channelId);
	    notificationBuilder.setWhen(0);
	    notificationBuilder.setSmallIcon(R.drawable.detect_notifi_icon);
	    notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    notificationBuilder.setContentText(this.getString(R.string.ff4));
	    notificationBuilder.setContentTitle(this.getString(R.string.ff5));
	   
        notificationIntent = new Intent(this.getApplicationContext(), NotifiSettingActivity100.class);
		PendingIntent contentPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, 0);
		notificationBuilder.setContentIntent(contentPendingIntent);
	    }
	    // Notification の作成と Foreground Service としての開始
	    startForeground(111111, notificationBuilder.build());
	}
	
    
	@Override
	public void onCreate() {
		super.onCreate();
	}
    
	

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		// Reloaded on each start command before anything reads it; MODE_MULTI_PROCESS asks the
		// system to re-read the file, so values written by other processes of the app are seen.
		prefs = this.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
		

        try {
            if (screenReceiver == null) {
                screenReceiver = new ScreenReceiver(this);
                // The two registerReceiver calls send both screen-on and screen-off broadcasts to
                // the same receiver object.
                registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

		// Polling starts even when the service stops itself just below; onDestroy then cancels the
		// timer.
		if (timer == null) startPolling();

		// The preference defaults to true, so the service stays running in the foreground only
		// when "detect_by_accessibility" has been stored as false; otherwise stopSelf ends it.
		if (!prefs.getBoolean("detect_by_accessibility", true)) {
			startForegroundNotification();
		} else { stopSelf(); }
		

        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // can pass a null intent, which this method never reads.
        return START_STICKY;
    }
    

	public NotificationManager notificationManager=null;
	public NotificationCompat.Builder notificationBuilder;
	public Intent notificationIntent = null;
	
 	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each cleanup step has its own catch, so a failure while unregistering the receiver does
		// not keep the timer from being cancelled.
		try { unregisterReceiver(screenReceiver); } catch (Exception e) {    e.getStackTrace(); }

		// Setting timer to null lets a later start command or onStatusBarVisible create a new one
		// through their null checks.
		try { if(timer != null) { timer.cancel(); timer = null; } } catch (Exception e) {    e.getStackTrace(); }

	}
	
	
	@Override
	public void onRebind(Intent intent) {    

	}
	

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true makes the system call onRebind, instead of onBind, when clients bind
		// again.
		return true;
	}
	
	/**
	 * Empty binder handed to every client; it exposes no methods.
	 */
	public final IBinder binder = new LocalBinder();

	
	///////バッチ処理////////////
    public String currentApp = "test";
    public String lastApp = "test";
    /**
     * Non-null while polling; the null checks in onStartCommand and onStatusBarVisible keep those
     * paths from starting a second Timer.
     */
    public Timer timer;
    /**
     * Created in startPolling on the calling thread, so tick work runs on that thread's Looper
     * instead of on the Timer thread.
     */
    public Handler handler;
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Resumes polling when the status bar becomes visible again, unless a Timer is already
     * running.
     */
    @Override
    public void onStatusBarVisible() {
        try {
            if (timer == null) {
                startPolling();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Pauses polling once the screen size is settled; cancel stops future firings, but a tick
     * already posted to the handler can still run.
     */
    @Override
    public void onSizeSettled() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onFullScreen() {
    }

    @Override
    public void onNavigationBarVisible() {
    }

    // 1秒毎に、フォアグランドを確認
    public void startPolling() {
    	 // The Timer fires at once and then every 1000 ms on its own thread; each firing only
    	 // posts a Runnable to handler, so preference reads and startService calls happen on the
    	 // handler's thread. Exceptions inside a tick are caught, so a failing tick does not stop
    	 // later ones.
    	 try {
        handler = new Handler();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                          try {
                        		// All per-app work is skipped while "app_betsu" is false, its
                        		// default, though the timer keeps running.
                        		if(getPrefs(DetectService.this).getBoolean("app_betsu", false)) {	
                        			
                        		    
                        		     // getForegroundApp returns lastApp when it finds no
                        		     // foreground event, which the comparison below treats as no
                        		     // change.
                        		     currentApp = getForegroundApp();

                                    // アプリに変化があったときのみ処理をする
                                    if(!currentApp.equals(lastApp)) {

                                        // lastApp is updated before any branch can return early,
                                        // so each switch is handled on one tick only. For example,
                                        // moving from app A to app B triggers work on the first
                                        // tick that sees B and none on later ticks while B stays
                                        // in front.
                                        lastApp = currentApp;
                                        
                                        SharedPreferences.Editor e;
                                        
                                        // The preferences hold one boolean per package name: a key
                                        // that exists and is true turns the filters on for that
                                        // app, while a false value and a missing key both lead to
                                        // the switch-off path.
                                        if(getPrefs(DetectService.this).contains(currentApp)){
                                            
                                            if(getPrefs(DetectService.this).getBoolean(currentApp, false)) {
                                                // When "dousatyuu" is already true, the services are
                                                // not started again, but both flags are still
                                                // rewritten below.
                                                if(getPrefs(DetectService.this).getBoolean("dousatyuu", false)){
                                                        
                                                    }
                                                    else{
                                                        startService(new Intent(DetectService.this.getApplicationContext(), FilterLeftService.class));
                                                        startService(new Intent(DetectService.this.getApplicationContext(), FilterRightService.class));
                                                        
                                                        // NotifiService is started for notifi_pattern 1 and
                                                        // 2, and 1 is the default when the key is absent.
                                                        if(getPrefs(DetectService.this).getInt("notifi_pattern", 1) == 1 ||   getPrefs(DetectService.this).getInt("notifi_pattern", 1) == 2){
                                                        
                                                            startService(new Intent(DetectService.this.getApplicationContext(), NotifiService.class));
                                                          }
                                                        
                                                          
                                                        // Widget and layer services get separate catch
                                                        // blocks, so a failure starting one still lets the
                                                        // other start.
                                                        try { 
                                                            
                                                            startService(new Intent(DetectService.this.getApplicationContext(), WidgetService.class));
                                                            
                                                        } catch (Exception e2) {    e2.getStackTrace();}
                                                        
                                                        try { startService(new Intent(DetectService.this.getApplicationContext(), LayerService.class));
                                                        } catch (Exception e2) {    e2.getStackTrace();}

                                                }
                                                // Both flags are set even when the services were
                                                // already running, recording that this per-app logic
                                                // turned the filters on.
                                                e = getPrefs(DetectService.this).edit();
                                                e.putBoolean("app_betsu_jikkoutyuu", true);
                                                e.putBoolean("dousatyuu", true);
                                            }
                                            
                                            else{
                                 	       
                                               // Switching off happens only when this per-app logic
                                               // turned the filters on earlier; otherwise the tick
                                               // returns without writing preferences.
                                               if(getPrefs(DetectService.this).getBoolean("app_betsu_jikkoutyuu", false)) {
                                                if(getPrefs(DetectService.this).getBoolean("dousatyuu", false)){
                                                            stopService(new Intent(DetectService.this.getApplicationContext(), FilterLeftService.class));
                                                            stopService(new Intent(DetectService.this.getApplicationContext(), FilterRightService.class));
                                                            
                                                            // Pattern 2 stops NotifiService along with the
                                                            // filters, while pattern 1 starts it; any other
                                                            // value leaves it untouched.
                                                            if(getPrefs(DetectService.this).getInt("notifi_pattern", 1) == 2){
                                                                
                                                                stopService(new Intent(DetectService.this.getApplicationContext(), NotifiService.class));
                                                                
                                                            }
                                                            else if(getPrefs(DetectService.this).getInt("notifi_pattern", 1) == 1){
                                                                
                                                                startService(new Intent(DetectService.this.getApplicationContext(), NotifiService.class));
                                                                
                                                            }
                                                            
                                                            // WidgetService and LayerService are started on both
                                                            // the switch-on and the switch-off paths.
                                                            try { startService(new Intent(DetectService.this.getApplicationContext(), WidgetService.class));
                                                            } catch (Exception e2) {    e2.getStackTrace();}
                                                            
                                                            try { startService(new Intent(DetectService.this.getApplicationContext(), LayerService.class));
                                                            } catch (Exception e2) {    e2.getStackTrace();}

                                                    }
                                                    e = getPrefs(DetectService.this).edit();
                                                    e.putBoolean("app_betsu_jikkoutyuu", false);
                                                    e.putBoolean("dousatyuu", false);
                                                      }
                                                else{return;}
                                            }
                                            // apply writes both flags in the background; it is
                                            // reached only on paths that assigned e, because the
                                            // other path returns first.
                                            e.apply();
                                        }
                                        
                                        else{
                                            
                                          // Same switch-off sequence as for a package stored as
                                          // false, used here for packages that have no key at all.
                                          if(getPrefs(DetectService.this).getBoolean("app_betsu_jikkoutyuu", false)) {
                                            if(getPrefs(DetectService.this).getBoolean("dousatyuu", false)){
                                                stopService(new Intent(DetectService.this.getApplicationContext(), FilterLeftService.class));
                                                    stopService(new Intent(DetectService.this.getApplicationContext(), FilterRightService.class));
                                                        if(getPrefs(DetectService.this).getInt("notifi_pattern", 1) == 2){
                                                        stopService(new Intent(DetectService.this.getApplicationContext(), NotifiService.class));    
                                                    }
                                                    
                                                    else if(getPrefs(DetectService.this).getInt("notifi_pattern", 1) == 1){
                                                        
                                                        startService(new Intent(DetectService.this.getApplicationContext(), NotifiService.class));
                                                    
                                                    }

                                                        try { startService(new Intent(DetectService.this.getApplicationContext(), WidgetService.class));
                                                        } catch (Exception e2) {    e2.getStackTrace();}

                                                        try { startService(new Intent(DetectService.this.getApplicationContext(), LayerService.class));
                                                        } catch (Exception e2) {    e2.getStackTrace();}
                                                    }
                                                    e = getPrefs(DetectService.this).edit();
                                                    e.putBoolean("app_betsu_jikkoutyuu", false);
                                                    e.putBoolean("dousatyuu", false);
                                                    }
                                            else{ return;}
                                            // Saves the cleared flags; the next switch to an
                                            // enabled app then finds "dousatyuu" false and starts
                                            // the services again.
                                            e.apply();
                                        }
                                    }
                        		}
                        		
                        	}catch (Exception e) {       e.getStackTrace();} 	
                    }
                });
            }
        }, 0, 1000);
    	 } catch (Exception e) {    e.getStackTrace();} 
    }
    
    /**
     * Reads usage events from the last 10 seconds and keeps the package of the last
     * MOVE_TO_FOREGROUND event read, since each match overwrites the one before. If the window
     * holds no such event, for example when one app has stayed in front longer than 10 seconds, it
     * returns lastApp, so the caller sees no change.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getForegroundApp(){
    	  String currentApp = null;
          UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Service.USAGE_STATS_SERVICE);
          long time = System.currentTimeMillis();
          UsageEvents usageEvents = usm.queryEvents(time - 10000, time);
          if (usageEvents != null) {
              while (usageEvents.hasNextEvent()) {
            	  try {
                  // A new Event object each pass, which getNextEvent fills in place.
                  UsageEvents.Event e = new UsageEvents.Event();
                  usageEvents.getNextEvent(e);
                  if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                      currentApp = e.getPackageName();
                  }
            	  }catch (Exception e) {       e.getStackTrace();} 
              }
          }
          return currentApp == null ? lastApp : currentApp;
    }
    
}
