/*
 * Runs LineBufferReader with buffers of a few characters, so that line breaks, marks and lines
 * fall across refills. readLine splits on CR, LF and CRLF. isEnd turns true as soon as the last
 * character is consumed, not on the next read. mark and reset keep their exact limit, and a
 * complete line from a pipe comes back without waiting for more input.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.StringReader;

import org.junit.Test;

public class LineBufferReaderTest {
	@Test
	public void linesEndAtCrLfAndCrLfUntilEof() throws IOException {
		// buffer of 4: breaks and lines cross refills
		LineBufferReader r = new LineBufferReader(new StringReader("abc\r\nd\re\nlong line\r\n\nlast"), 4);
		// The 4-char fill holds "abc\r" and the LF arrives in the next fill, yet the CRLF still
		// counts as one break, as the next line being "d" shows.
		assertEquals("abc", r.readLine(false));
		assertEquals("d", r.readLine(false));
		assertEquals("e", r.readLine(false));
		assertEquals("long line", r.readLine(false));
		// The lone LF after "long line\r\n" gives an empty line; isEnd stays false while "last" is
		// still unread.
		assertEquals("", r.readLine(false));
		assertFalse(r.isEnd());
		assertEquals("last", r.readLine(false));
		assertTrue(r.isEnd());
		// Past the end, readLine returns null, and isEnd still holds after close.
		assertNull(r.readLine(false));
		r.close();
		assertTrue(r.isEnd());
	}

	@Test
	public void eofFollowsTheLastCharOfAFile() throws IOException {
		LineBufferReader r = new LineBufferReader(new StringReader("ab\n"), 8);
		assertEquals('a', r.read());
		assertFalse(r.isEnd());
		// Taking the final LF with the rest of the line already sets isEnd, before any read
		// returns -1.
		assertEquals("b", r.readLine(false));
		assertTrue(r.isEnd());
		assertEquals(-1, r.read());
	}

	@Test
	public void resetReturnsToTheMarkAfterExactlyTheLimitOrTheEnd() throws IOException {
		LineBufferReader r = new LineBufferReader(new StringReader("abcdefgh"), 4);
		try {
			r.reset();
			fail();
		} catch (Exception e) {
			assertEquals("Stream not marked", e.getMessage());
		}
		// Reading exactly the 4 marked chars keeps the mark valid; later, mark(1) followed by two
		// reads goes one past the limit and the mark is lost.
		r.mark(4);
		char[] four = new char[4];
		assertEquals(4, r.read(four, 0, 4));
		r.reset();
		assertEquals('a', r.read());
		// skip(2) passes b and c, so the read after mark(1) gives d.
		assertEquals(2, r.skip(2));
		r.mark(1);
		assertEquals('d', r.read());
		assertEquals('e', r.read());
		try {
			r.reset();
			fail();
		} catch (Exception e) {
			assertEquals("Mark invalid", e.getMessage());
		}
		r = new LineBufferReader(new StringReader("xy"), 4);
		r.mark(4);
		assertEquals("xy", r.readLine(false));
		assertTrue(r.isEnd());
		// reset also clears the end state, since the marked text will be read again.
		r.reset();
		assertFalse(r.isEnd());
		assertEquals("xy", r.readLine(false));
	}

	@Test(timeout = 5000)
	public void completeLineFromLiveInputReturnsWithoutWaiting() throws IOException {
		PipedWriter w = new PipedWriter();
		// A PipedReader blocks when it is empty, so the timeout catches a readLine that waits to
		// fill its 64 chars instead of returning at the LF.
		LineBufferReader r = new LineBufferReader(new PipedReader(w), 64);
		w.write("hello\n");
		w.flush();
		assertEquals("hello", r.readLine(false));
		w.write("bye");
		w.close();
		// Once the writer closes, the unread "bye" keeps isEnd false until readLine takes it.
		assertFalse(r.isEnd());
		assertEquals("bye", r.readLine(false));
		assertTrue(r.isEnd());
	}
}
