/*
 * Stand-in (stubs/) for the licensing library's server-managed policy; the stand-in checker
 * refuses whatever policy it is given.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
