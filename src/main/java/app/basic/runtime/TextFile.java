package app.basic.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A text file opened for reading ("r") or writing ("w") in UTF-8; a relative path lies under the
 * storage folder.
 */
public class TextFile {
	public LineBufferReader reader;
	public Writer writer;

	public static boolean exists(String path) {
		return new File(FilePaths.toFullPath(path)).exists();
	}

	/** False when the file cannot be opened. */
	public boolean open(String path, String mode) {
		// An earlier file is closed first, so a TextFile holds at most one reader or one writer.
		close();
		try {
			// Any mode not starting with 'w' reads. Writing replaces an existing file's content.
			if (mode.startsWith("w"))
				writer = new OutputStreamWriter(new FileOutputStream(FilePaths.toFullPath(path)), "UTF-8");
			else
				reader = new LineBufferReader(new InputStreamReader(new FileInputStream(FilePaths.toFullPath(path)), "UTF-8"), 8192);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The next line without its end, or null at the end or when not open for reading. */
	public String readLine() {
		try {
			return reader == null ? null : reader.readLine(false);
		} catch (Exception e) {
			return null;
		}
	}

	public boolean write(String text) {
		try {
			// When not open for writing, this ends in the catch and gives false, like any I/O
			// failure.
			writer.write(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void close() {
		try {
			if (reader != null) reader.close();
			if (writer != null) writer.close();
		} catch (Exception e) {
		}
		// Both fields are cleared even when closing failed, so the next open starts fresh.
		reader = null;
		writer = null;
	}
}
