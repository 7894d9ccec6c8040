// Stand-in for the USB serial driver library's driver type (usb-serial-for-android, not served by
// Maven Central), under the names UsbSerialLink calls: a CDC-ACM device and its one port.
package b.a.a.a.a;

public class g {
  private final c_2 port;

  g(c_2 port) {
    this.port = port;
  }

  /** Port n of the device; a CDC-ACM device has only port 0. */
  public c_2 a(int n) {
    return n == 0 ? port : null;
  }
}
