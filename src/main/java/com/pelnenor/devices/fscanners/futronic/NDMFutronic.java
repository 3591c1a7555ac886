/*
 * Connects Futronic USB fingerprint scanners to the device-manager module framework through one
 * lazily created module instance. plugInternal loads the native libraries and builds a single USB
 * host object and a single Scanner, which all devices share; updateDeviceListInternal turns the
 * attached USB devices that IsFutronicDevice accepts into NDMFutronicDevice entries.
 * captureFScanner holds a device's captureEvent lock while it opens the scanner, reads frames in a
 * loop and passes each one to the caller's preview callback, whose returned status decides when to
 * stop. cancel sets a volatile flag that the loop polls, then waits on the same lock; failed
 * scanner calls go through check and setError, which record an exception with NError.
 */
package com.pelnenor.devices.fscanners.futronic;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.futronictech.Scanner;
import com.futronictech.UsbDeviceDataExchangeImpl;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * NDMFutronic Device Manager module implementation
 */
public final class NDMFutronic extends NDMModuleV1Impl {

	/**
	 * Used only as the log tag when unplugInternal logs a failure to destroy the USB host.
	 */
	private static final String TAG = NDMFutronic.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	// Module constants
	private static final String MODULE_NAME = "NdmFutronic";
	private static final String MODULE_COPYRIGHT_YEARS = "2013-2015";
	private static final int COMPONENT_VERSION_MAJOR = 5;
	private static final int COMPONENT_VERSION_MINOR = 1;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final String PLUGIN_NAME = "Futronic";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";

	// Base device members
	private static final String NDM_FUTRONIC_MAKE = "Futronic";	
	//Futronic objects
	private UsbDeviceDataExchangeImpl ftrUsbHost;
	/**
	 * Shared by every device: finishCapture and free close it after a capture, so only one device
	 * can have it open at a time.
	 */
	private Scanner scannerApi;
	

	/**
	 * Per-USB-device state; instances are matched by deviceId in updateDeviceListInternal, so the
	 * same object and handle survive across list refreshes.
	 */
	private final class NDMFutronicDevice extends NDMDevice {

		final int deviceId;		
		final int productId;
		final int vendorId;		
		final UsbDevice device;

		final float horzResolution;
		final float vertResolution;

		final NFPosition[] supportedPositions;

		/**
		 * Both flags are volatile because cancel and the start-of-capture check read them from
		 * other threads without holding captureEvent.
		 */
		private volatile boolean cancelCapturing;
		private volatile boolean isCapturing;
		/**
		 * Lock held for the whole of captureFScanner; cancel synchronizes on it to wait until the
		 * capture loop has ended.
		 */
		private Object captureEvent;
		
		//Keeps reference to current running capture for cancellation
		private Pointer pCaptureParam;

		/**
		 * Copies the ids out of the UsbDevice once, so equals, hashCode and the list refresh never
		 * query it again.
		 */
		NDMFutronicDevice(UsbDevice device) {
			this.device = device;
			deviceId = device.getDeviceId();
			// Fixed at 500 on both axes and set on every image captureFScanner produces; the
			// scanner is never queried for it.
			vertResolution = 500;
			horzResolution = 500;
			// Returned as is by getFScannerSupportedPositions; captureFScanner does not check its
			// position argument against this list.
			supportedPositions = new NFPosition[] { NFPosition.UNKNOWN, NFPosition.RIGHT_THUMB, NFPosition.RIGHT_INDEX_FINGER, NFPosition.RIGHT_MIDDLE_FINGER, NFPosition.RIGHT_RING_FINGER, NFPosition.RIGHT_LITTLE_FINGER,
				NFPosition.LEFT_THUMB, NFPosition.LEFT_INDEX_FINGER, NFPosition.LEFT_MIDDLE_FINGER, NFPosition.LEFT_RING_FINGER, NFPosition.LEFT_LITTLE_FINGER };
			productId = device.getProductId();
			vendorId = device.getVendorId();
			captureEvent = new Object();
	
		}

