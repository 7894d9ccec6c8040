// Stand-in for the USB serial driver library's list of driver kinds (usb-serial-for-android,
// not served by Maven Central), under the names UsbSerialLink calls: one kind, a CDC-ACM driver
// over android.hardware.usb.
package b.a.a.a.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public enum h {
  /**
   * Only a CDC-ACM kind exists here; the library also has drivers for other chip families, such as
   * FTDI.
   */
  CDC_ACM;

  /**
   * Returns a driver for a device with a CDC control interface (class 0x02) and a CDC data
   * interface (class 0x0A) that has a bulk IN and a bulk OUT endpoint, or null for any other
   * device.
   */
  public g a(UsbDevice device) {
    UsbInterface control = null;
    UsbInterface data = null;
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface usbInterface = device.getInterface(i);
      if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) {
        control = usbInterface;
      } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && data == null) {
        data = usbInterface;
      }
    }
    if (control == null || data == null) {
      return null;
    }
    c_2 port = new c_2(device, control, data);
    return port.hasEndpoints() ? new g(port) : null;
  }
}
