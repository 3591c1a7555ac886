// Stand-in for the SDK's NResult: turns a failure code back into the thread's last error.
package com.pelnenor.lang;

public final class NResult {

	private NResult() {
	}

	public static void check(int code) {
		if (code >= 0) {
			return;
		}
		Throwable error = NError.LAST.get();
		if (error instanceof RuntimeException) {
			throw (RuntimeException) error;
		}
		throw new ExternalException(code, String.valueOf(error));
	}
}
