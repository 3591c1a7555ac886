// Stand-in for the SDK's NError: keeps the thread's last error for NResult.check.
package com.pelnenor.lang;

public final class NError {

	static final ThreadLocal<Throwable> LAST = new ThreadLocal<Throwable>();

	private NError() {
	}

	public static int setLast(Throwable value) {
		LAST.set(value);
		return -1;
	}
}
