/*
 * Checks what LicenseCheck shows when its licence is refused. Each test launches it through
 * Launch.launchLicenseCheck; there, LicenseChecker.checkAccess always calls dontAllow with the
 * reason last given to setRefusalReason. The test then works the buttons of the latest dialog. The
 * reason is a static field that outlives a test, so the @After method sets it back to
 * NOT_LICENSED.
 */
package com.raltetix.android.equalizeradfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

	/**
	 * Runs after every test, so a RETRY set by one test cannot reach the next; the field's
	 * starting value is also NOT_LICENSED.
	 */
	@After
	public void refuseAsNotLicensed() {
		LicenseChecker.setRefusalReason(Policy.NOT_LICENSED);
	}

	@Test
	public void refusedLicenceShowsBuyDialogWhoseButtonsOpenTheStoreOrQuit() {
		LicenseCheck check = Launch.launchLicenseCheck();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(check.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle().toString());
		assertEquals(check.getString(R.string.unlicensed_dialog_body), shadowOf(dialog).getMessage().toString());

		// The positive button must start a VIEW intent for the app's store page. Idling the main
		// looper first lets any work the click posted run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(check).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://market.android.com/details?id=com.raltetix.android.equalizeradfree", store.getDataString());

		// A fresh launch gives a new dialog, so the negative button can be tried on its own; it
		// must finish the activity.
		check = Launch.launchLicenseCheck();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(check.isFinishing());
	}

	@Test
	public void retryReasonShowsRetryDialogAndRetryChecksAgain() {
		// Set before the launch, because checkAccess reads the reason only when it is called.
		LicenseChecker.setRefusalReason(Policy.RETRY);
		LicenseCheck check = Launch.launchLicenseCheck();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(check.getString(R.string.unlicensed_dialog_retry_body), shadowOf(dialog).getMessage().toString());
		assertEquals(check.getString(R.string.retry_button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// Retrying calls the checker again, and it refuses again with RETRY. So a dialog must be
		// showing once more, and no activity may have been started.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(null, shadowOf(check).getNextStartedActivity());
	}
}
