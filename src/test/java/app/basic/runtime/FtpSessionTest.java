/*
 * Tests FtpSession against an in-process fake FTP server holding one home directory with one file.
 * Each test starts the server on a loopback port picked by the system, and the session is
 * disconnected and the server stopped afterwards. One test logs in and checks the directory and
 * file listing the session stores; the other uses a wrong password and checks that the session is
 * dropped.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FtpSessionTest {
	private final FakeFtpServer server = new FakeFtpServer() {
		{
			// Binding only to loopback keeps the fake server off other network interfaces.
			serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
	};
	private final FtpSession ftp = new FtpSession();

	@Before
	public void startServer() throws InterruptedException {
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/home"));
		files.add(new FileEntry("/home/data.txt", "1,2,3"));
		server.setFileSystem(files);
		server.addUserAccount(new UserAccount("user", "secret", "/home"));
		// Port 0 lets the system pick a free port; getServerControlPort then returns the real one.
		server.setServerControlPort(0);
		server.start();
		// start returns before the server is ready, so this waits up to about five seconds for it.
		for (int i = 0; i < 250 && !server.isStarted(); i++) {
			Thread.sleep(20);
		}
	}

	@After
	public void stopServer() {
		// Disconnecting first closes the client side before the server goes away, including after
		// a failed login.
		ftp.disconnect();
		server.stop();
	}

	@Test(timeout = 20000)
	public void connectsAndReadsDirectoryAndListing() {
		assertTrue(ftp.connect("127.0.0.1", server.getServerControlPort(), "user", "secret", 5000));
		assertTrue(ftp.isConnected());
		assertEquals("/home", ftp.passiveReply);
		assertEquals(1, ftp.entries.length);
		assertEquals("data.txt", ftp.entries[0].getName());
		// The size is the length of the content "1,2,3", five characters.
		assertEquals(5, ftp.entries[0].getSize());
		assertTrue(ftp.disconnect());
		assertFalse(ftp.isConnected());
	}

	@Test(timeout = 20000)
	public void refusedLoginClosesTheConnection() {
		assertFalse(ftp.connect("127.0.0.1", server.getServerControlPort(), "user", "wrong", 5000));
		// After the refused login the session field is cleared and state reads 3.
		assertEquals(3, ftp.state);
		assertNull(ftp.session);
	}
}
