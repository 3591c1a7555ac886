/*
 * Checks the Futronic module through NDMInterfaceV1 under Robolectric, with each test steering the
 * Scanner class's sensor through its static finger image and frame error. setUp clears both, plugs
 * device 1002 and then the module, and tearDown unplugs the module. Synchronous captures go
 * through the capture helper with a fixed pParam. The threaded tests use startCapture, which
 * returns only after the first pass, so their cancels and unplugs always meet a running capture.
 */
package com.pelnenor.devices.fscanners.futronic;

import static com.pelnenor.biometrics.NBiometricStatus.*;
import static com.pelnenor.devices.fscanners.futronic.NDMFutronicExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.usb.UsbManager;

import com.futronictech.Scanner;
import com.pelnenor.biometrics.*;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.lang.*;
import com.sun.jna.Pointer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class NDMFutronicTest {

	/**
	 * The pParam of every helper capture; cancelBiometricDevice must be given this same pointer to
	 * end such a capture.
	 */
	private static final Pointer P_PARAM = new Pointer(7);
	/**
	 * Sized to the Scanner's 320 x 480 sensor, so a copied frame fills the preview image; its 0x42
	 * bytes mark a frame taken with a finger on.
	 */
	private static final byte[] FINGER = new byte[320 * 480];
	/**
	 * What the tests expect the preview image to hold on a pass without a finger: all 0xFF bytes.
	 */
	private static final byte[] NO_FINGER = new byte[320 * 480];
	static {
		Arrays.fill(FINGER, (byte) 0x42);
		Arrays.fill(NO_FINGER, (byte) 0xFF);
	}
	/**
	 * Returning OK at the first pass ends the capture with the first frame.
	 */
	private static final NDMInterfaceV1.FScannerPreview ACCEPT = (device, info, image, status, pParam) -> OK;

	private final Application application = RuntimeEnvironment.getApplication();
	private final NDMInterfaceV1 module = NDMFutronic.moduleOf().getInterface(NDMInterfaceV1.class);
	private final NObject captureInfo = new NObject();
	/**
	 * One slot, matching the imagesLength of 1 the helper passes; the tests expect it to stay null
	 * unless the capture ends OK.
	 */
	private final NImage[] images = new NImage[1];

	@Before
	public void setUp() {
		// Scanner's finger and frame error are static, so without this reset one test's settings
		// would reach the next.
		Scanner.setFinger(null);
		Scanner.setFrameError(0);
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		NCore.setContext(application);
		// Plugged before module.plug, so the scanner is listed at once and scanner() finds it as
		// the first device.
		plugIn(1002, FUTRONIC_VENDOR_ID, 0x20);
		module.plug(null);
	}

	@After
	public void tearDown() {
		module.unplug();
	}

	private Pointer scanner() {
		return module.getDevices().get(0).getHandle();
	}

	private NBiometricStatus capture(boolean automatic, NDMInterfaceV1.FScannerPreview preview) {
		// Only automatic and the preview vary between captures; impression, position, timeout,
		// slots and pParam are fixed here.
		return module.captureFScanner(scanner(), captureInfo, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], automatic, -1, new NFAttributes[1], images, 1, preview, P_PARAM);
	}

	/**
	 * Starts a capture with no finger on another thread, which gives passes a permit at each pass.
	 */
	private FutureTask<NBiometricStatus> startCapture(Semaphore passes) throws InterruptedException {
		// Handing each status back unchanged keeps the fingerless capture on OBJECT_NOT_FOUND,
		// which does not end it, so it runs until cancelled.
		FutureTask<NBiometricStatus> task = new FutureTask<NBiometricStatus>(() -> capture(true, (device, info, image, status, pParam) -> {
			passes.release();
			return status;
		}));
		new Thread(task).start();
		// Waits for a first pass so the caller acts on a running capture; ten seconds without one
		// fails the test.
		assertTrue(passes.tryAcquire(10, TimeUnit.SECONDS));
		return task;
	}

	@Test
	public void moduleOfNamesTheModule() {
		NModule value = NDMFutronic.moduleOf();
		assertEquals("NdmFutronic 5.1.0.0 2013-2015 Futronic Fingerprint Scanner", String.join(" ", value.getName(), value.getVersion(), value.getCopyrightYears(), value.getPluginName(), value.getComponentCategory()));
	}

	@Test
	public void plugListsTheScannerAndRefusesMissingContextOrPermission() {
		// The id is the make followed by the Android device id that plugIn was given.
		assertEquals("Futronic #1002", module.getDeviceId(scanner()));
		NCore.setContext(null);
		assertEquals("Android context is not set. Use NCore.setContext()", assertThrows(NullPointerException.class, () -> module.plug(null)).getMessage());
		NCore.setContext(application);
		shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With a context present but storage permission denied, plug must refuse with
		// SecurityException.
		assertThrows(SecurityException.class, () -> module.plug(null));
	}

	@Test
	public void updateDeviceListKeepsKnownScannersAndDropsGoneOnes() {
		NDMDevice known = module.getDevices().get(0);
		plugIn(1003, 0x046D, 0xC52B);
		plugIn(1004, FUTRONIC_VENDOR_ID, 0x20);
		module.updateDeviceList();
		assertEquals(2, module.getDevices().size());
		// Identity, not equality: the scanner already known must be the very object kept, not a
		// new one for the same device.
		assertTrue(module.getDevices().stream().anyMatch(device -> device == known));
		// plugIn gives a fresh mock under device 1002's name, and removing it takes 1002 out of
		// the UsbManager.
		shadowOf(application.getSystemService(UsbManager.class)).removeUsbDevice(plugIn(1002, FUTRONIC_VENDOR_ID, 0x20));
		module.updateDeviceList();
		assertEquals(1, module.getDevices().size());
		// The scanner left is 1004, so the update dropped the removed one and kept the new one.
		assertEquals("Futronic #1004", module.getDeviceId(scanner()));
	}

	@Test
	public void describesTheScanner() {
		Pointer handle = scanner();
		assertEquals("Futronic", module.getDeviceDisplayName(handle));
		assertEquals("Futronic", module.getDeviceMake(handle));
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), module.getDeviceType(handle));
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), module.getSupportedDeviceTypes());
		assertEquals(FUTRONIC_VENDOR_ID, module.getBiometricDeviceVendorId(handle));
		assertEquals(0x20, module.getBiometricDeviceProductId(handle));
		assertEquals(EnumSet.of(NBiometricType.FINGER), module.getBiometricDeviceBiometricType(handle));
		assertArrayEquals(new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN }, module.getFScannerSupportedImpressionTypes(handle));
		assertArrayEquals(NFPosition.values(), module.getFScannerSupportedPositions(handle));
	}

	@Test
	public void captureGivesTheAcceptedFrame() {
		List<NBiometricStatus> statuses = new ArrayList<NBiometricStatus>();
		// Pass one has no finger, so it gives OBJECT_NOT_FOUND with the all-0xFF image; the
		// preview lays FINGER on and hands the status back. Pass two gives NONE with the FINGER
		// frame, which the preview turns into OK.
		assertEquals(OK, capture(true, (device, info, image, status, pParam) -> {
			statuses.add(status);
			assertArrayEquals(status == NONE ? FINGER : NO_FINGER, image.getPixels().toByteArray());
			Scanner.setFinger(FINGER);
			return status == NONE ? OK : status;
		}));
		assertEquals(Arrays.asList(OBJECT_NOT_FOUND, NONE), statuses);
		assertEquals(true, captureInfo.getProperty("Fingers.PerformDetection"));
		NImage image = images[0];
		assertEquals(NPixelFormat.GRAYSCALE_8U, image.getPixelFormat());
		// One byte per pixel, so the stride equals the width of 320.
		assertEquals("320 x 480, stride 320, 500.0 x 500.0 dpi", String.format("%d x %d, stride %d, %s x %s dpi", image.getWidth(), image.getHeight(), image.getStride(), image.getHorzResolution(), image.getVertResolution()));
	}

	@Test
	public void captureReportsUnstableAndFakeFingers() {
		Scanner.setFinger(FINGER);
		List<NBiometricStatus> statuses = new ArrayList<NBiometricStatus>();
		// With a finger on from the start, pass one is NONE with FINGER, and each preview sets a
		// frame error for the following pass. The test expects the first code to give
		// OBJECT_NOT_FOUND with the all-0xFF image. It expects the second to give SPOOF_DETECTED,
		// which the preview returns and the capture ends with.
		assertEquals(SPOOF_DETECTED, capture(true, (device, info, image, status, pParam) -> {
			statuses.add(status);
			assertArrayEquals(status == NONE ? FINGER : NO_FINGER, image.getPixels().toByteArray());
			Scanner.setFrameError(status == NONE ? 536870913 : 536870914);
			return status;
		}));
		assertEquals(Arrays.asList(NONE, OBJECT_NOT_FOUND, SPOOF_DETECTED), statuses);
		assertNull(images[0]);
	}

	@Test
	public void scannerErrorsEndTheCaptureAndLetTheDeviceGo() {
		Scanner.setFinger(FINGER);
		Scanner.setFrameError(12345);
		// Frame error 12345 is expected to surface as ExternalException carrying that same code
		// and naming it in its message.
		ExternalException unknown = assertThrows(ExternalException.class, () -> capture(true, ACCEPT));
		assertEquals(12345, unknown.getCode());
		assertTrue(unknown.getMessage().contains("12345"));
		Scanner.setFrameError(536870916);
		// This code is expected to become UnsupportedOperationException instead, and neither
		// failure fills the image slot.
		assertEquals("The device does not support the requested feature", assertThrows(UnsupportedOperationException.class, () -> capture(true, ACCEPT)).getMessage());
		assertNull(images[0]);
		Scanner.setFrameError(0);
		// A third capture succeeds after two failed ones, so the failures left no capture holding
		// the device.
		assertEquals(OK, capture(true, ACCEPT));
		assertNotNull(images[0]);
	}

	@Test
	public void captureRefusesManualAndSecondCaptures() {
		Scanner.setFinger(FINGER);
		// A manual capture, automatic false, is expected to be refused outright.
		assertThrows(UnsupportedOperationException.class, () -> capture(false, ACCEPT));
		assertEquals(OK, capture(true, (device, info, image, status, pParam) -> {
			// A capture started from inside a running capture's preview must fail with
			// IllegalStateException, while the outer capture still ends OK.
			assertThrows(IllegalStateException.class, () -> capture(true, ACCEPT));
			return OK;
		}));
	}

	@Test
	public void cancelEndsOnlyItsOwnCapture() throws Exception {
		// With no capture running, this cancel must be forgotten; were it kept, the capture below
		// would end at once and the wait after drainPermits would time out.
		module.cancelBiometricDevice(scanner(), P_PARAM);
		Semaphore passes = new Semaphore(0);
		FutureTask<NBiometricStatus> task = startCapture(passes);
		// A cancel that gives another pParam must leave the running capture alone.
		module.cancelBiometricDevice(scanner(), new Pointer(8));
		passes.drainPermits();
		// Permits from passes before the wrong cancel are dropped first, so this acquire proves a
		// pass came after it.
		assertTrue(passes.tryAcquire(10, TimeUnit.SECONDS));
		// The matching pParam ends the capture, and task.get below expects it to return CANCELED.
		module.cancelBiometricDevice(scanner(), P_PARAM);
		// The capture has let the device go: another one starts at once.
		Scanner.setFinger(FINGER);
		assertEquals(OK, capture(true, ACCEPT));
		assertEquals(CANCELED, task.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void unplugCancelsTheCaptureAndDropsTheDevices() throws Exception {
		FutureTask<NBiometricStatus> task = startCapture(new Semaphore(0));
		// Unplugging mid-capture is expected to end the capture CANCELED and empty the list;
		// tearDown then unplugs the already empty module again.
		module.unplug();
		assertEquals(CANCELED, task.get(10, TimeUnit.SECONDS));
		assertTrue(module.getDevices().isEmpty());
	}
}
