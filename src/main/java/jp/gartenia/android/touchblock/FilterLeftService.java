/*
 * Shows a colored strip as a system overlay along the left edge of the screen, or along the top in
 * landscape, while running as a foreground service. onStartCommand first enters the foreground,
 * then stops itself if overlay drawing is not allowed. Otherwise it reads the animation and
 * intensity extras and either recolors the existing strip or rebuilds it for the current
 * orientation. When the "jyouge" preference is true, it also ensures ScreenSizeService is running
 * and starts FilterLeftService2 with matching extras. Orientation changes rebuild the strip, and
 * onDestroy slides it out, removes it 400 ms later and stops FilterLeftService2.
 */
package jp.gartenia.android.touchblock;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;

import androidx.core.app.NotificationCompat;

public class FilterLeftService extends Service {

	
	public String channelId = "my_channel_id_0111111";
	

	/**
	 * Same channel and notification setup as in DetectService, including notification id 111111;
	 * it runs on every start command, because onStartCommand calls it first.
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
	
	/**
	 * Loaded in onStartCommand only when overlays are allowed; the show and apply methods read the
	 * strip size and color from it.
	 */
	public SharedPreferences prefs = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * windowManager, overlayView, layoutParams and inflater describe the overlay currently on
	 * screen, and each rebuild replaces them.
	 */
	public WindowManager windowManager = null;
	
	public View overlayView = null;
	
	public WindowManager.LayoutParams layoutParams = null;
	
	public LayoutInflater inflater = null;
	
	/**
	 * Stays true on versions below M, where checkOverlayPermission does not query the setting.
	 */
	public boolean  canDrawOverlays = true;
	

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public NotificationManager notificationManager=null;
	public NotificationCompat.Builder notificationBuilder;
	public Intent notificationIntent = null;
	
	@Override
	public void onDestroy() {
		super.onDestroy();

        // Orientation decides the exit direction: up in landscape, where the strip runs along the
        // top, and left in portrait.
        int orientation = this.getResources().getConfiguration().orientation;
 		  
        
        try{
        	if ( orientation == Configuration.ORIENTATION_LANDSCAPE ){
        	if(layout != null)
        		YoYo.with(Techniques.SlideOutUp).duration(400).playOn(layout);
  		  }    else{
  		  if(layout != null)
        		YoYo.with(Techniques.SlideOutLeft).duration(400).playOn(layout);
  		  
  		  }
 	    } catch (Exception e) {        e.getStackTrace();} 	    
 	    
 	    
 	    // The removal is posted 400 ms later, matching the slide-out duration, so the view leaves
 	    // the window only after the animation ends; the catch covers the case where no view was
 	    // ever added.
 	    final Handler handler1 = new Handler();
 	    final Runnable r = new Runnable(){
 	        public void run(){
 		       try{ windowManager.removeView(overlayView); } catch(Exception e) {          e.getStackTrace();}
 	        }
 	    };
 	    handler1.postDelayed(r, 400);

		// Stops the companion that onStartCommand starts when "jyouge" is true; stopping a service
		// that is not running has no effect.
		try { stopService(new Intent(getApplicationContext(), FilterLeftService2.class)); } catch (Exception e) {    e.getStackTrace();}

		
	}
	
	/**
	 * Read from the "animation" extra; false shows the strip without the slide-in.
	 */
	public boolean animation_enabled = true;
	
	/**
	 * Read from the "intensity" extra; true with an existing strip only recolors it instead of
	 * rebuilding it.
	 */
	public boolean intensity_enabled = false;
	
	/**
	 * The LinearLayout with id main inside overlayView; colors and animations are applied to it.
	 */
	public LinearLayout layout;

	public boolean shown;
	
	/**
	 * Last alpha computed by applyIntensity from the "intensity" preference.
	 */
	public int alpha = 0;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		
		// startForeground is called before anything else, including the case that stops the
		// service right after.
		startForegroundNotification();
		
		checkOverlayPermission();
		
		if (! canDrawOverlays)
		{
			stopSelf();	
		}
		else 
		{	
            prefs = this.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);	
         
             
			// After a sticky restart the intent can be null, and the previous flag values are then
			// kept.
			if( intent != null ) {
				animation_enabled = intent.getBooleanExtra("animation", true);
				intensity_enabled = intent.getBooleanExtra("intensity", false);
			}
			
