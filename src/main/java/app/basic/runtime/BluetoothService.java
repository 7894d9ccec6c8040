package app.basic.runtime;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Serial byte stream over Bluetooth RFCOMM, with a receive thread that buffers input. The state
 * codes set here are: 0 no adapter, 1 idle, 2 listening, 3 connecting, 4 connected, 5 streams
 * could not be opened, 6 adapter off.
 */
public class BluetoothService {

	// Debugging
	private static final String TAG = "BluetoothService";

	// Member fields
	public final BluetoothAdapter adapter;

	public AcceptThread acceptThread;

	public ConnectedThread connectedThread;

	public ConnectThread connectThread;

	public int state;

	public int timeout;

	public UUID serviceUuid = null;

	public BluetoothDevice device = null;

	public BluetoothSocket socket = null;

	public InputStream inputStream = null;

	public OutputStream outputStream = null;

	public String pendingError = null;

	public byte[] writeBuffer = null;

	public int writeIndex;

	public int length;

	public boolean skipLf;

	/**
	 * Returns true when the adapter is already in the requested state, and false when the device
	 * has no adapter. Otherwise it returns the result of enable() or disable(), which only starts
	 * the change.
	 */
	public static boolean setAdapterEnabled(boolean enabled) {
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		if (defaultAdapter == null)
			return false;

		if (enabled) {
			if (!defaultAdapter.isEnabled())
				return defaultAdapter.enable();
		} else {
			if (defaultAdapter.isEnabled())
				return defaultAdapter.disable();
		}
		return true;
	}

	public BluetoothService() {
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		// No adapter gives 0, an enabled adapter gives 1 and a disabled adapter gives 6.
		this.state = adapter == null ? 0 : adapter.isEnabled() ? 1 : 6;
		this.pendingError = null;
		// This is the default service UUID for both listen() and connect(). setServiceUuid must be
		// called before either of them for its value to be used.
		this.serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	}

	/**
	 * Return the current connection state.
	 */
	public synchronized int getState() {
		return this.state;
	}

	public synchronized void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 *
	 * @param socket
	 *            The BluetoothSocket on which the connection was made
	 * @param device
	 *            The BluetoothDevice that has been connected
	 */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {

		// Cancel the thread that completed the connection
		if (this.connectThread != null) {
			connectThread.cancel();
			this.connectThread = null;
		}

		// Cancel the accept thread
		if (this.acceptThread != null) {
			// When this is called from AcceptThread.run it cancels the calling thread itself.
			// Closing its server socket ends that thread's loop once this method returns.
			this.acceptThread.cancel();
			this.acceptThread = null;
		}

		this.device = device;
		this.socket = socket;
		this.inputStream = null;
		this.outputStream = null;

		// The streams must be set before ConnectedThread starts, because its loop ends as soon as
		// inputStream is null.
		try {
			this.inputStream = socket.getInputStream();
			this.outputStream = socket.getOutputStream();
		} catch (IOException e) {
			setError(e.toString());
			try {
				socket.close();
			} catch (IOException e2) {
			}
			this.socket = null;
			this.inputStream = null;
			this.outputStream = null;
			// State 5 marks a socket whose streams could not be opened. No reader thread is
			// started for it.
			setState(5);
			return;
		}
		// Start the thread that reads from the connection
		this.connectedThread = new ConnectedThread();
		this.connectedThread.start();
		setState(4);
	}

	public synchronized void setServiceUuid(String uuid) {
		this.serviceUuid = UUID.fromString(uuid);
	}

	/**
	 * Returns the pending error and clears it, or returns "" when there is none.
	 */
	public synchronized String takeError() {
		if (this.pendingError == null)
			return "";

		String error = this.pendingError;
		this.pendingError = null;
		return error;
	}

	public synchronized String readChars(int n) {
		if (!isConnected())
			return "";

		// Waits up to timeout ms for n characters, spinning without sleeping. After the deadline
		// take() returns whatever is buffered, which may be fewer than n characters or "".
		long deadline = System.currentTimeMillis() + this.timeout;
		while (this.state == 4) {
			try {
				if (this.connectedThread.available() >= n || System.currentTimeMillis() > deadline)
					return this.connectedThread.take(n);
				else
					continue;
			} catch (Exception e) {
			}
		}
		// Reached when the state leaves 4, for example after a read error sets it to 2.
		return "";
	}

	public synchronized boolean connect(String address) {
		// Cancel any thread currently running a connection
		disconnect();

		BluetoothDevice device;
		try {
			// disconnect() has already set state 1. A rejected address therefore returns false
			// with the previous connection already gone.
			device = this.adapter.getRemoteDevice(address);
		} catch (Exception e) {
			return false;
		}

		// A CR received on an earlier connection must not swallow the first LF of this one.
		this.skipLf = false;
		// Start the thread to connect with the given device
		this.connectThread = this.new ConnectThread(device);
		this.connectThread.start();
		// The state stays 3 until ConnectThread either calls connected() (4) or falls back to
		// listening (2).
		setState(3);
		return true;

	}

