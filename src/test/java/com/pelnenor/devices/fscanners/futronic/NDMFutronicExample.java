/*
 * Runs the Futronic module end to end as a host application would, inside Robolectric. A Futronic
 * scanner and a device of another vendor are registered with the shadow UsbManager, and storage
 * permission and the SDK context are set, all before the module is plugged. It then prints each
 * listed device and takes one automatic capture, whose preview lays a blank finger image on the
 * Scanner class when no finger is found.
 */
package com.pelnenor.devices.fscanners.futronic;

import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.usb.*;

import com.futronictech.Scanner;
import com.pelnenor.biometrics.*;
import com.pelnenor.devices.impl.*;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.*;
import com.sun.jna.Pointer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.Arrays;

/**
 * The host's part, under Robolectric (see README.md): plugs, describes, captures, unplugs.
 */
@RunWith(RobolectricTestRunner.class)
public class NDMFutronicExample {

	/**
	 * Same value that UsbDeviceDataExchangeImpl.IsFutronicDevice matches; the test class imports
	 * it statically.
	 */
	static final int FUTRONIC_VENDOR_ID = 0x1491;

	/**
	 * Plugs a permitted USB device into Robolectric's UsbManager. UsbDevice.getDeviceId is native there,
	 * so a mock stands for the device.
	 */
	static UsbDevice plugIn(int deviceId, int vendorId, int productId) {
		// The device name is built from deviceId, so each id gets its own path, e.g. 1002 gives
		// /dev/bus/usb/001/1002.
		UsbDevice device = mock(UsbDevice.class);
		when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/" + deviceId);
		when(device.getDeviceId()).thenReturn(deviceId);
		when(device.getVendorId()).thenReturn(vendorId);
		when(device.getProductId()).thenReturn(productId);
		// The true argument grants permission, so UsbManager.hasPermission answers true when the
		// device is opened later.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Test
	public void run() throws Throwable {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		plugIn(1002, FUTRONIC_VENDOR_ID, 0x0020);
		// A device with another vendor id, which the module is expected to leave out of its list.
		plugIn(1003, 0x046D, 0xC52B);
		NCore.setContext(application);

		NModule module = NDMFutronic.moduleOf();
		System.out.printf("module %s %s (%s), plug-in %s, %s%n", module.getName(), module.getVersion(), module.getCopyrightYears(), module.getPluginName(), module.getComponentCategory());
		NDMInterfaceV1 functions = module.getInterface(NDMInterfaceV1.class);
		functions.plug(null);
		for (NDMDevice device : functions.getDevices()) {
			Pointer handle = device.getHandle();
			System.out.printf("device %s, make %s, vendor 0x%04x, product 0x%04x, positions %s%n", functions.getDeviceId(handle), functions.getDeviceMake(handle),
				functions.getBiometricDeviceVendorId(handle), functions.getBiometricDeviceProductId(handle), Arrays.toString(functions.getFScannerSupportedPositions(handle)));
		}

		NImage[] images = new NImage[1];
		// Captures automatically on the first listed device into one image slot; new Pointer(1) is
		// the pParam that a cancel of this capture would have to pass.
		NBiometricStatus status = functions.captureFScanner(functions.getDevices().get(0).getHandle(), new NObject(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN,
			new NFPosition[0], true, -1, new NFAttributes[1], images, 1, (device, captureInfo, image, previewStatus, pParam) -> {
				System.out.println("preview " + previewStatus);
				if (previewStatus == NBiometricStatus.OBJECT_NOT_FOUND) {
					// A finger touches the simulated sensor.
					Scanner.setFinger(new byte[image.getWidth() * image.getHeight()]);
				}
				// NONE marks a pass with a finger on, and turning it into OK ends the capture
				// there; OBJECT_NOT_FOUND goes back unchanged, and the capture takes another pass.
				return previewStatus == NBiometricStatus.NONE ? NBiometricStatus.OK : previewStatus;
			}, new Pointer(1));
		System.out.printf("capture %s%n", status);
		NImage image = images[0];
		System.out.printf("image %d x %d at %.0f x %.0f dpi%n", image.getWidth(), image.getHeight(), image.getHorzResolution(), image.getVertResolution());
		functions.unplug();
		System.out.println("unplugged");
	}
}
