// Stand-in for the SDK's NDeviceType: the one device type the module names.
package com.pelnenor.devices;

public enum NDeviceType {
	FINGER_SCANNER
}