	public final synchronized void setState(int state) {
		this.state = state;
	}

	public synchronized boolean isConnected() {
		return this.state == 4;
	}

	/**
	 * Write the low byte of each character to the output stream
	 *
	 * @param text
	 *            The characters to write
	 */
	public synchronized boolean write(String text) {
		if (!isConnected())
			return false;

		if (this.outputStream == null)
			return false;

		// Empty text writes nothing and still reports success.
		if (text.length() > 0) {
			try {
				this.length = text.length();
				// writeBuffer is reused across calls and only ever grows. disconnect() drops it.
				if (this.writeBuffer == null)
					this.writeBuffer = new byte[length];
				if (this.writeBuffer.length < this.length)
					this.writeBuffer = new byte[this.length];
				// Only the low 8 bits of each char are sent: 'A' (0x41) gives 0x41, and U+20AC
				// gives 0xAC.
				for (this.writeIndex = 0; writeIndex < this.length; writeIndex++)
					this.writeBuffer[this.writeIndex] = (byte) (text.charAt(writeIndex) & 255);
				this.outputStream.write(this.writeBuffer, 0, this.length);
			} catch (IOException e) {
				setError(e.toString());
				return false;
			} catch (Exception e) {
				// Other exceptions fail without recording an error.
				return false;
			}
		}
		return true;
	}

	public synchronized String getDeviceName() {
		if (this.device == null)
			return "";
		return this.device.getName();
	}

	public synchronized boolean writeLine(String text) {
		return write(text+"\n");
	}

	public synchronized String getDeviceAddress() {
		if (this.device == null)
			return "";
		return this.device.getAddress();
	}