		@Override
		public int hashCode() {
			// Uses the same three fields as equals, so equal devices hash alike; for example, ids
			// 1, 2 and 3 give ((31 + 1) * 31 + 2) * 31 + 3 = 30817.
			final int prime = 31;
			int result = 1;
			result = prime * result + deviceId;
			result = prime * result + productId;
			result = prime * result + vendorId;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NDMFutronicDevice other = (NDMFutronicDevice) obj;
			if (deviceId != other.deviceId)
				return false;
			if (productId != other.productId)
				return false;
			if (vendorId != other.vendorId)
				return false;
			return true;
		}

	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one module instance.
	 */
	private static synchronized NDMFutronic get() {
		if (instance == null) {
			instance = new NDMFutronic();
		}
		return instance;
	}

	public static NModule moduleOf() {
		return get().getModule();
	}

	private static NDMFutronic instance;

	private NDMFutronic() {
		
	}
	
	/**
	 * Checks the returned value.
	 */
	private void check(boolean value) {		
		// GetErrorCode reports the scanner's last failure, so check must run right after the call
		// whose result it tests, before any other scanner call.
		if (!value) { 
			NResult.check(setError(scannerApi.GetErrorCode()));
		}			
	}
	
	/**
	 * Sets the last error and returns its code.
	 */
	private int setError(int errCode) {
		// Returns whatever NError.setLast returns for the exception it builds, so that callers can
		// pass it to NResult.check.
		Throwable value;
		// Codes of features not supported by the device or its firmware
		if (errCode == 536870916 || errCode == 536870917) {
			value = new UnsupportedOperationException(getErrorMessage(errCode));
		} else {
			value = new ExternalException(errCode, getErrorMessage(errCode));
		}
		return NError.setLast(value);
	}

	/**
	 * Maps scanner error codes to messages; 0 gives "OK", and any code not listed, such as 7,
	 * gives "Unknown ftrScanAPI error occured: Error code is 7".
	 */
	private String getErrorMessage(int code) {
		String errorToMsg;
		if(code == 0) {
			errorToMsg = "OK";
		} else if (code == 4306) {
			errorToMsg = "There is no fingerprint on the device";				
		} else if (code == 536870913) {
			errorToMsg = "There is no stable fingerprint image on the device";				
		} else if (code == 536870914) {
			errorToMsg = "Fake finger was detected";
		} else if (code == 536870916) {
			errorToMsg = "The device does not support the requested feature";				
		} else if (code == 536870917) {
			errorToMsg = "The device firmware does not support the requested feature";				
		} else if (code == 536870918) {
			errorToMsg = "The specified authorization code is not correct";
		} else if (code == 19) {
			errorToMsg = "Write Protect";
		} else if (code == 536870929) {
			errorToMsg = "System libusb error";
		} else if (code == 21) {
			errorToMsg = "Not ready";
		} else if (code == 8) {
			errorToMsg = "Not enough memory";
		} else {
			errorToMsg = String.format("Unknown ftrScanAPI error occured: Error code is %d", code);
		}
		return errorToMsg;
	}

	
	private void cancel(NDMFutronicDevice device, Pointer pParam) {
		// Acts only when pParam is the one the running capture stored, so a cancel meant for a
		// different request is ignored.
		if (device.isCapturing && pParam.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			// Waits until the running capture releases the lock
			synchronized (device.captureEvent) {
				// Entering the lock means the loop has exited; clearing the flag here keeps the
				// next capture from stopping at once.
				device.cancelCapturing = false;
			}
		}
	}
	
	
	/**
	 * Closes the scanner before the USB host, the reverse of the order in which captureFScanner
	 * opens them.
	 */
	private void finishCapture(NDMFutronicDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		// Cleared before the close calls, so a failed close still leaves the device free for a new
		// capture.
		device.isCapturing = false;
		scannerApi.CloseDeviceUsbHost();
		ftrUsbHost.CloseDevice();
	}

	
	private void setOptions(int mask, int flags) {
		check(scannerApi.SetOptions(mask, flags));
	}

	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NDMFutronicDevice device = (NDMFutronicDevice) value;
		// Passes the device's own stored param, so a capture still running on the device always
		// matches and is cancelled before the scanner is closed.
		cancel(device, device.pCaptureParam);
		scannerApi.CloseDeviceUsbHost();
	}

