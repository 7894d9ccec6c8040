/*
 * Zips a folder tree and unzips it back through ZipUtils, with relative paths resolved against
 * FilePaths.fileDir. setUp points fileDir at a temporary folder and tearDown resets it. A second
 * test checks that an archive entry naming a path above the destination makes unzip throw and
 * writes nothing there.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Before
	public void setUp() {
		FilePaths.fileDir = storage.getRoot().getPath();
	}

	@After
	public void tearDown() {
		FilePaths.fileDir = "";
	}

	private void write(String path, String text) throws IOException {
		File f = new File(storage.getRoot(), path);
		// Creates the parent folders, so nested paths such as docs/sub/b.txt can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(storage.getRoot(), path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void folderZipsAndUnzipsBack() throws IOException {
		write("docs/a.txt", "first");
		write("docs/sub/b.txt", "second");
		// The list holds a file, a subfolder (zipped with its contents), an empty name and a
		// missing file; zipFiles skips the last two without throwing.
		ZipUtils.zipFiles("out.zip", "docs", new String[] {"a.txt", "sub", "", "missing.txt"});
		ZipUtils.unzip("out.zip", "copy");
		assertEquals("first", read("copy/a.txt"));
		assertEquals("second", read("copy/sub/b.txt"));
		assertFalse(new File(storage.getRoot(), "copy/missing.txt").exists());
	}

	@Test
	public void entryOutsideTheFolderIsRefused() throws IOException {
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(new File(storage.getRoot(), "bad.zip")));
		// This entry name climbs one level out of dest; unzip must throw with the name in its
		// message and leave the parent folder without evil.txt.
		zout.putNextEntry(new ZipEntry("../evil.txt"));
		zout.write(1);
		zout.close();
		new File(storage.getRoot(), "dest").mkdirs();
		try {
			ZipUtils.unzip("bad.zip", "dest");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("../evil.txt"));
		}
		assertFalse(new File(storage.getRoot(), "evil.txt").exists());
	}
}
