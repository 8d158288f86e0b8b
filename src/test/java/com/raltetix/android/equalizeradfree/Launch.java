package com.raltetix.android.equalizeradfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command's class: the host's part of starting the app, which Robolectric does not do
 * by itself. It launches LicenseCheck as the launcher would, then the main screen behind the
 * licence check, and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		LicenseCheck licenseCheck = launchLicenseCheck();
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("LicenseCheck shows: " + shadowOf(refusal).getTitle() + " / " + shadowOf(refusal).getMessage()
				+ " [" + refusal.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + refusal.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		licenseCheck.finish();

		MainActivity main = startMainScreen();
		StringBuilder labels = new StringBuilder();
		words(MainActivity.getMainLayout(), labels);
		System.out.println("Main screen labels:" + labels);
		StringBuilder levels = new StringBuilder();
		for (int level : main.getRaltetixAudioService().getEQLevels())
			levels.append(' ').append(level);
		System.out.println("Equalizer enabled: " + serviceEqualizer().getEnabled() + ", band levels (mB):" + levels);
		System.out.println("Music volume: " + ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		Notification notification = notification(main);
		System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / \""
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
	}

	/** Launches LicenseCheck with the launcher's intent and lets its posted dialog show. */
	static LicenseCheck launchLicenseCheck() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LicenseCheck licenseCheck = Robolectric.buildActivity(LicenseCheck.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return licenseCheck;
	}

	/**
	 * Starts the main screen as after a granted licence: creates and starts the audio service,
	 * sets up its equalizer as a device would, hands its binder to bindService, lets MainActivity
	 * connect and gives its window the focus, as a phone does once it is shown.
	 */
	static MainActivity startMainScreen() {
		Application app = RuntimeEnvironment.getApplication();
		RaltetixAudioService service = Robolectric.buildService(RaltetixAudioService.class).create().startCommand(0, 1).get();
		idleService();
		// The device's part: a phone's equalizer has a level range and starts with its bands at 0.
		Equalizer equalizer = serviceEqualizer();
		equalizer.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-1500, 1500});
		for (short band = 0; band < 5; band++)
			equalizer.setBandLevel(band, (short) 0);
		Intent intent = new Intent(app, RaltetixAudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		controller.windowFocusChanged(true);
		idleService();
		return controller.get();
	}

	/** Waits until the service's worker thread has handled every message sent so far. */
	static void idleService() {
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
				shadowOf(looper).idle();
	}

	/**
	 * The service's effects (mEqualizer, mBassBoost, mVirtualizer). Robolectric's effect list
	 * misses effects made on SDK 35, so they are read from the service.
	 */
	static <T> T effect(String field) {
		return ReflectionHelpers.getStaticField(RaltetixAudioService.class, field);
	}

	static Equalizer serviceEqualizer() {
		return effect("mEqualizer");
	}

	static Notification notification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().get(0);
	}

	private static void words(View view, StringBuilder out) {
		if (view instanceof TextView)
			out.append(" [").append(((TextView) view).getText()).append(']');
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				words(((ViewGroup) view).getChildAt(i), out);
	}
}
