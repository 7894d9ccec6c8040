// Stand-in for the USB serial driver library's I/O manager (usb-serial-for-android, not served by
// Maven Central), under the names UsbSerialLink calls: a Runnable that reads the port until it is
// stopped or the port fails (a failure is logged), handing each chunk to the listener.
package b.a.a.a.b;

import android.util.Log;

import b.a.a.a.a.c_2;

import java.util.Arrays;

public class a_2 implements Runnable {
  /** Receives the data read from the port. */
  public interface a_3 {
    void a(byte[] data);
  }

  private static final int READ_TIMEOUT_MS = 200;

  private final c_2 port;
  private final a_3 listener;
  private volatile boolean running = true;

  public a_2(c_2 port, a_3 listener) {
    this.port = port;
    this.listener = listener;
  }

  @Override
  public void run() {
    byte[] chunk = new byte[16384];
    // The library passes a read failure to the listener's error callback; this stub only logs it.
    try {
      while (running) {
        int n = port.read(chunk, READ_TIMEOUT_MS);
        if (n > 0 && running) {
          listener.a(Arrays.copyOf(chunk, n));
        }
      }
    } catch (Exception e) {
      // the port was closed or failed: reading ends
      Log.w("UsbSerial", "Reading ended: " + e, e);
    }
  }

  /** Stops the loop after the read in progress. */
  public void b() {
    running = false;
  }
}
