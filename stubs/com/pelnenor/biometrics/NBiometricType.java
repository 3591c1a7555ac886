// Stand-in for the SDK's NBiometricType: the one type the module names.
package com.pelnenor.biometrics;

public enum NBiometricType {
	FINGER
}
