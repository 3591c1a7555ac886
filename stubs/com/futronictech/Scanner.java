// A plain stand-in for Futronic's scanner and its driver library (ftrScanAPI), which cannot be had here:
// a simulated sensor of a fixed size. The example and the tests put a finger image on it, lift it
// (setFinger(null)), or make its frames fail with an ftrScanAPI code (setFrameError; 0 clears it).
package com.futronictech;

public class Scanner {

	static final int ERROR_NOT_READY = 21;
	static final int ERROR_BUSY = 170;
	private static final int ERROR_EMPTY = 4306;
	private static final int WIDTH = 320;
	private static final int HEIGHT = 480;

	private static volatile byte[] finger;
	private static volatile int frameError;
	// The driver's last error code; the USB host's failures are left here too.
	private static volatile int lastError;

	private UsbDeviceDataExchangeImpl usbHost;

	public static void setFinger(byte[] image) {
		finger = image;
	}

	public static void setFrameError(int code) {
		frameError = code;
	}

	static boolean fail(int code) {
		lastError = code;
		return false;
	}

	private boolean isOpen() {
		return usbHost != null && usbHost.isOpen() || fail(ERROR_NOT_READY);
	}

	// Refuses a second open until CloseDeviceUsbHost.
	public boolean OpenDeviceOnInterfaceUsbHost(UsbDeviceDataExchangeImpl host) {
		if (usbHost != null) {
			return fail(ERROR_BUSY);
		}
		usbHost = host;
		return isOpen();
	}

	public void CloseDeviceUsbHost() {
		usbHost = null;
	}

	public boolean GetImageSize() {
		return isOpen();
	}

	public int GetImageWidth() {
		return WIDTH;
	}

	public int GetImaegHeight() {
		return HEIGHT;
	}

	public boolean SetOptions(int mask, int flags) {
		return isOpen();
	}

	public boolean IsFingerPresent() {
		return isOpen() && finger != null;
	}

	// Copies the finger into buffer; fails with the frame error, or when no finger is there.
	public boolean GetFrame(byte[] buffer) {
		byte[] image = finger;
		if (!isOpen()) {
			return false;
		}
		int code = image == null ? ERROR_EMPTY : frameError;
		if (code != 0) {
			return fail(code);
		}
		System.arraycopy(image, 0, buffer, 0, Math.min(image.length, buffer.length));
		return true;
	}

	public int GetErrorCode() {
		return lastError;
	}
}
