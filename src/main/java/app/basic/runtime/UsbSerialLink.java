/*
 * Runs a serial link over one USB device picked by name: open takes the first driver any
 * b.a.a.a.a.h value yields, sets up port 0 and submits an ioTask, built with listener, to a
 * single-thread executor. listener stores each byte it is given as a char from 0 to 255 in
 * readBuffer, which the read methods drain. state 1 gates every operation, and error keeps the
 * first message until cleared.
 */
package app.basic.runtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialLink {
  public b.a.a.a.a.g driver;
  public b.a.a.a.a.c_2 port;
  /**
   * Set by open; bounds how long read and readLine wait and goes with each write.
   */
  public int timeoutMs;
  /**
   * Set when a line ended at \r, so a following \n, even in the next readLine call, is skipped as
   * the rest of \r\n.
   */
  public boolean lastWasCr;
  // state: 0 closed, 1 open, 2 open failed, 3 error
  public int state = 0;
  public String error = null;
  /**
   * Shared by every instance and by the static hasPermission, which answers false until some
   * constructor has set it.
   */
  public static UsbManager usbManager = null;
  public int pos;
  public int index;
  public int length;
  /**
   * Received characters, each 0 to 255; replaced by a fresh buffer on each open, so unread data is
   * dropped, and nulled by close.
   */
  public StringBuffer readBuffer;
  /**
   * Grows but never shrinks: after a 10-byte write, a 5-byte write reuses the 10-byte array and
   * only its first length bytes count.
   */
  public byte[] writeBuffer = null;

  /**
   * I/Oタスク実行用
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * I/Oタスク
   */
  public b.a.a.a.b.a_2 ioTask;

  public Context context;

  @SuppressLint("InlinedApi")
  public UsbSerialLink(Context context) {
    state = 0;
    setError(null);
    this.context = context;
    if(usbManager == null) {
      usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }
    lastWasCr = false;
  }

  /**
   * 最大length文字を読み取る。揃うかタイムアウトになるまで待つ。
   * @param length 最大文字数
   * @return 読み取った文字列
   */
  public synchronized String read(int length) {
    if(!isOpen()) return "";

    // Busy-waits until length characters are buffered or timeoutMs has passed, then takes at most
    // length from the front: with length 4 and "ABCDEF" buffered it returns "ABCD" and leaves
    // "EF".
    long endtime = System.currentTimeMillis() + timeoutMs;
    while (true) {
      if (state != 1) {
        return "";
      }
      try {
        if(readBuffer.length() >= length ||
           System.currentTimeMillis() > endtime)
        {
          if (readBuffer.length() < 1) {
            return "";
          }
          char[] out;
          synchronized (readBuffer) {
            int size;
            size = Math.min(readBuffer.length(), length);
            out = new char[size];
            readBuffer.getChars(0, size, out, 0);
            readBuffer.delete(0, size);
          }
          return new String(out);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * 各文字の下位8ビットをそのまま書き出す
   * @param data 書き出す文字列
   * @return 成否
   */
  public synchronized boolean write(String data) {
    if(!isOpen()) return false;

    if (port == null) {
      state = 3;
      return false;
    }
    // An empty string writes nothing and still returns true.
    if (data.length() > 0) {
      try {
        length = data.length();
        if (writeBuffer == null) {
          writeBuffer = new byte[length];
        }
        if (writeBuffer.length < length) {
          writeBuffer = new byte[length];
        }
        for (pos = 0; pos < length; pos++) {
          writeBuffer[pos] = (byte) (data.charAt(pos) & 0xff);
        }
        // The count goes with the buffer because the array can be longer than this message.
        port.a(writeBuffer, length, timeoutMs);
      } catch (Exception e) {
        // state 3 makes isOpen false, so later reads and writes fail until open succeeds again.
        state = 3;
        setError(e.toString());
        return false;
      }
    }
    return true;
  }

  /**
   * UTF-8で書き出し、末尾に改行(LF)を付ける
   * @param str 書き出す文字列
   * @return 成否
   */
  public synchronized boolean writeUtf8(String str) {
    if(!isOpen()) return false;

    if (port == null) {
      state = 3;
      return false;
    }
    if (str.length() > 0) {
      byte[] bytes;

      try {
        bytes = str.getBytes("UTF-8");

        length = bytes.length;
        // One extra byte for the LF: "é" encodes to 2 bytes, so length is 3.
        length++;
        if (writeBuffer == null) {
          writeBuffer = new byte[length];
        }
        if (writeBuffer.length < length) {
          writeBuffer = new byte[length];
        }
        for (pos = 0; pos < bytes.length; pos++) {
          writeBuffer[pos] = bytes[pos];
        }
        // After the copy, pos equals bytes.length, so the LF lands right after the text.
        writeBuffer[pos] = (byte)0x0A;
        port.a(writeBuffer, length, timeoutMs);

      } catch (Exception e) {
        state = 3;
        setError(e.toString());
        return false;
      }
    }
    return true;
  }

  public boolean open(String device_name, int baudrate, int bytesize, int parity, int stopbits, int timeoutms) {
    // Permission is checked first; an error message already pending is kept rather than replaced.
    if(!hasPermission(device_name)) {
      if(error == null) error = "No Permission";
      state = 2;
      return false;
    }
    readBuffer = new StringBuffer();

    lastWasCr = false;
    driver = null;
    // A port still open from an earlier open is closed before it is dropped.
    if(port != null) {
      try {
        port.h();
      } catch (Exception e) {

      }
    }
    port = null;

    // The previous task's b() is called and the reference dropped before any new task is made.
    if(ioTask != null) {
      ioTask.b();
      ioTask = null;
    }

    try {

      // 接続済みデバイスリスト
      HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
      for (UsbDevice usbDevice : deviceList.values()) {
        // Only the device whose name matches is used; if none matches, open fails below with
        // state 2 and no task starts.
        if(usbDevice.getDeviceName().equals(device_name) == false) continue;

        // 対応するドライバを順に試す
        for(b.a.a.a.a.h chip: b.a.a.a.a.h.values()){
          driver = chip.a(usbDevice);
          if (driver != null) break;
        }

        if(driver == null) {
          if(error == null) error = "No UsbSerialDriver available";
          state = 2;
          return false;
        }
        port = driver.a(0);
        if (port == null) {
          if(error == null) error = "No UsbSerialDriver available";
          state = 2;
          return false;
        }
        // 接続
        if (port.a) {
          throw new IllegalStateException("Port already open");
        }
        port.a(usbManager);
        port.a = true;
        // 接続設定
        port.a(baudrate,bytesize,parity,stopbits);

        timeoutMs = timeoutms;
        state = 1;
      }
    } catch (Exception e) {
      setError(e.toString());
      state = 2;
      if(port != null) {
        try {
          port.h();
        } catch (Exception e2) {

        }
      }
      return false;
    }

    // The task gets listener, the only code shown that fills readBuffer.
    if (port != null) {
      ioTask = new b.a.a.a.b.a_2(port, listener);
      executor.submit(ioTask);
    } else {
      if(error == null) error = "No such device";
      state = 2;
      return false;
    }

    return true;
  }

  /**
   * シリアル接続を閉じる。
   */
  public void close() {
    if (usbManager == null) return;
    if (port == null) return;
    try {
      // If h() throws, the error is kept and nothing is cleared, so close can be tried again.
      port.h();
    } catch (Exception e) {
      setError(e.toString());
      return;
    }

    // 保持変数のクリア
    if(ioTask != null) {
      ioTask.b();
      ioTask = null;
    }
    state = 0;
    setError(null);
    driver = null;
    port = null;
    readBuffer = null;
    writeBuffer = null;
  }

  /**
   * Answers for the first device whose name matches; no manager, no match or any exception gives
   * false.
   */
  public static boolean hasPermission(String device_name) {
    if(usbManager == null) return false;
    try {
      HashMap<String, UsbDevice> devices;
      devices = usbManager.getDeviceList();
      for(UsbDevice device: devices.values()) {
        if(device.getDeviceName().equals(device_name)) {
          return usbManager.hasPermission(device);
        }
      }
    } catch(Exception e) {
    }
    return false;
  }

  /**
   * エラーを設定
   * @param message エラーメッセージ
   */
  public void setError(String message) {
    // The first message sticks until null clears it: after "A" then "B", error is "A"; after null
    // it is null.
    if(error == null || message == null) {
      error = message;
    }
  }

  /**
   * DTR信号の ON/OFF を切り替える。
   * @param sw DTR信号の有無
   */
  public void setDtr(boolean sw) {
    if (usbManager == null) return;
    if (port == null) return;
    if(!isOpen()) return;
    // Failures are recorded but, unlike write, do not change state.
    try {
      port.a(sw);
    } catch (Exception e) {
      setError(e.toString());
    }
  }

  /**
   * RTS信号の ON/OFF を切り替える。
   * @param sw RTS信号の有無
   */
  public void setRts(boolean sw) {
    if (usbManager == null) return;
    if (port == null) return;
    if(!isOpen()) return;
    try {
      port.b(sw);
    } catch (Exception e) {
      setError(e.toString());
    }
  }

  /**
   * 開いているか
   * @return	true:接続中, false:接続無し
   */
  public boolean isOpen() {
    return state == 1;
  }

  public synchronized String readLine() {
    if (!isOpen())
      return "";
    long endtime = System.currentTimeMillis() + timeoutMs;
    StringBuffer strBuf = new StringBuffer();
    for (;;) {
      // a line ends at \r, \n or \r\n; the terminator is not returned
      String s = read(1);
      if (s.length() == 1) {
        char c = s.charAt(0);
        // Trace of "AB\r\nCD\n": the first call returns "AB" at \r with lastWasCr set; the next
        // skips the \n, clears the flag and returns "CD".
        if (!lastWasCr || c != '\n') {
          if (c == '\n' || c == '\r') {
            if (c == '\r')
              lastWasCr = true;
            if (strBuf.length() > 0)
              return strBuf.toString();
            return "";
          }
          strBuf.append(c);
        }
        lastWasCr = false;
      }
      // On the deadline, any partial text is returned without a terminator.
      if (System.currentTimeMillis() > endtime)
        break;
    }
    if (strBuf.length() > 0)
      return strBuf.toString();
    return "";
  }

  /**
   * UTF8対応
   * @return 読み取った行
   */
  public synchronized String readLineUtf8() {
    if(!isOpen()) return "";

    String str = readLine();
    if (str.length() < 1) { return ""; }
    // 受信した各文字は1バイトずつなので、そのままバイト列に戻す
    byte[] bin = str.getBytes(Charset.forName("ISO-8859-1"));
    try {
      // Malformed UTF-8 is replaced rather than thrown, so the catch only sees a charset failure.
      return new String(bin, "UTF-8");
    } catch (Exception e) {
      setError(e.toString());
    }
    return "";
  }

  /**
   * CR抜き
   * @param str 書き出す文字列
   * @return 成否
   */
  public synchronized boolean writeLine(String str) {
    // Adds LF only and goes through write, so each char keeps just its low 8 bits: "é" becomes one
    // byte, not its UTF-8 pair.
    return write(str + "\n");
  }

  /**
   * I/Oタスクからの受信データを読み取りバッファへ追加する
   */
  public final b.a.a.a.b.a_2.a_3 listener = new b.a.a.a.b.a_2.a_3() {
    @Override
    public void a(final byte[] data) {
      if(data == null || data.length <= 0) return;
      synchronized (readBuffer) {
        for(index = 0; index < data.length; index++) {
          // Masking makes each signed byte 0 to 255: byte -61 becomes char 195.
          readBuffer.append((char)(data[index] & 0xff));
        }
      }
    }
  };

  /**
   * Like isDsr, isDtr, isRi and isCd, this gives false when closed or on an exception, so only
   * error tells those apart from a real false.
   */
  public boolean isCts() {
    if (usbManager == null) return false;
    if (port == null) return false;
    if(!isOpen()) return false;
    try {
      return port.a();
    } catch (Exception e) {
      setError(e.toString());
    }
    return false;
  }
  public boolean isDsr() {
    if (usbManager == null) return false;
    if (port == null) return false;
    if(!isOpen()) return false;
    try {
      return port.b();
    } catch (Exception e) {
      setError(e.toString());
    }
    return false;
  }
  public boolean isDtr() {
    if (usbManager == null) return false;
    if (port == null) return false;
    if(!isOpen()) return false;
    try {
      return port.c();
    } catch (Exception e) {
      setError(e.toString());
    }
    return false;
  }
  public boolean isRi() {
    if (usbManager == null) return false;
    if (port == null) return false;
    if(!isOpen()) return false;
    try {
      return port.d();
    } catch (Exception e) {
      setError(e.toString());
    }
    return false;
  }
  public boolean isCd() {
    if (usbManager == null) return false;
    if (port == null) return false;
    if(!isOpen()) return false;
    try {
      return port.e();
    } catch (Exception e) {
      setError(e.toString());
    }
    return false;
  }
}
