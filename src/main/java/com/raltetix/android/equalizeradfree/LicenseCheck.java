package com.raltetix.android.equalizeradfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseCheck extends Activity {
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private static final byte[] SALT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0};

	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;

	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.license_main);

		mHandler = new Handler();

		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		mLicenseCheckerCallback = new MyLicenseCheckerCallback();

		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
		doCheck();
	}

	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		// Dialog id 1 means a retryable failure, and its positive button reruns the check; id 0
		// offers the store page instead. The quit button finishes the activity in both cases.
		final boolean bRetry = id == 1;
		return new AlertDialog.Builder(this).setTitle(R.string.unlicensed_dialog_title).setMessage(bRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body).setPositiveButton(bRetry ? R.string.retry_button : R.string.buy_button,new DialogInterface.OnClickListener() {
			boolean mRetry = bRetry;
			public void onClick(DialogInterface dialog, int which) {
				if (mRetry) {
					doCheck();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
					startActivity(intent);
				}
			}
		}).setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create();
	}

	private void doCheck() {
		// The title-bar spinner requested in onCreate stays visible until a callback result is
		// posted.
		setProgressBarIndeterminateVisibility(true);
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	private void displayResult(final String result) {
		// Only hides the spinner; the result text is never shown.
		mHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	private void displayDialog(final boolean showRetry) {
		mHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				// showDialog goes through onCreateDialog, with id 1 for retry and 0 for buy.
				showDialog(showRetry ? 1 : 0);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the checker release its connection to the licensing service.
		mChecker.onDestroy();
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow(int policyReason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			displayResult(getString(R.string.allow));
			// On success MainActivity is started and this activity finishes, so back does not
			// return to the license screen.
			Intent intent=new Intent();
		    intent.setClass(LicenseCheck.this, MainActivity.class);
		    startActivity(intent);
		    finish();
		}

		public void dontAllow(int policyReason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			displayResult(getString(R.string.dont_allow));
			// Show a dialog that takes the user to Market. If the reason for
			// the lack of license is that the service is unavailable or there
			// is another problem, the dialog shows a retry button and a
			// different message.
			displayDialog(policyReason == Policy.RETRY);
		}

		public void applicationError(int errorCode) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// Errors only hide the spinner, leaving the activity open with no dialog.
			String result = String.format(getString(R.string.application_error), errorCode);
			displayResult(result);
		}
	}
}
