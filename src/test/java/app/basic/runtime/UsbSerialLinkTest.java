/*
 * Tests UsbSerialLink against Robolectric's shadow UsbManager and UsbDeviceConnection, using a
 * CDC-ACM device built in code. A permitted device opens, sends lines in ASCII and UTF-8, reads
 * input ending in CRLF or LF, and closes. A second open releases the first port, and a device
 * without permission does not open. Sent bytes and injected incoming bytes pass through the shadow
 * connection, which is reached by reflection from the link's port.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialLinkTest {
	private static final String NAME = "/dev/bus/usb/001/002";

	/** A CDC-ACM device: control interface 0, data interface 1 with bulk IN (packets of 1 byte) and OUT. */
	private static UsbDevice cdcDevice() {
		// Communications class with subclass 2 (abstract control model) marks this as the ACM
		// control interface; endpoint 0x83 has the IN bit set.
		UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
		control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		// 0x81 is the bulk IN endpoint and 0x02 the bulk OUT; the IN packet size of 1 means
		// incoming data arrives a byte per packet, so lines are built over many transfers.
		data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {control, data});
		return new UsbDevice.Builder(NAME, 0x2341, 0x0043, 2, 0, 0, "maker", "serial", "1.0",
				new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
	}

	/** A link on a fresh manager with the CDC device attached, permitted or not. */
	static UsbSerialLink attached(boolean permitted) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cdcDevice(), permitted);
		// The manager is cached in a static field; clearing it makes the new link fetch the
		// manager that now holds this device.
		UsbSerialLink.usbManager = null;
		return new UsbSerialLink(context);
	}

	@Test(timeout = 20000)
	public void opensWritesReadsAndSetsLines() throws Exception {
		UsbSerialLink link = attached(true);

		assertTrue(link.open(NAME, 115200, 8, 0, 1, 5000));
		UsbDeviceConnection connection = ReflectionHelpers.getField(link.port, "connection");
		link.setDtr(true);
		link.setRts(true);
		assertNull(link.error);

		assertTrue(link.writeLine("hello"));
		assertTrue(link.writeUtf8("\u00e9"));
		// writeLine sends "hello" plus LF (6 bytes), and writeUtf8 sends é as two UTF-8 bytes plus
		// LF (3), so 9 bytes in all.
		byte[] sent = shadowOf(connection).getOutgoingDataStream().readNBytes(9);
		assertEquals("hello\n\u00e9\n", new String(sent, StandardCharsets.UTF_8));

		// ISO-8859-1 turns each char into one byte: "ok\r\n", then the two UTF-8 bytes of é and an
		// LF. readLine drops the CR, and readLineUtf8 decodes the byte pair to é.
		shadowOf(connection).writeIncomingData("ok\r\nw\u00c3\u00a9\n".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("ok", link.readLine());
		assertEquals("w\u00e9", link.readLineUtf8());

		link.close();
		assertFalse(link.isOpen());
	}

	@Test(timeout = 20000)
	public void secondOpenClosesTheFirstPort() throws Exception {
		UsbSerialLink link = attached(true);
		assertTrue(link.open(NAME, 9600, 8, 0, 1, 1000));
		Object first = link.port;
		assertTrue(link.open(NAME, 9600, 8, 0, 1, 1000));
		// The first port's connection field is null after the second open, so the earlier
		// connection was released.
		assertNull(ReflectionHelpers.getField(first, "connection"));
		assertTrue(link.isOpen());
		link.close();
	}

	@Test
	public void deniedDeviceIsNotOpened() {
		UsbSerialLink link = attached(false);
		assertFalse(link.open(NAME, 9600, 8, 0, 1, 100));
		// Without permission, open returns false and the state becomes 2.
		assertEquals(2, link.state);
	}
}
