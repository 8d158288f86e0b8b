/*
 * Stand-in (stubs/) for the licensing library's obfuscator; it keeps nothing, since the
 * stand-in policy stores no licence response.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
