// A plain stand-in for Futronic's USB host class, which cannot be had here: it opens and closes the
// Futronic devices that the context's UsbManager lists and permits.
package com.futronictech;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public class UsbDeviceDataExchangeImpl {

	private static final int FUTRONIC_VENDOR_ID = 0x1491;

	private Context context;
	private UsbDeviceConnection connection;

	public UsbDeviceDataExchangeImpl(Context context, Handler handler) {
		this.context = context;
	}

	public static boolean IsFutronicDevice(int vendorId, int productId) {
		return vendorId == FUTRONIC_VENDOR_ID;
	}

	// Opens the instance-th Futronic device, which stays claimed until CloseDevice.
	public boolean OpenDevice(int instance) {
		if (connection != null) {
			return Scanner.fail(Scanner.ERROR_BUSY);
		}
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (IsFutronicDevice(device.getVendorId(), device.getProductId()) && usbManager.hasPermission(device) && instance-- == 0) {
				connection = usbManager.openDevice(device);
				break;
			}
		}
		return isOpen() || Scanner.fail(Scanner.ERROR_NOT_READY);
	}

	boolean isOpen() {
		return connection != null;
	}

	public void CloseDevice() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	public void Destroy() {
		CloseDevice();
		context = null;
	}
}
