// Stand-in for the SDK's NFImpressionType: the one impression type the module names.
package com.pelnenor.biometrics;

public enum NFImpressionType {
	LIVE_SCAN_PLAIN
}
