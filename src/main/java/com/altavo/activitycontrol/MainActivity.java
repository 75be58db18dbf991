/*
 * Launch screen that opens the screen capture activity after a short delay. onCreate picks a
 * portrait or landscape layout, checks for an AVC codec and reads the package version. If the
 * screencast service is already running, it shows a warning dialog whose OK button finishes the
 * activity. Otherwise it starts a thread that launches ScreenCaptureActivity with those values
 * once two seconds have passed, then finishes. The default font from AppSetting is applied to
 * every text view that can load it.
 */
package com.altavo.activitycontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.altavo.screencast.ScreenCaptureActivity;

import nss.model.AppSetting;

public class MainActivity extends Activity {
	
	/**
	 * Request code passed with the ScreenCaptureActivity intent and checked in onActivityResult.
	 */
	private int requestCodeforScreenCapture =101;
	
	private boolean supportHardwareEncoder = false;
	/**
	 * Delay, in whole seconds, before the capture activity is launched.
	 */
	private long timeInterval = 2;
	private long startTime = 0;
	
	private String TAG = "MainActivity";
	
	/**
	 * Set once the timer thread launches capture, which ends its loop; onDestroy resets it.
	 */
	private boolean launchScreenCast = false;
	private Thread timerThread;
	/**
	 * Fallback sent to the capture activity if the package's versionName cannot be read.
	 */
	private String version = "0.0.0.12";
	
	private int orientation;
	
	// Launches the screen capture once timeInterval seconds have passed since startTime
	Runnable timerRunnable = new Runnable(){
         @Override
         public void run() {
        	 while(!launchScreenCast && !Thread.currentThread().isInterrupted()){
        		 long millis = System.currentTimeMillis() - startTime;
            	 // Integer division drops the fraction before the float conversion: 2500 ms gives
            	 // 2.0, which meets the 2 second interval, while 1999 ms gives 1.0.
            	 float second = (millis / 1000);
            	 if (second >= timeInterval) {
            		 launchScreenCast = true;
            		 // Runs on the timer thread, not the UI thread.
            		 launchScreenCapture();
            	 }
        	 }
         }
     };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		launchScreenCast = false;
		
		// Orientation is read once here to choose between the two layouts.
		orientation = this.getResources().getConfiguration().orientation;
		if( orientation == Configuration.ORIENTATION_LANDSCAPE )
			setContentView(getResId("activity_main_landscape", "layout",
				getPackageName()));
		else
			setContentView(getResId("activity_main", "layout", getPackageName()));
		
		supportHardwareEncoder = SupportAvcCodec();
		setVersionNumber();
		// Only one of the two paths runs: with the service already up, the timer is never started,
		// so timerThread stays null.
		if(isServiceRunning())
			showRestartMessage();
		else
			setTimerThread();
		try {
			AppSetting OsdSetting = AppSetting.GetDefaultSetting();
			String strTypeFace = OsdSetting.DefaultFontFile();
			if (strTypeFace == null) {
				throw new RuntimeException("no font file");
			}
			Typeface typF = Typeface.createFromAsset(getAssets(), strTypeFace);
			if (typF == null) {
				throw new RuntimeException("no type face");
			}

			// The first child of the content frame is the root of the layout set above.
			ViewGroup viewGroup = (ViewGroup)((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);

			overrideFonts(this, viewGroup, strTypeFace);
		} catch (Exception e) {
		}
	}

	/**
	 * Same depth-first font walk as in the login popup; each view's failure is caught in its own
	 * call.
	 */
	private void overrideFonts(Context context, View v, String typeFace) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(context, child, typeFace);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(Typeface.createFromAsset(
						context.getAssets(), typeFace));
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu stays empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	private void launchScreenCapture(){
		// Passes whether an AVC codec was found and the version string as extras, then finishes
		// this activity right after starting the capture activity.
		Intent i = new Intent();
        i.setClass(this, ScreenCaptureActivity.class); 
        Bundle bundle = new Bundle();
    	bundle.putBoolean("supportHardwareEncoder", supportHardwareEncoder);
    	bundle.putString("version", version);
    	i.putExtras(bundle);
        startActivityForResult(i, requestCodeforScreenCapture);
        this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == requestCodeforScreenCapture) {
			// A successful result needs no action, and other results are ignored as well.
			if (resultCode == Activity.RESULT_OK) {
				return;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back ends the whole process rather than only this activity.
		System.exit(0);
	}

	@SuppressLint("NewApi")
	private boolean SupportAvcCodec() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			for (int j = MediaCodecList.getCodecCount() - 1; j >= 0; j--) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(j);

				String[] types = codecInfo.getSupportedTypes();
				for (int i = 0; i < types.length; i++) {
					if (types[i].equalsIgnoreCase("video/avc")) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private void setTimerThread(){
		// startTime must be set before the thread starts, since the runnable measures elapsed time
		// from it.
		startTime = System.currentTimeMillis();
		timerThread = new Thread(timerRunnable);
		timerThread.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The interrupt ends the loop if it has not launched yet.
		launchScreenCast = false;
		if(timerThread != null){
			timerThread.interrupt();
			timerThread = null;
		}
	}
	
	private void setVersionNumber(){
		PackageManager manager = this.getPackageManager();
	    PackageInfo info;
		try {
			// If the package lookup fails, version keeps its default value.
			info = manager.getPackageInfo(this.getPackageName(), 0);
		    version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
	}
	
	private boolean isServiceRunning() {
	    ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service; the match is on the fully qualified
	    // class name of the screencast service.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.altavo.screencast.ServiceMain".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public int getResId(String name, String defType, String defPackage) {      
		return getResources().getIdentifier(name, defType, defPackage);
	}
	
	private void showRestartMessage(){
		View view_warning = LayoutInflater.from(MainActivity.this).inflate(getResources().getLayout(getResId("warning","layout",getPackageName())),null);
		TextView warning_title = (TextView)view_warning.findViewById(getResId("warning_title","id",getPackageName()));
		TextView warning_message = (TextView)view_warning.findViewById(getResId("warning_message","id",getPackageName()));
		warning_title.setText(getResources().getString(getResId("warning","string",getPackageName())));
		warning_message.setText(getResources().getString(getResId("app_is_running","string",getPackageName())));
		Button warning_ok = (Button)view_warning.findViewById(getResId("warning_ok","id",getPackageName()));
			
		final Dialog dialog_warning = new Dialog(this, getResId("CustomDialog","style",getPackageName()));
		// Not cancelable, so the dialog closes only through the OK button, which also finishes the
		// activity.
		dialog_warning.setCancelable( false );
		dialog_warning.setContentView(view_warning);
			
		WindowManager.LayoutParams params = dialog_warning.getWindow().getAttributes();
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// The dialog is sized to the screen width divided by 1.15, truncated: a 1080 pixel wide
		// screen gives 939.
		params.width = (int)(width/1.15);
		params.alpha = 1.0f;
		dialog_warning.getWindow().setAttributes(params);
		warning_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_warning.cancel();
				MainActivity.this.finish();
			}
		});
		// A transparent window background leaves only the inflated layout's own drawing visible.
		dialog_warning.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog_warning.show();
	}
}
