package util.text;

/**
 * Fields of a text separated by one char.
 */
public final class WordUtils {
	/** The number of fields in text; an empty text has one (empty) field. */
	public static int countWords(String text, char separator) {
		// Fields are separators plus one, so "a,,b" counts 3 and a trailing separator adds an
		// empty last field.
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) count++;
		}
		return count;
	}

	/** Field n (from 0) of text, or "" when text has fewer fields. */
	public static String getWord(String text, int n, char separator) {
		int start = 0;
		for (int i = 0; i < n; i++) {
			start = text.indexOf(separator, start);
			if (start < 0) return "";
			// Step past the separator so the next search and the field start after it.
			start++;
		}
		int end = text.indexOf(separator, start);
		// The last field runs to the end of text.
		return end < 0 ? text.substring(start) : text.substring(start, end);
	}

	/** a and b joined by separator; an empty a gives b alone. */
	public static String joinWords(String a, String b, char separator) {
		return a.length() == 0 ? b : a + separator + b;
	}
}
