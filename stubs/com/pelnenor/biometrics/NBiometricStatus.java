// Stand-in for the SDK's NBiometricStatus: the statuses the module gives, and which of them end a capture.
package com.pelnenor.biometrics;

public enum NBiometricStatus {
	NONE, OK, CANCELED, OBJECT_NOT_FOUND, SPOOF_DETECTED;

	public boolean isFinal() {
		return this != NONE && this != OBJECT_NOT_FOUND;
	}
}
