/*
 * Reads from a region of a byte array and reports positions relative to the region's start. It
 * hands out sub-streams that share the same array, as JavaMail's SharedInputStream expects.
 */
package io.slice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.internet.SharedInputStream;

public class SliceInputStream extends ByteArrayInputStream implements SharedInputStream {

    public int startOffset = 0;

    public SliceInputStream(final byte[] buffer) {
        super(buffer);
    }

    public SliceInputStream(final byte[] buffer, final int offset, final int length) {
        super(buffer, offset, length);
        this.startOffset = offset;
    }

    @Override
    public long getPosition() {
        // With offset 10 and pos 15, getPosition returns 5.
        return this.pos - this.startOffset;
    }

    @Override
    public InputStream newStream(long start, long length) {
        if (start < 0) {
            throw new IllegalArgumentException("start < 0");
        }
        if (length == -1) {
            // -1 means up to the end of this stream's region, since count is the region's end
            // index in the array.
            length = this.count - this.startOffset;
        }
        // The new region runs from start to length, so "length" acts as an end position: newStream(4,
        // 10) spans 6 bytes.
        return new SliceInputStream(this.buf, this.startOffset + (int) start, (int) (length - start));
    }
}
