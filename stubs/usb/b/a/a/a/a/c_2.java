// Stand-in for the USB serial driver library's port type (usb-serial-for-android, not served by
// Maven Central), under the names UsbSerialLink calls: a CDC-ACM port over android.hardware.usb.
// It opens the device, sets the line coding and DTR/RTS with CDC class requests, writes to the
// bulk OUT endpoint and reads the bulk IN endpoint through a UsbRequest. A second UsbRequest on the
// control interface's interrupt IN endpoint takes the SERIAL_STATE notifications, which give CD, DSR
// and RI; they have no CTS, so CTS reads false.
package b.a.a.a.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class c_2 {
  private static final int REQUEST_TYPE = 0x21; // class request to an interface, host to device
  private static final int SET_LINE_CODING = 0x20;
  private static final int SET_CONTROL_LINE_STATE = 0x22;

  /** Whether the port is open; the caller sets it after a(UsbManager). */
  public boolean a;

  private final UsbDevice device;
  private final UsbInterface control;
  private final UsbInterface data;
  private UsbEndpoint in;
  private UsbEndpoint out;
  private UsbDeviceConnection connection;
  private UsbRequest request;
  private UsbEndpoint notify;
  private UsbRequest status;
  private ByteBuffer statusBuffer;
  private volatile boolean cd;
  private volatile boolean dsr;
  private volatile boolean ri;
  private ByteBuffer readBuffer;
  private boolean queued;
  private boolean dtr;
  private boolean rts;

  c_2(UsbDevice device, UsbInterface control, UsbInterface data) {
    this.device = device;
    this.control = control;
    this.data = data;
    for (int i = 0; i < data.getEndpointCount(); i++) {
      UsbEndpoint endpoint = data.getEndpoint(i);
      if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
      if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
      else out = endpoint;
    }
    for (int i = 0; i < control.getEndpointCount(); i++) {
      UsbEndpoint endpoint = control.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.getDirection() == UsbConstants.USB_DIR_IN) notify = endpoint;
    }
  }

  boolean hasEndpoints() {
    return in != null && out != null;
  }

  /**
   * Opens the device, claims the control and data interfaces and starts the notification request
   * (before the IN request: Robolectric's connection hands incoming data to the last request set up)
   * and the IN request.
   */
  public void a(UsbManager manager) throws IOException {
    connection = manager.openDevice(device);
    if (connection == null) {
      throw new IOException("Could not open device " + device.getDeviceName());
    }
    if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true)) {
      h();
      throw new IOException("Could not claim the interfaces of " + device.getDeviceName());
    }
    if (notify != null) {
      status = new UsbRequest();
      statusBuffer = ByteBuffer.allocate(Math.max(10, notify.getMaxPacketSize()));
      if (!status.initialize(connection, notify)) {
        h();
        throw new IOException("Could not start the notifications of " + device.getDeviceName());
      }
      // Queued once from a thread of its own, as a host whose queue() waits for the packet (as
      // Robolectric's does) would hold up open(); the reader queues it again after each one.
      UsbRequest first = status;
      ByteBuffer buffer = statusBuffer;
      new Thread(() -> {
        try {
          first.queue(buffer);
        } catch (RuntimeException e) {
          // the port was closed first
        }
      }).start();
    }
    request = new UsbRequest();
    if (!request.initialize(connection, in)) {
      h();
      throw new IOException("Could not start reading " + device.getDeviceName());
    }
    readBuffer = ByteBuffer.allocate(in.getMaxPacketSize());
    queued = false;
  }

  /**
   * Sets the line coding: baud rate, data bits (5-8), parity (0 none, 1 odd, 2 even, 3 mark,
   * 4 space) and stop bits (1, 2, or 3 for 1.5).
   */
  public void a(int baud, int dataBits, int parity, int stopBits) throws IOException {
    int format = stopBits == 1 ? 0 : stopBits == 3 ? 1 : stopBits == 2 ? 2 : -1;
    if (baud <= 0 || dataBits < 5 || dataBits > 8 || parity < 0 || parity > 4 || format < 0) {
      throw new IllegalArgumentException("Bad line coding " + baud + "," + dataBits + "," + parity + "," + stopBits);
    }
    byte[] coding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
        (byte) format, (byte) parity, (byte) dataBits};
    control(SET_LINE_CODING, 0, coding);
  }

  /** Writes length bytes of buf to the bulk OUT endpoint; returns the count written. */
  public int a(byte[] buf, int length, int timeoutMs) throws IOException {
    int offset = 0;
    while (offset < length) {
      int n = connection.bulkTransfer(out, buf, offset, length - offset, timeoutMs);
      if (n <= 0) {
        throw new IOException("Write failed after " + offset + " of " + length + " bytes");
      }
      offset += n;
    }
    return offset;
  }

  /**
   * Waits up to timeoutMs for data from the bulk IN endpoint and copies it into dest; returns the
   * count, 0 on timeout or when a notification came instead. Throws when the wait fails (device
   * gone). Called by the I/O manager's thread only.
   */
  public int read(byte[] dest, int timeoutMs) throws IOException {
    UsbRequest current = request;
    if (current == null) {
      throw new IOException("Port closed");
    }
    if (!queued) {
      readBuffer.clear();
      if (!current.queue(readBuffer)) {
        throw new IOException("Reading failed");
      }
      queued = true;
    }
    UsbRequest done;
    try {
      done = connection.requestWait(timeoutMs);
    } catch (TimeoutException e) {
      return 0;
    }
    if (done == null) {
      throw new IOException("Reading failed");
    }
    if (done == status) {
      serialState();
      return 0;
    }
    if (done != current) {
      return 0;
    }
    queued = false;
    int n = Math.min(readBuffer.position(), dest.length);
    readBuffer.flip();
    readBuffer.get(dest, 0, n);
    return n;
  }

  /**
   * Closes the port: ends the IN and notification requests, releases the interfaces and closes the
   * connection.
   */
  public void h() throws IOException {
    // Closing a port that is already closed does nothing in this stub, whereas the library's close
    // fails with an IOException.
    a = false;
    if (request != null) {
      request.close();
      request = null;
    }
    if (status != null) {
      status.close();
      status = null;
    }
    if (connection != null) {
      connection.releaseInterface(data);
      connection.releaseInterface(control);
      connection.close();
      connection = null;
    }
  }

  /** DTR on or off. */
  public void a(boolean on) throws IOException {
    dtr = on;
    controlLines();
  }

  /** RTS on or off. */
  public void b(boolean on) throws IOException {
    rts = on;
    controlLines();
  }

  /** CTS: SERIAL_STATE has no CTS bit, so false. */
  public boolean a() {
    return false;
  }

  /** DSR: bit 1 of the last SERIAL_STATE. */
  public boolean b() {
    return dsr;
  }

  /** DTR: the value last set. */
  public boolean c() {
    return dtr;
  }

  /** RI: bit 3 of the last SERIAL_STATE. */
  public boolean d() {
    return ri;
  }

  /** CD: bit 0 (DCD) of the last SERIAL_STATE. */
  public boolean e() {
    return cd;
  }

  /**
   * Takes the modem lines from a SERIAL_STATE notification (bmRequestType 0xA1, bNotification 0x20,
   * the state in the 2 bytes after the 8-byte header) and queues the notification request again.
   */
  private void serialState() {
    if (statusBuffer.position() >= 10 && (statusBuffer.get(0) & 0xff) == 0xA1 && statusBuffer.get(1) == 0x20) {
      int state = statusBuffer.get(8) & 0xff;
      cd = (state & 1) != 0;
      dsr = (state & 2) != 0;
      ri = (state & 8) != 0;
    }
    statusBuffer.clear();
    status.queue(statusBuffer);
  }

  private void controlLines() throws IOException {
    control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
  }

  private void control(int requestCode, int value, byte[] buf) throws IOException {
    if (connection == null) {
      throw new IOException("Port closed");
    }
    int length = buf == null ? 0 : buf.length;
    if (connection.controlTransfer(REQUEST_TYPE, requestCode, value, control.getId(), buf, length, 5000) < 0) {
      throw new IOException("Control request " + requestCode + " failed");
    }
  }
}
