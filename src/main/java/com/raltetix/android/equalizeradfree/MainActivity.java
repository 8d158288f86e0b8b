/*
 * Runs the equalizer screen: it starts and binds the audio service, and only when the first
 * connection arrives does initALL() fix the orientation, wire every control in start(), set up
 * analytics and post the ongoing notification. Each control turns a tap into a Bundle of keyed
 * booleans or ints that goes to the service through sendHandlerMessage(). The layout, the five
 * band bars and the volume bar sit in static fields, and Preset reaches the layout through
 * getMainLayout(). onStop() unbinds and onStart() binds again. The exit button lowers the music
 * volume, sends release flags, and two seconds later clears the notification and ends the process.
 */
package com.raltetix.android.equalizeradfree;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
	/**
	 * Stays null until the first onServiceConnected(). Null therefore marks "not yet initialised",
	 * both there and in onStart().
	 */
	RaltetixAudioService mRaltetixAudioService;
	/**
	 * Set true by onServiceConnected() or by a successful rebind in onStart(), and cleared by
	 * onStop() and onServiceDisconnected(). The result of the bindService() call in onCreate() is
	 * not stored here.
	 */
	private boolean mServiceBinded;
	
	private static EQ mEQ;
	private static AudioManager audioManager;
	/**
	 * Static and final, so the same list object lives as long as the process. start() clears and
	 * refills it rather than replacing it, which keeps the references handed to Refresh and Dialog
	 * valid.
	 */
	private static final ArrayList<Bar> eqBars = new ArrayList<Bar>();
	private static Bar volumeBar;
	/**
	 * Static so Preset can reach the current screen's views through getMainLayout(). It is null
	 * until start() has run.
	 */
	private static RelativeLayout mainLayout;
	private ImageView exit;
	private Dialog mDialog;
	private static final boolean isPROVERSION = true;
	
	/**
	 * Never assigned, so it stays 0. createNotification() and clearNotification() both use it, so
	 * the cancel targets the notification that was posted.
	 */
	private int mId;
	public static Tracker tracker;
	public static GoogleAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		setTextFonts();
		
		//Start and bind audio service through intents
		Intent intent = new Intent(this, RaltetixAudioService.class);
		startService(intent);
		// BIND_AUTO_CREATE together with the earlier startService() means the service is already
		// running when bound. UI setup waits for mConnection.onServiceConnected().
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
	}
	
	public static RelativeLayout getMainLayout() {
		return mainLayout;
	}
	
	public void setTextFonts() {
		// Only the first typeface is applied. It goes to each listed label, so each of those ids
		// must exist in activity_main or the cast call fails with a null pointer.
		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/deftonestylus.ttf");
		Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/airstrea.ttf");

		((TextView) findViewById(R.id.textView)).setTypeface(tf);
		((TextView) findViewById(R.id.textView3)).setTypeface(tf);
		((TextView) findViewById(R.id.textView4)).setTypeface(tf);
		((TextView) findViewById(R.id.textView5)).setTypeface(tf);
		((TextView) findViewById(R.id.textView6)).setTypeface(tf);
		((TextView) findViewById(R.id.textView7)).setTypeface(tf);
		((TextView) findViewById(R.id.textView8)).setTypeface(tf);
		((TextView) findViewById(R.id.textView9)).setTypeface(tf);
		((TextView) findViewById(R.id.textView10)).setTypeface(tf);
		((TextView) findViewById(R.id.textView16)).setTypeface(tf);
		((TextView) findViewById(R.id.textView15)).setTypeface(tf);
		((TextView) findViewById(R.id.textView14)).setTypeface(tf);
		((TextView) findViewById(R.id.textView13)).setTypeface(tf);
		((TextView) findViewById(R.id.textView17)).setTypeface(tf);
		((TextView) findViewById(R.id.textView18)).setTypeface(tf);
		((TextView) findViewById(R.id.textView19)).setTypeface(tf);
		((TextView) findViewById(R.id.textView21)).setTypeface(tf);
	}
	
	/**
	 * Runs from onServiceConnected(), so mRaltetixAudioService is not null here. Large and xlarge
	 * screens get landscape; every other size gets portrait.
	 */
	public void initALL() {
	    if (isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (isSmallScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		// Must come before createNotification() and any later use, because start() creates the
		// bars and sends the eqenabled message to the already connected service.
		start();
		
		//Init analytics
		initAnalytics();
		
		// Posted with empty text; only the title and icons carry content.
		createNotification("");
		
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if ("com.sec.android.app.soundalive.SAControlPanelService".equals(service.service.getClassName())) {
		        // Service of interest
		    	// DO nothing
		    }
		    stopService(new Intent(this, service.service.getClass()));
		}
	}

	public void initAnalytics() {
		//Init analytics here
		analytics = GoogleAnalytics.getInstance(this);
		// The dispatch period is in seconds, so hits queue locally and go out about every 30
		// minutes.
		analytics.setLocalDispatchPeriod(1800);

		tracker = analytics.newTracker(MainActivity.this
				.getResources().getString(
						R.string.admob_tracking_id));
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
		// Sends a single app-view hit when the service first connects, in addition to the
		// automatic activity tracking enabled above.
		tracker.send(new HitBuilders.AppViewBuilder().build());
		

	}

	public void clearNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(mId);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// Stream volume may have changed while the activity was hidden, so the volume bar is moved
		// to match it again.
		volumeBar.refreshVolumeBarPosition();
	}
	
	//Creates a Notification that is displayed always. When clicked, will show the Main
	public void createNotification(String desc) {
		NotificationCompat.Builder mBuilder = null;
		Intent it = new Intent(this, MainActivity.class);
		// Reopening through the notification starts a new MainActivity instance with its own first
		// connection, which is why start() resets the shared bar list.
		PendingIntent pIntent = PendingIntent.getActivity(this, Intent.FLAG_ACTIVITY_NEW_TASK, it, 0);
				
	
			// setOngoing(true) keeps the notification from being swiped away; only
			// clearNotification() removes it.
			mBuilder = new android.support.v7.app.NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_stat_equalizer32)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher))
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(desc).setContentIntent(pIntent).setOngoing(true);
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(mId, mBuilder.build());

	}

	private void finishActivity() {
		
		analytics.reportActivityStop(MainActivity.this);
		Toast.makeText(getApplicationContext(), "Closing ...", Toast.LENGTH_SHORT).show();
		
		// Worked example: volume 15 gives floor(15 - 6.0) = 9, volume 2 gives floor(1.2) = 1, and
		// volume 1 gives floor(0.6) = 0, which the next line raises to 1. A volume of 0 also ends
		// at 1.
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Lower the music volume by two fifths, but keep at least 1
		int volume_final = (int) Math.floor(volume - (float) volume * 2.0f / 5.0f);
		
		if(volume_final==0) volume_final=1;
		
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_final , 0);
		
		// One bundle carries all three flags, so the service receives the bass release,
		// virtualizer off and equalizer disable together in a single message.
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.raltetix.android.equalizeradfree.bassrelease", true);
		bundle.putBoolean("com.raltetix.android.equalizeradfree.visoff", true);
		bundle.putBoolean("com.raltetix.android.equalizeradfree.eqenabled", false);
		mRaltetixAudioService.sendHandlerMessage(bundle);
		
		// The Handler uses the main thread's looper, so the delayed task runs on the UI thread
		// after this method and the click handler have returned.
		Handler handler = new Handler();
		
		//After 2s, finish the activity and kill the process
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs after the bundle above has been sent, so the service gets the release flags
				// while the process is still alive. The notification is cleared before the process
				// ends so it does not outlive it.
				clearNotification();
				finish();
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());		
			}
		}, 2000);

	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
	    super.onConfigurationChanged(config);
	}
	
	/**
	 * Masks out the size bits of screenLayout. LARGE and XLARGE are both at least LARGE, so
	 * tablets of either size count.
	 */
	public static boolean isLargeScreen(Context ctx) {
	    return (ctx.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK)
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * True for SMALL and for UNDEFINED (size bits 0), which are the values below NORMAL.
	 */
	public static boolean isSmallScreen(Context ctx) {
	    return (ctx.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK)
	            < Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	/**
	 * Needs a connected service, because the eqenabled message below goes straight to
	 * mRaltetixAudioService.
	 */
	public void start() {
		mainLayout = (RelativeLayout) findViewById(R.id.base);
		// The dialog is built with the layout just looked up, so any call to start() before
		// setContentView() would hand it null.
		mDialog = new Dialog(this, mainLayout);
		exit = (ImageView) findViewById(R.id.exit);
		
		// The exit image is the only path here to finishActivity(); Back only moves the task to
		// the back (see onKeyDown()).
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ve) {
				finishActivity();
			}
		});
		
		//Pressable bass booster
		ImageView bass_booster = (ImageView) findViewById(R.id.imageView_bass);
		// The normal and pressed images form a toggle: tapping one shows the other and hides
		// itself. Visibility therefore records which state the bass boost is in.
		bass_booster.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ve) {
				findViewById(R.id.imageView_bass_pressed).setVisibility(View.VISIBLE);
				ve.setVisibility(View.INVISIBLE);
				// 100 is sent under the bass key as the boost strength, and the pressed image then
				// stands for "on".
				setBassBoost(100);
			}
		});
		
		ImageView bass_booster_pressed = (ImageView) findViewById(R.id.imageView_bass_pressed);
		bass_booster_pressed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ve) {
				findViewById(R.id.imageView_bass).setVisibility(View.VISIBLE);
				ve.setVisibility(View.INVISIBLE);
				setBassBoostOff();
			}
		});
		
		//Pressable virtual surround
		ImageView svirtualizer = (ImageView) findViewById(R.id.imageView_virtualizer);
		svirtualizer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ve) {
				findViewById(R.id.imageView_virtualizer_pressed).setVisibility(View.VISIBLE);
				ve.setVisibility(View.INVISIBLE);
				// Same toggle pattern as the bass booster, using the vis key with strength 100.
				setVirtualizer(100);
			}
		});
		
		ImageView svirtualizer_pressed = (ImageView) findViewById(R.id.imageView_virtualizer_pressed);
		svirtualizer_pressed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ve) {
				findViewById(R.id.imageView_virtualizer).setVisibility(View.VISIBLE);
				ve.setVisibility(View.INVISIBLE);
				setVirtualizerOff();
			}
		});
		
		// Created before the preset and bar wiring below, because both the presets dialog and each
		// band Bar share this one EQ object.
		mEQ = new EQ(MainActivity.this);
		
		//Hide the get.pro button and texts in the pro version
		ImageView get_btn = (ImageView) findViewById(R.id.imageView_get_pro);
		TextView get_txt = (TextView) findViewById(R.id.textView_get_pro);
		TextView get_txt2 = (TextView) findViewById(R.id.textView_get_pro_2);
		// The null check covers layouts that lack any of these views. With the constant set to
		// true, all three are hidden whenever they all exist.
		if(get_btn!=null && get_txt!=null && get_txt2!=null) {
			if(isPROVERSION) {
				get_btn.setVisibility(View.GONE);
				get_txt.setVisibility(View.GONE);
				get_txt2.setVisibility(View.GONE);
			}
		}
		
		ImageView eq_presets = (ImageView) findViewById(R.id.imageView_eq_presets);
		eq_presets.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ve) {
				mDialog.showPresetsDialog(mEQ, eqBars);
			}
		});
		
		ImageView eq_preset_save = (ImageView) findViewById(R.id.imageView_eq_save);
		eq_preset_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ve) {
				// Passes the service's current band levels, not the bar positions, as the values
				// to save, then swaps both save images to their pressed versions.
				mDialog.showPresetSaveDialog(mRaltetixAudioService.getEQLevels(), eqBars);
				findViewById(R.id.imageView_eq_save_pressed).setVisibility(View.VISIBLE);
				findViewById(R.id.imageView_eq_save_btn_pressed).setVisibility(View.VISIBLE);
				ve.setVisibility(View.INVISIBLE);
				findViewById(R.id.imageView_eq_save_btn).setVisibility(View.INVISIBLE);
			}
		});
		
		ImageView eq_preset_pressed = (ImageView) findViewById(R.id.imageView_eq_presets_pressed);
		eq_preset_pressed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ve) {
				mDialog.showPresetsDialog(mEQ, eqBars);
			}
		});
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.raltetix.android.equalizeradfree.eqenabled", true);
		// Direct call with no try block, so it relies on the connected service that initALL()
		// guarantees.
		mRaltetixAudioService.sendHandlerMessage(bundle);
		
		// Each Refresh receives eqBars while it is still empty; because this is the same list
		// filled just below, the bars are present by the time a button is tapped.
		new Refresh(this, (ImageView) findViewById(R.id.imageView_flat), eqBars).setClickable();
		new Refresh(this, (ImageView) findViewById(R.id.imageView_flat_pressed), eqBars).setClickable();
		new Refresh(this, (ImageView) findViewById(R.id.imageView_classic_pressed), eqBars).setClickable();
		new Refresh(this, (ImageView) findViewById(R.id.imageView_pop_pressed), eqBars).setClickable();
		new Refresh(this, (ImageView) findViewById(R.id.imageView_rock_pressed), eqBars).setClickable();
		new Refresh(this, (ImageView) findViewById(R.id.imageView_jazz_pressed), eqBars).setClickable();
		new Refresh(this, (ImageView) findViewById(R.id.imageView_classic), eqBars).setClassicClickable();
		new Refresh(this, (ImageView) findViewById(R.id.imageView_pop), eqBars).setPopClickable();
		new Refresh(this, (ImageView) findViewById(R.id.imageView_rock), eqBars).setRockClickable();
		new Refresh(this, (ImageView) findViewById(R.id.imageView_jazz), eqBars).setJazzClickable();
		
		// Bars are added in list order 0..4, bar i driving band i (60Hz on the left).
		// Preset.setCustomPreset() indexes this list by position, so a new instance (the
		// notification opens one) drops the bars of the one before.
		eqBars.clear();
		eqBars.add(new Bar((LinearLayout) findViewById(R.id.include).findViewById(R.id.line), (LinearLayout) findViewById(R.id.include).findViewById(R.id.button), mEQ, 0));
		eqBars.add(new Bar((LinearLayout) findViewById(R.id.include4).findViewById(R.id.line), (LinearLayout) findViewById(R.id.include4).findViewById(R.id.button), mEQ, 1));
		eqBars.add(new Bar((LinearLayout) findViewById(R.id.include5).findViewById(R.id.line), (LinearLayout) findViewById(R.id.include5).findViewById(R.id.button), mEQ, 2));
		eqBars.add(new Bar((LinearLayout) findViewById(R.id.include6).findViewById(R.id.line), (LinearLayout) findViewById(R.id.include6).findViewById(R.id.button), mEQ, 3));
		eqBars.add(new Bar((LinearLayout) findViewById(R.id.include7).findViewById(R.id.line), (LinearLayout) findViewById(R.id.include7).findViewById(R.id.button), mEQ, 4));

		// Applies EQ mode to every band bar only after all five are in the list.
		for (Bar bar : eqBars)
			bar.setActiveEQ();

		// Built with the AudioManager instead of an EQ, so this bar drives stream volume rather
		// than a band.
		volumeBar = new Bar((LinearLayout) findViewById(R.id.include2).findViewById(R.id.line), (LinearLayout) findViewById(R.id.include2).findViewById(R.id.button), audioManager);
		volumeBar.setActiveVol();
		// Sets the knob from the current stream volume right away, before any key or focus event.
		volumeBar.refreshVolumeBarPosition();

	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus and key events can arrive before the service connects and start() creates the bar,
		// so the null check is needed.
		if(volumeBar != null)
				volumeBar.refreshVolumeBarPosition();
	}
	
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		if(volumeBar != null)
			volumeBar.refreshVolumeBarPosition();
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Back returns true without calling super, so the activity is not finished: the task goes
		// to the background and the service, bars and notification stay.
		boolean handled = true;
		
		if(volumeBar != null)
			volumeBar.refreshVolumeBarPosition();
		
		 if(keyCode == KeyEvent.KEYCODE_BACK)
			 moveTaskToBack(true);
		 else
			 handled = super.onKeyDown(keyCode, event);
		 
		return handled;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Binds again after onStop() unbound the service. Analytics is set up only after the first
		// connection.
		if(!mServiceBinded && mRaltetixAudioService != null)
			mServiceBinded = bindService(new Intent(this, RaltetixAudioService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Before the first connection this stays false, because the onCreate() bind result is not
		// stored. That keeps reportActivityStart() from running while analytics is still null.
		if(mServiceBinded) {
			analytics.reportActivityStart(MainActivity.this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The service was also started with startService(), so unbinding here releases only this
		// connection and leaves the service running.
		if(mServiceBinded) {
			unbindService(mConnection);
			mServiceBinded = false;
		}
	}

	//Bass booster control
	private void setBassBoost(final int value) {
		// Any exception while sending, such as a null service, opens the dialog instead of
		// crashing the tap handler.
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("com.raltetix.android.equalizeradfree.bass", value);
			mRaltetixAudioService.sendHandlerMessage(bundle);
		} catch (Exception e) {
			mDialog.showDialog();
		}
	}
	
	//Bass booster release control
	private void setBassBoostOff() {
		// No try block here, unlike setBassBoost(), so a send failure propagates out of the click
		// handler.
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.raltetix.android.equalizeradfree.bassoff", true);
		mRaltetixAudioService.sendHandlerMessage(bundle);
	}

	//Virtualizer control
	private void setVirtualizer(final int value) {
		// Same error handling as setBassBoost(): a failure to send shows the dialog.
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("com.raltetix.android.equalizeradfree.vis", value);
			mRaltetixAudioService.sendHandlerMessage(bundle);
		} catch (Exception e) {
			mDialog.showDialog();
		}
	}
	
	//Virtualizer release control
	private void setVirtualizerOff() {
		// Turning the virtualizer off sends visenabled set to true, not a false flag; the service
		// decides what that key means.
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.raltetix.android.equalizeradfree.visenabled", true);
		mRaltetixAudioService.sendHandlerMessage(bundle);
	}
	
	/**
	 * Returns null before the first connection, so callers must not use it until
	 * onServiceConnected() has run.
	 */
	public RaltetixAudioService getRaltetixAudioService() {
		return mRaltetixAudioService;
	}
	
	//Service connection to keep the Service object
	private ServiceConnection mConnection = new ServiceConnection() {
		// The cast assumes the binder comes from RaltetixAudioService's own binder class, which
		// holds because mConnection only binds that service.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			RaltetixAudioService.RaltetixAudioServiceBinder mRaltetixAudioServiceBinder = (RaltetixAudioService.RaltetixAudioServiceBinder) binder; 
			// Null only at the first connection; the one onStart() makes again must not reset the screen.
			boolean first = mRaltetixAudioService == null;
			mRaltetixAudioService = mRaltetixAudioServiceBinder.getService();
			// Marks the connection as live before initALL(), so the onStart() logic sees a bound
			// state even on the first connection.
			mServiceBinded = true;
			//Service is connected. Initialize the rest of the application now
			if (first)
				initALL();
		}		 
		// Only the flag is cleared; mRaltetixAudioService keeps its last value, so a reconnect is
		// not treated as the first one and initALL() does not run again.
		public void onServiceDisconnected(ComponentName className) {
			mServiceBinded = false;
		}
	};
}
