/*
 * Exercises BluetoothService on Robolectric's shadow Bluetooth adapter and sockets: accepting a
 * peer, connecting out, line and raw reads, writes, and teardown. The service works on background
 * threads, so the tests poll with a bounded wait and read the thread and socket fields directly to
 * drive the shadow sockets. Bytes fed into a shadow socket's input reach the service's reader, and
 * bytes the service writes are read back from the shadow's output sink. Each test disconnects
 * before it ends.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
	private static final String PEER = "00:11:22:33:44:55";

	@Before
	public void enableAdapter() {
		// Both the granted connect permission and an enabled adapter are needed before each test;
		// one test then revokes the permission on purpose.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 250 times at 20 ms, about five seconds, then fails the test if the condition
		// still does not hold.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String sent(BluetoothSocket socket, int n) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the result shows the exact bytes sent.
		return new String(shadowOf(socket).getOutputStreamSink().readNBytes(n), StandardCharsets.ISO_8859_1);
	}

	/** Listens and lets the peer connect; returns the accepted socket. */
	private static BluetoothSocket accept(BluetoothService service) throws Exception {
		service.setTimeout(5000);
		service.listen();
		assertEquals(2, service.getState());
		BluetoothService.AcceptThread acceptThread = service.acceptThread;
		// The accept thread opens its server socket asynchronously; connecting a device before it
		// exists would have nothing to attach to.
		await(() -> acceptThread.serverSocket != null);
		BluetoothServerSocket serverSocket = acceptThread.serverSocket;
		BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER));
		await(service::isConnected);
		return socket;
	}

	@Test(timeout = 20000)
	public void listensReadsAndWrites() throws Exception {
		BluetoothService service = new BluetoothService();
		BluetoothSocket socket = accept(service);
		assertEquals(PEER, service.getDeviceAddress());
		// The two bytes after w are the UTF-8 form of é, so the plain line read and the UTF-8 line
		// read can be told apart.
		shadowOf(socket).getInputStreamFeeder().write("hello\r\nw\u00c3\u00a9\n".getBytes(StandardCharsets.ISO_8859_1));
		shadowOf(socket).getInputStreamFeeder().flush();
		assertEquals("hello", service.readLine());
		assertEquals("w\u00e9", service.readLineUtf8());
		assertTrue(service.writeLine("ok"));
		// writeLine appends a single newline, so exactly three bytes are expected.
		assertEquals("ok\n", sent(socket, 3));
		BluetoothService.ConnectedThread reader = service.connectedThread;
		service.disconnect();
		// Closing the input feed unblocks the reader thread so it can exit and the join below
		// succeeds.
		shadowOf(socket).getInputStreamFeeder().close();
		reader.join(5000);
		assertFalse(reader.isAlive());
		assertEquals(1, service.getState());
	}

	@Test(timeout = 20000)
	public void connectsAndWrites() throws Exception {
		BluetoothService service = new BluetoothService();
		assertTrue(service.connect(PEER));
		await(service::isConnected);
		BluetoothSocket socket = service.socket;
		assertTrue(service.write("A\u20ac"));
		// The euro sign arrives as the single byte 0xAC, as the assertion shows.
		assertEquals("A\u00ac", sent(socket, 2));
		shadowOf(socket).getInputStreamFeeder().write(new byte[] {'x', 'y'});
		shadowOf(socket).getInputStreamFeeder().flush();
		// Reading before both bytes have reached the connected thread could return only part of
		// the data.
		await(() -> service.connectedThread.available() == 2);
		assertEquals("xy", service.readAll());
		service.disconnect();
		shadowOf(socket).getInputStreamFeeder().close();
	}

	@Test(timeout = 20000)
	public void socketThatCannotBeMadeFallsBackToListening() throws Exception {
		// Security exceptions plus the revoked permission make socket creation fail; connect still
		// reports true and the service ends in state 2, the same state listen reports.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER)).setShouldThrowSecurityExceptions(true);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothService service = new BluetoothService();
		assertTrue(service.connect(PEER));
		await(() -> service.getState() == 2);
		service.disconnect();
	}

	@Test(timeout = 20000)
	public void disconnectWhileConnectingLeavesTheServiceIdle() throws Exception {
		// The blocked socket is made for the same device and the service's own UUID, so the
		// service's connect attempt waits on it; the thread's WAITING state marks that point.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER).createRfcommSocketToServiceRecord(new BluetoothService().serviceUuid);
		shadowOf(socket).blockConnect();
		BluetoothService service = new BluetoothService();
		assertTrue(service.connect(PEER));
		BluetoothService.ConnectThread connecting = service.connectThread;
		await(() -> connecting.getState() == Thread.State.WAITING);
		service.disconnect();
		connecting.join(5000);
		assertFalse(connecting.isAlive());
		assertEquals(1, service.getState());
	}

	@Test(timeout = 20000)
	public void peerHangUpEndsTheLink() throws Exception {
		BluetoothService service = new BluetoothService();
		BluetoothSocket socket = accept(service);
		BluetoothService.ConnectedThread reader = service.connectedThread;
		shadowOf(socket).getInputStreamFeeder().close();
		reader.join(5000);
		assertFalse(reader.isAlive());
		// A hang-up leaves the service in state 2, the value listen produced, and a later readLine
		// gives an empty string.
		assertEquals(2, service.getState());
		assertEquals("", service.readLine());
	}
}
