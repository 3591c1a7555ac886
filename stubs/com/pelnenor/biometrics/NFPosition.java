// Stand-in for the SDK's NFPosition: the finger positions the module names.
package com.pelnenor.biometrics;

public enum NFPosition {
	UNKNOWN, RIGHT_THUMB, RIGHT_INDEX_FINGER, RIGHT_MIDDLE_FINGER, RIGHT_RING_FINGER, RIGHT_LITTLE_FINGER,
	LEFT_THUMB, LEFT_INDEX_FINGER, LEFT_MIDDLE_FINGER, LEFT_RING_FINGER, LEFT_LITTLE_FINGER
}
