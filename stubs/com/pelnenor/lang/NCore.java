// Stand-in for the SDK's NCore: the Android context the SDK is given, and its permission check.
package com.pelnenor.lang;

import android.content.Context;
import android.content.pm.PackageManager;

public final class NCore {

	private static volatile Context context;

	private NCore() {
	}

	public static void setContext(Context value) {
		context = value;
	}

	public static Context getContext() {
		return context;
	}

	public static void checkPermission(String permission) {
		if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException(permission + " is not granted");
		}
	}
}
