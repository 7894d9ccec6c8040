/*
 * JUnit test that slices made by newStream nest and read on their own, without moving the stream
 * they were cut from.
 */
package io.slice;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SliceInputStreamTest {
	private static String rest(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
	}

	@Test
	public void readsASliceOfASlice() throws IOException {
		byte[] data = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		SliceInputStream region = new SliceInputStream(data, 2, 12);
		// the second argument is an end position inside the region, -1 its end
		SliceInputStream slice = (SliceInputStream) region.newStream(1, 9);
		// The slice starts at '3', so positions 2 up to 5 give "567".
		InputStream inner = slice.newStream(2, 5);
		// From slice position 2 ('5') to the slice's end ('a').
		SliceInputStream tail = (SliceInputStream) slice.newStream(2, -1);

		assertEquals("567", rest(inner));
		assertEquals('5', tail.read());
		// getPosition counts from the tail's own start, so one byte read gives 1.
		assertEquals(1, tail.getPosition());
		assertEquals("6789a", rest(tail));
		// Reading inner and tail left the slice at its start, so it still reads all eight bytes.
		assertEquals("3456789a", rest(slice));
	}
}
