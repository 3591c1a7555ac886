// Stand-in for the SDK's NDMInterfaceV1: the functions of a device manager module that its host calls.
package com.pelnenor.devices.impl;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.util.EnumSet;
import java.util.List;

public interface NDMInterfaceV1 {

	// The host's callback at each pass of a capture; the capture keeps the status it returns.
	interface FScannerPreview {
		NBiometricStatus preview(NDMDevice device, NObject captureInfo, NImage image, NBiometricStatus status, Pointer pParam);
	}

	void plug(String directory);
	void unplug();
	List<NDMDevice> getDevices();
	void updateDeviceList();
	EnumSet<NDeviceType> getSupportedDeviceTypes();
	EnumSet<NDeviceType> getDeviceType(Pointer pDevice);
	String getDeviceId(Pointer pDevice);
	String getDeviceDisplayName(Pointer pDevice);
	String getDeviceMake(Pointer pDevice);
	void cancelBiometricDevice(Pointer pDevice, Pointer pParam);
	int getBiometricDeviceVendorId(Pointer pDevice);
	int getBiometricDeviceProductId(Pointer pDevice);
	EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice);
	NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice);
	NFPosition[] getFScannerSupportedPositions(Pointer pDevice);
	NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, FScannerPreview preview, Pointer pParam);
}
