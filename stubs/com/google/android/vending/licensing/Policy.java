/*
 * Stand-in (stubs/) for the licensing library's policy: the two refusal reasons LicenseCheck and
 * the stand-in checker use.
 */
package com.google.android.vending.licensing;

public interface Policy {
	int NOT_LICENSED = 1;
	int RETRY = 2;
}
