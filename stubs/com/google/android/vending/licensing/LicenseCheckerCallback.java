/*
 * Stand-in (stubs/) for the licensing library's callback, as LicenseCheck implements it.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int policyReason);

	void dontAllow(int policyReason);

	void applicationError(int errorCode);
}
