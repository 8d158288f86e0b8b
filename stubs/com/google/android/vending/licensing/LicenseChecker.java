/*
 * Stand-in (stubs/) for the licensing library's checker: no licence server can be had here, so
 * every check is refused. Only the members that LicenseCheck calls.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	private static int refusalReason = Policy.NOT_LICENSED;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/**
	 * Only a test's own call sets this, to Policy.RETRY or back to Policy.NOT_LICENSED.
	 */
	public static void setRefusalReason(int reason) {
		refusalReason = reason;
	}

	/**
	 * Always refuses: allow is never called.
	 */
	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(refusalReason);
	}

	public void onDestroy() {
	}
}