	/**
	 * Sends the text as UTF-8 followed by '\n'. Unlike writeLine, empty text sends nothing, not
	 * even the newline.
	 */
	public synchronized boolean writeUtf8Line(String text) {
		if (!isConnected())
			return false;

		if (this.outputStream == null)
			return false;

		if (text.length() > 0) {
			try {
				byte[] bytes = text.getBytes("UTF-8");
				
				// One extra byte holds the newline: "é" encodes to C3 A9, so the 3 bytes C3 A9 0A
				// are written.
				this.length = bytes.length + 1;
				if (this.writeBuffer == null)
					this.writeBuffer = new byte[length];
				if (this.writeBuffer.length < this.length)
					this.writeBuffer = new byte[this.length];
				for (this.writeIndex = 0; writeIndex < bytes.length; writeIndex++)
					this.writeBuffer[this.writeIndex] = bytes[writeIndex];
				// After the loop writeIndex equals bytes.length, which is the slot reserved for
				// '\n'.
				this.writeBuffer[writeIndex] = '\n';
				this.outputStream.write(this.writeBuffer, 0, this.length);
			} catch (IOException e) {
				setError(e.toString());
				return false;
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	public synchronized void listen() {
		this.disconnect();
		this.skipLf = false;
		// disconnect() has just cleared acceptThread, so a new accept thread is always started
		// here.
		if (this.acceptThread == null) {
			this.acceptThread = this.new AcceptThread();
			this.acceptThread.start();
		}

		setState(2);
	}

	/**
	 * Stops the threads before closing the streams and socket, then leaves the state at 1. The
	 * reader thread is only flagged; its blocking read ends when inputStream is closed below.
	 * Close errors are recorded but do not stop the remaining steps.
	 */
	public synchronized void disconnect() {
		if (this.acceptThread != null) {
			this.acceptThread.cancel();
			this.acceptThread = null;
		}

		if (this.connectThread != null) {
			this.connectThread.cancel();
			this.connectThread = null;
		}

		if (this.connectedThread != null) {
			this.connectedThread.cancelled = true;
			this.connectedThread = null;
		}

		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException e) {
				setError(e.toString());
			}
			this.inputStream = null;
		}

		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException e) {
				setError(e.toString());
			}
			this.outputStream = null;
		}

		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) {
				setError(e.toString());
			}
			this.socket = null;
		}

		this.device = null;
		this.writeBuffer = null;
		setState(1);
	}

	/**
	 * Record an error unless one is already pending; null clears it.
	 *
	 * @param text
	 */
	public final synchronized void setError(String text) {
		if (this.pendingError == null || text == null)
			this.pendingError = text;
	}

	/**
	 * This thread listens for incoming connections until connected, cancelled or the server socket fails.
	 */
	public class AcceptThread extends Thread {
		// The local server socket
		public BluetoothServerSocket serverSocket = null;

		public boolean cancelled = false;

		public AcceptThread() {
			this.cancelled = false;
		}

		@Override
		public void run() {
			this.setName("AcceptThread");
			// Listen to the server socket if we're not connected
			while (BluetoothService.this.state != 4 && !cancelled) {
				// The server socket is created inside the loop. A failed attempt is recorded and
				// retried after 500 ms until the thread is cancelled or a connection is made.
				BluetoothServerSocket server = this.serverSocket;
				if (server == null) {
					try {
						BluetoothServerSocket created = BluetoothService.this.adapter.listenUsingRfcommWithServiceRecord("ExampleBluetoothService",
								BluetoothService.this.serviceUuid);
						synchronized (BluetoothService.this) {
							// A cancel() that came while the socket was made closes it here.
							this.serverSocket = created;
							if (this.cancelled)
								cancel();
						}
					} catch (IOException e) {
						setError(e.toString());
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							continue;
						}
					}
					continue;
				}
				BluetoothSocket socket = null;
				try {
					// This is a blocking call and will only return on a
					// successful connection or an exception
					socket = server.accept();
				} catch (IOException e) {
					setError(e.toString());
					// Any accept failure ends the thread, including the failure caused by cancel()
					// closing the server socket.
					break;
				}

				// If a connection was accepted
				if (socket != null) {
					synchronized (BluetoothService.this) {
						// Only states 2 and 3 take the socket over. In states 1 and 4 it is closed
						// at once.
						switch (BluetoothService.this.state) {
						case 2:
						case 3:
							// Normal situation.
							BluetoothService.this.connected(socket, socket.getRemoteDevice());
							break;
						case 1:
						case 4:
							// Either not ready or already connected.
							// Terminate new socket.
							try {
								socket.close();
							} catch (IOException e) {
								setError(e.toString());
							}
							break;
						}
					}
				}
			}
		}

		public void cancel() {
			// Checked by the loop, so no new server socket is created after this one is closed.
			this.cancelled = true;
			if (this.serverSocket != null) {
				try {
					this.serverSocket.close();
				} catch (IOException e) {
					setError(e.toString());
				}

			}
			this.serverSocket = null;

		}
	}

	/**
	 * This thread runs while attempting to make an outgoing connection with a device. It runs straight through; the connection either succeeds or fails.
	 */
	public class ConnectThread extends Thread {

		/**
		 * Runs on the caller's thread inside connect() and stores the device and the new socket in
		 * the service fields. If socket creation fails the field stays null, and run() falls back to
		 * listening without connecting.
		 */
		public ConnectThread(BluetoothDevice device) {
			BluetoothService.this.device = device;
			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice
			BluetoothSocket socket = null;
			BluetoothService.this.socket = null;
			try {
				socket = device.createRfcommSocketToServiceRecord(BluetoothService.this.serviceUuid);
			} catch (Exception e) {
				setError(e.toString());
			}

			BluetoothService.this.socket = socket;
		}

		@Override
		public void run() {
			this.setName("ConnectThread");

			// Cancel discovery
			if (BluetoothService.this.adapter == null)
				return;
			// An ongoing device discovery slows down connect().
			BluetoothService.this.adapter.cancelDiscovery();

			// Make a connection to the BluetoothSocket
			BluetoothSocket socket = BluetoothService.this.socket;
			if (socket == null) {
				synchronized (BluetoothService.this) {
					// Like a failed connect, unless disconnect() or a newer connect() came first.
					if (BluetoothService.this.connectThread == this)
						BluetoothService.this.listen();
				}
				return;
			}

			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				socket.connect();
			} catch (Exception e) {
				synchronized (BluetoothService.this) {
					// After disconnect() or a newer connect() cancelled this thread, the state and
					// socket they set stay.
					if (BluetoothService.this.connectThread != this)
						return;
				}

				// A failed outgoing connection falls back to listening for incoming ones.
				setState(2);
				setError(e.toString());

				try {
					if (BluetoothService.this.socket != null)
						BluetoothService.this.socket.close();
				} catch (Exception e1) {
					setError(e1.toString());
				}
				BluetoothService.this.listen();
				return;
			}

			// and start the connected thread
			synchronized (BluetoothService.this) {
				// Cleared under the service lock before connected() runs. Otherwise connected()
				// would cancel this thread, and cancel() closes the socket field, which is the
				// socket being handed over.
				BluetoothService.this.connectThread = null;
			}
			BluetoothService.this.connected(BluetoothService.this.socket, BluetoothService.this.device);
		}

		public void cancel() {

			// Closes the shared socket so that a blocking connect() in run() throws.
			try {
				if (BluetoothService.this.socket != null)
					BluetoothService.this.socket.close();
			} catch (Exception e) {
				setError(e.toString());
			}
		}
	}

	/**
	 * This thread runs during a connection with a remote device. It buffers all incoming data.
	 */
	public class ConnectedThread extends Thread {
		/**
		 * Cap on buffered input characters. At or above it the thread stops reading and records
		 * "Read Buffer Overflow" until a reader takes data.
		 */
		private static final int BUFFERSIZE = 16384;

		public boolean cancelled = false;

		public byte[] readBuffer = new byte[BUFFERSIZE];

		public StringBuffer inputBuffer = new StringBuffer();

		public int available() {
			try {
				if (this.inputBuffer != null)
					return this.inputBuffer.length();
				else
					return 0;
			} catch (Exception e) {
				setError(e.toString());
				return 0;
			}
		}

		@Override
		public void run() {
			Log.i(TAG, "BEGIN mConnectedThread");
			int bytes;

			// Keep listening to the InputStream while connected
			while (BluetoothService.this.inputStream != null && !this.cancelled) {
				try {
					if (this.inputBuffer.length() >= BUFFERSIZE)
						setError("Read Buffer Overflow");
					else {
						// Read from the InputStream
						bytes = BluetoothService.this.inputStream.read(this.readBuffer, 0, BUFFERSIZE);
						// -1: the peer hung up, which ends the link like a read error
						if (bytes < 0)
							throw new IOException("Connection closed by peer");

						if (bytes > 0)
							synchronized (this) {
								for (int i = 0; i < bytes; i++)
									// Convert to special c0-c255
									this.inputBuffer.append((char) (this.readBuffer[i] & 255));
							}
						continue;
					}
				} catch (IOException e) {
					// A read error or hang-up drops the service to state 2, so readers stop
					// returning data, and ends the thread; after disconnect() its state 1 stays.
					synchronized (BluetoothService.this) {
						if (!this.cancelled)
							BluetoothService.this.setState(2);
					}
					break;
				} catch (Exception e) {

				}
			}
			// available() reports 0 once these are null.
			this.readBuffer = null;
			this.inputBuffer = null;
		}

		/**
		 * Returns at most n chars: with "abcde" buffered, take(3) gives "abc" and leaves "de".
		 */
		public String take(int n) {
			if (this.inputBuffer.length() < 1)
				return "";

			synchronized (this) {
				n = Math.min(this.inputBuffer.length(), n);
				char[] taken = new char[n];
				this.inputBuffer.getChars(0, n, taken, 0);
				this.inputBuffer.delete(0, n);
				return new String(taken);
			}
		}

		public String takeAll() {
			if (this.inputBuffer.length() > 0) {
				synchronized (this) {
					String taken = this.inputBuffer.toString();
					this.inputBuffer = new StringBuffer();
					return taken;
				}
			} else
				return "";
		}
	}

	public synchronized String readAll() {
		if (!isConnected())
			return "";
		try {
			if (this.connectedThread.available() > 0)
				return this.connectedThread.takeAll();
			return "";
		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Reads until CR, LF or the timeout. CR LF counts as one break because skipLf drops the LF
	 * after a CR, even when it arrives in the next call. For example, "ab\r\ncd" yields "ab" and
	 * then "cd". An empty line and a timeout both return "".
	 */
	public synchronized String readLine() {
		if (!isConnected())
			return "";

		String received;
		char c;
		long deadline = System.currentTimeMillis() + this.timeout;
		StringBuffer text = new StringBuffer();
		while (true) {
			// Each readChars(1) may itself wait up to the full timeout, so one call can run past
			// the deadline.
			received = readChars(1);
			if (received.length() == 1) {
				c = received.charAt(0);
				
				if (this.skipLf && c == '\n') {
					// It's a \r\n
				}
				
				else if (c == '\n' || c == '\r') {
					if (c == '\r')
						this.skipLf = true;
					if (text.length() > 0)
						return text.toString();
					else
						return "";
				} else {
					text.append(c);
				}
				// Whatever char follows a CR, the pending LF skip ends here.
				this.skipLf = false;
			}
			if (System.currentTimeMillis() > deadline)
				break;
		}
		if (text.length() > 0)
			return text.toString();
		else
			return "";
	}

	public synchronized String readLineUtf8() {
		if (!isConnected())
			return "";

		String text = readLine();
		if (text.length() < 1)
			return "";

		// Each char holds one received byte
		byte[] bytes = text.getBytes(Charset.forName("ISO-8859-1"));
		try {
			// Received bytes C3 A9 arrive as "Ã©". Their ISO-8859-1 bytes, C3 A9, then decode as
			// UTF-8 to "é".
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			setError(e.toString());
			return "";
		}
	}

}