			// inflater is non-null only after a strip has been built, so an intensity request with
			// no strip yet falls through to a full build.
			if(intensity_enabled && inflater != null) {
				applyIntensity();
			} else {
		
		int orientation = this.getResources().getConfiguration().orientation;
		
		if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			showLandscapeFilter();
		} else {
			showPortraitFilter();
		}
		
		}
		
		// With "jyouge" true, a companion FilterLeftService2 is started too; Android O and later
		// use startForegroundService and earlier versions startService, with the same extras in
		// both.
		if(prefs.getBoolean("jyouge", false)){	
			
			  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				  
				  if(!isScreenSizeServiceRunning()){
					  startForegroundService(new Intent(getApplicationContext(), ScreenSizeService.class));
					}
				
				      // Extras passed on: animation=false when animation is off, otherwise
				      // intensity=true when intensity is on, otherwise none; when animation is
				      // off, the intensity flag is not passed on.
				      if (!animation_enabled) {
							Intent i3 = new Intent(getApplicationContext(), FilterLeftService2.class);
							 i3.putExtra("animation", false);
							 i3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				             startForegroundService(i3);
				        } else {
				        	if(!intensity_enabled) {
				        		startForegroundService(new Intent(getApplicationContext(), FilterLeftService2.class));
				        	} else {
				        		Intent i3 = new Intent(getApplicationContext(), FilterLeftService2.class);
				        		i3.putExtra("intensity", true);
								i3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					             startForegroundService(i3);
				        	}
				          
				        }
					  
				      
				  } else  {
					  
					  if(!isScreenSizeServiceRunning()){
						  startService(new Intent(getApplicationContext(), ScreenSizeService.class));
						}
					
					      if (!animation_enabled) {
								Intent i3 = new Intent(getApplicationContext(), FilterLeftService2.class);
								 i3.putExtra("animation", false);
								 i3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					             startService(i3);
					        } else {
					        	if(!intensity_enabled) {
					        		startService(new Intent(getApplicationContext(), FilterLeftService2.class));
					        	} else {
					        		Intent i3 = new Intent(getApplicationContext(), FilterLeftService2.class);
					        		i3.putExtra("intensity", true);
									i3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startService(i3);
					        	}
					          
					        }
					  
				  }
				    
				    
				    }
		}
			

		return START_STICKY;
    }

	/**
	 * Builds the portrait strip, left_width (default 50) wide and metrics_height2 (default 0)
	 * tall, anchored at the top-left corner. The window flags keep it from taking focus and let
	 * touches outside it reach the windows behind, while touches on the strip go to the overlay
	 * window.
	 */
	public void showPortraitFilter() {
    	
        inflater = LayoutInflater.from(this);
		
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_SYSTEM_ALERT with the same size and flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	layoutParams = new WindowManager.LayoutParams(
					prefs.getInt("left_width", 50),
					prefs.getInt("metrics_height2", 0),
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
					PixelFormat.TRANSLUCENT);
        }
        else {
        	layoutParams = new WindowManager.LayoutParams(
            		prefs.getInt("left_width", 50),
					prefs.getInt("metrics_height2", 0),
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);
        }
        
		layoutParams.gravity = Gravity.TOP | Gravity.START;
		
		// inflater was just assigned, so removal is tried on every call. On the first build
		// windowManager is still null and the catch absorbs the exception; on later builds the old
		// view is removed before the new one is added.
		if (inflater != null) {
			try {
				windowManager.removeView(overlayView);
			} catch (Exception e) {    e.getStackTrace();} 
		}
		
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		overlayView = inflater.inflate(R.layout.left_filter, null);
		windowManager.addView(overlayView, layoutParams);
		
		layout = (LinearLayout)overlayView.findViewById(R.id.main);
		
		// applyIntensity runs second, so for block_color 1 to 5 its translucent color is the one
		// the view keeps.
		applyBlockColor();
		applyIntensity();
		
		try{
			// The zero-length SlideOutLeft moves the strip off screen at once, and 100 ms later
			// SlideInLeft brings it back over 400 ms; shown is set only when that delayed post
			// runs.
			if(animation_enabled && !intensity_enabled) {
        	YoYo.with(Techniques.SlideOutLeft).duration(0).playOn(layout);
	    
	     
	     final Handler handler = new Handler();
	     handler.postDelayed(new Runnable() {
	       @Override
	       public void run() {
	    	   YoYo.with(Techniques.SlideInLeft).duration(400).playOn(layout);
	    	   shown = true;
	       }
	     }, 100);
	    }
		}catch (Exception e) {        e.getStackTrace();} 
	}
    
    /**
     * Landscape version: width and height swap, giving a strip metrics_height2 wide and left_width
     * tall across the top, and the animations run vertically, SlideOutUp then SlideInDown.
     */
    public void showLandscapeFilter() {

        inflater = LayoutInflater.from(this);
		
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	layoutParams = new WindowManager.LayoutParams(
					prefs.getInt("metrics_height2", 0),
					prefs.getInt("left_width", 50),
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
					PixelFormat.TRANSLUCENT);
        }
        else {
        	layoutParams = new WindowManager.LayoutParams(
            		prefs.getInt("metrics_height2", 0),
					prefs.getInt("left_width", 50),
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);
        }
        
		layoutParams.gravity = Gravity.TOP | Gravity.START;
		
		if (inflater != null) {
			try {
				windowManager.removeView(overlayView);
			} catch (Exception e) {    e.getStackTrace();} 
		}
		
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		overlayView = inflater.inflate(R.layout.left_filter, null);
		windowManager.addView(overlayView, layoutParams);
		
		layout = (LinearLayout)overlayView.findViewById(R.id.main);
		
		applyBlockColor();
		applyIntensity();
		
		try{
			if(animation_enabled && !intensity_enabled) {
        	YoYo.with(Techniques.SlideOutUp).duration(0).playOn(layout);
	    
	     
	     final Handler handler = new Handler();
	     handler.postDelayed(new Runnable() {
	       @Override
	       public void run() {
	    	   YoYo.with(Techniques.SlideInDown).duration(400).playOn(layout);
	    	   shown = true;
	       }
	     }, 100);
	    }
	  		  }catch (Exception e) {        e.getStackTrace();} 
			  
	}
    
    /**
     * Sets an opaque background from a fixed five-entry table chosen by block_color (default 1);
     * any other value leaves the layout's current background.
     */
    public void applyBlockColor() {
        if(prefs.getInt("block_color", 1) == 1) {
        	layout.setBackgroundColor(Color.parseColor("#e3e3e3"));
        } else if(prefs.getInt("block_color", 1) == 2) {
        	layout.setBackgroundColor(Color.parseColor("#e8c350"));
        } else if(prefs.getInt("block_color", 1) == 3) {
        	layout.setBackgroundColor(Color.parseColor("#4e4e4e"));
        } else if(prefs.getInt("block_color", 1) == 4) {
        	layout.setBackgroundColor(Color.parseColor("#cc00a3"));
        } else if(prefs.getInt("block_color", 1) == 5) {
        	layout.setBackgroundColor(Color.parseColor("#1ba0fb"));
        } 
    }
    
    public void applyIntensity() {
        // The intensity value is multiplied by 2.55 and truncated to an alpha; for example, 50
        // gives 127.5 and then 127, and 0 gives a fully transparent strip.
        alpha = (int) (prefs.getInt("intensity", 0) * 2.55f);
        // Same five colors as applyBlockColor, with the computed alpha applied.
        if(prefs.getInt("block_color", 1) == 1) {
        	layout.setBackgroundColor(Color.argb(alpha, 0xe3, 0xe3, 0xe3));
        } else if(prefs.getInt("block_color", 1) == 2) {
        	layout.setBackgroundColor(Color.argb(alpha, 0xe8, 0xc3, 0x50));
        } else if(prefs.getInt("block_color", 1) == 3) {
        	layout.setBackgroundColor(Color.argb(alpha, 0x4e, 0x4e, 0x4e));
        } else if(prefs.getInt("block_color", 1) == 4) {
        	layout.setBackgroundColor(Color.argb(alpha, 0xcc, 0x00, 0xa3));
        } else if(prefs.getInt("block_color", 1) == 5) {
        	layout.setBackgroundColor(Color.argb(alpha, 0x1b, 0xa0, 0xfb));
        } 
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		 // Rebuilds the strip for the orientation now reported by the resources; both show methods
		 // remove the old view before adding the new one.
		 if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			 showLandscapeFilter();
		 }
		 else {
			 showPortraitFilter();
		 }
		super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Settings.canDrawOverlays exists from Android M; before that the permission is granted at
	 * install, so the field keeps its default of true.
	 */
	public void checkOverlayPermission(){
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			canDrawOverlays = Settings.canDrawOverlays(this);
		}
	}
	
    /**
     * Searches the running services for the class name made from the package name plus
     * ".ScreenSizeService"; it returns false when no entry matches or when the lookup throws.
     */
    public final boolean isScreenSizeServiceRunning() {
        boolean isRunning = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.service.getClassName().equals(getPackageName() + ".ScreenSizeService")) {
                    isRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return isRunning;
    }
    
	
}
