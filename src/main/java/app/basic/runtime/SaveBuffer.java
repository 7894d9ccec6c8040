/*
 * Static append helpers write numbers and int arrays into a StringBuilder as text. An instance
 * walks such a builder with position, reading one tab-separated token at a time, and a token that
 * does not parse reads as zero.
 */
package app.basic.runtime;

/**
 * Reads and writes the tab-separated tokens used to save and load values.
 */
public class SaveBuffer {

    public StringBuilder buffer;

    public int position = 0;

    public int separatorIndex = 0;

    /**
     * Compares character codes in order and returns the first difference, or else the length
     * difference, so comparing "ab" with "abc" gives -1.
     */
    public static int compareBuffers(StringBuilder bufferA, StringBuilder bufferB) {
        int diff, compared, originA, originB;
        compared = Math.min(bufferA.length(), bufferB.length());
        originA = originB = 0;
        while (originA < compared) {
            diff = bufferA.charAt(originA++) - bufferB.charAt(originB++);
            if (diff != 0) return diff;
        }
        return bufferA.length() - bufferB.length();
    }

    public SaveBuffer(StringBuilder b) {
        buffer = b;
    }

    /**
     * A value with no fractional part is written as a long, so 3.0 becomes "3". Other values, and
     * values too large for a long, go through appendTrimmedNumber, so 1e20 becomes "1E20".
     */
    public static StringBuilder appendDouble(StringBuilder b, double d) {
        long l = (long)d;
        if (l == d) b.append(Long.toString(l));
        else appendTrimmedNumber(b, Double.toString(d));
        return b;
    }

    public static StringBuilder appendFloat(StringBuilder b, float f) {
        appendTrimmedNumber(b, Float.toString(f));
        return b;
    }

    public static StringBuilder appendInt(StringBuilder b, int i) {
        b.append(Integer.toString(i));
        return b;
    }

    public static StringBuilder appendLong(StringBuilder b, long l) {
        b.append(Long.toString(l));
        return b;
    }

    /**
     * Strips trailing zeros from the mantissa, then a dangling '.' or ',', and keeps any exponent:
     * "2.50" gives "2.5" and "1.0E20" gives "1E20". Text shorter than two characters is appended
     * unchanged.
     */
    public static StringBuilder appendTrimmedNumber(StringBuilder b, String text) {
        int i, exponentIndex;
        String exponent, result;

        if (b == null) b = new StringBuilder();

        if (text.length() < 2) {
            b.append(text);
            return b;
        }

        exponentIndex = text.indexOf('e');
        if (exponentIndex == -1) exponentIndex = text.indexOf('E');

        if (exponentIndex > 1) {
            exponent = text.substring(exponentIndex);
            result = text.substring(0, exponentIndex);
        } else {
            exponent = "";
            result = text;
        }

        i = result.length() - 1;
        while (i > 0 && result.charAt(i) == '0') i--;

        if (i > 0) {
            if (result.charAt(i) == '.' || result.charAt(i) == ',') i--;
            b.append(result.substring(0, i + 1));
        } else {
            b.append(result);
        }

        b.append(exponent);

        return b;
    }

    /**
     * Writes the length and then each entry, tab-separated with no leading tab, so {2,3} gives
     * "2\t2\t3"; a null array writes nothing.
     */
    public static StringBuilder appendIntArray(StringBuilder b, int[] array) {
        if (b == null) b = new StringBuilder();
        if (array == null) return b;
        appendInt(b, array.length);
        for (int i : array) {
            b.append('\t');
            appendInt(b, i);
        }
        return b;
    }

    public boolean atEnd() {
        // Returns true past either end of the buffer, or when the current character is a tab,
        // which marks an empty token.
        if ((position < 0) || (position >= buffer.length()) || (buffer.charAt(position) == '\t'))
            return (true);
        return (false);
    }

    public String readToken() {
        String s;

        if (buffer.length() < 1 || position >= buffer.length()) return ("");

        // separatorIndex keeps the tab found by the last read; the final token runs to the end of
        // the buffer.
        separatorIndex = buffer.indexOf("\t", position);
        if (separatorIndex < 0) {
            s = buffer.substring(position, buffer.length());
            position = buffer.length();
            return (s);
        }
        s = buffer.substring(position, separatorIndex);
        position = separatorIndex + 1;
        return (s);
    }

    public boolean readBoolean() {
        return (readToken().equals("1"));
    }

    public int readInt() {
        try {
            return Integer.parseInt(readToken());
        } catch (Exception e) {
            return 0;
        }
    }

    public int peekInt() {
        int oldpos, i;

        oldpos = position;
        try {
            i = Integer.parseInt(readToken());
        } catch (Exception e) {
            i = 0;
        }
        // Only position is restored; separatorIndex keeps the value from this read.
        position = oldpos;

        return (i);
    }

    public long readLong() {
        try {
            return Long.parseLong(readToken());
        } catch (Exception e) {
            return 0L;
        }
    }

    public float readFloat() {
        try {
            return Float.parseFloat(readToken());
        } catch (Exception e) {
            return (0.0f);
        }
    }

    public int[] readIntArray() {
        int i, len;
        int[] array;

        len = readInt();
        // A missing or unparseable count reads as 0 and so yields null, as does any unparseable
        // entry. If the buffer ends early, the remaining entries stay 0.
        if (len < 1) return (null);

        array = new int[len];
        for (i = 0; i < len && position < buffer.length(); i++) {
            try {
                array[i] = Integer.parseInt(readToken());
            } catch (Exception e) {
                array = null;
                break;
            }
        }

        return (array);
    }

}
