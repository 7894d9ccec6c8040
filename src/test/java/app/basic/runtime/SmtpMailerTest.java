/*
 * Sends mail through SmtpMailer to a GreenMail SMTPS server on a loopback port and reads back what
 * arrived, then checks that a mailer with no recipients refuses to send. The mailer helper fills
 * each public field the sender reads. It gives the plain and SSL port the same value, so the test
 * server is reached either way.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmtpMailerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static SmtpMailer mailer(int port) {
		SmtpMailer mailer = new SmtpMailer("user", "secret");
		mailer.host = "127.0.0.1";
		mailer.port = String.valueOf(port);
		mailer.sslPort = mailer.port;
		mailer.fromAddress = "from@localhost";
		mailer.recipients = new String[] {"to@localhost"};
		mailer.subject = "Report";
		mailer.body = "See the file.";
		return mailer;
	}

	@Test(timeout = 30000)
	public void sendsMessageWithAttachmentOverTls() throws Exception {
		// GreenMail's certificate is self-signed; this must precede the JVM's first TLS use
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
		// Robolectric tests run before this one in the same JVM put Conscrypt first, and GreenMail's server can't start on it
		java.security.Provider conscrypt = Security.getProvider("Conscrypt");
		Security.removeProvider("Conscrypt");
		// Port 0 lets GreenMail pick a free port, which is read back after start and given to the
		// mailer.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		greenMail.start();
		try {
			// The account matches the credentials passed to the SmtpMailer constructor, so logging
			// in succeeds.
			greenMail.setUser("from@localhost", "user", "secret");
			File file = folder.newFile("data.txt");
			Files.write(file.toPath(), "1,2,3".getBytes(StandardCharsets.US_ASCII));
			SmtpMailer mailer = mailer(greenMail.getSmtps().getPort());
			mailer.attachFile(file.getPath());

			// Two sends from one mailer; the loop below checks both messages alike, so the second
			// must build the same two-part message as the first.
			assertTrue(mailer.send());
			assertTrue(mailer.send());
			assertTrue(greenMail.waitForIncomingEmail(10000, 2));
			for (MimeMessage message : greenMail.getReceivedMessages()) {
				assertEquals("Report", message.getSubject());
				assertEquals("to@localhost", message.getRecipients(Message.RecipientType.TO)[0].toString());
				MimeMultipart parts = (MimeMultipart) message.getContent();
				// the second send carries the text once, like the first
				assertEquals(2, parts.getCount());
				// The attachment comes first with its file name and bytes, and the text body
				// second.
				assertEquals("data.txt", parts.getBodyPart(0).getFileName());
				assertEquals("1,2,3", new String(parts.getBodyPart(0).getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
				assertEquals("See the file.", parts.getBodyPart(1).getContent());
			}
		} finally {
			greenMail.stop();
			// Conscrypt goes back at position 1, so the Robolectric tests that run later in this
			// JVM see the providers as before.
			if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
		}
	}

	@Test
	public void noRecipientIsRefused() throws Exception {
		// With recipients null, send returns false.
		SmtpMailer mailer = mailer(1);
		mailer.recipients = null;
		assertFalse(mailer.send());
	}
}
