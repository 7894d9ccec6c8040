/*
 * Runs two SocketLink objects against each other over loopback. The server opens with mode 's' and
 * blocks in accept while the client opens with 'c'. Strings written with writeUTF are read back
 * with readUTF, which returns "" while nothing complete has arrived. Tests therefore poll,
 * stopping once state leaves 1. A hang-up gives state 3 and an accept timeout gives state 2.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class SocketLinkTest {
	private final SocketLink server = new SocketLink();
	private final SocketLink client = new SocketLink();

	@After
	public void closeLinks() {
		client.close();
		server.close();
	}

	/**
	 * Binds port 0 to learn a free loopback port, then closes it so the link can bind that port
	 * itself.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	/** Opens the server link in a second thread (open blocks in accept) and connects the client. */
	private void connect() throws Exception {
		int port = freePort();
		CompletableFuture<Boolean> accepted = CompletableFuture.supplyAsync(() -> server.open("", port, 's', 5000, 1000));
		// The client retries up to 100 times, 20 ms apart, because the server thread may not be
		// listening yet.
		for (int i = 0; i < 100 && !client.open("127.0.0.1", port, 'c', 1000, 1000); i++) {
			Thread.sleep(20);
		}
		// Waits up to 5 s for the server's open to return true.
		assertTrue(accepted.get(5, TimeUnit.SECONDS));
		assertTrue(client.isConnected());
	}

	/**
	 * Tries up to 250 times, 20 ms apart (about 5 s). It stops on the first text or when state is
	 * no longer 1, and returns "" if nothing came.
	 */
	private static String poll(SocketLink link) throws InterruptedException {
		String text = "";
		for (int i = 0; i < 250 && text.isEmpty() && link.state == 1; i++) {
			text = link.readUTF();
			Thread.sleep(text.isEmpty() ? 20 : 0);
		}
		return text;
	}

	@Test(timeout = 20000)
	public void clientAndServerExchangeStrings() throws Exception {
		connect();
		client.output.writeUTF("hello");
		client.output.flush();
		assertEquals("hello", poll(server));
		server.output.writeUTF("wörld");
		server.output.flush();
		assertEquals("wörld", poll(client));
		assertTrue(server.getRemoteAddress().endsWith("/127.0.0.1"));
	}

	@Test(timeout = 20000)
	public void messageWhoseRestComesAfterTheReadTimeoutStaysWhole() throws Exception {
		connect();
		// 0, 5 is writeUTF's two-byte big-endian length of 5, followed by only 2 of the 5 bytes.
		client.output.write(new byte[] {0, 5, 'h', 'e'});
		client.output.flush();
		for (int i = 0; i < 250 && server.input.available() == 0; i++) {
			Thread.sleep(20);
		}
		// With the message incomplete, readUTF gives "" after its read timeout, yet keeps the two
		// bytes, since the whole "hello" arrives once the rest is sent.
		assertEquals("", server.readUTF());
		client.output.write(new byte[] {'l', 'l', 'o'});
		client.output.flush();
		assertEquals("hello", poll(server));
	}

	@Test(timeout = 20000)
	public void peerHangUpLosesTheLink() throws Exception {
		connect();
		client.close();
		// The client's close reaches the server as end of stream, so poll returns "" and the link
		// moves to state 3.
		assertEquals("", poll(server));
		assertEquals(3, server.state);
		assertFalse(server.isConnected());
	}

	@Test(timeout = 20000)
	public void acceptTimeoutReleasesThePort() throws Exception {
		int port = freePort();
		// Accept waits 100 ms with no client, so open fails and the state becomes 2.
		assertFalse(server.open("", port, 's', 100, 100));
		assertEquals(2, server.state);
		// Binding the same port again would throw if the failed open had kept its server socket.
		new ServerSocket(port, 50, InetAddress.getLoopbackAddress()).close();
	}

	@Test(timeout = 20000)
	public void resetByPeerKeepsTheReadTimeout() throws Exception {
		connect();
		// SO_LINGER with 0 makes close send a TCP reset instead of a normal close.
		client.socket.setSoLinger(true, 0);
		client.close();
		for (int i = 0; i < 250 && server.error == null; i++) {
			server.readUTF();
			Thread.sleep(20);
		}
		assertTrue(server.error.contains("reset"));
		// The reset must leave the socket's read timeout at the 1000 ms that open set.
		assertEquals(1000, server.socket.getSoTimeout());
	}
}