	@Override
	protected void plugInternal(String directory) {
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 12");
		}
		// All the checks and library loads run before any Futronic object is created, because
		// those objects call into the native code.
		NCore.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE");
		System.loadLibrary("usb-1.0");
		System.loadLibrary("ftrScanAPI");
		System.loadLibrary("ftrScanApiAndroidJni");
		// A Handler built without a Looper fails on a thread that has none, so one is prepared only
		// there; Looper.prepare itself throws if this thread already has one.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		// new Handler() binds to the current thread's Looper, which the step above ensures exists.
		ftrUsbHost = new UsbDeviceDataExchangeImpl(NCore.getContext(), new Handler());
		scannerApi = new Scanner();
		// Runs last, because updateDeviceListInternal relies on the context and the Futronic
		// objects.
		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		// The Scanner is only dropped, not closed; finishCapture and free are where it is closed.
		scannerApi = null;
		// A failing Destroy is logged, not rethrown, and the finally still clears the field, so
		// unplugging always completes.
		try {
			if (ftrUsbHost != null){
				ftrUsbHost.Destroy();
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			ftrUsbHost = null;
		}
	}

	@Override
	protected String getModuleName() {
		return MODULE_NAME;
	}

	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}

	@Override
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}

	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	/**
	 * Builds the list afresh on each call: an attached device reuses its existing entry when
	 * deviceIds match, a new one gets a fresh entry, and an entry whose device is gone is not
	 * carried over. With no Futronic device attached, the list is empty.
	 */
	public List<NDMDevice> updateDeviceListInternal() {
		List<NDMDevice> devices = new ArrayList<NDMDevice>();

		final UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		for (UsbDevice usbDevice : deviceList.values()) {
			if (UsbDeviceDataExchangeImpl.IsFutronicDevice(usbDevice.getVendorId(), usbDevice.getProductId())) {
				boolean exists = false;
				// getDevices is the list from the previous refresh; matching uses deviceId alone.
				for (NDMDevice ndmDevice : getDevices()) {
					if ((ndmDevice instanceof NDMFutronicDevice) && (((NDMFutronicDevice) ndmDevice).deviceId == usbDevice.getDeviceId())) {
						exists = true;
						devices.add(ndmDevice);
						break;
					}
				}
				if (!exists) {
					devices.add(new NDMFutronicDevice(usbDevice));
				}
			}
		}
		return devices;
	}

	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	public String getDeviceId(Pointer pDevice) {		
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		// For deviceId 1002 this gives "Futronic #1002".
		return String.format("%s #%d", NDM_FUTRONIC_MAKE, device.deviceId);
	}

	public String getDeviceDisplayName(Pointer pDevice) { 
		return NDM_FUTRONIC_MAKE;
	}

	public String getDeviceMake(Pointer pDevice) {
		return NDM_FUTRONIC_MAKE;
	}

	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		cancel(device, pParam);
	}

	public int getBiometricDeviceVendorId(Pointer pDevice) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		return device.vendorId;
	}

	public int getBiometricDeviceProductId(Pointer pDevice) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		return device.productId;
	}

	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {		
		return EnumSet.of(NBiometricType.FINGER);
	}

	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice) {
		return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
	}

	public NFPosition[] getFScannerSupportedPositions(Pointer pDevice) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		// Hands out the device's own array, so every caller sees the same instance.
		return device.supportedPositions;
	}

	/**
	 * Fills images[0] with the captured image when the final status is OK and with null otherwise;
	 * timeoutMilliseconds and the missing-position arguments play no part in the loop.
	 */
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		NImage image = null;
		NBiometricStatus status = NBiometricStatus.NONE;
		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		// Checked before the lock is taken, so a second capture on a busy device fails at once and
		// does not wait.
		if (device.isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}
		// Held until the finally has closed the device; cancel waits on this lock.
		synchronized (device.captureEvent) {
			try {
				device.isCapturing = true;
				// Stored so that cancel can tell whether a cancel request is for this capture.
				device.pCaptureParam = pParam;

				//Opening device
				check(ftrUsbHost.OpenDevice(0));

				//Opening scanner
				check(scannerApi.OpenDeviceOnInterfaceUsbHost(ftrUsbHost));

				// Must succeed before GetImageWidth and GetImaegHeight give usable values.
				check(scannerApi.GetImageSize());

				int width = scannerApi.GetImageWidth();
				int height = scannerApi.GetImaegHeight();

				if (width <= 0 || height <= 0) {
					throw new IllegalArgumentException("Invalid scanner returned image size");
				}


				// One byte per pixel with a stride equal to the width, so a 100 by 200 frame takes
				// 20000 bytes.
				byte[] image_buffer = new byte[width * height];

				image = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, width, height, width, NBuffer.fromArray(image_buffer));
				image.setHorzResolution(device.horzResolution);
				image.setVertResolution(device.vertResolution);

				//Set scanner capture options
				setOptions(64, 64);

				// Set on every capture, before the first frame reaches the preview callback.
				captureInfo.setProperty("Fingers.PerformDetection", true);


				// Each pass refills image_buffer and hands the same image object to the preview;
				// the callback's returned status replaces the local one, and the loop ends only
				// once that status is final.
				do {			
					// When cancelled, CANCELED is kept and the preview is not called for that
					// pass.
					if (device.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {
						//
						// Checks if finger is present
						//
						if(scannerApi.IsFingerPresent() == false) {
							status = NBiometricStatus.OBJECT_NOT_FOUND;
							// In 8-bit grayscale 0xFF is white, so the preview sees a blank frame
							// rather than the last finger image.
							Arrays.fill(image_buffer, (byte)0xFF);
						} else {
							if (scannerApi.GetFrame(image_buffer)==false)
							{
								// Read at once, before any other scanner call can overwrite the
								// failure code.
								int errCode = scannerApi.GetErrorCode();										
								// Unstable image or no finger on the device
								if (errCode == 536870913 || 
										errCode == 4306) {	                                                
									// These are the codes getErrorMessage describes as no stable
									// image and no fingerprint; both are treated as no finger, not
									// as errors.
									status = NBiometricStatus.OBJECT_NOT_FOUND;
									Arrays.fill(image_buffer, (byte)0xFF);        				
								} else if (errCode == 536870914) {	                                                
									// Fake finger detected
									status = NBiometricStatus.SPOOF_DETECTED;
								} else {
									//Error
									NResult.check(setError(errCode));
								}
							} else {
								// A good frame is passed on as NONE; any other status comes only
								// from the preview callback.
								status = NBiometricStatus.NONE;
							}
						}
						status = preview.preview(device, captureInfo, image, status, pParam);
					}

				} while (!status.isFinal());




			} finally {
				// If an exception ended the loop, status may still be NONE, so images[0] ends up
				// null in that case too.
				if (status != NBiometricStatus.OK) {
					image = null;
				} else {
					// Calls NObject.ref on the handle of the image returned to the caller.
					NObject.ref(image.getHandle());
				}
				images[0] = image;
				// Clears isCapturing and closes the scanner and the USB device, whether the loop ended
				// normally or by an exception.
				finishCapture(device);
			}
		}
		return status;

	}			


}
